/*
 * Runs a transfer between a EUR and a USD account through the main screen and checks the exchange
 * dialog that the save raises. A local rate server is started before each test and its address is
 * written to preferences under the exchange worker's key, so the download goes to it. One test
 * stops the server first, so the dialog takes a typed rate instead. Both tests read the two
 * balances straight from the content provider.
 */
package com.dalvenia.money;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalvenia.money.entity.Account;
import com.dalvenia.money.exchange.ExchangeRateServer;
import com.dalvenia.money.exchange.ExchangeWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;

/**
 * A transfer between accounts in two currencies goes through the exchange dialog; the rate is
 * downloaded from the local rate server, or typed when the download fails. Both stored amounts
 * follow the rate.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionExchangeTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own server, started in
     * setUp and stopped in tearDown.
     */
    private final ExchangeRateServer server = new ExchangeRateServer();
    private ContentResolver cr;
    private long wallet, dollars;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Preferences are committed before any activity is built, so the main screen reads the
        // installed flag, the launch count and the rate server address on its first setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("app_installed", true).putInt("launch_count", 2)
                .putString(ExchangeWorker.PREF_SERVER, server.url()).commit();
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The wallet starts at 500 EUR and the dollar account at 0, so a 100 EUR transfer leaves
        // 400 and gives 100 times the rate.
        wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 500f, "EUR", false));
        dollars = ProviderTest.insertAccount(cr, new Account("Dollars", 0f, "USD", false));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Enters a 100 EUR transfer from the wallet to the dollar account and returns the dialog. */
    private AlertDialog transfer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TransactionPageTest.settle();
        main.findViewById(R.id.transfer_mode_transfer).performClick();
        TransactionPageTest.settle();
        TransactionPageTest.select((Spinner) main.findViewById(R.id.transaction_transfer_from), wallet);
        TransactionPageTest.select((Spinner) main.findViewById(R.id.transaction_transfer_to), dollars);
        ((EditText) main.findViewById(R.id.transaction_transfer_amount)).setText("100");
        main.findViewById(R.id.main_add_button).performClick();
        // Ten settle rounds give the save and the rate lookup time to finish before the latest
        // dialog is read.
        for (int i = 0; i < 10; i++) TransactionPageTest.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void downloadedRateConvertsTransfer() {
        AlertDialog dialog = transfer();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TransactionPageTest.settle();
        assertEquals(400, ProviderTest.balance(cr, wallet), 1e-3);
        // The expected dollar balance uses the same server's rate table, so the check holds for
        // whatever rate the server serves.
        assertEquals(100 * ExchangeRateServer.rate("EUR", "USD"), ProviderTest.balance(cr, dollars), 1e-3);
    }

    @Test
    public void typedRateWorksWhenDownloadFails() {
        // Stopping the server before the transfer makes the rate download fail; the test expects
        // the dialog to show the network error text.
        server.stop();
        AlertDialog dialog = transfer();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.currency_exchange_error_network),
                ((android.widget.TextView) dialog.findViewById(R.id.dialog_exchange_last_update)).getText().toString());
        ((EditText) dialog.findViewById(R.id.dialog_exchange_default_to_dst)).setText("1.5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TransactionPageTest.settle();
        assertEquals(400, ProviderTest.balance(cr, wallet), 1e-3);
        assertEquals(150, ProviderTest.balance(cr, dollars), 1e-3);
    }
}
