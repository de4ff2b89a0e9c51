/*
 * Drives DebugActivity, DataGeneratorActivity and EnableBetaActivity through Robolectric and
 * checks their effect in the content provider, notifications and preferences. count() and
 * lastTransactionTime() read the provider after a click, and waitUntil from SettingsTest polls
 * wherever a screen works in the background. The generator tests read its progress label as
 * done/total and wait for it to reach the expected total before they count rows.
 */
package com.dalvenia.money;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.provider.MoneyContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

import static com.dalvenia.money.SettingsBackupTest.accountNames;
import static com.dalvenia.money.SettingsTest.app;
import static com.dalvenia.money.SettingsTest.button;
import static com.dalvenia.money.SettingsTest.prefs;
import static com.dalvenia.money.SettingsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The debug screen's buttons; the sample data generator; enabling beta features.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDebugTest {

    /**
     * Rows behind a URI; a null selection counts all of them.
     */
    static int count(android.net.Uri uri, String selection) {
        Cursor c = app().getContentResolver().query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static long lastTransactionTime() {
        // The projection is an SQL expression, so the cursor has one row holding the latest
        // transaction timestamp.
        Cursor c = app().getContentResolver().query(MoneyContentProvider.URI_TRANSACTION, new String[]{"max(timestamp)"}, null, null, null);
        c.moveToFirst();
        long time = c.getLong(0);
        c.close();
        return time;
    }

    @Test
    public void debugButtonsDoWhatTheySay() throws Exception {
        ContentResolver cr = app().getContentResolver();
        // The X names are checked after renaming; Salary is made an income category to show that
        // categories keep their names.
        long wallet = ProviderTest.insertAccount(cr, new Account("Debit X", 100f, "EUR", false));
        long food = ProviderTest.insertAccount(cr, new Account("Expense X", 0f, "EUR", 0));
        Account salary = new Account("Salary", 0f, "EUR", 0);
        salary.setType(AccountType.INCOME_CATEGORY);
        ProviderTest.insertAccount(cr, salary);
        Transaction t = ProviderTest.transaction((int) wallet, food, 10);
        // Three days old, so only the shift below can bring the latest timestamp up to the
        // present.
        t.setTime(new Date(System.currentTimeMillis() - 3 * 86400000L));
        cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(t));

        DebugActivity debug = Robolectric.setupActivity(DebugActivity.class);
        final TextView stats = (TextView) debug.findViewById(R.id.debug_stats);
        // Statistics are filled in the background; waits until they list the one stored
        // transaction.
        waitUntil(() -> stats.getText().toString().contains("TransactionValues: 1"));

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        debug.findViewById(R.id.debug_notification_check).performClick();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // Taken before both clicks below, so the scheduling check's stored time and the shifted
        // transaction must both be at or after it.
        long before = System.currentTimeMillis();
        debug.findViewById(R.id.debug_scheduling_check).performClick();
        assertTrue(prefs().getLong("last_tsr_check", 0) >= before);

        debug.findViewById(R.id.debug_shift_transactions).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lastTransactionTime() >= before);

        // Renaming draws new names for debit and expense accounts; income categories keep theirs.
        debug.findViewById(R.id.debug_generate_names).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(accountNames().contains("Debit X"));
        assertFalse(accountNames().contains("Expense X"));
        assertTrue(accountNames().contains("Salary"));
    }

    @Test
    public void dataGeneratorGeneratesAndClearsSampleData() throws Exception {
        final DataGeneratorActivity generator = Robolectric.setupActivity(DataGeneratorActivity.class);
        final TextView progress = (TextView) generator.findViewById(R.id.datagenerator_progresstext);
        generator.findViewById(R.id.datagenerator_generate_accounts).performClick();
        // Progress reads done/total; 9/9 means the account step has finished.
        waitUntil(() -> "9/9".equals(progress.getText().toString()));
        generator.findViewById(R.id.datagenerator_generate_watches).performClick();
        waitUntil(() -> "15/15".equals(progress.getText().toString()));
        ((TextView) generator.findViewById(R.id.datagenerator_transactions_by_day)).setText("2");
        ((TextView) generator.findViewById(R.id.datagenerator_transactions_days)).setText("3");
        generator.findViewById(R.id.datagenerator_generate_transactions).performClick();
        // 2 transactions a day for 3 days gives 6/6.
        waitUntil(() -> "6/6".equals(progress.getText().toString()));
        // 28 accounts come from a run that counted 9 steps, so a step can store more than one
        // account.
        assertEquals(28, count(MoneyContentProvider.URI_ACCOUNT, null));
        assertEquals(15, count(MoneyContentProvider.URI_WATCH, null));
        assertEquals(6, count(MoneyContentProvider.URI_TRANSACTION, null));

        // Each clear is awaited until its table is empty before the next click, so the clears
        // never run at the same time.
        generator.findViewById(R.id.datagenerator_clear_transactions).performClick();
        waitUntil(() -> count(MoneyContentProvider.URI_TRANSACTION, null) == 0);
        generator.findViewById(R.id.datagenerator_clear_watches).performClick();
        waitUntil(() -> count(MoneyContentProvider.URI_WATCH, null) == 0);
        generator.findViewById(R.id.datagenerator_clear_accounts).performClick();
        waitUntil(() -> count(MoneyContentProvider.URI_ACCOUNT, null) == 0);
    }

    @Test
    public void generatorLinksSavingWatchesToSavingAccounts() throws Exception {
        ContentResolver cr = app().getContentResolver();
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
        // Without accounts generated on this screen, the watches are linked to the stored ones.
        final DataGeneratorActivity generator = Robolectric.setupActivity(DataGeneratorActivity.class);
        final TextView progress = (TextView) generator.findViewById(R.id.datagenerator_progresstext);
        generator.findViewById(R.id.datagenerator_generate_watches).performClick();
        waitUntil(() -> "2/2".equals(progress.getText().toString()));
        // Selects the links of saving watches only, through a subquery on watch rows with
        // isexpensewatch 0; each must point to Wallet.
        Cursor c = cr.query(MoneyContentProvider.URI_WATCHEDACCOUNT, null,
                "watchid in (select _id from watch where isexpensewatch=0)", null, null);
        assertTrue(c.getCount() > 0);
        while (c.moveToNext()) {
            assertEquals(wallet, c.getLong(c.getColumnIndex("accountid")));
        }
        c.close();
    }

    @Test
    public void enableBetaSetsFlagAndReturnsIt() {
        EnableBetaActivity beta = Robolectric.setupActivity(EnableBetaActivity.class);
        // The click stores the flag, sets RESULT_OK with BETA_ENABLED true in the result intent
        // and finishes the activity.
        beta.findViewById(R.id.activity_enable_beta_button).performClick();
        assertTrue(beta.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(beta).getResultCode());
        Intent result = shadowOf(beta).getResultIntent();
        assertTrue(result.getBooleanExtra(EnableBetaActivity.BETA_ENABLED, false));
        assertTrue(prefs().getBoolean("enable_beta_features", false));
    }
}
