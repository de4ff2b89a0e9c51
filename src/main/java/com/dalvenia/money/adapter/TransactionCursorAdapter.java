/*
 * Binds each row of a transaction cursor into a list item, and puts a section header above a row
 * when its timestamp falls in a different week, month or year (chosen by the WatchBase) than the
 * row before it. The per-position arrays mCellStates and ids are sized to the cursor's row count
 * in the constructor, changeCursor and onContentChanged. bindView then fills them lazily as rows
 * are shown: it caches each header decision and records each row's _id, and getItemId answers from
 * that list. newView inflates a compact or full layout and attaches a TransactionViewHolder, which
 * bindView reads back from the view's tag.
 */
package com.dalvenia.money.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.WatchBase;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Cursor adapter for transaction ListView
 */
public class TransactionCursorAdapter extends CursorAdapter {

    private static final String LOGTAG = TransactionCursorAdapter.class.getSimpleName();

    /**
     * Read once at construction from the default shared preferences, so a later preference change
     * does not reach an existing adapter; each amount is formatted in this currency.
     */
    private final String defaultCurrency;
    private final DateFormat dateFormat;
    private final DateFormat timeFormat;

    /**
     * One Calendar shared by every bindView call; it is reset to the current row's timestamp
     * before the header decision and the header text use it.
     */
    private final Calendar cal;

    /**
     * Selects the grouping; any value other than WEEK, MONTH or YEAR never shows a header.
     */
    private final WatchBase watchBase;

    private final boolean labelsEnabled = true;

    /**
     * Only newView reads this, so changing it affects views inflated afterwards, not recycled
     * ones.
     */
    private boolean compactMode = false;

    /**
     * Mapping between Transactions and whether they are the first Transaction with a Calendar value of that particular
     * type.
     */
    private int[] mCellStates; // indicates whether each item is a separator

    /**
     * Zero on purpose: a freshly allocated int array marks every row as not yet decided.
     */
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_SECTIONED_CELL = 1;
    private static final int STATE_REGULAR_CELL = 2;

    /**
     * Row _id per list position, -1 until that position has been bound.
     */
    private List<Integer> ids;

    /**
     * With a null cursor the per-position arrays stay null until changeCursor or onContentChanged
     * supplies a cursor.
     */
    public TransactionCursorAdapter(Context context, Cursor c, WatchBase watchBase) {
        super(context, c);

        defaultCurrency = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("default_currency",
                            context.getString(R.string.pref_default_currency));

        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        cal = Calendar.getInstance();

        this.watchBase = watchBase;

        if (c != null) {
            mCellStates = new int[c.getCount()];
            // One -1 slot per row, so bindView can overwrite by position with ids.set.
            ids = new ArrayList<Integer>(Collections.nCopies(c.getCount(), -1));
            Collections.fill(ids, -1);
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Positions from the old cursor mean nothing for the new one, so both arrays are rebuilt
        // at the new size; a null cursor leaves the old arrays in place.
        super.changeCursor(cursor);
        if (cursor != null) {
            mCellStates = new int[cursor.getCount()];
            ids = new ArrayList<Integer>(Collections.nCopies(cursor.getCount(), -1));
        }
    }

    @Override
    protected void onContentChanged() {
        // A requery can change the row count, so the per-position arrays are rebuilt as well.
        super.onContentChanged();
        Cursor cursor = getCursor();
        if (cursor != null) {
            mCellStates = new int[cursor.getCount()];
            ids = new ArrayList<Integer>(Collections.nCopies(cursor.getCount(), -1));
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TransactionViewHolder viewHolder = (TransactionViewHolder) view.getTag();

        int position = cursor.getPosition();
        // Stored so getItemId can return the real row id for this position once it has been bound.
        ids.set(position, cursor.getInt(cursor.getColumnIndex("_id")));

        boolean displaySectionHeader;

        // The names are copied into the holder's reusable char buffers rather than read as new
        // Strings.
        cursor.copyStringToBuffer(cursor.getColumnIndex("fromname"), viewHolder.from);
        cursor.copyStringToBuffer(cursor.getColumnIndex("toname"), viewHolder.to);

        viewHolder.id = cursor.getInt(cursor.getColumnIndex("_id"));
        viewHolder.amount = cursor.getFloat(cursor.getColumnIndex("amount"));
        viewHolder.srcCurrency = cursor.getString(cursor.getColumnIndex("amount_src_curr"));
        viewHolder.dstCurrency = cursor.getString(cursor.getColumnIndex("amount_dst_curr"));
        viewHolder.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        viewHolder.description = cursor.getString(cursor.getColumnIndex("comment"));

        viewHolder.fromIcon = cursor.getInt(cursor.getColumnIndex("fic"));
        viewHolder.fromIconColor = cursor.getInt(cursor.getColumnIndex("ficc"));
        viewHolder.fromCurrency = cursor.getString(cursor.getColumnIndex("amount_src_curr"));
        viewHolder.fromValue = cursor.getDouble(cursor.getColumnIndex("amount_src"));

        viewHolder.toIcon = cursor.getInt(cursor.getColumnIndex("tic"));
        viewHolder.toIconColor = cursor.getInt(cursor.getColumnIndex("ticc"));
        viewHolder.toCurrency = cursor.getString(cursor.getColumnIndex("amount_dst_curr"));
        viewHolder.toValue = cursor.getDouble(cursor.getColumnIndex("amount_dst"));

        viewHolder.checkflag = cursor.getInt(cursor.getColumnIndex("checkflag"));
        // A NULL tsrid becomes null, which hides the repeat flag further down.
        viewHolder.relatedTsrId = cursor.isNull(cursor.getColumnIndex("tsrid"))?null:cursor.getLong(cursor.getColumnIndex("tsrid"));

        // Must be set before the switch, because both the comparison with the previous row and the
        // header text read this calendar.
        cal.setTimeInMillis(viewHolder.timestamp);

        // decide whether to insert separator
        switch (mCellStates[position]) {
            // Only undecided rows walk the cursor. The previous row's timestamp is read and the
            // cursor is moved back to this row, so the caller's cursor position is unchanged when
            // bindView returns.
            case STATE_UNKNOWN:
                // The first row never gets a header.
                if (position == 0) {
                    displaySectionHeader = false;
                } else {
                    cursor.moveToPosition(position - 1);
                    long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    Calendar currentCal = Calendar.getInstance();
                    currentCal.setTimeInMillis(timestamp);
                    cursor.moveToPosition(position);

                    switch (watchBase) {
                        case WEEK:
                            // Week 1 can span New Year, so rows more than 8 days apart (a week
                            // plus a DST hour) count as different weeks rather than other years.
                            displaySectionHeader = cal.get(Calendar.WEEK_OF_YEAR) != currentCal.get(Calendar.WEEK_OF_YEAR)
                                    || Math.abs(cal.getTimeInMillis() - currentCal.getTimeInMillis()) > 8 * 86400000L;
                            break;
                        case MONTH:
                            // The year check splits equal months of different years, e.g. MONTH 2
                            // in two consecutive years gives a header.
                            displaySectionHeader = cal.get(Calendar.MONTH) != currentCal.get(Calendar.MONTH)
                                    || cal.get(Calendar.YEAR) != currentCal.get(Calendar.YEAR);
                            break;
                        case YEAR:
                            displaySectionHeader = cal.get(Calendar.YEAR) != currentCal.get(Calendar.YEAR);
                            break;
                        default:
                            displaySectionHeader = false;
                    }
                }

                // Caching the result means scrolling back to this row reuses the decision without
                // moving the cursor again.
                mCellStates[position] = displaySectionHeader ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
                break;

            case STATE_SECTIONED_CELL:
                displaySectionHeader = true;
                break;
            case STATE_REGULAR_CELL:
            default:
                displaySectionHeader = false;
        }

        if (displaySectionHeader) {
            switch (watchBase) {
                case WEEK:
                    // The header shows only the week number taken from the current row's calendar.
                    viewHolder.separator.setText(context.getString(R.string.transaction_listitem_separator_week, cal.get(Calendar.WEEK_OF_YEAR)));
                    break;
                case MONTH:
                    // The year is prepended to the month string; Calendar.MONTH is zero-based, so
                    // January (0) is passed as 1.
                    viewHolder.separator.setText(cal.get(Calendar.YEAR) + context.getString(R.string.transaction_listitem_separator_month, cal.get(Calendar.MONTH) + 1));
                    break;
                case YEAR:
                    viewHolder.separator.setText(String.valueOf(cal.get(Calendar.YEAR)));
                    break;
            }
            // Visibility is set in both branches because recycled views keep whatever the previous
            // row left.
            viewHolder.separator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.separator.setVisibility(View.GONE);
        }

        // Rows dated after the current time are drawn at half opacity. A NullPointerException is
        // reported through Tracker with a hint of which reference was null, instead of ending the
        // bind.
        try {
            if (viewHolder.timestamp > System.currentTimeMillis()) {
                viewHolder.rootView.setAlpha(0.5f);
            } else {
                viewHolder.rootView.setAlpha(1.0f);
            }
        } catch (NullPointerException ex) {
            Tracker.track("Something is null: " + (viewHolder == null ? " holder is null " : (viewHolder.rootView == null ? " holder.rootView is null " : " other error ")), ex);
        }

        viewHolder.idView.setText(Integer.toString(viewHolder.id));
        viewHolder.fromView.setText(viewHolder.from.data, 0, viewHolder.from.sizeCopied);
        viewHolder.toView.setText(viewHolder.to.data, 0, viewHolder.to.sizeCopied);

        // Lists the source and destination values whose currency differs from the default. For
        // example, if only the source currency differs, the text becomes the default-currency
        // amount followed by " (source value)"; if both differ, the two are joined with ", ".
        String additionalInfo = "";

        if (!defaultCurrency.equals(viewHolder.fromCurrency)) {
            additionalInfo += StringUtils.formatCurrency(context, viewHolder.fromValue, viewHolder.fromCurrency);
        }
        if (!defaultCurrency.equals(viewHolder.toCurrency)) {
            if (!additionalInfo.isEmpty()) {
                additionalInfo += ", ";
            }
            additionalInfo += StringUtils.formatCurrency(context, viewHolder.toValue, viewHolder.toCurrency);
        }

        if (!additionalInfo.isEmpty()) {
            additionalInfo = " (" + additionalInfo + ")";
        }

        // The row's "amount" column is always shown in the default currency, with any foreign
        // values appended after it.
        viewHolder.valueView.setText(StringUtils.formatCurrency(context, viewHolder.amount, defaultCurrency) + additionalInfo);

        Date date = new Date(viewHolder.timestamp);
        String dateTimeStr = StringUtils.formatDate(date) + ' ' + StringUtils.formatTime(date);

        viewHolder.timeView.setText(dateTimeStr);

        // An empty comment hides the description view, so the item shrinks.
        if (viewHolder.description.isEmpty()) {
            viewHolder.descriptionView.setVisibility(View.GONE);
        } else {
            viewHolder.descriptionView.setVisibility(View.VISIBLE);
            viewHolder.descriptionView.setText(viewHolder.description);
        }

        // load icon and icon color arrays
        TypedArray icons = context.getResources().obtainTypedArray(R.array.icons);
        TypedArray iconsColors = context.getResources().obtainTypedArray(R.array.icon_color_shapes);

        // The row's icon numbers index into R.array.icons and R.array.icon_color_shapes; a colour
        // index with no resource falls back to the grey round shape.
        Drawable fromIcon = icons.getDrawable(viewHolder.fromIcon);
        viewHolder.fromImageView.setImageDrawable(fromIcon);
        int fromColor = iconsColors.getResourceId(viewHolder.fromIconColor, R.drawable.shape_round_grey);
        viewHolder.fromImageView.setBackgroundResource(fromColor);

        Drawable toIcon = icons.getDrawable(viewHolder.toIcon);
        viewHolder.toImageView.setImageDrawable(toIcon);
        int toColor = iconsColors.getResourceId(viewHolder.toIconColor, R.drawable.shape_round_grey);
        viewHolder.toImageView.setBackgroundResource(toColor);

        // recycle typed arrays
        icons.recycle();
        // Recycled only after all four lookups, because a TypedArray must not be read after
        // recycle().
        iconsColors.recycle();

        // A zero checkflag hides the check marker; any other value shows it.
        viewHolder.checkFlagView.setVisibility(viewHolder.checkflag == 0 ? View.GONE : View.VISIBLE);
        viewHolder.repeatFlagView.setVisibility(viewHolder.relatedTsrId == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v;

        // The layout is chosen per inflated view, so the list can mix both layouts until old views
        // are recycled away.
        if (compactMode) {
            v = LayoutInflater.from(context).inflate(R.layout.listitem_transaction_compact, parent, false);
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.listitem_transaction, parent, false);
        }

        TransactionViewHolder viewHolder = new TransactionViewHolder();

        viewHolder.rootView = v.findViewById(R.id.transaction_listitem);

        viewHolder.separator = (TextView) v.findViewById(R.id.transaction_listitem_separator);
        viewHolder.idView = (TextView) v.findViewById(R.id.transaction_listitem_id);
        viewHolder.fromView = (TextView) v.findViewById(R.id.transaction_listitem_from);
        viewHolder.toView = (TextView) v.findViewById(R.id.transaction_listitem_to);
        viewHolder.valueView = (TextView) v.findViewById(R.id.transaction_listitem_value);
        viewHolder.timeView = (TextView) v.findViewById(R.id.transaction_listitem_time);
        viewHolder.descriptionView = (TextView) v.findViewById(R.id.transaction_listitem_description);
        viewHolder.fromImageView = (ImageView) v.findViewById(R.id.transaction_listitem_fromicon);
        viewHolder.toImageView = (ImageView) v.findViewById(R.id.transaction_listitem_toicon);
        viewHolder.repeatFlagView = v.findViewById(R.id.transaction_listitem_flag_repeat);
        viewHolder.checkFlagView = v.findViewById(R.id.transaction_listitem_flag_check);

        // bindView depends on this tag and casts it straight to TransactionViewHolder.
        v.setTag(viewHolder);

        return v;
    }

    public boolean isCompactMode() {
        return compactMode;
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    /**
     * Returns -1 for any position whose row has not yet been bound since the arrays were last
     * rebuilt.
     */
    @Override
    public long getItemId(int position) {
        return ids.get(position);
    }

    /**
     * Holds an item's child views together with the last bound row's values, so bindView looks up
     * each view once, in newView.
     */
    public static class TransactionViewHolder {
        /* UI stuff */
        private View rootView;
        private TextView separator;
        private TextView idView;
        private TextView fromView;
        private TextView toView;
        private TextView valueView;
        private TextView timeView;
        private TextView descriptionView;
        private ImageView fromImageView;
        private ImageView toImageView;
        private View repeatFlagView;
        private View checkFlagView;

        private int checkflag;

        private Long relatedTsrId;
        /* Data stuff */
        private final CharArrayBuffer from = new CharArrayBuffer(128);
        /**
         * Fixed buffers, reused for every row bound into this view.
         */
        private final CharArrayBuffer to = new CharArrayBuffer(128);
        private int id;
        private float amount;
        private String srcCurrency;
        private String dstCurrency;
        private long timestamp;
        private String description;
        /* Data stuff that is shared between UI elements */
        private int fromIcon;
        private int fromIconColor;
        private String fromCurrency;
        private double fromValue;
        private int toIcon;
        private int toIconColor;
        private String toCurrency;
        private double toValue;

        /**
         * Non-zero means the row's checkflag column was set when it was last bound.
         */
        public int getCheckflag() {
            return checkflag;
        }

        public void setCheckflag(int checkflag) {
            this.checkflag = checkflag;
        }
    }
}
