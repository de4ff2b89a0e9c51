/*
 * Checks that a new default currency rescales stored amounts by a rate that is either downloaded
 * from a local ExchangeRateServer or typed into the exchange dialog. The first two tests point
 * ExchangeWorker.PREF_SERVER at the server, store one account and one watch, pick USD in settings
 * and wait for the dialog's asynchronous work before checking the stored values. The third test
 * skips the screens and sends both update URIs of MoneyUpdateCurrencyProvider directly, to see
 * which accounts and transaction sides change.
 */
package com.dalvenia.money;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.exchange.ExchangeRateServer;
import com.dalvenia.money.exchange.ExchangeWorker;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.provider.MoneyUpdateCurrencyProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

import static com.dalvenia.money.SettingsTest.app;
import static com.dalvenia.money.SettingsTest.button;
import static com.dalvenia.money.SettingsTest.dialog;
import static com.dalvenia.money.SettingsTest.pick;
import static com.dalvenia.money.SettingsTest.prefs;
import static com.dalvenia.money.SettingsTest.settings;
import static com.dalvenia.money.SettingsTest.tap;
import static com.dalvenia.money.SettingsTest.waitUntil;
import static org.junit.Assert.assertEquals;

/**
 * A new default currency converts the stored amounts, at the downloaded or a typed rate.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsCurrencyTest {

    /**
     * JUnit builds a new test instance per test, so each test has its own server, stopped by
     * stopServer afterwards.
     */
    private final ExchangeRateServer server = new ExchangeRateServer();

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Ids stored by data() and read back by convertAndCheck().
     */
    private long wallet;
    private long watch;

    /**
     * A 100 EUR account and a monthly watch with a 300 limit, the two amounts convertAndCheck()
     * expects to scale.
     */
    private void data() {
        ContentResolver cr = app().getContentResolver();
        wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        watch = ContentUris.parseId(cr.insert(MoneyContentProvider.URI_WATCH,
                MoneyContentProvider.WatchBuilder.build(new Watch(app(), "Food", WatchBase.MONTH, 300f, 0f, true))));
    }

    /** Settings: pick the new currency, confirm the warning; the exchange dialog opens. */
    private SettingsActivity chooseCurrency(String code) {
        SettingsActivity settings = settings(null);
        tap(settings, "default_currency");
        // The list position is the code's index in R.array.currency_codes, so the picker must list
        // codes in that array's order.
        pick(Arrays.asList(settings.getResources().getStringArray(R.array.currency_codes)).indexOf(code));
        button(DialogInterface.BUTTON_POSITIVE);
        return settings;
    }

    /**
     * Confirms the exchange dialog, then waits until the dialog then showing has its positive
     * button enabled before reading results; at rate 1.25 the account must read 125 and the watch
     * limit 375.
     */
    private void convertAndCheck(double rate) throws Exception {
        button(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals("USD", prefs().getString("default_currency", null));
        assertEquals(100 * rate, ProviderTest.balance(app().getContentResolver(), wallet), 1e-3);
        Cursor c = app().getContentResolver().query(ContentUris.withAppendedId(MoneyContentProvider.URI_WATCH, watch), null, null, null, null);
        c.moveToFirst();
        assertEquals(300 * rate, MoneyContentProvider.WatchBuilder.build(c).getLimit(), 1e-3);
        c.close();
    }

    @Test
    public void defaultCurrencyChangeConvertsAtDownloadedRate() throws Exception {
        server.start();
        // The server address must be stored before the settings screen opens the exchange dialog.
        prefs().edit().putString(ExchangeWorker.PREF_SERVER, server.url()).commit();
        data();
        chooseCurrency("USD");
        final EditText rate = (EditText) dialog().findViewById(R.id.dialog_exchange_default_to_dst);
        // The rate field is filled asynchronously, so the test waits for it and then expects the
        // rate with five decimals.
        waitUntil(() -> rate.getText().length() > 0);
        assertEquals("1.25000", rate.getText().toString());
        convertAndCheck(1.25);
    }

    @Test
    public void defaultCurrencyChangeConvertsAtTypedRate() throws Exception {
        server.start();
        String url = server.url();
        // Started only to get an address, then stopped, so the dialog is pointed at a server that
        // is no longer running and the rate must be typed.
        server.stop();
        prefs().edit().putString(ExchangeWorker.PREF_SERVER, url).commit();
        data();
        chooseCurrency("USD");
        final TextView lastUpdate = (TextView) dialog().findViewById(R.id.dialog_exchange_last_update);
        // Waits until the last-update label is filled, so the dialog's download attempt has come
        // back before 2 is typed.
        waitUntil(() -> lastUpdate.getText().length() > 0);
        ((EditText) dialog().findViewById(R.id.dialog_exchange_default_to_dst)).setText("2");
        convertAndCheck(2);
    }

    @Test
    public void currencyConversionRescalesAccountsAndTransactionSides() {
        ContentResolver cr = app().getContentResolver();
        long eur = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        // Empty currency code; the asserts below show it counts as the old currency.
        long none = ProviderTest.insertAccount(cr, new Account("Old", 10f, "", false));
        long gbp = ProviderTest.insertAccount(cr, new Account("London", 50f, "GBP", false));
        // Built by a separate constructor; the asserts below show this account keeps its 1000.
        long fund = ProviderTest.insertAccount(cr, new Account("Fund", 1000f, "EUR", "HU1", new Date(), 900f));
        com.dalvenia.money.entity.Transaction t = ProviderTest.transaction((int) eur, gbp, 20);
        t.setDstCurrency("GBP");
        t.setValueInDstCurr(16);
        // 20 EUR leave the wallet and 16 GBP reach the London account.
        long tid = ContentUris.parseId(cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(t)));

        ContentValues cv = new ContentValues();
        cv.put(MoneyUpdateCurrencyProvider.QUERYKEY_OLD_CURRENCY, "EUR");
        cv.put(MoneyUpdateCurrencyProvider.QUERYKEY_NEW_CURRENCY, "USD");
        // Rate 1.5 from EUR to USD.
        cv.put(MoneyUpdateCurrencyProvider.QUERYKEY_EXCHANGE_RATE, 1.5);
        cr.update(MoneyUpdateCurrencyProvider.URI_UPDATE_ACCOUNTS, cv, null, null);
        // Accounts and transactions are separate update URIs; both get the same values.
        cr.update(MoneyUpdateCurrencyProvider.URI_UPDATE_TRANSACTIONS, cv, null, null);

        // Accounts in the old currency or in none are converted; other currencies and
        // financial assets are not.
        assertEquals(120, ProviderTest.balance(cr, eur), 1e-3);
        assertEquals(15, ProviderTest.balance(cr, none), 1e-3);
        assertEquals(66, ProviderTest.balance(cr, gbp), 1e-3);
        assertEquals(1000, ProviderTest.balance(cr, fund), 1e-3);
        // A transaction's amount and its old-currency side change; the other side stays.
        Cursor c = cr.query(ContentUris.withAppendedId(MoneyContentProvider.URI_TRANSACTION, tid), null, null, null, null);
        c.moveToFirst();
        com.dalvenia.money.entity.Transaction read = MoneyContentProvider.TransactionBuilder.build(c);
        c.close();
        // 20 x 1.5 = 30 for both the amount and the source side, which now reads USD.
        assertEquals(30, read.getAmount(), 1e-3);
        assertEquals("USD", read.getSrcCurrency());
        assertEquals(30, read.getValueInSrcCurr(), 1e-3);
        assertEquals("GBP", read.getDstCurrency());
        assertEquals(16, read.getValueInDstCurr(), 1e-3);
    }
}
