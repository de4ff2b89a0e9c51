package com.dalvenia.lib.showcaseview.targets;

import android.app.Activity;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public final class ActionBarTargetFactory {

    private ActionBarTargetFactory() {
    }

    /**
     * Targets the action-bar button of the menu item. The support action bar gives each shown
     * item's view the item's id. Throws IllegalStateException when the item is not shown as a
     * button (for instance when it sits in the overflow menu).
     */
    public static Target buildTarget(Activity activity, int menuItemId) {
        View itemView = activity.findViewById(menuItemId);
        if (itemView == null) {
            throw new IllegalStateException("Menu item is not shown in the action bar: " + menuItemId);
        }
        return new ViewTarget(itemView);
    }
}
