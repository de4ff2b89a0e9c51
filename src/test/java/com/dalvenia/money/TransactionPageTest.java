/*
 * Builds the main activity over a wallet of 100, a bank of 500 and a food account, enters
 * transactions through the page's widgets, and reads balances, row counts and budget amounts back
 * from the content provider. The static helpers for seeding a monthly budget, reading its amount,
 * settling the looper and picking a spinner row by id are shared with the list and exchange tests.
 * Tests that set an empty developer-features set save with the page's own save button; the others
 * pick a mode radio and tap the add button through enter. Most steps are followed by settle, so
 * loaders and saves finish before an assertion.
 */
package com.dalvenia.money;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.text.format.DateUtils;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;

import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.utils.InstantWatchNotificationMode;
import com.dalvenia.money.provider.MoneyContentProvider;

import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A transaction typed on the main screen's transaction page and saved lands in the
 * database and moves both balances.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionPageTest {

    private ContentResolver cr;
    private long wallet, bank, food;

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("app_installed", true).putInt("launch_count", 2).commit();
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        bank = ProviderTest.insertAccount(cr, new Account("Bank", 500f, "EUR", false));
        food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
    }

    /** A monthly budget over the given account whose period holds today. */
    static long insertBudget(ContentResolver cr, long account) {
        ContentValues cv = new ContentValues();
        cv.put("wname", "Groceries");
        cv.put("wbase", WatchBase.MONTH.getType());
        cv.put("created", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
        cv.put("lasttransact", System.currentTimeMillis() + 20 * DateUtils.DAY_IN_MILLIS);
        cv.put("wlimit", 100f);
        cv.put("amount", 0f);
        cv.put("isexpensewatch", 1);
        cv.put("icon", 0);
        cv.put("iconcolor", 0);
        long watch = ContentUris.parseId(cr.insert(MoneyContentProvider.URI_WATCH, cv));
        ContentValues wa = new ContentValues();
        wa.put("watchid", watch);
        wa.put("accountid", account);
        cr.insert(MoneyContentProvider.URI_WATCHEDACCOUNT, wa);
        return watch;
    }

    static double budgetAmount(ContentResolver cr, long watch) {
        // Reads the amount column of one watch; the first expense test expects 12.5 after one 12.5
        // expense into the watched account.
        Cursor c = cr.query(ContentUris.withAppendedId(MoneyContentProvider.URI_WATCH, watch), null, null, null, null);
        c.moveToFirst();
        double v = c.getDouble(c.getColumnIndex("amount"));
        c.close();
        return v;
    }

    /** Runs the main looper while background loaders and tasks finish. */
    static void settle() {
        // Fifteen rounds of idling with 20 ms sleeps give other threads about 300 ms to post their
        // results; the final idle runs whatever arrived during the last sleep.
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static void select(Spinner spinner, long id) {
        // Rows are matched by adapter id, not by position, so callers need not know where the
        // account sits in the list; settle lets the selection listeners run.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemIdAtPosition(i) == id) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    private int count() {
        Cursor c = cr.query(MoneyContentProvider.URI_TRANSACTION, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Picks a mode, the two accounts (from may be -1: none) and the amount, and taps the FAB. */
    private void enter(MainActivity main, int mode, long fromId, long toId, String value) {
        // Each step settles before the next, so the spinners are loaded for the chosen mode before
        // a row is picked.
        main.findViewById(mode).performClick();
        settle();
        // An income passes -1 and leaves the source spinner as it is.
        if (fromId != -1) select((Spinner) main.findViewById(R.id.transaction_transfer_from), fromId);
        select((Spinner) main.findViewById(R.id.transaction_transfer_to), toId);
        ((EditText) main.findViewById(R.id.transaction_transfer_amount)).setText(value);
        main.findViewById(R.id.main_add_button).performClick();
        settle();
    }

    @Test
    public void newPageSavesExpenseIncomeAndTransfer() {
        // The budget watches food, so the 12.5 expense also raises its amount to 12.5.
        long budget = insertBudget(cr, food);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();

        enter(main, R.id.transfer_mode_expense, wallet, food, "12.5");
        // Wallet: 100 − 12.5 = 87.5.
        assertEquals(87.5, ProviderTest.balance(cr, wallet), 1e-4);
        assertEquals(12.5, ProviderTest.balance(cr, food), 1e-4);
        assertEquals(12.5, budgetAmount(cr, budget), 1e-4);

        // no income category: an income has no source
        enter(main, R.id.transfer_mode_income, -1, wallet, "50");
        // Another 50 gives 137.5; the saved row, found by its amount, must have a null fromid.
        assertEquals(137.5, ProviderTest.balance(cr, wallet), 1e-4);
        Cursor c = cr.query(MoneyContentProvider.URI_TRANSACTION, null, "amount = 50", null, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.isNull(c.getColumnIndex("fromid")));
        c.close();

        enter(main, R.id.transfer_mode_transfer, wallet, bank, "37.5");
        // Moving 37.5 brings the wallet to 100 and the bank to 500 + 37.5 = 537.5, with three rows
        // saved.
        assertEquals(100, ProviderTest.balance(cr, wallet), 1e-4);
        assertEquals(537.5, ProviderTest.balance(cr, bank), 1e-4);
        assertEquals(3, count());

        // zero and empty amounts are refused with an error on the field
        EditText amount = (EditText) main.findViewById(R.id.transaction_transfer_amount);
        enter(main, R.id.transfer_mode_expense, wallet, food, "0");
        // The zero amount and the empty amount set different errors on the amount field and save
        // nothing, so the count stays 3.
        assertEquals(main.getString(R.string.error_valueiszero), amount.getError().toString());
        enter(main, R.id.transfer_mode_expense, wallet, food, "");
        assertEquals(main.getString(R.string.error_numberformat), amount.getError().toString());
        assertEquals(3, count());
    }

    @Test
    public void newPageNewValueNeedsTheAccountRow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // In new-value mode the amount is what the source is to hold: 80 leaves the wallet at 80
        // and moves 100 − 80 = 20 to food.
        main.findViewById(R.id.transaction_transfer_type_newvalue).performClick();
        enter(main, R.id.transfer_mode_expense, wallet, food, "80");
        assertEquals(80, ProviderTest.balance(cr, wallet), 1e-4);
        assertEquals(20, ProviderTest.balance(cr, food), 1e-4);

        // With the wallet and bank rows gone, the next save must throw a RuntimeException whose
        // message starts with Account not found.
        cr.delete(MoneyContentProvider.URI_ACCOUNT, "_id in (?, ?)", new String[]{"" + wallet, "" + bank});
        settle();
        ((EditText) main.findViewById(R.id.transaction_transfer_amount)).setText("80");
        try {
            main.findViewById(R.id.main_add_button).performClick();
            // AssertionError is an Error, not a RuntimeException, so the catch below does not
            // swallow it when the click returns normally.
            throw new AssertionError("saved without a source account");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Account not found"));
        }
    }

    @Test
    public void oldPageSavesExpenseIncomeAndTransfer() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("key_developer_features", new HashSet<String>()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling one second of looper time also runs messages posted with a delay up to then,
        // which the plain idles in settle do not reach.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settle();
        Spinner from = (Spinner) main.findViewById(R.id.transaction_transfer_from);
        Spinner to = (Spinner) main.findViewById(R.id.transaction_transfer_to);
        EditText amount = (EditText) main.findViewById(R.id.transaction_transfer_amount);

        select(from, wallet);
        select(to, food);
        amount.setText("12.5");
        main.findViewById(R.id.transaction_save).performClick();
        settle();
        // Expense of 12.5 from the wallet to food: 87.5 and 12.5.
        assertEquals(87.5, ProviderTest.balance(cr, wallet), 1e-4);
        assertEquals(12.5, ProviderTest.balance(cr, food), 1e-4);

        select(to, bank);
        amount.setText("37.5");
        main.findViewById(R.id.transaction_save).performClick();
        settle();
        // Then 37.5 to the bank: the wallet falls to 87.5 − 37.5 = 50 and the bank rises to 537.5.
        assertEquals(50, ProviderTest.balance(cr, wallet), 1e-4);
        assertEquals(537.5, ProviderTest.balance(cr, bank), 1e-4);

        // income from the menu: the radio follows, and the income has no source
        shadowOf(main).clickMenuItem(R.id.menu_main_transfer);
        settle();
        assertTrue(((RadioButton) main.findViewById(R.id.transfer_mode_income)).isChecked());
        select(to, wallet);
        amount.setText("50");
        main.findViewById(R.id.transaction_save).performClick();
        settle();
        // No source is chosen, so the 50 brings the wallet back to 100 and the row is stored with
        // a null fromid.
        assertEquals(100, ProviderTest.balance(cr, wallet), 1e-4);
        Cursor c = cr.query(MoneyContentProvider.URI_TRANSACTION, null, "amount = 50", null, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.isNull(c.getColumnIndex("fromid")));
        c.close();
        assertEquals(3, count());
    }

    @Test
    public void expenseOffersBudgetOrShowsRelatedBudgetsByMode() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();

        // no budget on the account: the dialog offers to create one for it
        enter(main, R.id.transfer_mode_expense, wallet, food, "5");
        // The latest dialog must be the create offer; accepting it starts the budget editor with
        // the food id as an int extra.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.transaction_watches_title_create), shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(BudgetWatchEditActivity.class.getName(), create.getComponent().getClassName());
        assertEquals((int) food, create.getIntExtra("ARG_TARGET_ACCOUNT", -1));

        // with a budget 11 days into its month, past the first tenth, so that its state is known:
        // ALWAYS reports it; ON_CRITICAL not while it saves, but once it is far overspent
        long budget = insertBudget(cr, food);
        ContentValues started = new ContentValues();
        started.put("created", System.currentTimeMillis() - 11 * DateUtils.DAY_IN_MILLIS);
        cr.update(ContentUris.withAppendedId(MoneyContentProvider.URI_WATCH, budget), started, null, null);
        enter(main, R.id.transfer_mode_expense, wallet, food, "5");
        AlertDialog related = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.transaction_watches_title_related), shadowOf(related).getTitle().toString());
        // Under the default notification mode, the related-budgets dialog lists the one watch on
        // food.
        assertEquals(1, ((ListView) related.findViewById(R.id.dialog_transactionwatches_list)).getAdapter().getCount());

        // The mode is stored as its number in string form under the preference key.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("show_budget_report_detailed", "" + InstantWatchNotificationMode.ON_CRITICAL.getValue()).commit();
        enter(main, R.id.transfer_mode_expense, wallet, food, "5");
        // the last dialog is the save progress, no budget report
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        // An expense of 250 alone is more than twice the 100 limit, and under ON_CRITICAL it must
        // bring the related dialog back.
        enter(main, R.id.transfer_mode_expense, wallet, food, "250");
        assertEquals(main.getString(R.string.transaction_watches_title_related),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void oldPageReadsDecimalCommaInCalculatorAndNewValue() {
        // The default locale is saved and restored in finally, because StringUtils is switched to
        // German formatting that would otherwise carry into later tests.
        Locale before = Locale.getDefault();
        StringUtils.reinitDefaultLocale(Locale.GERMANY, null);
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putStringSet("key_developer_features", new HashSet<String>()).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            settle();
            select((Spinner) main.findViewById(R.id.transaction_transfer_from), wallet);
            select((Spinner) main.findViewById(R.id.transaction_transfer_to), food);
            EditText amount = (EditText) main.findViewById(R.id.transaction_transfer_amount);

            // calculator: 12,5 + 1
            amount.setText("12,5");
            // Tapping add-amount, typing 1 in the extra field and tapping add sums the two: 12,5 +
            // 1 = 13,5, parsed back with StringUtils.parse under the same locale.
            main.findViewById(R.id.transaction_transfer_addamount).performClick();
            ((TextView) main.findViewById(R.id.transaction_transfer_moreamount)).setText("1");
            main.findViewById(R.id.transaction_transfer_add).performClick();
            assertEquals(13.5, StringUtils.parse(amount.getText().toString()), 1e-4);

            // new value: the wallet is to hold 80,5, so 19,5 is spent
            ((RadioButton) main.findViewById(R.id.transaction_transfer_type_newvalue)).setChecked(true);
            // The comma decimal must also be read in new-value mode, and the balances are compared
            // as plain doubles.
            amount.setText("80,5");
            main.findViewById(R.id.transaction_save).performClick();
            settle();
            assertEquals(80.5, ProviderTest.balance(cr, wallet), 1e-4);
            assertEquals(19.5, ProviderTest.balance(cr, food), 1e-4);
        } catch (java.text.ParseException e) {
            // StringUtils.parse declares ParseException, which is turned into a test failure here.
            throw new AssertionError(e);
        } finally {
            StringUtils.reinitDefaultLocale(before, null);
        }
    }
}
