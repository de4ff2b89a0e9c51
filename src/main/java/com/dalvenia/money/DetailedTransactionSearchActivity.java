/*
 * Collects transaction search filters (an account, a date range and free text) and opens
 * TransactionListViewActivity with them as intent extras. A loader reads all accounts, sorted by
 * type and then name. Its callbacks put a synthetic "all" row in front of the accounts and hand
 * the merged cursor to the spinner's adapter. The date fields start at the stored first_start time
 * and today, and are parsed back only when the search button is pressed.
 */
package com.dalvenia.money;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvenia.lib.ui.DatePickerFragment;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.adapter.AccountCursorAdapter;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import android.support.design.widget.FloatingActionButton;

import java.text.ParseException;
import java.util.Date;

public class DetailedTransactionSearchActivity extends ActivityBase {
	public Spinner accountSpinner;
	public TextView dateFromView;
	public TextView dateToView;
	public TextView freeTextView;
	public FloatingActionButton searchButton;
	public AccountCursorAdapter accountAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		applyPreferences(prefs);

		setContentView(R.layout.activity_detailed_transaction_search);

		initViews();

		// Starts without a cursor; the loader started at the end of onCreate supplies one.
		accountAdapter = new AccountCursorAdapter(this, null);
		accountAdapter.setLabelsEnabled(false);
		accountSpinner.setAdapter(accountAdapter);


		// With no first_start stored, the default 0 puts the start date at the Unix epoch.
		long firstStart = PreferenceManager.getDefaultSharedPreferences(this).getLong("first_start", 0);
		dateFromView.setText(StringUtils.formatDate(new Date(firstStart)));
		dateFromView.setOnClickListener(DatePickerFragment.buildDefaultOnClickListener(this));

		dateToView.setText(StringUtils.formatDate(new Date()));
		dateToView.setOnClickListener(DatePickerFragment.buildDefaultOnClickListener(this));


		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(DetailedTransactionSearchActivity.this, TransactionListViewActivity.class);

				i.putExtra("FILTER_QUERY_TEXT", freeTextView.getText().toString());
				// -1 is the "all accounts and categories" entry
				if (accountSpinner.getSelectedItemId() != -1) {
					// The account is read again by its id; unless the query returns exactly one
					// row, no SELECTED_ACCOUNT extra is added.
					Cursor c = getContentResolver().query(ContentUris.withAppendedId(Db.URI_ACCOUNT, accountSpinner.getSelectedItemId()), null, null, null, null);
					if (c.getCount() == 1) {
						c.moveToFirst();
						i.putExtra("SELECTED_ACCOUNT", MoneyContentProvider.AccountBuilder.build(c));
					}
					c.close();
				}

				try {
					i.putExtra("FILTER_TIME_FROM", StringUtils.parseDateOrThrow(dateFromView.getText().toString()).getTime());
					// The end bound adds one day minus one millisecond (86,399,999 ms), so a date
					// parsed at midnight yields 23:59:59.999 of that day, which includes the whole
					// day.
					i.putExtra("FILTER_TIME_TO", StringUtils.parseDateOrThrow(dateToView.getText().toString()).getTime() + (1000 * 60 * 60 * 24) - 1);
				} catch (ParseException e) {
					new AlertDialog.Builder(DetailedTransactionSearchActivity.this).setMessage(R.string.error_dateformat)
							.setNeutralButton(R.string.ok, null)
							.show();
					// the list is not opened with a wrong date range
					return;
				}

				startActivity(i);
			}
		});

		// initLoader reuses an existing loader with id 1, e.g. after a rotation, instead of
		// starting a new query.
		getLoaderManager().initLoader(1, null, createLoaderCallbacks());
	}

	public final void initViews() {
		accountSpinner = (Spinner) findViewById(R.id.dts_account);
		dateFromView = (TextView) findViewById(R.id.dts_date_from);
		dateToView = (TextView) findViewById(R.id.dts_date_to);
		freeTextView = (TextView) findViewById(R.id.dts_freetext);
		searchButton = (FloatingActionButton) findViewById(R.id.dts_search);
	}

	public final LoaderManager.LoaderCallbacks createLoaderCallbacks() {
		return new LoaderManager.LoaderCallbacks<Cursor>() {
			final String[] columns = new String[]{BaseColumns._ID, "_deleted", "name", "lastused", "atype", "cvalue",
					"currency", "necessity", "code", "alimit", "reportday", "negative",
					"pdate", "pvalue", "icon", "iconcolor"};


			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				// A null projection returns every account column, and the sort groups accounts of
				// the same type, ordered by name.
				return new CursorLoader(DetailedTransactionSearchActivity.this, Db.URI_ACCOUNT, null, null, null, "atype ASC, name ASC");
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				// The synthetic row uses the same 16 column names, with one value each;
				// MergeCursor reports the column names of whichever part it is on, so the adapter
				// reads this row by the same names as the account rows.
				MatrixCursor allWithNone = new MatrixCursor(columns);
				// The synthetic entry has _ID -1, so the spinner reports -1 when it is selected,
				// and the search button then adds no account filter.
				// icon and colour 0: the account adapter has no icon -1
				allWithNone.addRow(new Object[]{-1, 0, "All accounts and categories", 0, null, 0, "", 0, 0, 0, 1, 0, 0, 0, 0, 0});

				// The synthetic row comes first, so it is the spinner's first entry.
				Cursor merged = new MergeCursor(new Cursor[]{allWithNone, data});

				// changeCursor closes the previously set merged cursor on each reload.
				accountAdapter.changeCursor(merged);
				accountAdapter.notifyDataSetChanged();
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {

			}
		};
	}
}
