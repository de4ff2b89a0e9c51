/*
 * Checks, through the application's ContentResolver and MoneyContentProvider, that inserting a
 * transaction moves account balances and a budget, and that the provider's remove path puts each
 * one back, including for an income whose source is null. The remove helper sends what the edit
 * screens send, and count reads the table size afterwards. The last test runs ExchangeWorker
 * against a local ExchangeRateServer whose address it reads from the default preferences, so that
 * preference must be written before the worker loads.
 */
package com.dalvenia.money;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.exchange.ExchangeRateServer;
import com.dalvenia.money.exchange.ExchangeWorker;
import com.dalvenia.money.provider.MoneyContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the transaction screens rest on: balances and budgets on insert and on the
 * provider's remove path, an income without source, and the downloaded exchange rates.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionRulesTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /** Removes a transaction the way the edit screens do. */
    private void remove(Uri uri, Transaction t) {
        // The remove request carries the transaction's full values plus its row id, parsed from
        // the URI the insert returned; the tests then expect balances back at their starting
        // values and no row left.
        ContentValues cv = MoneyContentProvider.TransactionBuilder.build(t);
        // An income has no source, so the remove request gets 0 in that column instead of leaving
        // it out.
        if (t.getFromId() == null) cv.put("fromid", 0);
        cv.put("_id", ContentUris.parseId(uri));
        cr.update(MoneyContentProvider.URI_TRANSACTION_SAFE_REMOVE, cv, null, null);
    }

    private int count() {
        // Counts every transaction row, with no selection; the tests expect 0 once remove has run.
        Cursor c = cr.query(MoneyContentProvider.URI_TRANSACTION, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void removeUndoesInsertOnBalancesAndBudgets() {
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        long food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
        long budget = TransactionPageTest.insertBudget(cr, food);
        // 12.5 leaves Wallet and lands on Food, so the budget on Food reads 12.5 after the insert;
        // remove must bring Wallet back to 100, Food to 0 and the budget to 0.
        Transaction t = ProviderTest.transaction((int) wallet, food, 12.5);
        Uri uri = cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(t));
        assertEquals(12.5, TransactionPageTest.budgetAmount(cr, budget), 1e-4);

        remove(uri, t);
        assertEquals(100, ProviderTest.balance(cr, wallet), 1e-4);
        assertEquals(0, ProviderTest.balance(cr, food), 1e-4);
        assertEquals(0, TransactionPageTest.budgetAmount(cr, budget), 1e-4);
        assertEquals(0, count());
    }

    @Test
    public void incomeHasNoSourceAndMovesOnlyItsTarget() {
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        long other = ProviderTest.insertAccount(cr, new Account("Bank", 10f, "EUR", false));
        // A null source makes this an income of 50: the row keeps fromid NULL, Wallet goes from
        // 100 to 150, and Bank stays at 10 both before and after the remove.
        Transaction t = ProviderTest.transaction(null, wallet, 50);
        Uri uri = cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(t));
        Cursor c = cr.query(uri, null, null, null, null);
        c.moveToFirst();
        assertTrue(c.isNull(c.getColumnIndex("fromid")));
        c.close();
        assertEquals(150, ProviderTest.balance(cr, wallet), 1e-4);
        assertEquals(10, ProviderTest.balance(cr, other), 1e-4);

        remove(uri, t);
        assertEquals(100, ProviderTest.balance(cr, wallet), 1e-4);
        assertEquals(10, ProviderTest.balance(cr, other), 1e-4);
    }

    @Test
    public void exchangeWorkerReadsBothRatesThroughTheDefaultCurrency() throws Exception {
        ExchangeRateServer server = new ExchangeRateServer();
        server.start();
        try {
            // commit writes synchronously, so the worker built next already sees the server's
            // address, whose port the system chose when the server started.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(ExchangeWorker.PREF_SERVER, server.url()).commit();
            ExchangeWorker worker = new ExchangeWorker(RuntimeEnvironment.getApplication(), "USD", "GBP", "EUR");
            // loadRates returns the HTTP status. With the server's table, where one euro buys 1.25
            // USD and 0.8 GBP, USD to EUR is 1.0 / 1.25 = 0.8 and EUR to GBP is 0.8 / 1.0 = 0.8.
            assertEquals(200, worker.loadRates());
            assertEquals(ExchangeRateServer.rate("USD", "EUR"), worker.getSrcToDefault(), 1e-6);
            assertEquals(ExchangeRateServer.rate("EUR", "GBP"), worker.getDefaultToDst(), 1e-6);

            // a currency the server does not know: an error status and no rates
            ExchangeWorker unknown = new ExchangeWorker(RuntimeEnvironment.getApplication(), "XXX", "GBP", "EUR");
            // XXX is not in the server's table, so the server answers 404 and the worker leaves
            // the source-to-default rate null.
            assertEquals(404, unknown.loadRates());
            assertNull(unknown.getSrcToDefault());
        } finally {
            // Stopped in finally, so a failed assertion still frees the port.
            server.stop();
        }
    }
}
