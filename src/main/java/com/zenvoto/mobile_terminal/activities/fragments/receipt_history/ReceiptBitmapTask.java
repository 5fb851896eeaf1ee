/*
 * Turns a list of receipts into shareable image URIs on a background thread. doInBackground
 * handles each receipt in turn: renderTextToBitmap draws the receipt text into a white bitmap, the
 * bitmap is written as a JPEG into the cache "images" folder, and a FileProvider URI is built for
 * that file. onPostExecute then hands the collected list to the callback on the UI thread. The
 * Context is held weakly, and the task reads it once per run.
 */
package com.zenvoto.mobile_terminal.activities.fragments.receipt_history;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.mtbwahr.mtbtankapp.R;

import app.model.response.Receipt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReceiptBitmapTask extends AsyncTask<List<Receipt>, Void, List<Uri>> {

    /**
     * Receives the URI list in onPostExecute; when it is null the result is dropped.
     */
    private final ReceiptBitmapCallback callback;
    /**
     * Held weakly, so a running task does not keep the Context reachable; if it has been cleared,
     * doInBackground renders and writes nothing.
     */
    private final WeakReference<Context> contextRef;

    public ReceiptBitmapTask(ReceiptBitmapCallback callback, Context context) {
        this.callback = callback;
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * Builds a string of count spaces. In the monospace font every character has the same advance,
     * so this string measures as wide as any line of that length.
     */
    private static String repeatSpaces(int count) {
        final StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; ++i) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Returns the character count of the longest line, or 0 when every line is empty.
     */
    private static int maxLineLength( final List<String> lines ) {
        int max = 0;
        for( String line : lines ) {
            if( line.length() > max ) max = line.length();
        }
        return max;
    }

    /**
     * Leaves a margin of one line height on the left and on the right, and gives each line one
     * line height. Example: text "AB\nCDEF" with a line height of 20 px is 40 px high and as wide
     * as four spaces plus 40. split drops trailing empty lines; empty text still yields one empty
     * line, which makes a bitmap 40 px wide.
     */
    public Bitmap renderTextToBitmap(String receiptText) {
        final List<String> lines = Arrays.asList(receiptText.split("\n"));
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(14);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.create("serif-monospace", Typeface.BOLD));
        // Get maximum line width in pixels
        String reference = repeatSpaces(maxLineLength(lines));
        int width = (int) textPaint.measureText(reference);
        int lineHeight = contextRef.get().getResources().getDimensionPixelSize(R.dimen.receipt_line_height);
        Bitmap bitmap = Bitmap.createBitmap(width + lineHeight + lineHeight, lineHeight * lines.size(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // drawText places the baseline at y, so the first line starts one line height down
        float y = lineHeight;
        for (String line : lines) {
            canvas.drawText(line, lineHeight, y, textPaint);
            y += lineHeight;
        }
        return bitmap;
    }

    @Override
    @SafeVarargs
    protected final List<Uri> doInBackground(List<Receipt>... params) {
        Context context = contextRef.get();
        // Only the first list passed to execute is used.
        List<Receipt> receipts = params[0];

        List<Uri> result = new ArrayList<>();

        if (receipts != null) {
            for (Receipt elem : receipts) {
                Bitmap bitmap = context != null ? renderTextToBitmap(elem.getText()) : null;

                File file;
                // When the Context is gone, bitmap is null and the receipt is skipped, so the
                // result can be empty.
                if (bitmap != null && context != null) {
                    // The name comes from the receipt id, so two receipts with the same id
                    // overwrite one file and add two equal URIs.
                    String receiptFile = "/receipt_" + elem.getId() + ".jpg";
                    //Write file
                    try {
                        File filePath = new File(context.getCacheDir(), "images");
                        filePath.mkdirs();
                        FileOutputStream stream = new FileOutputStream(filePath + receiptFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        stream.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                        // A receipt whose file could not be written is left out of the result, and
                        // the loop goes on with the next one.
                        continue;
                    }

                    File filePath = new File(context.getCacheDir(), "images");
                    file = new File(filePath, receiptFile);
                    // The authority string must match the FileProvider declared for the app, or
                    // getUriForFile fails.
                    Uri contentUri = FileProvider.getUriForFile(context, "com.mtbwahr.mtbtankapp.fileprovider", file);
                    result.add(contentUri);
                }

            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(List<Uri> uriList) {
        if (callback != null) {
            callback.onUrisReady(uriList);
        }
    }
}
