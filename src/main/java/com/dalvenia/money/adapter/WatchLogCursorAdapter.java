/*
 * Binds rows of a watch-log cursor into list items. It reads a different column set for each mode,
 * and the caller chooses that mode through setMode. newView inflates the row layout and stores a
 * view holder in its tag. bindView copies the current cursor row into that holder, then fills the
 * text views and configures the progress bar. A shared maximum, raised through updateMaximum,
 * switches the bar from a per-row scale to one common scale across all rows.
 */
package com.dalvenia.money.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.entity.WatchSavingState;
import com.dalvenia.money.ui.SimpleProgressBar;
import com.dalvenia.money.utils.WatchSavingCalculator;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * Cursor adapter for WatchLog list items.
 *
 */
public class WatchLogCursorAdapter extends CursorAdapter {

    /**
     * Default mode of the adapter.
     */
    public static final int MODE_WATCHLOG = 0;

    /**
     * Mode where adapter expects, that mCursor bring also Watch table name
     */
    public static final int MODE_WATCHLOG_WITH_WATCH = 1;

    /**
     * Mode where adapter expects that mCursor contain descriptors of statistics periods.
     */
    public static final int MODE_STATISTICS = 2;

    /**
     * Root activity context
     */
    private final Context rootContext;

    /**
     * Related watchbase
     */
    private final WatchBase relatedWatchBase;

    /**
     * Contexts current mode of cursor data getting
     */
    private int mode = MODE_WATCHLOG;

    /**
     * Current maximum of statistics progress
     */
    private double maximum = 0;

    /**
     * Reused across bindView calls for monthly labels; it is set to the row's start time before
     * year and month are read, so no state carries over between rows.
     */
    private Calendar cal;
    /**
     * Full month names in the configuration locale, indexed the same way as Calendar.MONTH, which
     * starts at 0 for the first month.
     */
    private String[] monthNames;

    public WatchLogCursorAdapter(Context context, Cursor c, WatchBase watchBase) {
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        rootContext = context;
        relatedWatchBase = watchBase;
        // Both the month names and the calendar use the resource configuration locale, so the
        // labels follow the app's configured language.
        monthNames = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale).getMonths();
        cal = Calendar.getInstance(context.getResources().getConfiguration().locale);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Relies on the tag that setupHolder attaches in newView; every row view this adapter
        // creates carries that tag.
        final WatchLogListItemViewHolder holder = (WatchLogListItemViewHolder) view.getTag();

        // Column names differ by mode: statistics rows carry aggregated sumbalance and sumlimit,
        // while log rows use balance and wllimit, and only MODE_WATCHLOG_WITH_WATCH also reads
        // wname. The holder fields overwrite those of the row last bound to this view, but
        // watchName keeps its previous value in the other modes.
        switch (mode) {
            case MODE_STATISTICS:
                holder.id = cursor.getInt(cursor.getColumnIndex("_id"));
                holder.balance = cursor.getFloat(cursor.getColumnIndex("sumbalance"));
                holder.limit = cursor.getFloat(cursor.getColumnIndex("sumlimit"));
                holder.started = cursor.getLong(cursor.getColumnIndex("started"));
                holder.ended = cursor.getLong(cursor.getColumnIndex("ended"));
                break;
            case MODE_WATCHLOG_WITH_WATCH:
                holder.id = cursor.getInt(cursor.getColumnIndex("_id"));
                holder.balance = cursor.getFloat(cursor.getColumnIndex("balance"));
                holder.limit = cursor.getFloat(cursor.getColumnIndex("wllimit"));
                holder.started = cursor.getLong(cursor.getColumnIndex("started"));
                holder.ended = cursor.getLong(cursor.getColumnIndex("ended"));
                holder.watchName = cursor.getString(cursor.getColumnIndex("wname"));
                break;
            case MODE_WATCHLOG:
                holder.id = cursor.getInt(cursor.getColumnIndex("_id"));
                holder.balance = cursor.getFloat(cursor.getColumnIndex("balance"));
                holder.limit = cursor.getFloat(cursor.getColumnIndex("wllimit"));
                holder.started = cursor.getLong(cursor.getColumnIndex("started"));
                holder.ended = cursor.getLong(cursor.getColumnIndex("ended"));
                break;
            default:
                throw new IllegalArgumentException("No such cursor reading mode: " + mode);
        }

        holder.idView.setText(Integer.toString(holder.id));
        // Share of the limit already reached; for example, balance 30 and limit 120 give 30 / 120
        // * 100 = 25 percent.
        holder.bottomRightView.setText(StringUtils.formatPercent(holder.balance / holder.limit * 100f));
        // Remaining amount up to the limit; the value passed is negative once the balance exceeds
        // the limit, for example 120 - 150 = -30.
        holder.topRightView.setText(StringUtils.format(holder.limit - holder.balance));

        final WatchSavingState savingState = WatchSavingCalculator.calculateSaveState(context, holder.balance, holder.limit, relatedWatchBase, holder.started, holder.ended);
        int progressBarState;

        // The saving-state type is used as an index into a colour array resource. An index that
        // has no colour falls back to grey, and the TypedArray is recycled right after the read.
        final TypedArray colorTypedArray = context.getResources().obtainTypedArray(R.array.watch_savestate_colors);
        progressBarState = colorTypedArray.getColor(savingState.getType(), context.getResources().getColor(R.color.grey));
        colorTypedArray.recycle();

        holder.progressView.getSecondaryPaint().setColor(0x77CFD8DC);
        holder.progressView.setPrimaryRelativeHeight(0.075);
        holder.progressView.setPrimaryRelativePosition(0.5);
        // With no shared maximum (0, the default), each row is scaled to its own limit and the
        // secondary bar is shown full. Once a maximum is set, all rows share that scale and the
        // secondary bar marks the row's limit. For example, maximum 200, limit 120 and balance 30
        // put the limit at 60 percent and the balance at 15 percent of the scale.
        if (maximum == 0) {
            holder.progressView.setPrimaryMax(holder.limit);
            holder.progressView.setPrimaryProgress(holder.balance);
            holder.progressView.setSecondaryMax(1d);
            holder.progressView.setSecondaryProgress(1d);
            holder.progressView.setPrimaryColor(progressBarState);
        } else {
            holder.progressView.setPrimaryMax(maximum);
            holder.progressView.setPrimaryProgress(holder.balance);
            holder.progressView.setSecondaryMax(maximum);
            holder.progressView.setSecondaryProgress(holder.limit);
            holder.progressView.setPrimaryColor(progressBarState);
        }
        holder.progressView.invalidate();

        // This second switch sets only the labels, and in some modes it overrides texts set above.
        switch (mode) {
            case MODE_STATISTICS:
                holder.primaryTopLeftView.setText("");
                // id -1 marks the summary row of the current period
                if (-1 == holder.id) {
                    // The summary row shows the totals in the primary field and a localized label
                    // in the secondary field.
                    holder.primaryTopLeftView.setText(StringUtils.format(holder.balance) + " / " + StringUtils.format(holder.limit));
                    holder.secondaryTopLeftView.setText(" " + context.getString(R.string.watch_summary_current));
                } else {
                    holder.primaryTopLeftView.setText("");
                    holder.secondaryTopLeftView.setText(StringUtils.format(holder.balance) + " / " + StringUtils.format(holder.limit));
                }

                // For monthly watch bases the start time is labelled as its year and full month
                // name through a format string resource; other bases show the formatted start
                // date.
                if (WatchBase.MONTH.equals(relatedWatchBase)) {
                    cal.setTimeInMillis(holder.started);
                    holder.bottomLeftView.setText(context.getResources().getString(R.string.report_monthlysummary_yearmonth, cal.get(Calendar.YEAR), monthNames[cal.get(Calendar.MONTH)]));
                } else {
                    holder.bottomLeftView.setText(StringUtils.formatDate(new Date(holder.started)));
                }
                break;
            case MODE_WATCHLOG_WITH_WATCH:
                // With a watch name shown, the bottom date line is cleared.
                holder.primaryTopLeftView.setText(holder.watchName + ":");
                holder.secondaryTopLeftView.setText(" " + (StringUtils.format(holder.balance) + " / " + StringUtils.format(holder.limit)));
                holder.bottomLeftView.setText("");
                // A row with id -1 shows only its balance, and the remaining amount and percentage
                // set earlier in bindView are blanked.
                if (-1 == holder.id) {
                    holder.secondaryTopLeftView.setText(" " + StringUtils.format(holder.balance));
                    holder.topRightView.setText("");
                    holder.bottomRightView.setText("");
                }
                break;
            case MODE_WATCHLOG:
                holder.primaryTopLeftView.setText("");
                holder.secondaryTopLeftView.setText(StringUtils.format(holder.balance) + " / " + StringUtils.format(holder.limit));
                // The period is shown as its start and end dates joined by a dash.
                holder.bottomLeftView.setText(StringUtils.formatDate(new Date(holder.started)) + " - " + StringUtils.formatDate(new Date(holder.ended)));
                break;
            default:
                throw new IllegalArgumentException("No such cursor reading mode: " + mode);
        }

    }

    /**
     * Method for obtaining day of week in Local language from time in miliis.
     */
    private String getDayOfWeek(Long startDate) {
        // Uses the default locale for both the calendar and the symbols. getShortWeekdays is
        // indexed from Calendar.SUNDAY (1), so DAY_OF_WEEK can index it directly, and element 0 is
        // left empty.
        final Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(startDate);

        int dayOfWeek = instance.get(Calendar.DAY_OF_WEEK);

        final DateFormatSymbols dfs = DateFormatSymbols.getInstance();
        String[] weekdays = dfs.getShortWeekdays();

        return weekdays[dayOfWeek];
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The view is inflated without being attached, because the list adds the returned view
        // itself.
        final View v = LayoutInflater.from(context).inflate(
                R.layout.listitem_watchlog, parent, false);
        // The holder is stored as the view tag so that bindView can reuse it on every rebind
        // instead of looking the views up again.
        setupHolder(v);
        return v;
    }

    /**
     * Setup elements in view holder.
     * @param v universal parent view of list according to which holder elements will have proper reference.
     * @return initialized view holder
     */
    protected WatchLogListItemViewHolder setupHolder(View v) {
        WatchLogListItemViewHolder holder = new WatchLogListItemViewHolder();
        holder.idView = (TextView) v.findViewById(R.id.watchlog_listitem_id);
        holder.primaryTopLeftView = (TextView) v
                .findViewById(R.id.watchlog_listitem_topleft_primary);
        holder.secondaryTopLeftView = (TextView) v
                .findViewById(R.id.watchlog_listitem_topleft_secondary);
        holder.progressView = (SimpleProgressBar) v
                .findViewById(R.id.watchlog_listitem_simpleProgress);
        holder.bottomRightView = (TextView) v
                .findViewById(R.id.watchlog_listitem_bottomright);
        holder.topRightView = (TextView) v
                .findViewById(R.id.watchlog_listitem_topright);
        holder.bottomLeftView = (TextView) v
                .findViewById(R.id.watchlog_listitem_bottomleft);
        v.setTag(holder);
        return holder;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // Takes effect on the next bind and does not refresh the list itself. Any value other than
        // the three MODE constants makes bindView throw.
        this.mode = mode;
    }

    public double getMaximum() {
        return maximum;
    }

    public void setMaximum(double maximum) {
        // Sets the shared scale without refreshing the list; setting it to 0 returns the rows to
        // per-row scaling.
        this.maximum = maximum;
    }

    /**
     * Only ever raises the maximum and refreshes the list only when it changed. For example, with
     * a current maximum of 100, a val of 80 does nothing, while a val of 150 sets 150 and rebinds
     * the rows.
     */
    public void updateMaximum(double val) {
        if (val > maximum) {
            maximum = val;
            notifyDataSetChanged();
        }
    }

    /**
     * Class for fast access to data rows.
     */
    protected static class WatchLogListItemViewHolder {
        /**
         * Holds the view references, found once per row view, and the values of the row bound most
         * recently.
         */
        protected TextView idView, topRightView, bottomRightView, primaryTopLeftView, secondaryTopLeftView, bottomLeftView;
        protected SimpleProgressBar progressView;
        protected float balance, limit;
        protected long started, ended;
        protected int id;
        /**
         * Starts empty, so the name is not null before a MODE_WATCHLOG_WITH_WATCH bind has set it.
         */
        protected String watchName = "";

        protected WatchLogListItemViewHolder() {
            super();
        }
    }

}
