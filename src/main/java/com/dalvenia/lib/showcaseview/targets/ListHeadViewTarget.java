package com.dalvenia.lib.showcaseview.targets;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.targets.Target;

/**
 * Points at the head of a view: the centre of its first child (the first row of a list, the
 * shown item of a spinner), or the centre of the view itself when it has no child.
 */
public class ListHeadViewTarget implements Target {
    private final View view;

    public ListHeadViewTarget(View view) {
        this.view = view;
    }

    @Override
    public Point getPoint() {
        View head = view;
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            head = ((ViewGroup) view).getChildAt(0);
        }
        int[] location = new int[2];
        head.getLocationInWindow(location);
        return new Point(location[0] + head.getWidth() / 2, location[1] + head.getHeight() / 2);
    }
}
