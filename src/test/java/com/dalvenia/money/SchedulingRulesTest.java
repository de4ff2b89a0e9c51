/*
 * Checks when EvaluateTsr lets a scheduling rule fire on a given date, and when
 * ReminderNotificationProvider posts its reminder. Rules come from rule(), which leaves only the
 * date and the fields a test sets to decide the outcome, and every date comes from day() at 13:00.
 * The trigger-limit test keeps the rule's counter and last trigger itself after each fire, so
 * evaluate is checked against values a caller would store. The reminder test steers the provider
 * through two preference keys and counts posts in Robolectric's shadow notification manager.
 */
package com.dalvenia.money;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.entity.TransactionSchedulingRule;
import com.dalvenia.money.notification.ReminderNotificationProvider;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.EvaluateTsr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under scheduled transactions and the reminder: when a rule fires, and when the
 * reminder shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulingRulesTest {

    /**
     * Month is 1-based here and shifted to Calendar's 0-based field; clear() first zeroes seconds
     * and milliseconds, so two calls for the same date give equal Dates.
     */
    private static Date day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 13, 0);
        return c.getTime();
    }

    /**
     * Active, with an unreachable trigger limit and no start, end or last trigger, so only the
     * date and what a test adds decide whether it fires.
     */
    private static TransactionSchedulingRule rule(TransactionSchedulingRule.FrequencyMode mode, int frequency, int dayOfInterval) {
        TransactionSchedulingRule r = new TransactionSchedulingRule();
        r.setActive(true);
        r.setFrequencyMode(mode);
        r.setFrequency(frequency);
        r.setDayOfInterval(dayOfInterval);
        r.setMaxTriggerCount(Integer.MAX_VALUE);
        return r;
    }

    @Test
    public void rulesFireOnTheirDayAndFrequency() {
        EvaluateTsr eval = new EvaluateTsr();
        // In MONTH mode the day of interval is the day of the month: 15 fires on the 15th and not
        // on the 14th.
        TransactionSchedulingRule monthly = rule(TransactionSchedulingRule.FrequencyMode.MONTH, 1, 15);
        assertTrue(eval.evaluate(monthly, day(2026, 1, 15)));
        assertFalse(eval.evaluate(monthly, day(2026, 1, 14)));

        TransactionSchedulingRule everySecondMonth = rule(TransactionSchedulingRule.FrequencyMode.MONTH, 2, 15);
        // Frequency 2 counts from the start month: with a January start the rule fires in January,
        // March and May, so February 15 is rejected and March 15 accepted.
        everySecondMonth.setStart(day(2026, 1, 1));
        assertFalse(eval.evaluate(everySecondMonth, day(2026, 2, 15)));
        assertTrue(eval.evaluate(everySecondMonth, day(2026, 3, 15)));
        // Nothing before the start or after the end.
        assertFalse(eval.evaluate(everySecondMonth, day(2025, 11, 15)));
        // May 15 is in the two-month cycle but after the 1 April end, so it is rejected.
        everySecondMonth.setEnd(day(2026, 4, 1));
        assertFalse(eval.evaluate(everySecondMonth, day(2026, 5, 15)));

        // In WEEK mode the day of interval is a Calendar weekday constant; 18 December 2026 is a
        // Friday and the 17th a Thursday.
        TransactionSchedulingRule friday = rule(TransactionSchedulingRule.FrequencyMode.WEEK, 1, Calendar.FRIDAY);
        assertTrue(eval.evaluate(friday, day(2026, 12, 18)));
        assertFalse(eval.evaluate(friday, day(2026, 12, 17)));

        // A workday rule due on Saturday 1 August 2026 runs on Monday the 3rd.
        TransactionSchedulingRule firstWorkday = rule(TransactionSchedulingRule.FrequencyMode.MONTH, 1, 1);
        firstWorkday.setWorkdayOnly(true);
        assertFalse(eval.evaluate(firstWorkday, day(2026, 8, 1)));
        assertTrue(eval.evaluate(firstWorkday, day(2026, 8, 3)));
        // So does a weekly workday rule due on Saturday or Sunday.
        for (int weekend : new int[]{Calendar.SATURDAY, Calendar.SUNDAY}) {
            TransactionSchedulingRule weekly = rule(TransactionSchedulingRule.FrequencyMode.WEEK, 1, weekend);
            weekly.setWorkdayOnly(true);
            // Saturday maps to 1 August and Sunday to 2 August; both are rejected, and Monday 3
            // August is accepted.
            assertFalse(eval.evaluate(weekly, day(2026, 8, weekend == Calendar.SATURDAY ? 1 : 2)));
            assertTrue(eval.evaluate(weekly, day(2026, 8, 3)));
        }

        // A yearly rule for 1 March runs on 1 March in a leap year too, and 29 February runs none.
        TransactionSchedulingRule march = rule(TransactionSchedulingRule.FrequencyMode.YEAR, 1, 60);
        assertTrue(eval.evaluate(march, day(2026, 3, 1)));
        assertFalse(eval.evaluate(march, day(2028, 2, 29)));
        assertTrue(eval.evaluate(march, day(2028, 3, 1)));

        // Once a day at most.
        monthly.setLastTrigger(day(2026, 1, 15));
        assertFalse(eval.evaluate(monthly, day(2026, 1, 15)));
    }

    @Test
    public void aRuleWithATriggerLimitOfNFiresNTimes() {
        EvaluateTsr eval = new EvaluateTsr();
        TransactionSchedulingRule r = rule(TransactionSchedulingRule.FrequencyMode.MONTH, 1, 15);
        r.setMaxTriggerCount(2);
        // The loop tries the 15th of January to April; January and February fire, the counter
        // reaches 2, and March and April are refused.
        int fired = 0;
        for (int month = 1; month <= 4; month++) {
            if (eval.evaluate(r, day(2026, month, 15))) {
                fired++;
                // Without this update of counter and last trigger, the limit would never be
                // reached and all four months would fire.
                r.setTriggerCounter(r.getTriggerCounter() + 1);
                r.setLastTrigger(day(2026, month, 15));
            }
        }
        assertEquals(2, fired);
    }

    @Test
    public void reminderShowsOnlyAfterTheIntervalWithoutTransactions() {
        Context ctx = RuntimeEnvironment.getApplication();
        ContentResolver cr = ctx.getContentResolver();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager nm = shadowOf(manager);
        // The transaction runs from this account to the second one so that the provider has a
        // recent transaction to measure against.
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        long food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
        Transaction t = ProviderTest.transaction((int) wallet, food, 5);
        // Five hours ago: inside the default 6-hour interval, outside the 4-hour one set below.
        t.setTime(new Date(System.currentTimeMillis() - 5 * 3600000L));
        cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(t));

        // The default interval is 6 hours: a transaction 5 hours ago holds it back.
        ReminderNotificationProvider.showNotification(ctx);
        assertEquals(0, nm.size());
        // The interval is held in milliseconds; 4 hours makes the 5-hour-old transaction old
        // enough, so one reminder is posted and the post time is stored.
        prefs.edit().putLong("reminder_notification_current", 4 * 3600000L).commit();
        ReminderNotificationProvider.showNotification(ctx);
        assertEquals(1, nm.size());
        assertTrue(prefs.getLong("reminder_notification_last_time", 0) > 0);

        // Not again within the interval, and never with an interval of 0.
        manager.cancelAll();
        ReminderNotificationProvider.showNotification(ctx);
        assertEquals(0, nm.size());
        // The last post time is reset too, so only the zero interval can be what keeps the
        // reminder back.
        prefs.edit().putLong("reminder_notification_current", 0).putLong("reminder_notification_last_time", 0).commit();
        ReminderNotificationProvider.showNotification(ctx);
        assertEquals(0, nm.size());
    }
}
