/*
 * Shows the stored TSR rows in a list and opens TsrEditActivity either for a tapped row or, from
 * the add button, with no row selected. A LoaderManager loader queries
 * MoneyStatisticsProvider.URI_TSR_WITH_DETAILS off the UI thread and hands the resulting cursor to
 * the adapter, which starts with no cursor. The list reloads when a content observer on
 * MoneyContentProvider.URI_TSR fires and whenever a started activity returns. The observer is
 * registered in onCreate and must be unregistered in onDestroy.
 */
package com.dalvenia.money.activity.scheduling;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.adapter.TsrCursorAdapter;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.provider.MoneyStatisticsProvider;

/**
 * A screen that lists all TSRs registered in the database
 * <p>
 * Forwards the user to {@link TsrEditActivity} to edit a specific TSR or to add a new one.
 */

public class TsrListActivity extends ActivityBase implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOGTAG = TsrListActivity.class.getSimpleName();

    /**
     * Loader id shared by initLoader, both restartLoader calls and the callback switches; any
     * other id makes those switches throw.
     */
    private static final int LOADER_TSR = 1;

    private ListView tsrList;
    private TsrCursorAdapter adapter;
    private TextView failsafeText;
    private ImageView addButton;
    private ContentObserver tsrObserver;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tsr_list);

        setupViews();
        // The empty-list text stays hidden until a load reports zero rows.
        failsafeText.setVisibility(View.GONE);

        // Create the list adapter without a cursor (loaded in a background thread)
        adapter = new TsrCursorAdapter(this, null);
        tsrList.setAdapter(adapter);

        tsrList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TsrListActivity.this, TsrEditActivity.class);
                // The row view's tag must be the TsrItemViewHolder the adapter attached; its tsr
                // value travels to the editor under the "SELECTED_TSR" key.
                intent.putExtra("SELECTED_TSR", ((TsrCursorAdapter.TsrItemViewHolder) view.getTag()).tsr);
                startActivity(intent);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No "SELECTED_TSR" extra is added here, which is what separates adding a new TSR
                // from editing a tapped row.
                Intent intent = new Intent(TsrListActivity.this, TsrEditActivity.class);
                startActivity(intent);
            }
        });

        // Start loading the configured TSRs
        getLoaderManager().initLoader(LOADER_TSR, null, this);

        // The Handler is created on the thread running onCreate, the main thread, so onChange and
        // the loader restart run there.
        tsrObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                getLoaderManager().restartLoader(LOADER_TSR, null, TsrListActivity.this);
                super.onChange(selfChange);
            }
        };
        // With notifyForDescendants true, a change notified on URI_TSR or any URI below it
        // restarts the loader, even though the loader itself reads URI_TSR_WITH_DETAILS.
        getContentResolver().registerContentObserver(MoneyContentProvider.URI_TSR, true, tsrObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        addButton.setBackgroundResource(R.drawable.shape_fab_red);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the resolver keeps calling an
        // observer that holds this destroyed activity.
        getContentResolver().unregisterContentObserver(tsrObserver);
        super.onDestroy();
    }

    /**
     * Find the Views in the layout and link them to the member variables
     */
    private void setupViews() {
        addButton = (ImageView) findViewById(R.id.tsr_add_button);
        tsrList = (ListView) findViewById(R.id.tsr_list);
        failsafeText = (TextView) findViewById(R.id.tsr_failsafe);
    }

    /**
     * LoaderManager callback
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_TSR:
                // A null projection returns every column; rows are ordered by frequency_mode, then
                // by frequency within each mode.
                return new CursorLoader(this, MoneyStatisticsProvider.URI_TSR_WITH_DETAILS, null, null, null, "frequency_mode ASC, frequency ASC");
            default:
                throw new IllegalArgumentException("No such loader id: " + id);
        }
    }

    /**
     * LoaderManager callback
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Db.dumpCursor(cursor);
        // With no rows, the empty-list text is shown and the adapter gets the empty cursor.
        if (cursor.getCount() == 0) {
            failsafeText.setVisibility(View.VISIBLE);
            adapter.changeCursor(cursor);
        } else {
            failsafeText.setVisibility(View.GONE);
            // Only reached when the cursor has at least one row.
            switch (loader.getId()) {
                case LOADER_TSR:
                    adapter.changeCursor(cursor);
                    adapter.notifyDataSetChanged();
                    // Scrolls to the last row; the count is at least one in this branch, so with
                    // three rows the selection is index 2 and never -1.
                    tsrList.setSelection(adapter.getCount() - 1);
                    break;
                default:
                    throw new IllegalArgumentException("No such loader id: " + loader.getId());
            }
        }
    }

    /**
     * LoaderManager callback
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter releases the cursor of a reset loader.
        adapter.swapCursor(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every return from a started activity, such as TsrEditActivity, re-runs the query
        // whatever the request or result code.
        getLoaderManager().restartLoader(LOADER_TSR, null, TsrListActivity.this);
    }
}
