/*
 * Asks for the camera permission when it is missing, has the system camera write to a temporary
 * file in cache/images through a FileProvider URI, then shrinks and re-encodes the photo and
 * returns it. photoFile links the camera launch to onActivityResult and is saved across
 * recreation. Every failure path ends with RESULT_SCAN_FAILED, and the temporary file is deleted
 * once the camera answers.
 */
package com.zenvoto.mobile_terminal.activities.fragments.scanner;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a photo of the odometer with the system camera. Returns RESULT_OK with the JPEG bytes under
 * the extra "Bitmap", or result code 204 when no photo could be taken.
 */
public class ScannerActivity extends AppCompatActivity {

    /**
     * Returned when the permission is denied, no camera app exists, the file cannot be made, or
     * the photo is missing or unreadable.
     */
    public static final int RESULT_SCAN_FAILED = 204;
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;
    // Long side of the returned photo; keeps the bytes well inside an Intent's size limit.
    private static final int MAX_SIDE_PX = 1600;

    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, for example when the camera app ran in the foreground, the camera has
        // already been launched: only the file is restored, and the result arrives in
        // onActivityResult.
        if (savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable("photo_file");
            return;
        }
        // The app declares the camera permission, so the camera intent needs it granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            takePhoto();
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, the restored activity would not know which file the camera wrote to.
        outState.putSerializable("photo_file", photoFile);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the permission request is cancelled, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            takePhoto();
        else
            finishWithFailure();
    }

    private void takePhoto() {
        try {
            File dir = new File(getCacheDir(), "images");
            dir.mkdirs();
            photoFile = File.createTempFile("odometer", ".jpg", dir);
            // The authority must match the FileProvider declared for the app. getUriForFile throws
            // IllegalArgumentException when the file lies outside that provider's paths.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app write the photo to the URI.
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(camera, REQUEST_PHOTO);
        } catch (IOException | ActivityNotFoundException | IllegalArgumentException e) {
            e.printStackTrace();
            finishWithFailure();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PHOTO)
            return;
        // Any result other than RESULT_OK returns no photo; the file is deleted either way.
        byte[] jpeg = resultCode == RESULT_OK ? readPhoto() : null;
        if (photoFile != null)
            photoFile.delete();
        if (jpeg == null) {
            finishWithFailure();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("Bitmap", jpeg));
        finish();
    }

    /** The photo scaled down by powers of two until its long side fits MAX_SIDE_PX, as JPEG. */
    private byte[] readPhoto() {
        // An empty file means the camera reported success without writing a photo.
        if (photoFile == null || photoFile.length() == 0)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the size; if the file cannot be decoded, outWidth and
        // outHeight stay -1, the sample stays 1, and the second decode returns null.
        decode(options);
        int sample = 1;
        // For a 4032x3024 photo: 4032 and then 2016 are above 1600, so the sample becomes 4, which
        // gives 1008x756.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE_PX)
            sample *= 2;
        // New options, so that the second pass decodes the pixels instead of only the size.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap photo = decode(options);
        if (photo == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Re-encoded as JPEG at quality 90 for the extra.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private Bitmap decode(BitmapFactory.Options options) {
        // Each pass opens its own stream, because the first decode has already read the previous
        // one.
        try (InputStream in = new FileInputStream(photoFile)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void finishWithFailure() {
        setResult(RESULT_SCAN_FAILED);
        finish();
    }
}
