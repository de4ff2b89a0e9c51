package com.dalvenia.money;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.dalvenia.payment.PremiumChecker;
import com.dalvenia.payment.util.Purchase;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The application. Analytics has no tracking id configured, so getTracker returns null and the
 * events are dropped (analytics.Tracker checks for that).
 */
public class MoneyApplication extends Application {
    private static final String LOGTAG = MoneyApplication.class.getSimpleName();

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * At the start nothing is known to be bought; the billing helper is asked.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setPurchases(new ArrayList<Purchase>());
        new PremiumChecker(this).refresh();
    }

    public static Tracker getTracker(TrackerName trackerName) {
        return null;
    }

    /**
     * Device and app details appended to feedback e-mails.
     */
    public static String buildDebugInfo(Context context) {
        StringBuilder sb = new StringBuilder("\n\n-----\n");
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("App: ").append(info.versionName).append(" (").append(info.versionCode).append(")\n");
        } catch (Exception e) {
            sb.append("App: unknown\n");
        }
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        sb.append("Locale: ").append(Locale.getDefault()).append("\n");
        return sb.toString();
    }

    /**
     * Today, as the subscription screen prices it.
     */
    public static Date currentDate() {
        return new Date();
    }

    /**
     * The app shows no progress indicator while billing sets up, so there is nothing to hide.
     */
    public static void hideProgress() {
    }

    /**
     * The purchases the billing helper reported; PremiumChecker's status follows them.
     */
    public static void setPurchases(List<Purchase> purchases) {
        Log.i(LOGTAG, "purchases: " + purchases);
        PremiumChecker.setPurchases(purchases);
    }

    public static void onSubscribed() {
        Log.i(LOGTAG, "subscribed");
    }
}
