/*
 * Shows a list of monthly income and expense totals with their averages above it, and opens a
 * month's detail report when a row is tapped. Two loaders query the statistics provider. The
 * summary loader feeds both the list adapter and the average calculation. The maximum loader
 * passes the largest monthly expense and income to the adapter through updateMaximum. Both loaders
 * start in onCreate only after the adapter and views exist, because their callbacks use them.
 */
package com.dalvenia.money.activity.report;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.adapter.report.MonthlySummaryCursorAdapter;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyStatisticsProvider;

public class MonthlySummaryActivity extends ActivityBase implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader ids that onCreateLoader and onLoadFinished switch on, to tell the monthly rows apart
	 * from the row of maxima.
	 */
	private static final int LOADER_MONTHLYSUM = 1;
	private static final int LOADER_MAX_OF_MONTHLYSUM = 2;

	private static final String LOGTAG = MonthlySummaryActivity.class.getSimpleName();
	private ListView summaryList;
	private MonthlySummaryCursorAdapter adapter;
	private TextView avgIncomeText;
	private TextView avgExpenseText;
	private TextView avgBalanceText;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_monthly_summary );

		// Created with no cursor; the summary loader supplies one later through changeCursor.
		adapter = new MonthlySummaryCursorAdapter( this, null );

		// Must run before the adapter is attached and before the loaders start, since the list and
		// the average text views are used in the loader callbacks.
		setupViews();
		summaryList.setAdapter( adapter );
		summaryList.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				// The month code is read from the adapter's row at the tapped position and passed
				// on as the report's month argument.
				String monthCode = adapter.fetchMonthCode( position );
				Log.i( LOGTAG, "monthcode is: " + monthCode );

				Intent i = new Intent( MonthlySummaryActivity.this, MonthDetailsReportActivity.class );
				i.putExtra( "ARG_REPORT_MONTH", monthCode );
				startActivity( i );

			}
		} );

		// initLoader reuses an existing loader with the same id after a configuration change, so
		// results are delivered again instead of being queried anew.
		getLoaderManager().initLoader( LOADER_MONTHLYSUM, null, this );
		getLoaderManager().initLoader( LOADER_MAX_OF_MONTHLYSUM, null, this );
	}

	private void setupViews() {
		summaryList = (ListView) findViewById( R.id.report_monthlysummary_list );
		avgIncomeText = (TextView) findViewById( R.id.report_monthlysummary_avg_income );
		avgExpenseText = (TextView) findViewById( R.id.report_monthlysummary_avg_expense );
		avgBalanceText = (TextView) findViewById( R.id.report_monthlysummary_avg_balance );
	}

	@Override
	public Loader<Cursor> onCreateLoader( int id, Bundle args ) {
		switch ( id ) {
		case LOADER_MONTHLYSUM:
			return new CursorLoader( this, MoneyStatisticsProvider.URI_MONTHLY_SUMMARY, null, null, null, null );
		case LOADER_MAX_OF_MONTHLYSUM:
			return new CursorLoader( this, MoneyStatisticsProvider.URI_MAX_OF_MONTHLY_SUMMARY, null, null, null, null );
		}
		// Reached only for an id other than the two loader constants.
		throw new IllegalArgumentException( "No such loader id: " + id );
	}

	@Override
	public void onLoadFinished( Loader<Cursor> loader, Cursor cursor ) {
		if ( cursor.getCount() == 0 ) {
			Log.i( LOGTAG, "Cursor is empty." );
		}
		switch ( loader.getId() ) {
		case LOADER_MONTHLYSUM:
			// Averages are computed before the cursor is handed to the adapter, while this method
			// still controls the cursor position.
			calculateShowAvgs( cursor );
			adapter.changeCursor( cursor );
			adapter.notifyDataSetChanged();
			// Scrolls to the last row; with 12 rows the selection is index 11.
			summaryList.setSelection( adapter.getCount() - 1 );
			break;

		case LOADER_MAX_OF_MONTHLYSUM:
			// Only the first row of the maximum query is read. The cursor stays open because the
			// loader owns it and may deliver it again.
			cursor.moveToFirst();
			float maxExpense = cursor.getFloat( cursor.getColumnIndex( "sumex" ) );
			float maxIncome = cursor.getFloat( cursor.getColumnIndex( "sumin" ) );
			// The expense maximum and then the income maximum both go through the same
			// updateMaximum call.
			adapter.updateMaximum( maxExpense );
			adapter.updateMaximum( maxIncome );
			break;
		}
	}

	/**
	 * Averages income, expense and balance (income minus expense) over every summary row and
	 * writes them into the three text views. For two months with income 300 and 100 and expense
	 * 200 and 50, the averages are 200, 125 and 75.
	 */
	private void calculateShowAvgs( Cursor cursor ) {

		// An empty cursor leaves the text views unchanged.
		if ( cursor.getCount() == 0 ) return;

		Db.dumpCursor( cursor );

		// start before the first row, so moveToNext reads the first month too
		cursor.moveToPosition( -1 );

		int count = 0;
		double sumIncome = 0;
		double sumExpense = 0;
		double sumBalance = 0;
		// Column indexes are looked up once, outside the loop, so the summary query must return
		// columns named sumin and sumex.
		int idxSumIn = cursor.getColumnIndex( "sumin" );
		int idxSumEx = cursor.getColumnIndex( "sumex" );
		while ( cursor.moveToNext() ) {
			count++;
			sumIncome += cursor.getDouble( idxSumIn );
			sumExpense += cursor.getDouble( idxSumEx );
			sumBalance += ( cursor.getDouble( idxSumIn ) - cursor.getDouble( idxSumEx ) );
		}
		Log.i( LOGTAG, "avg income: " + ( sumIncome / count ) );
		Log.i( LOGTAG, "avg expense: " + ( sumExpense / count ) );
		Log.i( LOGTAG, "avg balance: " + ( sumBalance / count ) );

		if ( count == 0 ) {
			findViewById( R.id.report_monthlysummary_label_avg ).setVisibility( View.GONE );
			avgIncomeText.setVisibility( View.GONE );
			avgExpenseText.setVisibility( View.GONE );
			avgBalanceText.setVisibility( View.GONE );
		}

		// Each average is turned into display text by StringUtils.format.
		avgIncomeText.setText( StringUtils.format( ( sumIncome / count ) ) );
		avgExpenseText.setText( StringUtils.format( ( sumExpense / count ) ) );
		avgBalanceText.setText( StringUtils.format( ( sumBalance / count ) ) );
	}

	@Override
	public void onLoaderReset( Loader<Cursor> loader ) {
		// On reset, the adapter lets go of the summary cursor without closing it.
		if ( loader.getId() == LOADER_MONTHLYSUM ) {
			adapter.swapCursor( null );
		}
	}
}
