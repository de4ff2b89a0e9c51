/*
 * Shows income, expense and balance totals for one calendar month named by the ARG_REPORT_MONTH
 * extra, plus a pie chart splitting either expenses or incomes by account. Two loaders run in
 * parallel: transactions in the month fill the totals and per-account sums, and accounts fill an
 * id-to-account map. renderPlot is called after each load but draws only when both flags are set,
 * and the menu item switches between the expense and income maps. Tapping a segment maps its label
 * back to an account through accountNameMap and opens that account's transaction list for the same
 * month.
 */
package com.dalvenia.money.activity.report;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.TransactionListViewActivity;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.money.utils.ui.MultiLineSegmentFormatter;
import com.dalvenia.money.utils.ui.PlotUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonthDetailsReportActivity extends ActivityBase implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOGTAG = MonthDetailsReportActivity.class.getSimpleName();

    /**
     * Values for expenseMode: true charts expenses, false charts incomes.
     */
    private static final boolean EXPENSE_MODE = true;
    private static final boolean INCOME_MODE = false;

    private static final int LOADER_TRANSACTIONS = 1;
    private static final int LOADER_ACCOUNTS = 2;

    /**
     * Each full round of the five colors lowers alpha by ALPHA_STEP, never by more than
     * ALPHA_LIMIT in total.
     */
    private static final int ALPHA_STEP = 50;
    private static final int ALPHA_LIMIT = 200;

    /**
     * renderPlot draws nothing until both are true, since labels need Account objects and segment
     * sizes need transaction sums.
     */
    private boolean accountsLoaded = false;
    private boolean transactionsLoaded = false;

    private TextView incomeText;
    private TextView expenseText;
    private TextView balanceText;

    private PieChart chart;

    /**
     * Inclusive month bounds in milliseconds, set in onCreate before either loader starts; used as
     * query arguments and passed to the transaction list.
     */
    private Long fromTimestamp;
    private Long toTimestamp;
    private double sumIncomes;
    private double sumExpenses;
    /**
     * Sums of transaction amounts keyed by the id of the receiving account.
     */
    private final Map<Long, Double> accountExpenseMap = new HashMap<>();
    private final Map<Long, Double> accountIncomeMap = new HashMap<>();
    /**
     * Every loaded account by id, used for labels and for the extra passed on a segment tap.
     */
    private final Map<Long, Account> accountIdMap = new HashMap<>();
    /**
     * Maps a segment label, as built by accountToString, back to an account id; rebuilt on every
     * render.
     */
    private final Map<String, Long> accountNameMap = new HashMap<>();

    private boolean expenseMode = EXPENSE_MODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_month_details_report);

        // The extra is split on '-': the first part is the year, the second a 1-based month; a
        // missing extra or unparsable parts throw.
        String [] yearMonth = getIntent().getExtras().getString("ARG_REPORT_MONTH")
                .split("-");

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(WatchUtils.resetDay(System.currentTimeMillis()));
        cal.set(Calendar.YEAR, Integer.parseInt(yearMonth[0]));
        // Calendar months are zero-based, so month 3 is stored as 2.
        cal.set(Calendar.MONTH, Integer.parseInt(yearMonth[1]) - 1);
        cal.set(Calendar.DATE, 1);
        fromTimestamp = cal.getTimeInMillis();
        // Adding one month and removing one millisecond gives the last instant of the month, so
        // the range ends just before the 1st of the next month.
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        toTimestamp = cal.getTimeInMillis();

        Log.i(LOGTAG, String.format("year: %s month: %s ", yearMonth[0], yearMonth[1]));
        Log.i(LOGTAG, String.format("from: %s to: %s ", new Date(fromTimestamp).toString(), new Date(toTimestamp).toString()));

        setupViews();

        // Completion order does not matter; renderPlot waits for both flags.
        getLoaderManager().initLoader(LOADER_TRANSACTIONS, null, this);
        getLoaderManager().initLoader(LOADER_ACCOUNTS, null, this);
    }

    private void setupViews()
    {
        incomeText = (TextView) findViewById(R.id.report_monthdetails_income);
        expenseText = (TextView) findViewById(R.id.report_monthdetails_expense);
        balanceText = (TextView) findViewById(R.id.report_monthdetails_balance);

        ((TextView) findViewById(R.id.report_monthdetails_from)).
                setText(StringUtils.formatDate(new Date(fromTimestamp)));
        ((TextView) findViewById(R.id.report_monthdetails_to)).
                setText(StringUtils.formatDate(new Date(toTimestamp)));

        chart = (PieChart) findViewById(R.id.report_monthdetails_chart);
        PlotUtils.setChartFormat(chart);
        chart.getBorderPaint().setColor(Color.TRANSPARENT);
        chart.getBackgroundPaint().setColor(Color.TRANSPARENT);
        // Returns false so the chart still receives the event; a label is found only when it was
        // built by accountToString in the current mode, since it includes that mode's amount.
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                PointF click = new PointF(event.getX(), event.getY());
                if (chart.getPieWidget().containsPoint(click)) {
                    Segment segment = PlotUtils.getContainingSegment(chart, click);
                    if (segment != null) {
                        Long accountId = accountNameMap.get(segment.getTitle());
                        if (accountId != null) {
                            Tracker.track(MonthDetailsReportActivity.this, Tracker.Category.VIEW, Tracker.Action.VIEW_TRANSACTIONS_FROM, "MONTHDETAILS/CREDIT");
                            Intent intent = new Intent(MonthDetailsReportActivity.this, TransactionListViewActivity.class);
                            intent.putExtra("SELECTED_ACCOUNT", (Serializable) accountIdMap.get(accountId));
                            intent.putExtra("FILTER_TIME_FROM", fromTimestamp);
                            intent.putExtra("FILTER_TIME_TO", toTimestamp);
                            if (!expenseMode) {
                                // In income mode the list is limited to transactions where the
                                // account is the receiver.
                                intent.putExtra("FILTER_ACCOUNT_TO_ONLY", true);
                            }
                            startActivity(intent);
                        }
                    }
                }
                return false;
            }
        });
    }

    private void fetchTransactions(final Cursor data) {

        // Each pass reads the current row before moveToNext, so all getCount rows are visited
        // starting from the first.
        data.moveToFirst();
        final int  IDX_VALUE = data.getColumnIndex("amount");
        final int  IDX_TO_TYPE = data.getColumnIndex("totype");
        final int  IDX_FROM_ID = data.getColumnIndex("fromid");
        final int  IDX_TO_ID = data.getColumnIndex("toid");

        sumExpenses = 0;
        sumIncomes = 0;
        accountIncomeMap.clear();
        accountExpenseMap.clear();
        float sumInternal = 0;
        for(int i = 0; i < data.getCount(); i++) {
            final float  value  = data.getFloat(IDX_VALUE);
            // A null source account marks money entering from outside.
            final Long   fromId = data.isNull(IDX_FROM_ID) ? null : data.getLong(IDX_FROM_ID);
            final Long   toId = data.getLong(IDX_TO_ID);
            final AccountType toType = AccountType.valueOf(data.getInt(IDX_TO_TYPE));
            data.moveToNext();

            // Order of checks: no source counts as income, else an EXPENSE target counts as
            // expense, else a transfer; e.g. 100 from nowhere to A, 30 from A to expense E and 50
            // from A to B give income 100, expense 30, internal 50, balance 70.
            if(fromId == null) { //transaction from the world to an account
                sumIncomes += value;
                // A missing key starts at 0 so the sum below can add to it.
                if(!accountIncomeMap.containsKey(toId))
                    accountIncomeMap.put(toId, 0d);
                accountIncomeMap.put(toId, accountIncomeMap.get(toId) + value);

            } else if(AccountType.EXPENSE.equals(toType)) { //transaction to expense
                sumExpenses += value;
                if(!accountExpenseMap.containsKey(toId))
                    accountExpenseMap.put(toId, 0d);
                accountExpenseMap.put(toId, accountExpenseMap.get(toId) + value);

            } else { //transfer between own accounts
                // Internal transfers are logged but left out of every displayed total.
                sumInternal += value;
            }
        }

        Log.i(LOGTAG, String.format(
                ".income: %4.2f\n" +
                        ".expense: %4.2f\n" +
                        ".internal: %4.2f",
                sumIncomes, sumExpenses, sumInternal));

        incomeText.setText(StringUtils.format(sumIncomes));
        expenseText.setText(StringUtils.format(sumExpenses));
        // The balance excludes internal transfers.
        balanceText.setText(StringUtils.format(sumIncomes - sumExpenses));
    }

    private void fetchAccouts(final Cursor cursor) {
        cursor.moveToFirst();
        // put replaces an account with the same id; the map is never cleared, so a reload adds to
        // it.
        for(int i = 0; i < cursor.getCount(); i++) {
            final Account outAccount = MoneyContentProvider.AccountBuilder.build(cursor);
            accountIdMap.put(outAccount.getId().longValue(), outAccount);
            cursor.moveToNext();
        }
    }

    /**
     * Label is the name, a newline and the amount from the current mode's map, or "?" when the
     * account has no entry there; it serves as both segment title and accountNameMap key.
     */
    private String accountToString(Account account) {
        String ret;
        if(EXPENSE_MODE == expenseMode) {
            String nameEx = accountExpenseMap.get(account.getId().longValue()) != null ?
                    StringUtils.format(accountExpenseMap.get(account.getId().longValue()).floatValue()) : "?";
            ret = account.getName() + "\n" + nameEx;
        } else {
            String nameEx = accountIncomeMap.get(account.getId().longValue()) != null ?
                    StringUtils.format(accountIncomeMap.get(account.getId().longValue()).floatValue()) : "?";

            ret = account.getName() + "\n" + nameEx;
        }

        return ret;
    }

    private synchronized void renderPlot(final Map<Long, Double> accountMap) {

        // Keys are rebuilt for the current mode so tap lookups match the titles of the segments
        // drawn below.
        accountNameMap.clear();
        for (final Long acountId : accountIdMap.keySet()) {
            final Account account = accountIdMap.get(acountId);
            accountNameMap.put(accountToString(account), account.getId().longValue());
        }

        // Old segments are removed before the loaded check, so until both loads finish the chart
        // stays empty.
        Set<Segment> oldSeries = chart.getSeriesSet();
        for (Segment segment : oldSeries) {
            chart.removeSeries(segment);
        }

        final int[] colors = {
                getResources().getColor(R.color.red),
                getResources().getColor(R.color.orange),
                getResources().getColor(R.color.green),
                getResources().getColor(R.color.blue),
                getResources().getColor(R.color.magenta)
        };

        if(!(transactionsLoaded && accountsLoaded)) {
            return;
        }

        // Ids are sorted by descending sum so the largest segment gets the first color.
        final List<Long> aIds = new ArrayList<>(accountMap.keySet());
        Collections.sort(aIds, new Comparator<Long>() {
            @Override
            public int compare(Long a, Long b) {
                return Double.compare(accountMap.get(b), accountMap.get(a));
            }
        });

        double sum = 0;
        // Segments take their share of this total, e.g. sums 60 and 40 become 0.6 and 0.4.
        for (Long id : accountMap.keySet()) {
            sum += accountMap.get(id);
        }

        for (int i = 0; i < aIds.size(); i++) {
            Long accountId = aIds.get(i);
            String accountName = accountIdMap.containsKey(accountId) ?
                    accountToString(accountIdMap.get(accountId)) : "?";

            Segment segment = new Segment(accountName, accountMap.get(accountId) / sum);
            SegmentFormatter segmentFormatter = new MultiLineSegmentFormatter();


            Paint paint = new Paint();
            paint.setColor(colors[i % colors.length]);
            // colors repeat with growing transparency after each full round
            int alpha = (i / colors.length * ALPHA_STEP);
            // e.g. i = 7 uses color 2 with alpha reduction 50, giving 205; from i = 25 the
            // reduction is capped at 200, giving 55.
            if (alpha > ALPHA_LIMIT) {
                alpha = ALPHA_LIMIT;
            }
            paint.setAlpha(255 - alpha);
            // The Paint only combines color and alpha; its resulting color is what the fill uses.
            segmentFormatter.getFillPaint().setColor(paint.getColor());

            segmentFormatter.getRadialEdgePaint().setColor(Color.TRANSPARENT);
            segmentFormatter.getInnerEdgePaint().setColor(Color.TRANSPARENT);
            segmentFormatter.getOuterEdgePaint().setColor(Color.TRANSPARENT);
            segmentFormatter.getFillPaint().setAntiAlias(true);
            segmentFormatter.getLabelPaint().setColor(0xFF222222);
            // Labels are 10 scaled pixels, so they follow the user's font size setting.
            segmentFormatter.getLabelPaint().setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);

            chart.addSeries(segment, segmentFormatter);
        }

        chart.redraw();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_report_monthdetails, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_report_monthdetails_chartmode: {
                expenseMode = !expenseMode;
                if(expenseMode) {
                    // The title names the mode the next tap switches to.
                    item.setTitle(R.string.menu_report_monthdetails_income);
                    renderPlot(accountExpenseMap);
                } else {
                    item.setTitle(R.string.menu_report_monthdetails_expense);
                    renderPlot(accountIncomeMap);
                }
                break;
            }
        }

        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case LOADER_TRANSACTIONS: {

                // Both bounds are inclusive and passed as selection arguments in from, to order.
                String where = String.format("? <= %s and %s <= ?",
                        "timestamp",
                        "timestamp");

                // The projection aliases the source and target account ids and the target type to
                // the names fetchTransactions reads.
                loader = new CursorLoader(this, MoneyContentProvider.URI_TRANSACTION_WITH_DETAILS,
                        new String[] {
                                "afrom._id as fromid ",
                                "ato._id as toid ",
                                "ato.atype as totype"
                        },
                        where, new String[]{fromTimestamp.toString(), toTimestamp.toString()},
                        "timestamp asc");
                break;
            }
            case LOADER_ACCOUNTS: {
                // Loads all accounts, so labels exist for any account a transaction refers to.
                loader = new CursorLoader(this, MoneyContentProvider.URI_ACCOUNT, null, null, null, null);
                break;
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_TRANSACTIONS: {
                fetchTransactions(data);
                transactionsLoaded = true;
                // Draws the map of the current mode; during a reload it holds the sums just
                // computed.
                renderPlot(expenseMode ? accountExpenseMap : accountIncomeMap);
                break;
            }
            case LOADER_ACCOUNTS: {
                fetchAccouts(data);
                accountsLoaded = true;
                renderPlot(expenseMode ? accountExpenseMap : accountIncomeMap);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}//class
