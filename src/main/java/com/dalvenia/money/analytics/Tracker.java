/*
 * Sends analytics events to the Google Analytics tracker that MoneyApplication provides. Callers
 * pick a Category and an Action constant, and each constant carries the string that is actually
 * sent, which is not always the constant's own name. Both track methods fetch the app tracker on
 * every call, and when none is available they log and drop the event. The private constructor
 * keeps this a static-only holder.
 */
package com.dalvenia.money.analytics;

import android.app.Activity;
import android.util.Log;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.MoneyApplication;
import com.google.android.gms.analytics.HitBuilders;

public final class Tracker {

    private Tracker() {
    }

    /**
     * Each constant's string field becomes the event category.
     */
    public enum Category {
        INSTALL("INSTALL"),
        VIEW("VIEW"),
        ACTION("ACTION"),
        CURRENCY("CURRENCY"),
        BUY("BUY"),
        EVENT("EVENT"),
        FEEDBACK("FEEDBACK"),
        UNSUPPORTED("UNSUPPORTED"),
        UNDEFINED("UNDEFINED"),
        EXCEPTION("EXCEPTION"),
        EXPERIMENT("EXPERIMENT"),
        INSTALL2("INSTALL2"),
        SUBSCRIBE("SUBSCRIBE");

        private final String name;

        Category(String n) {
            name = n;
        }
    }

    /**
     * The string that is sent can differ from the constant name, for example VIEW_MAIN_PAGE sends
     * "MAIN_PAGE", and several constants share one string, so those events can't be told apart by
     * action.
     */
    public enum Action {
        VIEW_MAIN_PAGE("MAIN_PAGE"),
        VIEW_REPORT("REPORT"),
        VIEW_TRANSACTIONS_FROM("TRANSACTIONS_FROM"),
        ACTION_INSERT("INSERT"),
        ACTION_UPDATE("UPDATE"),
        ACTION_DELETE("DELETE"),
        ACTION_BUTTON("BUTON"),
        CURRENCY_CHANGE("CHANGE"),
        CURRENCY_CANCELLED("CHANGE_CANCELLED"),
        CURRENCY_DEFAULT_CHANGE("DEFAULT_CHANGE"),
        CURRENCY_DEFAULT_CHANGE_WITH_SKIP("DEFAULT_CHANGE_WITH_SKIP"),
        INSTALL_STARTED("STARTED"),
        INSTALL_PROGRESS("PROGRESS"),
        INSTALL_FINISHED("FINISHED"),
        INSTALL_ABORTED("FINISHED"),
        INSTALL_RESTARTED("RESTARTED"),
        FEEDBACK_MAIN("MAIN"),
        FEEDBACK_FILL_POLL("FILL_POLL"),
        FEEDBACK_CANCEL_POLL("FILL_POLL"),
        FEEDBACK_RATING("RATING"),
        FEEDBACK_SIMPLE("SIMPLE"),
        FEEDBACK_EMAIL("EMAIL"),
        UNSUPPORTED_FEATURE("FEATURE"),
        MENU_BUTTON("MENU"),
        UNDEFINED("UNDEFINED"),
        EXCEPTION("EXCEPTION"),
        EXPERIMENT_FIRST("FIRST"),
        EXPERIMENT_GENERAL("GENERAL"),
        EXPERIMENT_FEATURE_UP("FEATURE_UP"),
        EXPERIMENT_FEATURE_DOWN("FEATURE_DOWN"),
        INSTALL2_STARTED("INSTALL2_STARTED"),
        INSTALL2_STEP("INSTALL2_STEP"),
        INSTALL2_FINISHED("INSTALL2_FINISHED"),
        INSTALL2_REINSTALLED("INSTALL2_REINSTALLED"),
        INSTALL2_UNKNOWN_LANGAGE("INSTALL2_UNKNOWN_LANGAGE"),
        SUBSCRIBE_SUBSCRIPTION_SELECTED("SUBSCRIPTION_SELECTED"),
        SUBSCRIBE_PAYMENT_FAILED("PAYMENT_FAILED"),
        SUBSCRIBE_PAYMENT_SUCCESSFUL("PAYMENT_SUCCESSFUL"),
        SUBSCRIBE_PAYMENT_INITIALIZATION_FAILED("PAYMENT_INITIALIZATION_FAILED"),
        SUBSCRIBE_PROFEATURE_SHOWN("PROFEATURE_SHOWN"),
        SUBSCRIBE_PROFEATURE_POSITIVE("PROFEATURE_POSITIVE"),
        SUBSCRIBE_PROFEATURE_NEGATIVE("PROFEATURE_NEGATIVE");

        private final String name;

        Action(String n) {
            name = n;
        }
    }

    /**
     * The activity parameter is not used. The event is built from the category string, action
     * string and free-form label, and it is sent only when getTracker returns a tracker.
     */
    public static void track(Activity context, Category category, Action action, String label) {
        com.google.android.gms.analytics.Tracker t = getTracker();
        if (t == null) {
            Log.i("GAv4", "Tracker is null!");
            return;
        }
        t.send(new HitBuilders.EventBuilder().setCategory(category.name).setAction(action.name).setLabel(label).build());
    }

    /**
     * Reports an error as an EXCEPTION event whose label is the message, a newline, then the stack
     * frames joined by ", " plus a newline. The trace is built before the tracker check, so it is
     * built even when nothing is sent.
     */
    public static void track(String err, Throwable e) {
        String st = err;
        st += "\n";
        st += StringUtils.join(e.getStackTrace(), ", \n");

        com.google.android.gms.analytics.Tracker t = getTracker();
        if (t == null) {
            Log.i("GAv4", "Tracker is null!");
            return;
        }
        t.send(new HitBuilders.EventBuilder().setCategory(Category.EXCEPTION.name).setAction(Action.EXCEPTION.name).setLabel(st).build());

    }

    /**
     * Always asks MoneyApplication for the APP_TRACKER entry, so the result may be null if the
     * application has none.
     */
    public static com.google.android.gms.analytics.Tracker getTracker() {
        com.google.android.gms.analytics.Tracker t = MoneyApplication.getTracker(
                MoneyApplication.TrackerName.APP_TRACKER);
        return t;
    }

}
