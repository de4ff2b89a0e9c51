/*
 * A debug screen that dumps every default shared preference, plus a transaction count, into one
 * text view, and offers controls that change app state. onCreate binds the view, fills it through
 * loadPrefs, then wires the controls: checkboxes that write boolean preferences or the analytics
 * opt-out, and buttons that clear feedback or reminder keys and refresh the dump. A confirmed
 * action renames accounts and watches at random from string-array pools, and other buttons trigger
 * the reminder notification, the transaction worker and a provider-side transaction shift.
 * loadViews must run before loadPrefs, because loadPrefs writes into resultText.
 */
package com.dalvenia.money;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.notification.ReminderNotificationProvider;
import com.dalvenia.money.notification.TsrProcessAndNotificationWorker;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.provider.MoneyStatisticsProvider;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DebugActivity extends ActivityBase {

    /**
     * Tag passed to Log calls, taken from the simple class name.
     */
    private static final String LOGTAG = DebugActivity.class.getSimpleName();
    /**
     * Output view for loadPrefs; assigned in loadViews, and tapping it rebuilds its text.
     */
    private TextView resultText;

    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_debug);

        // Must come before loadPrefs and the resultText listener below, since both dereference
        // resultText.
        loadViews();

        final SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        loadPrefs(preferenceManager);

        final CheckBox optInCheck = (CheckBox) findViewById(R.id.debug_opt_in);
        final GoogleAnalytics analyticsInstance = com.google.android.gms.analytics.GoogleAnalytics.getInstance(getApplicationContext());

        // The box shows the inverse of the opt-out flag, so checked means analytics is enabled,
        // and toggling it flips the flag back the same way.
        optInCheck.setChecked(!analyticsInstance.getAppOptOut());

        optInCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                analyticsInstance.setAppOptOut(!isChecked);
            }
        });

        // Uses the three-argument overload, so an unset preference shows as unchecked.
        setupCheckbox(preferenceManager, "debug_fast_access", R.id.debug_fast_access);
        // Defaults to true, so the box is checked until a false value has been stored.
        setupCheckbox(preferenceManager, "scheduling_enable_transactions", R.id.debug_scheduling_enable_transactions, true);
        setupCheckbox(preferenceManager, "logging_enabled", R.id.debug_logging_enable, false);

        findViewById(R.id.debug_reset_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the keys makes later reads fall back to whatever defaults their readers
                // pass.
                SharedPreferences.Editor editor = preferenceManager.edit();
                editor.remove("feedback.force_open");
                editor.remove("feedback.rating_filled");
                editor.remove("feedback.never_show");
                editor.remove("KEY_SHOW_NEW_DASHNOARD");
                editor.apply();

                // apply updates the in-memory preferences at once, so this refresh already shows
                // the keys gone.
                loadPrefs(preferenceManager);

                Toast.makeText(DebugActivity.this, "Feedback flags has been cleared.", Toast.LENGTH_SHORT).show();
            }
        });

        resultText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the full preference set, so changes made elsewhere in the app since the
                // last dump appear.
                loadPrefs(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
            }
        });

        findViewById(R.id.debug_notification_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DebugActivity.this);
                // The stored interval, or 21600000 when the key has never been written.
                long interval = sharedPreferences.getLong("reminder_notification_interval", 21600000L);

                SharedPreferences.Editor edit = sharedPreferences.edit();
                // Sets the current value back to the interval, empties the log and zeroes the last
                // time; the dump then shows the zero time as the start of the epoch in local time.
                edit.putLong("reminder_notification_current", interval);
                edit.putString("debugNotificationLog", "");
                edit.putLong("reminder_notification_last_time", 0L);
                // commit writes synchronously, so loadPrefs on the next line reads the new values.
                edit.commit();

                loadPrefs(sharedPreferences);
            }
        });

        // Kept in a variable and attached to the generate-names button further down.
        View.OnClickListener oclRegenerateNames = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(DebugActivity.this)
                        .setTitle("Confirm")
                        .setMessage("This operation mess up all account and watch names. Do not click ok, if you don't want it.")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            // Runs on the main thread inside the dialog callback; accounts are
                            // renamed before watches, and the toast appears only after both
                            // finish.
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i(LOGTAG, "Starting ...");

                                regenerateAccounts();
                                regenerateWatches();

                                Toast.makeText(DebugActivity.this, "Renaming is ready.", Toast.LENGTH_SHORT).show();
                            }

                            // регенерация счётов
                            private void regenerateAccounts() {
                                ContentResolver cr = getContentResolver();
                                // Fetches every account row; only the id and the type code are
                                // needed to sort accounts into pools.
                                Cursor cursor = cr.query(MoneyContentProvider.URI_ACCOUNT,
                                        new String[]{"_id", "atype"},
                                        null, null, null);
                                int IDX_ID = cursor.getColumnIndex("_id");
                                int IDX_TYPE = cursor.getColumnIndex("atype");

                                List<Integer> credits = new ArrayList<Integer>();
                                List<Integer> debits = new ArrayList<Integer>();
                                List<Integer> fas = new ArrayList<Integer>();
                                List<Integer> expenses = new ArrayList<Integer>();
                                while (cursor.moveToNext()) {
                                    int id = cursor.getInt(IDX_ID);

                                    // Each id goes into the list for its type; only these four
                                    // lists are filled.
                                    switch (AccountType.valueOf(cursor.getInt(IDX_TYPE))) {
                                        case CREDIT:
                                            credits.add(id);
                                            break;
                                        case DEBIT:
                                            debits.add(id);
                                            break;
                                        case EXPENSE:
                                            expenses.add(id);
                                            break;
                                        case FINANCIAL_ASSET:
                                            fas.add(id);
                                            break;
                                        case INCOME_CATEGORY:
                                            // Income categories have no name pool and keep
                                            // their names; the default case throws.
                                            break;
                                        default:
                                            throw new IllegalArgumentException("Not implemented argument: " + AccountType.valueOf(cursor.getInt(IDX_TYPE)));
                                    }
                                }
                                cursor.close();

                                // Logs the four id lists, one per line, for inspection in logcat.
                                Log.i(LOGTAG, credits + "\n" + debits + "\n" + fas + "\n" + expenses);

                                // Wrapped in a new ArrayList because Arrays.asList is fixed-size
                                // and regenerateAccountNames removes entries from the pool.
                                List<String> creditNames = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.setup_accounts_cc)));
                                List<String> debitNames = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.setup_accounts_debit)));
                                List<String> expenseNames = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.setup_accounts_expense)));
                                // The expense pool is the base array followed by the extra array.
                                expenseNames.addAll(Arrays.asList(getResources().getStringArray(R.array.setup_accounts_expense_extra)));

                                // Each type has its own pool, so a name can repeat across types
                                // but not within one.
                                regenerateAccountNames(cr, expenses, expenseNames);
                                regenerateAccountNames(cr, credits, creditNames);
                                regenerateAccountNames(cr, debits, debitNames);
                            }

                            // Draws a random entry without replacement for each id. When the pool
                            // runs out the loop stops, so surplus accounts keep their names: three
                            // expense accounts against a two-entry pool rename the first two and
                            // leave the third unchanged.
                            private void regenerateAccountNames(ContentResolver cr, List<Integer> accountIds, List<String> faNames) {
                                ContentValues cv = new ContentValues();
                                Random random = new Random();
                                for (Integer id : accountIds) {
                                    cv.clear();

                                    if (faNames.size() == 0) {
                                        break;
                                    }

                                    // nextInt(size) gives an index from 0 to size minus one; the
                                    // empty-pool check above prevents a call with zero.
                                    int idx = random.nextInt(faNames.size());
                                    String value = faNames.get(idx);

                                    // Removing the chosen entry keeps names unique within this
                                    // pool.
                                    faNames.remove(idx);

                                    // Each pool entry is semicolon-separated: field 0 becomes the
                                    // name and field 2 the icon, while field 1 is not read here.
                                    cv.put("name", value.split(";")[0]);
                                    cv.put("icon", value.split(";")[2]);
                                    // Updates the single row addressed by the id appended to the
                                    // account URI.
                                    cr.update(ContentUris.withAppendedId(MoneyContentProvider.URI_ACCOUNT, id), cv, null, null);
                                }
                            }

                            private void regenerateWatches() {
                                ContentResolver cr = getContentResolver();
                                Cursor cursor = cr.query(MoneyContentProvider.URI_WATCH,
                                        new String[]{"_id", "wbase"},
                                        null, null, null);
                                int IDX_ID = cursor.getColumnIndex("_id");
                                int IDX_BASE = cursor.getColumnIndex("wbase");

                                List<Integer> weeklyWatches = new ArrayList<Integer>();
                                List<Integer> monthlyWatches = new ArrayList<Integer>();
                                List<Integer> yearlyWatches = new ArrayList<Integer>();
                                while (cursor.moveToNext()) {
                                    int id = cursor.getInt(IDX_ID);

                                    // Watches whose base is not WEEK, MONTH or YEAR fall through
                                    // the switch and are never renamed.
                                    switch (WatchBase.valueOf(cursor.getInt(IDX_BASE))) {
                                        case WEEK:
                                            weeklyWatches.add(id);
                                            break;
                                        case MONTH:
                                            monthlyWatches.add(id);
                                            break;
                                        case YEAR:
                                            yearlyWatches.add(id);
                                            break;
                                    }
                                }
                                cursor.close();

                                // One pool serves all three periods; each call gets its own copy,
                                // so a name may appear once per period.
                                List<String> names = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.setup_watches)));

                                regenerateWatchNames(cr, weeklyWatches, new ArrayList<String>(names));
                                regenerateWatchNames(cr, monthlyWatches, new ArrayList<String>(names));
                                regenerateWatchNames(cr, yearlyWatches, new ArrayList<String>(names));
                            }

                            // Same draw-without-replacement scheme as regenerateAccountNames, but
                            // it only sets wname from field 0 of the entry.
                            private void regenerateWatchNames(ContentResolver cr, List<Integer> weeklyWatches, List<String> names) {
                                Random random = new Random();
                                ContentValues cv = new ContentValues();
                                for (Integer id : weeklyWatches) {
                                    cv.clear();

                                    if (names.size() == 0) {
                                        break;
                                    }

                                    int idx = random.nextInt(names.size());
                                    cv.put("wname", names.get(idx).split(";")[0]);

                                    names.remove(idx);
                                    cr.update(ContentUris.withAppendedId(MoneyContentProvider.URI_WATCH, id), cv, null, null);
                                }
                            }
                        }).setNegativeButton(R.string.no, null)
                        .show();
            }
        };
        findViewById(R.id.debug_generate_names).setOnClickListener(oclRegenerateNames);


        findViewById(R.id.debug_notification_check).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shows the reminder notification straight away, without checking the reminder
                // timing preferences.
                ReminderNotificationProvider.showNotification(DebugActivity.this);
            }
        });

        findViewById(R.id.debug_scheduling_check).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new worker is created on every click.
                new TsrProcessAndNotificationWorker(DebugActivity.this).processAndShowNotification(true);
            }
        });

        findViewById(R.id.debug_shift_transactions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new android.app.AlertDialog.Builder(DebugActivity.this)
                        .setTitle("Confirm")
                        .setMessage("This operation shifts last transaction to now, and add this offset to all other transactions. Are you sure?")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                ContentResolver cr = getContentResolver();
                                // Passes no values: the provider handles the whole shift through
                                // this URI, and the returned row count is ignored.
                                cr.update(MoneyStatisticsProvider.URI_TRANSACTION_SHIFT, null, null, null);

                                Toast.makeText(DebugActivity.this, "Shifting is ready.", Toast.LENGTH_SHORT).show();
                            }
                        }).setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        findViewById(R.id.debug_general_test_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Convenience overload whose unset preference reads as false.
     */
    private void setupCheckbox(final SharedPreferences preferenceManager, final String key, final int viewId) {
        setupCheckbox(preferenceManager, key, viewId, false);
    }

    /**
     * The initial state comes from the stored value, and every later toggle is saved at once with
     * apply under the same key.
     */
    private void setupCheckbox(final SharedPreferences preferenceManager, final String key, final int viewId, boolean defaultValue) {
        CheckBox checkBox = (CheckBox) findViewById(viewId);
        checkBox.setChecked(preferenceManager.getBoolean(key, defaultValue));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferenceManager.edit();
                editor.putBoolean(key, isChecked);
                editor.apply();
            }
        });
    }

    /**
     * Builds the preference text synchronously on the calling thread, then starts an AsyncTask
     * that counts transactions off the main thread and appends its lines to resultText in order.
     */
    private void loadPrefs(SharedPreferences sharedPrefs) {
        Map<String, ?> kvPairs = sharedPrefs.getAll();
        final StringBuilder builder = new StringBuilder();

        List<String> keys = new ArrayList<String>(kvPairs.keySet());
        // Sorting gives a stable alphabetical listing, since getAll returns an unordered map.
        Collections.sort(keys);

        // These keys hold millisecond timestamps stored as longs and are rendered as local
        // date-times instead of raw numbers.
        List<String> dateKeys = new ArrayList<String>(Arrays.asList(
                "first_start",
                "reminder_notification_current",
                "reminder_notification_interval",
                "reminder_notification_last_time"));

        DateFormat format = DateFormat.getDateTimeInstance();

        for (String key : keys) {
            Object o = kvPairs.get(key);
            if (dateKeys.contains(key)) {
                // The cast requires these keys to be stored as Long; a value of any other type
                // would throw here. Only keys already present are visited, so the value is never
                // null.
                o = format.format(new Date((Long) o));
            }
            // Any key whose name contains password has its value masked as three asterisks.
            builder.append(key).append(": ").append(key.contains("password") ? "***" : o).append("\n");
        }

        new AsyncTask<Void, String, Void>() {
            protected void onPreExecute() {
                // Runs on the UI thread before the background work, clearing the previous dump so
                // repeated refreshes do not pile up.
                resultText.setText("");
            }

            @Override
            protected Void doInBackground(Void... params) {

                ContentResolver cr = getContentResolver();

                // Only the row count is used; the id column keeps the query narrow.
                Cursor cursor = cr.query(MoneyContentProvider.URI_TRANSACTION, new String[]{"_id"}, null, null, null);
                int transactions = cursor.getCount();
                cursor.close();

                // Each publishProgress line is delivered to onProgressUpdate on the UI thread.
                publishProgress("TransactionValues: " + transactions);
                publishProgress("-----");
                publishProgress("Shared prefs: (generated: " + new Date().toString() + ")");
                publishProgress("-----");
                publishProgress(builder.toString());

                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // Appends a newline before each value, so the text starts with an empty line after
                // the clear.
                resultText.setText(resultText.getText() + "\n" + values[0]);
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();

    }

    private void loadViews() {
        // Must run after setContentView, or findViewById finds nothing and leaves resultText null.
        resultText = (TextView) findViewById(R.id.debug_stats);
    }
}
