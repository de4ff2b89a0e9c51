/*
 * Robolectric tests of scheduled transactions through their screens, the hourly alarm job and the
 * reminder notification. setUp stores a wallet with 100 and a food account. Rules are made either
 * by driving TsrEditActivity or by inserting directly into the provider, and rule() always reads
 * them back from the provider. The job tests first start LoginActivity so that an alarm exists,
 * then fire its PendingIntent. After each UI step or intent, settle() runs the queued work before
 * anything is asserted.
 */
package com.dalvenia.money;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvenia.money.activity.scheduling.TsrEditActivity;
import com.dalvenia.money.activity.scheduling.TsrListActivity;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.entity.TransactionSchedulingRule;
import com.dalvenia.money.provider.MoneyContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.Date;

import static com.dalvenia.money.BudgetJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scheduled transactions, the daily run with its notification, and the reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulingJobsTest {
    private Application app;
    private ContentResolver cr;
    private long wallet, food, salary;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // The opening 100 makes one 12.5 scheduled expense leave 87.5 in the daily-run test.
        wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
    }

    /**
     * Looks a rule up by its unique description and rebuilds it from the row, so asserts see
     * stored values; returns null when no row matches.
     */
    private TransactionSchedulingRule rule(String description) {
        Cursor c = cr.query(MoneyContentProvider.URI_TSR, null, "transact_descr = ?", new String[]{description}, null);
        TransactionSchedulingRule r = null;
        if (c.moveToFirst()) {
            r = new TransactionSchedulingRule();
            MoneyContentProvider.TransactionSchedulingRuleBuilder.build(c, r);
        }
        c.close();
        return r;
    }

    /**
     * Selecting a spinner row fires its listener only once settle() runs the queued work.
     */
    private static void select(View root, int id, int position) {
        Spinner s = (Spinner) root.findViewById(id);
        s.setSelection(position);
        settle();
    }

    /** Fills the editor: amount and text, "every 1st <mode>", day at the given row. */
    private TsrEditActivity fill(Intent intent, boolean income, String amount, String descr, int mode, int day) {
        // Each call builds a fresh editor from the same intent and settles so its loading ends
        // before fields are changed.
        TsrEditActivity edit = Robolectric.buildActivity(TsrEditActivity.class, intent).setup().get();
        settle();
        if (income) {
            ((RadioButton) edit.findViewById(R.id.tsr_edit_income)).setChecked(true);
        }
        View root = edit.getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.transaction_transfer_amount)).setText(amount);
        ((EditText) root.findViewById(R.id.transaction_transfer_description)).setText(descr);
        select(root, R.id.tsr_edit_mode_spinner, mode);
        select(root, R.id.tsr_edit_dayofinterval_spinner1, day);
        return edit;
    }

    @Test
    public void scheduledTransactionsCreateEditResetDelete() {
        TsrListActivity list = Robolectric.buildActivity(TsrListActivity.class).setup().get();
        settle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.tsr_failsafe).getVisibility());
        list.findViewById(R.id.tsr_add_button).performClick();
        // The add intent is captured once and reused for all three new rules.
        Intent add = shadowOf(list).getNextStartedActivity();

        // A weekly rule on Fridays (rows start on Monday) and a monthly one on the 15th.
        TsrEditActivity edit = fill(add, false, "12.5", "Lunch", 0, 4);
        // Mode row 0 is weekly, row 1 monthly. Day row 4 counted from Monday is Friday, and
        // monthly row 14 is the 15th.
        edit.findViewById(R.id.tsr_edit_insert).performClick();
        edit = fill(add, false, "300", "Rent", 1, 14);
        edit.findViewById(R.id.tsr_edit_insert).performClick();
        edit = fill(add, true, "1000", "Salary", 1, 0);
        edit.findViewById(R.id.tsr_edit_insert).performClick();

        TransactionSchedulingRule lunch = rule("Lunch");
        assertEquals(TransactionSchedulingRule.FrequencyMode.WEEK, lunch.getFrequencyMode());
        // The weekday is stored as the Calendar constant, not as the row number.
        assertEquals(Calendar.FRIDAY, lunch.getDayOfInterval());
        assertEquals(12.5f, lunch.getAmount(), 1e-4);
        TransactionSchedulingRule rent = rule("Rent");
        assertEquals(TransactionSchedulingRule.FrequencyMode.MONTH, rent.getFrequencyMode());
        // Month day rows are zero-based, so row 14 is stored as 15.
        assertEquals(15, rent.getDayOfInterval());
        assertNull(rule("Salary").getFromAccount());

        // The list reloads only after settle(), so the count is taken after it.
        settle();
        ListView rows = (ListView) list.findViewById(R.id.tsr_list);
        assertEquals(3, rows.getAdapter().getCount());

        // Edit the income rule: an empty amount is refused and the rule kept; it stays an income.
        TransactionSchedulingRule salaryRule = rule("Salary");
        // The extra makes the editor update this rule. The income radio is left alone, yet the
        // rule stays an income; an empty amount keeps the activity open.
        edit = fill(new Intent(app, TsrEditActivity.class).putExtra("SELECTED_TSR", salaryRule), false, "", "Salary", 1, 0);
        edit.findViewById(R.id.tsr_edit_update).performClick();
        assertFalse(edit.isFinishing());
        ((EditText) edit.getWindow().getDecorView().findViewById(R.id.transaction_transfer_amount)).setText("1200");
        edit.findViewById(R.id.tsr_edit_update).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(1200f, rule("Salary").getAmount(), 1e-4);
        assertNull(rule("Salary").getFromAccount());

        // Reset the counters of a rule that has fired, then delete it.
        lunch = rule("Lunch");
        // Sets a fired count of 3 directly in the provider so the reset below has something to
        // clear.
        lunch.setTriggerCounter(3);
        cr.update(ContentUris.withAppendedId(MoneyContentProvider.URI_TSR, lunch.getId()),
                MoneyContentProvider.TransactionSchedulingRuleBuilder.build(lunch), null, null);
        edit = Robolectric.buildActivity(TsrEditActivity.class, new Intent(app, TsrEditActivity.class).putExtra("SELECTED_TSR", lunch)).setup().get();
        settle();
        // The options menu as the action bar builds it.
        Menu menu = new MenuBuilder(edit);
        edit.onCreateOptionsMenu(menu);
        edit.onOptionsItemSelected(menu.findItem(R.id.menu_tsr_reset_counters));
        // The reset from the menu only reaches the provider when update is pressed.
        edit.findViewById(R.id.tsr_edit_update).performClick();
        assertEquals(0, rule("Lunch").getTriggerCounter());

        // Deleting needs the confirmation dialog's positive button; the list then shows only the
        // two monthly rules.
        edit = Robolectric.buildActivity(TsrEditActivity.class, new Intent(app, TsrEditActivity.class).putExtra("SELECTED_TSR", lunch)).setup().get();
        settle();
        shadowOf(edit).clickMenuItem(R.id.menu_tsr_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(2, rows.getAdapter().getCount());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            shown.append(((TextView) row.findViewById(R.id.tsr_listitem_separator)).getText()).append('|');
        }
        assertTrue(shown.toString(), shown.toString().contains("Every month on the 15th|"));
        assertTrue(shown.toString(), shown.toString().contains("Every month on the 1st|"));
    }

    /**
     * A weekly rule on today's weekday with DO_AND_NOTIFY, moving 12.5 from wallet to food. It is
     * due on the day's run and capped at maxCount firings; the id comes from the insert URI.
     */
    private TransactionSchedulingRule storeRule(String descr, int maxCount) {
        TransactionSchedulingRule r = new TransactionSchedulingRule();
        r.setActive(true);
        r.setFrequencyMode(TransactionSchedulingRule.FrequencyMode.WEEK);
        r.setFrequency(1);
        r.setDayOfInterval(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        r.setNotificationMode(TransactionSchedulingRule.Mode.DO_AND_NOTIFY);
        r.setFromAccount((int) wallet);
        r.setToAccount((int) food);
        r.setAmount(12.5f);
        r.setCurrency("EUR");
        r.setDescription(descr);
        r.setMaxTriggerCount(maxCount);
        r.setId(ContentUris.parseId(cr.insert(MoneyContentProvider.URI_TSR, MoneyContentProvider.TransactionSchedulingRuleBuilder.build(r))));
        return r;
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
    }

    /** The start schedules the alarm; returns it. */
    private ShadowAlarmManager.ScheduledAlarm startApp() {
        // Both flags are set true before the start; the test then expects the start to leave an
        // alarm scheduled.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("app_installed", true).putBoolean("eula_accepted", true).commit();
        Robolectric.buildActivity(LoginActivity.class, launcher()).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        return alarm;
    }

    /**
     * Sends the intent as the alarm or a notification action would, turns cancellation into a test
     * failure, then settles so the receivers and jobs finish.
     */
    private static void fire(PendingIntent pi) {
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            throw new RuntimeException(e);
        }
        settle();
    }

    @Test
    public void dailyRunInsertsDueTransactionsAndNotifies() {
        ShadowAlarmManager.ScheduledAlarm alarm = startApp();
        // The alarm repeats every hour.
        assertEquals(3600000L, alarm.getIntervalMs());
        TransactionSchedulingRule lunch = storeRule("Lunch", 2);

        // One run inserts exactly one transaction tagged with the rule id, takes 12.5 from the
        // wallet and raises the counter to 1, under the cap of 2.
        fire(alarm.operation);
        Cursor c = cr.query(MoneyContentProvider.URI_TRANSACTION, null, "tsrid = ?", new String[]{"" + lunch.getId()}, null);
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(87.5, ProviderTest.balance(cr, wallet), 1e-4);
        assertEquals(1, rule("Lunch").getTriggerCounter());

        // Scheduled-transaction notices use id 1; the reminder below uses id 0.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.tsr_notifiction_headline_expense), n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping it opens the start screen.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tapped.getComponent().getClassName());
    }

    @Test
    public void reminderAfterIntervalAndRemindMeLess() {
        // The user sets the reminder to one day in the settings.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Calls the change listener as a click would and keeps the value only if it accepts it;
        // the getLong read shows the listener stores it as a long.
        ListPreference interval = (ListPreference) settings.findPreference("reminder_notification_interval");
        if (interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "86400000")) {
            interval.setValue("86400000");
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(86400000L, prefs.getLong("reminder_notification_interval", 0));

        ShadowAlarmManager.ScheduledAlarm alarm = startApp();
        // A transaction two days old is older than the one-day interval, so the next run posts the
        // reminder.
        Transaction t = ProviderTest.transaction((int) wallet, food, 5);
        t.setTime(new Date(System.currentTimeMillis() - 2 * 86400000L));
        cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(t));

        fire(alarm.operation);
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification n = nm.getNotification(0);
        assertNotNull(n);
        assertEquals(app.getString(R.string.notification_get_less), n.actions[0].title.toString());

        // "Remind me less": the reminder goes and the interval grows by the chosen one.
        fire(n.actions[0].actionIntent);
        // The action removes the reminder, and the current interval becomes one day plus the
        // chosen day: 2 × 86400000 = 172800000.
        assertNull(nm.getNotification(0));
        assertEquals(2 * 86400000L, prefs.getLong("reminder_notification_current", 0));
    }
}
