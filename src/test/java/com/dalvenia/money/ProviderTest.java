/*
 * Holds shared helpers and a round-trip test of the content provider. Accounts and transactions go
 * in as values built by the provider's builder classes and come back through cursors.
 * insertAccount, balance and transaction are package-visible statics that BudgetRulesTest and
 * ReportJobsTest also use.
 */
package com.dalvenia.money;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.provider.MoneyContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The provider creates the database, stores an account and a transaction, and keeps the balances
 * of both accounts in step.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Returns the new row's id, parsed from the URI the insert returns.
     */
    static long insertAccount(ContentResolver cr, Account a) {
        return ContentUris.parseId(cr.insert(MoneyContentProvider.URI_ACCOUNT, MoneyContentProvider.AccountBuilder.build(a)));
    }

    /**
     * Reads one account through its id URI and closes the cursor before returning that account's
     * current value.
     */
    static double balance(ContentResolver cr, long id) {
        Cursor c = cr.query(ContentUris.withAppendedId(MoneyContentProvider.URI_ACCOUNT, id), null, null, null, null);
        c.moveToFirst();
        double v = MoneyContentProvider.AccountBuilder.build(c).getCurrentValue();
        c.close();
        return v;
    }

    /**
     * Builds a transfer dated now. The same amount is used for both currency values and both
     * currencies are EUR, so no conversion is involved.
     */
    static Transaction transaction(Integer from, long to, double amount) {
        Transaction t = new Transaction();
        t.setFromId(from);
        t.setToId((int) to);
        t.setTime(new Date());
        t.setAmount(amount);
        t.setValueInSrcCurr(amount);
        t.setValueInDstCurr(amount);
        t.setSrcCurrency("EUR");
        t.setDstCurrency("EUR");
        t.setComment("lunch");
        return t;
    }

    @Test
    public void accountAndTransactionRoundTripMovesBalances() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        long wallet = insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        long food = insertAccount(cr, new Account("Food", 0f, "EUR", 0));

        // The returned URI points at the new row, so it can be queried directly.
        Uri uri = cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(transaction((int) wallet, food, 12.5)));
        Cursor c = cr.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        Transaction read = MoneyContentProvider.TransactionBuilder.build(c);
        c.close();
        assertEquals("lunch", read.getComment());
        assertEquals(12.5, read.getAmount(), 1e-9);
        assertEquals(wallet, (long) read.getFromId());
        assertNull(read.getRelatedTsrId());

        // 100 - 12.5 = 87.5: the insert alone moved both balances.
        assertEquals(87.5, balance(cr, wallet), 1e-4);
        assertEquals(12.5, balance(cr, food), 1e-4);
    }
}
