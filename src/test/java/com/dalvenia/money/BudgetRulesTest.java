/*
 * Tests, under Robolectric, three budget rules: how preferences set the start and end of a budget
 * period, how a saving state is chosen from spending against elapsed time, and how a transaction
 * arriving after a watch's period rolls that period into its history. Periods come from
 * WatchUtils.calculateFirstLastMsFromPrefs as a pair of start and end times. A preference written
 * with setPref changes every later calculation in the same test. The roll-over test writes
 * accounts, a watch and its account link through the content provider, inserts transactions, then
 * reads back the watch row and its log rows.
 */
package com.dalvenia.money;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.entity.WatchSavingState;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.WatchSavingCalculator;
import com.dalvenia.money.utils.WatchUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/**
 * The rules under the budget jobs: periods, saving states and the roll-over of a period.
 */
@RunWith(RobolectricTestRunner.class)
public class BudgetRulesTest {
    /**
     * One application context serves both the preferences and the content resolver, so what one
     * test writes is seen by the code under test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Local-time milliseconds for a calendar day and hour, with a 1-based month. clear() zeroes
     * the minutes, seconds and milliseconds, so results compare exactly with period bounds.
     */
    private static long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    /**
     * commit() writes at once rather than in the background, so the next period calculation
     * already reads the new value, which is stored as a string.
     */
    private void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
    }

    /**
     * The period must start at first and end one millisecond before next. For example, a week
     * starting at Sunday midnight ends at the last millisecond of Saturday. The first message
     * shows both dates when the start is wrong.
     */
    private void assertPeriod(WatchBase base, long time, long first, long next) {
        Long[] p = WatchUtils.calculateFirstLastMsFromPrefs(ctx, base, time);
        assertEquals(new Date(first) + " for " + new Date(time), first, p[0].longValue());
        assertEquals(next - 1, p[1].longValue());
    }

    @Test
    public void weeksStartOnTheChosenDayAndHoldEachOfTheirDays() {
        // Sunday, the default: Sun 13 - Sat 19 Dec 2026.
        for (int d = 13; d <= 19; d++) {
            // Noon on each of the seven days must give the same Sunday-midnight start.
            assertPeriod(WatchBase.WEEK, at(2026, 12, d, 12), at(2026, 12, 13, 0), at(2026, 12, 20, 0));
        }
        // The preference holds the Calendar constant as text; MONDAY is 2.
        setPref("first_day_of_week", "" + Calendar.MONDAY);
        for (int d = 7; d <= 13; d++) {
            assertPeriod(WatchBase.WEEK, at(2026, 12, d, 12), at(2026, 12, 7, 0), at(2026, 12, 14, 0));
        }
        setPref("first_day_of_week", "" + Calendar.SATURDAY);
        for (int d = 12; d <= 18; d++) {
            assertPeriod(WatchBase.WEEK, at(2026, 12, d, 12), at(2026, 12, 12, 0), at(2026, 12, 19, 0));
        }
    }

    @Test
    public void monthsStartOnTheChosenDayAndYearsOnFirstJanuary() {
        assertPeriod(WatchBase.MONTH, at(2026, 2, 10, 12), at(2026, 2, 1, 0), at(2026, 3, 1, 0));
        // Months now start on day 15, so each period runs from the 15th to the 14th of the next
        // month.
        setPref("first_day_of_month", "15");
        // A period that starts in the last month of the year ends in the next year.
        assertPeriod(WatchBase.MONTH, at(2026, 12, 16, 12), at(2026, 12, 15, 0), at(2027, 1, 15, 0));
        // Day 10 comes before the 15th, so it falls in the period that began in the previous
        // month.
        assertPeriod(WatchBase.MONTH, at(2026, 12, 10, 12), at(2026, 11, 15, 0), at(2026, 12, 15, 0));
        // Day 1 falls in the period from the previous month's 15th, even when that month is short.
        assertPeriod(WatchBase.MONTH, at(2026, 3, 1, 12), at(2026, 2, 15, 0), at(2026, 3, 15, 0));
        assertPeriod(WatchBase.YEAR, at(2026, 6, 1, 12), at(2026, 1, 1, 0), at(2027, 1, 1, 0));
    }

    @Test
    public void savingStateComparesSpentWithElapsedTime() {
        long start = at(2026, 12, 13, 0);
        // 84 hours is half of a 168-hour week, so against a limit of 100 the on-track spend at
        // this point is 50.
        long half = start + 84 * 3600000L;
        // Each entry is paired with the state at the same index. 30 and 42 are under the half-way
        // 50 and give the two saving states, 50 gives on track, 60 and 70 give the two overspend
        // states, and 0 gives NO_DATA.
        float[] spent = {30, 42, 50, 60, 70, 0};
        WatchSavingState[] states = {WatchSavingState.ON_EXTRA_SAVING, WatchSavingState.ON_SAVING,
                WatchSavingState.ON_TRACK, WatchSavingState.ON_OVERSPEND, WatchSavingState.ON_EXTRA_OVERSPEND,
                WatchSavingState.NO_DATA};
        for (int i = 0; i < spent.length; i++) {
            assertEquals(states[i], WatchSavingCalculator.calculateSaveState(ctx, spent[i], 100, WatchBase.WEEK, start, half));
        }
        // The first tenth of a period tells nothing yet.
        assertEquals(WatchSavingState.NO_DATA, WatchSavingCalculator.calculateSaveState(ctx, 90, 100, WatchBase.WEEK, start, start + 12 * 3600000L));

        // A one-time budget has a state too.
        Watch once = new Watch(ctx, "Car", WatchBase.ONETIME, 5000, 100, true);
        // The overload taking a Watch is checked at the current time and is expected to give
        // NO_DATA for this one-time watch.
        assertEquals(WatchSavingState.NO_DATA, WatchSavingCalculator.calculateSaveState(ctx, once, System.currentTimeMillis()));
    }

    @Test
    public void aTransactionAfterThePeriodClosesItIntoHistory() {
        ContentResolver cr = ctx.getContentResolver();
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 500f, "EUR", false));
        long food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
        Long[] thisWeek = WatchUtils.calculateFirstLastMsFromPrefs(ctx, WatchBase.WEEK, System.currentTimeMillis());
        // One second before this week's start falls in the week just before it, so this gives last
        // week's bounds.
        Long[] lastWeek = WatchUtils.calculateFirstLastMsFromPrefs(ctx, WatchBase.WEEK, thisWeek[0] - 1000);
        Watch w = new Watch();
        w.setName("Food");
        w.setBase(WatchBase.WEEK);
        w.setLimit(100);
        w.setCurrentAmount(40);
        w.setExpenseWatch(true);
        // The watch's period is last week, so it has already ended when the transactions below
        // arrive.
        w.setFrom(new Date(lastWeek[0]));
        w.setTo(new Date(lastWeek[1]));
        long id = ContentUris.parseId(cr.insert(MoneyContentProvider.URI_WATCH, MoneyContentProvider.WatchBuilder.build(w)));
        // This link row ties the watch to the Food account; the amounts below reach the watch
        // through transactions into Food.
        ContentValues link = new ContentValues();
        link.put("watchid", id);
        link.put("accountid", food);
        cr.insert(MoneyContentProvider.URI_WATCHEDACCOUNT, link);

        // A transfer of 10 into Food at the current time lands in this week.
        cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(ProviderTest.transaction((int) wallet, food, 10)));
        // A late entry for last week goes to its history row, not to this week.
        Transaction late = ProviderTest.transaction((int) wallet, food, 5);
        // One hour after last week's start, so this entry belongs to the period that has already
        // ended.
        late.setTime(new Date(lastWeek[0] + 3600000L));
        cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(late));

        Cursor c = cr.query(ContentUris.withAppendedId(MoneyContentProvider.URI_WATCH, id), null, null, null, null);
        c.moveToFirst();
        Watch now = MoneyContentProvider.WatchBuilder.build(c);
        c.close();
        // The watch has moved on: it now starts this week and holds only the current 10.
        assertEquals(thisWeek[0].longValue(), now.getFrom().getTime());
        assertEquals(10f, now.getCurrentAmount(), 1e-4);
        c = cr.query(MoneyContentProvider.URI_WATCHLOG, null, "rwatchid = ?", new String[]{"" + id}, null);
        // Only one log row, so the late entry updated the closed period's row instead of adding a
        // second one.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // 45 is the stored 40 plus the late 5.
        assertEquals(45f, c.getFloat(c.getColumnIndex("balance")), 1e-4);
        assertEquals(lastWeek[1].longValue(), c.getLong(c.getColumnIndex("ended")));
        c.close();
    }
}
