/*
 * Uploads a photo to the server's text-detection endpoint and passes the digits it read to a
 * callback. getInstance keeps one shared instance built on the application context. submitImage
 * compresses the bitmap to JPEG once and sends those bytes as the raw request body. Any answer or
 * failure is reduced to a string of digits for the callback.
 */
package app.stationfilter.ocr;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.mtbwahr.mtbtankapp.R;
import com.zenvoto.mobile_terminal.utils.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;

import app.fuel.core.util.net.RequestManager;

/**
 * Sends an odometer photo to the text-detection service and hands back the digits it read, on the main
 * thread ("" when nothing could be read).
 */
public class RekognitionImageSubmitter {

    /**
     * Created on the first getInstance call and kept for the process; later calls ignore their
     * context argument.
     */
    private static RekognitionImageSubmitter instance;

    private final Context context;

    private RekognitionImageSubmitter(Context context) {
        this.context = context;
    }

    public static synchronized RekognitionImageSubmitter getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps this long-lived instance from holding an
            // activity.
            instance = new RekognitionImageSubmitter(context.getApplicationContext());
        }
        return instance;
    }

    /** POSTs the photo as JPEG; the answer is {"DetectedText": "digits"}. */
    public void submitImage(Bitmap image, final Consumer<String> callback, Context context) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 90 of 100; the bytes are taken before the request is built, so later changes to
        // the bitmap do not alter what is sent.
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        final byte[] body = jpeg.toByteArray();

        StringRequest request = new StringRequest(Request.Method.POST, ApiConfig.BASE_URL + "/ocr/DetectText",
                response -> {
                    String digits = "";
                    try {
                        // Every non-digit is removed, e.g. "12 345 km" becomes "12345"; a missing
                        // DetectedText key or a body that is not JSON leaves "" and only prints
                        // the trace.
                        digits = new JSONObject(response).getString("DetectedText").replaceAll("[^0-9]", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.accept(digits);
                },
                error -> callback.accept("")) {
            @Override
            public String getBodyContentType() {
                return "image/jpeg";
            }

            // Overriding getBody sends the JPEG bytes instead of form parameters.
            @Override
            public byte[] getBody() {
                return body;
            }
        };
        // One attempt, with the timeout read from the default_timeout resource through the stored
        // application context; the context argument serves only the queue.
        request.setRetryPolicy(
                new DefaultRetryPolicy(this.context.getResources().getInteger(R.integer.default_timeout),
                        0,
                        0.0F)
        );
        RequestManager.instance.enqueue(context, request);
    }
}
