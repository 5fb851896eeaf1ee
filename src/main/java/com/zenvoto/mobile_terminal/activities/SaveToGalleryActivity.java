package com.zenvoto.mobile_terminal.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stores the receipt JPEG it is given (extras receipt_image_file, receipt_file_name) in the
 * device's pictures, then finishes.
 */
public class SaveToGalleryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContentValues values = new ContentValues();
        // The file name comes with a leading "/".
        values.put(MediaStore.Images.Media.DISPLAY_NAME, getIntent().getStringExtra("receipt_file_name").substring(1));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
            stream.write(getIntent().getByteArrayExtra("receipt_image_file"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish();
    }
}
