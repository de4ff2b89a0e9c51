/*
 * Lists accounts from the content provider in a ListView, loaded through a CursorLoader sorted by
 * type and then name. A tap opens AccountViewActivity, and a long press opens one of two edit
 * activities depending on an AppState flag. Each passes the built Account as "SELECTED_ACCOUNT"
 * and starts from the host activity with request code 1001. The list reloads on every resume and,
 * while visible, whenever the transaction URI reports a change through a ContentObserver.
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

import com.dalvenia.money.AccountEditActivity;
import com.dalvenia.money.AccountViewActivity;
import com.dalvenia.money.R;
import com.dalvenia.money.activity.account2.AccountEdit2Activity;
import com.dalvenia.money.adapter.AccountCursorAdapter;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.AppState;

public class AccountPageFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOGTAG = AccountPageFragment.class.getSimpleName();
    /**
     * Id shared by initLoader, restartLoader and the observer, so all of them act on the same
     * account query.
     */
    private static final int LOADER_ACCOUNTS = 1;

    private AccountCursorAdapter accountAdapter = null;
    private ContentObserver transactionObserver = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_account_page, container, false);

        // Starts with no cursor; rows appear only once onLoadFinished hands the adapter the loaded
        // cursor.
        accountAdapter = new AccountCursorAdapter(getActivity(), null);
        //Initialise the loader
        getLoaderManager().initLoader(LOADER_ACCOUNTS, null, this);

        ListView accountListFragment = (ListView) rootView.findViewById(R.id.fragment_account_list);
        accountListFragment.setAdapter(accountAdapter);

        // setNestedScrollingEnabled only exists from API 21, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            accountListFragment.setNestedScrollingEnabled(true);
        }

        accountListFragment.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) accountAdapter.getItem(position);
                Account selectedAccount = MoneyContentProvider.AccountBuilder.build(cursor);
                Log.i(LOGTAG, "selected item: " + selectedAccount);

                // The flag picks the edit screen; both branches send the same extra and request
                // code, so the host activity's result handling works for either.
                if(new AppState(getActivity()).isAccountEditV2Enabled()) {
                    Intent intent = new Intent(getActivity(), AccountEdit2Activity.class);
                    Log.i(LOGTAG, "selected item id: " + selectedAccount);

                    intent.putExtra("SELECTED_ACCOUNT", selectedAccount);
                    getActivity().startActivityForResult(intent, 1001);
                }else {
                    Intent intent = new Intent(getActivity(), AccountEditActivity.class);
                    Log.i(LOGTAG, "selected item id: " + selectedAccount);

                    intent.putExtra("SELECTED_ACCOUNT", selectedAccount);
                    getActivity().startActivityForResult(intent, 1001);
                }
                // Returning true reports the long press as consumed.
                return true;
            }
        });

        accountListFragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) accountAdapter.getItem(position);
                Account selectedAccount = MoneyContentProvider.AccountBuilder.build(cursor);
                Log.i(LOGTAG, "selected item: " + selectedAccount);

                Intent intent = new Intent(getActivity(), AccountViewActivity.class);
                Log.i(LOGTAG, "selected item id: " + selectedAccount);

                intent.putExtra("SELECTED_ACCOUNT", selectedAccount);
                getActivity().startActivityForResult(intent, 1001);
            }
        });


        transactionObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Reloads only while visible; changes that happen while hidden are picked up by
                // the restart in onResume.
                if (isVisible()) {
                    getLoaderManager().restartLoader(LOADER_ACCOUNTS, null, AccountPageFragment.this);
                }
            }
        };
        // Passing true also reports changes on URIs below URI_TRANSACTION.
        getActivity().getContentResolver().registerContentObserver(MoneyContentProvider.URI_TRANSACTION, true, transactionObserver);
        return rootView;
    }

    @Override
    public void onResume() {
        resetList();
        Log.i(LOGTAG, "AccountPageFragment has been resumed.");
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so a recreated view does not leave an extra
        // observer behind.
        getActivity().getContentResolver().unregisterContentObserver(transactionObserver);
        Fragment editFragment = getFragmentManager().findFragmentById(R.id.fragment_account_edit);
        Fragment listFragment = getFragmentManager().findFragmentById(R.id.fragment_account_list);
        // Any RuntimeException from removing the fragments is logged instead of thrown.
        try {
            if (editFragment != null) {
                getFragmentManager().beginTransaction().remove(editFragment).commit();
            }
            if (listFragment != null) {
                getFragmentManager().beginTransaction().remove(listFragment).commit();
            }
        } catch (RuntimeException e) {
            Log.e(LOGTAG, "Unable to perform ondestroy");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection, selection and arguments load every column of every account, sorted by
        // atype and then name.
        CursorLoader loader = new CursorLoader(
                getActivity(),
                MoneyContentProvider.URI_ACCOUNT,
                null,
                null,
                null,
                "atype ASC, name ASC"
        );

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor(null) drops the adapter's reference without closing the cursor, which the
        // loader owns.
        accountAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor puts in the new cursor and closes the one the adapter held before.
        accountAdapter.changeCursor(cursor);
        accountAdapter.notifyDataSetChanged();
    }

    public void resetList() {
        // Restarting discards the loader's previous result and runs the query again, reaching the
        // adapter through onLoadFinished.
        getLoaderManager().restartLoader(LOADER_ACCOUNTS, null, this);
    }
}
