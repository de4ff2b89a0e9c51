/*
 * Adds a badge after a TextView's current text, coloured by a span, and replaces the view's text
 * with the result; the constructor's context is not kept.
 */
package com.dalvenia.payment;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * Appends a coloured badge (such as "PRO") to a title.
 */
public class BadgeDecorator {

    public BadgeDecorator(Context context) {
    }

    public void addBadge(TextView textView, String badge, int color) {
        SpannableStringBuilder text = new SpannableStringBuilder(textView.getText()).append("  ");
        // start is taken after the two spaces, so only the badge is coloured: "Reports" plus "
        // PRO" gives a span from index 9 to 12.
        int start = text.length();
        text.append(badge);
        // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge of the badge out of the
        // colour.
        text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(text);
    }
}
