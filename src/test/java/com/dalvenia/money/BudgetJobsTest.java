/*
 * Robolectric tests for budgets (watches). They cover creating, editing and deleting budgets in
 * BudgetWatchEditActivity, listing them on the main screen's watch tab where expired periods move
 * into the watch log, viewing one budget with its chart, and browsing and deleting history rows in
 * WatchLogViewActivity. setUp() stores three accounts. storeWatch() and storeLog() write budget
 * and history rows straight through the provider, while watch(), linkedAccounts() and logCount()
 * read them back. Each UI step is followed by settle(), so background loads have posted their
 * results before anything is asserted.
 */
package com.dalvenia.money;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.dalvenia.lib.ui.MultiSpinner;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.entity.WatchSavingState;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.ui.SimpleProgressBar;
import com.dalvenia.money.utils.WatchSavingCalculator;
import com.dalvenia.money.utils.WatchUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Budgets (watches) on tab 2, their editor, their view and their history.
 */
@RunWith(RobolectricTestRunner.class)
public class BudgetJobsTest {
    /**
     * Set again by setUp() before each test; the three longs are the row ids of the Food, Rent and
     * Fun accounts.
     */
    private ContentResolver cr;
    private long food, rent, fun;

    /** Lets loaders and async tasks finish: they run on background threads and post back. */
    static void settle() {
        // Runs 20 rounds, each idling 100 ms of the main looper and sleeping 20 ms of real time,
        // which gives background threads about 400 ms to post. An interrupt ends the wait early.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Before
    public void setUp() {
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
        rent = ProviderTest.insertAccount(cr, new Account("Rent", 0f, "EUR", 0));
        fun = ProviderTest.insertAccount(cr, new Account("Fun", 0f, "EUR", 0));
    }

    private Cursor watches() {
        // Ordered by _id, so rows come back in insertion order of their ids.
        return cr.query(MoneyContentProvider.URI_WATCH, null, null, null, "_id ASC");
    }

    private BudgetWatchEditActivity openEditor(Intent intent) {
        BudgetWatchEditActivity edit = Robolectric.buildActivity(BudgetWatchEditActivity.class, intent).setup().get();
        settle();
        return edit;
    }

    private static Intent editorIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), BudgetWatchEditActivity.class);
    }

    /** Ticks the given rows of the account picker and confirms. */
    private static void pickAccounts(BudgetWatchEditActivity edit, int... rows) {
        ((MultiSpinner) edit.findViewById(R.id.watch_edit_related_accounts)).performClick();
        // Clicking the multi spinner opens its picker as a dialog, which is taken here as the
        // latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        settle();
        ListView list = dialog.getListView();
        for (int row : rows) {
            // Each click toggles the tick on that row; the row number serves as both position and
            // id.
            list.performItemClick(null, row, row);
        }
        // The positive button commits the ticked rows back to the spinner.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private Watch watch(String name) {
        Cursor c = cr.query(MoneyContentProvider.URI_WATCH, null, "wname = ?", new String[]{name}, null);
        // Gives null when no budget has that name, which lets tests assert that a budget is
        // absent.
        Watch w = c.moveToFirst() ? MoneyContentProvider.WatchBuilder.build(c) : null;
        c.close();
        return w;
    }

    private String linkedAccounts(Watch w) {
        // Ascending account ids keep the joined text stable to compare, for example "3 4".
        Cursor c = cr.query(MoneyContentProvider.URI_WATCHEDACCOUNT, new String[]{"accountid"}, "watchid = ?",
                new String[]{w.getId().toString()}, "accountid ASC");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(c.getLong(0)).append(' ');
        }
        c.close();
        // Trimming drops the trailing space; with no links the result is "".
        return sb.toString().trim();
    }

    @Test
    public void createEditDeleteBudgets() {
        // Accounts are listed by name: Food, Fun, Rent.
        int[][] rows = {{0, 2}, {1}, {0}};
        int[] buttons = {R.id.transaction_listitem_week, R.id.transaction_listitem_month, R.id.transaction_listitem_year};
        WatchBase[] bases = {WatchBase.WEEK, WatchBase.MONTH, WatchBase.YEAR};
        String[] names = {"Weekly food", "Monthly fun", "Yearly food"};
        // Each pass opens a fresh editor and stores one budget.
        for (int i = 0; i < 3; i++) {
            BudgetWatchEditActivity edit = openEditor(editorIntent());
            ((EditText) edit.findViewById(R.id.watch_edit_name)).setText(names[i]);
            edit.findViewById(buttons[i]).performClick();
            // The live preview shows the elapsed part of the chosen period.
            SimpleProgressBar preview = (SimpleProgressBar) edit.findViewById(R.id.budgetwatch_listitem_progressbar);
            Long[] period = WatchUtils.calculateFirstLastMsFromPrefs(edit, bases[i], System.currentTimeMillis());
            // The expected value is the elapsed share of the period times 100. For example, 2 days
            // into a 7-day week gives about 28.6; the 0.5 tolerance absorbs time passing during
            // the test.
            assertEquals((System.currentTimeMillis() - period[0]) * 100.0 / (period[1] - period[0]), preview.getSecondaryProgress(), 0.5);
            settle();
            // Only the first budget first tries to save without a limit.
            if (i == 0) {
                // A missing limit is refused.
                edit.findViewById(R.id.watch_edit_insert).performClick();
                assertNotNull(((EditText) edit.findViewById(R.id.watch_edit_limit)).getError());
                // The refused save wrote no row.
                assertNull(watch(names[i]));
            }
            ((EditText) edit.findViewById(R.id.watch_edit_limit)).setText("150");
            pickAccounts(edit, rows[i]);
            edit.findViewById(R.id.watch_edit_insert).performClick();
            // A successful insert closes the editor.
            assertTrue(edit.isFinishing());

            Watch w = watch(names[i]);
            assertEquals(bases[i], w.getBase());
            assertEquals(150f, w.getLimit(), 1e-4);
            // The stored from and to must equal the period bounds computed at check time.
            period = WatchUtils.calculateFirstLastMsFromPrefs(edit, bases[i], System.currentTimeMillis());
            assertEquals(period[0].longValue(), w.getFrom().getTime());
            assertEquals(period[1].longValue(), w.getTo().getTime());
        }
        // Weekly food holds Food and Rent, joined in ascending id order.
        assertEquals(food + " " + rent, linkedAccounts(watch("Weekly food")));
        assertEquals("" + fun, linkedAccounts(watch("Monthly fun")));

        // Edit: the stored accounts come ticked; the limit and accounts change.
        Watch weekly = watch("Weekly food");
        BudgetWatchEditActivity edit = openEditor(editorIntent().putExtra("SELECTED_BUDGETWATCH", weekly));
        // The spinner shows the ticked account names joined by a comma.
        assertEquals("Food, Rent", ((MultiSpinner) edit.findViewById(R.id.watch_edit_related_accounts)).getSelectedItem());
        ((EditText) edit.findViewById(R.id.watch_edit_limit)).setText("90");
        // Row 2 is Rent, which is already ticked, so the click unticks it and leaves only Food.
        pickAccounts(edit, 2);
        edit.findViewById(R.id.watch_edit_update).performClick();
        assertEquals(90f, watch("Weekly food").getLimit(), 1e-4);
        // The watch id is unchanged by the update, so the earlier object still finds the links.
        assertEquals("" + food, linkedAccounts(weekly));

        // A saving budget keeps its saving account through an update.
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 500f, "EUR", false));
        // storeWatch() always stores an expense budget, so the next lines switch this one to a
        // saving budget in both the row and the object.
        Watch saving = storeWatch("Saving", WatchBase.MONTH, 100, 0, weekly.getFrom().getTime(), weekly.getTo().getTime(), wallet);
        ContentValues cv = new ContentValues();
        cv.put("isexpensewatch", 0);
        cr.update(MoneyContentProvider.URI_WATCH, cv, "_id = ?", new String[]{saving.getId().toString()});
        saving.setExpenseWatch(false);
        // Opens the editor for the saving budget and updates it without changing anything.
        openEditor(editorIntent().putExtra("SELECTED_BUDGETWATCH", saving)).findViewById(R.id.watch_edit_update).performClick();
        settle();
        assertEquals("" + wallet, linkedAccounts(saving));

        // Delete: confirmed in a dialog; the budget is no longer listed and loses its accounts.
        edit = openEditor(editorIntent().putExtra("SELECTED_BUDGETWATCH", weekly));
        // The delete menu item asks for confirmation in a dialog first.
        shadowOf(edit).clickMenuItem(R.id.watch_menu_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(watch("Weekly food"));
        // Deleting the budget also leaves no account links for its id.
        assertEquals("", linkedAccounts(weekly));
    }

    /** Stores a budget over the given accounts for the given period. */
    private Watch storeWatch(String name, WatchBase base, float limit, float amount, long from, long to, long... accounts) {
        // Builds the watch as an expense budget, inserts it through WatchBuilder and takes its id
        // from the returned URI. It then adds one watched-account row per account given, so no
        // accounts means no links.
        Watch w = new Watch();
        w.setName(name);
        w.setBase(base);
        w.setLimit(limit);
        w.setCurrentAmount(amount);
        w.setExpenseWatch(true);
        w.setFrom(new Date(from));
        w.setTo(new Date(to));
        w.setId((int) ContentUris.parseId(cr.insert(MoneyContentProvider.URI_WATCH, MoneyContentProvider.WatchBuilder.build(w))));
        for (long a : accounts) {
            ContentValues cv = new ContentValues();
            cv.put("watchid", w.getId());
            cv.put("accountid", a);
            cr.insert(MoneyContentProvider.URI_WATCHEDACCOUNT, cv);
        }
        return w;
    }

    /**
     * Writes one history row for the watch with the given balance and span, copies in the watch's
     * limit, and returns the new row id.
     */
    private long storeLog(Watch w, float balance, long started, long ended) {
        ContentValues cv = new ContentValues();
        cv.put("balance", balance);
        cv.put("wllimit", w.getLimit());
        cv.put("started", started);
        cv.put("ended", ended);
        cv.put("rwatchid", w.getId());
        return ContentUris.parseId(cr.insert(MoneyContentProvider.URI_WATCHLOG, cv));
    }

    /**
     * Counts every history row across all budgets.
     */
    private int logCount() {
        Cursor c = cr.query(MoneyContentProvider.URI_WATCHLOG, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void budgetTabListsBudgetsAndClosesExpiredPeriods() {
        Context ctx = RuntimeEnvironment.getApplication();
        Long[] thisWeek = WatchUtils.calculateFirstLastMsFromPrefs(ctx, WatchBase.WEEK, System.currentTimeMillis());
        // A moment 1 s before this week's start falls in the previous week, so this gives last
        // week's bounds.
        Long[] lastWeek = WatchUtils.calculateFirstLastMsFromPrefs(ctx, WatchBase.WEEK, thisWeek[0] - 1000);
        // Groceries still holds last week's expired period with 40 spent.
        storeWatch("Groceries", WatchBase.WEEK, 100, 40, lastWeek[0], lastWeek[1], food);
        Long[] thisMonth = WatchUtils.calculateFirstLastMsFromPrefs(ctx, WatchBase.MONTH, System.currentTimeMillis());
        storeWatch("Rent", WatchBase.MONTH, 500, 0, thisMonth[0], thisMonth[1], rent);

        // Opening the main screen and moving the pager to the watch tab starts the budget list
        // load.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(MainActivity.FRAME_POSITION_WATCHES);
        settle();

        ListView list = (ListView) main.findViewById(R.id.fragment_budgetwatch_list);
        // Both budgets are listed, with Groceries first.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Groceries", ((TextView) row.findViewById(R.id.budgetwatch_listitem_name)).getText().toString());
        assertEquals(ctx.getResources().getStringArray(R.array.watch_savestate_shortnames)[WatchSavingState.NO_DATA.getType()],
                ((TextView) row.findViewById(R.id.budgetwatch_listitem_status)).getText().toString());
        // The expired week went into the history and the budget starts again this week.
        Watch groceries = watch("Groceries");
        // Groceries moved on to this week and its spent amount went back to 0.
        assertEquals(thisWeek[0].longValue(), groceries.getFrom().getTime());
        assertEquals(0f, groceries.getCurrentAmount(), 1e-4);
        Cursor c = cr.query(MoneyContentProvider.URI_WATCHLOG, null, null, null, null);
        // Exactly one history row was written for the closed week; it keeps the 40 spent and last
        // week's start.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(40f, c.getFloat(c.getColumnIndex("balance")), 1e-4);
        assertEquals(lastWeek[0].longValue(), c.getLong(c.getColumnIndex("started")));
        c.close();
        // The current budget is left as it was.
        assertEquals(thisMonth[0].longValue(), watch("Rent").getFrom().getTime());
    }

    @Test
    public void viewBudgetShowsChartAccountsAndState() {
        Context ctx = RuntimeEnvironment.getApplication();
        Long[] week = WatchUtils.calculateFirstLastMsFromPrefs(ctx, WatchBase.WEEK, System.currentTimeMillis());
        // A weekly budget over Food and Rent, starting with nothing spent.
        storeWatch("Weekly", WatchBase.WEEK, 100, 0, week[0], week[1], food, rent);
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 500f, "EUR", false));
        // Two accounts with the same sum are both listed.
        cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(ProviderTest.transaction((int) wallet, food, 20)));
        cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(ProviderTest.transaction((int) wallet, rent, 20)));
        Watch w = watch("Weekly");
        // The stored budget reads 40, the two 20 transfers into its accounts added together.
        assertEquals(40f, w.getCurrentAmount(), 1e-4);

        BudgetWatchViewActivity view = Robolectric.buildActivity(BudgetWatchViewActivity.class,
                new Intent(ctx, BudgetWatchViewActivity.class).putExtra("SELECTED_BUDGETWATCH", w)).setup().get();
        settle();
        assertEquals("Weekly", view.getTitle().toString());
        // Expected texts go through StringUtils.format, so they match the app's number format.
        assertEquals(StringUtils.format(40f), text(view, R.id.budgetwatch_view_value));
        assertEquals(StringUtils.format(100f), text(view, R.id.budgetwatch_view_limit));
        // The expected state comes from the same calculator, run for the current time.
        String state = ctx.getResources().getStringArray(R.array.watch_savestate_shortnames)[
                WatchSavingCalculator.calculateSaveState(ctx, w, System.currentTimeMillis()).getType()];
        assertEquals(state, text(view, R.id.accountlist_view_prediction));
        // Food and Rent both appear, even though their sums are equal.
        assertEquals(2, ((ListView) view.findViewById(R.id.budgetwatch_view_accountlist)).getAdapter().getCount());

        // The chart holds the limit, the spending and the estimate to the end of the week.
        XYPlot plot = (XYPlot) view.findViewById(R.id.budgetwatch_view_chart);
        StringBuilder titles = new StringBuilder();
        // Series titles are joined with '|' so each can be looked for in one string.
        for (XYSeries series : plot.getSeriesSet()) {
            titles.append(series.getTitle()).append('|');
        }
        assertTrue(titles.toString(), titles.toString().contains("Limit|") && titles.toString().contains("Expenses|")
                && titles.toString().contains("Est.|"));

        // A touch on the chart marks the value under it.
        plot.draw(new Canvas(Bitmap.createBitmap(Math.max(1, plot.getWidth()), Math.max(1, plot.getHeight()), Bitmap.Config.ARGB_8888)));
        RectF grid = plot.getGraphWidget().getGridRect();
        assertNotNull(grid);
        // The touch lands 1 pixel inside the grid's right edge, at its vertical middle.
        plot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, grid.right - 1, grid.centerY(), 0));
        // Exactly one x marker was placed for the touch.
        assertEquals(1, xMarkers(plot).size());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static List<XValueMarker> xMarkers(XYPlot plot) {
        try {
            // The marker list is read by reflection; any failure is rethrown unchecked so the test
            // fails.
            Method m = XYPlot.class.getDeclaredMethod("getXValueMarkers");
            m.setAccessible(true);
            return (List<XValueMarker>) m.invoke(plot);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void budgetHistoryFromBudgetAndSummaryDeletesTheRow() {
        Context ctx = RuntimeEnvironment.getApplication();
        Long[] thisWeek = WatchUtils.calculateFirstLastMsFromPrefs(ctx, WatchBase.WEEK, System.currentTimeMillis());
        Long[] lastWeek = WatchUtils.calculateFirstLastMsFromPrefs(ctx, WatchBase.WEEK, thisWeek[0] - 1000);
        // Three consecutive weeks, each found from a moment 1 s before the start of the later one.
        Long[] weekBefore = WatchUtils.calculateFirstLastMsFromPrefs(ctx, WatchBase.WEEK, lastWeek[0] - 1000);
        Watch w = storeWatch("Weekly", WatchBase.WEEK, 100, 0, thisWeek[0], thisWeek[1], food);
        // Two closed periods with balances of 80 and 120; the budget itself covers this week.
        long old = storeLog(w, 80, weekBefore[0], weekBefore[1]);
        long last = storeLog(w, 120, lastWeek[0], lastWeek[1]);

        // The current period from the summary lists budgets, not history rows: nothing to delete.
        WatchLogViewActivity history = Robolectric.buildActivity(WatchLogViewActivity.class, new Intent(ctx, WatchLogViewActivity.class)
                .putExtra("SELECTED_WATCH_BASE", WatchBase.WEEK).putExtra("SELECTED_START_TIME", -1L)).setup().get();
        settle();
        ListView list = (ListView) history.findViewById(R.id.watch_log_view_list);
        // Two rows are listed for the current week.
        assertEquals(2, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        // The long press opened no confirmation dialog.
        assertNull(ShadowAlertDialog.getLatestDialog());

        // From a budget: its periods, oldest first; a long press deletes that period.
        history = Robolectric.buildActivity(WatchLogViewActivity.class,
                new Intent(ctx, WatchLogViewActivity.class).putExtra("SELECTED_BUDGETWATCH", w)).setup().get();
        settle();
        list = (ListView) history.findViewById(R.id.watch_log_view_list);
        assertEquals(2, list.getAdapter().getCount());
        // The oldest period comes first.
        assertEquals(old, list.getAdapter().getItemId(0));
        // A row opens that period of the budget.
        list.performItemClick(null, 1, last);
        settle();
        // The intent the history screen started is reused to build the period view.
        BudgetWatchViewActivity period = Robolectric.buildActivity(BudgetWatchViewActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        settle();
        // The period view shows the 120 stored in that history row.
        assertEquals(StringUtils.format(120f), text(period, R.id.budgetwatch_view_value));
        // A long press on the oldest row, confirmed, deletes that history row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, old);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // One history row is left, and the open list reloads to show one row.
        assertEquals(1, logCount());
        assertEquals(1, list.getAdapter().getCount());

        // From the budget summary: all budgets of one period plus the unwatched row.
        history = Robolectric.buildActivity(WatchLogViewActivity.class, new Intent(ctx, WatchLogViewActivity.class)
                .putExtra("SELECTED_WATCH_BASE", WatchBase.WEEK).putExtra("SELECTED_START_TIME", lastWeek[0])).setup().get();
        settle();
        list = (ListView) history.findViewById(R.id.watch_log_view_list);
        assertEquals(2, list.getAdapter().getCount());
        // The extra second row carries id -1, the unwatched row.
        assertEquals(-1L, list.getAdapter().getItemId(1));
        // Deleting last week's row of the budget from this list also leaves the log empty.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, last);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, logCount());
        // Only one row remains in the list after the delete.
        assertEquals(1, list.getAdapter().getCount());
    }
}
