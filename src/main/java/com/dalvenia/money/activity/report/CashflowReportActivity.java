/*
 * Shows a step chart of how debit, credit and financial-asset balances moved day by day across a
 * month, quarter, year or lifetime picked in the action bar. Navigation through menu items, the
 * mode list or horizontal flings changes calendar or mode, and then updateDateRange sets startTime
 * and endTime and starts a LoadDataTask. In the background the task reads the accounts, turns the
 * period's transactions into cumulative per-day series through loadTransactions and addAmount, and
 * shifts them with adjustForTotals so they end at the balances implied by current account values.
 * computeRange then stacks the series and finds the y range, and drawChart plots them on the UI
 * thread. All these steps share the parallel dates, credits, debits and financialAssets lists as
 * fields, and pendingLoads, guarded by loadLock, merges overlapping loads.
 */
package com.dalvenia.money.activity.report;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v7.app.ActionBar;

import com.androidplot.util.PixelUtils;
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
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.money.utils.ui.PlotUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CashflowReportActivity extends ActivityBase {

	public static final String TAG = CashflowReportActivity.class.getSimpleName();
	public XYPlot plot;
	
	/**
	 * Set in onCreateOptionsMenu and null until then, which the navigation callback checks before
	 * acting.
	 */
	public MenuItem prevItem;
	public MenuItem currentItem;
	public MenuItem nextItem;
	
	// 0: month, 1: quarter, 2: year, 3: lifetime
	public int mode = 2;
	/**
	 * Bounds of the period in milliseconds, both included by the SQL between; endTime also marks
	 * where loadTotals starts counting later transactions, and updateDateRange sets it to
	 * Long.MAX_VALUE in lifetime mode.
	 */
	public long startTime;
	public long endTime;
	/**
	 * A day inside the period being shown; movePrevious and moveNext shift it, and updateMenuTitle
	 * and drawChart read it.
	 */
	public Calendar calendar;
	
	@SuppressLint("UseSparseArrays")
	public Map<Integer, Account> accounts = new HashMap<>();
	/**
	 * Day indexes counted from the first day of the year of the period's first transaction; the
	 * four lists below are parallel to it, with one entry per day that has a point.
	 */
	public List<Number> dates = new ArrayList<Number>();
	public List<Double> credits = new ArrayList<Double>();
	public List<Double> debits = new ArrayList<Double>();
	public List<Double> financialAssets = new ArrayList<Double>();
	public List<Double> expenses = new ArrayList<Double>();
	/**
	 * Current value of all non-expense accounts summed per currency code.
	 */
	public Map<String, Double> totalsByCurrency = new HashMap<>();

	/**
	 * Current balance per account type over accounts in the default currency only; the four
	 * plotted types get an entry whenever loadAccounts builds the maps.
	 */
	public Map<AccountType, Double> totalsByType = new HashMap<AccountType, Double>();
	
	/**
	 * Number of LoadDataTasks started and not yet finished; read and changed only while loadLock
	 * is held.
	 */
	public Integer pendingLoads = 0;
	private final Object loadLock = new Object();
	public ProgressBar progressBar;
	public TextView noDataView;
	/**
	 * Y axis range from computeRange, padded by 5 percent; drawChart passes it to the plot.
	 */
	public Double minValue;
	public Double maxValue;
	/**
	 * True until the first navigation callback that finds the menu built; that call only stores
	 * the mode and does not reload.
	 */
	public boolean skipReload;

	/**
	 * Builds a step-line formatter from the line_formatter_values XML and then recolours it; the
	 * label text paint and the fill paint are new Paint copies, so this series' colours leave the
	 * shared Const paint untouched. Transparent vertices leave only the steps and the fill
	 * visible.
	 */
	public final StepFormatter createFormatter(int lineColor, int fillColor) {
		StepFormatter formatter = new StepFormatter();
		formatter.setPointLabelFormatter(new PointLabelFormatter());
		formatter.configure(getApplicationContext(), R.xml.line_formatter_values);
		formatter.getPointLabelFormatter().setTextPaint(new Paint(Const.Plot.SERIES_PAINT));
		formatter.getLinePaint().setColor(lineColor);
		formatter.getVertexPaint().setColor(Color.TRANSPARENT);
		Paint paint = new Paint(formatter.getFillPaint());
		paint.setColor(fillColor);
		formatter.setFillPaint(paint);
		return formatter;
	}

	/**
	 * Adds value to one account type's running total on the day of timestamp, keeping the four
	 * lists cumulative: a new day starts as a copy of the previous day's values. A call with a
	 * null type appends a zero point and must come first, because otherwise dates.get(size - 1)
	 * has no element. Example: with start on a year's first day and a timestamp two days later, x
	 * is 2; if the last point is 0, point 2 is appended carrying point 0's values, and value is
	 * added to it.
	 */
	public final void addAmount(long start, long timestamp, double value, AccountType accountType) {
		timestamp = WatchUtils.resetDay(timestamp);
		if (accountType == null) {
			credits.add(0.0);
			debits.add(0.0);
			financialAssets.add(0.0);
			expenses.add(0.0);
			// Integer division of milliseconds by the length of a day gives whole days since
			// start.
			dates.add((timestamp - start) / DateUtils.DAY_IN_MILLIS);
			return;
		}
		final int index = dates.size() - 1;
		final long currDay = (timestamp - start) / DateUtils.DAY_IN_MILLIS;
		// Rows arrive sorted by time, so comparing with the last point is enough to know whether
		// this day already has one.
		if (currDay != dates.get(dates.size() - 1).longValue()) {
			dates.add(currDay);
			credits.add(credits.get(index));
			debits.add(debits.get(index));
			financialAssets.add(financialAssets.get(index));
			expenses.add(expenses.get(index));
		}
		final int lastIndex = dates.size() - 1;
		List<Double> workingList = null;
		switch (accountType) {
		// Income categories are not plotted, but the day still gets its point.
		case INCOME_CATEGORY:
			return;
		case CREDIT:
			workingList = credits;
			break;
		case DEBIT:
			workingList = debits;
			break;
		case FINANCIAL_ASSET:
			workingList = financialAssets;
			break;
		case EXPENSE:
			workingList = expenses;
			break;
		default:
			throw new IllegalArgumentException("Unimplemented account type: " + accountType);
		}
		// Changes only the last point; earlier days keep their values.
		workingList.set(lastIndex, workingList.get(lastIndex) + value);
	}
	
	/**
	 * Builds the id map and the type and currency totals from the account cursor, then closes it.
	 * The maps are filled only when accounts is still empty; later calls just close the cursor and
	 * keep the earlier totals. The four plotted types are seeded with zero so that adjustForTotals
	 * and onPostExecute can read them even when no account of that type exists.
	 */
	public final void loadAccounts(Cursor cursor) {
		if (!accounts.isEmpty()) {
			cursor.close();
			return;
		}
		final String currency = PreferenceManager.getDefaultSharedPreferences(this).getString("default_currency", getResources().getString(R.string.pref_default_currency));
		cursor.moveToFirst();
		totalsByCurrency.clear();
		totalsByType.clear();
		totalsByType.put(AccountType.CREDIT, 0.0);
		totalsByType.put(AccountType.DEBIT, 0.0);
		totalsByType.put(AccountType.EXPENSE, 0.0);
		totalsByType.put(AccountType.FINANCIAL_ASSET, 0.0);
		while (!cursor.isAfterLast()) {
			Account account = MoneyContentProvider.AccountBuilder.build(cursor);
			accounts.put(account.getId(), account);
			if (account.getCurrency().equals(currency)) {
				if (!totalsByType.containsKey(account.getType())) {
					totalsByType.put(account.getType(), 0.0);
				}
				if (account.getType().equals(AccountType.CREDIT)) {
					// A credit account counts as minus the used part of its limit: a limit of 1000
					// and a current value of 700 give -(1000 - 700) = -300.
					totalsByType.put(account.getType(), totalsByType.get(account.getType()) + (-(account.getLimit() - account.getCurrentValue())));
				} else {
					totalsByType.put(account.getType(), totalsByType.get(account.getType()) + account.getCurrentValue());
				}
			}
			// Expense accounts are left out of the per-currency sums, which cover every currency
			// rather than only the default one.
			if (!account.getType().equals(AccountType.EXPENSE)) {
				if (!totalsByCurrency.containsKey(account.getCurrency())) {
					totalsByCurrency.put(account.getCurrency(), 0.0);
				}
				totalsByCurrency.put(account.getCurrency(), totalsByCurrency.get(account.getCurrency()) + account.getCurrentValue());
			}
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Sends every touch on the view to a GestureDetector driven by FlingListener; returning its
	 * result lets the view keep receiving the gesture after onDown returns true.
	 */
	public final void attachGestureDetector(View anyView) {
		
		final GestureDetector gestureDetector = new GestureDetector(this, new FlingListener());
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		anyView.setOnTouchListener(gestureListener);
	}
	
	/**
	 * Rebuilds the day series from a cursor of the period's transactions, sorted by ascending
	 * timestamp, and closes it. accounts must be loaded first, because the source account's type
	 * is looked up there to tell income from transfers.
	 */
	public final void loadTransactions(Cursor cursor) {
		dates.clear();
		credits.clear();
		debits.clear();
		financialAssets.clear();
		expenses.clear();
		String t = "Result size: " + cursor.getCount();
		if (cursor.getCount() == 0) {
			cursor.close();
			return;
		}
		
		// QKEY_FROMTYPE and QKEY_TOTYPE are the aliases that LoadDataTask's query gives to the
		// source and target account types.
		final int cTimestamp = cursor.getColumnIndex("timestamp");
		final int cAmount = cursor.getColumnIndex("amount");
		final int cFromAccountType = cursor.getColumnIndex("QKEY_FROMTYPE");
		final int cToAccountType = cursor.getColumnIndex("QKEY_TOTYPE");
		final int cFrom = cursor.getColumnIndex("fromid");
		final int cTo = cursor.getColumnIndex("toid");
		
		cursor.moveToFirst();
		// x values count from the first day of the year of the earliest transaction, so an index
		// is the day of year minus one, the same scale drawChart uses for its domain.
		final long firstDay = WatchUtils.resetDay(cursor.getLong(cTimestamp));
		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(firstDay);
		tmp.set(Calendar.DAY_OF_YEAR, 1);
		final long startDateTime = tmp.getTimeInMillis();
		
		double minValue = cursor.getDouble(cAmount);
		tmp.setTimeInMillis(firstDay);
		// Seeds a zero point at the start of the period that holds the first transaction, so the
		// steps begin there; in lifetime mode no case matches and the seed sits on the first
		// transaction's day.
		switch (mode) {
		case 0:
			tmp.set(Calendar.DAY_OF_MONTH, 1);
			break;
		case 1:
			tmp.set(Calendar.DAY_OF_MONTH, 1);
			// Rounds the month down to the first month of its quarter: month index 7 gives 7 / 3 *
			// 3 = 6.
			tmp.set(Calendar.MONTH, tmp.get(Calendar.MONTH) / 3 * 3);
			break;
		case 2:
			tmp.set(Calendar.DAY_OF_YEAR, 1);
			break;
		}
		WatchUtils.resetDay(tmp);
		addAmount(startDateTime, tmp.getTimeInMillis(), 0, null);
		
		cursor.moveToFirst();
		double maxValue = minValue;
		double runningValue = 0;
		while (!cursor.isAfterLast()) {
			final Integer toAccountId = cursor.getInt(cTo);
			final Integer fromAccountId = cursor.getInt(cFrom);
			// read as double, so the decimals are kept
			final double amount = cursor.getDouble(cAmount);
			
			if (fromAccountId == null || fromAccountId == 0) {
				// Foreign load
				addAmount(startDateTime, cursor.getLong(cTimestamp), amount, AccountType.valueOf(cursor.getInt(cToAccountType)));
			}
			if (accounts.get(fromAccountId) != null && AccountType.INCOME_CATEGORY.equals(accounts.get(fromAccountId).getType())) {
				// Income
				addAmount(startDateTime, cursor.getLong(cTimestamp), amount, AccountType.valueOf(cursor.getInt(cToAccountType)));
			} else {
				// Transfers move the amount out of the source type and into the target type; a row
				// without a source account takes this path only when its target account is not in
				// the map.
				if (accounts.get(toAccountId) != null && accounts.get(toAccountId).getType() != null) {
					if (fromAccountId == null || fromAccountId == 0) {
						// Already counted as a foreign load
						cursor.moveToNext();
						continue;
					}
				} else {
					t = "Id not found: " + toAccountId;
				}
				// For a transfer of 50 from a debit to an expense account, debits drops by 50 and
				// expenses rises by 50 on that day.
				addAmount(startDateTime, cursor.getLong(cTimestamp), -amount, AccountType.valueOf(cursor.getInt(cFromAccountType)));
				addAmount(startDateTime, cursor.getLong(cTimestamp), amount, AccountType.valueOf(cursor.getInt(cToAccountType)));
			}
			runningValue += amount;
			maxValue = maxValue < runningValue ? runningValue : maxValue;
			minValue = minValue > runningValue ? runningValue : minValue;
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Stacks the series in place and finds the y range. After the loop, debits holds financial
	 * assets plus debits, and credits holds that sum plus credits, so the three lines read as
	 * layers. It must run once per load, after adjustForTotals, because a second run would stack
	 * again. The range widens by 5 percent of its span on each side: a min of 100 and a max of 300
	 * give padding 10 and a range of 90 to 310.
	 */
	public final void computeRange() {
		// Without data a fixed 0 to 1 range keeps the axis usable.
		if (debits.size() == 0) {
			minValue = 0.0;
			maxValue = 1.0;
			return;
		}
		minValue = financialAssets.get(0);
		// maxValue starts at the stacked top of the first point, the value credits[0] holds after
		// the loop.
		maxValue = debits.get(0) + credits.get(0) + financialAssets.get(0);
		
		for (int i = 0; i < dates.size(); i++) {
			debits.set(i, debits.get(i) + credits.get(i) * 0 + financialAssets.get(i));
			credits.set(i, debits.get(i) + credits.get(i));

			double accountTotal = financialAssets.get(i);
			minValue = accountTotal < minValue ? accountTotal : minValue;
			accountTotal = credits.get(i);
			minValue = accountTotal < minValue ? accountTotal : minValue;
			accountTotal = debits.get(i);
			minValue = accountTotal < minValue ? accountTotal : minValue;
			
			accountTotal = credits.get(i);
			maxValue = accountTotal > maxValue ? accountTotal : maxValue;
			accountTotal = financialAssets.get(i);
			maxValue = accountTotal > maxValue ? accountTotal : maxValue;
			accountTotal = debits.get(i);
			maxValue = accountTotal > maxValue ? accountTotal : maxValue;
			
		}

		double padding = 0.05 * (maxValue - minValue);
		minValue -= padding;
		maxValue += padding;
		String.format("Min: %f, Max: %f", minValue, maxValue);
	}
	
	/**
	 * Shifts each plotted series by a constant so that its last point in the period equals the
	 * balance at endTime, which is the current balance minus the net change of later transactions.
	 * For debits, a current total of 1000, a later net change of +200 and a last point of -50 give
	 * fix = 1000 - 200 - (-50) = 850, so the last point becomes 800. Expenses are not shifted.
	 */
	public final void adjustForTotals() {
		if (dates.size() == 0) {
			return;
		}
		Map<AccountType, Double[]> calculatedTotals = loadTotals();
		double fixCredit = totalsByType.get(AccountType.CREDIT) - calculatedTotals.get(AccountType.CREDIT)[0] - credits.get(credits.size() - 1);
		double fixDebit = totalsByType.get(AccountType.DEBIT) - calculatedTotals.get(AccountType.DEBIT)[0] - debits.get(debits.size() - 1);
		double fixFA = totalsByType.get(AccountType.FINANCIAL_ASSET) - calculatedTotals.get(AccountType.FINANCIAL_ASSET)[0] - financialAssets.get(financialAssets.size() - 1);
		
		
		for (int i = 0; i < dates.size(); i++) {
			credits.set(i, credits.get(i) + fixCredit);
			debits.set(i, debits.get(i) + fixDebit);
			financialAssets.set(i, financialAssets.get(i) + fixFA);
		}
	}
	
	/**
	 * Sums per account type the transactions after endTime whose target account uses the default
	 * currency, for adjustForTotals. Each row subtracts its amount from the source type and adds
	 * it to the target type. Index 0 of each returned array is that net change, and index 1 is the
	 * amount of the latest row into the type, since rows are sorted by timestamp.
	 */
	public final Map<AccountType, Double[]> loadTotals() {
		Map<AccountType, Double> totals = new HashMap<>();
		Map<AccountType, Double> lastAmounts = new HashMap<>();
		totals.put(AccountType.CREDIT, 0.0);
		totals.put(AccountType.DEBIT, 0.0);
		totals.put(AccountType.EXPENSE, 0.0);
		totals.put(AccountType.FINANCIAL_ASSET, 0.0);
		lastAmounts.put(AccountType.CREDIT, 0.0);
		lastAmounts.put(AccountType.DEBIT, 0.0);
		lastAmounts.put(AccountType.EXPENSE, 0.0);
		lastAmounts.put(AccountType.FINANCIAL_ASSET, 0.0);
		// the later transactions are those in the default currency from the settings
		Cursor cursor = getContentResolver().query(Db.URI_TRANSACTION_WITH_DETAILS, null, "timestamp > ? and ? = ato.currency", new String[] {endTime + "", PreferenceManager.getDefaultSharedPreferences(this).getString("default_currency", getResources().getString(R.string.pref_default_currency))}, "timestamp");
		String resultText = "RESULT: " + cursor.getCount();
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final int cAmount = cursor.getColumnIndex("amount");
				final int cFromAccountType = cursor.getColumnIndex("fromtype");
				final int cToAccountType = cursor.getColumnIndex("totype");
				cursor.getColumnIndex("fromid");
				AccountType fromType;
				// A null source type marks a transaction without a source account, which is
				// counted as income and only added to its target.
				if (cursor.isNull(cFromAccountType)) {
					fromType = AccountType.INCOME_CATEGORY;
				} else {				
					fromType = AccountType.valueOf(cursor.getInt(cFromAccountType));
				}
				AccountType toType = AccountType.valueOf(cursor.getInt(cToAccountType));
				final double amount = cursor.getDouble(cAmount);
				if (!AccountType.INCOME_CATEGORY.equals(fromType)) {
					totals.put(fromType, totals.get(fromType) - amount);
				}
				totals.put(toType, totals.get(toType) + amount);
				lastAmounts.put(toType, amount);
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		Map<AccountType, Double[]> finalResult = new HashMap<>();
		for (AccountType accountType : AccountType.values()) {
			finalResult.put(accountType, new Double[] {totals.get(accountType), lastAmounts.get(accountType)});
		}
		
		return finalResult;
	}
	
	/**
	 * Derives startTime and endTime from mode and calendar, refreshes the menu title and starts a
	 * reload; the menu items must already exist. Lifetime mode takes every timestamp.
	 */
	public final void updateDateRange() {
		if (3 == mode) {
			endTime = Long.MAX_VALUE;
			startTime = 0;
		} else {
			Long[] params = WatchUtils.calculateFirstLastMs(this, 
					mode == 2 ? WatchBase.YEAR : WatchBase.MONTH, calendar.getTimeInMillis(), 1);
			startTime = params[0];
			endTime = params[1];
			switch (mode) {
			case 0:
				params = WatchUtils.calculateFirstLastMs(this, 
						WatchBase.MONTH, calendar.getTimeInMillis(), 1);
				startTime = params[0];
				endTime = params[1];
				break;
				
			// Quarter runs from its first day to one millisecond before the next quarter; month
			// index 10 gives a start at month 9 and an end just before month 12, which Calendar
			// rolls into the next year. calendar is left on that last millisecond, still inside
			// the quarter.
			case 1:
				calendar = Calendar.getInstance();
				calendar.setTimeInMillis(WatchUtils.resetDay(startTime));
				calendar.set(Calendar.DATE, 1);
				calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) / 3 * 3);
				startTime = calendar.getTimeInMillis();
				calendar.add(Calendar.MONTH, 3);
				calendar.add(Calendar.MILLISECOND, -1);
				endTime = calendar.getTimeInMillis();
				break;
				
			case 2:
				params = WatchUtils.calculateFirstLastMs(this, 
						WatchBase.YEAR, calendar.getTimeInMillis(), 1);
				startTime = params[0];
				endTime = params[1];
				break;
			}
		}
		updateMenuTitle();
		loadData();
	}
	
	/**
	 * Removes old series and markers, then plots the three stacked series over a domain in the
	 * same day-index units as dates; with no points the plot stays empty.
	 */
	public final void drawChart() {
		for (XYSeries series : plot.getSeriesSet()) {
			plot.removeSeries(series);
		}
		plot.removeMarkers();
		
		if (dates.size() == 0) {
			return;
		}

		PlotUtils.setupPlotRangeFormat(plot, minValue, maxValue);
		
		long graphStartTime;
		long graphEndTime;
		
		Calendar temp = Calendar.getInstance();
		temp.setTimeInMillis(WatchUtils.resetDay(calendar.getTimeInMillis()));
		
		// Lifetime spans the first to the last point, and a year spans 0 to the day of year of its
		// last millisecond, which is 365 or 366.
		switch (mode) {
		case 3:
			graphStartTime = dates.get(0).longValue();
			graphEndTime = dates.get(dates.size() - 1).longValue();
			break;
			
		case 2:
			temp.set(Calendar.DAY_OF_YEAR, 1);
			graphStartTime = 0;
			temp.add(Calendar.YEAR, 1);
			temp.add(Calendar.MILLISECOND, -1);
			graphEndTime = temp.get(Calendar.DAY_OF_YEAR);
			break;
			
		case 1:
		case 0:
			temp.set(Calendar.DAY_OF_MONTH, 1);
			if (mode == 1) {
				temp.set(Calendar.MONTH, temp.get(Calendar.MONTH) / 3 * 3);
			}
			// Day indexes count from 0, so the last day's index plus one is its day of year.
			graphStartTime = temp.get(Calendar.DAY_OF_YEAR) - 1;
			// Steps to the period's last day: a month whose first day is day of year 60 and last
			// day is 90 gives a domain of 59 to 90.
			temp.add(Calendar.MONTH, mode == 1 ? 3 : 1);
			temp.add(Calendar.DAY_OF_MONTH, -1);
			graphEndTime = temp.get(Calendar.DAY_OF_YEAR);
			break;
			
		default:
			throw new IllegalArgumentException("Undefined mode: " + mode);
		}
		
		PlotUtils.buildFailsafeZero(this, plot, graphStartTime, graphEndTime);
		
		// The series pair the lists by index, so lists of different lengths stop the drawing.
		if (dates.size() != debits.size()) {
			String t = "Size is different." + dates.size() + " " + debits.size();
			return;
		}
		SimpleXYSeries debitSeries = new SimpleXYSeries(dates, debits, 
				getResources().getString(R.string.report_overview_debits));
		SimpleXYSeries creditSeries = new SimpleXYSeries(dates, credits,
				getResources().getString(R.string.report_overview_credits));
		SimpleXYSeries faSeries = new SimpleXYSeries(dates, financialAssets,
				getResources().getString(R.string.report_overview_fas));
		
		// Added from the lowest stacked layer to the highest, each with a semi-transparent black
		// fill.
		plot.addSeries(faSeries, createFormatter(getResources().getColor(R.color.blue), 0x22000000));
		plot.addSeries(debitSeries, createFormatter(getResources().getColor(R.color.green_darker), 0x11000000));
		plot.addSeries(creditSeries, createFormatter(getResources().getColor(R.color.red), 0x22000000));
		
		plot.getGraphWidget().getDomainLabelPaint().setTextAlign(Paint.Align.RIGHT);
		plot.getGraphWidget().getRangeLabelPaint().setTextAlign(Paint.Align.RIGHT);
		plot.getGraphWidget().setRangeLabelHorizontalOffset(PixelUtils.dpToPix(-2));
		plot.getGraphWidget().setDomainLabelVerticalOffset(PixelUtils.dpToPix(-12));
		plot.getLegendWidget().setVisible(false);
		plot.redraw();
	}
	
	/**
	 * Each call starts a new task; overlapping calls are merged through pendingLoads.
	 */
	public void loadData() {
		new LoadDataTask().execute();
	}
	
	/**
	 * Runs once in onCreate: label alignment and offsets, a 20 dp left padding, fling handling on
	 * the plot and the shared PlotUtils formats.
	 */
	public final void configurePlot() {
		plot.getGraphWidget().getDomainLabelPaint().setTextAlign(Paint.Align.RIGHT);
		plot.getGraphWidget().getRangeLabelPaint().setTextAlign(Paint.Align.RIGHT);
		plot.getGraphWidget().setRangeLabelHorizontalOffset(PixelUtils.dpToPix(-2));
		plot.getGraphWidget().setDomainLabelVerticalOffset(PixelUtils.dpToPix(-12));
		plot.getGraphWidget().setPadding(PixelUtils.dpToPix(20), 0.0f, 0.0f, 0.0f);
		attachGestureDetector(plot);

		PlotUtils.setupPlotFormat(plot);
		PlotUtils.setupDomainMonthFormat(plot);
	}
	
	/**
	 * Moves calendar one period back without reloading; callers follow it with updateDateRange.
	 * The day is first set to the start of the month or year, so calendar lands on the first day
	 * of the target period. Lifetime mode does nothing.
	 */
	public final void movePrevious() {
		
		switch (mode) {
		case 3:
			break;
		case 2:
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			calendar.add(Calendar.YEAR, -1);
			break;
		case 0:
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, -1);
			break;
		case 1:
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, -3);
			break;
		}
	}
	
	/**
	 * Mirror of movePrevious, one period forward.
	 */
	public final void moveNext() {
		switch (mode) {
		case 3:
			break;
			
		case 2:
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			calendar.add(Calendar.YEAR, 1);
			break;
			
		case 0:
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, 1);
			break;
			
		case 1:
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, 3);
			break;	
		}
	}
	
	/**
	 * Shows the period in the middle menu item and hides all three items in lifetime mode.
	 * Calendar months count from 0, hence the + 1; a quarter title takes the last two digits of
	 * the year and month index / 3 + 1, so month 7 gives Q3. A mode outside 0 to 3 throws.
	 */
	public final void updateMenuTitle() {
		switch (mode) {
		case 3:
			prevItem.setVisible(false);
			currentItem.setVisible(false);
			nextItem.setVisible(false);
			break;
		case 2:
			prevItem.setVisible(true);
			currentItem.setVisible(true);
			nextItem.setVisible(true);
			currentItem.setTitle("" + calendar.get(Calendar.YEAR));
			break;

		case 0:
			prevItem.setVisible(true);
			currentItem.setVisible(true);
			nextItem.setVisible(true);
			currentItem.setTitle(calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1));
			break;
			
		case 1:
			prevItem.setVisible(true);
			currentItem.setVisible(true);
			nextItem.setVisible(true);
			currentItem.setTitle(("" + calendar.get(Calendar.YEAR)).substring(2, 4) + "/Q" + (calendar.get(Calendar.MONTH) / 3 + 1));
			break;
		default:
			throw new IllegalArgumentException("No such mode: " + mode);
		}
	}
	
	/**
	 * Sets up the screen for the period that holds today: startTime and endTime are computed
	 * before the views, then the plot, the list navigation and a first load follow.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		applyPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		
		// Lifetime runs from 0 to now; the other modes mirror updateDateRange, with the current
		// time in place of calendar.
		if (mode == 3) {
			startTime = 0;
			endTime = System.currentTimeMillis();
		} else {
			Long[] range = WatchUtils.calculateFirstLastMs(this, 
					mode == 0 ? WatchBase.MONTH : WatchBase.YEAR, System.currentTimeMillis(), 1);
			startTime = range[0];
			endTime = range[1];
			switch (mode) {
			case 0:
				range = WatchUtils.calculateFirstLastMs(this, WatchBase.MONTH, System.currentTimeMillis(), 1);
				startTime = range[0];
				endTime = range[1];
				break;
			case 1:
				// calendar set here is replaced further down by the start of today.
				calendar = Calendar.getInstance();
				calendar.setTimeInMillis(WatchUtils.resetDay(System.currentTimeMillis()));
				calendar.set(Calendar.DATE, 1);
				calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) / 3 * 3);
				startTime = calendar.getTimeInMillis();
				calendar.add(Calendar.MONTH, 3);
				calendar.add(Calendar.MILLISECOND, -1);
				endTime = calendar.getTimeInMillis();
				break;
			case 2:
				range = WatchUtils.calculateFirstLastMs(this, WatchBase.YEAR, System.currentTimeMillis(), 1);
				startTime = range[0];
				endTime = range[1];
				break;
			}
		}
		
		setContentView(R.layout.activity_cashflow_report);
		plot = (XYPlot) findViewById(R.id.cashflow_report_chart);
		progressBar = (ProgressBar) findViewById(R.id.cashflow_report_progress);
		noDataView = (TextView) findViewById(R.id.cashflow_report_nodata);
		
		configurePlot();
		attachGestureDetector(noDataView);
		
		String[] steps = getResources().getStringArray(R.array.report_overview_stepmodes);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.listitem_simple_white, steps);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// The first callback that gets past the menu check only stores the mode; later callbacks
		// reload.
		skipReload = true;
		getSupportActionBar().setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {

			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// Before onCreateOptionsMenu has run, the menu items are null and updateDateRange
				// could not set titles, so the selection is ignored.
				if (prevItem == null || nextItem == null) {
					return false;
				}
				CashflowReportActivity.this.mode = itemPosition;
				if (skipReload) {
					skipReload = false;
				} else {
					updateDateRange();					
				}
				return false;
			}
		});
		getSupportActionBar().setSelectedNavigationItem(mode);
		// Start of today; navigation then moves it one period at a time.
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(WatchUtils.resetDay(System.currentTimeMillis()));
        // Starts a load only when none is pending.
        synchronized (loadLock) {
        	if (pendingLoads == 0) {
				loadData();        		
        	}
		}
	}
	
	/**
	 * Keeps the three navigation items for updateMenuTitle and the navigation callback; calendar
	 * is already set by onCreate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_overview_report, menu);
		
		prevItem = menu.findItem(R.id.menu_overviewreport_prev);
		currentItem = menu.findItem(R.id.menu_overviewreport_current);
		nextItem = menu.findItem(R.id.menu_overviewreport_next);
		
		updateMenuTitle();
		
		return true;
	}
	
	/**
	 * Every item, not only prev and next, leads to updateDateRange and so to a reload.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_overviewreport_prev:
			movePrevious();
			break;
		case R.id.menu_overviewreport_next:
			moveNext();
			break;
		default:
			break;
		}

		updateDateRange();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * One reload: onPreExecute counts it and, when it is the only one, empties the series and
	 * shows the progress bar; doInBackground fills the shared fields under loadLock; onPostExecute
	 * draws and updates the totals on the UI thread.
	 */
	public class LoadDataTask extends AsyncTask<Void, Void, Void> {

		public int resultCount = 0;
		private boolean skipped;
		
		@Override
		public Void doInBackground(Void... params) {
			synchronized (loadLock) {
				// Only one load does the work; the others return at once and decrement the count
				// in onPostExecute, where the last one loads again.
				if (pendingLoads != 1) {
					skipped = true;
					return null;
				}
				// Accounts are read before transactions because loadTransactions looks up source
				// types in that map.
				Cursor cursor = getContentResolver().query(Db.URI_ACCOUNT, null, null, null, null);
				loadAccounts(cursor);
				cursor.close();

				// The period's transactions whose target account uses the default currency, oldest
				// first, with both account types aliased for loadTransactions.
				cursor = getContentResolver().query(Db.URI_TRANSACTION_WITH_DETAILS, 
						new String[] {
							"aFrom.atype as QKEY_FROMTYPE",
							"aTo.atype as QKEY_TOTYPE",
						},
						"timestamp between ? and ? and ? = aTo.currency",
						new String[] {
								startTime + "",
								endTime + "",
								PreferenceManager.getDefaultSharedPreferences(CashflowReportActivity.this).getString("default_currency",
										getResources().getString(R.string.pref_default_currency)),
						}, 
						"timestamp ASC"
						);
				resultCount = cursor.getCount();
				loadTransactions(cursor);
				cursor.close();
				// The series must exist before adjustForTotals shifts them and computeRange stacks
				// them.
				adjustForTotals();
				computeRange();
				return null;
			}
		}
		
		public final void showLoading() {
			plot.setVisibility(View.INVISIBLE);
			noDataView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (skipped) {
				// A run that skipped its work loads the shown period again when it ends last, as
				// the overview does.
				synchronized (loadLock) {
					if (--pendingLoads == 0) {
						loadData();
					}
				}
				return;
			}
			String t = "result size: " + resultCount;
			// An empty period shows the no-data view instead of the chart.
			if (resultCount != 0) {
				drawChart();
			}
			showResult(resultCount != 0);
			
			// The labels show the same stacked sums as the chart: financial assets, then plus
			// debits, then plus credits.
			Double fa = totalsByType.get(AccountType.FINANCIAL_ASSET);
			Double debit = totalsByType.get(AccountType.DEBIT);
			Double credit = totalsByType.get(AccountType.CREDIT);
			((TextView) findViewById(R.id.cashflow_report_value_fas)).setText(StringUtils.format(fa));
			((TextView) findViewById(R.id.cashflow_report_value_debits)).setText(StringUtils.format(debit + fa));
			((TextView) findViewById(R.id.cashflow_report_value_credits)).setText(StringUtils.format(credit + fa + debit));
			// The financial-asset row is hidden when that total is exactly zero.
			if (0d == fa) {
				findViewById(R.id.cashflow_report_row_fas).setVisibility(View.GONE);
			}

			// The finished load releases its count only after the UI is updated.
			synchronized (loadLock) {
				--pendingLoads;
			}
		}

		/**
		 * Shows the chart when there is data and the no-data text otherwise; the progress bar is
		 * hidden in both cases.
		 */
		public final void showResult(boolean success) {
			plot.setVisibility(success ? View.VISIBLE : View.INVISIBLE);
			noDataView.setVisibility(success ? View.INVISIBLE : View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}

		/**
		 * Runs on the UI thread before doInBackground, so the count is raised before any
		 * background work checks it.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			synchronized (loadLock) {
				++pendingLoads;
				// Only the first pending load resets the screen; later ones leave it as it is
				// until they resolve.
				if (pendingLoads != 1) {
					return;
				}
				// Ensure datasets are empty
				dates.clear();
				credits.clear();
				debits.clear();
				financialAssets.clear();
				expenses.clear();
				plot.clear();	
				showLoading();
			}
		}
	}
	
	/**
	 * Turns horizontal flings on the plot or the no-data view into period navigation.
	 */
	public class FlingListener extends GestureDetector.SimpleOnGestureListener {
		
		/**
		 * Returning true for the down event lets GestureDetector go on to report the fling.
		 */
		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling that drifts more than 250 px vertically is ignored; a horizontal travel of
			// over 120 px at more than 200 px per second counts, right to left moving forward and
			// left to right moving back.
			if (Math.abs(e1.getY() - e2.getY()) > 250) {
				return false;
			}
			if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
				CashflowReportActivity.this.moveNext();
			} else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
				CashflowReportActivity.this.movePrevious();
			} else {
				return false;
			}
			// Only a fling that moved the period reloads it.
			CashflowReportActivity.this.updateDateRange();
			return false;
		}
	}
}
