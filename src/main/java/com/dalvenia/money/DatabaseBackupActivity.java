/*
 * Lets the user copy the app's database file to a named backup in a chosen folder, copy a backup
 * back over the database, delete backups, or delete the database itself. onCreate binds the views,
 * resolves the database path, checks external storage and lists the internal files folder. After
 * that, the radio group switches the listed folder between that folder and one on external
 * storage. workingFilePath and fileNames are the shared state: the listing methods set both, and
 * the backup, restore and delete handlers build their paths from workingFilePath plus the name in
 * fileNameText. Restoring a backup, or deleting a file that exists, relaunches the app and ends
 * the process.
 */
package com.dalvenia.money;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvenia.lib.utils.FileUtils;
import com.dalvenia.lib.utils.PermissionUtils;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.provider.MoneyContentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class DatabaseBackupActivity extends ActivityBase {

    private static final String LOGTAG = DatabaseBackupActivity.class.getSimpleName();

    private TextView fileNameText;
    private ListView filesListView;
    private RadioGroup savingTargetRadios;
    private RadioButton savingInternalRadio;
    private RadioButton savingExternalRadio;
    private Button backupButton;
    private Button restoreButton;

    /**
     * Set only by checkExternalStorage. externalStorageAvailable decides whether the external
     * radio stays enabled.
     */
    private boolean externalStorageAvailable = false;
    private boolean externalStorageWriteable = false;
    /**
     * Stays null unless storage is mounted, read-write or read-only. setupExternalStorageContent
     * builds a File from it.
     */
    private String externalBackupPath;
    private String internalDatabaseFilePath;
    /**
     * fileNames is the adapter's backing list, so it is cleared and refilled in place and then
     * followed by notifyDataSetChanged. Assigning a new list object would not reach the adapter.
     */
    private ArrayList<String> fileNames;
    private ArrayAdapter<String> adapter;
    /**
     * The folder currently listed and used for every backup, restore and delete path. It is set by
     * the listing methods and stays null until setupInternalStorageContent runs at the end of
     * onCreate.
     */
    private File workingFilePath;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database_backup);

        // Views must be bound before checkExternalStorage runs, because that method enables and
        // disables the buttons.
        setupViews();

        // The path is asked from the context, so the database is found also where the app's
        // data lives elsewhere (other users, the test host).
        internalDatabaseFilePath = getDatabasePath(MoneyContentProvider.getDatabaseName()).getAbsolutePath();

        // When storage is neither mounted nor read-only, the external radio is disabled, so the
        // path that was left null cannot be chosen.
        checkExternalStorage();
        if (!externalStorageAvailable){
            savingExternalRadio.setEnabled(false);
        }

        // The list and adapter must exist before setupInternalStorageContent fills them.
        fileNames = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileNames);
        filesListView.setAdapter(adapter);

        // Lists the internal folder and makes it the working folder, so the buttons have a target
        // before any radio change.
        setupInternalStorageContent();
        setupListeners();
    }

    private void setupViews() {
        fileNameText = (TextView) findViewById(R.id.backuprestore_name);
        filesListView = (ListView) findViewById(R.id.backuprestore_files);
        savingTargetRadios = (RadioGroup) findViewById(R.id.backuprestore_saving_target);
        savingInternalRadio = (RadioButton) findViewById(R.id.backuprestore_radio_internal);
        savingExternalRadio = (RadioButton) findViewById(R.id.backuprestore_radio_external);
        backupButton = (Button) findViewById(R.id.backuprestore_button_backup);
        restoreButton = (Button) findViewById(R.id.backuprestore_button_restore);
    }

    private void setupListeners() {
        // Choosing external first shows a dialog that cannot be cancelled and has only a confirm
        // button. If the permission check reports access already granted, the folder is listed at
        // once; otherwise the listing waits for onRequestPermissionsResult, and workingFilePath
        // stays on the previous folder until then.
        savingTargetRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                switch(checkedId) {
                    case R.id.backuprestore_radio_external:
                        new AlertDialog.Builder(DatabaseBackupActivity.this)
                                .setTitle(R.string.backuprestore_message_phonestorage_title)
                                .setIcon(R.drawable.ic_launcher)
                                .setMessage(R.string.backuprestore_message_phonestorage)
                                .setPositiveButton(R.string.backuprestore_message_phonestorage_confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (PermissionUtils.requestAccessForExternalStorage(DatabaseBackupActivity.this)) {
                                            //already granted
                                            setupExternalStorageContent();
                                        }
                                    }
                                })
                                .setCancelable(false)
                                .create().show();
                        break;
                    case R.id.backuprestore_radio_internal:
                        setupInternalStorageContent();
                        break;
                    default:
                        break;
                }
            }
        });

        filesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                // Rows use android.R.layout.simple_list_item_1, whose root is a TextView, which is
                // why the cast holds. Tapping a row copies its name into the field for a later
                // restore or backup.
                TextView view = (TextView)v;
                fileNameText.setText(view.getText());
            }
        });

        filesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                final int pos = position;

                new AlertDialog.Builder(DatabaseBackupActivity.this)
                        .setTitle(R.string.label_confirm)
                        .setMessage(R.string.backuprestore_delete_confirm)
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The row is read from fileNames when the user confirms, and
                                    // its path is workingFilePath, a slash and the name, e.g. the
                                    // row "march" gives "<folder>/march".
                                    delete(workingFilePath.getAbsolutePath() + "/" + fileNames.get(pos));
                                    fileNames.clear();
                                    fileNames.addAll(Arrays.asList(workingFilePath.list()));
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(DatabaseBackupActivity.this, R.string.backuprestore_delete_successful, Const.TOAST_DURATION).show();
                                } catch (IOException ex) {
                                    Toast.makeText(DatabaseBackupActivity.this, R.string.backuprestore_delete_failed, Const.TOAST_DURATION).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create().show();

                // Consumes the long press, so the item click does not also fill the file name.
                return true;
            }
        });

        backupButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // sanitize file name
                final String fileName = fileNameText.getText().toString().replaceAll("[^\\w\\s]", "_");
                // Every character that is not an ASCII letter, digit, underscore or whitespace
                // became "_", so "my.backup-1" gives "my_backup_1". A "/" also becomes "_", so the
                // name cannot contain a path separator. The cleaned text is written back so the
                // user sees the name that will be used.
                fileNameText.setText(fileName);
                // The replacement never shortens the text, so the field is empty only when nothing
                // was typed, and a name made only of whitespace passes this check.
                if (fileNameText.getText().toString().isEmpty()) {
                    fileNameText.setError(getString(R.string.backuprestore_error_backup_empty));
                } else {
                    new AlertDialog.Builder(DatabaseBackupActivity.this)
                            .setTitle(R.string.backuprestore_confirm_backup)
                            .setMessage(R.string.backuprestore_message_backup)
                            .setIcon(R.drawable.ic_launcher)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The name is read from the field again when the user
                                        // confirms. Afterwards the list is rebuilt from disk so
                                        // the new file appears, and the field is cleared.
                                        backup(workingFilePath.getAbsolutePath() + "/" + fileNameText.getText().toString());
                                        Toast.makeText(DatabaseBackupActivity.this, R.string.backuprestore_backup_successful, Const.TOAST_DURATION).show();
                                        fileNames.clear();
                                        fileNames.addAll(Arrays.asList(workingFilePath.list()));
                                        adapter.notifyDataSetChanged();
                                        fileNameText.setText("");
                                    } catch (IOException ex) {
                                        Toast.makeText(DatabaseBackupActivity.this, R.string.backuprestore_restore_failed, Const.TOAST_DURATION).show();
                                    }
                                }

                            })
                            .setNegativeButton(R.string.no, null)
                            .create().show();
                }
            }
        });

        restoreButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Restore uses the field text as it stands, without the character replacement that
                // backup applies.
                if (fileNameText.getText().toString().isEmpty()) {

                    Toast.makeText(DatabaseBackupActivity.this, R.string.backuprestore_error_restore_empty, Const.TOAST_DURATION).show();
                } else {
                    new AlertDialog.Builder(DatabaseBackupActivity.this)
                            .setTitle(R.string.backuprestore_confirm_restore)
                            .setMessage(R.string.backuprestore_message_restore)
                            .setIcon(R.drawable.ic_launcher)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        restore(workingFilePath.getAbsolutePath() + "/" + fileNameText.getText().toString());
                                        Toast.makeText(DatabaseBackupActivity.this, R.string.backuprestore_restore_successful, Const.TOAST_DURATION).show();
                                        fileNameText.setText("");
                                    } catch (IOException ex) {
                                        Toast.makeText(DatabaseBackupActivity.this, R.string.backuprestore_restore_failed, Const.TOAST_DURATION).show();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .create().show();
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtils receives two callbacks: the first lists the external folder, the second
        // shows a permission-denied message and finishes the activity. super runs first so the
        // base class also receives the result.
        PermissionUtils.handleReadWriteResult(this, requestCode, permissions, grantResults, new Runnable() {
            @Override
            public void run() {
                setupExternalStorageContent();
            }
        }, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DatabaseBackupActivity.this, R.string.request_failed_permission_denied, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_database_backup, menu);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.database_backup_clean:
                // This item deletes the live database file, not a backup, and delete() relaunches
                // the app when that file existed.
                new AlertDialog.Builder(DatabaseBackupActivity.this)
                        .setTitle(R.string.label_confirm)
                        .setMessage(R.string.backuprestore_message_cleandb)
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    delete(internalDatabaseFilePath);
                                    Toast.makeText(DatabaseBackupActivity.this, R.string.backuprestore_clean_successful, Const.TOAST_DURATION).show();
                                    fileNameText.setText("");
                                } catch (IOException ex) {
                                    Toast.makeText(DatabaseBackupActivity.this, R.string.backuprestore_restore_failed, Const.TOAST_DURATION).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create().show();
                return true;
            case android.R.id.home:
                // Navigates to the parent activity declared for this one, within the same task.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Copies the live database file to outFileName, first deleting any file with that name, so an
     * existing backup with the same name is replaced. The database is opened before the target is
     * touched, so a missing database throws FileNotFoundException, an IOException, and the old
     * backup stays in place.
     */
    private void backup(final String outFileName) throws IOException {
        Log.i(LOGTAG, "starting backup to " + outFileName);

        //Open your local db as the input stream
        final String inFileName = internalDatabaseFilePath;
        final InputStream myInput = new FileInputStream(new File(inFileName));

        File dbFile = new File(outFileName);

        if (dbFile.exists()) {
            Log.d(this.getClass().toString(), "Backup is exists, deleting.");
            dbFile.delete();
        }

        //Open the backup file as the output stream
        final OutputStream myOutput = new FileOutputStream(outFileName);

        // copy data between streams
        FileUtils.copyStream(myInput, myOutput);
    }

    /**
     * Overwrites the live database file with the chosen backup, then starts the launcher intent
     * and ends the process with System.exit(0), so the app comes back up in a new process that
     * opens the replaced file. The backup is opened first, so a missing backup throws before the
     * database is deleted.
     */
    private void restore(final String inputFileName) throws IOException{
        Log.i(LOGTAG, "starting restore from " + inputFileName);

        //Open the backup file as the input stream
        final InputStream myInput = new FileInputStream(new File(inputFileName));

        // Path to the app database
        String outFileName = internalDatabaseFilePath; // the path set in onCreate

        File outFile = new File(outFileName);

        if (outFile.exists()) {
            Log.d(this.getClass().toString(), "Database is exists, deleting.");
            outFile.delete();
        }

        //Open the db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        // copy data between streams
        FileUtils.copyStream(myInput, myOutput);

        //restarting app using the simple way of show launcher
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above the launch activity if that activity
        // is already in the task.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);
        System.exit(0);
    }

    /**
     * If a file exists at the given path, this removes it, relaunches the app and ends the process
     * the same way restore does. If no file is there, nothing happens and no exception is thrown.
     */
    private void delete(final String filename) throws IOException{
        File outFile = new File(filename);

        if (outFile.exists()) {
            Log.d(this.getClass().toString(), "Filename " + filename + " exists. Deleting.");
            outFile.delete();
            //restarting app using the simple way of show launcher
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
            System.exit(0);
        }
    }

    /**
     * getFilesDir() returns the app's private files folder, creating it if needed. Its names fill
     * the list, and it becomes the working folder.
     */
    private void setupInternalStorageContent(){
        File filesRoot = getFilesDir();

        Log.i(LOGTAG, "filepath: " + filesRoot.getAbsolutePath());

        fileNames.clear();
        fileNames.addAll(Arrays.asList(filesRoot.list()));
        adapter.notifyDataSetChanged();

        workingFilePath = filesRoot;
    }

    /**
     * Lists externalBackupPath, creating the folder when it is missing. File.list() returns null
     * when the folder is still absent or cannot be read, and in that case the list is left empty
     * instead of failing.
     */
    private void setupExternalStorageContent() {
        File filesRoot = new File(externalBackupPath);

        if (!filesRoot.exists()) {
            createExternalStoragePath(filesRoot);
        }

        Log.i(LOGTAG, "filepath: " + filesRoot.getAbsolutePath());

        fileNames.clear();
        String[] names = filesRoot.list();
        if (names != null) {
            fileNames.addAll(Arrays.asList(names));
        }
        adapter.notifyDataSetChanged();

        workingFilePath = filesRoot;
    }

    private void createExternalStoragePath(File filesRoot) {
        // mkdirs also creates missing parents, e.g. both "backup" and "moneypro" under the storage
        // root.
        filesRoot.mkdirs();
    }

    /**
     * Sets both storage flags and externalBackupPath from Environment's state string.
     */
    private void checkExternalStorage(){
        String state = Environment.getExternalStorageState();
        String path = null;

        // For a storage root "<root>", the backup folder becomes "<root>/backup/moneypro".
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();

            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;

            backupButton.setEnabled(true);
            restoreButton.setEnabled(true);
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            // Read-only media still gets a path, so backups can be listed and restored, but the
            // backup button is disabled because nothing can be written there.
            externalStorageWriteable = false;

            path = Environment.getExternalStorageDirectory().getAbsolutePath();
            backupButton.setEnabled(false);
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = externalStorageWriteable = false;

            backupButton.setEnabled(true);
            restoreButton.setEnabled(true);
        }


        // path is null for every state other than mounted and mounted read-only, and
        // externalBackupPath then stays null.
        if (path!=null) {
            externalBackupPath = path + File.separator + "backup" + File.separator + "moneypro";
        }
    }
}
