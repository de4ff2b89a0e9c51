package com.dalvenia.lib.ui.interpolator;

import android.view.animation.Interpolator;

/**
 * Overshoots past 1 and settles there; used as the scale interpolator by JellyScaleBuilder.
 */
public class JellyBounceInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        // Inputs at or beyond the ends pass through, so 0 maps to 0 and 1 to 1.
        if (input <= 0 || input >= 1) {
            return input;
        }
        // exponentially damped sine wave that overshoots and settles at 1
        return (float) Math.pow(2, -10 * input) * (float) Math.sin((input - 0.6f / 5) * 8.482301f / 0.6f) + 1;
    }

}
