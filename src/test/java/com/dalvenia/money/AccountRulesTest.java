/*
 * Robolectric tests for account rows and the account view. They check that each account type
 * survives a write and read through the content provider, that setting the "_deleted" flag hides a
 * row while a provider delete removes it, and that AccountViewActivity shows the right income and
 * expense sums per period. Rows go in through the application's ContentResolver using ProviderTest
 * helpers. Activities are opened with the AccountJobsTest helpers, and settle() runs before any
 * text is read so that loaded values are on screen.
 */
package com.dalvenia.money;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.WatchUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Date;

import static com.dalvenia.money.AccountJobsTest.read;
import static com.dalvenia.money.AccountJobsTest.settle;
import static com.dalvenia.money.AccountJobsTest.text;
import static com.dalvenia.money.AccountJobsTest.withAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules the account jobs rest on: the account row round trip, the two kinds of delete, and
 * the sums the account screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * One resolver serves every test and the insert helper below.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void accountBuilderRoundTripKeepsEachTypesFields() {
        // Three constructor forms give a credit, an asset and a debit account, so each type's own
        // fields pass through the builder and back.
        Account credit = new Account("Visa", 250.5f, "USD", 1000f, 5);
        credit.setIcon(3);
        credit.setIconColor(7);
        Account asset = new Account("Gold", 450f, "EUR", "AU", new Date(1500000000000L), 400f);
        Account debit = new Account("Wallet", -20f, "EUR", true);

        for (Account a : new Account[]{credit, asset, debit}) {
            // Inserts the account, then reads the stored row back as a new Account to compare
            // against the one built in memory.
            Account b = read(cr, ProviderTest.insertAccount(cr, a));
            // assetCount has no column of its own (the builder reads it from reportday).
            assertEquals(a.toString().replaceAll("id=null|assetCount=\\d+", ""),
                    b.toString().replaceAll("id=\\d+|assetCount=\\d+", ""));
            assertEquals(a.getPurchaseDate(), b.getPurchaseDate());
        }
    }

    @Test
    public void softDeleteHidesTheRowWhileProviderDeleteRemovesIt() {
        long id = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        Uri uri = ContentUris.withAppendedId(MoneyContentProvider.URI_ACCOUNT, id);
        // The update writes the whole current row with the flag set, not the flag alone.
        ContentValues deleted = MoneyContentProvider.AccountBuilder.build(read(cr, id));
        deleted.put("_deleted", 1);
        cr.update(uri, deleted, null, null);
        // The test expects read() to give null for a row flagged as deleted.
        assertNull(read(cr, id));

        // The soft-deleted row is still there: clearing the flag brings it back.
        ContentValues restored = new ContentValues();
        restored.put("_deleted", 0);
        // An update count of 1 shows the flagged row still exists and can be matched.
        assertEquals(1, cr.update(uri, restored, null, null));
        assertEquals("Wallet", read(cr, id).getName());

        cr.delete(uri, null, null);
        // After the provider delete the same update matches 0 rows, so the row is really gone.
        assertEquals(0, cr.update(uri, restored, null, null));
    }

    @Test
    public void debitSumsSplitLastMonthThisMonthAndLast30Days() {
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        long food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
        long now = System.currentTimeMillis();
        Calendar firstOfMonth = Calendar.getInstance();
        firstOfMonth.setTimeInMillis(WatchUtils.resetDay(now));
        firstOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        // Twelve hours before the first of this month lands on the previous month's last day. If
        // the first starts at 00:00, this is 12:00 on that last day, so the income counts as last
        // month.
        long lastMonth = firstOfMonth.getTimeInMillis() - 12 * 3600 * 1000L;
        // Wallet pays Food 10 one second ago, which is this month's expense for the wallet.
        insert((int) wallet, food, 10, now - 1000);
        // A null source pays 50 into the wallet, which is income dated last month.
        insert(null, wallet, 50, lastMonth);

        AccountViewActivity view = Robolectric.buildActivity(AccountViewActivity.class,
                withAccount(AccountViewActivity.class, read(cr, wallet))).setup().get();
        settle();
        assertEquals("50.00", text(view, R.id.accountview_debit_income_lastmonth));
        assertEquals("0.00", text(view, R.id.accountview_debit_expense_lastmonth));
        assertEquals("0.00", text(view, R.id.accountview_debit_income_thismonth));
        assertEquals("10.00", text(view, R.id.accountview_debit_expense_thismonth));
        // This month's balance is income 0 minus expense 10, giving -10.00.
        assertEquals("-10.00", text(view, R.id.accountview_debit_balance_thismonth));
        // Whether the 50 falls inside the last 30 days depends on the run date. On the 5th it is
        // about 4.5 days old; on the 31st it is about 30.5 days old and drops out.
        boolean within30Days = lastMonth > now - 30 * 24 * 3600 * 1000L;
        assertEquals(within30Days ? "50.00" : "0.00", text(view, R.id.accountview_debit_income_last30days));
        assertEquals("10.00", text(view, R.id.accountview_debit_expense_last30days));
    }

    @Test
    public void accountViewSurvivesRotation() {
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        long food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
        // A single 12.5 transfer that both the wallet and Food accounts see.
        insert((int) wallet, food, 12.5, System.currentTimeMillis() - 1000);

        for (long id : new long[]{wallet, food}) {
            ActivityController<AccountViewActivity> view = Robolectric.buildActivity(AccountViewActivity.class,
                    withAccount(AccountViewActivity.class, read(cr, id))).setup();
            settle();
            // Recreating the activity simulates a configuration change, so the sums must be loaded
            // again and still show.
            view.recreate();
            settle();
            // The wallet shows the amount as this month's debit expense, while Food shows it as
            // its 30-day expense.
            assertEquals("12.50", text(view.get(), id == wallet
                    ? R.id.accountview_debit_expense_thismonth : R.id.accountview_expense_last30days));
        }
    }

    /**
     * The source account may be null, for money that arrives from no account.
     */
    private void insert(Integer from, long to, double amount, long time) {
        Transaction t = ProviderTest.transaction(from, to, amount);
        t.setTime(new Date(time));
        cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(t));
    }
}
