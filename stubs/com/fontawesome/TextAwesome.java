/*
 * Stand-in for the FontAwesome TextAwesome view: a TextView drawn in the FontAwesome 4.7 font, so
 * that the fa_* strings show as icons. The font is assets/fontawesome-webfont.ttf, a copy of
 * Debian's fonts-font-awesome TTF.
 */
package com.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextAwesome extends TextView {

    private static final String FONT_ASSET = "fontawesome-webfont.ttf";

    private static Typeface typeface;

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Layout editors have no assets to load from.
        if (isInEditMode()) {
            return;
        }
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), FONT_ASSET);
        }
        setTypeface(typeface);
    }
}
