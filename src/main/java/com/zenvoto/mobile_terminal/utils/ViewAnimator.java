/*
 * Animates a view's layout height with a ValueAnimator. animate opens from zero, or closes to
 * nothing and hides the view. expand and collapse move between two heights and leave the view
 * shown, and all of them go through resize.
 */
package com.zenvoto.mobile_terminal.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Height animations of panels that open and close.
 */
public final class ViewAnimator {
    private static final long DURATION = 300L;

    private ViewAnimator() {
    }

    /** Closes the view (state 0): its height shrinks to nothing and it is then gone. */
    public static void animate(View view, int state) {
        animate(view, state, 0);
    }

    /** Opens the view to the given height (state 1), or closes it (state 0). */
    public static void animate(View view, int state, int height) {
        // Any state other than 1 closes the view.
        if (state == 1) {
            // Height 0 before showing, so the view does not flash at full size before the first
            // frame.
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
            // For example, animate(view, 1, 400) grows the height from 0 to 400 px over 300 ms.
            resize(view, 0, height, false);
        } else {
            resize(view, view.getHeight(), 0, true);
        }
    }

    /** Opens the view from one height to a larger one. */
    public static void expand(View view, int fromHeight, int toHeight) {
        resize(view, fromHeight, toHeight, false);
    }

    /** Brings the view back to the given height. */
    public static void collapse(View view, int height) {
        resize(view, view.getHeight(), height, false);
    }

    private static void resize(View view, int from, int to, boolean hideAtEnd) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> {
            // Each frame writes the height into the layout params, and requestLayout is needed for
            // the change to take effect.
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (hideAtEnd) {
                    view.setVisibility(View.GONE);
                    // Restoring WRAP_CONTENT after hiding means that a later plain
                    // setVisibility(VISIBLE) shows the view at its natural height.
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
        });
        animator.start();
    }
}
