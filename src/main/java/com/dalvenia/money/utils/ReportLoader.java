package com.dalvenia.money.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYSeries;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.provider.Db;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Loads the ratings of expenses day by day for the rating reports. Days are keyed by their epoch
 * day number (ms / 86400000). The days of the averaging window before the start are loaded too,
 * so the running average has data at the start of the range. The callback runs on the UI thread.
 */
public class ReportLoader {

    private static final long DAY = 86400000L;

    public interface Callback {
        /**
         * @param data     days with expenses, oldest first, including the window before the start
         * @param summary  the totals of the days from the start to the end, keyed by the last day
         * @param incomes  the daily average rating of the range
         * @param expenses the running average rating over the window
         */
        void onDataLoaded(List<Map.Entry<Long, DayTotals>> data, Map.Entry<Long, DayTotals> summary, XYSeries incomes, XYSeries expenses);
    }

    /**
     * Expense amounts with and without a rating, and the count of expenses per rating (index 0:
     * unrated, 1-5: stars).
     */
    public static class DayTotals {
        public double rated;
        public double unrated;
        private final double[] starCounts = new double[6];

        void add(double amount, Integer rating) {
            if (rating == null || rating < 1 || rating > 5) {
                unrated += amount;
                starCounts[0]++;
            } else {
                rated += amount;
                starCounts[rating]++;
            }
        }

        void add(DayTotals other) {
            rated += other.rated;
            unrated += other.unrated;
            for (int i = 0; i < starCounts.length; i++) {
                starCounts[i] += other.starCounts[i];
            }
        }

        public double[] getStarCounts() {
            return starCounts;
        }

        /**
         * The average rating of the rated expenses, 0 when none is rated.
         */
        public double getAverage() {
            double count = 0;
            double sum = 0;
            for (int i = 1; i < starCounts.length; i++) {
                count += starCounts[i];
                sum += i * starCounts[i];
            }
            return count == 0 ? 0 : sum / count;
        }
    }

    private final Context context;
    private final long start;
    private final long end;
    private final int windowDays;
    private final Callback callback;

    public ReportLoader(Context context, long start, long end, int windowDays, Callback callback) {
        this.context = context;
        this.start = start;
        this.end = end;
        this.windowDays = windowDays;
        this.callback = callback;
    }

    public void load() {
        new AsyncTask<Void, Void, Void>() {
            List<Map.Entry<Long, DayTotals>> data;
            Map.Entry<Long, DayTotals> summary;
            XYSeries averages;
            XYSeries runningAverages;

            @Override
            protected Void doInBackground(Void... params) {
                TreeMap<Long, DayTotals> days = loadDays();
                data = new ArrayList<Map.Entry<Long, DayTotals>>(days.entrySet());

                DayTotals total = new DayTotals();
                List<Number> x = new ArrayList<>(), y = new ArrayList<>(), runningY = new ArrayList<>();
                for (Map.Entry<Long, DayTotals> day : data) {
                    if (day.getKey() < start / DAY) {
                        continue;
                    }
                    total.add(day.getValue());
                    if (day.getValue().getAverage() == 0) {
                        continue;
                    }
                    DayTotals window = new DayTotals();
                    for (DayTotals d : days.subMap(day.getKey() - windowDays + 1, true, day.getKey(), true).values()) {
                        window.add(d);
                    }
                    x.add(day.getKey());
                    y.add(day.getValue().getAverage());
                    runningY.add(window.getAverage());
                }
                summary = new AbstractMap.SimpleEntry<>(Math.min(end, System.currentTimeMillis()) / DAY, total);
                averages = new SimpleXYSeries(x, y, "");
                runningAverages = new SimpleXYSeries(x, runningY, "");
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                callback.onDataLoaded(data, summary, averages, runningAverages);
            }
        }.execute();
    }

    private TreeMap<Long, DayTotals> loadDays() {
        TreeMap<Long, DayTotals> days = new TreeMap<>();
        Cursor c = context.getContentResolver().query(Db.URI_TRANSACTION_WITH_DETAILS,
                new String[]{"rating"},
                "ato.atype = ? and timestamp >= ? and timestamp <= ?",
                new String[]{"" + AccountType.EXPENSE.getType(), "" + (start - windowDays * DAY), "" + end},
                "timestamp ASC");
        int idxTime = c.getColumnIndex("timestamp");
        int idxAmount = c.getColumnIndex("amount");
        int idxRating = c.getColumnIndex("rating");
        while (c.moveToNext()) {
            long day = c.getLong(idxTime) / DAY;
            if (!days.containsKey(day)) {
                days.put(day, new DayTotals());
            }
            days.get(day).add(c.getDouble(idxAmount), c.isNull(idxRating) ? null : c.getInt(idxRating));
        }
        c.close();
        return days;
    }
}
