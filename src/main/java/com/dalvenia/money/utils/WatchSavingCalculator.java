/*
 * Rates a watch's spending against the share of its period that has passed, returning a
 * WatchSavingState band, and projects the amount spent by period end. Period bounds come from
 * WatchUtils: the saving state uses the preference-based period, while the estimate uses a
 * one-time watch's own dates.
 */
package com.dalvenia.money.utils;

import android.content.Context;
import android.util.Log;

import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.entity.WatchSavingState;

import java.util.Date;

public class WatchSavingCalculator {
    private static final String LOGTAG = WatchSavingCalculator.class.getSimpleName();

    private static final double EXTRA_THRESHOLD = 0.15;
    private static final double TIME_THRESHOLD = 0.1;
    private static final double TRACK_THRESHOLD = 0.05;


    public static WatchSavingState calculateSaveState(Context context, Watch watch, long timeInMs) {
        return calculateSaveState(context, watch.getCurrentAmount(), watch.getLimit(), watch.getBase(), watch.getFrom().getTime(), timeInMs);
    }

    public static WatchSavingState calculateSaveState(Context context, double amountPassed, double valueTotal, WatchBase base, long start, long currentTime) {
        Long[] fromToMs = WatchUtils.calculateFirstLastMsFromPrefs(context, base, start);
        Long from = fromToMs[0];
        Long to =  fromToMs[1];

        // How much time length
        long watchLenght = to - from;
        // Fraction of the period elapsed: with from 0, to 100 and currentTime 49, this is 0.5.
        double timePercent = ((double)(currentTime + 1) - (double)from) / ((double)to - (double)from);

        // How much has been spent of total amount
        double valuePercent = amountPassed / valueTotal;

        // define resulting mode
        WatchSavingState returnValue;
        // The warm-up is measured from start, the watch's begin, not from the period's first
        // millisecond.
        if (start + watchLenght * TIME_THRESHOLD > currentTime) { //if first 10 percent of the watch - no info
			returnValue = WatchSavingState.NO_DATA;
		} else if (0 == valuePercent) { // if saved = 0, no information
			returnValue = WatchSavingState.NO_DATA;
		} else if (valuePercent <= timePercent - EXTRA_THRESHOLD) { // spent at least 15 percentage less than the track
            returnValue = WatchSavingState.ON_EXTRA_SAVING;
        } else if (valuePercent <= timePercent - TRACK_THRESHOLD) { // cost spent less then 5 percentage of track
			returnValue = WatchSavingState.ON_SAVING;
		} else if (valuePercent <= timePercent + TRACK_THRESHOLD) { // within 5 percentage of track
			returnValue = WatchSavingState.ON_TRACK;
		} else if (valuePercent <= timePercent + EXTRA_THRESHOLD) { // 5-15 percentage of track is overspending
            returnValue = WatchSavingState.ON_OVERSPEND;
        } else {
            // anything more then 15% is extra overspending
            returnValue = WatchSavingState.ON_EXTRA_OVERSPEND;
        }

        Log.d(LOGTAG, String.format("%s %s - %s time: %3.2f, a: %f l: %f value: %3.2f, result: %s ",
                base.name(), new Date(from), new Date(to),
                timePercent, amountPassed, valueTotal, valuePercent, returnValue.toString()));

		return returnValue;
	}

    /**
     * Extrapolates the current spending rate: 30 spent after 10 of 30 days projects 90.
     */
    public static Float calculateEstimatedValue(Context context, Watch watch, long timeInMs) {
        Long[] fromToMs = WatchUtils.calculateFirstLastMs(context, watch);
        double elapsed = timeInMs - fromToMs[0];
        double length = fromToMs[1] - fromToMs[0];

        double amountElapsedRatio = watch.getCurrentAmount() / elapsed;
        return (float) (amountElapsedRatio * length);
    }

}
