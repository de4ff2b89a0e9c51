/*
 * Scales a view in or out in place with a bouncing spring effect, used to reveal or dismiss a
 * view. Every overload ends in the four-argument method, which sets the view's starting scale,
 * drives both scale axes from one ValueAnimator using JellyBounceInterpolator, and fixes the final
 * visibility when the animation ends.
 */
package com.dalvenia.lib.ui.interpolator;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

public class JellyScaleBuilder {
    /**
     * Used by the two-argument overload, in milliseconds.
     */
    private static final long DEFAULT_DURATION = 1000L;

    /**
     * Shows the view (scale 0 to 1) over the default 1000 ms after the given start delay.
     */
    public static final void buildValueAnimator(View view, long offsetDelay) {
        buildValueAnimator(view, offsetDelay, DEFAULT_DURATION);
    }

    public static final void buildValueAnimator(View view, long offsetDelay, long duration) {
        buildValueAnimator(view, offsetDelay, duration, true);
    }

    /**
     * With show true the scale runs 0 to 1; with false it runs 1 to 0 and the view is hidden only
     * at the end.
     */
    public static final void buildValueAnimator(final View view, long offsetDelay, long duration, final boolean show) {
        final float start;
        final float target;
        if (show) {
            start = 0.0f;
            target = 1.0f;
            view.setVisibility(View.VISIBLE);
        } else {
            start = 1.0f;
            target = 0.0f;
            // The view must be visible while it shrinks, so it is made visible here as well; GONE
            // is applied in onAnimationEnd.
            view.setVisibility(View.VISIBLE);
        }
        final float width = view.getWidth() != 0 ? (float) view.getWidth() / 2 : 0;
        // The view takes the start scale at once, so it does not flash at its old size during the
        // start delay.
        view.setScaleX(start);
        view.setScaleY(start);
        final float height = view.getWidth() != 0 ? (float) view.getWidth() / 2 : 0;
        ValueAnimator anim = ValueAnimator.ofFloat(start, target);
        anim.setDuration(duration);
        // The bounce interpolator overshoots the end value before settling, which gives the
        // wobble.
        anim.setInterpolator(new JellyBounceInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // X and Y get the same value, so the view scales uniformly about its pivot.
                float cVal = (Float) animation.getAnimatedValue();
                view.setScaleX(cVal);
                view.setScaleY(cVal);
            }
        });
        anim.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator also calls onAnimationEnd after cancel, so a cancelled hide still
                // ends with the view GONE.
                if (!show) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.setStartDelay(offsetDelay);
        anim.start();
    }
}
