/*
 * Shows a vertically scrolling list of month calendars, each row carrying per-day income and
 * expense totals read from the transaction provider. InfiniteCalendar starts with five months,
 * from two before the current month to two after, and tracks the first and last loaded month as
 * year/month pairs. When a scroll settles at either end, two more months are built on a background
 * task and merged onto that end of the adapter's cursor. Tapping a month opens the transaction
 * list filtered to that month, and the show-all button opens it with no filter. The constructor
 * must run before setupList, and setupList before any insert, because setupList assigns the list,
 * adapter and context they use.
 */
package com.dalvenia.money.activity.report.monthlydots;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvenia.money.R;
import com.dalvenia.money.TransactionListViewActivity;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.Db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthlyDotsActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monthly_dots);
        View root = findViewById(R.id.monthlydots_root);
        // set up after layout so the list has its measured width
        root.post(new Runnable() {
            @Override
            public void run() {
                // The list view id is looked up later, in setupList, so the calendar can be built
                // before its list is touched.
                final InfiniteCalendar calendar = new InfiniteCalendar(MonthlyDotsActivity.this, R.id.monthlydots_months);
                calendar.setupList(MonthlyDotsActivity.this);
            }
        });

        findViewById(R.id.monthlydots_show_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MonthlyDotsActivity.this, TransactionListViewActivity.class);
                startActivity(intent);
            }
        });
    }

    static class InfiniteCalendar {

        /**
         * Lets the month-wrap helpers find January and December by position; they rely on the
         * constants being in order, so an index of 0 means January and 11 means December.
         */
        private static final List<Integer> MONTHS = new ArrayList<Integer>();


        static {
            MONTHS.add(Calendar.JANUARY);
            MONTHS.add(Calendar.FEBRUARY);
            MONTHS.add(Calendar.MARCH);
            MONTHS.add(Calendar.APRIL);
            MONTHS.add(Calendar.MAY);
            MONTHS.add(Calendar.JUNE);
            MONTHS.add(Calendar.JULY);
            MONTHS.add(Calendar.AUGUST);
            MONTHS.add(Calendar.SEPTEMBER);
            MONTHS.add(Calendar.OCTOBER);
            MONTHS.add(Calendar.NOVEMBER);
            MONTHS.add(Calendar.DECEMBER);
        }


        /**
         * Number of rows in the first load. With the offset below, in January the rows run from
         * November of the previous year to March.
         */
        private static final int TOTAL_MONTHS = 5;

        private static final int TOP_MONTH_OFFSET = -2;
        /**
         * Row layout: a running id, the year, the 0-based Calendar month, and the serialized
         * MonthData bytes for that month.
         */
        private static final String[] CURSOR_HEADER = new String[]{
                "_ID",
                "year",
                "month",
                "data"
        };
        /**
         * Pre-incremented for every row built, so ids start at 1 and stay distinct across the
         * first load and every later insert.
         */
        int index = 0;
        /**
         * Inclusive bounds of the months already loaded; the inserts move them outward one month
         * per row they add.
         */
        int topYear;
        int topMonth;
        int bottomYear;
        int bottomMonth;
        protected static final String LOGTAG = MonthlyDotsActivity.class.getSimpleName();
        private Activity activity;
        private ListView listView;
        private Calendar cal;
        private MonthCalendarCursorAdapter adapter;
        private long initTime;
        /**
         * Cursor currently shown by the adapter: a MatrixCursor after setupList, then a
         * MergeCursor that wraps the previous one after each insert.
         */
        Cursor cursor;
        private Activity context;
        /**
         * Set on the UI thread before a load starts and cleared in onPostExecute, so a second
         * scroll event is ignored until the first load has been merged.
         */
        private boolean loadInProgress;
        private int layoutId;

        public InfiniteCalendar(Activity activity, int layoutId) {
            this.activity = activity;
            this.layoutId = layoutId;
            cal = Calendar.getInstance();
            // Kept so setupList builds its rows from the same instant used to compute the bounds
            // here.
            initTime = System.currentTimeMillis();
            cal.setTimeInMillis(initTime);
            cal.add(Calendar.MONTH, TOP_MONTH_OFFSET);
            topYear = cal.get(Calendar.YEAR);
            topMonth = cal.get(Calendar.MONTH);
            // The top month is already applied, so adding TOTAL_MONTHS - 1 lands on the last of
            // the five rows.
            cal.add(Calendar.MONTH, TOTAL_MONTHS - 1);
            bottomYear = cal.get(Calendar.YEAR);
            bottomMonth = cal.get(Calendar.MONTH);
        }

        /**
         * Records the selected row and the first child's pixel offset below the padding, then
         * prepends two earlier months so the list can be put back where it was.
         */
        private synchronized void insertBefore() {
            if (!loadInProgress) {
                final int position = listView.getSelectedItemPosition();

                final View v = listView.getChildAt(0);
                final int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
                loadInProgress = true;
                new AsyncTask<Void, Void, Void>() {

                    private byte[] monthData2;
                    private byte[] monthData1;
                    MatrixCursor newPart = new MatrixCursor(CURSOR_HEADER);

                    @Override
                    protected Void doInBackground(Void... params) {

                        decreaseTopMonth();
                        monthData1 = getMonthData(topYear, topMonth);
                        // The month nearer the old top is fetched first but added second, so the
                        // new rows stay oldest-first. From January the first step gives December
                        // and the second gives November, giving rows November then December.
                        final Object[] cursorValues1 = new Object[]{++index, topYear, topMonth, monthData1};

                        decreaseTopMonth();
                        monthData2 = getMonthData(topYear, topMonth);
                        final Object[] cursorValues2 = new Object[]{++index, topYear, topMonth, monthData2};
                        newPart.addRow(cursorValues2);
                        newPart.addRow(cursorValues1);

                        return null;
                    }

                    @Override
                    protected synchronized void onPostExecute(Void result) {
                        adapter.changeCursor(null);
                        final Cursor newCursor = new MergeCursor(new Cursor[]{newPart, cursor});
                        adapter.changeCursor(newCursor);
                        adapter.notifyDataSetChanged();
                        final int STEP_COUNT = 2;
                        // Shifts the saved position past the two prepended rows. With nothing
                        // selected getSelectedItemPosition returns -1, so this gives 2, the row
                        // that was first before the insert, kept at its old pixel offset.
                        listView.setSelectionFromTop(position + 1 + STEP_COUNT, top);
                        cursor = newCursor;
                        loadInProgress = false;
                    }
                }.execute();
            }

        }

        /**
         * Wraps January back to December of the previous year: topMonth is set to 12 and the
         * shared decrement below turns it into 11.
         */
        private void decreaseTopMonth() {
            if (MONTHS.indexOf(topMonth) == 0) {
                topMonth = MONTHS.size();
                topYear--;
            }
            topMonth--;
        }

        /**
         * Appends the next two months after the bottom row. Rows added below do not move earlier
         * rows, so the saved position is restored unchanged.
         */
        private void insertAfter() {
            if (!loadInProgress) {
                final int position = listView.getSelectedItemPosition();
                final View v = listView.getChildAt(0);
                final int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
                loadInProgress = true;
                new AsyncTask<Void, Void, Void>() {

                    private byte[] monthData2;
                    private byte[] monthData1;
                    MatrixCursor newPart = new MatrixCursor(CURSOR_HEADER);

                    @Override
                    protected Void doInBackground(Void... params) {

                        increaseBottomMonth();
                        monthData1 = getMonthData(bottomYear, bottomMonth);
                        final Object[] cursorValues1 = new Object[]{++index, bottomYear, bottomMonth, monthData1};

                        increaseBottomMonth();
                        monthData2 = getMonthData(bottomYear, bottomMonth);
                        final Object[] cursorValues2 = new Object[]{++index, bottomYear, bottomMonth, monthData2};

                        // Added in fetch order, which is already chronological when appending.
                        newPart.addRow(cursorValues1);
                        newPart.addRow(cursorValues2);

                        return null;
                    }

                    @Override
                    protected synchronized void onPostExecute(Void result) {
                        adapter.changeCursor(null);
                        final Cursor newCursor = new MergeCursor(new Cursor[]{cursor, newPart});
                        adapter.changeCursor(newCursor);
                        adapter.notifyDataSetChanged();
                        final int STEP_COUNT = 2;
                        listView.setSelectionFromTop(position, top);
                        cursor = newCursor;
                        loadInProgress = false;
                    }
                }.execute();
            }

        }

        /**
         * Wraps December to January of the next year: bottomMonth becomes -1 and the shared
         * increment below makes it 0.
         */
        private void increaseBottomMonth() {
            int bottomMonthIndex = MONTHS.indexOf(bottomMonth);
            if ((MONTHS.size() - 1) == bottomMonthIndex) {
                bottomMonth = -1;
                bottomYear++;
            }
            bottomMonth++;

        }

        /**
         * Builds the first five rows, installs the adapter and adds the click and scroll
         * listeners. The activity passed here becomes the context used by getMonthData.
         */
        private void setupList(Activity context) {
            this.context = context;
            MatrixCursor cursor = (MatrixCursor) this.cursor;

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(initTime);
            cal.add(Calendar.MONTH, TOP_MONTH_OFFSET);
            MatrixCursor monthCursor = new MatrixCursor(CURSOR_HEADER);
            for (int i = 0; i < TOTAL_MONTHS; i++) {
                final byte[] data = getMonthData(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
                monthCursor.addRow(new Object[]{++index, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), data});
                cal.add(Calendar.MONTH, 1);
            }
            this.cursor = monthCursor;
            listView = (ListView) activity.findViewById(layoutId);
            // Only meaningful once layout has run, which is why the caller posts this call to the
            // root view.
            int width = listView.getMeasuredWidth();
            adapter = new MonthCalendarCursorAdapter(activity, monthCursor, width);
            // Reads the preference as a string and parses it; the default "1" matches
            // Calendar.SUNDAY. A value that is not a number makes parseInt throw.
            adapter.setFirstDayOfWeek(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("first_day_of_week", "1")));
            listView.setAdapter(adapter);
            // Row 2 is the current month, because the first row is two months earlier.
            listView.setSelection(2);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row's view holder carries the year and month that row was bound with.
                    MonthCalendarCursorAdapter.ViewHolder viewHolder = (MonthCalendarCursorAdapter.ViewHolder) view.getTag();
                    long from, to;
                    Calendar cal = Calendar.getInstance();

                    // clear() zeroes the time fields, so from is midnight on day 1. Adding a month
                    // and taking off one millisecond gives the last millisecond of the month, such
                    // as 23:59:59.999 on the last day of February.
                    cal.clear();
                    cal.set(viewHolder.getYear(), viewHolder.getMonth(), 1);
                    from = cal.getTimeInMillis();
                    cal.add(Calendar.MONTH, 1);
                    cal.add(Calendar.MILLISECOND, -1);
                    to = cal.getTimeInMillis();

                    Intent intent = new Intent(InfiniteCalendar.this.context, TransactionListViewActivity.class);
                    intent.putExtra("FILTER_TIME_FROM", from);
                    intent.putExtra("FILTER_TIME_TO", to);
                    intent.putExtra("TRANSACTION_GROUPING", WatchBase.MONTH);
                    intent.putExtra("ARG_DISABLE_CALENDAR_NAVIGATION", true);
                    InfiniteCalendar.this.context.startActivity(intent);
                }
            });

            // onScroll only records which end the visible rows touch, and each scroll-state change
            // then starts the matching load.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                private static final int TOP = -1;
                private static final int MIDDLE = 0;
                private static final int BOTTOM = 1;
                private int scrollPosition = 0;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    Log.i(LOGTAG, "scroller direction: " + (scrollPosition == TOP ? "TOP" : scrollPosition == BOTTOM ? "BOTTOM" : "MIDDLE"));
                    if (scrollPosition == TOP) {
                        insertBefore();
                    }
                    if (scrollPosition == BOTTOM) {
                        insertAfter();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Checked before the top case, so when every row fits on screen (for example 5
                    // rows, 5 visible, first 0) it counts as BOTTOM and months are appended.
                    if (totalItemCount - visibleItemCount == firstVisibleItem) {
                        scrollPosition = BOTTOM;
                    } else if (firstVisibleItem == 0) {
                        scrollPosition = TOP;
                    } else {
                        scrollPosition = MIDDLE;
                    }

                }
            });
        }

        /**
         * Queries the transactions in one month, adds each amount to its day as income or expense,
         * and returns the totals as Java-serialized MonthData. It reuses the shared cal field, so
         * its earlier values are overwritten.
         */
        private byte[] getMonthData(int year, int month) {
            ContentResolver cr = context.getContentResolver();

            long from, to;
            cal.clear();
            cal.set(year, month, 1);
            from = cal.getTimeInMillis();
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.MILLISECOND, -1);
            to = cal.getTimeInMillis();

            // Bounds are passed as string arguments and rows are returned in time order.
            Cursor cursor = cr.query(Db.URI_TRANSACTION_WITH_DETAILS, null, "? <=timestamp and timestamp < ?", new String[]{"" + from, "" + to}, "timestamp ASC");
            final int IDX_AMOUNT = cursor.getColumnIndex("amount");
            final int IDX_FROM_TYPE = cursor.getColumnIndex("fromtype");
            final int IDX_TO_TYPE = cursor.getColumnIndex("totype");
            final int IDX_TIME = cursor.getColumnIndex("timestamp");

            final int IDX_TSRID = cursor.getColumnIndex("tsrid");
            // Sized for 31 days, enough for the longest month.
            MonthData monthData = new MonthData(31);
            while (cursor.moveToNext()) {
                final double amount = cursor.getDouble(IDX_AMOUNT);
                // A missing source account type marks the transaction as income below.
                final AccountType fromType = cursor.isNull(IDX_FROM_TYPE) ? null : AccountType.valueOf(cursor.getInt(IDX_FROM_TYPE));
                final AccountType toType = AccountType.valueOf(cursor.getInt(IDX_TO_TYPE));
                final long time = cursor.getLong(IDX_TIME);

                final long tsrid;
                if (cursor.isNull(IDX_TSRID)) {
                    tsrid = 0;
                } else {
                    tsrid = cursor.getLong(IDX_TSRID);
                }

                // Converts the timestamp to a day of the month using the calendar's time zone.
                cal.setTimeInMillis(time);

                final int day = cal.get(Calendar.DAY_OF_MONTH);
                // These checks are independent, so a row with no source type and an EXPENSE target
                // counts as both income and expense.
                if (fromType == null) {
                    monthData.addIncomesByDay(day, amount);
                }

                if (AccountType.EXPENSE.equals(toType)) {
                    monthData.addExpenseByDay(day, amount);
                }
            }
            cursor.close();

            // Stays null if serialization fails, and that null is then stored in the row's data
            // column.
            byte[] data = null;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ObjectOutputStream os = new ObjectOutputStream(out);
                os.writeObject(monthData);
                data = out.toByteArray();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;
        }
    }
}
