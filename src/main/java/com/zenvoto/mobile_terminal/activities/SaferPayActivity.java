/*
 * Loads the provider's page in a WebView and checks each address the page navigates to; the first
 * address whose path names an outcome ends the activity with a result. All exits go through
 * finishWithStatus, which also plays the closing animation.
 */
package com.zenvoto.mobile_terminal.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.mtbwahr.mtbtankapp.R;

/**
 * Shows the payment provider's page at the extra "redirect_url". When the page sends the browser
 * on to its success or failure address, the activity closes with RESULT_CANCELED and the extra
 * "payment_status" = "success" or "cancel", which is what the calling fragments read. Cancel and
 * Back close it with "cancel".
 */
public class SaferPayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safer_pay);

        WebView webView = findViewById(R.id.saferpay_webview);
        // The provider's page needs JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for an outcome address keeps the WebView from loading it.
                return finishOnOutcome(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Also catches addresses that never pass through shouldOverrideUrlLoading, such as
                // the first one given to loadUrl.
                finishOnOutcome(url);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("redirect_url"));

        findViewById(R.id.saferpay_cancel_button).setOnClickListener(v -> finishWithStatus("cancel"));
    }

    /** True, and the activity finishes, when url is the page's success or failure address. */
    private boolean finishOnOutcome(String url) {
        // Only the path is matched, in lower case, and the query is ignored: "/pay/Success"
        // becomes "/pay/success" and counts as success. A null path becomes "null", which matches
        // nothing.
        String path = String.valueOf(Uri.parse(url).getPath()).toLowerCase();
        // Both callbacks can report the same address; once finishing, the call returns true
        // without setting the result again.
        if (isFinishing())
            return true;
        // "success" is tested first, so a path containing both "success" and "cancel" counts as
        // success.
        if (path.contains("success"))
            finishWithStatus("success");
        else if (path.contains("fail") || path.contains("abort") || path.contains("cancel"))
            finishWithStatus("cancel");
        else
            return false;
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does not step through the page's history; it always cancels.
        finishWithStatus("cancel");
    }

    private void finishWithStatus(String status) {
        setResult(RESULT_CANCELED, new Intent().putExtra("payment_status", status));
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }
}
