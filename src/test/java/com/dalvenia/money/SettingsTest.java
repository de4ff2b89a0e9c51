/*
 * Tests of SettingsActivity and LoginActivity, together with the static helpers that the other
 * Settings test classes import. The helpers reach the application, its default preferences, the
 * main looper and the latest dialog. Each click helper idles the looper, so posted work has run
 * before the caller asserts, and waitUntil polls while background threads work. guardExit turns
 * System.exit into an exception, and the @After method removes that guard and restores the US
 * locale. The tests cover storing each choice, moving monthly budgets when the first day of the
 * month changes, the password flow on start, and the preference list on an extra-large screen.
 */
package com.dalvenia.money;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.WatchUtils;
import org.robolectric.annotation.Config;
import java.util.Date;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.dalvenia.lib.utils.StringUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen stores each choice the user makes in it; a new first day of the
 * month moves the monthly budgets; a password, once enabled, is asked on every start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The loop runs at most 400 rounds of idle plus a 25 ms sleep, about 10 s of real time,
        // and stops as soon as the condition holds.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            idle();
            Thread.sleep(25);
        }
        // A last idle and check, so the call fails with "condition not reached" when the time runs
        // out.
        idle();
        assertTrue("condition not reached", condition.call());
    }

    static AlertDialog dialog() {
        // This casts whatever dialog was shown last, so the caller must know that an AlertDialog
        // is open.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static void pick(int position) {
        // A click on the list row at that position, with no view and the position used as the id.
        dialog().getListView().performItemClick(null, position, position);
        idle();
    }

    /** Taps the preference row of the settings list, as a finger does. */
    static void tap(PreferenceActivity settings, String key) {
        // Each root adapter item is compared by identity with the preference for the key, and the
        // matching row index is clicked as a touch would be.
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.findPreference(key)) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        idle();
    }

    /** The app restarts itself with System.exit; in a test that call throws instead. */
    static void guardExit() {
        // The empty checkPermission lets every other check through, so only exit is blocked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The exception message carries the status, such as "exit 0", which the tests
                // compare.
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void releaseExitAndLanguage() {
        // Removes the exit guard and undoes any change of language made by a test.
        System.setSecurityManager(null);
        StringUtils.reinitDefaultLocale(java.util.Locale.US, null);
    }

    static SettingsActivity settings(String clickPreference) {
        Intent intent = new Intent(app(), SettingsActivity.class);
        // The extra makes the screen open the named preference when it starts, as the first test
        // shows with its open choice list.
        if (clickPreference != null) {
            intent.putExtra(SettingsActivity.ARG_CLICK_PREFERENCE, clickPreference);
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    @Test
    public void settingsScreenStoresEachChoice() throws Exception {
        // A caller that names a preference lands on it: its choice list is open.
        SettingsActivity settings = settings("show_budget_report_detailed");
        ListPreference budgetReport = (ListPreference) settings.findPreference("show_budget_report_detailed");
        assertSame(budgetReport.getDialog(), dialog());
        // Position 1 is stored as "1", and the summary shows the label of that entry.
        pick(1);
        assertEquals("1", prefs().getString("show_budget_report_detailed", null));
        assertEquals("Only when over budget", budgetReport.getSummary());

        tap(settings, "first_day_of_week");
        pick(2);
        assertEquals("2", prefs().getString("first_day_of_week", null));
        assertEquals("Monday", settings.findPreference("first_day_of_week").getSummary());

        // The reminder interval stays a long.
        tap(settings, "reminder_notification_interval");
        // Position 3 is stored as a long of 604800000 ms, which is seven days.
        pick(3);
        assertEquals(604800000L, prefs().getLong("reminder_notification_interval", 0));

        tap(settings, "default_currency");
        pick(Arrays.asList(settings.getResources().getStringArray(R.array.currency_codes)).indexOf("EUR"));
        assertEquals("EUR", prefs().getString("default_currency", null));

        // Preview flags: ticking the dashboard stores it and restarts the app.
        guardExit();
        tap(settings, "key_developer_features");
        // Clicking row 1 toggles a flag in the multi-choice list; after OK the stored set holds
        // both the new-transfer and the dashboard keys.
        dialog().getListView().performItemClick(null, 1, 1);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(new HashSet<>(Arrays.asList("key_preview_newtransfer", "key_preview_dashboard")),
                prefs().getStringSet("key_developer_features", null));
        try {
            // The condition never holds, so the looper keeps running until the restart calls
            // System.exit; if it never does, the AssertionError reads "condition not reached" and
            // the check below fails.
            waitUntil(() -> false);
        } catch (SecurityException | AssertionError restarted) {
            assertEquals("exit 0", restarted.getMessage());
        }

        // The language is stored, and the screens opened next speak it.
        tap(settings, "applanguage");
        // Position 1 is stored as "de", and a further dialog with a positive button then opens.
        pick(1);
        assertEquals("de", prefs().getString("applanguage", null));
        assertNotNull(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // A settings screen opened afterwards uses German resources, and decimals are written with
        // a comma, as in "0,50".
        SettingsActivity again = settings(null);
        assertEquals("de", again.getResources().getConfiguration().locale.getLanguage());
        assertEquals("0,50", StringUtils.formatDecimal2(0.5));
        assertEquals("Deutsch", again.findPreference("applanguage").getSummary());
    }

    @Test
    public void firstDayOfMonthChangeMovesMonthlyBudgets() throws Exception {
        ContentResolver cr = app().getContentResolver();
        long food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 500f, "EUR", false));
        // A monthly budget of 300 on Food, linked to that account by the row inserted into the
        // watched-account table.
        Watch budget = new Watch(app(), "Food", WatchBase.MONTH, 300f, 0f, true);
        long watchId = ContentUris.parseId(cr.insert(MoneyContentProvider.URI_WATCH, MoneyContentProvider.WatchBuilder.build(budget)));
        ContentValues link = new ContentValues();
        link.put("accountid", food);
        link.put("watchid", watchId);
        cr.insert(MoneyContentProvider.URI_WATCHEDACCOUNT, link);
        // The month period is computed for a first day of 15; one expense falls an hour after its
        // start and one an hour before it.
        Long[] period = WatchUtils.calculateFirstLastMs(app(), WatchBase.MONTH, System.currentTimeMillis(), 15);
        insertExpense(cr, wallet, food, 40, period[0] + 3600000L);
        insertExpense(cr, wallet, food, 70, period[0] - 3600000L);

        SettingsActivity settings = settings(null);
        EditTextPreference firstDay = (EditTextPreference) settings.findPreference("first_day_of_month");
        // A day outside 1..28 is marked while typed and refused on OK.
        tap(settings, "first_day_of_month");
        // 31 is outside 1 to 28, so the field shows an error while it is typed, and OK stores
        // nothing, leaving the default "1".
        firstDay.getEditText().setText("31");
        assertNotNull(firstDay.getEditText().getError());
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", prefs().getString("first_day_of_month", "1"));

        tap(settings, "first_day_of_month");
        firstDay.getEditText().setText("15");
        button(DialogInterface.BUTTON_POSITIVE);
        // Once 15 is accepted, the change is awaited by polling for the stored value, which the
        // budget check below relies on.
        waitUntil(() -> "15".equals(prefs().getString("first_day_of_month", null)));
        assertEquals("15", firstDay.getSummary());

        Cursor c = cr.query(ContentUris.withAppendedId(MoneyContentProvider.URI_WATCH, watchId), null, null, null, null);
        c.moveToFirst();
        Watch moved = MoneyContentProvider.WatchBuilder.build(c);
        c.close();
        // The budget now spans the day-15 period exactly and counts only the 40 inside it, not the
        // 70 from before.
        assertEquals((long) period[0], moved.getFrom().getTime());
        assertEquals((long) period[1], moved.getTo().getTime());
        assertEquals(40f, moved.getCurrentAmount(), 1e-4);
    }

    static void insertExpense(ContentResolver cr, long from, long to, double amount, long time) {
        // The from id is narrowed to int for ProviderTest.transaction, and the time is given in
        // milliseconds.
        Transaction t = ProviderTest.transaction((int) from, to, amount);
        t.setTime(new Date(time));
        cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(t));
    }

    @Test
    public void passwordProtectionLetsNobodyPastWrongPassword() {
        // Marks the app as installed, so the login screen below handles the password instead of
        // starting the install wizard as on a first start.
        prefs().edit().putBoolean("app_installed", true).commit();
        // Switching protection on in Settings empties the password: the next start sets one.
        SettingsActivity settings = settings(null);
        // The old password is set only after the screen has opened, and turning protection on must
        // clear it to "".
        prefs().edit().putString("password", "old").commit();
        tap(settings, "enable_password");
        assertTrue(prefs().getBoolean("enable_password", false));
        assertEquals("", prefs().getString("password", null));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText input = (EditText) login.findViewById(R.id.login_password);
        // With an empty stored password, the first entry becomes the password and the app goes on
        // to MainActivity.
        input.setText("1234");
        login.findViewById(R.id.login_ok).performClick();
        assertEquals("1234", prefs().getString("password", null));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView message = (TextView) login.findViewById(R.id.login_message);
        assertEquals(login.getString(R.string.login_password_ask), message.getText().toString());
        input = (EditText) login.findViewById(R.id.login_password);
        // A wrong entry starts nothing and shows the wrong-password message; the right one then
        // leads to MainActivity.
        input.setText("4321");
        login.findViewById(R.id.login_ok).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.login_password_wrong), message.getText().toString());
        input.setText("1234");
        login.findViewById(R.id.login_ok).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void settingsOnExtraLargeScreenListPreferences() {
        SettingsActivity settings = settings(null);
        // the list on the screen shows the preferences themselves, not an empty two-pane header list
        ListAdapter shown = settings.getListView().getAdapter();
        boolean listed = false;
        // The list shown must hold the default_currency preference object itself, compared by
        // identity.
        for (int i = 0; i < shown.getCount(); i++) listed |= shown.getItem(i) == settings.findPreference("default_currency");
        assertTrue(listed);
    }
}
