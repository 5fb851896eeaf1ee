/*
 * Copies one cached receipt JPEG into the shared image collection through MediaStore and closes
 * straight away, with no screen of its own and no result set.
 */
package com.zenvoto.mobile_terminal.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores the receipt JPEG named by the extra receipt_file_name, as cached in cache/images by the
 * receipt screen, in the device's pictures, then finishes.
 */
public class SaveToGalleryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContentValues values = new ContentValues();
        // The file name comes with a leading "/".
        String fileName = getIntent().getStringExtra("receipt_file_name");
        // substring(1) drops the leading "/", so "/receipt.jpg" is shown as "receipt.jpg".
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName.substring(1));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // File(parent, child) joins the directory and the name even though the name starts with
        // "/".
        try (InputStream in = new FileInputStream(new File(new File(getCacheDir(), "images"), fileName));
             OutputStream stream = getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file, which ends the loop; each pass copies up to
            // 8192 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) stream.write(buffer, 0, n);
        } catch (IOException e) {
            // A failed copy is only logged, and the activity still finishes.
            e.printStackTrace();
        }
        finish();
    }
}
