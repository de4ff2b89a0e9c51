/*
 * Shows the budget watches as a list, with a tappable placeholder for creating one when the list
 * is empty. Each time the view is created, the watches are first reset through the content
 * provider; then a CursorLoader fills the list, sorted by base and then name. The loader is
 * restarted on every resume and whenever transaction data changes while the fragment is visible. A
 * tap opens a watch's details and a long press opens the editor; both rebuild the Watch from the
 * adapter's cursor row.
 */
package com.dalvenia.money.fragment.main;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvenia.money.BudgetWatchEditActivity;
import com.dalvenia.money.BudgetWatchViewActivity;
import com.dalvenia.money.R;
import com.dalvenia.money.adapter.BudgetWatchCursorAdapter;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.provider.MoneyContentProvider;

public class BudgetWatchPageFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOGTAG = BudgetWatchPageFragment.class.getSimpleName();
    private View rootView;
    private ListView budgetList;
    private BudgetWatchCursorAdapter adapter;
    /**
     * Loader id shared by initLoader, restartLoader, onCreateLoader and onLoadFinished; any other
     * id makes both callbacks throw.
     */
    private static final int LOADER_WATCHES = 1;

    private View emptyListWrapper;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so its lifetime matches the
     * view's.
     */
    private ContentObserver transactionObserver;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Runs before the loader starts, so the first query already sees the watches as updated by
        // this provider call.
        resetWatches();

        rootView = inflater.inflate(R.layout.fragment_budgetwatch_page,
                container, false);

        budgetList = (ListView) rootView
                .findViewById(R.id.fragment_budgetwatch_list);

        // enable nested scrolling on SDK 21+
        if (Build.VERSION.SDK_INT >= 21) {
            budgetList.setNestedScrollingEnabled(true);
        }

        // empty list placeholder, hidden until data is loaded
        emptyListWrapper = rootView
                .findViewById(R.id.fragment_budgetwatch_emptywrapper);
        emptyListWrapper.setVisibility(View.GONE);

        // The empty-state image doubles as a "create watch" button that opens the editor with no
        // extras.
        rootView.findViewById(R.id.fragment_budgetwatch_empty_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), BudgetWatchEditActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // Starts with a null cursor; rows arrive only through onLoadFinished.
        adapter = new BudgetWatchCursorAdapter(getActivity(), null);
        budgetList.setAdapter(adapter);

        // initializes loader
        getLoaderManager().initLoader(LOADER_WATCHES, null, this);

        budgetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // In a CursorAdapter, getItem returns the shared cursor already moved to this
                // position, so the builder reads that row.
                final Cursor cursor = (Cursor) adapter.getItem(position);
                final Watch selectedWatch = MoneyContentProvider.WatchBuilder.build(cursor);
                Log.i(LOGTAG, "selected item: " + selectedWatch);

                // open budgetwatch details
                Intent intent = new Intent(getActivity(), BudgetWatchViewActivity.class);
                intent.putExtra("SELECTED_BUDGETWATCH", selectedWatch);
                intent.putExtra("REQUESTCODE", 1002);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult with request code 1002, which is also passed in the extras.
                startActivityForResult(intent, 1002);
            }
        });

        budgetList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                final Cursor cursor = (Cursor) adapter.getItem(position);
                final Watch selectedWatch = MoneyContentProvider.WatchBuilder.build(cursor);
                Log.i(LOGTAG, "selected item: " + selectedWatch);

                // open budgetwatch editor
                Intent intent = new Intent(getActivity(), BudgetWatchEditActivity.class);
                intent.putExtra("SELECTED_BUDGETWATCH", selectedWatch);
                // Started from the activity, so the result for this editor goes to the activity
                // rather than to this fragment.
                getActivity().startActivityForResult(intent, 1002);
                // True consumes the long click, so the item click does not also fire.
                return true;
            }
        });

        // listen to transaction changes and reload watches
        transactionObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // Reloads only while visible; a hidden page catches up through onResume instead.
                if (isVisible()) {
                    getLoaderManager().restartLoader(LOADER_WATCHES, null, BudgetWatchPageFragment.this);
                    super.onChange(selfChange);
                }
            }
        };
        // The true flag also reports changes to URIs below URI_TRANSACTION.
        getActivity().getContentResolver().registerContentObserver(MoneyContentProvider.URI_TRANSACTION, true, transactionObserver);

        return rootView;
    }

    private void resetWatches() {
        // reset watches
        getActivity().getContentResolver().update(MoneyContentProvider.URI_FIND_AND_CLEAR_WATCHES, null, null, null);
    }

    @Override
    public void onDestroyView() {
        getActivity().getContentResolver().unregisterContentObserver(transactionObserver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting rather than re-initialising forces a fresh query, so edits made in the view
        // or edit screens show on return.
        getLoaderManager().restartLoader(LOADER_WATCHES, null, this);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int type, Bundle args) {
        switch (type) {
            case LOADER_WATCHES:
                CursorLoader watchesCursorLoader = new CursorLoader(
                        getActivity(),
                        MoneyContentProvider.URI_WATCH,
                        null,
                        null,
                        null,
                        "wbase ASC, wname ASC");
                return watchesCursorLoader;
            default:
                throw new IllegalArgumentException("not implemented type: " + type);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Zero rows shows the placeholder and hides the list; otherwise the reverse.
        if (cursor.getCount() == 0) {
            emptyListWrapper.setVisibility(View.VISIBLE);
            budgetList.setVisibility(View.GONE);
        } else {
            emptyListWrapper.setVisibility(View.GONE);
            budgetList.setVisibility(View.VISIBLE);
        }

        if (cursor.getCount() != 0) {
            switch (loader.getId()) {
                case LOADER_WATCHES:
                    cursor.moveToPosition(0);
                    // changeCursor closes the adapter's previous cursor before showing the new
                    // one.
                    this.adapter.changeCursor(cursor);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    throw new IllegalArgumentException("Not implemented loader id: " + loader.getId());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor leaves the old cursor open, since the loader owns it and closes it itself.
        this.adapter.swapCursor(null);
    }
}
