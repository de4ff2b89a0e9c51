/*
 * Shows an account's expenses as a bar chart of daily totals over the last X_DAY_RANGE days, plus
 * totals for last calendar month, this month so far and the last X_DAY_RANGE days. onCreateView
 * reads the account from the arguments, binds the views and starts four cursor loaders that all
 * use this fragment as callbacks. onCreateLoader builds each query from time bounds computed at
 * that moment, and onLoadFinished routes each cursor by loader id either to the chart or to one
 * total label. Coming back from the transaction list restarts all four loaders, so every figure is
 * queried again.
 */
package com.dalvenia.money.fragment.accountview;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.TransactionListViewActivity;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.money.utils.ui.PlotUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AccountExpenseFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String LOGTAG = AccountExpenseFragment.class.getSimpleName();

	private static final int REQUESTCODE_TRANSACTION_LIST = 1;

	private static final int LOADER_TRANSACTIONS = 1;
	private static final int LOADER_EXPENSE_LASTMONTH = 2;
	private static final int LOADER_EXPENSE_THISMONTH = 3;
	private static final int LOADER_EXPENSE_LAST30DAYS = 4;

	/**
	 * Width of the chart window in days; it is also the look-back of the transaction query and of
	 * the rolling total.
	 */
	private static final int X_DAY_RANGE = 30;

	private Account account;

	private XYPlot plot;
	private TextView failsafeText, expenseLastMonth, expenseThisMonth, expensePredicted, expenseLast30Days;
	private Button transactionsButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read before the loaders start because every query filters on this account's id.
		account = (Account) getArguments().getSerializable("SELECTED_ACCOUNT");

		View rootView = inflater.inflate(R.layout.fragment_accountview_expense, container, false);

		failsafeText = (TextView) rootView.findViewById(R.id.accountview_expense_failsafetext);
		plot = (XYPlot) rootView.findViewById(R.id.accountview_expense_chart);

		PlotUtils.setupPlotFormat(plot);
		setAdditionalPlotFormat(plot);
		PlotUtils.buildFailsafeZero(getActivity(), plot, 0L, X_DAY_RANGE);

		expenseLastMonth = (TextView) rootView.findViewById(R.id.accountview_expense_lastmonth);
		expenseThisMonth = (TextView) rootView.findViewById(R.id.accountview_debit_expense_lastmonth);
		expensePredicted = (TextView) rootView.findViewById(R.id.accountview_expense_predicted);
		expenseLast30Days = (TextView) rootView.findViewById(R.id.accountview_expense_last30days);

		transactionsButton = (Button) rootView.findViewById(R.id.accountview_expense_viewtransactions);
		transactionsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tracker.track(getActivity(), Tracker.Category.VIEW, Tracker.Action.VIEW_TRANSACTIONS_FROM, "ACCOUNT/EXPENSE");

				// The request code is what onActivityResult matches to reload the figures when the
				// list activity returns.
				Intent startTransactionsListActivity = new Intent(getActivity(), TransactionListViewActivity.class);
				startTransactionsListActivity.putExtra("SELECTED_ACCOUNT", account);

				startActivityForResult(startTransactionsListActivity, REQUESTCODE_TRANSACTION_LIST);
			}

		});

		// initLoader reuses a loader that already has this id, for example after a rotation, and
		// calls onCreateLoader only when none exists; the ids are how onLoadFinished tells the
		// four results apart.
		getLoaderManager().initLoader(LOADER_TRANSACTIONS, null, this);
		getLoaderManager().initLoader(LOADER_EXPENSE_LASTMONTH, null, this);
		getLoaderManager().initLoader(LOADER_EXPENSE_THISMONTH, null, this);
		getLoaderManager().initLoader(LOADER_EXPENSE_LAST30DAYS, null, this);

		return rootView;
	}

	private void setAdditionalPlotFormat(XYPlot plot) {
		// One domain tick every two days.
		plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 2.0);

		// reserve 1 value for 0 and one value for X_DAY_RANGE+1.
		plot.setDomainLeftMin(0);
		// Giving min and max the same value pins each edge, so the axis stays at 0..X_DAY_RANGE+1
		// whatever the series holds.
		plot.setDomainLeftMax(0);
		plot.setDomainRightMin(X_DAY_RANGE + 1);
		plot.setDomainRightMax(X_DAY_RANGE + 1);

		// Only one series is ever drawn, so the legend is dropped.
		plot.getLayoutManager().remove(plot.getLegendWidget());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		// The bounds are recomputed on every call, so a restart uses the current time rather than
		// the time the fragment was created.
		Long now = System.currentTimeMillis();
		Long[] thisMonthInterval = WatchUtils.calculateFirstLastMs(getActivity(), WatchBase.MONTH, now, 1);
		// One second before the first millisecond of this month falls in the previous month, so
		// the same helper yields last month's bounds.
		Long[] lastMonthInterval = WatchUtils.calculateFirstLastMs(getActivity(), WatchBase.MONTH, thisMonthInterval[0] - 1000L, 1);

		Calendar cal = Calendar.getInstance();
		// Subtracting days keeps the time of day, so this is a rolling window ending now, not one
		// starting at midnight.
		cal.add(Calendar.DAY_OF_YEAR, -X_DAY_RANGE);

		Long lastMonthFrom = lastMonthInterval[0], thisMonthFrom = thisMonthInterval[0], last30DaysFrom = cal.getTimeInMillis();

		Loader<Cursor> loader = null;
		switch (loaderId) {
		case LOADER_TRANSACTIONS:
			// Sorted by timestamp ascending, which buildTransactionSeries relies on to find
			// same-day rows next to each other; "between" includes both ends.
			loader = new CursorLoader(getActivity(), MoneyContentProvider.URI_TRANSACTION, null, "toid"
					+ " =? and " + "timestamp" + " between ? and ?", new String[] { account.getId().toString(),
					last30DaysFrom.toString(), now.toString() }, "timestamp");
			break;
		case LOADER_EXPENSE_LASTMONTH:
			// Half-open range: a transaction at the exact start of this month is counted only in
			// this month's total, not in both.
			loader = new CursorLoader(getActivity(), MoneyContentProvider.URI_SUMTRANSACTIONS, null, "toid"
					+ " =? and " + "timestamp" + " >= ? and " + "timestamp" + " < ?", new String[] { account.getId().toString(),
					lastMonthFrom.toString(), thisMonthFrom.toString() }, null);
			break;
		case LOADER_EXPENSE_THISMONTH:
			loader = new CursorLoader(getActivity(), MoneyContentProvider.URI_SUMTRANSACTIONS, null, "toid"
					+ " =? and " + "timestamp" + " between ? and ?", new String[] { account.getId().toString(),
					thisMonthFrom.toString(), now.toString() }, null);
			break;
		case LOADER_EXPENSE_LAST30DAYS:
			loader = new CursorLoader(getActivity(), MoneyContentProvider.URI_SUMTRANSACTIONS, null, "toid"
					+ " =? and " + "timestamp" + " between ? and ?", new String[] { account.getId().toString(),
					last30DaysFrom.toString(), now.toString() }, null);
			break;
		default:
			// onCreateView and onActivityResult pass only the four ids above.
			throw new IllegalArgumentException("No such loader: " + loaderId);
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loaders own their cursors and hand them again after a rotation, so none is closed here.
		switch (loader.getId()) {
		case LOADER_TRANSACTIONS:
			// An empty window hides the chart; failsafeText is only changed when there is data.
			if (cursor.getCount() == 0) {
				plot.setVisibility(View.GONE);
			} else {
				failsafeText.setVisibility(View.INVISIBLE);
				plot.setVisibility(View.VISIBLE);
				buildTransactionSeries(cursor);
				plot.redraw();
			}
			break;
		case LOADER_EXPENSE_LASTMONTH:
			// The sum query is read from its first row, with the column looked up by name.
			cursor.moveToFirst();
			expenseLastMonth.setText(StringUtils.format(cursor.getFloat(cursor.getColumnIndex("sumvalue"))));
			break;
		case LOADER_EXPENSE_THISMONTH:
			cursor.moveToFirst();
			expenseThisMonth.setText(StringUtils.format(cursor.getFloat(cursor.getColumnIndex("sumvalue"))));
			break;
		case LOADER_EXPENSE_LAST30DAYS:
			cursor.moveToFirst();
			expenseLast30Days.setText(StringUtils.format(cursor.getFloat(cursor.getColumnIndex("sumvalue"))));
			break;
		default:
			throw new IllegalArgumentException("No such loader: " + loader.getId());
		}
	}

	private void buildTransactionSeries(Cursor cursor) {
		// Old series are removed first so a restarted loader replaces the bars instead of stacking
		// a second set.
		for (XYSeries series : plot.getSeriesSet())
			plot.removeSeries(series);

		cursor.moveToFirst();

		List<Number> times = new ArrayList<Number>();
		List<Number> values = new ArrayList<Number>();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -X_DAY_RANGE);
		// Bar positions are day offsets from this day-reset time, the start of the window.
		Long START_TIME = WatchUtils.resetDay(cal.getTimeInMillis());
		// Zero means no day is open yet, so the first row always starts a day.
		Long lastTime = 0L;
		double lastValue = 0, maxValue = 0;

		final int IDX_TIME = cursor.getColumnIndex("timestamp");
		final int IDX_VALUE = cursor.getColumnIndex("amount");

		// Sum amounts per day; each completed day becomes one bar at its day offset from START_TIME.
		for (int i = 0; i < cursor.getCount(); i++) {
			Long nextTime = WatchUtils.resetDay(cursor.getLong(IDX_TIME));
			// getDouble: amounts have cents, which getLong would cut off.
			double nextValue = cursor.getDouble(IDX_VALUE);

			// Because rows come sorted, a row on the open day is added to it, and a row on a new
			// day closes the open day and starts the next.
			if (lastTime == 0 || nextTime.equals(lastTime)) {
				lastValue += nextValue;
				lastTime = nextTime;
			} else {
				// 8.64E07 ms is one day. A day 3 days after START_TIME gives 259200000 / 86400000
				// = 3; rounding keeps a 23- or 25-hour day across a clock change on the right
				// offset.
				times.add(Math.round((WatchUtils.resetDay(lastTime) - START_TIME) / 8.64E07));
				values.add(lastValue);
				lastTime = nextTime;
				lastValue = nextValue;
			}

			// Checked after every row, so the open day's running total counts too; the maximum
			// sets the range scale.
			if (lastValue > maxValue)
				maxValue = lastValue;

			cursor.moveToNext();
		}
		// The day still open after the loop is added here; the caller only calls this with at
		// least one row, so lastTime is set.
		times.add(Math.round((WatchUtils.resetDay(lastTime) - START_TIME) / 8.64E07));
		values.add(lastValue);

		PlotUtils.setupPlotRangeFormat(plot, maxValue);

		Log.i(LOGTAG, "Series\n.\ttimes: " + times + "\n.\tvalues: " + values);

		XYSeries series = new SimpleXYSeries(times, values, "Expenses");

		TypedArray colors = getResources().obtainTypedArray(R.array.icon_colors);
		// The account's icon colour is an index into icon_colors; grey is used when that index
		// holds no colour. The array must be recycled after use.
		int color = colors.getColor(account.getIconColor(), getResources().getColor(R.color.grey));
		colors.recycle();

		BarFormatter seriesFormat = new BarFormatter(color, Color.LTGRAY);
		plot.addSeries(series, seriesFormat);

		BarRenderer barRenderer = (BarRenderer) plot.getRenderer(BarRenderer.class);
		barRenderer.setBarWidth(10);

		// The formatter gets START_TIME to turn day offsets back into labels.
		plot.setDomainValueFormat(PlotUtils.buildDomainRangeFormatter(START_TIME));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		loader.reset();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUESTCODE_TRANSACTION_LIST:
			// restartLoader drops the old loader and calls onCreateLoader again, so both the
			// bounds and the data are fresh.
			getLoaderManager().restartLoader(LOADER_TRANSACTIONS, null, this);
			getLoaderManager().restartLoader(LOADER_EXPENSE_LASTMONTH, null, this);
			getLoaderManager().restartLoader(LOADER_EXPENSE_THISMONTH, null, this);
			getLoaderManager().restartLoader(LOADER_EXPENSE_LAST30DAYS, null, this);
			break;
		default:
			break;
		}

		// Called for every request code, including ones this fragment ignores.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
