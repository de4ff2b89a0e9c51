/*
 * Drives DatabaseBackupActivity through Robolectric: a backup written to a named file in the app's
 * files directory, then a restore, a delete and a wipe, each confirmed in a dialog. Restore,
 * delete and wipe end the process, so restarted() runs the confirming click under guardExit,
 * expects a SecurityException reading "exit 0" in its place, and re-registers the content provider
 * so later queries open the database anew. releaseExit drops any guard a failed test leaves
 * behind.
 */
package com.dalvenia.money;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenia.money.entity.Account;
import com.dalvenia.money.provider.MoneyContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.dalvenia.money.SettingsTest.app;
import static com.dalvenia.money.SettingsTest.button;
import static com.dalvenia.money.SettingsTest.guardExit;
import static com.dalvenia.money.SettingsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backup screen backs the database up, lists, restores and deletes backups, and wipes
 * the database.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

    /**
     * Runs after each test, also when an assertion fails before restarted() removed the guard.
     */
    @After
    public void releaseExit() {
        System.setSecurityManager(null);
    }

    /**
     * Reads all account names through the provider, sorted by the name column; SettingsDebugTest
     * uses it too.
     */
    static List<String> accountNames() {
        List<String> names = new ArrayList<>();
        Cursor c = app().getContentResolver().query(MoneyContentProvider.URI_ACCOUNT, null, null, null, "name");
        while (c.moveToNext()) {
            names.add(MoneyContentProvider.AccountBuilder.build(c).getName());
        }
        c.close();
        return names;
    }

    /** The app ends its process after a restore; the next start opens the database anew. */
    static void restarted(Runnable click) {
        guardExit();
        try {
            click.run();
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        }
        System.setSecurityManager(null);
        // A new provider instance for the app's authority, so the next query reads the restored or
        // wiped file instead of an already open database.
        Robolectric.setupContentProvider(MoneyContentProvider.class, "com.dalvenia.money.provider");
    }

    @Test
    public void backupRestoreDeleteAndWipe() {
        ContentResolver cr = app().getContentResolver();
        ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        final DatabaseBackupActivity screen = Robolectric.setupActivity(DatabaseBackupActivity.class);
        final TextView name = (TextView) screen.findViewById(R.id.backuprestore_name);
        final ListView files = (ListView) screen.findViewById(R.id.backuprestore_files);

        name.setText("monday");
        screen.findViewById(R.id.backuprestore_button_backup).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // The backup file is named after the typed text and must have content.
        assertTrue(new File(screen.getFilesDir(), "monday").length() > 0);
        assertEquals(1, files.getAdapter().getCount());
        assertEquals("monday", files.getAdapter().getItem(0));

        // Added after the backup, so a working restore removes it again and leaves only Wallet.
        ProviderTest.insertAccount(cr, new Account("Later", 5f, "EUR", false));
        // Tapping a listed backup copies its name into the name field, which the restore button
        // then uses.
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        assertEquals("monday", name.getText().toString());
        screen.findViewById(R.id.backuprestore_button_restore).performClick();
        restarted(() -> button(DialogInterface.BUTTON_POSITIVE));
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("[Wallet]", accountNames().toString());

        // A long click on the only entry asks whether to delete it; idle() lets the dialog appear
        // before its button is pressed.
        files.getOnItemLongClickListener().onItemLongClick(files, null, 0, 0);
        idle();
        restarted(() -> button(DialogInterface.BUTTON_POSITIVE));
        assertFalse(new File(screen.getFilesDir(), "monday").exists());

        shadowOf(screen).clickMenuItem(R.id.database_backup_clean);
        idle();
        restarted(() -> button(DialogInterface.BUTTON_POSITIVE));
        assertEquals("[]", accountNames().toString());
    }
}
