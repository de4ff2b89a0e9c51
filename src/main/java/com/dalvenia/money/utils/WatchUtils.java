package com.dalvenia.money.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;

import java.util.Calendar;

public final class WatchUtils {
    private static final String LOGTAG = WatchUtils.class.getSimpleName();

    public static final long DAY_IN_MSEC = 24 * 3600 * 1000;
    /**
     * Day shift added to the locale's week start so that weeks begin on the preferred day.
     * Example: locale Sunday (column 1) and preference Monday (row 2) give +1 day.
     */
    private static final Integer[][] offset = {
            /* prefs (rows) / locale (columns)
                Sat, Sun, Mon  */
            /* Sat */ {0, -1, -2},
            /* Sun */ {1, 0, -1},
            /* Mon */ {2, 1, 0}
    };

    private WatchUtils() {
    }

    public static final Long[] calculateFirstLastMs(Context context, Watch watch) {
        return watch.getBase().equals(WatchBase.ONETIME)
                ? new Long[]{watch.getFrom().getTime(), watch.getTo().getTime()}
                : calculateFirstLastMsFromPrefs(context, watch.getBase(), (watch.getFrom().getTime() + watch.getTo().getTime()) / 2);
    }

    /**
     * Maps Calendar day constants to table indexes. Every day other than Saturday and Sunday uses
     * the Monday row or column.
     */
    private static int toDayKey(int calendarMamager) {
        switch (calendarMamager) {
            case Calendar.SATURDAY:
                return 0;
            case Calendar.SUNDAY:
                return 1;
            // Monday and any other day
            default:
                return 2;
        }
    }

    private static long computeDayOffset(Context context) {
        // The preference holds a Calendar day constant as a string. The default "1" is
        // Calendar.SUNDAY, and a non-numeric value throws NumberFormatException.
        int firstDayOfWeekInPrefs = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("first_day_of_week", "1"));
        Calendar cal = Calendar.getInstance(context.getResources().getConfiguration().locale);
        int firstDayOfWeekInLocale = cal.getFirstDayOfWeek(); // 2 for Mon, 1 for Sun
        int idx1 = toDayKey(firstDayOfWeekInLocale);
        int idx2 = toDayKey(firstDayOfWeekInPrefs);
        return offset[idx2][idx1] * DAY_IN_MSEC;
    }

    /**
     * Returns first and last milliseconds for specified {@code timestamp}.
     */
    public static Long[] calculateFirstLastMs_(final Context context, final WatchBase base,
                                               final long timestamp) {
        // Get first day of month to track
        return calculateFirstLastMs(context, base, timestamp, 1);
    }

    /**
     * Returns first and last milliseconds for specified {@code timestamp}.
     */
    public static Long[] calculateFirstLastMsFromPrefs(final Context context, final WatchBase base,
                                                       final long timestamp) {
        // Get first day of month to track
        int val = getFirstDayOfMonth(context);
        return calculateFirstLastMs(context, base, timestamp, val);
    }

    public static int getFirstDayOfMonth(Context context) {
        String sval = PreferenceManager.getDefaultSharedPreferences(context).getString("first_day_of_month", "1");
        return Integer.parseInt(sval);
    }

    /**
     * Returns first and last milliseconds for specified {@code timestamp}.
     */
    public static Long[] calculateFirstLastMs(final Context context, final WatchBase base,
                                              final long timestamp, int dayOffset) {
        Long firstMs;
        Long lastMs;
        Calendar cal = Calendar.getInstance(context.getResources().getConfiguration().locale);
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        switch (base) {
            case WEEK:
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                firstMs = cal.getTimeInMillis() + computeDayOffset(context);
                cal.add(Calendar.WEEK_OF_YEAR, 1);
                cal.add(Calendar.MILLISECOND, -1);
                // The end gets the same shift as the start, so the span stays exactly one week.
                lastMs = cal.getTimeInMillis() + computeDayOffset(context);
                // The shift can move the week past the timestamp (a Sunday when the locale starts
                // on Sunday and the preference on Monday): take the week that holds it.
                if (firstMs > timestamp) {
                    firstMs -= 7 * DAY_IN_MSEC;
                    lastMs -= 7 * DAY_IN_MSEC;
                } else if (lastMs < timestamp) {
                    firstMs += 7 * DAY_IN_MSEC;
                    lastMs += 7 * DAY_IN_MSEC;
                }
                break;
            case MONTH:
                // compute days offset for month base depending on first day of month settings
                if (cal.get(Calendar.DAY_OF_MONTH) < dayOffset) {
                	cal.add(Calendar.MONTH, -1);
                }
                // A report day past the month's end, such as 31 in February, is that month's last day.
                cal.set(Calendar.DAY_OF_MONTH, Math.min(dayOffset, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
                firstMs = cal.getTimeInMillis();
                // The length equals the number of days in the start month, for example 28 days
                // from 15 Feb in a non-leap year.
                cal.add(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                cal.add(Calendar.MILLISECOND, -1);
                lastMs = cal.getTimeInMillis() ;
                break;
            case YEAR:
                // Year periods run from 1 Jan to the last millisecond of 31 Dec.
                cal.set(Calendar.DAY_OF_YEAR, 1);
                firstMs = cal.getTimeInMillis();
                cal.add(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
                cal.add(Calendar.MILLISECOND, -1);
                lastMs = cal.getTimeInMillis() ;
                break;
            case ONETIME:
                firstMs = 0l;
                lastMs = System.currentTimeMillis();
                // No fall-through into the throw: a one-time watch gets these bounds.
                break;
            default:
                throw new RuntimeException("Not supported watch base: " + base);
        }
        return new Long[]{firstMs, lastMs};
    }


    public static Calendar resetDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    /**
     * Uses the default locale and time zone, unlike calculateFirstLastMs, which uses the
     * configured locale.
     */
    public static Long resetDay(Long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        resetDay(cal);
        return cal.getTimeInMillis();
    }
}
