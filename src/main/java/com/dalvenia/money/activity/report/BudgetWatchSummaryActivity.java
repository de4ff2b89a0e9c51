/*
 * Shows a budget summary for the monthly watch period, with one row per watch log, an appended
 * total row, a saving or overspending figure and the accounts no watch covers. onCreate starts
 * four loaders on the statistics provider. The watch-log loader is started only from the
 * current-watches sum callback, because its rows are merged with the total row that callback
 * builds. Other results update the adapter maximum, the summary texts and a row of account icons.
 * After every finished load the list scrolls to its last row, and tapping a row opens the log view
 * for that row's id.
 */
package com.dalvenia.money.activity.report;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.WatchLogViewActivity;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.adapter.WatchLogCursorAdapter;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.provider.MoneyStatisticsProvider;
import com.dalvenia.money.utils.WatchUtils;

public class BudgetWatchSummaryActivity extends ActivityBase implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOGTAG = BudgetWatchSummaryActivity.class.getSimpleName();

    /**
     * Loader ids double as switch keys in onCreateLoader and onLoadFinished; an id not listed
     * there throws IllegalArgumentException.
     */
    private static final int LOADER_SUM_CURRENT_WATCHES = 0;
    private static final int LOADER_WATCHLOGS = 1;
    private static final int LOADER_WATCHLOGSUM = 2;
    private static final int LOADER_UNUSED_ACCOUNTS = 3;
    private static final int LOADER_SUM_UNUSED_ACCOUNTS = 4;

    /**
     * Watch period sent as the only selection argument of every query and handed to the adapter
     * and the log view; nothing here changes it from MONTH.
     */
    private WatchBase currentBase = WatchBase.MONTH;

    private WatchLogCursorAdapter watchLogCursorAdapter;
    private ListView watchLogSummaryList;
    private TextView overspendingText;
    private TextView overspendingLabel;
    private TextView sumSpendingText;
    private TextView sumUnwatchedSpendingText;
    /**
     * Values of the extra total row appended after the watch log rows, ordered like the
     * MatrixCursor columns _id, sumbalance, sumlimit, started, ended; null until
     * LOADER_SUM_CURRENT_WATCHES has finished.
     */
    private String [] extraLineValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_budget_summary);

        watchLogSummaryList = (ListView)findViewById(R.id.budget_summary_watchlogs);
        overspendingText = (TextView)findViewById(R.id.budget_summary_log_overspending);
        overspendingLabel = (TextView)findViewById(R.id.budget_summary_label_overspending);
        sumSpendingText = (TextView)findViewById(R.id.budget_summary_sumspending);
        sumUnwatchedSpendingText = (TextView)findViewById(R.id.budget_summary_sumunwatched);

        // The adapter starts without a cursor; it gets one when the watch logs are merged with the
        // total row.
        watchLogCursorAdapter = new WatchLogCursorAdapter(this, null, currentBase);
        watchLogCursorAdapter.setMode(2);
        // This placeholder is replaced once LOADER_WATCHLOGSUM delivers the larger of its first
        // two columns.
        watchLogCursorAdapter.setMaximum(100000d); //cheat a little

        watchLogSummaryList.setAdapter(watchLogCursorAdapter);

        setupListeners();

        // LOADER_WATCHLOGS is not started here, so the merge can never run before extraLineValues
        // exists.
        getLoaderManager().initLoader(LOADER_SUM_CURRENT_WATCHES, null, this);
        getLoaderManager().initLoader(LOADER_WATCHLOGSUM, null, this);
        getLoaderManager().initLoader(LOADER_UNUSED_ACCOUNTS, null, this);
        getLoaderManager().initLoader(LOADER_SUM_UNUSED_ACCOUNTS, null, this);
    }

    private void setupListeners()
    {
        watchLogSummaryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's id becomes the start time extra; for the appended total row
                // that id is -1.
                Intent intent = new Intent(BudgetWatchSummaryActivity.this, WatchLogViewActivity.class);
                intent.putExtra("SELECTED_WATCH_BASE", currentBase);
                intent.putExtra("SELECTED_START_TIME", id);
                startActivity(intent);
            }
        });
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader loader = null;
        switch (id) {
            case LOADER_SUM_CURRENT_WATCHES : {
                // Each query passes the watch base type as its selection argument with a null
                // selection string, leaving its meaning to the provider.
                loader = new CursorLoader(this, MoneyStatisticsProvider.URI_WATCH_SUM,
                        null, null, new String[]{ "" + currentBase.getType() }, null);
                break;
            }

            case LOADER_WATCHLOGS: {
                loader = new CursorLoader(this, MoneyStatisticsProvider.URI_WATCHLOG_SUMMARY,
                        null, null, new String[]{ "" + currentBase.getType() }, null);
                break;
            }

            case LOADER_WATCHLOGSUM: {
                loader = new CursorLoader(this, MoneyStatisticsProvider.URI_WATCHLOG_SUMMARY_MAX,
                        null, null, new String[]{ "" + currentBase.getType() }, null);
                break;
            }

            case LOADER_UNUSED_ACCOUNTS : {
                loader = new CursorLoader(this, MoneyStatisticsProvider.URI_UNWATCHED_ACCOUNTS,
                        null, null, new String[]{""+ currentBase.getType()}, "name ASC");
                break;
            }

            case LOADER_SUM_UNUSED_ACCOUNTS : {
                loader = new CursorLoader(this, MoneyStatisticsProvider.URI_SUM_UNWATCHED_ACCOUNTS,
                        null, null, new String[]{""+ currentBase.getType()}, null);
                break;
            }

            default:
                throw new IllegalArgumentException("not implemented type: " + id);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_SUM_CURRENT_WATCHES : {
                data.moveToPosition(0);
                // With no current watches the total row uses zero balance and limit, and period
                // bounds computed from preferences for the current time: element 0 is the start,
                // element 1 the end, each from its own call.
                if(data.getCount() == 0) {
                    extraLineValues = new String[] {
                            "-1", //id
                            "0", //balance
                            "0", //limit
                            "" + WatchUtils.calculateFirstLastMsFromPrefs(this, currentBase, System.currentTimeMillis())[0], //started
                            "" + WatchUtils.calculateFirstLastMsFromPrefs(this, currentBase, System.currentTimeMillis())[1] //ended
                    };
                } else {
                    // Otherwise the total row copies sumbalance, sumlimit, started and ended from
                    // the first row as strings.
                    extraLineValues = new String[] {
                            "-1", //id
                            data.getString(data.getColumnIndex("sumbalance")), //balance
                            data.getString(data.getColumnIndex("sumlimit")), //limit
                            data.getString(data.getColumnIndex("started")), //started
                            data.getString(data.getColumnIndex("ended")) //ended
                    };
                }

                // Starting the watch-log loader only now guarantees that its callback finds
                // extraLineValues filled.
                getLoaderManager().initLoader(LOADER_WATCHLOGS, null, this);
                break;
            }

            case LOADER_WATCHLOGS: {
                data.moveToPosition(0);
                Log.i(LOGTAG, "query returns: " + data.getCount());


                // One-row cursor for the total; placed after the provider rows in the MergeCursor
                // so it shows as the list's last entry.
                MatrixCursor extras = new MatrixCursor(new String[] {
                        "_id",
                        "sumbalance",
                        "sumlimit",
                        "started",
                        "ended"
                });
                extras.addRow(extraLineValues);

                Cursor[] cursors = {data, extras};
                Cursor extendedCursor = new MergeCursor(cursors);

                // changeCursor closes the cursor it replaces, so each reload releases the previous
                // merged cursor.
                watchLogCursorAdapter.changeCursor(extendedCursor);
                watchLogCursorAdapter.notifyDataSetChanged();
                break;
            }

            case LOADER_WATCHLOGSUM: {
                data.moveToPosition(0);
                double spending = 0, overspending = 0;
                if(data.getCount() == 0) {
                    //leave default - 0
                } else {

                    // The bar maximum is the larger of the first two columns of the first row,
                    // e.g. 1200 and 1500 gives 1500.
                    double maximum = data.getDouble(0) > data.getDouble(1) ? data.getDouble(0) : data.getDouble(1);
                    watchLogCursorAdapter.setMaximum(maximum);
                    watchLogCursorAdapter.notifyDataSetChanged();

                    spending = data.getDouble(data.getColumnIndex("sumbalance"));
                    // Limit minus balance, so a positive value is money left: limit 500 and
                    // balance 420 give 80, shown green as saving; balance 560 gives -60, shown as
                    // 60 in red as overspending.
                    overspending = data.getDouble(data.getColumnIndex("sumlimit")) -
                            data.getDouble(data.getColumnIndex("sumbalance"));
                }

                // An empty result or an exact match (0) takes the overspending branch.
                if(overspending > 0) {
                    overspendingLabel.setText(R.string.watch_summary_saving);
                    overspendingText.setText(StringUtils.format(overspending));
                    overspendingText.setTextColor(getResources().getColor(R.color.green_darker));
                } else {
                    overspendingLabel.setText(R.string.watch_summary_overspending);
                    overspendingText.setText(StringUtils.format(-overspending));
                    overspendingText.setTextColor(getResources().getColor(R.color.red_darker));
                }

                sumSpendingText.setText(StringUtils.format(spending));

                break;
            }

            case LOADER_UNUSED_ACCOUNTS: {
                fetchUnusedAccounts(data);
                break;
            }

            case LOADER_SUM_UNUSED_ACCOUNTS: {
                // The unwatched total is the first column of the first row; no row count is
                // checked before reading it.
                data.moveToFirst();
                double spending = data.getDouble(0);
                sumUnwatchedSpendingText.setText(StringUtils.format(spending));
                break;
            }

            default: throw new IllegalArgumentException("not implemented loader id: " + loader.getId());
        }

        // Posted so the scroll runs after the list has taken the adapter changes made above.
        watchLogSummaryList.post(new Runnable() {
            @Override
            public void run() {
                watchLogSummaryList.setSelection(watchLogCursorAdapter.getCount() - 1);
            }
        });
    }

    private void fetchUnusedAccounts(Cursor data) {
        LinearLayout unusedLayout = (LinearLayout) findViewById(R.id.budget_summary_unused_accounts);
        // Cleared first so a reload replaces the icons instead of appending a second set.
        unusedLayout.removeAllViews();

        // Both TypedArrays are recycled after the loop.
        final TypedArray icons = getResources().obtainTypedArray(R.array.icons);
        final TypedArray iconsColors = getResources().obtainTypedArray(R.array.icon_color_shapes);

            data.moveToPosition(0);
            // Builds one Account per row, from the first row until the cursor passes the last.
            while(!data.isAfterLast()) {
                final Account account = MoneyContentProvider.AccountBuilder.build(data);

                // Density is rounded to a whole pixel factor, e.g. 2.75 becomes 3, giving 9 px
                // padding and a 72 px icon; the 10 px margins are not scaled.
                int size = Math.round(getResources().getDisplayMetrics().density);
                int p = 3 * size; //padding
                int s = 24 * size; //size

                ImageView imageView = new ImageView(BudgetWatchSummaryActivity.this);
                // This background and image are overwritten below once the account's icon indexes
                // are resolved.
                imageView.setBackgroundResource(R.drawable.shape_round_blue);
                imageView.setImageResource(R.drawable.ic_a_car_2);

                LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(s, s);
                vp.setMargins(10,10,10,10);

                imageView.setPadding(p,p,p,p);
                unusedLayout.addView(imageView, vp);

                // The account's icon and icon color are indexes into the two resource arrays;
                // where the entry is not a resource, ic_a_money or shape_round_grey is used.
                int iconId = icons.getResourceId(account.getIcon(), R.drawable.ic_a_money);
                int iconColor = iconsColors.getResourceId(account.getIconColor(), R.drawable.shape_round_grey);

                imageView.setImageResource(iconId);
                imageView.setBackgroundResource(iconColor);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // account is a final local, so each listener shows the name of its own
                        // row's account.
                        Toast.makeText(BudgetWatchSummaryActivity.this, account.getName(), Toast.LENGTH_SHORT).show();
                    }
                });

                data.moveToNext();
            }

        icons.recycle();
        iconsColors.recycle();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called for any of the loaders; detaches the list from the merged cursor without closing
        // it.
        watchLogCursorAdapter.swapCursor(null);
    }

}//class
