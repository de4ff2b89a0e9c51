/*
 * Seeds three accounts and three transactions through the content provider. It then opens the
 * transaction list activity with different intent extras and checks the rows, the total, a long
 * press, the search box and the compact toggle. The edit tests follow a tapped row into an edit
 * screen, save or delete there, and read balances and the row count back from the provider. The
 * last test fills the detailed search form and opens the list from the intent it starts. Settling
 * the looper and picking spinner rows come from TransactionPageTest.
 */
package com.dalvenia.money;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.text.format.DateUtils;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.exchange.ExchangeWorker;
import com.dalvenia.money.provider.MoneyContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The transaction list with its filters, editing and deleting a row, and the detailed search
 * form that opens the list.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionListTest {

    private ContentResolver cr;
    private long wallet, bank, food;
    /**
     * Uri of the wallet-to-food expense of 12.5; the tests tap it and read its checkflag through
     * it.
     */
    private Uri lunch;

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("app_installed", true).putInt("launch_count", 2).commit();
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        bank = ProviderTest.insertAccount(cr, new Account("Bank", 0f, "EUR", false));
        food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
        // Seeds 12.5 from the wallet to food, 30 from the wallet to the bank, and a 50 income into
        // the wallet dated 40 days back. Before any edit the wallet holds 100 − 12.5 − 30 + 50 =
        // 107.5.
        lunch = insert(ProviderTest.transaction((int) wallet, food, 12.5));
        Transaction savings = ProviderTest.transaction((int) wallet, bank, 30);
        savings.setComment("savings");
        insert(savings);
        Transaction pay = ProviderTest.transaction(null, wallet, 50);
        pay.setComment("pay");
        // Forty days back puts this income outside the seven-day window of the filtering test,
        // though an unfiltered list still has it.
        pay.setTime(new Date(System.currentTimeMillis() - 40 * DateUtils.DAY_IN_MILLIS));
        insert(pay);
    }

    private Uri insert(Transaction t) {
        // TransactionBuilder turns the entity into column values; the returned Uri carries the new
        // row id, which tapRow and the checkflag query use.
        return cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(t));
    }

    /**
     * Reads one account back through its id Uri, so the intent can carry the stored entity under
     * SELECTED_ACCOUNT.
     */
    private static Account account(ContentResolver cr, long id) {
        Cursor c = cr.query(ContentUris.withAppendedId(MoneyContentProvider.URI_ACCOUNT, id), null, null, null, null);
        c.moveToFirst();
        Account a = MoneyContentProvider.AccountBuilder.build(c);
        c.close();
        return a;
    }

    private static ListView list(TransactionListViewActivity a) {
        return (ListView) a.findViewById(R.id.transaction_view_transactionlist);
    }

    private static String total(TransactionListViewActivity a) {
        return ((TextView) a.findViewById(R.id.transaction_view_totalspendings)).getText().toString();
    }

    /** The action bar's menu as the activity builds it. */
    private static Menu menu(TransactionListViewActivity a) {
        // The activity's own onCreateOptionsMenu fills a fresh MenuBuilder, so its items and the
        // search action view can be reached without an action bar.
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void search(Menu menu, String text) {
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_transactionview_search));
        // Submitting with true fires the query submit; idling one second of looper time then also
        // runs messages posted with a delay up to that point, before settle lets the list reload.
        search.setQuery(text, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TransactionPageTest.settle();
    }

    private TransactionListViewActivity open(Intent intent) {
        TransactionListViewActivity a = Robolectric.buildActivity(TransactionListViewActivity.class, intent).setup().get();
        TransactionPageTest.settle();
        return a;
    }

    @Test
    public void listFiltersSearchesFlagsAndKeepsFiltersInCompactMode() {
        // The window from seven days ago to tomorrow drops the 40-day-old income, leaving the
        // lunch and the savings transfer, both from the wallet.
        Intent byAccount = new Intent(RuntimeEnvironment.getApplication(), TransactionListViewActivity.class)
                .putExtra("SELECTED_ACCOUNT", account(cr, wallet))
                .putExtra("FILTER_TIME_FROM", System.currentTimeMillis() - 7 * DateUtils.DAY_IN_MILLIS)
                .putExtra("FILTER_TIME_TO", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS)
                .putExtra("TRANSACTION_GROUPING", com.dalvenia.money.entity.WatchBase.WEEK);
        TransactionListViewActivity a = open(byAccount);
        // Of the two rows only the 12.5 to food adds to the total; the 30 transfer to the bank
        // adds nothing.
        assertEquals(2, list(a).getAdapter().getCount());
        // the total counts the expenses shown
        assertEquals(StringUtils.format(12.5), total(a));

        // the row shows its accounts and amount
        View row = list(a).getAdapter().getView(0, null, list(a));
        // The test expects the lunch at position 0, ahead of the savings transfer.
        assertEquals("Wallet", ((TextView) row.findViewById(R.id.transaction_listitem_from)).getText().toString());
        assertEquals("Food", ((TextView) row.findViewById(R.id.transaction_listitem_to)).getText().toString());

        // a long press flags the row as checked
        row = list(a).getAdapter().getView(0, null, list(a));
        // The listener is called directly with a freshly built row; the flag is then read from the
        // provider, not the view, so the assertion shows it was stored.
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), row, 0, list(a).getAdapter().getItemId(0));
        Cursor c = cr.query(lunch, null, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndex("checkflag")));
        c.close();

        Menu menu = menu(a);
        search(menu, "savings");
        assertEquals(1, list(a).getAdapter().getCount());
        // Searching the comment leaves only the savings transfer, and the total falls to 0, since
        // a transfer is not counted.
        assertEquals(StringUtils.format(0), total(a));
        // A text matching nothing empties the list.
        search(menu, "nothing like this");
        assertEquals(0, list(a).getAdapter().getCount());

        // the compact view restarts the list with the same filters
        a.onOptionsItemSelected(menu.findItem(R.id.menu_transactionview_compact));
        // Toggling compact mode stores the preference and restarts the list; opening the restarted
        // intent must still give the two filtered rows, so the extras were carried over.
        Intent restarted = shadowOf(a).getNextStartedActivity();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("KEY_TRANSACTION_VIEW_COMPACT", false));
        TransactionListViewActivity b = open(restarted);
        assertEquals(2, list(b).getAdapter().getCount());

        // incomes into the account only, as the monthly details report asks
        insert(ProviderTest.transaction(null, bank, 5));
        // A new 5 income into the bank is added first. With FILTER_ACCOUNT_TO_ONLY and no time
        // window, only rows whose target is the wallet remain, which is just the 50 income.
        TransactionListViewActivity incomes = open(new Intent(a, TransactionListViewActivity.class)
                .putExtra("SELECTED_ACCOUNT", account(cr, wallet)).putExtra("FILTER_ACCOUNT_TO_ONLY", true));
        assertEquals(1, list(incomes).getAdapter().getCount());
    }

    /** Taps the list row of the given transaction and returns the edit screen it asks for. */
    private Intent tapRow(Uri transaction) {
        // Opens the list unfiltered, finds the row whose adapter id equals the Uri's id and clicks
        // it as a tap would; an id with no row fails the test.
        TransactionListViewActivity a = open(new Intent(RuntimeEnvironment.getApplication(), TransactionListViewActivity.class));
        ListView list = list(a);
        long id = ContentUris.parseId(transaction);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
                return shadowOf(a).getNextStartedActivity();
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

    @Test
    public void editAndDeleteFromListRow() {
        // The rate server address points at port 1 on the loopback address, so no rate lookup
        // during these edits leaves the machine.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ExchangeWorker.PREF_SERVER, "http://127.0.0.1:1").commit();
        Intent edit = tapRow(lunch);
        assertEquals(TransactionEdit2Activity.class.getName(), edit.getComponent().getClassName());
        TransactionEdit2Activity e = Robolectric.buildActivity(TransactionEdit2Activity.class, edit).setup().get();
        TransactionPageTest.settle();
        ((EditText) e.findViewById(R.id.transaction_transfer_amount)).setText("20");
        e.findViewById(R.id.transaction_edit2_save).performClick();
        TransactionPageTest.settle();
        // Changing the lunch from 12.5 to 20 gives the wallet 100 − 20 − 30 + 50 = 100 and food
        // 20; a count still at 3 shows the edit replaced the row rather than adding one.
        assertEquals(100, ProviderTest.balance(cr, wallet), 1e-4);
        assertEquals(20, ProviderTest.balance(cr, food), 1e-4);
        assertEquals(3, count());

        // an edit whose exchange is cancelled keeps the original
        long dollars = ProviderTest.insertAccount(cr, new Account("Dollars", 0f, "USD", false));
        // The edited food row is looked up again by its target account, and its id is read afresh
        // instead of reusing the lunch Uri.
        Cursor c = cr.query(MoneyContentProvider.URI_TRANSACTION, null, "toid = ?", new String[]{"" + food}, null);
        c.moveToFirst();
        Uri edited = ContentUris.withAppendedId(MoneyContentProvider.URI_TRANSACTION, c.getLong(c.getColumnIndex("_id")));
        c.close();
        // A 10 EUR transfer worth 12 USD is inserted directly, so the dollar account holds 12, the
        // wallet 90 and the count becomes 4.
        Transaction toDollars = ProviderTest.transaction((int) wallet, dollars, 10);
        toDollars.setDstCurrency("USD");
        toDollars.setValueInDstCurr(12);
        Uri usd = insert(toDollars);
        e = Robolectric.buildActivity(TransactionEdit2Activity.class, tapRow(usd)).setup().get();
        TransactionPageTest.settle();
        ((EditText) e.findViewById(R.id.transaction_transfer_amount)).setText("11");
        e.findViewById(R.id.transaction_edit2_save).performClick();
        for (int i = 0; i < 5; i++) TransactionPageTest.settle();
        // After the amount is changed to 11, cancelling the exchange dialog must leave four rows
        // and the dollar balance at 12.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TransactionPageTest.settle();
        assertEquals(4, count());
        assertEquals(12, ProviderTest.balance(cr, dollars), 1e-4);

        // delete from the edit screen's menu
        e = Robolectric.buildActivity(TransactionEdit2Activity.class, tapRow(edited)).setup().get();
        TransactionPageTest.settle();
        // The delete item goes to onOptionsItemSelected as a RoboMenuItem, and the latest dialog,
        // the confirmation, is accepted.
        e.onOptionsItemSelected(new RoboMenuItem(R.id.menu_transaction_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TransactionPageTest.settle();
        // Deleting the 20 expense drops the count to 3, empties food and returns 20 to the wallet:
        // 90 + 20 = 110.
        assertEquals(3, count());
        assertEquals(0, ProviderTest.balance(cr, food), 1e-4);
        assertEquals(110, ProviderTest.balance(cr, wallet), 1e-4);
    }

    @Test
    public void oldEditKeepsOriginalOnZeroAmountAndReplacesIt() {
        // With this key present but empty, a tap opens TransactionEditActivity;
        // editAndDeleteFromListRow, without the key, gets TransactionEdit2Activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("key_developer_features", new HashSet<String>()).commit();
        Intent edit = tapRow(lunch);
        assertEquals(TransactionEditActivity.class.getName(), edit.getComponent().getClassName());
        TransactionEditActivity e = Robolectric.buildActivity(TransactionEditActivity.class, edit).setup().get();
        TransactionPageTest.settle();
        EditText amount = (EditText) e.findViewById(R.id.transaction_transfer_amount);
        amount.setText("0");
        e.findViewById(R.id.transaction_editor_save).performClick();
        TransactionPageTest.settle();
        // Saving a zero amount keeps 3 rows and food at 12.5, so the original survives.
        assertEquals(3, count());
        assertEquals(12.5, ProviderTest.balance(cr, food), 1e-4);

        amount.setText("20");
        e.findViewById(R.id.transaction_editor_save).performClick();
        TransactionPageTest.settle();
        // Saving 20 on the same screen still leaves 3 rows, food at 20 and the wallet at 100 − 20
        // − 30 + 50 = 100.
        assertEquals(3, count());
        assertEquals(20, ProviderTest.balance(cr, food), 1e-4);
        assertEquals(100, ProviderTest.balance(cr, wallet), 1e-4);
    }

    @Test
    public void detailedSearchOpensFilteredList() {
        DetailedTransactionSearchActivity d = Robolectric.buildActivity(DetailedTransactionSearchActivity.class).setup().get();
        TransactionPageTest.settle();
        // accountSpinner is read as a field of the activity; with the wallet and the text lunch,
        // the list must hold only the lunch row, checked by its id.
        TransactionPageTest.select(d.accountSpinner, wallet);
        ((TextView) d.findViewById(R.id.dts_freetext)).setText("lunch");
        d.findViewById(R.id.dts_search).performClick();
        Intent list = shadowOf(d).getNextStartedActivity();
        // The started intent carries the chosen account as a serializable Account, whose id must
        // be the wallet.
        assertEquals(wallet, (long) ((Account) list.getSerializableExtra("SELECTED_ACCOUNT")).getId());
        TransactionListViewActivity a = open(list);
        assertEquals(1, list(a).getAdapter().getCount());
        assertEquals(ContentUris.parseId(lunch), list(a).getAdapter().getItemId(0));

        // a date that does not parse keeps the form open
        ((TextView) d.findViewById(R.id.dts_date_to)).setText("soon");
        d.findViewById(R.id.dts_search).performClick();
        // The first search's intent was already taken from the queue by getNextStartedActivity, so
        // null here means the second click started nothing.
        assertEquals(null, shadowOf(d).getNextStartedActivity());
    }
}
