/*
 * Robolectric tests that drive the account screens the way a user would: they seed accounts and
 * transactions through ProviderTest and the content provider, open activities, type and click, and
 * then assert on the views and on the rows read back. The static helpers share the work. settle
 * drains the main looper and gives background loaders real time, open builds an activity and
 * settles, and mainOnAccounts writes the preferences before MainActivity is created, because the
 * preview flags it reads are taken from them. read and readByName return null for a missing
 * account, which is how the tests check deletions.
 */
package com.dalvenia.money;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.dalvenia.money.activity.account2.AccountCreateActivity;
import com.dalvenia.money.activity.account2.AccountEdit2Activity;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.provider.MoneyContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs, each driven through its screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /** Lets the loaders' background threads and the main looper finish their work. */
    static void settle() {
        // Each of the 15 rounds advances the main looper's clock by 200 ms and then sleeps 20 ms
        // of real time, so background threads can finish and post results that the next round
        // runs; in total that is 3 s of looper time and about 300 ms of waiting.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so that every helper that settles needs no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start, post-create, resume and visible, so its
        // views and loaders exist before settle lets the loaders finish.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** The main screen on the accounts tab, installed, with the given preview flags. */
    static MainActivity mainOnAccounts(String... flags) {
        // commit() writes synchronously, so MainActivity sees these values when it is created;
        // with no flags the set is empty and no preview feature is on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("app_installed", true).putBoolean("eula_accepted", true)
                .putStringSet("key_developer_features", new HashSet<>(Arrays.asList(flags))).commit();
        MainActivity main = open(MainActivity.class, null);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(MainActivity.FRAME_POSITION_ACCOUNTS);
        settle();
        return main;
    }

    static Account read(ContentResolver cr, long id) {
        Cursor c = cr.query(ContentUris.withAppendedId(MoneyContentProvider.URI_ACCOUNT, id), null, null, null, null);
        // null when no row matches the id; the delete tests rely on this.
        Account a = c.moveToFirst() ? MoneyContentProvider.AccountBuilder.build(c) : null;
        c.close();
        return a;
    }

    static Account readByName(ContentResolver cr, String name) {
        // If several accounts share the name, only the first row returned is built.
        Cursor c = cr.query(MoneyContentProvider.URI_ACCOUNT, null, "name = ?", new String[]{name}, null);
        Account a = c.moveToFirst() ? MoneyContentProvider.AccountBuilder.build(c) : null;
        c.close();
        return a;
    }

    static Intent withAccount(Class<?> cls, Account account) {
        // SELECTED_ACCOUNT is the extra the account list itself puts on the intents it starts, as
        // checked at the end of the list test.
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("SELECTED_ACCOUNT", account);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * setText fires the field's TextWatchers as typing would, but sends no key events or focus
     * changes.
     */
    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Precondition: a dialog has been shown; otherwise getLatestAlertDialog gives null and the
     * click throws.
     */
    static void confirmDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void accountListGroupsByTypeAndOpensViewOrEditor() {
        ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        ProviderTest.insertAccount(cr, new Account("Cash", 20f, "EUR", false));
        ProviderTest.insertAccount(cr, new Account("Visa", 200f, "EUR", 1000f, 5));
        ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 2));
        MainActivity main = mainOnAccounts();

        ListView list = (ListView) main.findViewById(R.id.fragment_account_list);
        // Counts the rows laid out, which is all four here.
        assertEquals(4, list.getChildCount());
        String[] expected = {"Credit card|Visa|-800.00 EUR", "Debit account|Cash|20.00 EUR", "|Wallet|100.00 EUR", "Expense|Food|"};
        for (int i = 0; i < expected.length; i++) {
            TextView separator = (TextView) list.getChildAt(i).findViewById(R.id.account_listitem_separator);
            String header = separator.isShown() ? separator.getText().toString() : "";
            assertEquals(expected[i], header + "|" + ((TextView) list.getChildAt(i).findViewById(R.id.account_listitem_name)).getText()
                    + "|" + ((TextView) list.getChildAt(i).findViewById(R.id.account_listitem_value)).getText());
        }

        // Row 2 is Wallet; a plain click opens the view screen with that account.
        shadowOf(list).performItemClick(2);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("Wallet", ((Account) view.getSerializableExtra("SELECTED_ACCOUNT")).getName());

        // A long press on row 0 (Visa) opens the classic editor, since the v2 flag is not set in
        // this test.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Visa", ((Account) edit.getSerializableExtra("SELECTED_ACCOUNT")).getName());
    }

    @Test
    public void createCreditDebitExpenseAndAssetOnClassicForm() {
        // key_preview_fa is needed so the form offers the financial asset type used last in this
        // test.
        MainActivity main = mainOnAccounts("key_preview_fa");
        shadowOf(main).clickMenuItem(R.id.menu_main_new_account);
        // The menu and the add button both start AccountEditActivity; the menu intent opens the
        // first form and the add button's intent is reused for the others.
        Intent fromMenu = shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.main_add_button).performClick();
        Intent fromFab = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountEditActivity.class.getName(), fromFab.getComponent().getClassName());

        // A bad number is refused: the field shows an error and nothing is stored.
        AccountEditActivity form = open(AccountEditActivity.class, fromMenu);
        // Saving is disabled until a type has been chosen.
        assertFalse(form.findViewById(R.id.account_edit_insert).isEnabled());
        form.findViewById(R.id.account_edit_credit).performClick();
        type(form, R.id.account_edit_name, "Visa");
        // A comma decimal is not accepted; the form keeps its error, stays open and stores
        // nothing, as the next three asserts show.
        type(form, R.id.account_edit_value, "12,5");
        form.findViewById(R.id.account_edit_insert).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.account_edit_value)).getError());
        assertFalse(form.isFinishing());
        assertNull(readByName(cr, "Visa"));

        type(form, R.id.account_edit_value, "250.5");
        type(form, R.id.account_edit_limit, "1000");
        type(form, R.id.account_edit_creditcard_credit_report_day, "5");
        form.findViewById(R.id.account_edit_insert).performClick();
        assertTrue(form.isFinishing());

        form = open(AccountEditActivity.class, fromFab);
        form.findViewById(R.id.account_edit_debit).performClick();
        type(form, R.id.account_edit_name, "Wallet");
        type(form, R.id.account_edit_value, "80");
        ((CheckBox) form.findViewById(R.id.account_edit_negavitve_enabled)).setChecked(true);
        form.findViewById(R.id.account_edit_insert).performClick();

        form = open(AccountEditActivity.class, fromFab);
        form.findViewById(R.id.account_edit_expense).performClick();
        type(form, R.id.account_edit_name, "Food");
        ((SeekBar) form.findViewById(R.id.account_edit_necessity)).setProgress(3);
        form.findViewById(R.id.account_edit_insert).performClick();

        form = open(AccountEditActivity.class, fromFab);
        form.findViewById(R.id.account_edit_fa).performClick();
        type(form, R.id.account_edit_name, "Gold");
        type(form, R.id.account_edit_value, "450");
        type(form, R.id.account_edit_shortcode, "AU");
        // The purchase value (400) is stored apart from the current value taken from the value
        // field (450).
        type(form, R.id.account_edit_purchasevalue, "400");
        form.findViewById(R.id.account_edit_insert).performClick();

        Account visa = readByName(cr, "Visa");
        assertEquals(AccountType.CREDIT, visa.getType());
        // Float values are compared with a 1e-4 tolerance.
        assertEquals(250.5f, visa.getCurrentValue(), 1e-4);
        assertEquals(1000f, visa.getLimit(), 1e-4);
        assertEquals(5, visa.getReportDay());
        Account wallet = readByName(cr, "Wallet");
        assertEquals(AccountType.DEBIT, wallet.getType());
        assertTrue(wallet.isNegativeEnabled());
        Account food = readByName(cr, "Food");
        assertEquals(AccountType.EXPENSE, food.getType());
        assertEquals(3, food.getNecessity());
        Account gold = readByName(cr, "Gold");
        assertEquals(AccountType.FINANCIAL_ASSET, gold.getType());
        assertEquals("AU", gold.getCode());
        assertEquals(400f, gold.getPurchaseValue(), 1e-4);
        assertEquals(450f, gold.getCurrentValue(), 1e-4);
    }

    @Test
    public void editAndDeleteAccountOnClassicAndV2Editor() {
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        long cash = ProviderTest.insertAccount(cr, new Account("Cash", 20f, "EUR", false));

        // Renaming in the classic editor keeps the value at 100.
        AccountEditActivity classic = open(AccountEditActivity.class, withAccount(AccountEditActivity.class, read(cr, wallet)));
        type(classic, R.id.account_edit_name, "Purse");
        classic.findViewById(R.id.account_edit_update).performClick();
        assertEquals("Purse", read(cr, wallet).getName());
        assertEquals(100f, read(cr, wallet).getCurrentValue(), 1e-4);
        classic = open(AccountEditActivity.class, withAccount(AccountEditActivity.class, read(cr, wallet)));
        // Deleting asks for confirmation first, and only the positive button removes the row.
        shadowOf(classic).clickMenuItem(R.id.account_menu_delete);
        confirmDialog();
        assertNull(read(cr, wallet));

        // With the v2 flag a long press on the list opens the v2 editor.
        MainActivity main = mainOnAccounts("key_preview_accounteditv2");
        ListView list = (ListView) main.findViewById(R.id.fragment_account_list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountEdit2Activity.class.getName(), intent.getComponent().getClassName());
        AccountEdit2Activity v2 = open(AccountEdit2Activity.class, intent);
        type(v2, R.id.account_edit_name, "Pocket");
        v2.findViewById(R.id.account_edit_update).performClick();
        assertEquals("Pocket", read(cr, cash).getName());
        v2 = open(AccountEdit2Activity.class, withAccount(AccountEdit2Activity.class, read(cr, cash)));
        shadowOf(v2).clickMenuItem(R.id.account_menu_delete);
        confirmDialog();
        assertNull(read(cr, cash));
    }

    @Test
    public void createAccountWithV2WizardBehindPremiumGate() {
        MainActivity main = mainOnAccounts("key_preview_fa", "key_preview_accounteditv2");
        main.findViewById(R.id.main_add_button).performClick();
        AccountCreateActivity wizard = open(AccountCreateActivity.class, shadowOf(main).getNextStartedActivity());
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.container);

        // A financial asset needs premium, which the billing stand-in does not report.
        wizard.findViewById(R.id.account_edit_fa).performClick();
        // Inside the wizard this button moves to the next page; for a financial asset without a
        // reported purchase it stays on page 0 and shows the premium dialog.
        wizard.findViewById(R.id.main_add_button).performClick();
        settle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        wizard.findViewById(R.id.account_edit_credit).performClick();
        wizard.findViewById(R.id.main_add_button).performClick();
        settle();
        // A credit type passes the check and moves to page 1.
        assertEquals(1, pager.getCurrentItem());
        type(wizard, R.id.account_edit_name, "Visa");
        type(wizard, R.id.account_edit_limit, "1500");
        // The third press saves and closes the wizard.
        wizard.findViewById(R.id.main_add_button).performClick();
        assertTrue(wizard.isFinishing());
        Account visa = readByName(cr, "Visa");
        assertEquals(AccountType.CREDIT, visa.getType());
        assertEquals(1500f, visa.getLimit(), 1e-4);
    }

    @Test
    public void viewAccountShowsFiguresAndChartPerType() {
        // A card with value 200 and limit 1000, as in the list test.
        long visa = ProviderTest.insertAccount(cr, new Account("Visa", 200f, "EUR", 1000f, 1));
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        long food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 2));
        long gold = ProviderTest.insertAccount(cr, new Account("Gold", 500f, "EUR", "AU", new Date(), 400f));
        Account salaryAccount = new Account("Salary", 0f, "EUR", false);
        salaryAccount.setType(AccountType.INCOME_CATEGORY);
        long salary = ProviderTest.insertAccount(cr, salaryAccount);
        // Two wallet expenses of 12.5 and 0.25, one card expense of 7.25 and a salary income of 30
        // into the wallet give the figures asserted below.
        insert(ProviderTest.transaction((int) wallet, food, 12.5));
        insert(ProviderTest.transaction((int) wallet, food, 0.25));
        insert(ProviderTest.transaction((int) visa, food, 7.25));
        insert(ProviderTest.transaction((int) salary, wallet, 30));

        Activity view = open(AccountViewActivity.class, withAccount(AccountViewActivity.class, read(cr, visa)));
        assertEquals("Visa", view.getTitle().toString());
        // 200 − 1000 − 7.25 = −807.25.
        assertEquals("-807.25", text(view, R.id.accountview_credit_current_value));
        assertEquals("7.25", text(view, R.id.accountview_credit_expense_last30days));
        // The single card expense gives one point on the card chart.
        assertEquals(1, plotted(view, R.id.accountview_credit_chart, "Expenses").size());

        view = open(AccountViewActivity.class, withAccount(AccountViewActivity.class, read(cr, wallet)));
        // 100 − 12.5 − 0.25 + 30 = 117.25; this month the expense is 12.75, the income 30 and the
        // balance 30 − 12.75 = 17.25.
        assertEquals("117.25", text(view, R.id.accountview_debit_current_value));
        assertEquals("12.75", text(view, R.id.accountview_debit_expense_thismonth));
        assertEquals("30.00", text(view, R.id.accountview_debit_income_thismonth));
        assertEquals("17.25", text(view, R.id.accountview_debit_balance_thismonth));
        // The running balance ends at the account's value.
        XYSeries balance = plotted(view, R.id.accountview_debit_chart, "Expenses");
        assertEquals(117.25, balance.getY(balance.size() - 1).doubleValue(), 1e-4);

        view = open(AccountViewActivity.class, withAccount(AccountViewActivity.class, read(cr, food)));
        // The food expenses 12.5 + 0.25 + 7.25 add up to 20.00 across both paying accounts.
        assertEquals("20.00", text(view, R.id.accountview_expense_last30days));
        // Today's bar sums the day's amounts, cents included.
        XYSeries bars = plotted(view, R.id.accountview_expense_chart, "Expenses");
        assertEquals(20.0, bars.getY(bars.size() - 1).doubleValue(), 1e-4);

        view = open(AccountViewActivity.class, withAccount(AccountViewActivity.class, read(cr, gold)));
        assertTrue(view.findViewById(R.id.accountview_fa_chart).isShown());

        view = open(AccountViewActivity.class, withAccount(AccountViewActivity.class, read(cr, salary)));
        // The one salary transfer of 30 fills the current value, this month and last year alike.
        assertEquals("30.00", text(view, R.id.accountview_incomecategory_current_value));
        assertEquals("30.00", text(view, R.id.accountview_incomecategory_income_thismonth));
        assertEquals("30.00", text(view, R.id.accountview_incomecategory_income_lastyear));
    }

    /**
     * Finds a series by its title, and fails the test with that title when the chart has none.
     */
    static XYSeries plotted(Activity view, int plotId, String title) {
        for (XYSeries s : ((XYPlot) view.findViewById(plotId)).getSeriesSet()) {
            if (title.equals(s.getTitle()))
                return s;
        }
        throw new AssertionError("no series " + title);
    }

    private void insert(Transaction t) {
        // TransactionBuilder.build turns the entity into the values the provider inserts.
        cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(t));
    }

    @Test
    public void addInterestToCreditAccount() {
        long visa = ProviderTest.insertAccount(cr, new Account("Visa", 200f, "EUR", 1000f, 1));
        Activity view = open(AccountViewActivity.class, withAccount(AccountViewActivity.class, read(cr, visa)));
        view.findViewById(R.id.accountview_credit_addinterest).performClick();
        Activity interest = open(AddInterestActivity.class, shadowOf(view).getNextStartedActivity());
        // an empty amount is refused and the screen stays open
        interest.findViewById(R.id.transaction_add_interest_save).performClick();
        assertFalse(interest.isFinishing());
        type(interest, R.id.transaction_transfer_amount, "15");
        interest.findViewById(R.id.transaction_add_interest_save).performClick();
        assertTrue(interest.isFinishing());

        Cursor c = cr.query(MoneyContentProvider.URI_TRANSACTION, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The interest has no source account, so its fromid column is null.
        assertTrue(c.isNull(c.getColumnIndex("fromid")));
        Transaction t = MoneyContentProvider.TransactionBuilder.build(c);
        c.close();
        assertEquals(visa, (long) t.getToId());
        assertEquals(-15.0, t.getAmount(), 1e-9);
        // The interest is stored as −15 into the card, so its balance goes from 200 to 185.
        assertEquals(185.0, ProviderTest.balance(cr, visa), 1e-4);
    }

    @Test
    public void transferToStartSavingCreatesFinancialAsset() {
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        // Both flags are needed: the new transfer screen and the financial asset type.
        MainActivity main = mainOnAccounts("key_preview_fa", "key_preview_newtransfer");
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(MainActivity.FRAME_POSITION_TRANSACTION);
        settle();
        main.findViewById(R.id.transfer_mode_transfer).performClick();
        settle();
        Spinner to = (Spinner) main.findViewById(R.id.transaction_transfer_to);
        // The last entry of the destination list starts the new-asset flow once the transfer is
        // saved.
        to.setSelection(to.getCount() - 1);
        settle();
        type(main, R.id.transaction_transfer_amount, "40");
        // Saving the 40 transfer opens AccountCreateFaActivity instead of storing it at once.
        main.findViewById(R.id.transaction_save).performClick();
        settle();

        Activity create = open(AccountCreateFaActivity.class, shadowOf(main).getNextStartedActivity());
        type(create, R.id.account_edit_name, "Gold");
        create.findViewById(R.id.account_create_fa_create).performClick();
        assertTrue(create.isFinishing());

        Account gold = readByName(cr, "Gold");
        assertEquals(AccountType.FINANCIAL_ASSET, gold.getType());
        // The new asset's purchase value and balance both take the transfer's 40, and the wallet
        // drops from 100 to 60.
        assertEquals(40f, gold.getPurchaseValue(), 1e-4);
        assertEquals(40.0, ProviderTest.balance(cr, gold.getId()), 1e-4);
        assertEquals(60.0, ProviderTest.balance(cr, wallet), 1e-4);
    }
}
