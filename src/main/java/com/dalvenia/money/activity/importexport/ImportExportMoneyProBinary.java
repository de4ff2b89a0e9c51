/*
 * Runs a backup import or export off the UI thread. Export gathers every default shared
 * preference, the database version and the raw database file bytes into one BinaryTransferV1,
 * then, on the UI thread, writes a long 1 and that serialized object to a temp file and hands the
 * file to onPostExport. Import reads that layout back from a content Uri, allowing only the listed
 * classes, replaces all default preferences and overwrites the database file. Callers pick the
 * mode with setUri or toExportMode before execute, and progress reaches the notifiable as
 * (position, length) pairs.
 */
package com.dalvenia.money.activity.importexport;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dalvenia.lib.utils.FileUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Takes no parameters and publishes Integer pairs of (step, total steps). It returns null on
 * success, or the text of the IOException that stopped the work, which onPostExecute reads.
 */
class ImportExportMoneyProBinary extends AsyncTask<Void, Integer, String> {

    private static final String LOGTAG = "IEXBinary";
    public static final int MODE_IMPORT = 0;
    public static final int MODE_EXPORT = 1;
    /** The classes a backup is made of: the transfer object, the preference map and its values. */
    private static final List<String> BACKUP_CLASSES = Arrays.asList(BinaryTransferV1.class.getName(), "[B",
            "java.util.HashMap", "java.util.HashSet", "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Boolean");
    private final String databaseFilePath;
    private final AsyncNotifiable notifiable;
    private BinaryTransferV1 transferObjectV1;
    /**
     * Starts at 0, which is MODE_IMPORT, until toExportMode is called.
     */
    private int mode;
    private Uri uri;
    /**
     * Start time set at the beginning of doImport or doExport. The post steps use it to log the
     * elapsed milliseconds.
     */
    private long time;

    public ImportExportMoneyProBinary(ImportExportActivity context) {
        this.notifiable = context;
        // The path is asked from the context, so the database is found also where the app's
        // data lives elsewhere (other users, the test host).
        this.databaseFilePath = notifiable.getActivity().getDatabasePath(MoneyContentProvider.getDatabaseName()).getAbsolutePath();
    }

    /**
     * Switches to import mode and sets the source; it returns this so it can be chained before
     * execute.
     */
    public ImportExportMoneyProBinary setUri(Uri mUri) {
        this.mode = MODE_IMPORT;
        this.uri = mUri;
        return this;
    }

    public ImportExportMoneyProBinary toExportMode() {
        this.mode = MODE_EXPORT;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            if (mode == MODE_IMPORT) {
                doImport();
            } else {
                doExport();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The failure is handed on, so a failed import is not reported as done.
            return e.toString();
        }
        return null;
    }

    private void doImport() throws IOException {
        time = System.currentTimeMillis();

        // An import reports steps 0 to 5 out of 5, while an export reports 0 to 3 out of 3.
        publishProgress(0, 5);

        InputStream is = notifiable.getActivity().getContentResolver().openInputStream(uri);
        Long version;
        Object o = null;
        try {
            // Every class descriptor in the stream is checked against BACKUP_CLASSES before it is
            // loaded. Any other class fails with InvalidClassException, an IOException, which
            // reaches doInBackground and becomes the result string.
            ObjectInputStream ois = new ObjectInputStream(is) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!BACKUP_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not part of a backup");
                    }
                    return super.resolveClass(desc);
                }
            };
            // Reads the leading long that doPostExport writes as 1L. Here it is only logged, not
            // checked.
            version = ois.readLong();
            publishProgress(1, 5);
            o = ois.readObject();
            transferObjectV1 = (BinaryTransferV1) o;
            ois.close();
        } catch (ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            Log.e(LOGTAG, "Failed to cast " + (o != null ? o.getClass() : "null") + " to " + BinaryTransferV1.class);
            throw new IOException(e); // the failure is reported, not taken as success
        } finally {
            is.close();
        }
        publishProgress(2, 5);


        // The stored database version is only logged; the bytes are written back whatever it is.
        int DBVERSION = transferObjectV1.dbVersion;

        Log.i(LOGTAG, "Import file version: " + version);
        Log.i(LOGTAG, "Import db version: " + DBVERSION);
        Log.i(LOGTAG, "Data: " + transferObjectV1);

        publishProgress(3, 5);
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(notifiable.getActivity()).edit();
        // Clearing first removes preferences that are absent from the backup. The clear and every
        // put take effect together at commit.
        editor.clear();
        for (String key : transferObjectV1.preferences.keySet()) {
            Object value = transferObjectV1.preferences.get(key);
            Log.d(LOGTAG, "Storing " + key + " value: " + value);
            // Each value is stored with the put method matching its runtime type. A Set is handed
            // to putStringSet as a Set of Strings.
            if (value instanceof Boolean) {
                Log.d(LOGTAG, "... as bool");
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                Log.d(LOGTAG, "... as int");
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                Log.d(LOGTAG, "... as long");
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                Log.d(LOGTAG, "... as float");
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Set) {
                Log.d(LOGTAG, "... as Set<String>");
                editor.putStringSet(key, (Set<String>) value);
            } else if (value instanceof String) {
                Log.d(LOGTAG, "... as String");
                editor.putString(key, (String) value);
            } else {
                throw new IllegalArgumentException("Holding property " + key + " failed. Type: " + value.getClass() + " Value:" + value);
            }

        }
        // commit writes synchronously, so the preferences are saved before the database file is
        // replaced.
        editor.commit();

        publishProgress(4, 5);
        // Opening the stream truncates the existing database file, and the stored bytes are
        // written in one call.
        FileOutputStream fos = new FileOutputStream(databaseFilePath);
        try {
            fos.write(transferObjectV1.database);
        } finally {
            fos.close();
        }
        publishProgress(5, 5);
    }

    private void doExport() throws IOException {
        time = System.currentTimeMillis();

        publishProgress(0, 3);

        transferObjectV1 = new BinaryTransferV1();
        // getAll returns the whole default preference map, which is serialized as is.
        transferObjectV1.preferences = PreferenceManager.getDefaultSharedPreferences(notifiable.getActivity()).getAll();
        transferObjectV1.dbVersion = Db.OpenHelper.getDatabaseVersion();

        publishProgress(1, 3);

        InputStream is = new FileInputStream(new File(databaseFilePath));
        try {
            // The whole database file is read into memory. That byte array is serialized later in
            // doPostExport.
            transferObjectV1.database = FileUtils.streamToArray(is);
        } finally {
            is.close();
        }

        // Step 3 of 3 is reported from doPostExport, after the file has been written.
        publishProgress(2, 3);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Every publishProgress call here passes exactly two values, the position and the length.
        notifiable.onPublishProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        Log.i(LOGTAG, "Mode is " + (mode == MODE_IMPORT ? " import " : "export"));
        // In import mode the result goes to doPostImport whether it is null or not. In export mode
        // an error is shown as a toast, and only a null result writes the file.
        if (mode == MODE_IMPORT) {
            doPostImport(result);
        } else if (result != null) {
            Toast.makeText(notifiable.getActivity(), result, Toast.LENGTH_LONG).show();
        } else {
            doPostExport();
        }

    }

    private void doPostImport(String error) {
        // For example, 90000 ms is logged as "90000ms (1.50m)".
        final long elapsed = System.currentTimeMillis() - time;
        Log.w(LOGTAG, String.format("Elapsed time: %dms (%4.2fm)", elapsed, (elapsed / 60.0 / 1000.0)));
        if (error != null) {
            // A failed import shows the error instead of "import finished".
            Activity activity = notifiable.getActivity();
            Toast.makeText(activity, activity.getString(R.string.importexport_import_finish_error, "BIN", error), Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only when the import ended without an error.
        notifiable.onPostImport(null);


    }

    private void doPostExport() {
        // If dir is null, File.createTempFile falls back to the system temp directory.
        File dir = notifiable.getActivity().getExternalCacheDir();
        try {
            Log.i(LOGTAG, "staring export");
            // The name is the prefix, a generated part and the suffix, and the file is created
            // empty before it is written.
            File file = File.createTempFile("AZVMoney-export-", ".csv", dir);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // This header long is read back as the version by doImport, before the object.
                oos.writeLong(1L);
                Log.i(LOGTAG, "exporting: " + transferObjectV1);
                oos.writeObject(transferObjectV1);
                oos.close();
            } finally {
                fos.close();
            }

            // The listener receives the written File.
            notifiable.onPostExport(file);
            Log.i(LOGTAG, "export finished");
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(notifiable.getActivity(), e.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        // The final step is reported only when writing succeeded, because the catch returns early.
        notifiable.onPublishProgress(3, 3);
        final long elapsed = System.currentTimeMillis() - time;
        Log.w(LOGTAG, String.format("Elapsed time: %dms (%4.2fm)", elapsed, (elapsed / 60.0 / 1000.0)));

    }

}
