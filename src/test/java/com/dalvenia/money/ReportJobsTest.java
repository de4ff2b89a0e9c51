/*
 * Drives the report tab, the dashboard cards and each report screen under Robolectric, on data
 * made by setUp and by per-test tx calls. Each test builds an activity and uses until() to wait
 * for its asynchronous loading. It then checks view texts, chart series, or the intent the
 * activity tried to start. Navigation is mostly checked through the recorded next intent, without
 * launching the target. listed() is the exception: it builds the transaction list from that intent
 * and reads it. The tall screen qualifier gives lists and grids room to lay out many rows.
 */
package com.dalvenia.money;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.pie.PieChart;
import com.androidplot.pie.Segment;
import com.androidplot.xy.XYSeries;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.activity.report.BudgetWatchSummaryActivity;
import com.dalvenia.money.activity.report.CashflowReportActivity;
import com.dalvenia.money.activity.report.ExpensesReportActivity;
import com.dalvenia.money.activity.report.MonthDetailsReportActivity;
import com.dalvenia.money.activity.report.MonthlySummaryActivity;
import com.dalvenia.money.activity.report.OverviewReportActivity;
import com.dalvenia.money.activity.report.PieReportActivity;
import com.dalvenia.money.activity.report.PieReportV2Activity;
import com.dalvenia.money.activity.report.PredictionActivity;
import com.dalvenia.money.activity.report.RatingHistoryActivity;
import com.dalvenia.money.activity.report.RatingReportActivity;
import com.dalvenia.money.activity.report.monthlydots.CalendarItemView;
import com.dalvenia.money.activity.report.monthlydots.MonthlyDotsActivity;
import com.dalvenia.money.activity.scheduling.TsrListActivity;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.AppState;
import com.dalvenia.money.utils.WatchUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.dalvenia.money.ReportTestSupport.at;
import static com.dalvenia.money.ReportTestSupport.tx;
import static com.dalvenia.money.ReportTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The report tab, the dashboard and the report screens, on transactions entered over
 * several months.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ReportJobsTest {
    /**
     * Set fresh in setUp before each test.
     */
    private Context ctx;
    private ContentResolver cr;
    private long wallet, food, rent;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        cr = ctx.getContentResolver();
        // All three accounts start at zero, so every shown figure is a sum of the transactions a
        // test inserts.
        wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 0f, "EUR", false));
        food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
        rent = ProviderTest.insertAccount(cr, new Account("Rent", 0f, "EUR", 0));
    }

    /** Three months: incomes 1000, 1200, 800 and expenses 300.50, 700 (with ratings), 500. */
    private void threeMonths() {
        // Totals over the three months: income 3000 and expense 1500.5, so the balance is 1499.5.
        // The February transactions carry a payer name and a rating.
        tx(cr, null, wallet, 1000, at(2026, 1, 10));
        tx(cr, wallet, food, 300.5, at(2026, 1, 12));
        tx(cr, null, wallet, 1200, at(2026, 2, 10));
        tx(cr, wallet, food, 200, at(2026, 2, 11), "Shop", 4);
        tx(cr, wallet, rent, 500, at(2026, 2, 12), "Landlord", 2);
        tx(cr, null, wallet, 800, at(2026, 3, 10));
        tx(cr, wallet, rent, 500, at(2026, 3, 12));
    }

    /**
     * Reads a TextView's text from an activity; the overload below does the same inside an
     * inflated row view.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric records each startActivity call; this takes the oldest recorded intent off that
     * record, so each call returns a different intent.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static String nextClass(Activity a) {
        return next(a).getComponent().getClassName();
    }

    /** Opens the transaction list as a report row does: its row count and total. */
    private static String listed(Intent intent) {
        // setup() runs the activity through create, start and resume with the intent a report row
        // produced.
        TransactionListViewActivity list = Robolectric.buildActivity(TransactionListViewActivity.class, intent).setup().get();
        TransactionPageTest.settle();
        // The result is the row count, a space, then the total text, such as 1 followed by the
        // formatted 200.
        return ((ListView) list.findViewById(R.id.transaction_view_transactionlist)).getAdapter().getCount()
                + " " + text(list, R.id.transaction_view_totalspendings);
    }

    /**
     * Finds a chart series by comparing its title with a string resource. If no title matches, the
     * AssertionError fails the test.
     */
    private static XYSeries series(Plot plot, int titleId) {
        for (Object s : plot.getSeriesSet()) {
            if (((XYSeries) s).getTitle().equals(plot.getContext().getString(titleId))) return (XYSeries) s;
        }
        throw new AssertionError("no series");
    }

    /**
     * The y value of the last point, which is where each stacked line ends.
     */
    private static double last(XYSeries s) {
        return s.getY(s.size() - 1).doubleValue();
    }

    private static List<String> titles(PieChart pie) {
        List<String> titles = new ArrayList<>();
        // Segment titles in the chart's own order.
        for (Segment s : pie.getSeriesSet()) titles.add(s.getTitle());
        return titles;
    }

    /**
     * Report rows of every kind, including rating and payer groups, are read as Account items.
     * Each is shown as its name and its formatted current value.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Account a = (Account) list.getAdapter().getItem(i);
            rows.add(a.getName() + " " + StringUtils.format(a.getCurrentValue()));
        }
        return rows;
    }

    @Test
    public void reportTabOpensReportsAndDashboardCards() {
        // One second in the past, so the entries lie just before the moment the screens load.
        long now = System.currentTimeMillis() - 1000;
        tx(cr, null, wallet, 1000, now);
        tx(cr, wallet, food, 70, now);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(MainActivity.FRAME_POSITION_REPORTS);
        until(() -> main.findViewById(R.id.fragment_report_grid) != null);
        GridView grid = (GridView) main.findViewById(R.id.fragment_report_grid);
        // Grid positions 1, 2 and 3 are expected to open the monthly summary, the overview and the
        // budget summary, in that order.
        grid.performItemClick(null, 1, 1);
        assertEquals(MonthlySummaryActivity.class.getName(), nextClass(main));
        grid.performItemClick(null, 2, 2);
        assertEquals(OverviewReportActivity.class.getName(), nextClass(main));
        grid.performItemClick(null, 3, 3);
        assertEquals(BudgetWatchSummaryActivity.class.getName(), nextClass(main));

        // With the dashboard flag the tab shows the cards, loaded from the same data.
        new AppState(ctx).setNewDashboardEnabled(true);
        MainActivity dash = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) dash.findViewById(R.id.container)).setCurrentItem(MainActivity.FRAME_POSITION_REPORTS);
        // The income text is compared, not just looked up, because the card appears before its
        // data has loaded.
        until(() -> dash.findViewById(R.id.card_monthstate_income) != null
                && text(dash, R.id.card_monthstate_income).equals(StringUtils.format(1000))
                && dash.findViewById(R.id.card_chart_string) != null);
        assertEquals(StringUtils.format(70), text(dash, R.id.card_monthstate_expense));
        // 1000 income - 70 expense = 930.
        assertEquals(StringUtils.format(930), text(dash, R.id.card_monthstate_balance));
        // The daily average is over the seven days of the chart.
        assertTrue(text(dash, R.id.card_chart_string).startsWith(ctx.getString(R.string.card_avg_text, StringUtils.format(10), 7)));
        // The seventh bar is today.
        String today = new java.text.SimpleDateFormat("EEE").format(new java.util.Date());
        // Domain value 7 is the last bar; it must format as today's short weekday name.
        assertEquals(today, ((com.androidplot.xy.XYPlot) dash.findViewById(R.id.card_chart_chart)).getDomainValueFormat().format(7));
        // the summary card is titled by what it shows
        assertEquals("Debits and credits", text(dash, R.id.card_strings_title));

        // Each card button is expected to start a different screen; each nextClass call reads only
        // the intent that the click just started.
        dash.findViewById(R.id.card_monthstate_monthlyreport).performClick();
        assertEquals(MonthlySummaryActivity.class.getName(), nextClass(dash));
        dash.findViewById(R.id.card_monthstate_summary).performClick();
        assertEquals(OverviewReportActivity.class.getName(), nextClass(dash));
        dash.findViewById(R.id.card_toolbox_tsr).performClick();
        assertEquals(TsrListActivity.class.getName(), nextClass(dash));
        dash.findViewById(R.id.card_contactsupport_feedback).performClick();
        assertEquals(com.dalvenia.money.activity.feedback.EmailFeedbackActivity.class.getName(), nextClass(dash));
        dash.findViewById(R.id.card_contactsupport_donation).performClick();
        assertEquals(DonateActivity.class.getName(), nextClass(dash));
    }

    @Test
    public void monthlySummaryListsMonthsWithAveragesAndOpensMonthPie() {
        threeMonths();
        MonthlySummaryActivity summary = Robolectric.buildActivity(MonthlySummaryActivity.class).setup().get();
        ListView list = (ListView) summary.findViewById(R.id.report_monthlysummary_list);
        // Both the three rows and the averages load asynchronously, so the wait covers both.
        until(() -> list.getAdapter().getCount() == 3 && text(summary, R.id.report_monthlysummary_avg_income).length() > 0);
        // Averages over three months: income 3000 / 3 = 1000, expense 1500.5 / 3, balance 1499.5 /
        // 3.
        assertEquals(StringUtils.format(1000), text(summary, R.id.report_monthlysummary_avg_income));
        assertEquals(StringUtils.format(1500.5 / 3), text(summary, R.id.report_monthlysummary_avg_expense));
        assertEquals(StringUtils.format(1499.5 / 3), text(summary, R.id.report_monthlysummary_avg_balance));

        // Index 1 is the middle month, so rows run from oldest to newest.
        View february = list.getAdapter().getView(1, null, list);
        assertEquals(StringUtils.format(1200), text(february, R.id.listitem_report_monthlysummary_income));
        // February's expense is 200 for food plus 500 for rent, which leaves 1200 - 700 = 500.
        assertEquals(StringUtils.format(700), text(february, R.id.listitem_report_monthlysummary_expense));
        assertEquals(StringUtils.format(500), text(february, R.id.listitem_report_monthlysummary_balance));
        list.performItemClick(february, 1, list.getAdapter().getItemId(1));
        Intent month = next(summary);
        // The clicked row hands the month on as a year-month string, which the details screen
        // reads from its intent.
        assertEquals("2026-02", month.getStringExtra("ARG_REPORT_MONTH"));

        MonthDetailsReportActivity details = Robolectric.buildActivity(MonthDetailsReportActivity.class, month).setup().get();
        PieChart pie = (PieChart) details.findViewById(R.id.report_monthdetails_chart);
        // The two slices are the two expense accounts. The larger, Rent, comes first.
        until(() -> pie.getSeriesSet().size() == 2);
        assertEquals(StringUtils.format(1200), text(details, R.id.report_monthdetails_income));
        assertEquals(StringUtils.format(700), text(details, R.id.report_monthdetails_expense));
        assertEquals(StringUtils.format(500), text(details, R.id.report_monthdetails_balance));
        assertEquals("[Rent\n" + StringUtils.format(500) + ", Food\n" + StringUtils.format(200) + "]", titles(pie).toString());

        // A tap just right of the centre hits the first slice and opens that account's transactions.
        pie.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        pie.layout(0, 0, 400, 400);
        RectF area = pie.getPieWidget().getWidgetDimensions().marginatedRect;
        // The tap is a quarter of the area's width right of centre and 2 pixels below it; the test
        // expects it to hit the Rent slice.
        pie.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, area.centerX() + area.width() / 4, area.centerY() + 2, 0));
        Intent transactions = next(details);
        assertEquals(TransactionListViewActivity.class.getName(), transactions.getComponent().getClassName());
        assertEquals("Rent", ((Account) transactions.getSerializableExtra("SELECTED_ACCOUNT")).getName());
    }

    @Test
    public void overviewAndCashflowDrawAssetsDebitsAndCredits() {
        // Savings receives 300 below, and 300 is the value the fas field is expected to show.
        long savings = ProviderTest.insertAccount(cr, new Account("Savings", 0f, "EUR", "S1", new java.util.Date(), 0f));
        long card = ProviderTest.insertAccount(cr, new Account("Card", 1000f, "EUR", 1000f, 1));
        Calendar quarter = Calendar.getInstance();
        // Start of the current quarter: midnight, the 1st, and the month index rounded down to a
        // multiple of 3. For example, month index 7 gives 7 / 3 * 3 = 6.
        quarter.setTimeInMillis(WatchUtils.resetDay(System.currentTimeMillis()));
        quarter.set(Calendar.DAY_OF_MONTH, 1);
        quarter.set(Calendar.MONTH, quarter.get(Calendar.MONTH) / 3 * 3);
        long day = 86400000L;
        // Half a day in, so each entry sits at midday, away from day bounds.
        long start = quarter.getTimeInMillis() + day / 2;
        tx(cr, null, wallet, 1000.5, start + day);
        tx(cr, wallet, food, 200.25, start + 2 * day);
        tx(cr, wallet, savings, 300, start + 3 * day);
        // The card pays 100 into food, on top of the wallet's 200.25.
        tx(cr, card, food, 100, start + 3 * day);
        // After the quarter and the year: the charts end at the value before it.
        quarter.add(Calendar.YEAR, 1);
        // This income of 50 lies a year past the quarter.
        tx(cr, null, wallet, 50, quarter.getTimeInMillis() + day);

        OverviewReportActivity overview = Robolectric.buildActivity(OverviewReportActivity.class).setup().get();
        until(() -> text(overview, R.id.overview_report_value_fas).length() > 0);
        assertEquals(StringUtils.format(300), text(overview, R.id.overview_report_value_fas));
        // The text totals include the late 50, while the chart lines end 50 lower: 850.25 against
        // 800.25 for debits and 750.25 against 700.25 for credits.
        assertEquals(StringUtils.format(850.25), text(overview, R.id.overview_report_value_debits));
        assertEquals(StringUtils.format(750.25), text(overview, R.id.overview_report_value_credits));
        XYSeries debits = series((Plot) overview.findViewById(R.id.overview_report_chart), R.string.report_overview_debits);
        assertEquals(800.25, last(debits), 1e-6);
        // The first point is the quarter's first day, then the income's day, then the expense's day.
        assertEquals(-200.25, debits.getY(2).doubleValue() - debits.getY(1).doubleValue(), 1e-6);
        assertEquals(700.25, last(series((Plot) overview.findViewById(R.id.overview_report_chart), R.string.report_overview_credits)), 1e-6);
        // A second step taken while the first one loads still ends on the shown period's data.
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.menu_overviewreport_prev));
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.menu_overviewreport_next));
        until(() -> overview.findViewById(R.id.overview_report_chart).getVisibility() == View.VISIBLE);

        CashflowReportActivity cashflow = Robolectric.buildActivity(CashflowReportActivity.class).setup().get();
        until(() -> text(cashflow, R.id.cashflow_report_value_fas).length() > 0);
        assertEquals(StringUtils.format(850.25), text(cashflow, R.id.cashflow_report_value_debits));
        // Cashflow shifts its lines to the totals, then stacks them, as the overview does.
        debits = series(cashflow.plot, R.string.report_overview_debits);
        assertEquals(800.25, last(debits), 1e-6);
        assertEquals(-200.25, debits.getY(2).doubleValue() - debits.getY(1).doubleValue(), 1e-6);
        assertEquals(700.25, last(series(cashflow.plot, R.string.report_overview_credits)), 1e-6);
        cashflow.onOptionsItemSelected(new RoboMenuItem(R.id.menu_overviewreport_prev));
        cashflow.onOptionsItemSelected(new RoboMenuItem(R.id.menu_overviewreport_next));
        until(() -> cashflow.plot.getVisibility() == View.VISIBLE);
    }

    @Test
    public void budgetSummaryShowsPeriodsSavingAndUnwatchedSpending() {
        Long[] month = WatchUtils.calculateFirstLastMsFromPrefs(ctx, WatchBase.MONTH, System.currentTimeMillis());
        // One second before the current month starts falls in the previous month.
        Long[] previous = WatchUtils.calculateFirstLastMsFromPrefs(ctx, WatchBase.MONTH, month[0] - 1000);
        // The watch is written as raw columns, covering the current month with a limit of 400 and
        // nothing spent.
        ContentValues watch = new ContentValues();
        watch.put("created", month[0]);
        watch.put("lasttransact", month[1]);
        watch.put("wbase", WatchBase.MONTH.getType());
        watch.put("wlimit", 400);
        watch.put("amount", 0);
        watch.put("wname", "Food budget");
        watch.put("isexpensewatch", 1);
        long watchId = android.content.ContentUris.parseId(cr.insert(MoneyContentProvider.URI_WATCH, watch));
        ContentValues watched = new ContentValues();
        watched.put("watchid", watchId);
        watched.put("accountid", food);
        cr.insert(MoneyContentProvider.URI_WATCHEDACCOUNT, watched);
        // History row for the previous month: 350 spent of 400.
        ContentValues log = new ContentValues();
        log.put("started", previous[0]);
        log.put("ended", previous[1]);
        log.put("rwatchid", watchId);
        log.put("balance", 350);
        log.put("wllimit", 400);
        cr.insert(MoneyContentProvider.URI_WATCHLOG, log);
        // Rent is not linked to any watch, so these 500 count as unwatched.
        tx(cr, wallet, rent, 500, System.currentTimeMillis() - 1000);

        BudgetWatchSummaryActivity summary = Robolectric.buildActivity(BudgetWatchSummaryActivity.class).setup().get();
        ListView list = (ListView) summary.findViewById(R.id.budget_summary_watchlogs);
        // The list and both sums load separately, so the test waits until all three are filled.
        until(() -> list.getAdapter().getCount() == 2 && text(summary, R.id.budget_summary_sumunwatched).length() > 0
                && text(summary, R.id.budget_summary_sumspending).length() > 0);
        assertEquals(ctx.getString(R.string.watch_summary_saving), text(summary, R.id.budget_summary_label_overspending));
        // 400 - 350 = 50 under the limit, which is why the label reads as saving, not
        // overspending.
        assertEquals(StringUtils.format(50), text(summary, R.id.budget_summary_log_overspending));
        assertEquals(StringUtils.format(350), text(summary, R.id.budget_summary_sumspending));
        assertEquals(StringUtils.format(500), text(summary, R.id.budget_summary_sumunwatched));
        // Wallet is not an expense account: only Rent is unwatched.
        assertEquals(1, ((ViewGroup) summary.findViewById(R.id.budget_summary_unused_accounts)).getChildCount());

        // Row 0 is the logged previous month; its click must carry that period's start time.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Intent history = next(summary);
        assertEquals(WatchLogViewActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(previous[0].longValue(), history.getLongExtra("SELECTED_START_TIME", 0));
    }

    @Test
    public void monthlyDotsShowDailySpendingAndOpenTheDay() {
        long now = System.currentTimeMillis() - 1000;
        tx(cr, null, wallet, 100, now);
        tx(cr, wallet, food, 42, now);

        MonthlyDotsActivity dots = Robolectric.buildActivity(MonthlyDotsActivity.class).setup().get();
        ListView months = (ListView) dots.findViewById(R.id.monthlydots_months);
        until(() -> months.getAdapter() != null);
        // The current month is the third row.
        ViewGroup grid = (ViewGroup) months.getAdapter().getView(2, null, months).findViewById(R.id.listitem_calendarmonth_monthgrid);
        Calendar today = Calendar.getInstance();
        CalendarItemView day = null;
        // Only visible cells count, so a hidden cell with the same day number is never picked.
        for (int i = 0; i < grid.getChildCount(); i++) {
            CalendarItemView item = (CalendarItemView) grid.getChildAt(i);
            if (!item.isInvisible() && item.getDay() == today.get(Calendar.DAY_OF_MONTH)) day = item;
        }
        // If no visible cell matched today, day is still null and this line fails with a
        // NullPointerException.
        assertEquals(42, day.getExpense(), 1e-9);
        assertEquals(100, day.getIncome(), 1e-9);

        day.performClick();
        Intent transactions = next(dots);
        assertEquals(TransactionListViewActivity.class.getName(), transactions.getComponent().getClassName());
        // The day's list must start from midnight of that day.
        assertEquals(WatchUtils.resetDay(now).longValue(), transactions.getLongExtra("FILTER_TIME_FROM", 0));
    }

    @Test
    public void pieReportsShowIncomeExpensePayersAndRatings() {
        threeMonths();
        // The month is passed in the same year-month form the monthly summary sends.
        Intent february = new Intent(ctx, PieReportActivity.class).putExtra("ARG_REPORT_MONTH", "2026-02");
        PieReportActivity pie = Robolectric.buildActivity(PieReportActivity.class, february).setup().get();
        ListView list = (ListView) pie.findViewById(R.id.report_monthdetails_list);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(StringUtils.format(1200), text(pie, R.id.report_pie_income));
        assertEquals(StringUtils.format(700), text(pie, R.id.report_pie_expense));
        // It opens on the expenses, the checked radio.
        assertTrue(((RadioButton) pie.findViewById(R.id.report_monthdetails_sw_expense)).isChecked());
        // Expense rows: Rent 500 before Food 200.
        assertEquals("[Rent " + StringUtils.format(500) + ", Food " + StringUtils.format(200) + "]", rows(list).toString());
        ((RadioButton) pie.findViewById(R.id.report_monthdetails_sw_income)).setChecked(true);
        // The incomes have no source account, so they show under the unspecified-income label.
        assertEquals("[" + ctx.getString(R.string.transfer_income_unspecified) + " " + StringUtils.format(1200) + "]", rows(list).toString());

        // The newer pie groups the month's expenses by rating, as the rating report opens it.
        Intent ratings = new Intent(ctx, PieReportV2Activity.class).putExtra("ARG_REPORT_MONTH", "2026-02").putExtra("arg_groupmode_rating", true);
        PieReportV2Activity pie2 = Robolectric.buildActivity(PieReportV2Activity.class, ratings).setup().get();
        ListView list2 = (ListView) pie2.findViewById(R.id.report_monthdetails_list);
        until(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 2);
        assertEquals(StringUtils.format(700), text(pie2, R.id.report_pie_expense));
        // Rows follow the rating, 4 stars before 2, not the amount.
        assertEquals("[4★ " + StringUtils.format(200) + ", 2★ " + StringUtils.format(500) + "]", rows(list2).toString());
        // a row lists that rating's or payer's transactions only, with their total
        list2.performItemClick(null, 0, list2.getAdapter().getItemId(0));
        // The 4-star row lists only the single 200 transaction.
        assertEquals("1 " + StringUtils.format(200), listed(next(pie2)));

        ((RadioButton) pie2.findViewById(R.id.report_pie_grouping_payer)).setChecked(true);
        until(() -> rows(list2).contains("Landlord " + StringUtils.format(500)));
        assertEquals("[Landlord " + StringUtils.format(500) + ", Shop " + StringUtils.format(200) + "]", rows(list2).toString());
        list2.performItemClick(null, 0, list2.getAdapter().getItemId(0));
        assertEquals("1 " + StringUtils.format(500), listed(next(pie2)));
    }

    @Test
    public void expensesReportShowsMonthlyExpenseOfAnAccount() {
        threeMonths();
        // Built in memory with only the id set to the stored Food row; the screen receives it as a
        // serializable extra.
        Account foodAccount = new Account("Food", 0f, "EUR", 0);
        foodAccount.setId((int) food);
        Intent intent = new Intent(ctx, ExpensesReportActivity.class).putExtra("SELECTED_ACCOUNT", foodAccount);
        ExpensesReportActivity expenses = Robolectric.buildActivity(ExpensesReportActivity.class, intent).setup().get();
        until(() -> expenses.chart.getVisibility() == View.VISIBLE);
        XYSeries bars = series(expenses.chart, R.string.transfer_lbl_expense);
        // March has no food expense, so only two months are labelled.
        assertEquals("[2026-01, 2026-02]", expenses.labels.toString());
        assertEquals(300.5, bars.getY(0).doubleValue(), 1e-9);
        assertEquals(200, bars.getY(1).doubleValue(), 1e-9);
    }

    @Test
    public void predictionForecastsFromMonthlyBucketsWithLikeCard() {
        long day = 86400000L;
        long now = System.currentTimeMillis();
        // One income and one expense in each of three months counted back from the latest.
        double[] incomes = {900, 1100, 1000};
        double[] spent = {400, 600, 500};
        // 80, 40 and 5 days back put one income and one expense in each of three monthly buckets,
        // with each expense an hour after its income.
        long[] daysBack = {80, 40, 5};
        for (int i = 0; i < 3; i++) {
            tx(cr, null, wallet, incomes[i], now - daysBack[i] * day);
            tx(cr, wallet, food, spent[i], now - daysBack[i] * day + 3600000L);
        }

        PredictionActivity prediction = Robolectric.buildActivity(PredictionActivity.class).setup().get();
        until(() -> text(prediction, R.id.report_prediction_income).length() > 1);
        // The incomes 900, 1100 and 1000 have mean 1000. Their squared deviations sum to 10000 +
        // 10000 + 0 = 20000, so the spread is sqrt(20000 / 3), about 81.6.
        double dev = Math.sqrt(20000 / 3.0);
        assertEquals(StringUtils.format(1000) + "\n(" + StringUtils.format(1000 - dev) + " - " + StringUtils.format(1000 + dev) + ")",
                text(prediction, R.id.report_prediction_income));
        assertTrue(text(prediction, R.id.report_prediction_expense).startsWith(StringUtils.format(-500) + "\n"));
        // 1000 a month over 21 working days of 8 hours is about 5.95 an hour.
        assertEquals(StringUtils.formatCurrency(ctx, 1000 / 21.0 / 8.0, ""), text(prediction, R.id.report_prediction_hourlyIncome));
        ListView table = (ListView) prediction.findViewById(R.id.report_prediction_list);
        // The forecast table is expected to hold 7 rows.
        assertEquals(7, table.getAdapter().getCount());
        View threeMonths = table.getAdapter().getView(0, null, table);
        assertEquals(ctx.getString(R.string.report_prediction_after_months, 3), text(threeMonths, R.id.li_prediction_left));
        // After 3 months: (1000 income - 500 expense) * 3 = 1500.
        assertEquals(StringUtils.formatCurrency(ctx, 1500, "EUR"), text(threeMonths, R.id.li_prediction_right));

        // The like card: answered once, it stays away.
        View card = prediction.findViewById(R.id.feedback_like_positive);
        card.performClick();
        // The answer is kept in a preference named after the activity class, and a new instance
        // reads it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("like_feedback_PredictionActivity", false));
        PredictionActivity again = Robolectric.buildActivity(PredictionActivity.class).setup().get();
        // This climbs from the button to the view that sits directly in the feedback container,
        // which is the whole card, and checks that card.
        View root = (View) again.findViewById(R.id.feedback_like_positive).getParent();
        while (root.getParent() != again.findViewById(R.id.report_prediction_feedbackContainer)) root = (View) root.getParent();
        assertEquals(View.GONE, root.getVisibility());
    }

    @Test
    public void ratingReportAndHistoryShowAverageStars() {
        long now = System.currentTimeMillis() - 1000;
        // Two rated expenses, 5 stars on 100 and 3 stars on 300, plus one unrated 50.
        tx(cr, wallet, food, 100, now, null, 5);
        tx(cr, wallet, rent, 300, now, null, 3);
        tx(cr, wallet, food, 50, now);
        // A week starting on Monday does not move the month.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("first_day_of_week", "2").commit();

        RatingReportActivity report = Robolectric.buildActivity(RatingReportActivity.class).setup().get();
        until(() -> text(report, R.id.rating_rating).length() > 0);
        // 4.00 is the plain mean of the ratings, (5 + 3) / 2. Weighting by amount would give 3.5.
        assertEquals(String.format("%1.2f", 4.0), text(report, R.id.rating_rating));
        assertEquals(ctx.getString(R.string.report_rating_great), text(report, R.id.rating_text_comment));
        // Rated 100 + 300 = 400; the unrated 50 is shown apart.
        assertEquals(StringUtils.formatCurrency(ctx, 400, "EUR"), text(report, R.id.rating_rated_expenses));
        assertEquals(StringUtils.formatCurrency(ctx, 50, "EUR"), text(report, R.id.rating_unrated_expenses));
        ListView stars = (ListView) report.findViewById(R.id.rating_list);
        String one = StringUtils.format(1), none = StringUtils.format(0);
        // Each star row counts transactions, not money: one at 5 stars and one at 3.
        assertEquals("[5★ " + one + ", 4★ " + none + ", 3★ " + one + ", 2★ " + none + ", 1★ " + none + "]", rows(stars).toString());
        Long[] month = WatchUtils.calculateFirstLastMsFromPrefs(ctx, WatchBase.MONTH, now);
        // The report starts at the month start taken from preferences, and the Monday week setting
        // does not change it.
        assertEquals(StringUtils.formatDate(new java.util.Date(month[0])), text(report, R.id.rating_from_time));

        report.findViewById(R.id.rating_history).performClick();
        Intent historyIntent = next(report);
        assertEquals(RatingHistoryActivity.class.getName(), historyIntent.getComponent().getClassName());
        RatingHistoryActivity history = Robolectric.buildActivity(RatingHistoryActivity.class, historyIntent).setup().get();
        // Two series load; the first point of each is the 4.0 average.
        until(() -> history.plot.getSeriesSet().size() == 2);
        for (Object s : history.plot.getSeriesSet()) {
            assertEquals(4.0, ((XYSeries) s).getY(0).doubleValue(), 1e-9);
        }

        report.findViewById(R.id.rating_distribution).performClick();
        Intent distribution = next(report);
        assertEquals(PieReportV2Activity.class.getName(), distribution.getComponent().getClassName());
        // The distribution button opens the newer pie in rating mode.
        assertTrue(distribution.getBooleanExtra("arg_groupmode_rating", false));
    }
}
