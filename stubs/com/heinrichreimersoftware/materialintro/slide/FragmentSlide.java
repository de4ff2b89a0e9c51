/*
 * Stand-in for material-intro's FragmentSlide: one page of an IntroActivity, a fragment shown on a
 * background colour, with a darker colour for the status bar. Only what the app's code calls.
 */
package com.heinrichreimersoftware.materialintro.slide;

import android.support.v4.app.Fragment;

public class FragmentSlide {

    private final int background;
    private final int backgroundDark;
    private final Fragment fragment;

    private FragmentSlide(Builder builder) {
        background = builder.background;
        backgroundDark = builder.backgroundDark;
        fragment = builder.fragment;
    }

    /**
     * Colour resource id of the page background, 0 when none was given.
     */
    public int getBackground() {
        return background;
    }

    /**
     * Colour resource id of the status bar while this page is shown, 0 when none was given.
     */
    public int getBackgroundDark() {
        return backgroundDark;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public static class Builder {
        private int background;
        private int backgroundDark;
        private Fragment fragment;

        public Builder background(int backgroundRes) {
            background = backgroundRes;
            return this;
        }

        public Builder backgroundDark(int backgroundDarkRes) {
            backgroundDark = backgroundDarkRes;
            return this;
        }

        public Builder fragment(Fragment fragment) {
            this.fragment = fragment;
            return this;
        }

        public FragmentSlide build() {
            return new FragmentSlide(this);
        }
    }
}
