// Stand-in for BubbleLayout (com.daasuu.bl.BubbleLayout): a FrameLayout on a rounded background of one colour.
package com.daasuu.bl;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {
    public BubbleLayout(Context context) {
        super(context);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleLayout setBubbleColor(int color) {
        // This stub draws no arrow and uses a fixed 8dp corner, while the real BubbleLayout draws
        // an arrow and its look is configurable.
        GradientDrawable bubble = new GradientDrawable();
        bubble.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        bubble.setColor(color);
        setBackground(bubble);
        return this;
    }
}
