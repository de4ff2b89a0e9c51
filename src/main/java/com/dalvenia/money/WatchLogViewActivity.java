/*
 * Shows a scrollable list of budget watch periods with a footer that totals saving or
 * overspending, in one of three modes picked from the intent extras. The modes are: the history
 * rows of one watch; the history rows of every watch of a base that started at a given time; or
 * the current watches of a base shown as if they were history rows. In both time modes the
 * unwatched-transactions sum must load first, because its handler builds the extra summary row and
 * only then restarts the list loader that appends that row. Row clicks open the watch, the stored
 * period or the unwatched transactions, and long clicks delete a stored period.
 */
package com.dalvenia.money;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.adapter.WatchLogCursorAdapter;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.entity.WatchLog;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.provider.MoneyStatisticsProvider;
import com.dalvenia.money.utils.WatchUtils;

import java.util.Arrays;

public class WatchLogViewActivity extends ActivityBase implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOGTAG = WatchLogViewActivity.class
            .getSimpleName();

    /**
     * Mode 0 lists one watch's stored periods, mode 1 lists stored periods of one base by start
     * time, and mode 2 lists the live watches of the current period.
     */
    private static final int LISTMODE_SAME_WATCH = 0;
    private static final int LISTMODE_SAME_TIME = 1;
    private static final int LISTMODE_SAME_TIME_FROM_WATCH = 2;

    /**
     * LOADER_WATCHLOG_SAME_TIME and LOADER_WATCHES_AS_WATCHLOG are never started from onCreate or
     * onResume; only the LOADER_SUM_UNWATCHED_TRANSACTIONS result restarts them, once the summary
     * row exists.
     */
    private static final int LOADER_WATCHLOG = 1;
    private static final int LOADER_SUM_WATCHLOG = 2;
    private static final int LOADER_WATCHLOG_SAME_TIME = 3;
    private static final int LOADER_SUM_UNWATCHED_TRANSACTIONS = 4;
    private static final int LOADER_WATCHES_AS_WATCHLOG = 5;
    private static final int LOADER_SUM_WATCH = 6;

    private WatchLogCursorAdapter watchLogAdapter;
    private ListView watchLogList;
    private TextView watchOverspenidngText;
    private TextView watchOverspendingLabel;
    private TextView watchTotalText;

    /**
     * Period bounds in milliseconds, set only in the two time modes; in single-watch mode both
     * keep their default of 0.
     */
    private long timeStart;
    private long timeEnd;
    /**
     * Eighteen values in the same order as the MatrixCursor columns in onLoadFinished; stays null
     * until the unwatched sum has loaded.
     */
    private String[] unwatchedTransactionsData;

    /**
     * Non-null only in single-watch mode; the other modes take the base from the intent instead.
     */
    private Watch selectedWatch;
    private WatchBase currentBase;

    private int listingMode = LISTMODE_SAME_WATCH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry extras, since getExtras() is dereferenced directly; a missing
        // watch extra selects one of the time modes.
        selectedWatch = (Watch) getIntent().getExtras().getSerializable(
                "SELECTED_BUDGETWATCH");

        // if no watch selected - then it's mode listing same time for watches
        if (selectedWatch == null) {

            // A start time of -1 means "the current period"; getLong yields 0 if the key is
            // absent, which is treated as an ordinary start time.
            timeStart = getIntent().getExtras().getLong("SELECTED_START_TIME");
            currentBase = (WatchBase) getIntent().getExtras().getSerializable(
                    "SELECTED_WATCH_BASE");
            if (-1L == timeStart) {
                listingMode = LISTMODE_SAME_TIME_FROM_WATCH;

                // The helper returns the first and last millisecond of the period around the given
                // time; index 0 is the start and index 1 the end, and each call reads the clock
                // again.
                timeStart = WatchUtils.calculateFirstLastMsFromPrefs(this,
                        currentBase, System.currentTimeMillis())[0];
                timeEnd = WatchUtils.calculateFirstLastMsFromPrefs(this,
                        currentBase, System.currentTimeMillis())[1];

            } else {
                listingMode = LISTMODE_SAME_TIME;
                // Only the end is computed here, from the period that contains the given start
                // time.
                timeEnd = WatchUtils.calculateFirstLastMsFromPrefs(this,
                        currentBase, timeStart)[1];
            }
        } else {
            listingMode = LISTMODE_SAME_WATCH;
            getSupportActionBar().setTitle(selectedWatch.getName());

            // In single-watch mode the base comes from the watch itself, so later queries that use
            // currentBase still work.
            currentBase = selectedWatch.getBase();
        }

        setContentView(R.layout.activity_watch_log_view);

        watchLogList = (ListView) findViewById(R.id.watch_log_view_list);
        watchOverspendingLabel = (TextView) findViewById(R.id.watch_log_label_overspending);
        watchOverspenidngText = (TextView) findViewById(R.id.watch_log_overspending);
        watchTotalText = (TextView) findViewById(R.id.watch_log_sumspending);

        // Created with no cursor; every cursor arrives later through the loader callbacks.
        watchLogAdapter = new WatchLogCursorAdapter(this, null, currentBase);

        watchLogAdapter.setMaximum(0.0);
        // The adapter gets mode 0 for one watch's history and mode 1 for both time-based modes.
        switch (listingMode) {

        case LISTMODE_SAME_WATCH:
            watchLogAdapter.setMode(0);
            break;
        case LISTMODE_SAME_TIME:
        case LISTMODE_SAME_TIME_FROM_WATCH:
            watchLogAdapter.setMode(1);
            break;
        default:
            break;
        }
        watchLogList.setAdapter(watchLogAdapter);
        watchLogList.setOnItemClickListener(buildOnClickListener());
        watchLogList
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, final long id) {
                        // Only history rows can be deleted: not the unwatched row (-1), nor the
                        // current periods, whose ids are watch ids.
                        if (id == -1L || listingMode == LISTMODE_SAME_TIME_FROM_WATCH) {
                            return false;
                        }

                        // Deletion goes through a confirmation dialog; the row id is captured as
                        // final for use in the button callback.
                        new AlertDialog.Builder(WatchLogViewActivity.this)
                                .setTitle(
                                        "Are you sure to delete this watchlog?")
                                .setIcon(R.drawable.ic_launcher)
                                .setNegativeButton(R.string.no, null)
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                getContentResolver()
                                                        .delete(
                                                                ContentUris
                                                                        .withAppendedId(
                                                                                MoneyContentProvider.URI_WATCHLOG,
                                                                                id),
                                                                null, null);

                                                // In the time mode the list is reloaded by
                                                // way of the unwatched summary, as in onResume.
                                                getLoaderManager().restartLoader(
                                                        listingMode == LISTMODE_SAME_WATCH ? LOADER_WATCHLOG : LOADER_SUM_UNWATCHED_TRANSACTIONS, null,
                                                        WatchLogViewActivity.this);
                                            }

                                        }).show();

                        return true;
                    }
                });

        // The list loader for the time modes is not started here, because it needs
        // unwatchedTransactionsData, which the unwatched-sum loader produces.
        switch (listingMode) {
        case LISTMODE_SAME_WATCH:
            getLoaderManager().initLoader(LOADER_WATCHLOG, null, this);
            getLoaderManager().initLoader(LOADER_SUM_WATCHLOG, null, this);
            break;
        case LISTMODE_SAME_TIME:
            getLoaderManager().initLoader(LOADER_SUM_UNWATCHED_TRANSACTIONS,
                    null, this);
            getLoaderManager().initLoader(LOADER_SUM_WATCHLOG, null, this);
            break;
        case LISTMODE_SAME_TIME_FROM_WATCH:
            getLoaderManager().initLoader(LOADER_SUM_UNWATCHED_TRANSACTIONS,
                    null, this);
            getLoaderManager().initLoader(LOADER_SUM_WATCH, null, this);
            break;
        default:
            break;
        }
    }

    /**
     * Picks the target from the row id and the mode: the summary row (-1) opens unwatched
     * transactions, a current-period row opens its watch, and a stored row opens the watch with
     * that period.
     */
    private AdapterView.OnItemClickListener buildOnClickListener() {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v,
                    int position, final long id) {

                // -1 is the _id placed in the summary row built in onLoadFinished.
                if (id == -1L) {
                    executeForUnwatchedAccounts(id);
                } else {
                    // In current-period mode the row ids are watch ids (aliased from watch._id),
                    // so the watch can be read straight from the watch table.
                    if (LISTMODE_SAME_TIME_FROM_WATCH == listingMode) {

                        Intent intent = new Intent(WatchLogViewActivity.this,
                                BudgetWatchViewActivity.class);

                        ContentResolver cr = getContentResolver();
                        // This query runs synchronously on the calling thread, unlike the
                        // stored-period branch below.
                        Cursor cursor = cr.query(Db.URI_WATCH, null, "_id=?",
                                new String[] { "" + id }, null);

                        Db.dumpCursor(cursor);
                        cursor.moveToFirst();

                        Watch currentWatch = MoneyContentProvider.WatchBuilder
                                .build(cursor);

                        cursor.close();

                        intent.putExtra("SELECTED_BUDGETWATCH", currentWatch);
                        startActivity(intent);
                    } else {
                        // Stored period: loads the period joined with its watch off the UI thread,
                        // showing a progress dialog meanwhile.
                        new AsyncTask<Void, Void, Void>() {

                            WatchLog watchLog;
                            Watch currentWatch;
                            ProgressDialog dialog;

                            @Override
                            protected void onPreExecute() {
                                dialog = new ProgressDialog(
                                        WatchLogViewActivity.this);
                                dialog.setMessage(getString(R.string.progress));
                                dialog.show();
                            };

                            @Override
                            protected Void doInBackground(Void... params) {
                                ContentResolver cr = getContentResolver();

                                Cursor cursor = cr.query(
                                        Db.URI_WATCHLOG_WITH_WATCH, null,
                                        "watchlog._id=?",
                                        new String[] { "" + id }, null);

                                cursor.moveToFirst();

                                // Both objects are built from the same joined row.
                                watchLog = MoneyContentProvider.WatchLogBuilder
                                        .build(cursor);
                                currentWatch = MoneyContentProvider.WatchBuilder
                                        .build(cursor);
                                // The watch id is taken from the watch__id column, so the watch
                                // passed on carries the watch's own id rather than the period's id
                                // used in the filter.
                                currentWatch
                                        .setId(cursor.getInt(cursor
                                                .getColumnIndex("watch__id")));

                                cursor.close();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {

                                dialog.dismiss();

                                Intent intent = new Intent(
                                        WatchLogViewActivity.this,
                                        BudgetWatchViewActivity.class);
                                intent.putExtra("SELECTED_BUDGETWATCH",
                                        currentWatch);
                                intent.putExtra("SELECTED_WATCHLOG", watchLog);
                                startActivity(intent);

                                super.onPostExecute(result);
                            };

                        }.execute();
                    }
                }
            }

            // Collects the ids of unwatched expense accounts for the current base and opens the
            // transaction list restricted to those accounts and to the period bounds.
            private void executeForUnwatchedAccounts(final long id) {
                new AsyncTask<Void, Void, Void>() {

                    ProgressDialog dialog;
                    // Replaced in doInBackground by the query result before onPostExecute reads
                    // it.
                    Integer[] accountIds = { 145, 142, 143 };

                    @Override
                    protected void onPreExecute() {
                        dialog = new ProgressDialog(WatchLogViewActivity.this);
                        dialog.setMessage(getString(R.string.progress));
                        dialog.show();
                    };

                    @Override
                    protected Void doInBackground(Void... params) {
                        ContentResolver cr = getContentResolver();

                        // The base type is passed as an extra path segment, and the selection
                        // keeps only expense accounts.
                        Cursor cursor = cr.query(Db.URI_UNWATCHEDACCOUNTS
                                .buildUpon()
                                .appendPath("" + currentBase.getType()).build(),
                                new String[] { "_id" }, "atype = ?",
                                new String[] { ""
                                        + AccountType.EXPENSE.getType() },

                                null);

                        // The array is sized to the row count, so an empty result yields an empty
                        // array rather than null.
                        accountIds = new Integer[cursor.getCount()];
                        // Starting before the first row lets the while loop's moveToNext visit row
                        // 0 first.
                        cursor.moveToPosition(-1);
                        int i = 0;
                        while (cursor.moveToNext()) {
                            accountIds[i] = cursor.getInt(cursor
                                    .getColumnIndex("_id"));
                            i++;
                        }
                        cursor.close();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {

                        dialog.dismiss();

                        Intent intent = new Intent(WatchLogViewActivity.this,
                                TransactionListViewActivity.class);
                        // An Integer array is Serializable, so it can be sent as an intent extra.
                        intent.putExtra("SELECTED_ACCOUNT_ID_LIST", accountIds);
                        intent.putExtra("FILTER_TIME_FROM", timeStart);
                        intent.putExtra("FILTER_TIME_TO", timeEnd);
                        startActivity(intent);

                        super.onPostExecute(result);
                    };

                }.execute();
            }
        };
    }

    /**
     * Restarting instead of initialising discards earlier results, so changes made in the screens
     * opened from here show when the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        switch (listingMode) {
        case LISTMODE_SAME_WATCH:
            getLoaderManager().restartLoader(LOADER_WATCHLOG, null, this);
            getLoaderManager().restartLoader(LOADER_SUM_WATCHLOG, null, this);
            break;
        case LISTMODE_SAME_TIME:
            getLoaderManager().restartLoader(LOADER_SUM_UNWATCHED_TRANSACTIONS,
                    null, this);
            getLoaderManager().restartLoader(LOADER_SUM_WATCHLOG, null, this);
            break;
        case LISTMODE_SAME_TIME_FROM_WATCH:
            getLoaderManager().restartLoader(LOADER_SUM_UNWATCHED_TRANSACTIONS,
                    null, this);
            getLoaderManager().restartLoader(LOADER_SUM_WATCH, null, this);
            break;
        default:
            break;
        }
    }

    /**
     * Builds the query for each loader id; several depend on state set in onCreate (selectedWatch,
     * currentBase, timeStart, timeEnd).
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderType, Bundle args) {

        CursorLoader loader;
        switch (loaderType) {
        // Needs selectedWatch, so only valid in single-watch mode; rows are ordered by end time,
        // oldest first.
        case LOADER_WATCHLOG:
            loader = new CursorLoader(
                    this,
                    Db.URI_WATCHLOG,
                    null,
                    "rwatchid =?",
                    new String[] { selectedWatch.getId().toString() },
                    "ended asc");
            break;
        // Returns one aggregate row read by index in onLoadFinished: K1 max limit, K2 max balance,
        // K3 sum of limits, K4 sum of balances.
        case LOADER_SUM_WATCHLOG:
            switch (listingMode) {
            case LISTMODE_SAME_WATCH:
                loader = new CursorLoader(this, Db.URI_WATCHLOG,
                        new String[] {
                                "MAX( wllimit ) as K1",
                                "MAX(balance) as K2",
                                "SUM( wllimit ) as K3",
                                "SUM(balance) as K4" },
                        "rwatchid =?",
                        new String[] { selectedWatch.getId().toString() },
                        "ended asc");
                break;
            case LISTMODE_SAME_TIME:
            case LISTMODE_SAME_TIME_FROM_WATCH:
                // The same aggregates over the joined table, limited to periods of this base that
                // started exactly at timeStart.
                loader = new CursorLoader(
                        this,
                        Db.URI_WATCHLOG_WITH_WATCH,
                        new String[] {
                                "MAX( wllimit ) as K1",
                                "MAX(balance) as K2",
                                "SUM( wllimit ) as K3",
                                "SUM(balance) as K4" },
                        "started =? and wbase = ? ",
                        new String[] { "" + timeStart, "" + currentBase.getType() },
                        "ended asc");
                break;
            default:
                throw new IllegalArgumentException("No such listing mode: "
                        + listingMode);
            }
            break;
        // The list rows for the time mode, with the same filter and order as the aggregate above.
        case LOADER_WATCHLOG_SAME_TIME:
            loader = new CursorLoader(this, Db.URI_WATCHLOG_WITH_WATCH, null,
                    "started =? and wbase = ? ",
                    new String[] { "" + timeStart, "" + currentBase.getType() },
                    "ended asc");
            break;
        // No selection string is given; the base type, start and end are passed as selection
        // arguments for the statistics provider to use.
        case LOADER_SUM_UNWATCHED_TRANSACTIONS:
            loader = new CursorLoader(this,
                    MoneyStatisticsProvider.URI_SUM_UNWATCHED_ACCOUNTS, null,
                    null,
                    new String[] { "" + currentBase.getType(), "" + timeStart,
                            "" + timeEnd }, null);
            break;
        // Renames watch columns to period column names (amount to balance, created to started,
        // lasttransact to ended, wlimit to wllimit, watch id to rwatchid) so these rows fit the
        // same adapter and the same MatrixCursor layout.
        case LOADER_WATCHES_AS_WATCHLOG:
            loader = new CursorLoader(
                    this,
                    Db.URI_WATCH,
                    new String[] { "watch._id as _id", "watch._id as watch__id",

                    "watch._deleted as _deleted",
                    "watch._deleted as watch__deleted",

                    "amount as  balance",

                    "created as  started",
                    "lasttransact as  ended",
                    "wlimit as  wllimit",

                    "watch._id as  rwatchid",
                    "amount",

                    "wbase", "isexpensewatch", "created", "icon", "iconcolor", "wlimit",
                    "wname",

                    "lasttransact" },

                    "created =? and wbase = ? ",
                    new String[] { "" + timeStart, "" + currentBase.getType() }, "wname asc");
            break;
        // One aggregate row over every watch of the base, with no time filter; the values are read
        // by column name in onLoadFinished.
        case LOADER_SUM_WATCH:
            loader = new CursorLoader(this, Db.URI_WATCH, new String[] {
                    "sum(amount) as sumbalance",
                    "sum(wlimit) as sumlimit",
                    "max(amount) as maxbalance",
                    "max(wlimit) as maxlimit"
            }, "wbase = ?", new String[] { "" + currentBase.getType()}, null);
            break;
        default:
            throw new IllegalArgumentException("not implemented type: "
                    + loaderType);
        }

        return loader;
    }

    /**
     * Routes each finished cursor by loader id; the two list loaders also append the summary row,
     * and every branch ends by scrolling to the last row.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
        case LOADER_WATCHLOG:
            cursor.moveToPosition(0);
            Log.i(LOGTAG, "query returns: " + cursor.getCount());

            // changeCursor closes the adapter's previous cursor.
            watchLogAdapter.changeCursor(cursor);
            watchLogAdapter.notifyDataSetChanged();
            break;
        case LOADER_SUM_WATCHLOG:
            // An aggregate query yields exactly one row.
            cursor.moveToPosition(0);
            double maximum;
            // The scale maximum is the larger of max limit and max balance, e.g. K1=500 and K2=620
            // give 620.
            if (cursor.getDouble(0) > cursor.getDouble(1)) {
                maximum = cursor.getDouble(0);
            } else {
                maximum = cursor.getDouble(1);
            }

            watchLogAdapter.updateMaximum(maximum);
            watchLogAdapter.notifyDataSetChanged();
            // Limits minus balances: limits 1000 and balances 1150 give -150, shown as "150" in
            // red under the overspending label; a positive result is shown in green under the
            // saving label, and zero in grey.
            double watchOverspending = cursor.getDouble(2)
                    - cursor.getDouble(3);
            watchOverspenidngText.setText(StringUtils.format(Math
                    .abs(watchOverspending)));

            if (watchOverspending < 0) {
                watchOverspenidngText.setTextColor(getResources().getColor(
                        R.color.red_darker));
                watchOverspendingLabel
                        .setText(R.string.watchlog_totaloverspending);
            } else if (watchOverspending == 0) {
                watchOverspenidngText.setTextColor(getResources().getColor(
                        R.color.grey));
                watchOverspendingLabel
                        .setText(R.string.watchlog_totaloverspending);
            } else {
                watchOverspenidngText.setTextColor(getResources().getColor(
                        R.color.green_darker));
                watchOverspendingLabel.setText(R.string.watchlog_totalsaving);
            }

            // The total shown is the sum of balances (K4).
            watchTotalText.setText(StringUtils.format(cursor.getDouble(3)));
            break;
        case LOADER_WATCHLOG_SAME_TIME:
        // Both list loaders produce the same column set, so the summary row can be appended to
        // either; unwatchedTransactionsData is already set because these loaders are only
        // restarted from the unwatched-sum branch.
        case LOADER_WATCHES_AS_WATCHLOG:
            // append the summary row of unwatched transactions to the list
            MatrixCursor extras = new MatrixCursor(new String[] { "_id", "watch__id", "_deleted", "watch__deleted",
                    "balance", "started", "ended", "wllimit",
                    "rwatchid",
                    "amount",
                    "wbase", "isexpensewatch", "created", "icon", "iconcolor", "wlimit", "wname", "lasttransact" });

            // addRow needs exactly as many values as there are columns, so the array built below
            // must keep the same 18-entry order.
            extras.addRow(unwatchedTransactionsData);

            Cursor[] cursors = new Cursor[] { cursor, extras };
            // The merged cursor puts the summary row after all real rows.
            Cursor extendedCursor = new MergeCursor(cursors);
            extendedCursor.moveToFirst();

            watchLogAdapter.changeCursor(extendedCursor);
            watchLogAdapter.notifyDataSetChanged();
            Db.dumpCursor(extendedCursor);
            break;
        case LOADER_SUM_UNWATCHED_TRANSACTIONS:

            // If the provider returns no rows, the summary shows a sum of 0.
            double sumValue = 0.0;
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                sumValue = cursor.getDouble(cursor
                        .getColumnIndex("sumvalue"));
            }
            // Values follow the column order: ids -1 (so clicks route to the unwatched branch),
            // balance set to the sum, started and ended set to the period bounds, wbase set to the
            // base type, isexpensewatch set to 1, and the label text as wname.
            unwatchedTransactionsData = new String[] { "-1", "-1", "0", "0",
                    "" + sumValue, "" + timeStart, "" + timeEnd, "0", "-1", "0",
                    "" + currentBase.getType(), "1", "0", "0", "0", "0",
                    getString(R.string.watchlog_unwatched), "0" };
            Log.i(LOGTAG,
                    "The unwatched summary: "
                            + Arrays.toString(unwatchedTransactionsData));

            // Passes the unwatched sum to the adapter so the summary row is part of the scale the
            // rows are drawn against.
            watchLogAdapter.updateMaximum(sumValue);
            // Single-watch mode never reaches here, because it does not start this loader.
            if (listingMode == LISTMODE_SAME_TIME) {
                getLoaderManager().restartLoader(LOADER_WATCHLOG_SAME_TIME,
                        null, this);
            } else if (listingMode == LISTMODE_SAME_TIME_FROM_WATCH) {
                getLoaderManager().restartLoader(LOADER_WATCHES_AS_WATCHLOG,
                        null, this);
            }

            break;
        case LOADER_SUM_WATCH:
            Db.dumpCursor(cursor);
            cursor.moveToPosition(0);

            double sumLimit=cursor.getDouble(cursor.getColumnIndex("sumlimit"));
            double sumBalance=cursor.getDouble(cursor.getColumnIndex("sumbalance"));
            // Same sign rule as above: limits 800 and balances 650 give 150, shown in green as
            // saving.
            watchOverspending = sumLimit - sumBalance;
            
            double maxlimit = cursor.getDouble(cursor.getColumnIndex("maxlimit"));
            double maxbalance = cursor.getDouble(cursor.getColumnIndex("maxbalance"));

            // Both the largest balance and the largest limit are passed to the adapter, one after
            // the other.
            watchLogAdapter.updateMaximum(maxbalance);
            watchLogAdapter.updateMaximum(maxlimit);

            watchOverspenidngText.setText(StringUtils.format(Math
                    .abs(watchOverspending)));

            if (watchOverspending < 0) {
                watchOverspenidngText.setTextColor(getResources().getColor(
                        R.color.red_darker));
                watchOverspendingLabel
                        .setText(R.string.watchlog_totaloverspending);
            } else if (watchOverspending == 0) {
                watchOverspenidngText.setTextColor(getResources().getColor(
                        R.color.grey));
                watchOverspendingLabel
                        .setText(R.string.watchlog_totaloverspending);
            } else {
                watchOverspenidngText.setTextColor(getResources().getColor(
                        R.color.green_darker));
                watchOverspendingLabel.setText(R.string.watchlog_totalsaving);
            }

            watchTotalText.setText(StringUtils.format(sumBalance));

            break;

        default:
            throw new IllegalArgumentException("not implemented loader id: "
                    + loader.getId());
        }

        // Posted so the selection is applied after the list has taken in the new data; it moves to
        // the last row, which is the latest-ending period or the summary row.
        watchLogList.post(new Runnable() {
            @Override
            public void run() {
                watchLogList.setSelection(watchLogAdapter.getCount() - 1);
            }
        });

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor, unlike changeCursor, detaches the cursor without closing it, leaving it to
        // the loader that owns it.
        watchLogAdapter.swapCursor(null);
    }

}
