// Stand-in for Tapadoo's Alerter (com.tapadoo.alerter.Alerter): a banner shown across the top of an activity for a
// while; a TextView laid over the activity's decor view.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Alerter {
    private static final Object BANNER_TAG = new Object();

    private final Activity activity;
    private final TextView banner;
    private long duration = 3000L;

    private Alerter(Activity activity) {
        this.activity = activity;
        banner = new TextView(activity);
        banner.setTag(BANNER_TAG);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.DKGRAY);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        banner.setPadding(padding, padding, padding, padding);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setText(int textId) {
        banner.setText(textId);
        return this;
    }

    public Alerter setDuration(long milliseconds) {
        duration = milliseconds;
        return this;
    }

    public Alerter setBackgroundColorInt(int color) {
        banner.setBackgroundColor(color);
        return this;
    }

    public Alerter setOnClickListener(View.OnClickListener listener) {
        banner.setOnClickListener(listener);
        return this;
    }

    /** Replaces the activity's current banner, if any; this one goes away after the duration. */
    public void show() {
        clearCurrent(activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The banner appears and disappears without animation, while the real Alerter slides it in
        // and out.
        banner.postDelayed(() -> decor.removeView(banner), duration);
    }

    public static void clearCurrent(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View banner;
        while ((banner = decor.findViewWithTag(BANNER_TAG)) != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
    }
}
