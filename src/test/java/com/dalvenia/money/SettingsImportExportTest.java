/*
 * Robolectric tests that drive ImportExportActivity through its widgets, much as a user would. One
 * test exports a binary backup by email and imports it back, and another feeds the binary import a
 * broken file and then one holding a foreign class. The other two save a CSV report for a date
 * range to external storage, and import an EasyMoney CSV file. screen() grants storage before the
 * activity is built, and importFile answers the file picker with a local file. The preference,
 * looper and polling helpers come from SettingsTest, and the account list comes from
 * SettingsBackupTest. Work that runs in the background is awaited by polling with waitUntil.
 */
package com.dalvenia.money;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.activity.importexport.BinaryTransferV1;
import com.dalvenia.money.activity.importexport.ImportExportActivity;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.provider.MoneyContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import static com.dalvenia.money.SettingsBackupTest.accountNames;
import static com.dalvenia.money.SettingsTest.app;
import static com.dalvenia.money.SettingsTest.idle;
import static com.dalvenia.money.SettingsTest.prefs;
import static com.dalvenia.money.SettingsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The import/export screen exports the binary backup and the CSV report, and imports the
 * binary backup and an EasyMoney CSV file.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsImportExportTest {

    /**
     * The pair that is granted on the application shadow and also reported back to
     * onRequestPermissionsResult as granted.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Granting before the activity is built means it starts with storage already held, unlike the
     * first test, which sees the activity ask for the permission.
     */
    static ImportExportActivity screen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        return Robolectric.setupActivity(ImportExportActivity.class);
    }

    /** The file picker answers with the given file. */
    static void importFile(ImportExportActivity screen, int format, File file) {
        // Import mode is switched on before the file type is chosen; in these tests spinner
        // position 0 is the binary backup and 1 is the EasyMoney CSV.
        screen.findViewById(R.id.importexport_switch_import).performClick();
        ((Spinner) screen.findViewById(R.id.importexport_filetype)).setSelection(format);
        screen.findViewById(R.id.importexport_import).performClick();
        // This consumes the queued request; the started intent wraps the real GET_CONTENT picker
        // in its EXTRA_INTENT.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void binaryBackupExportedByEmailImportsBack() throws Exception {
        // The state to be backed up is one Wallet account and a first day of month of 15.
        ContentResolver cr = app().getContentResolver();
        ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        prefs().edit().putString("first_day_of_month", "15").commit();

        // The storage permission is asked first; once granted the screen stays.
        final ImportExportActivity screen = Robolectric.setupActivity(ImportExportActivity.class);
        // Without a grant beforehand, building the screen makes it request storage, and index 1 of
        // that request is the write permission.
        assertTrue(shadowOf(screen).getLastRequestedPermission().requestedPermissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Both grants are reported, and the screen must stay open afterwards.
        screen.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(screen.isFinishing());

        ((Spinner) screen.findViewById(R.id.importexport_target)).setSelection(0);
        // Target position 0 is the one that ends in an ACTION_SEND mail intent, as checked below.
        screen.findViewById(R.id.importexport_export).performClick();
        // The permission request may be queued before the chooser; it is skipped.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null
                && (Intent.ACTION_CHOOSER.equals(shadowOf(screen).peekNextStartedActivityForResult().intent.getAction())
                || shadowOf(screen).getNextStartedActivityForResult() == null));
        // The chooser carries the mail intent, whose EXTRA_STREAM points at the exported backup
        // file.
        Intent email = shadowOf(screen).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        File backup = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // These changes are made after the export, and the import must undo them: the Later
        // account goes away and the day returns to 15.
        ProviderTest.insertAccount(cr, new Account("Later", 5f, "EUR", false));
        prefs().edit().putString("first_day_of_month", "3").commit();
        importFile(screen, 0, backup);
        // The preferences come back first, then the database.
        waitUntil(() -> "15".equals(prefs().getString("first_day_of_month", null))
                && "[Wallet]".equals(accountNames().toString()));
    }

    @Test
    public void binaryImportOfBrokenFileReportsFailure() throws Exception {
        // Plain text bytes that the binary reader cannot parse.
        File broken = new File(app().getCacheDir(), "broken.bin");
        Files.write(broken.toPath(), "not a backup".getBytes(StandardCharsets.UTF_8));
        ImportExportActivity screen = screen();
        importFile(screen, 0, broken);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The import failed"));

        // A backup may hold only its own classes; a date among the preferences is refused on
        // reading and the preferences stay as they were.
        prefs().edit().putString("first_day_of_month", "3").commit();
        // The test builds a transfer object with a Date as a preference value and an empty
        // database.
        BinaryTransferV1 foreign = new BinaryTransferV1();
        foreign.preferences = new HashMap<>(Collections.singletonMap("first_day_of_month", new Date()));
        foreign.database = new byte[0];
        File dated = new File(app().getCacheDir(), "dated.bin");
        // A long 1 comes first, then the transfer object; the only thing under test is the Date
        // inside the preferences map.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(dated))) {
            oos.writeLong(1L);
            oos.writeObject(foreign);
        }
        // Without this reset, the failure toast from the first import would satisfy the wait at
        // once.
        ShadowToast.reset();
        importFile(screen, 0, dated);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure message names the class that was refused.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("java.util.Date"));
        // The refused import leaves the earlier value of 3 in place.
        assertEquals("3", prefs().getString("first_day_of_month", null));
    }

    /**
     * Inserts a transaction at an exact time in milliseconds, with its destination currency and
     * destination value set, through the content provider.
     */
    private static void transaction(Integer from, long to, double amount, String dstCurrency, double dstValue, long time) {
        Transaction t = ProviderTest.transaction(from, to, amount);
        t.setDstCurrency(dstCurrency);
        t.setValueInDstCurr(dstValue);
        t.setTime(new Date(time));
        app().getContentResolver().insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(t));
    }

    @Test
    public void csvReportOfDateRangeSavedToStorage() throws Exception {
        ContentResolver cr = app().getContentResolver();
        // The default currency is set to EUR, and the account values in the report are checked
        // below in EUR.
        prefs().edit().putString("default_currency", "EUR").commit();
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        long food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));
        long dollars = ProviderTest.insertAccount(cr, new Account("Dollars", 0f, "USD", false));
        Account salaryAccount = new Account("Salary", 0f, "EUR", 0);
        salaryAccount.setType(AccountType.INCOME_CATEGORY);
        long salary = ProviderTest.insertAccount(cr, salaryAccount);
        long now = System.currentTimeMillis();
        // The transactions are 10, 3, 2 and 1 days old, and the report starts 5 days back, so only
        // the last three are rows of the report.
        transaction((int) wallet, food, 7, "EUR", 7, now - 10 * 86400000L);
        transaction((int) wallet, food, 12.5, "EUR", 12.5, now - 3 * 86400000L);
        transaction((int) salary, wallet, 1000, "EUR", 1000, now - 2 * 86400000L);
        // The wallet pays 100 EUR into the USD account, which receives 125 USD.
        transaction((int) wallet, dollars, 100, "USD", 125, now - 86400000L);

        // Mode position 1 with target position 2 writes the report as a file into the export
        // folder checked below.
        final ImportExportActivity screen = screen();
        ((Spinner) screen.findViewById(R.id.importexport_mode)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.importexport_target)).setSelection(2);
        ((TextView) screen.findViewById(R.id.importexport_date_from)).setText(StringUtils.formatDate(new Date(now - 5 * 86400000L)));
        screen.findViewById(R.id.importexport_export).performClick();
        final File folder = new File(Environment.getExternalStorageDirectory(), "export");
        // The export is awaited until exactly one file exists, since the folder is read right
        // after.
        waitUntil(() -> folder.list() != null && folder.list().length == 1);

        List<String> lines = Files.readAllLines(folder.listFiles()[0].toPath(), StandardCharsets.UTF_8);
        // The first line begins with a UTF-8 byte order mark, followed by the format name and
        // version.
        assertEquals("\ufeffAZVM csv version;1", lines.get(0));
        // Three report rows at indexes 2 to 4 and the account header at index 5 leave four lines
        // after it, one per inserted account.
        assertEquals(10, lines.size());
        // Amounts are written with two decimals, and "lunch" is the comment that
        // ProviderTest.transaction gives.
        assertTrue(lines.get(2), lines.get(2).matches("E;[-0-9 :]+;\"Wallet\";\"Food\";EUR;12.50;\"lunch\";"));
        assertTrue(lines.get(3), lines.get(3).startsWith("I;") && lines.get(3).contains("\"Salary\";\"Wallet\""));
        // A transfer between currencies ends with the destination currency and the destination
        // value.
        assertTrue(lines.get(4), lines.get(4).endsWith("\"Wallet\";\"Dollars\";EUR;100.00;\"lunch\";;;USD;125.00"));
        assertEquals("Type code;Name;Currency;Value;Limit", lines.get(5));
        // The balance counts every transaction, not only those in range: 100 − 7 − 12.5 + 1000 −
        // 100 = 980.50.
        assertTrue(lines.contains("DEBIT;Wallet;EUR;980.50;"));
    }

    @Test
    public void easyMoneyCsvImportCreatesWalletPayeesAndTransactions() throws Exception {
        File csv = new File(app().getCacheDir(), "easymoney.csv");
        // The second row has a payee with a comma inside quotes and a numeric month, "02 12 2026",
        // while the other rows spell the month out.
        Files.write(csv.toPath(), ("Payee,Category,Amount,Status,Date,Remarks\n"
                + "Employer,Salary,1500.00,R,01 Dec 2026,\n"
                + "\"Shop, Main St\",Food,-25.50,R,02 12 2026,milk\n"
                + "\"Shop, Main St\",Food,-4.50,R,03 Dec 2026,\n"
                + "Cinema,Fun,-12,R,04 Dec 2026,\n").getBytes(StandardCharsets.UTF_8));
        final ImportExportActivity screen = screen();
        importFile(screen, 1, csv);
        final TextView info = (TextView) screen.findViewById(R.id.importexport_progress_info);
        // Success is read from the progress text once the import finishes in the background.
        waitUntil(() -> screen.getString(R.string.importexport_import_finish_success).equals(info.getText().toString()));

        ContentResolver cr = app().getContentResolver();
        // Payees become accounts next to a created wallet, while the income payee Employer does
        // not become an account.
        assertEquals("[Cinema, Shop, Main St, wallet]", accountNames().toString());
        // Sorting by name in SQLite's default binary order puts the lowercase "wallet" after
        // Cinema and "Shop, Main St".
        android.database.Cursor c = cr.query(MoneyContentProvider.URI_ACCOUNT, null, null, null, "name");
        double[] values = new double[3];
        // The array has room for exactly the three accounts asserted above.
        for (int i = 0; c.moveToNext(); i++) {
            values[i] = MoneyContentProvider.AccountBuilder.build(c).getCurrentValue();
        }
        c.close();
        assertEquals(12, values[0], 1e-3);
        // The two shop rows add up: 25.50 + 4.50 = 30.
        assertEquals(30, values[1], 1e-3);
        // The wallet total is 1500 − 25.50 − 4.50 − 12 = 1458, so the row with the numeric date
        // was imported as well.
        assertEquals(1458, values[2], 1e-3);
        // The income row has no source account, and the payee name is kept as its comment.
        c = cr.query(MoneyContentProvider.URI_TRANSACTION, null, "fromid is null", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Employer", MoneyContentProvider.TransactionBuilder.build(c).getComment());
        c.close();
        assertNotEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
