/*
 * Robolectric tests of the report rules against the app's content provider, WatchUtils, Bucket
 * with PredictionActivity.buildStats, ReportLoader and the Db.OpenHelper upgrade path. Each test
 * builds its own accounts and transactions through ProviderTest.insertAccount and
 * ReportTestSupport.tx. Its times come from at(), which gives noon of a calendar day. It then
 * compares either formatted cursor rows or single numbers against hand-computed values. Only the
 * rating test runs asynchronously: its loader answers through a callback, so the test spins the
 * main looper with until() before it reads the captured result.
 */
package com.dalvenia.money;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.androidplot.xy.XYSeries;
import com.dalvenia.money.activity.report.PredictionActivity;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyStatisticsProvider;
import com.dalvenia.money.utils.Bucket;
import com.dalvenia.money.utils.ReportLoader;
import com.dalvenia.money.utils.Summary;
import com.dalvenia.money.utils.WatchUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.dalvenia.money.ReportTestSupport.at;
import static com.dalvenia.money.ReportTestSupport.tx;
import static com.dalvenia.money.ReportTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the reports rest on: monthly sums, period bounds, the prediction statistics, the daily
 * ratings and the schema that holds payer and rating.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = ctx.getContentResolver();

    /**
     * Formats each row as "monthdate:sumin/sumex", joined by spaces and trimmed, then closes the
     * cursor. sumin prints "-" when the column is absent or null, so the same helper fits the
     * expense-only queries. sumex must always be present.
     */
    private static String rows(Cursor c) {
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(c.getString(c.getColumnIndex("monthdate"))).append(':');
            int in = c.getColumnIndex("sumin");
            sb.append(in == -1 || c.isNull(in) ? "-" : c.getDouble(in)).append('/').append(c.getDouble(c.getColumnIndex("sumex"))).append(' ');
        }
        c.close();
        return sb.toString().trim();
    }

    @Test
    public void monthlySumsCountIncomesAndExpensesNotTransfers() {
        // Four accounts built with different constructors; the savings one is the one the test
        // expects transfers into not to count as expenses.
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 0f, "EUR", false));
        long savings = ProviderTest.insertAccount(cr, new Account("Savings", 0f, "EUR", "S", new Date(), 0f));
        long food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
        long rent = ProviderTest.insertAccount(cr, new Account("Rent", 0f, "EUR", 0));
        // A null source makes an income. January: income 1000, expenses 300.5 + 400 = 700.5, and
        // the 200 to savings is ignored. February: expense 100. March: income 50 only.
        tx(cr, null, wallet, 1000, at(2026, 1, 5));
        tx(cr, wallet, food, 300.5, at(2026, 1, 6));
        tx(cr, wallet, savings, 200, at(2026, 1, 7));
        tx(cr, wallet, rent, 400, at(2026, 1, 8));
        tx(cr, wallet, food, 100, at(2026, 2, 6));
        tx(cr, null, wallet, 50, at(2026, 3, 1));

        // A month with only income has no row: the months are those of the expenses.
        assertEquals("2026-01:1000.0/700.5 2026-02:-/100.0", rows(cr.query(MoneyStatisticsProvider.URI_MONTHLY_SUMMARY, null, null, null, null)));
        // Picks the largest monthly expense sum: 700.5 for January against 100 for February.
        Cursor max = cr.query(MoneyStatisticsProvider.URI_MAX_OF_MONTHLY_SUMMARY, null, null, null, null);
        max.moveToFirst();
        assertEquals(700.5, max.getDouble(max.getColumnIndex("sumex")), 1e-9);
        max.close();
        // One account's months, within the bounds.
        assertEquals("2026-01:-/300.5", rows(cr.query(MoneyStatisticsProvider.EXPENSES_URI, null, null,
                new String[]{"" + food, "" + at(2026, 1, 1), "" + at(2026, 1, 31)}, null)));
        // Selection args are the account id, then the start and end times; each bound isolates one
        // month of food expenses, and the missing sumin column prints as "-".
        assertEquals("2026-02:-/100.0", rows(cr.query(MoneyStatisticsProvider.EXPENSES_URI, null, null,
                new String[]{"" + food, "" + at(2026, 2, 1), "" + at(2026, 2, 28)}, null)));
    }

    @Test
    public void periodBoundsFollowTheFirstDayOfMonth() {
        // With 15 as the first day, March 10 falls before the 15th, so the month runs from Feb 15
        // midnight to one millisecond before Mar 15 midnight; subtracting 12 hours turns at()'s
        // noon back into midnight.
        Long[] month = WatchUtils.calculateFirstLastMs(ctx, WatchBase.MONTH, at(2026, 3, 10), 15);
        assertEquals(at(2026, 2, 15) - 12 * 3600000L, month[0].longValue());
        assertEquals(at(2026, 3, 15) - 12 * 3600000L - 1, month[1].longValue());
        // The year period ignores the first-day value here and spans Jan 1 2026 midnight to the
        // last millisecond before Jan 1 2027.
        Long[] year = WatchUtils.calculateFirstLastMs(ctx, WatchBase.YEAR, at(2026, 3, 10), 15);
        assertEquals(at(2026, 1, 1) - 12 * 3600000L, year[0].longValue());
        assertEquals(at(2027, 1, 1) - 12 * 3600000L - 1, year[1].longValue());

        // The preference is stored as a string; the prefs-based call must read it and give the
        // same start as the explicit 15.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("first_day_of_month", "15").commit();
        assertEquals(month[0], WatchUtils.calculateFirstLastMsFromPrefs(ctx, WatchBase.MONTH, at(2026, 3, 10))[0]);
    }

    /**
     * Builds an in-memory Transaction with only types, amount and time set; nothing is stored, so
     * buckets and statistics are tested without the provider.
     */
    private static Transaction transaction(AccountType from, AccountType to, double amount, long time) {
        Transaction t = new Transaction();
        t.setFromType(from);
        t.setToType(to);
        t.setAmount(amount);
        t.setTime(new Date(time));
        return t;
    }

    @Test
    public void predictionBucketsAreMonthsBackFromTheLatestWithMeanAndDeviation() {
        // keyOf counts whole months back from the latest transaction: Feb 21 is under a month
        // before Mar 20 so "0", Feb 20 is exactly one month so "1", Jan 10 is two so "2".
        Transaction latest = transaction(AccountType.DEBIT, AccountType.EXPENSE, 50, at(2026, 3, 20));
        assertEquals("0", Bucket.keyOf(latest, transaction(null, AccountType.DEBIT, 1, at(2026, 2, 21))));
        assertEquals("1", Bucket.keyOf(latest, transaction(null, AccountType.DEBIT, 1, at(2026, 2, 20))));
        assertEquals("2", Bucket.keyOf(latest, transaction(null, AccountType.DEBIT, 1, at(2026, 1, 10))));

        // Each bucket gets its first transaction in the constructor and again in the loop. The
        // expected 100 income for month "0" shows it is counted once.
        Map<String, Bucket> buckets = new HashMap<>();
        Transaction[][] months = {
                {transaction(null, AccountType.DEBIT, 100, 0), transaction(AccountType.DEBIT, AccountType.EXPENSE, 60, 0),
                        transaction(AccountType.DEBIT, AccountType.FINANCIAL_ASSET, 500, 0)},
                {transaction(AccountType.INCOME_CATEGORY, AccountType.DEBIT, 200, 0), transaction(AccountType.DEBIT, AccountType.EXPENSE, 20, 0)}};
        for (int i = 0; i < months.length; i++) {
            buckets.put("" + i, new Bucket(months[i][0]));
            for (Transaction t : months[i]) buckets.get("" + i).add(t);
        }
        // Incomes 100 and 200, expenses 60 and 20; the transfer to savings is neither.
        Summary stats = Robolectric.buildActivity(PredictionActivity.class).get().buildStats(buckets);
        // Population mean and deviation over the two months: incomes 100 and 200 give 150 ± 50,
        // expenses 60 and 20 give 40 ± 20. The balances 40 and 180 give 110 ± 70. The
        // null-to-DEBIT and INCOME_CATEGORY-to-DEBIT both count as incomes.
        assertEquals(150, stats.avgIncome, 1e-9);
        assertEquals(50, stats.devIncome, 1e-9);
        assertEquals(40, stats.avgExpense, 1e-9);
        assertEquals(20, stats.devExpense, 1e-9);
        assertEquals(110, stats.avgBalance, 1e-9);
        assertEquals(70, stats.devBalance, 1e-9);
    }

    @Test
    public void ratingLoaderAveragesStarsByDayAndOverTheWindow() {
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 0f, "EUR", false));
        long food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
        // Ratings: Feb 25 one star, Mar 2 five and four stars plus an unrated 20, Mar 3 two stars;
        // the rated 500 income must not enter any average.
        tx(cr, wallet, food, 10, at(2026, 2, 25), null, 1);
        tx(cr, wallet, food, 10, at(2026, 3, 2), null, 5);
        tx(cr, wallet, food, 30, at(2026, 3, 2), null, 4);
        tx(cr, wallet, food, 20, at(2026, 3, 2));
        tx(cr, wallet, food, 40, at(2026, 3, 3), null, 2);
        tx(cr, null, wallet, 500, at(2026, 3, 3), null, 5);

        // A final array lets the anonymous callback hand its four arguments back to the test
        // thread.
        final Object[] result = new Object[4];
        new ReportLoader(ctx, at(2026, 3, 1), at(2026, 3, 31), 30, new ReportLoader.Callback() {
            @Override
            public void onDataLoaded(List<Map.Entry<Long, ReportLoader.DayTotals>> data, Map.Entry<Long, ReportLoader.DayTotals> summary, XYSeries incomes, XYSeries expenses) {
                result[0] = data;
                result[1] = summary;
                result[2] = incomes;
                result[3] = expenses;
            }
        }).load();
        // Spins the main looper until the callback has filled the data slot, failing with "timed
        // out" otherwise.
        until(() -> result[0] != null);

        // The day before the range is loaded for the running average, but left out of the summary.
        assertEquals(3, ((List<?>) result[0]).size());
        // The summary covers March only: rated 10 + 30 + 40 = 80, unrated 20. Star counts are
        // indexed 0 to 5, with index 0 the unrated one. The average is the plain mean of the stars
        // (5 + 4 + 2) / 3, not weighted by amount.
        ReportLoader.DayTotals march = ((Map.Entry<Long, ReportLoader.DayTotals>) result[1]).getValue();
        assertEquals(80, march.rated, 1e-9);
        assertEquals(20, march.unrated, 1e-9);
        assertEquals("[1.0, 0.0, 1.0, 0.0, 1.0, 1.0]", java.util.Arrays.toString(march.getStarCounts()));
        assertEquals(11 / 3.0, march.getAverage(), 1e-9);
        // The slots passed as incomes and expenses hold the daily average and the running average.
        // Mar 2 averages (5 + 4) / 2 = 4.5. The 30-day window adds Feb 25, giving (1 + 5 + 4) / 3,
        // then (1 + 5 + 4 + 2) / 4 = 3 on Mar 3.
        XYSeries daily = (XYSeries) result[2], running = (XYSeries) result[3];
        assertEquals(2, daily.size());
        assertEquals(4.5, daily.getY(0).doubleValue(), 1e-9);
        assertEquals(2.0, daily.getY(1).doubleValue(), 1e-9);
        assertEquals(10 / 3.0, running.getY(0).doubleValue(), 1e-9);
        assertEquals(3.0, running.getY(1).doubleValue(), 1e-9);
    }

    @Test
    public void upgradeFromVersion12AddsPayerAndRatingKeepingTransactions() {
        File file = ctx.getDatabasePath("old.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // A version 12 table with only an amount column; the update below fails unless the upgrade
        // to 13 adds payer and rating while keeping the existing row.
        old.execSQL("create table transact (_id integer primary key autoincrement, amount real not null)");
        old.execSQL("insert into transact (amount) values (12.5)");
        old.setVersion(12);
        old.close();

        // Opening with version 13 over a file at version 12 runs the helper's upgrade before the
        // database is returned.
        SQLiteDatabase db = new Db.OpenHelper(ctx, file.getPath(), null, 13).getWritableDatabase();
        db.execSQL("update transact set payer = 'Shop', rating = 4");
        Cursor c = db.rawQuery("select amount, payer, rating from transact", null);
        assertTrue(c.moveToFirst());
        assertEquals(12.5, c.getDouble(0), 1e-9);
        assertEquals("Shop", c.getString(1));
        assertEquals(4, c.getInt(2));
        c.close();
        db.close();

        // A version 3 database already has the watch icon columns, as its watch table was made
        // with the current schema.
        file = ctx.getDatabasePath("v3.db");
        // Upgrading this file to 6 must not fail on watch columns that already exist. The select
        // then fails unless account gained icon and iconcolor.
        old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table account (_id integer primary key autoincrement, name text)");
        old.execSQL("create table watch (_id integer primary key autoincrement, icon integer not null default 0, iconcolor integer not null default 0)");
        old.setVersion(3);
        old.close();
        db = new Db.OpenHelper(ctx, file.getPath(), null, 6).getWritableDatabase();
        c = db.rawQuery("select icon, iconcolor from account", null);
        assertEquals(2, c.getColumnCount());
        c.close();
        db.close();
    }
}
