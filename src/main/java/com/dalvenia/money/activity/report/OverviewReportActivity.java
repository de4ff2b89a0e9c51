/*
 * Shows a stacked step chart of the balances of financial assets, debits and credits in the
 * default currency over a month, quarter, year or all time, plus three total labels. onCreate
 * works out the first interval, sets up the plot, the list navigation and swipe handling, then
 * starts an AsyncChartLoader. The prev/next menu items and left/right swipes move the shared
 * Calendar cal by one period, and changeInterval recomputes firstMs/lastMs and starts a new load.
 * The loader reads the accounts, builds per-day running series from the interval's transactions,
 * shifts them to end at the balance at the period end, stacks them and plots them. The series
 * lists and sums are fields shared between the UI thread and the background step, guarded by
 * loadLock and the asyncRunning counter.
 */
package com.dalvenia.money.activity.report;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.Const;
import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.money.utils.ui.PlotUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverviewReportActivity extends ActivityBase {

	private static final String LOGTAG = OverviewReportActivity.class.getSimpleName();

	/**
	 * Column aliases for the source and destination account types in the transaction query;
	 * loadTransactions finds them again by these names.
	 */
	private static final String QKEY_FROMTYPE = "QKEY_FROMTYPE";
	private static final String QKEY_TOTYPE = "QKEY_TOTYPE";

	/**
	 * Mode values equal positions in the navigation list, because onNavigationItemSelected assigns
	 * itemPosition straight to mode, so their order must match the report_overview_stepmodes
	 * array.
	 */
	private static final int MODE_MONTH = 0;

	private static final int MODE_QUARTER = 1;

	private static final int MODE_YEAR = 2;

	private static final int MODE_ALL = 3;

	private XYPlot plot;

	private ProgressBar progress;

	private TextView noDataText;

	/**
	 * Current step mode; setSelectedNavigationItem(mode) in onCreate selects the matching list
	 * entry.
	 */
	private int mode = MODE_QUARTER;

	/**
	 * Interval bounds in milliseconds: the transaction query uses them with "between", and
	 * calculateTimeOffset treats everything after lastMs as later changes.
	 */
	private long firstMs;

	private long lastMs;

	/**
	 * Accounts by id. loadAccounts fills this only while it is empty, so the balance sums are
	 * computed on the first load only.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Account> accounts = new HashMap<Integer, Account>();

	private List<Number> times = new ArrayList<Number>();

	private List<Number> values = new ArrayList<Number>();

	/**
	 * These four lists run parallel to times, one entry per chart point, each a running total for
	 * one account type; after calculateMinMaxAndStacking, debits and credits hold stacked values
	 * instead.
	 */
	private List<Double> credits = new ArrayList<Double>();

	private List<Double> debits = new ArrayList<Double>();

	private List<Double> fas = new ArrayList<Double>();

	private List<Double> expenses = new ArrayList<Double>();

	/**
	 * Current balances summed per currency, leaving out expense accounts.
	 */
	private Map<String, Double> sumValuesByCurrency = new HashMap<String, Double>();

	/**
	 * Current balances of default-currency accounts summed per account type; a credit account adds
	 * -(limit - current value), so limit 1000 with value 700 adds -300.
	 */
	private Map<AccountType, Double> sumValuesByAccountType = new HashMap<AccountType, Double>();

	/**
	 * Y-axis range for the plot, including a 5% margin on each side.
	 */
	private Double maxValue;

	private Double minValue;

	/**
	 * Reference day of the shown period; stepping moves it, and updateActionBar and fillPlot read
	 * the period from it.
	 */
	private Calendar cal;

	private MenuItem prevMenuItem;

	private MenuItem currentMenuItem;

	private MenuItem nextMenuItem;

	/**
	 * Number of loaders between onPreExecute and onPostExecute; only a loader that sees the count
	 * at exactly 1 does the work.
	 */
	private Integer asyncRunning = 0;
	private final Object loadLock = new Object();

	/**
	 * Makes the first list selection that arrives after the menu exists only record the mode,
	 * because onCreate already starts a load itself.
	 */
	private boolean firstStart;

	/**
	 * Sets the starting interval from the current time and mode, wires up the views and
	 * navigation, and starts the first load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(LOGTAG, "onCreate");

		if (mode == MODE_ALL) {
			firstMs = 0;
			lastMs = System.currentTimeMillis();
		} else {
			// Month-or-year interval around now from WatchUtils; the switch below then replaces it
			// with the mode's own interval.
			Long[] firstLastMs = WatchUtils.calculateFirstLastMs(this, mode == MODE_MONTH ? WatchBase.MONTH : WatchBase.YEAR, System.currentTimeMillis(), 1);
			firstMs = firstLastMs[0];
			lastMs = firstLastMs[1];

			switch (mode) {
				case (MODE_MONTH):
					firstLastMs = WatchUtils.calculateFirstLastMs(this, WatchBase.MONTH, System.currentTimeMillis(), 1);
					firstMs = firstLastMs[0];
					lastMs = firstLastMs[1];
					break;

				case (MODE_QUARTER):
					cal = Calendar.getInstance();
					cal.setTimeInMillis(WatchUtils.resetDay(System.currentTimeMillis()));
					cal.set(Calendar.DAY_OF_MONTH, 1);

					// Rounds the month down to the first month of its quarter: May (index 4) gives
					// 4 / 3 * 3 = 3, April.
					cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
					firstMs = cal.getTimeInMillis();
					// The end is the start of the next quarter minus one millisecond, e.g. April 1
					// gives the last millisecond of June 30.
					cal.add(Calendar.MONTH, 3);
					cal.add(Calendar.MILLISECOND, -1);
					lastMs = cal.getTimeInMillis();

					break;
				case (MODE_YEAR):
					firstLastMs = WatchUtils.calculateFirstLastMs(this, WatchBase.YEAR, System.currentTimeMillis(), 1);
					firstMs = firstLastMs[0];
					lastMs = firstLastMs[1];

					break;
			}
		}

		setContentView(R.layout.activity_overview_report);

		plot = (XYPlot) findViewById(R.id.overview_report_chart);
		progress = (ProgressBar) findViewById(R.id.overview_report_progress);
		noDataText = (TextView) findViewById(R.id.overview_report_nodata);

		setupPlot();
		// The no-data text also takes swipes, so the period can still be changed while the plot is
		// hidden.
		setupSwipeGesture(noDataText);

		String[] menuItems = getResources().getStringArray(R.array.report_overview_stepmodes);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listitem_simple_white, menuItems);

		getSupportActionBar().setTitle("");
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		firstStart = true;
		getSupportActionBar().setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {

			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// Selections are ignored until onCreateOptionsMenu has stored the menu items,
				// since changeInterval calls updateActionBar, which uses them.
				if (prevMenuItem != null && nextMenuItem != null) {
					mode = itemPosition;
					if (firstStart) {
						firstStart = false;
					} else {
						changeInterval();
					}
				}
				return false;
			}
		});
		getSupportActionBar().setSelectedNavigationItem(mode);

		// The quarter case above left cal at the quarter's end, so the reference day is set back
		// to today before the first load.
		cal = Calendar.getInstance();
		cal.setTimeInMillis(WatchUtils.resetDay(System.currentTimeMillis()));

		// Starts the first load unless another loader is still counted as running.
		synchronized (loadLock) {
			if (asyncRunning == 0) {
				new AsyncChartLoader().execute();
			} else {
				Log.e(LOGTAG, "Preventing paralell running.");
			}
		}

	}

	private void setupPlot() {
		// Legend gets a fixed 50 by 1200 size anchored to the bottom-right corner.
		plot.getLegendWidget().setSize(new SizeMetrics(50, SizeLayoutType.ABSOLUTE, 1200, SizeLayoutType.ABSOLUTE));
		plot.getLegendWidget().position(0, XLayoutStyle.ABSOLUTE_FROM_RIGHT, 0, YLayoutStyle.ABSOLUTE_FROM_BOTTOM,
				AnchorPosition.RIGHT_BOTTOM);
		setupSwipeGesture(plot);
		PlotUtils.setupPlotFormat(plot);
		PlotUtils.setupDomainMonthFormat(plot);
	}

	/**
	 * Routes touch events through a GestureDetector so a horizontal fling on the view steps the
	 * period.
	 */
	private void setupSwipeGesture(View view) {
		final GestureDetector gestureDetector = new GestureDetector(this, new LeftRightSwipeDetector());

		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		view.setOnTouchListener(touchListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_overview_report, menu);

		// Keeps the menu items for updateActionBar; having them non-null also lets the navigation
		// callback act.
		prevMenuItem = menu.findItem(R.id.menu_overviewreport_prev);
		currentMenuItem = menu.findItem(R.id.menu_overviewreport_current);
		nextMenuItem = menu.findItem(R.id.menu_overviewreport_next);
		updateActionBar();
		return true;
	}

	/**
	 * changeInterval runs for any selected item, so choosing the current-period item reloads the
	 * same period.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case (R.id.menu_overviewreport_prev):
				stepBackward();
				break;

			case (R.id.menu_overviewreport_next):
				stepForwared();
				break;
		}
		changeInterval();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Moves cal one period forward; the day is set to 1 first, so from January 31 adding a month
	 * lands on February 1 and repeated steps do not drift. In MODE_ALL cal stays unchanged.
	 */
	private void stepForwared() {
		switch (mode) {
			case (MODE_MONTH):
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.add(Calendar.MONTH, 1);
				break;

			case (MODE_QUARTER):
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.add(Calendar.MONTH, 3);
				break;

			case (MODE_YEAR):
				// Day 1 of the year first, so stepping from February 29 lands on January 1 of the
				// next year.
				cal.set(Calendar.DAY_OF_YEAR, 1);
				cal.add(Calendar.YEAR, 1);
				break;
		}
	}

	/**
	 * Mirror of stepForwared, moving cal one period back.
	 */
	private void stepBackward() {
		switch (mode) {
			case (MODE_MONTH):
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.add(Calendar.MONTH, -1);
				break;

			case (MODE_QUARTER):
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.add(Calendar.MONTH, -3);
				break;

			case (MODE_YEAR):
				cal.set(Calendar.DAY_OF_YEAR, 1);
				cal.add(Calendar.YEAR, -1);
				break;
		}
	}

	/**
	 * Recomputes firstMs and lastMs from cal for the current mode, refreshes the menu titles and
	 * starts a new load.
	 */
	private void changeInterval() {
		if (MODE_ALL == mode) {
			firstMs = 0;
			// With lastMs at Long.MAX_VALUE, calculateTimeOffset finds no later transactions, so
			// the series end at the current balances.
			lastMs = Long.MAX_VALUE;
		} else {
			Long[] firstLastMs = WatchUtils.calculateFirstLastMs(this, mode == MODE_YEAR ? WatchBase.YEAR : WatchBase.MONTH, cal.getTimeInMillis(), 1);
			firstMs = firstLastMs[0];
			lastMs = firstLastMs[1];

			switch (mode) {
				case (MODE_MONTH):
					firstLastMs = WatchUtils.calculateFirstLastMs(this, WatchBase.MONTH, cal.getTimeInMillis(), 1);
					firstMs = firstLastMs[0];
					lastMs = firstLastMs[1];
					break;

				case (MODE_QUARTER):
					// Cal is rebuilt from firstMs and left at the quarter's last millisecond; the
					// next step from June 30 sets day 1 and adds three months, giving September 1,
					// which is Q3.
					cal = Calendar.getInstance();
					cal.setTimeInMillis(WatchUtils.resetDay(firstMs));
					cal.set(Calendar.DAY_OF_MONTH, 1);

					cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
					firstMs = cal.getTimeInMillis();
					cal.add(Calendar.MONTH, 3);
					cal.add(Calendar.MILLISECOND, -1);
					lastMs = cal.getTimeInMillis();

					break;
				case (MODE_YEAR):
					firstLastMs = WatchUtils.calculateFirstLastMs(this, WatchBase.YEAR, cal.getTimeInMillis(), 1);
					firstMs = firstLastMs[0];
					lastMs = firstLastMs[1];

					break;
			}
		}

		updateActionBar();
		// Started without checking the counter; a run that overlaps another is skipped in
		// onPreExecute and doInBackground and starts a fresh load when it ends last.
		new AsyncChartLoader().execute();
	}

	/**
	 * Shows the period stepping items and titles the current one from cal; in MODE_ALL all three
	 * are hidden, and an unknown mode throws.
	 */
	private void updateActionBar() {
		switch (mode) {
			case (MODE_MONTH):
				prevMenuItem.setVisible(true);
				currentMenuItem.setVisible(true);
				nextMenuItem.setVisible(true);
				currentMenuItem.setTitle(cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1));
				break;
			case (MODE_QUARTER):
				prevMenuItem.setVisible(true);
				currentMenuItem.setVisible(true);
				nextMenuItem.setVisible(true);
				// Two-digit year and quarter number, e.g. year 2024 with month index 4 gives
				// "24/Q2".
				currentMenuItem.setTitle(("" + cal.get(Calendar.YEAR)).substring(2, 4) + "/Q" + (cal.get(Calendar.MONTH) / 3 + 1));
				break;
			case (MODE_YEAR):
				prevMenuItem.setVisible(true);
				currentMenuItem.setVisible(true);
				nextMenuItem.setVisible(true);
				currentMenuItem.setTitle("" + cal.get(Calendar.YEAR));
				break;
			case (MODE_ALL):
				prevMenuItem.setVisible(false);
				currentMenuItem.setVisible(false);
				nextMenuItem.setVisible(false);
				break;
			default:
				throw new IllegalArgumentException("No such mode: " + mode);
		}
	}

	/**
	 * Runs a load in three steps: onPreExecute on the UI thread clears the series and shows the
	 * progress bar, doInBackground queries and computes, and onPostExecute plots and fills the
	 * total labels.
	 */
	private class AsyncChartLoader extends AsyncTask<Void, Void, Void> {
		private static final String LOGTAG = "AsyncChartLoader";

		/**
		 * Row count of the interval query; zero makes onPostExecute show the no-data text instead
		 * of the plot.
		 */
		private int resultSize = 0;
		private boolean skipped;

		private void startProgress() {
			plot.setVisibility(View.INVISIBLE);
			noDataText.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.VISIBLE);
		}

		private void stopProgress(boolean showPlot) {
			plot.setVisibility(showPlot ? View.VISIBLE : View.INVISIBLE);
			noDataText.setVisibility(showPlot ? View.INVISIBLE : View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.e(LOGTAG, "onPreExecute");

			synchronized (loadLock) {
				// The counter goes up before the check, so a second loader started while one is
				// running sees 2 and leaves the lists untouched.
				asyncRunning++;
				if (asyncRunning != 1) {
					Log.e(LOGTAG, "preventing parallel async (2)");
				} else {
					times.clear();
					values.clear();
					credits.clear();
					debits.clear();
					fas.clear();
					expenses.clear();

					plot.clear();
					startProgress();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.e(LOGTAG, "doInBackground");

			synchronized (loadLock) {

				// Checked again under the lock in the background, so only the loader that saw
				// count 1 queries and rewrites the shared lists.
				if (asyncRunning != 1) {
					Log.e(LOGTAG, "preventing parallel async (2)");
					skipped = true;
				} else {
					Cursor cursor = getContentResolver().query(MoneyContentProvider.URI_ACCOUNT, null, null, null, null);
					loadAccounts(cursor);
					cursor.close();

					// Transactions of [firstMs, lastMs] whose destination account uses the default
					// currency, oldest first, so the series can be built as running totals.
					cursor = getContentResolver().query(MoneyContentProvider.URI_TRANSACTION_WITH_DETAILS,
							new String[] { "aFrom.atype as " + QKEY_FROMTYPE, "aTo.atype as " + QKEY_TOTYPE }, "timestamp between ? and ? and ? = aTo.currency",
							new String[] { "" + firstMs, "" + lastMs, PreferenceManager.getDefaultSharedPreferences(OverviewReportActivity.this).getString("default_currency",
									getResources().getString(R.string.pref_default_currency)) }, "timestamp ASC");

					resultSize = cursor.getCount();
					loadTransactions(cursor);
					cursor.close();

					// Order matters: the offsets need the raw per-type series and the account
					// sums, and stacking then overwrites debits and credits.
					calculateOffsets();
					calculateMinMaxAndStacking();
				}
				return null;

			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.e(LOGTAG, "onPostExecute");
			Log.e(LOGTAG, "result size: " + resultSize);
			if (skipped) {
				// A run that skipped its work loads the shown period again when it ends last, so
				// the screen keeps neither an earlier period's data nor none.
				synchronized (loadLock) {
					if (--asyncRunning == 0) {
						new AsyncChartLoader().execute();
					}
				}
				return;
			}

			if (resultSize != 0) {
				fillPlot();
			}

			// The no-data text is shown exactly when the interval query returned no rows.
			boolean showPlot = resultSize != 0;
			stopProgress(showPlot);

			// The labels show cumulative totals that match the stacked lines: fas 100, debits 50
			// and credits -30 show 100, 150 and 120.
			Double fas = sumValuesByAccountType.get(AccountType.FINANCIAL_ASSET);
			Double debits = sumValuesByAccountType.get(AccountType.DEBIT);
			Double credits = sumValuesByAccountType.get(AccountType.CREDIT);
			((TextView) findViewById(R.id.overview_report_value_fas)).setText(StringUtils.format(fas));
			((TextView) findViewById(R.id.overview_report_value_debits)).setText(StringUtils.format(debits + fas));
			((TextView) findViewById(R.id.overview_report_value_credits)).setText(StringUtils.format(credits + fas + debits));

			// The financial asset row is hidden when their sum is zero.
			if (0 == fas) {
				findViewById(R.id.overview_report_row_fas).setVisibility(View.GONE);
			}

			synchronized (loadLock) {
				asyncRunning--;
			}
		}
	}

	/**
	 * Fills accounts and both balance maps from the account cursor on the first call; later calls
	 * only close the cursor.
	 */
	private void loadAccounts(Cursor cursor) {

		if (!accounts.isEmpty()) {
			cursor.close();
		} else {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String defaultCurrency = preferences.getString("default_currency",
					getResources().getString(R.string.pref_default_currency));

			cursor.moveToFirst();
			sumValuesByCurrency.clear();
			sumValuesByAccountType.clear();

			// All four types are seeded with 0, so calculateOffsets and onPostExecute always get a
			// value for them.
			sumValuesByAccountType.put(AccountType.CREDIT, 0d);
			sumValuesByAccountType.put(AccountType.DEBIT, 0d);
			sumValuesByAccountType.put(AccountType.EXPENSE, 0d);
			sumValuesByAccountType.put(AccountType.FINANCIAL_ASSET, 0d);

			while (!cursor.isAfterLast()) {
				Account account = MoneyContentProvider.AccountBuilder.build(cursor);
				accounts.put(account.getId(), account);

				if (account.getCurrency().equals(defaultCurrency)) {
					if (!sumValuesByAccountType.containsKey(account.getType())) {
						sumValuesByAccountType.put(account.getType(), 0d);
					}

					double newValue = account.getType().equals(AccountType.CREDIT)
							? -(account.getLimit() - account.getCurrentValue())
							: account.getCurrentValue();
					newValue = sumValuesByAccountType.get(account.getType()) + newValue;
					sumValuesByAccountType.put(account.getType(), newValue);
				}

				// Expense accounts still count in the per-type sums above but are left out of the
				// per-currency sums.
				if (account.getType().equals(AccountType.EXPENSE)) {
					cursor.moveToNext();
					continue;
				}

				if (!sumValuesByCurrency.containsKey(account.getCurrency())) {
					sumValuesByCurrency.put(account.getCurrency(), 0d);
				}

				double newValue = sumValuesByCurrency.get(account.getCurrency()) + account.getCurrentValue();
				sumValuesByCurrency.put(account.getCurrency(), newValue);

				cursor.moveToNext();
			}

			cursor.close();
		}
	}

	/**
	 * Turns the interval's transactions into per-day running totals per account type, starting
	 * with a zero point at the period start.
	 */
	private void loadTransactions(Cursor cursor) {
		times.clear();
		values.clear();
		credits.clear();
		debits.clear();
		fas.clear();
		expenses.clear();

		Log.w(LOGTAG, "Result size: " + cursor.getCount());
		if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			final int IDX_TIME = cursor.getColumnIndex("timestamp");
			final int IDX_VALUE = cursor.getColumnIndex("amount");
			final int IDX_FROMTYPE = cursor.getColumnIndex(QKEY_FROMTYPE);
			final int IDX_TOTYPE = cursor.getColumnIndex(QKEY_TOTYPE);
			final int IDX_FROM_ACCOUNT_ID = cursor.getColumnIndex("fromid");
			final int IDX_TO_ACCOUNT_ID = cursor.getColumnIndex("toid");

			cursor.moveToFirst();

			// X values are days counted from day 1 of the first transaction's year, taken after
			// WatchUtils.resetDay.
			long time = cursor.getLong(IDX_TIME);
			time = WatchUtils.resetDay(time);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			cal.set(Calendar.DAY_OF_YEAR, 1);
			long timeOffset = cal.getTimeInMillis();

			double minValue = cursor.getDouble(IDX_VALUE);
			double maxValue = minValue;

			// Starting point is the first day of the shown month, quarter or year; in MODE_ALL it
			// stays on the first transaction's day.
			cal.setTimeInMillis(time);
			switch (mode) {
				case (MODE_MONTH):
					cal.set(Calendar.DAY_OF_MONTH, 1);
					break;
				case (MODE_QUARTER):
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
					break;
				case (MODE_YEAR):
					cal.set(Calendar.DAY_OF_YEAR, 1);
					break;
			}
			// Starting point of the series, with no account type
			addToSeries(timeOffset, WatchUtils.resetDay(cal).getTimeInMillis(), 0, null);

			cursor.moveToFirst();

			double value = 0;

			while (!cursor.isAfterLast()) {
				Integer fromId = cursor.getInt(IDX_FROM_ACCOUNT_ID);
				Integer toId = cursor.getInt(IDX_TO_ACCOUNT_ID);
				// read as double, so the decimals are kept
				double nextValue = cursor.getDouble(IDX_VALUE);

				// A row with no source account (id 0) only adds its amount to the destination
				// type.
				if ((fromId == null || fromId == 0)) {
					addToSeries(timeOffset, cursor.getLong(IDX_TIME), nextValue, AccountType.valueOf(cursor.getInt(IDX_TOTYPE)));
				} else {
					// An unknown destination account is only logged; the row is still added below.
					if (accounts.get(toId) == null || accounts.get(toId).getType() == null) {
						Log.w(LOGTAG, "Id not found: " + toId);
					} else if (fromId == null || fromId == 0) {
						Log.w(LOGTAG, "Skipped transaction");
						cursor.moveToNext();
						continue;
					}

					// A transfer moves the amount between types on the same day: 200 from a DEBIT
					// to a FINANCIAL_ASSET account adds -200 to debits and +200 to fas.
					addToSeries(timeOffset, cursor.getLong(IDX_TIME), -nextValue, AccountType.valueOf(cursor.getInt(IDX_FROMTYPE)));
					addToSeries(timeOffset, cursor.getLong(IDX_TIME), nextValue, AccountType.valueOf(cursor.getInt(IDX_TOTYPE)));

				}

				value += nextValue;

				if (minValue < value) {

				} else {
					minValue = value;
				}

				if (maxValue > value) {

				} else {
					maxValue = value;
				}

				cursor.moveToNext();
			}

			cursor.close();
		}
	}

	/**
	 * Adds value to the last point of the type's series, first appending a new point when time
	 * falls on a new day. A null type appends a zero point for all four types, which must happen
	 * first because later calls read times' last entry.
	 */
	private void addToSeries(long startTime, long time, double value, AccountType type) {
		time = WatchUtils.resetDay(time);

		if (type == null) {
			credits.add(0d);
			debits.add(0d);
			fas.add(0d);
			expenses.add(0d);
			times.add((time - startTime) / 24 / 60 / 60 / 1000);
		} else {
			int lastIdx = times.size() - 1;
			// Whole days since startTime by integer division, so 36 hours gives day 1 and same-day
			// rows add to the same point.
			if ((time - startTime) / 24 / 60 / 60 / 1000 != times.get(times.size() - 1).longValue()) {

				times.add((time - startTime) / 24 / 60 / 60 / 1000);
				// A new point copies the previous totals, so each series stays a running total
				// between days.
				credits.add(credits.get(lastIdx));
				debits.add(debits.get(lastIdx));
				fas.add(fas.get(lastIdx));
				expenses.add(expenses.get(lastIdx));
			}

			lastIdx = times.size() - 1;

			switch (type) {
				case CREDIT: {
					credits.set(lastIdx, credits.get(lastIdx) + value);
					break;
				}
				case DEBIT: {

					debits.set(lastIdx, debits.get(lastIdx) + value);
					break;
				}
				case EXPENSE: {
					expenses.set(lastIdx, expenses.get(lastIdx) + value);
					break;
				}
				case FINANCIAL_ASSET: {

					fas.set(lastIdx, fas.get(lastIdx) + value);
					break;
				}
				// Any type other than the four handled throws.
				default:
					throw new IllegalArgumentException("Unimplemented account type: " + type);
			}
		}
	}

	/**
	 * Shifts the credit, debit and fas series so their last point equals the current balance minus
	 * the changes after lastMs, i.e. the balance at the period end. With DEBIT at 1000 now, +200
	 * of later changes and a last point of 50, the offset is 750 and the last point becomes 800.
	 * Expenses are not shifted.
	 */
	private void calculateOffsets() {
		if (times.size() == 0) {
			// Nothing to do
		} else {
			Map<AccountType, Double[]> timeOffset = calculateTimeOffset();

			double creditFinalOffset = sumValuesByAccountType.get(AccountType.CREDIT) - timeOffset.get(AccountType.CREDIT)[0]
					- credits.get(credits.size() - 1).doubleValue();
			double debitFinalOffset = sumValuesByAccountType.get(AccountType.DEBIT) - timeOffset.get(AccountType.DEBIT)[0]
					- debits.get(debits.size() - 1).doubleValue();
			double fasFinalOffset = sumValuesByAccountType.get(AccountType.FINANCIAL_ASSET) - timeOffset.get(AccountType.FINANCIAL_ASSET)[0]
					- fas.get(fas.size() - 1).doubleValue();

			for (int i = 0; i < times.size(); i++) {
				credits.set(i, credits.get(i) + creditFinalOffset);
				debits.set(i, debits.get(i) + debitFinalOffset);
				fas.set(i, fas.get(i) + fasFinalOffset);
			}
		}
	}

	/**
	 * Per account type, returns {net change from transactions after lastMs in the default
	 * currency, amount of the last such transaction into that type}; calculateOffsets reads only
	 * the first entry.
	 */
	private Map<AccountType, Double[]> calculateTimeOffset() {
		Map<AccountType, Double> sumResult = new HashMap<AccountType, Double>();
		Map<AccountType, Double> lastValue = new HashMap<AccountType, Double>();
		sumResult.put(AccountType.CREDIT, 0d);
		sumResult.put(AccountType.DEBIT, 0d);
		sumResult.put(AccountType.EXPENSE, 0d);
		sumResult.put(AccountType.FINANCIAL_ASSET, 0d);
		lastValue.put(AccountType.CREDIT, 0d);
		lastValue.put(AccountType.DEBIT, 0d);
		lastValue.put(AccountType.EXPENSE, 0d);
		lastValue.put(AccountType.FINANCIAL_ASSET, 0d);

		Cursor cursor = getContentResolver().query(MoneyContentProvider.URI_TRANSACTION_WITH_DETAILS,
				new String[] {
						"amount",
						"afrom.atype as afrom_kac",
						"ato.atype as ato_kac",
						"fromid as ktaf",
		}, "timestamp > ? and ? = ato.currency",
				// the default currency from the settings
				new String[] { "" + lastMs, PreferenceManager.getDefaultSharedPreferences(this).getString("default_currency",
						getResources().getString(R.string.pref_default_currency)) }, "timestamp");

		Log.w(LOGTAG, "RESULT: " + cursor.getCount());
		if (cursor.getCount() == 0) {
			Log.e(LOGTAG, "No temp result");
		} else {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final int IDX_AMOUNT = cursor.getColumnIndex("amount");
				final int IDX_FROM_TYPE = cursor.getColumnIndex("afrom_kac");
				final int IDX_TO_TYPE = cursor.getColumnIndex("ato_kac");
				final int IDX_FROMID = cursor.getColumnIndex("ktaf");

				AccountType fromType = AccountType.valueOf(cursor.getInt(IDX_FROM_TYPE));
				AccountType toType = AccountType.valueOf(cursor.getInt(IDX_TO_TYPE));
				double transactionValue = cursor.getDouble(IDX_AMOUNT);

				// A row with no source account counts only as an increase of the destination type.
				if (cursor.isNull(IDX_FROMID)) {
					sumResult.put(toType, sumResult.get(toType) + transactionValue);
				} else {
					sumResult.put(fromType, sumResult.get(fromType) - transactionValue);
					sumResult.put(toType, sumResult.get(toType) + transactionValue);
				}

				lastValue.put(toType, transactionValue);

				cursor.moveToNext();
			}
		}
		cursor.close();
		Map<AccountType, Double[]> result = new HashMap<AccountType, Double[]>();
		// Types other than the four seeded above get null entries.
		for (AccountType type : AccountType.values()) {
		result.put(type, new Double[] { sumResult.get(type), lastValue.get(type) });
		}
		return result;
	}

	/**
	 * Stacks fas, debits and credits into cumulative lines and sets minValue and maxValue around
	 * them; with no points the range is 0 to 1.
	 */
	private void calculateMinMaxAndStacking() {
		if (debits.size() == 0) {
			minValue = 0.0d;
			maxValue = 1.0d;
		} else {

			minValue = fas.get(0);
			maxValue = debits.get(0) + credits.get(0) + fas.get(0);

			for (int i = 0; i < times.size(); i++) {
				// After these two lines, debits holds fas + debits and credits holds fas + debits
				// + credits, the three stacked lines that are plotted.
				debits.set(i, debits.get(i) + 0 * credits.get(i) + fas.get(i));
				credits.set(i, debits.get(i) + credits.get(i));

				double stackFa = fas.get(i);
				double stackCredit = credits.get(i);
				double stackDebit = debits.get(i);

				minValue = stackCredit < minValue ? stackCredit : minValue;
				minValue = stackFa < minValue ? stackFa : minValue;
				minValue = stackDebit < minValue ? stackDebit : minValue;

				maxValue = stackCredit > maxValue ? stackCredit : maxValue;
				maxValue = stackFa > maxValue ? stackFa : maxValue;
				maxValue = stackDebit > maxValue ? stackDebit : maxValue;
			}

			// Adds 5% of the span on each side: min -100 and max 900 give a margin of 50 and a
			// range of -150 to 950.
			double margin = (maxValue - minValue) * 0.05;
			minValue = minValue - margin;
			maxValue = maxValue + margin;
			Log.w(LOGTAG, String.format("Min: %f, Max: %f", minValue, maxValue));
		}

	}

	/**
	 * Replaces the plot's series with the three stacked lines and sets the range and domain bounds
	 * of the shown period.
	 */
	private void fillPlot() {

		for (XYSeries series : plot.getSeriesSet()) {
			plot.removeSeries(series);
		}

		plot.removeMarkers();

		if (times.size() == 0) {

		} else {
			PlotUtils.setupPlotRangeFormat(plot, minValue, maxValue);

			// From and to are days of the year, the same units as times when the data starts in
			// the shown year.
			Calendar cal2 = Calendar.getInstance();
			cal2.setTimeInMillis(WatchUtils.resetDay(cal.getTimeInMillis()));
			final long from, to;
			switch (mode) {
				case MODE_QUARTER:
				case MODE_MONTH:
					cal2.set(Calendar.DAY_OF_MONTH, 1);
					if (mode == MODE_QUARTER) {
						cal2.set(Calendar.MONTH, cal2.get(Calendar.MONTH) / 3 * 3);
					}
					from = cal2.get(Calendar.DAY_OF_YEAR) - 1;
					int fromYear = cal2.get(Calendar.YEAR);
					int daysInFromYear = cal2.getActualMaximum(Calendar.DAY_OF_YEAR);
					cal2.add(Calendar.MONTH, mode == MODE_QUARTER ? 3 : 1);
					// A period that runs into the next year adds the days of the first year:
					// December in a 365-day year gives from 334 and to 0 + 365 = 365.
					to = cal2.get(Calendar.DAY_OF_YEAR) - 1 + (cal2.get(Calendar.YEAR) != fromYear ? daysInFromYear : 0);
					break;

				case MODE_YEAR:
					cal2.set(Calendar.DAY_OF_YEAR, 1);
					cal2.add(Calendar.YEAR, 1);
					cal2.add(Calendar.MILLISECOND, -1);
					from = 0;
					// The last millisecond of the year gives its last day number, 365 or 366.
					to = cal2.get(Calendar.DAY_OF_YEAR);
					break;
				case MODE_ALL:
					from = times.get(0).longValue();
					to = times.get(times.size() - 1).longValue();
					break;
				default:
					throw new IllegalArgumentException("Undefined mode: " + mode);
			}

			PlotUtils.buildFailsafeZero(this, plot, from, to);

			if (times.size() != debits.size()) {
				Log.e(LOGTAG, "Size is different." + times.size() + " " + debits.size());
			} else {
				XYSeries debitSeries = new SimpleXYSeries(times, debits, getResources().getString(R.string.report_overview_debits));
				XYSeries creditSeries = new SimpleXYSeries(times, credits, getResources().getString(R.string.report_overview_credits));
				XYSeries faSeries = new SimpleXYSeries(times, fas, getResources().getString(R.string.report_overview_fas));

				// Fas is added first, then the stacked debits and credits, each with its own line
				// color and a translucent fill.
				plot.addSeries(faSeries, createStepFormatter(getResources().getColor(R.color.blue), 0x22000000));
				plot.addSeries(debitSeries, createStepFormatter(getResources().getColor(R.color.green_darker), 0x11000000));
				plot.addSeries(creditSeries, createStepFormatter(getResources().getColor(R.color.red), 0x22000000));

				plot.redraw();
			}
		}
	}

	/**
	 * Builds a step formatter from the XML settings, then sets the line color, hides the vertices
	 * and gives the fill a new Paint copied from the configured one with only its color changed.
	 */
	private StepFormatter createStepFormatter(int color, int bgColor) {
		StepFormatter seriesFormat = new StepFormatter();
		seriesFormat.setPointLabelFormatter(new PointLabelFormatter());
		seriesFormat.configure(getApplicationContext(), R.xml.line_formatter_values);
		seriesFormat.getPointLabelFormatter().setTextPaint(new Paint(Const.Plot.SERIES_PAINT));
		seriesFormat.getLinePaint().setColor(color);
		seriesFormat.getVertexPaint().setColor(Color.TRANSPARENT);
		Paint fillPaint = new Paint(seriesFormat.getFillPaint());
		fillPaint.setColor(bgColor);
		seriesFormat.setFillPaint(fillPaint);
		return seriesFormat;
	}

	/**
	 * Turns horizontal flings into period steps; distances are in pixels and velocities in pixels
	 * per second.
	 */
	class LeftRightSwipeDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MAX_OFF_PATH = 250;

		private static final int SWIPE_MIN_DISTANCE = 120;

		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		/**
		 * Returning true here keeps the touch listener receiving the rest of the gesture, which
		 * onFling needs.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Flings that drift more than 250 pixels vertically are ignored.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {

			} else {

				// A right-to-left fling of over 120 pixels at over 200 pixels per second shows the
				// next period, and the opposite direction shows the previous one.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					stepForwared();
					changeInterval();
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					stepBackward();
					changeInterval();
				}
			}
			return false;
		}
	}
}
