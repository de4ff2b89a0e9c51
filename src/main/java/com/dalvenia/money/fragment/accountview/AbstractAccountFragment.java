/*
 * Base fragment that loads an account's transactions within a time window through a CursorLoader,
 * and turns them into monthly sums and a step chart of the balance over time. The account, plot,
 * failsafeText, turningDay and loadTransactionsFrom must be set before the loader is created,
 * because onCreateLoader and the result handlers read them directly. When the cursor arrives,
 * computeSums splits the totals at turningDay and passes a Calculations object to the subclass
 * through onCalculationFinished. buildTransactionSeries then plots the running balance from
 * turningDay onward, shifted so that it ends at the account's current value. Returning from the
 * transaction list restarts the loader and reloads the account.
 */
package com.dalvenia.money.fragment.accountview;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.dalvenia.money.Const;
import com.dalvenia.money.R;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.money.utils.ui.ActivityUtils;
import com.dalvenia.money.utils.ui.PlotUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class AbstractAccountFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String LOGTAG = AbstractAccountFragment.class.getSimpleName();
	
	protected static final int X_DAY_RANGE = 30;
	
	protected static final int REQUESTCODE_TRANSACTION_LIST = 1;
	protected static final String LOADERKEY_TRANSACTIONS_FROM = "LOADERKEY_TRANSACTIONS_FROM";
	
	protected final static int LOADER_TRANSACTIONS = 1;

	private Account account;
	
	/**
	 * A copy of the shared constant paint, used as the text paint for the chart's point labels.
	 */
	private final Paint seriesPaint = new Paint(Const.Plot.SERIES_PAINT);

	private TextView failsafeText;

	private XYPlot plot;
	
	/**
	 * Boundary between last month and this month. Transactions strictly after it count as this
	 * month in computeSums, and the chart's x axis starts at it.
	 */
	private Calendar turningDay;
	
	/**
	 * Lower bound of the loaded window, compared with the same timestamp column as
	 * System.currentTimeMillis(). It must be non-null when the loader is created.
	 */
	private Long loadTransactionsFrom;
	
	public abstract void fillAccountRelatedViews();
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {		
		Long now = System.currentTimeMillis();
		switch (id) {
		case LOADER_TRANSACTIONS:
			// Matches rows where the account is either the payer or the payee, from
			// loadTransactionsFrom up to the moment of creation. Both computeSums and
			// buildTransactionSeries depend on the timestamp sort order.
			final String selection = "(fromid = ? or toid =?) and timestamp between ? and ?";
			final String[] selectionArgs = new String[] { 	account.getId().toString(), 
															account.getId().toString(),
															loadTransactionsFrom.toString(),
															now.toString() };

			final String sortOrder = "timestamp";

			final Loader<Cursor> loader = new CursorLoader(getActivity(),
					MoneyContentProvider.URI_TRANSACTION, null, selection, selectionArgs, sortOrder );

			return loader;
		default:
			throw new IllegalArgumentException("No such loader: " + id);
		}
		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		MoneyContentProvider.dumpCursor(cursor);
		// Nothing in range: the plot is hidden and failsafeText stays visible.
		// The loader owns the cursor and hands it again after a rotation, so it is not closed here.
		if (cursor.getCount() == 0) {
			plot.setVisibility(View.GONE);
		} else {
			failsafeText.setVisibility(View.INVISIBLE);
			plot.setVisibility(View.VISIBLE);
			plot.redraw();
			switch (loader.getId()) {
			case LOADER_TRANSACTIONS:
				computeSums(cursor);
				buildTransactionSeries(cursor);
				break;
	
			default:
				throw new IllegalArgumentException("No such loader: " + loader.getId());
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		loader.reset();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUESTCODE_TRANSACTION_LIST:
			// TODO use more smart method with data return through activity result, without rebuild and reload all data
			getLoaderManager().restartLoader(LOADER_TRANSACTIONS, null, this);
			// reload account
			ContentResolver cr = getActivity().getContentResolver();
			Cursor cursor = cr.query(MoneyContentProvider.URI_ACCOUNT.buildUpon().appendPath(account.getId().toString()).build(), null, null, null, null);
			cursor.moveToFirst();
			account = MoneyContentProvider.AccountBuilder.build(cursor);
			cursor.close();
			
			getActivity().setTitle(account.getName());
			ActivityUtils.setupIcon((AppCompatActivity) getActivity(), account);
			
			fillAccountRelatedViews();
		}
		// The superclass is called for every request code, including ones not handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected abstract void onCalculationFinished(Calculations result);
	
	/**
	 * Result holder filled by computeSums, with the amounts summed as floats.
	 */
	protected class Calculations{
		
		public float expenseLastMonth;
		public float incomeLastMonth;
		public float expenseThisMonth;
		public float incomeThisMonth;
		public float expensePredicted;
		public float incomePredicted;
		public float expenseLast30Days;
		public float incomeLast30Days;
		
		@Override
		public String toString() {
			return "Calculations [expenseLastMonth=" + expenseLastMonth + ", incomeLastMonth=" + incomeLastMonth + ", expenseThisMonth=" + expenseThisMonth
					+ ", incomeThisMonth=" + incomeThisMonth + ", expensePredicted=" + expensePredicted + ", incomePredicted=" + incomePredicted
					+ ", expenseLast30Days=" + expenseLast30Days + ", incomeLast30Days=" + incomeLast30Days + "]";
		}
		
	}
	
	private void computeSums(Cursor cursor) {
		cursor.moveToFirst();
		// The first transaction is built only to seed cal; the loop rebuilds it from the same
		// first row.
		Transaction transaction = MoneyContentProvider.TransactionBuilder.build(cursor);

		final Calendar cal = Calendar.getInstance();
		cal.setTime(transaction.getTime());
		
		final Calendar cal30Days = Calendar.getInstance();
		// The 30-day window counts back from the current moment, not from turningDay.
		cal30Days.add(Calendar.DAY_OF_YEAR, -30);

		float income = 0f, expense = 0f;
		float incomeLastMonthValue = 0f, expenseLastMonthValue = 0f;
		float incomeLast30Days = 0f, expenseLast30Days = 0f;
		
		boolean turned = false;

		for(int i = 0; i < 	cursor.getCount(); i++){
			
			transaction = MoneyContentProvider.TransactionBuilder.build(cursor);
			cal.setTime(transaction.getTime());
			
			// Example with turningDay on the 1st: an expense of 100 on the 25th of last month,
			// then one of 40 on the 3rd. At the 3rd, the 100 moves to expenseLastMonth, expense
			// resets to 0 and then becomes 40. A transaction exactly at turningDay still counts as
			// last month, because after() is strict.
			if (!turned) { 
				// While transactions belongs to previous month
				if (cal.after(turningDay)) {
					// first transaction of this month
					turned = true;
				
					incomeLastMonthValue = income;
					expenseLastMonthValue = expense;
					
					income = 0f;
					expense = 0f;
				}
			}
		
			// A transaction both from and to this account counts only as an expense, because this
			// branch is tested first.
			if (transaction.getFromId().equals(account.getId())) { // expense
				expense += transaction.getAmount();
				
				if (cal.after(cal30Days)) {
					expenseLast30Days += transaction.getAmount();
				}
				
			} else if (transaction.getToId().equals(account.getId())) { // income
				income += transaction.getAmount();
				
				if (cal.after(cal30Days)) {
					incomeLast30Days += transaction.getAmount();
				}
				
			} else {
				throw new IllegalArgumentException(String.format("Illegal argument: %s is not related to %s", account, transaction));
			}
			
			cursor.moveToNext();
			
		}
		
		// All transactions belongs to last month
		if (!cal.after(turningDay)) {
			incomeLastMonthValue = income;
			expenseLastMonthValue = expense;
			
			income = 0f;
			expense = 0f;
		}
		
		// TODO per-week or per-month expense prediction
		final Calculations result = new Calculations();
		result.expenseLastMonth = expenseLastMonthValue;
		result.incomeLastMonth = incomeLastMonthValue;
		result.expenseThisMonth = expense;
		result.incomeThisMonth = income;
		result.expenseLast30Days = expenseLast30Days;
		result.incomeLast30Days = incomeLast30Days;
		
		Log.i(LOGTAG, result.toString());
		
		onCalculationFinished(result);
	}

	/**
	 * Builds a running balance starting at 0 from the rows after turningDay, with x measured in
	 * days since turningDay. The whole series is then shifted so that its final point equals the
	 * account's current value.
	 */
	private void buildTransactionSeries(Cursor cursor) {
		cursor.moveToFirst();

		List<Number> times = new ArrayList<Number>();
		List<Double> values = new ArrayList<Double>();

		double nextValue = 0d;

		Double minValue = null;
		Double maxValue = null;
	
		final int IDX_TIME = cursor.getColumnIndex("timestamp");
		final int IDX_VALUE = cursor.getColumnIndex("amount");
		final int IDX_FROMID = cursor.getColumnIndex("fromid");
		final int IDX_TOID = cursor.getColumnIndex("toid");
		final Long START_TIME = getTurningDay().getTimeInMillis();

		Calendar calCurrent = Calendar.getInstance();
		for(int i = 0; i < cursor.getCount(); i++){
			calCurrent.setTimeInMillis(cursor.getLong(IDX_TIME));
			if (calCurrent.before(getTurningDay())) {
				cursor.moveToNext();
				continue; // skip first transactions from previous month
			}
			
			// Each transaction's time is passed through WatchUtils.resetDay before its offset from
			// START_TIME is computed.
			final Long nextTime = WatchUtils.resetDay(cursor.getLong(IDX_TIME));
			if(cursor.getLong(IDX_FROMID) == account.getId().intValue()){ // expense
				nextValue -= cursor.getDouble(IDX_VALUE);
				Log.i(LOGTAG, "Expense transaction: " + nextValue);
			} else if(cursor.getLong(IDX_TOID) == account.getId().intValue()){ // income
				nextValue += cursor.getDouble(IDX_VALUE);
				Log.i(LOGTAG, "Income transaction: " + nextValue);
			} else {
				throw new IllegalArgumentException("cursor has no connection to account: " + account);
			}
			// x is a day count as a double; a time three days after START_TIME gives 3.0.
			times.add((double)(nextTime - START_TIME) / DateUtils.DAY_IN_MILLIS);
			values.add(nextValue);
			
			if (minValue == null) minValue = nextValue;
			if (maxValue == null) maxValue = nextValue;
			
			if (nextValue > maxValue) maxValue = nextValue;
			if (nextValue < minValue) minValue = nextValue;
			
			cursor.moveToNext();
		}

		Log.i(LOGTAG, "min/max: " + minValue + "/" + maxValue);
		Log.i(LOGTAG, "times: " + times);
		Log.i(LOGTAG, "times: " + times);
		Log.i(LOGTAG, "values: " + values);
		
		// Calculating correction - now - chart ending
		final double diff = account.getCurrentValue() - nextValue;
		Log.i(LOGTAG, String.format("Diff: %f - %f = %f ", account.getCurrentValue(), nextValue, diff));
		
		// Both bounds stay null only when every row lies before turningDay. In that case the chart
		// is cleared and the flat zero series is drawn instead.
		if (minValue != null && maxValue != null) {
			
			// The range uses the shifted bounds, so the axis matches the corrected values added
			// below.
			PlotUtils.setupPlotRangeFormat(plot, minValue + diff, maxValue + diff);
			
			// For updating legend 
			for(XYSeries series : plot.getSeriesSet()){
				plot.removeSeries(series);
			}
			plot.redraw();
			
			// Add correction to series
			for (int i = 0; i < values.size(); i++) {
				values.set(i, values.get(i) +  diff);
			}
			
			Log.i(LOGTAG, "values: " + values);
			
			XYSeries series1 = new SimpleXYSeries(times, values, "Expenses");
	
			// Get series color
			final TypedArray colors = getResources().obtainTypedArray(R.array.icon_colors);
	        final int color = colors.getColor(account.getIconColor(), getResources().getColor(R.color.grey));
	        colors.recycle();
			
	        // Setup series format
			StepFormatter seriesFormat = new StepFormatter(); 
			seriesFormat.setPointLabelFormatter(new PointLabelFormatter());
			seriesFormat.configure(getActivity().getApplicationContext(), R.xml.line_formatter_values);
			seriesFormat.getLinePaint().setColor(color);
			// An alpha of 127 draws the step line at about half opacity, while the vertices keep
			// the full colour.
			seriesFormat.getLinePaint().setAlpha(127);
			seriesFormat.getVertexPaint().setColor(color);
			seriesFormat.getPointLabelFormatter().setTextPaint(seriesPaint);
	
			plot.addSeries(series1, seriesFormat);
			
			// The domain formatter receives START_TIME, the origin from which the day offsets in
			// times are counted.
			plot.setDomainValueFormat(PlotUtils.buildDomainRangeFormatter(START_TIME));
		} else {
			for(XYSeries series : plot.getSeriesSet()){
				plot.removeSeries(series);
			}
			buildFailsafeZero();
		}	
	}

	/**
	 * Adds a flat series of 31 points, days 0 through 30 at value 0, styled by the
	 * line_formatter_hidden resource. It is used when no transaction falls after turningDay.
	 */
	public void buildFailsafeZero() {
		List<Number> times = new ArrayList<Number>();
		List<Number> values = new ArrayList<Number>();
		for(int i = 0; i <= 30; i++){
			times.add(i);
			values.add(0);
		}
		XYSeries series1 = new SimpleXYSeries(times, values, "");

		LineAndPointFormatter seriesFormat = new LineAndPointFormatter(); 
		seriesFormat.setPointLabelFormatter(new PointLabelFormatter());
		seriesFormat.configure(getActivity().getApplicationContext(), R.xml.line_formatter_hidden);

		plot.addSeries(series1, seriesFormat);
	}

	public Long getLoadTransactionsFrom() {
		return loadTransactionsFrom;
	}

	public void setLoadTransactionsFrom(Long loadFrom) {
		this.loadTransactionsFrom = loadFrom;
	}

	public XYPlot getPlot() {
		return plot;
	}

	public void setPlot(XYPlot plot) {
		this.plot = plot;
	}
	
	public TextView getFailsafeText() {
		return failsafeText;
	}

	public void setFailsafeText(TextView failsafeText) {
		this.failsafeText = failsafeText;
	}

	public Calendar getTurningDay() {
		return turningDay;
	}

	public void setTurningDay(Calendar turningDay) {
		this.turningDay = turningDay;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}
	
}
