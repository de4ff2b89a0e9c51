/*
 * Shows a list of transactions and their total, limited to one account, one budget watch, a list
 * of account ids, or nothing, and further narrowed by an optional time range, search text, payer
 * and rating taken from the launching intent. onCreate reads the extras, and startLoader picks a
 * matching pair of loader ids, one for the rows and one for the sum, and restarts both. For each
 * id, onCreateLoader builds a SQL selection string and its argument array through paired append
 * helpers that must add placeholders and values in step. onLoadFinished gives row cursors to the
 * adapter and writes the sum into the total view, then restores a scroll position. Search typing
 * goes through the PostSearch debounce, and content changes, edit results and the time-filter
 * toggle all restart the same loader pair.
 */
package com.dalvenia.money;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dalvenia.lib.ui.ArrayUtils;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.activity.report.monthlydots.MonthlyDotsActivity;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.adapter.TransactionCursorAdapter;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.AppState;
import com.dalvenia.money.utils.ui.ActivityUtils;

/**
 * Acts as the callback for all eight loader ids, so onCreateLoader and onLoadFinished branch on
 * the id to tell row loaders from sum loaders.
 */
public class TransactionListViewActivity
		extends ActivityBase
		implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String ARG_DISABLE_CALENDAR_NAVIGATION = "ARG_DISABLE_CALENDAR_NAVIGATION";
	/**
	 * Sent with the edit intent as the first visible row index, and read back from the result data
	 * in onActivityResult to restore the list's scroll position.
	 */
	public static final String ARG_LAST_SCROLL_POSITION = "ARG_LAST_SCROLL_POSITION";
	/**
	 * Pixel offset of the first visible row from the list's top padding, paired with
	 * ARG_LAST_SCROLL_POSITION for setSelectionFromTop.
	 */
	public static final String ARG_LAST_SCROLL_POSITION_PX = "ARG_LAST_SCROLL_POSITION_PX";

	/**
	 * Debounce window in milliseconds: a search runs only after this long passes with no further
	 * keystroke.
	 */
	private static final long KEYSTROKE_THRESHOLD = 500;

	/**
	 * Row loaders use ids 1 to 4, and onLoadFinished relies on them staying at or below
	 * LOADER_TRANSACTIONS_ALL to find row loaders when a cursor is empty.
	 */
	private static final int LOADER_TRANSACTIONS_FROM_ACCOUNT = 1;
	private static final int LOADER_TRANSACTIONS_FROM_WATCH = 2;
	private static final int LOADER_TRANSACTIONS_FROM_ACCOUNT_LIST = 3;
	private static final int LOADER_TRANSACTIONS_ALL = 4;

	/**
	 * Sum loaders use ids 5 to 8 and are always started with BUNDLE_SUM_TRUE, so their query
	 * returns a single summed column.
	 */
	private static final int LOADER_SUM_TRANSACTIONS_FROM_ACCOUNT = 5;
	private static final int LOADER_SUM_TRANSACTIONS_FROM_WATCH = 6;
	private static final int LOADER_SUM_TRANSACTIONS_FROM_ACCOUNT_LIST = 7;
	private static final int LOADER_SUM_TRANSACTIONS_ALL = 8;

	private static final int REQUESTCODE_EDIT = 1;

	private static final String ARG_SUM = "ARG_SUM";
	private static final String ARG_EXPENSE_ONLY = "ARG_EXPENSE_ONLY";

	private static final String QUERYKEY_SUM = "QUERYKEY_SUM";
	private static final String LOGTAG = TransactionListViewActivity.class.getSimpleName();

	/**
	 * Shared, unchanged argument bundle for every sum loader: ARG_SUM switches the projection to
	 * the sum, and ARG_EXPENSE_ONLY adds the expense-type filter unless a watch is shown.
	 */
	private static final Bundle BUNDLE_SUM_TRUE = new Bundle();

	/**
	 * Sentinels for cursorPosition: -2 leaves the scroll alone, -1 jumps to the last row, and any
	 * value of 0 or more is a row index given to setSelectionFromTop.
	 */
	private static final int CURSORPOSITION_KEEP = -2;
	private static final int CURSORPOSITION_SCROLL_BOTTOM = -1;

	static {
		BUNDLE_SUM_TRUE.putBoolean(ARG_SUM, true);
		BUNDLE_SUM_TRUE.putBoolean(ARG_EXPENSE_ONLY, true);
	}

	private Account account;
	private Integer[] accountIds;
	private boolean forceFilterAccountToOnly;
	private Watch watch;
	private WatchBase watchBase;

	private Long timeFrom;
	private Long timeTo;

	private TextView totalSpendings;
	private ListView transactionsList;

	private TransactionCursorAdapter transactionAdapter;
	private String queryString = "";
	// the payer or rating group picked in the pie reports: an absent payer and rating -1 stand for
	// their "Other" group
	private boolean filterPayer;
	private String payer;
	private Integer rating;
	/**
	 * Remain -1 until startLoader sets them, and restartQuery checks the sum id against -1 before
	 * restarting it.
	 */
	private int currentLoaderId = -1;
	private int currentSumLoaderId = -1;
	/**
	 * Time of the latest search keystroke, which each PostSearch compares against to decide
	 * whether it is still the newest.
	 */
	private long lastKeystrokeOnSearch = System.currentTimeMillis();

	/**
	 * Starts true, so the time range from the extras applies at once; the filter menu item flips
	 * it and reloads.
	 */
	private boolean filterCurrentTimeframeOnly = true;

	private int cursorPosition = CURSORPOSITION_SCROLL_BOTTOM;
	private int cursorPositionOffsetPx = 0;

	private boolean disableCalendarNavigation = false;

	private ContentObserver transactionObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			account = (Account) extras.getSerializable( "SELECTED_ACCOUNT" );
			forceFilterAccountToOnly = extras.getBoolean( "FILTER_ACCOUNT_TO_ONLY", false );
			watch = (Watch) extras.getSerializable( "SELECTED_BUDGETWATCH" );
			watchBase = (WatchBase) extras.getSerializable( "TRANSACTION_GROUPING" );
			// getLong returns 0 for a missing key, so a list opened without a time range gets
			// timeTo 0 and is caught by the check below.
			timeFrom = extras.getLong( "FILTER_TIME_FROM" );
			timeTo = extras.getLong( "FILTER_TIME_TO" );
			accountIds = (Integer[]) extras.getSerializable( "SELECTED_ACCOUNT_ID_LIST" );
			// the search text put by DetailedTransactionSearchActivity seeds the text filter
			queryString = extras.getString( "FILTER_QUERY_TEXT", "" );
			filterPayer = extras.containsKey( "FILTER_PAYER" );
			payer = extras.getString( "FILTER_PAYER" );
			rating = extras.containsKey( "FILTER_RATING" ) ? extras.getInt( "FILTER_RATING" ) : null;

			disableCalendarNavigation = extras.getBoolean( ARG_DISABLE_CALENDAR_NAVIGATION );

			// Nulling both bounds makes appendTimeFilter add no clause, so a zero end time means
			// no time filter rather than a range ending at 0.
			if (0 == timeTo) {
				timeFrom = null;
				timeTo = null;
			}
		}

		if (watchBase == null) {
			watchBase = WatchBase.MONTH;
		}

		// Picks and restarts the loader pair before the layout is set, so the title and icon are
		// set here as well.
		startLoader();

		setContentView( R.layout.activity_transaction_listview );

		totalSpendings = (TextView) findViewById( R.id.transaction_view_totalspendings );
		transactionsList = (ListView) findViewById( R.id.transaction_view_transactionlist );

		// The adapter is given MONTH in place of YEAR; watchBase is not read again after this.
		watchBase = (watchBase == WatchBase.YEAR) ? WatchBase.MONTH : watchBase;
		transactionAdapter = new TransactionCursorAdapter( this, null, watchBase );

		transactionAdapter.setCompactMode( PreferenceManager.getDefaultSharedPreferences( this ).getBoolean(
				"KEY_TRANSACTION_VIEW_COMPACT", false ) );

		transactionsList.setAdapter( transactionAdapter );

		// Fires on the main thread through a Handler created here, and restarts the current row
		// loader with null args and the sum loader with BUNDLE_SUM_TRUE, so both views follow
		// provider changes.
		transactionObserver = new ContentObserver( new Handler() ) {

					@Override
					public void onChange(boolean selfChange) {

						getLoaderManager().restartLoader( currentLoaderId, null, TransactionListViewActivity.this );
						getLoaderManager()
								.restartLoader( currentSumLoaderId, BUNDLE_SUM_TRUE, TransactionListViewActivity.this );

						super.onChange( selfChange );
					};
				};
		// Passing true also reports changes to URIs below the transaction URI, such as single rows
		// addressed by id.
		getContentResolver().registerContentObserver( MoneyContentProvider.URI_TRANSACTION, true,
				transactionObserver );

		transactionsList.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i( LOGTAG, "selected transaction id: " + id );

				ContentResolver cr = getContentResolver();
				// Loads the tapped row by appending its id to the transaction URI, and the first
				// row of the result is turned into the transaction object passed to the editor.
				Cursor cursor = cr.query( MoneyContentProvider.URI_TRANSACTION.buildUpon().appendPath( id + "" ).build(),
						null, null, null, null );
				cursor.moveToFirst();

				Class<? extends Activity> clazz;
				// The AppState flag decides which of the two edit activities opens; both receive
				// the same extras.
				boolean newTransferEnabled = (new AppState( TransactionListViewActivity.this )).isNewTransferEnabled();
				if (newTransferEnabled) {
					clazz = TransactionEdit2Activity.class;
				} else {
					clazz = TransactionEditActivity.class;
				}

				Intent intent = new Intent( TransactionListViewActivity.this, clazz );
				intent.putExtra( "SELECTED_TRANSACTION", MoneyContentProvider.TransactionBuilder.build( cursor ) );

				// Records the first visible row and its pixel offset from the list's top padding,
				// for example index 14 and top -20, so the scroll can be restored when the editor
				// returns.
				int index = transactionsList.getFirstVisiblePosition();
				View v = transactionsList.getChildAt( 0 );
				int top = (v == null) ? 0 : (v.getTop() - transactionsList.getPaddingTop());

				intent.putExtra( ARG_LAST_SCROLL_POSITION, index );
				intent.putExtra( ARG_LAST_SCROLL_POSITION_PX, top );

				startActivityForResult( intent, REQUESTCODE_EDIT );

				cursor.close();
			}

		} );

		transactionsList.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i( LOGTAG, "selected transaction id: " + id );

				ContentResolver cr = getContentResolver();
				// The view holder keeps the row's checkflag, which toggles between 0 and 1, and
				// any nonzero value becomes 0.
				TransactionCursorAdapter.TransactionViewHolder holder = (TransactionCursorAdapter.TransactionViewHolder) view
						.getTag();

				int flag = holder.getCheckflag();
				if (flag == 0) {
					flag = 1;
				} else {
					flag = 0;
				}

				holder.setCheckflag( flag );
				ContentValues cv = new ContentValues();
				cv.put( "checkflag", flag );

				// Writes the new flag to the provider row for this id; the holder was updated
				// first, so the row shows the change before any reload.
				int updateCount = cr.update( ContentUris.withAppendedId( Db.URI_TRANSACTION, id ), cv, null, null );

				Log.i( LOGTAG, updateCount + " rows updated" );

				// Saves the scroll position so that onLoadFinished, after a reload, returns to
				// this row instead of jumping to the bottom.
				cursorPosition = transactionsList.getFirstVisiblePosition();

				View v = transactionsList.getChildAt( 0 );
				cursorPositionOffsetPx = (v == null) ? 0 : (v.getTop() - transactionsList.getPaddingTop());

				transactionAdapter.notifyDataSetChanged();

				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		} );

	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the observer from restarting loaders for an activity that is gone.
		if (transactionObserver != null) {
			getContentResolver().unregisterContentObserver( transactionObserver );
		}
		super.onDestroy();
	}

	/**
	 * Modes are checked in a fixed order: account, then watch, then account list, then all, so an
	 * account in the extras wins over a watch or id list given too.
	 */
	private void startLoader() {
		if (account != null) {
			currentLoaderId = LOADER_TRANSACTIONS_FROM_ACCOUNT;
			currentSumLoaderId = LOADER_SUM_TRANSACTIONS_FROM_ACCOUNT;
			ActivityUtils.setupIcon( this, account );
			setTitle( getResources().getString( R.string.title_activity_transaction_details, account.getName() ) );
		} else if (watch != null) {
			currentLoaderId = LOADER_TRANSACTIONS_FROM_WATCH;
			currentSumLoaderId = LOADER_SUM_TRANSACTIONS_FROM_WATCH;
			ActivityUtils.setupIcon( this, watch );
			setTitle( getResources().getString( R.string.title_activity_transaction_details, watch.getName() ) );
		} else if (accountIds != null) {
			currentLoaderId = LOADER_TRANSACTIONS_FROM_ACCOUNT_LIST;
			currentSumLoaderId = LOADER_SUM_TRANSACTIONS_FROM_ACCOUNT_LIST;
			setTitle( getResources().getString( R.string.title_activity_transaction_filtered ) );
		} else {
			currentLoaderId = LOADER_TRANSACTIONS_ALL;
			currentSumLoaderId = LOADER_SUM_TRANSACTIONS_ALL;
			setTitle( getResources().getString( R.string.title_activity_transaction_all ) );

		}

		// restartLoader discards any earlier loader with the same id, so calling this again, as
		// the filter toggle does, reruns the queries with the current filters.
		getLoaderManager().restartLoader( currentLoaderId, null, this );
		getLoaderManager().restartLoader( currentSumLoaderId, BUNDLE_SUM_TRUE, this );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if ((data != null) && (data.getExtras() != null)) {
			// Without the key the position falls back to -1, which scrolls to the bottom after the
			// reload.
			cursorPosition = data.getExtras().getInt( ARG_LAST_SCROLL_POSITION, CURSORPOSITION_SCROLL_BOTTOM );
			cursorPositionOffsetPx = data.getExtras().getInt( ARG_LAST_SCROLL_POSITION_PX, 0 );

			Log.i( LOGTAG, "CURSOR POSITION SET TO " + cursorPosition );
		} else {
			Log.i( LOGTAG, "NO RETURNING CURSOR POSITION" );
		}

		// Restarts the same loader pair that startLoader chose, following the same order of modes.
		switch (requestCode) {
			case REQUESTCODE_EDIT: {
				if (account != null) {
					getLoaderManager().restartLoader( LOADER_TRANSACTIONS_FROM_ACCOUNT, null, this );
					getLoaderManager().restartLoader( LOADER_SUM_TRANSACTIONS_FROM_ACCOUNT, BUNDLE_SUM_TRUE, this );
				} else if (watch != null) {
					getLoaderManager().restartLoader( LOADER_TRANSACTIONS_FROM_WATCH, null, this );
					getLoaderManager().restartLoader( LOADER_SUM_TRANSACTIONS_FROM_WATCH, BUNDLE_SUM_TRUE, this );
				} else if (accountIds != null) {
					getLoaderManager().restartLoader( LOADER_TRANSACTIONS_FROM_ACCOUNT_LIST, null, this );
					getLoaderManager()
							.restartLoader( LOADER_SUM_TRANSACTIONS_FROM_ACCOUNT_LIST, BUNDLE_SUM_TRUE, this );
				} else {
					getLoaderManager().restartLoader( LOADER_TRANSACTIONS_ALL, null, this );
					getLoaderManager().restartLoader( LOADER_SUM_TRANSACTIONS_ALL, BUNDLE_SUM_TRUE, this );
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate( R.menu.menu_transaction_view, menu );

		final SearchView search = (SearchView) MenuItemCompat.getActionView( menu
				.findItem( R.id.menu_transactionview_search ) );
		MenuItem filterMenuItem = menu.findItem( R.id.menu_transactionview_filtertime );
		MenuItem calendarItem = menu.findItem( R.id.menu_transactionview_calendarview );
		MenuItem compactItem = menu.findItem( R.id.menu_transactionview_compact );

		if (PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( "KEY_TRANSACTION_VIEW_COMPACT",
				false )) {
			compactItem.setChecked( true );
		} else {
			compactItem.setChecked( false );
		}

		if (disableCalendarNavigation)
			calendarItem.setVisible( false );
		// The time-frame toggle shows only in account or watch mode; in the other modes the time
		// filter stays on.
		if ((account == null) && (watch == null)) {
			filterMenuItem.setVisible( false );
		}

		search.setOnQueryTextListener( new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String newText) {
				restartQuery( newText );
				search.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				lastKeystrokeOnSearch = System.currentTimeMillis();
				// Every keystroke posts its own PostSearch after the threshold, and only the one
				// whose keystroke was last goes on to run the query.
				search.postDelayed( new PostSearch( newText ), KEYSTROKE_THRESHOLD );
				return false;
			}
		} );

		filterMenuItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The new value is used by onCreateLoader, and startLoader restarts both loaders
				// so the time clause is added or dropped; returning false leaves the item for
				// normal menu handling too.
				filterCurrentTimeframeOnly = !filterCurrentTimeframeOnly;
				if (filterCurrentTimeframeOnly) {
					item.setIcon( R.drawable.ic_filter_remove );
				} else {
					item.setIcon( R.drawable.ic_filter );
				}
				item.setChecked( filterCurrentTimeframeOnly );
				startLoader();
				return false;
			}
		} );

		calendarItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				Intent intent = new Intent( TransactionListViewActivity.this, MonthlyDotsActivity.class );
				startActivity( intent );

				return false;
			}
		} );

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			// The home item is consumed with no action.
			case android.R.id.home:
				break;
			case R.id.menu_transactionview_compact:

				boolean compactMode = PreferenceManager.getDefaultSharedPreferences( this ).getBoolean(
						"KEY_TRANSACTION_VIEW_COMPACT", false );
				// Flips the stored preference, not the item's current check state, so the saved
				// value and the menu stay in step.
				item.setChecked( !compactMode );

				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences( this ).edit();
				edit.putBoolean( "KEY_TRANSACTION_VIEW_COMPACT", item.isChecked() );

				transactionAdapter.setCompactMode( item.isChecked() );
				transactionAdapter.notifyDataSetChanged();

				edit.commit();

				// restart the activity with the new mode:
				Intent intent = new Intent( this, TransactionListViewActivity.class );
				// keeps the account, watch and time filters this list was opened with
				intent.putExtras( getIntent() );
				// The new activity rebuilds its adapter and menu from the committed preference,
				// and finish removes this one.
				startActivity( intent );
				finish();

				break;
			default:
				ret = super.onOptionsItemSelected( item );
		}

		return ret;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = null;

		// Row loaders get a null projection and so all columns; sum loaders get a single
		// sum(amount) column aliased to QUERYKEY_SUM, which onLoadFinished reads by name.
		if ((args != null) && (args.getBoolean( ARG_SUM ))) {
			projection = new String[] { "sum( amount ) as " + QUERYKEY_SUM };
		}

		CursorLoader cursorLoader = null;

		setProgressBarIndeterminate( true );
		setProgressBarVisibility( true );

		String selection = "";
		String[] selectionArgs = new String[0];

		// Each filter has a string overload and an array overload that must be called as a pair
		// and in the same order. The "?" placeholders are filled positionally: expense type, then
		// four text patterns, then two time bounds, then payer and rating, then the account ids.
		selection = appendExpenseOnlyFilter( selection, args );
		selectionArgs = appendExpenseOnlyFilter( selectionArgs, args );

		selection = appendTextFilter( selection );
		selectionArgs = appendTextFilter( selectionArgs );

		if (filterCurrentTimeframeOnly) {
			selection = appendTimeFilter( selection );
			selectionArgs = appendTimeFilter( selectionArgs );
		}

		selection = appendPayerRatingFilter( selection );
		selectionArgs = appendPayerRatingFilter( selectionArgs );

		// Each case pairs a row id with its sum id so both share one selection; only account and
		// account-list modes add more clauses, after the shared filters, matching the argument
		// order.
		switch (id) {
			case LOADER_SUM_TRANSACTIONS_FROM_ACCOUNT:
			case LOADER_TRANSACTIONS_FROM_ACCOUNT: {
				selection = appendAccountFilter( selection );
				selectionArgs = appendAccountFilter( selectionArgs );

				cursorLoader = new CursorLoader( this, Db.URI_TRANSACTION_WITH_DETAILS, projection, selection,
						selectionArgs, "timestamp" );
				break;
			}
			case LOADER_TRANSACTIONS_FROM_WATCH:
			case LOADER_SUM_TRANSACTIONS_FROM_WATCH: {
				// Watch mode queries a URI with the watch id appended, so no account clause or
				// argument is added here.
				cursorLoader = new CursorLoader( this,
						Uri.withAppendedPath( Db.URI_WATCH_RELATED_EXPENSE_TRANSACTIONS, watch.getId().toString() ),
						projection, selection, selectionArgs, "timestamp" );
				break;
			}
			case LOADER_TRANSACTIONS_FROM_ACCOUNT_LIST:
			case LOADER_SUM_TRANSACTIONS_FROM_ACCOUNT_LIST: {
				selection = appendAccountListFilter( selection );
				selectionArgs = appendAccountListFilter( selectionArgs );
				cursorLoader = new CursorLoader( this, Db.URI_TRANSACTION_WITH_DETAILS, projection, selection,
						selectionArgs, "timestamp" );
				break;
			}
			case LOADER_TRANSACTIONS_ALL:
			case LOADER_SUM_TRANSACTIONS_ALL: {
				cursorLoader = new CursorLoader( this, Db.URI_TRANSACTION_WITH_DETAILS, projection, selection,
						selectionArgs, "timestamp" );
				break;
			}
			default:
				throw new IllegalArgumentException( "not implemented loader type: " + id );
		}

		return cursorLoader;
	}

	private String appendExpenseOnlyFilter(String selection, Bundle args) {
		String selectionEx = selection;

		// An always-true term starts an empty selection so the "(%s) and (...)" forms below stay
		// valid SQL; the other helpers do the same.
		if (selectionEx.trim().isEmpty()) {
			selectionEx = "'' = ''";
		}

		if ((args != null) && (args.getBoolean( ARG_EXPENSE_ONLY ))) {
			// only set for the sum loaders, and only when no watch is shown
			if (watch == null) {
				String atypeName = "ato.atype";

				// For example, with an empty selection this yields "('' = '') and (ato.atype =
				// ?)", one placeholder matched by the expense type in the array overload.
				selectionEx = String.format( "(%s) and (%s = ?)", selectionEx, atypeName );
			}
		}
		return selectionEx;
	}

	private String[] appendExpenseOnlyFilter(String[] selectionArgs, Bundle args) {
		String[] result = selectionArgs;

		if ((args != null) && (args.getBoolean( ARG_EXPENSE_ONLY ))) {
			// only set for the sum loaders, and only when no watch is shown
			if (watch == null) {
				// Must apply the same args and watch checks as the string overload, or the
				// placeholder count and argument count differ.
				String[] accountArgs = { AccountType.EXPENSE.getType() + "" };
				result = ArrayUtils.concatenate( selectionArgs, accountArgs );
			}
		}
		return result;
	}

	private String appendAccountFilter(String originalString) {
		String extendedQueryString = originalString;
		if (extendedQueryString.trim().isEmpty()) {

			extendedQueryString = "'' = ''";
		}

		// filter on the selected account:
		// incomes into this account only ("or" listed the incomes of every account)
		final String selections2forceFilterAccountToOnly = "(%s) and (%s is null and %s = ?)";
		final String selections2default = "(%s) and (%s = ? or %s = ?)";

		// For account id 12, the default form "(fromid = ? or toid = ?)" matches transfers out of
		// or into the account and takes "12" twice; the forced form "(fromid is null and toid =
		// ?)" takes "12" once.
		return forceFilterAccountToOnly ? String.format( selections2forceFilterAccountToOnly, extendedQueryString,
				"fromid", "toid" ) : String.format( selections2default,
				extendedQueryString, "fromid", "toid" );
	}

	private String[] appendAccountFilter(String[] stringArgs) {
		// filter on the selected account:
		String[] accountArgs;
		if (forceFilterAccountToOnly) {
			accountArgs = new String[] { account.getId().toString() };
		} else {
			// The argument count follows forceFilterAccountToOnly exactly as the clause chosen in
			// the string overload does.
			accountArgs = new String[] { account.getId().toString(), account.getId().toString() };
		}

		return ArrayUtils.concatenate( stringArgs, accountArgs );
	}

	private String appendAccountListFilter(String originalString) {
		String extendedQueryString = originalString;
		if (extendedQueryString.trim().isEmpty()) {

			extendedQueryString = "'' = ''";
		}

		// filter only on "to"
		String selections = "toid" + " in (";
		// Builds one "?" per id; for ids {3, 7} the clause becomes "toid in (?, ?) ", and the
		// array overload supplies "3" and "7" in the same order.
		for (int i = 0; i < accountIds.length; i++) {
			if (((accountIds.length - 1) == i)) {
				selections += "?) ";
			} else {
				selections += "?, ";
			}
		}

		final String selections2format = "(%s) and (%s)";

		return String.format( selections2format, extendedQueryString, selections );
	}

	private String[] appendAccountListFilter(String[] stringArgs) {
		String[] accountSelectionArgs = new String[accountIds.length];
		for (int i = 0; i < accountIds.length; i++) {
			accountSelectionArgs[i] = accountIds[i] + "";
		}

		return ArrayUtils.concatenate( stringArgs, accountSelectionArgs );
	}

	private String appendTextFilter(String originalString) {
		String extendedQueryString = originalString;

		if ((queryString != null) && (!queryString.trim().isEmpty())) {
			if (extendedQueryString.trim().isEmpty()) {
				extendedQueryString = "'' = ''";
			}

			final String selections2format = "(%s) and (%s like ? or %s like ? or %s like ? or %s like ?)";

			// Adds four LIKE placeholders, one each for amount, comment, fromname and toname, so a
			// term matches any of them.
			extendedQueryString = String.format( selections2format, extendedQueryString, "amount",
					"comment", "fromname", "toname" );
		}

		return extendedQueryString;
	}

	private String[] appendTextFilter(String[] stringArgs) {
		String[] result = stringArgs;

		if ((queryString != null) && (!queryString.trim().isEmpty())) {
			// Wraps the term in % on both sides; for "coffee" the four arguments are all
			// "%coffee%", matching the four placeholders.
			String queryTextWithLike = "%" + queryString + "%";
			String[] queryStringArgs = new String[] { queryTextWithLike, queryTextWithLike, queryTextWithLike,
					queryTextWithLike };

			result = ArrayUtils.concatenate( stringArgs, queryStringArgs );
		}

		return result;
	}

	private String appendPayerRatingFilter(String originalString) {
		// Payer and rating clauses are added only when those values came from the extras; a null
		// payer matches absent or empty payers, and rating -1 matches null ratings, both without a
		// placeholder.
		String extendedQueryString = originalString.trim().isEmpty() ? "'' = ''" : originalString;

		if (filterPayer) {
			extendedQueryString = String.format( "(%s) and (%s)", extendedQueryString,
					payer == null ? "payer is null or payer = ''" : "payer = ?" );
		}
		if (rating != null) {
			extendedQueryString = String.format( "(%s) and (%s)", extendedQueryString,
					rating == -1 ? "rating is null" : "rating = ?" );
		}
		return extendedQueryString;
	}

	private String[] appendPayerRatingFilter(String[] stringArgs) {
		String[] result = stringArgs;
		// Adds an argument only when the string overload added a "?", that is a set payer or a
		// rating other than -1.
		if (filterPayer && payer != null) {
			result = ArrayUtils.concatenate( result, new String[] { payer } );
		}
		if (rating != null && rating != -1) {
			result = ArrayUtils.concatenate( result, new String[] { rating.toString() } );
		}
		return result;
	}

	private String appendTimeFilter(String originalString) {
		String extendedQueryString = originalString;

		if ((timeFrom != null) && (timeTo != null)) {
			if (extendedQueryString.trim().isEmpty()) {
				// Uses "1 = 1" as its always-true start, which works the same as "'' = ''" in the
				// other helpers.
				extendedQueryString = "1 = 1";
			}

			final String selections2format = "(%s) and (? <= %s and %s <= ?)";

			extendedQueryString = String.format( selections2format, extendedQueryString, "timestamp",
					"timestamp" );
		}

		return extendedQueryString;
	}

	private String[] appendTimeFilter(String[] stringArgs) {
		if ((timeFrom != null) && (timeTo != null)) {
			// Both bounds are inclusive and in the same units as the timestamp column, with
			// timeFrom bound first as the lower limit.
			String[] accountSelectionArgs = new String[] { timeFrom.toString(), timeTo.toString() };
			return ArrayUtils.concatenate( stringArgs, accountSelectionArgs );

		} else {
			return stringArgs;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// An empty list result clears the adapter's rows. The total keeps its previous text, and
		// the progress bar stays visible.
		if (cursor.getCount() == 0) {
			Log.i( LOGTAG, "Cursor is empty in CursorLoader.onFinished" );
			// Only row loaders get the empty cursor; an empty sum result is dropped.
			if (loader.getId() <= LOADER_TRANSACTIONS_ALL) {
				transactionAdapter.changeCursor( cursor );
			}
		} else {
			switch (loader.getId()) {
				case LOADER_TRANSACTIONS_FROM_ACCOUNT:
				case LOADER_TRANSACTIONS_FROM_WATCH:
				case LOADER_TRANSACTIONS_FROM_ACCOUNT_LIST:
				case LOADER_TRANSACTIONS_ALL: {
					cursor.moveToPosition( 0 );
					Log.i( LOGTAG, "query returns: " + cursor.getCount() );

					transactionAdapter.changeCursor( cursor );
					transactionAdapter.notifyDataSetChanged();

					// Moves to the last row, which with ascending timestamp order holds the latest
					// timestamp; the cursorPosition switch below may move it again.
					transactionsList.setSelection( transactionsList.getCount() - 1 );
					break;
				}
				case LOADER_SUM_TRANSACTIONS_FROM_ACCOUNT:
				case LOADER_SUM_TRANSACTIONS_FROM_WATCH:
				case LOADER_SUM_TRANSACTIONS_FROM_ACCOUNT_LIST:
				case LOADER_SUM_TRANSACTIONS_ALL: {
					cursor.moveToFirst();

					// A sum query returns one row, read by the QUERYKEY_SUM alias set in
					// onCreateLoader.
					double sum = cursor.getDouble( cursor.getColumnIndex( QUERYKEY_SUM ) );
					totalSpendings.setText( StringUtils.format( sum ) );
					break;
				}
				default:
					throw new IllegalArgumentException( "not implemented loader id: " + loader.getId() );
			}

			setProgressBarIndeterminateVisibility( false );
			setProgressBarVisibility( false );

			// Runs after both row and sum loads, so a saved position is applied twice per reload
			// and settles after whichever finishes last.
			switch (cursorPosition) {
				case CURSORPOSITION_KEEP: {
					Log.i( LOGTAG, "CURSOR POSITION KEEP" );
					break;
				}
				case CURSORPOSITION_SCROLL_BOTTOM: {
					Log.i( LOGTAG, "CURSOR POSITION BOTTOM" );
					transactionsList.setSelection( transactionAdapter.getCount() - 1 );
					break;
				}
				default: {
					Log.i( LOGTAG, "CURSOR POSITION TO " + cursorPosition );
					transactionsList.setSelectionFromTop( cursorPosition, cursorPositionOffsetPx );
					break;
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// swapCursor, unlike changeCursor, detaches the old cursor without closing it, leaving its
		// closing to the loader that owns it.
		transactionAdapter.swapCursor( null );
	}

	private void restartQuery(String newText) {
		queryString = newText;

		Log.i( LOGTAG, "The query is: " + queryString );
		getLoaderManager().restartLoader( currentLoaderId, null, TransactionListViewActivity.this );

		// Skips the sum restart until startLoader has chosen a sum id.
		if (-1 != currentSumLoaderId) {
			getLoaderManager().restartLoader( currentSumLoaderId, BUNDLE_SUM_TRUE, TransactionListViewActivity.this );
		}
	}

	class PostSearch implements Runnable {

		private final String newText;

		public PostSearch(String newText) {
			this.newText = newText;
		}

		@Override
		public void run() {

			// For keystrokes at 0 ms and 300 ms, the first runnable runs at 500 ms, sees 200 ms
			// elapsed and does nothing; the second runs at 800 ms, sees 500 ms and queries with
			// the later text.
			long time = System.currentTimeMillis() - lastKeystrokeOnSearch;

			if (time >= KEYSTROKE_THRESHOLD) {
				Log.i( LOGTAG, "-> triggered: " + time );
				restartQuery( newText );
			} else {
				Log.i( LOGTAG, "-> postponed" + time );
			}
		}
	}

}
