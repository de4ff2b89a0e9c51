/*
 * Shows a forecast of income, expense and balance built from the transactions in a chosen
 * look-back window. Choosing a period in the radio group sets fromTimestamp and calls reload(),
 * which runs computeStats() off the main thread. computeStats() reads transactions from the
 * content provider, groups them into Bucket objects, and reduces the buckets to a Summary of means
 * and population deviations. The results are handed to the activity's fields on the UI thread.
 * Then updateSummary() fills the text views and the projection table, and updateChart() draws one
 * curve each for income and expense. With no transactions in the window, placeholder dashes
 * replace the summary values.
 */
package com.dalvenia.money.activity.report;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.Html;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BezierLineAndPointFormatter;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.dalvenia.lib.utils.Curves;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.fragment.feedback.LikeFeedbackFragment;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.Bucket;
import com.dalvenia.money.utils.Summary;
import com.dalvenia.money.utils.ui.PlotUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PredictionActivity extends ActivityBase {

	public RadioGroup periodGroup;
	public RadioButton radio90d;
	public RadioButton radio1y;
	public RadioButton radio2y;
	public RadioButton radioAll;

	public TextView debugText;
	public ProgressBar progressBar;
	public XYPlot chart;

	/**
	 * Inclusive lower bound, in epoch milliseconds, of the query window; the upper bound is the
	 * time of each query. It is set to 90 days back at creation and reset by the period listener.
	 */
	public long fromTimestamp;

	/**
	 * The fields from here to stats are written only on the UI thread, by the runnables
	 * computeStats posts, and read by updateSummary and updateChart. A null firstDate or lastDate
	 * marks the empty case.
	 */
	public double sumIncome;
	public double sumExpense;
	public Date firstDate;
	public Date lastDate;
	public int transactionCount;
	public Summary stats;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		applyPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		setContentView(R.layout.activity_prediction);

		// Same 90-day window as the listener's 90-day case, so the field holds a valid bound
		// before any period is chosen.
		Calendar fromCal = Calendar.getInstance();
		fromCal.setTimeInMillis(System.currentTimeMillis());
		fromCal.add(Calendar.DAY_OF_YEAR, -90);
		fromTimestamp = fromCal.getTimeInMillis();

		bindViews();
		bindRangeListener();

		PlotUtils.setupPlotFormat(chart);

		// Labels align right and are pulled in with negative offsets, so they sit against a plot
		// area that has no left margin or padding.
		chart.getGraphWidget().getDomainLabelPaint().setTextAlign(Paint.Align.RIGHT);
		chart.getGraphWidget().getRangeLabelPaint().setTextAlign(Paint.Align.RIGHT);
		chart.getGraphWidget().setRangeLabelHorizontalOffset(PixelUtils.dpToPix(-2));
		chart.getGraphWidget().setDomainLabelVerticalOffset(PixelUtils.dpToPix(-12));
		chart.getGraphWidget().setMarginLeft(0);
		chart.getGraphWidget().setPaddingLeft(0);
		// Range labels are painted transparent, which hides the vertical axis values while keeping
		// their layout space.
		chart.getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.transparent));

		// Checking the 90-day option after bindRangeListener() lets the listener run reload() when
		// this changes the checked button; RadioGroup does not fire for a button that is already
		// checked.
		periodGroup.check(radio90d.getId());

		addFeedback();
	}

	/**
	 * Must run before bindRangeListener() and before anything touches chart or the other view
	 * fields, since those fields start null.
	 */
	public final void bindViews(){
		periodGroup = (RadioGroup) findViewById(R.id.report_prediction_sw_base);
		radio90d = (RadioButton) findViewById(R.id.report_prediction_sw_90d);
		radio1y = (RadioButton) findViewById(R.id.report_prediction_sw_1y);
		radio2y = (RadioButton) findViewById(R.id.report_prediction_sw_2y);
		radioAll = (RadioButton) findViewById(R.id.report_prediction_sw_all);
		debugText = (TextView) findViewById(R.id.report_prediction_debug);
		progressBar = (ProgressBar) findViewById(R.id.report_prediction_progress);
		chart = (XYPlot) findViewById(R.id.report_prediction_chart);

		radio90d.setSelected(true);
	}

	/**
	 * Each change of the checked button rebuilds fromTimestamp from the current time and starts a
	 * full reload.
	 */
	public final void bindRangeListener(){
		periodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {

				Calendar fromCal = Calendar.getInstance();
				fromCal.setTimeInMillis(System.currentTimeMillis());

				// A year counts as 365 days, so 2y goes back 730 days whatever the leap years. An
				// id with no case leaves the bound at the current time, which gives an empty
				// window.
				switch (i){
					case R.id.report_prediction_sw_90d:
						fromCal.add(Calendar.DAY_OF_YEAR, -90);
						break;
					case R.id.report_prediction_sw_1y:
						fromCal.add(Calendar.DAY_OF_YEAR, -365);
						break;
					case R.id.report_prediction_sw_2y:
						fromCal.add(Calendar.DAY_OF_YEAR, -2*365);
						break;
					case R.id.report_prediction_sw_all:
						// Epoch zero takes in every transaction with a non-negative timestamp.
						fromCal.setTimeInMillis(0);
						break;
				}

				fromTimestamp = fromCal.getTimeInMillis();
				reload();
			}
		});
	}

	/**
	 * Attaches a feedback fragment to its container and passes this class's simple name under
	 * containerName.
	 */
	public final void addFeedback(){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		LikeFeedbackFragment feedbackFragment = new LikeFeedbackFragment();
		Bundle bundle = new Bundle();
		bundle.putString("containerName", PredictionActivity.class.getSimpleName());
		feedbackFragment.setArguments(bundle);
		ft.add(R.id.report_prediction_feedbackContainer, feedbackFragment);
		ft.commit();
	}

	/**
	 * Must be called on the UI thread, since it touches views first. AsyncTask.execute runs the
	 * work on AsyncTask's default serial executor, so overlapping reloads compute one after
	 * another.
	 */
	public final void reload(){
		this.progressBar.setVisibility(View.VISIBLE);
		this.debugText.setText("");

		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				computeStats();

				// computeStats has already posted its own runnable that sets the result fields.
				// This one is posted later to the same main queue, so it sees those values.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);

						// Null dates come only from the empty-window branch of computeStats.
						if (firstDate == null || lastDate == null)
							showEmptyValues();
						else {
							updateSummary();
							updateChart();
						}
					}
				});

			}
		});
	}

	public final void updateSummary(){
		String currency = StringUtils.getCurrencySymbol(this);

		((TextView)findViewById(R.id.report_prediction_generalInfo)).setText(getString(
			R.string.report_prediction_general_message,
			StringUtils.formatDate(firstDate),
			StringUtils.formatDate(lastDate),
			transactionCount,
			StringUtils.formatCurrency(this, sumIncome, currency),
			StringUtils.formatCurrency(this, sumExpense, currency)
		));

		// The low end of the income range is the mean minus one deviation, floored at zero; the
		// negated test also turns NaN into 0. Example: mean 2000 with deviation 500 shows 2000 and
		// range 1500 - 2500, while mean 300 with deviation 500 shows range 0 - 800.
		double income = stats.avgIncome - stats.devIncome;
		if (!(income > 0))
			income = 0;
		((TextView)findViewById(R.id.report_prediction_income)).setText(Html.fromHtml(
			"<b>" + StringUtils.format(stats.avgIncome) + "</b><br>"
				+ "(" + StringUtils.format(income) + " - " + StringUtils.format(stats.avgIncome + stats.devIncome) + ")"
		));

		// Expense follows the same floor rule, but every shown number is negated: a mean of 1500
		// with deviation 300 appears as -1500 with range -1200 - -1800.
		double expense = stats.avgExpense - stats.devExpense;
		if (!(expense > 0))
			expense = 0;
		((TextView)findViewById(R.id.report_prediction_expense)).setText(Html.fromHtml(
			"<b>" + StringUtils.format(-stats.avgExpense) + "</b><br>"
				+ "(" + StringUtils.format(-expense) + " - " + StringUtils.format(- (stats.avgExpense + stats.devExpense)) + ")"
		));

		((TextView)findViewById(R.id.report_prediction_balance)).setText(Html.fromHtml(
			"<b>" + StringUtils.format(stats.avgBalance) + "</b><br>"
				+ "(" + StringUtils.format(stats.avgBalance - stats.devBalance) + " - " + StringUtils.format(stats.avgBalance + stats.devBalance) + ")"
		));

		// monthly income spread over 21 days of 8 hours
		((TextView)findViewById(R.id.report_prediction_hourlyIncome)).setText(StringUtils.formatCurrency(this, stats.avgIncome / 21.0 / 8.0, ""));


		// The table is rebuilt from the same stats field, so it always matches the summary above.
		updateTable();
	}

	/**
	 * Fills the list with seven projections: 3 and 6 months, then 1 to 5 years.
	 */
	public final void updateTable(){
		ListView listView = (ListView)findViewById(R.id.report_prediction_list);
		MatrixCursor matrixCursor = new MatrixCursor(CursorColumns.columns());


		// The first value of each row fills the _id column and equals the total months, so the ids
		// 3, 6, 12, 24, 36, 48 and 60 are distinct.
		matrixCursor.addRow(buildRow(stats, 0, 3));
		matrixCursor.addRow(buildRow(stats, 0, 6));
		matrixCursor.addRow(buildRow(stats, 1, 0));
		matrixCursor.addRow(buildRow(stats, 2, 0));
		matrixCursor.addRow(buildRow(stats, 3, 0));
		matrixCursor.addRow(buildRow(stats, 4, 0));
		matrixCursor.addRow(buildRow(stats, 5, 0));

		// Set the adapter
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
			R.layout.listitem_prediction,
			matrixCursor,
			new String[] {"date", "val", "dev"},
			new int[] {R.id.li_prediction_left, R.id.li_prediction_right, R.id.li_prediction_right_down});
		listView.setAdapter(adapter);

		// The list gets an explicit height in two delayed passes once its rows exist; see
		// fitListHeight.
		fitListHeight(this, listView, adapter);
	}

	/**
	 * Projects the per-bucket averages over year*12+month months. The base is income minus
	 * expense; the range pairs low income with high expense, and high income with low expense.
	 * Example: 6 months with income 2000±200 and expense 1500±300 gives base 12000-9000 = 3000 and
	 * range 10800-10800 = 0 to 13200-7200 = 6000.
	 */
	public final Object[] buildRow(Summary summary, int year, int month){
		final String currency = StringUtils.getCurrencySymbol(PredictionActivity.this);
		double avgIncome = summary.avgIncome;
		double devIncome = summary.devIncome;

		double avgExpense = summary.avgExpense;
		double devExpense = summary.devExpense;

		double avgExpenseNoWaste = summary.avgExpenseNoWaste;
		double devExpenseNoWaste = summary.devExpenseNoWaste;

		int totalMonths = year * 12 + month;

		double income = avgIncome * totalMonths;
		double incomeLow = (avgIncome - devIncome) * totalMonths;
		double incomeHigh = (avgIncome + devIncome) * totalMonths;

		double expense = avgExpense * totalMonths;
		double expenseLow = (avgExpense - devExpense) * totalMonths;
		double expenseHigh = (avgExpense + devExpense) * totalMonths;

		String time;
		// Exactly one year has its own wording; otherwise the label uses months only, years only,
		// or both.
		if (1 == year && 0 == month)
			time = getResources().getString(R.string.report_prediction_after_year);
		else if (0 == year)
			time = getResources().getString(R.string.report_prediction_after_months, month);
		else if (0 == month)
			time = getResources().getString(R.string.report_prediction_after_years, year);
		else
			time = getResources().getString(R.string.report_prediction_after_years_months, year, month);

		// Element order matches CursorColumns.columns(): _id, date, val, dev.
		Object[] res = new Object[] {
				(year * 12 + month),
				time,
				StringUtils.formatCurrency(this, income - expense, currency), // base
				"(" + StringUtils.formatCurrency(this, incomeLow - expenseHigh, currency) + " - " + StringUtils.formatCurrency(this, incomeHigh - expenseLow, currency) + ")" // range
		};



		return res;
	}

	// ==================== Computations

	public final void computeStats(){
		// Half-open window [fromTimestamp, now), sorted oldest first, so the first and last rows
		// are the earliest and latest transactions.
		final Cursor transactions = this.getContentResolver().query(
			Db.URI_TRANSACTION_WITH_DETAILS,
			null,
			" ? <= timestamp AND timestamp < ?",
			new String[] { "" + fromTimestamp, "" + System.currentTimeMillis() },
			"timestamp ASC"
		);

		// With no rows, firstDate and lastDate are cleared. The UI shows the empty state while
		// firstDate or lastDate is null.
		if (transactions.getCount() == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					firstDate = null;
					lastDate = null;
				}
			});
			transactions.close();
			return;
		}

		// Reads both ends before the scan, then rewinds to before the first row so moveToNext
		// starts at row zero.
		transactions.moveToPosition(0);
		Transaction first = readTransaction(transactions);
		transactions.moveToPosition(transactions.getCount() - 1);
		Transaction last = readTransaction(transactions);
		transactions.moveToPosition(-1);

		StringBuilder buckets = new StringBuilder();
		Map<String, Bucket> bucketsMap = new HashMap<>();
		while (transactions.moveToNext()){
			Transaction transaction = readTransaction(transactions);

			// Bucket keys come from each transaction together with the last one; all transactions
			// that share a key build up one Bucket.
			String bucketKey = Bucket.keyOf(last, transaction);
			if (!bucketsMap.containsKey(bucketKey))
				bucketsMap.put(bucketKey, new Bucket(transaction));
			bucketsMap.get(bucketKey).add(transaction);
		}

		// Keys are sorted only to list buckets in order; the sums do not depend on that order.
		List<String> keys = new ArrayList<>(bucketsMap.keySet());
		Collections.sort(keys, Bucket.comparator());

		double sumIncome = 0;
		double sumExpense = 0;
		for (String key : keys) {
			buckets.append(key + ": " + bucketsMap.get(key) + "\n");
			sumIncome += bucketsMap.get(key).income;
			sumExpense += bucketsMap.get(key).expense;
		}

		// Calculate stats over all buckets
		Summary stats = buildStats(bucketsMap);


		// Build summary text for transactions
		StringBuilder res = new StringBuilder();

		// The elapsed time is read as a date after the epoch in the default time zone: whole years
		// since 1970 times 12, plus the zero-based month, plus one. About 400 days gives 1971 and
		// February, so 12 + 1 + 1 = 14.
		Calendar deltaCal = Calendar.getInstance();
		deltaCal.setTimeInMillis(System.currentTimeMillis() - first.getTime().getTime());
		int brutToYear = deltaCal.get(Calendar.YEAR) - 1970;
		int monthsBetween = brutToYear * 12 + deltaCal.get(Calendar.MONTH) + 1;

		// These fields are written on the UI thread, queued before the UI runnable that reads them.
		final double incomeTotal = sumIncome;
		final double expenseTotal = sumExpense;
		// The count is taken here, before the cursor is closed at the end of the method.
		final int count = transactions.getCount();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PredictionActivity.this.firstDate = first.getTime();
				PredictionActivity.this.lastDate = last.getTime();
				PredictionActivity.this.transactionCount = count;
				PredictionActivity.this.sumIncome = incomeTotal;
				PredictionActivity.this.sumExpense = expenseTotal;
				PredictionActivity.this.stats = stats;
			}
		});

		res.append("First transaction: " + first.getTime().toString() + "\n");
		res.append("Last transaction: " + last.getTime().toString() + "\n");
		res.append("Elapsed months: " + monthsBetween + "\n");
		res.append("Total transactions: " + transactions.getCount() + "\n");
		res.append("Avg income: " + StringUtils.format(stats.avgIncome) + "\n");
		res.append("Avg expense: " + StringUtils.format(stats.avgExpense) + " (saving/waste: " + StringUtils.format(stats.avgIncome - stats.avgExpense) + ")\n");
		res.append("Avg expense without waste: " + StringUtils.format(stats.avgExpenseNoWaste) + "(" + StringUtils.format(stats.avgIncome - stats.avgExpenseNoWaste) + ")\n");
		res.append("Dev income: " + StringUtils.format(stats.devIncome) + "\n");
		res.append("Dev expense: " + StringUtils.format(stats.devExpense) + " (saving/waste: " + StringUtils.format(0D) + ")\n");
		res.append("Dev expense without waste: " + StringUtils.format(stats.devExpenseNoWaste) + "(" + StringUtils.format(0D) + ")\n");

		res.append("   Hourly average income: " + StringUtils.formatCurrency(this, stats.avgIncome / 21.0 / 8.0, "") + "\n");
		res.append("---");
		res.append(buildRow(stats, 0, 6));
		res.append(buildRow(stats, 1, 0));
		res.append(buildRow(stats, 2, 0));
		res.append(buildRow(stats, 3, 0));
		res.append(buildRow(stats, 4, 0));
		res.append(buildRow(stats, 5, 0));
		res.append(buildRow(stats, 10, 0));
		res.append("-------\n\n");


		res.append(buckets.toString());

		// The cursor is closed on both exits, here and in the empty branch.
		transactions.close();

	}

	/**
	 * A transaction with the types of its accounts; the source type stays null for an income with
	 * no source account.
	 */
	private static Transaction readTransaction(Cursor c) {
		Transaction t = MoneyContentProvider.TransactionBuilder.build(c);
		int idxFromType = c.getColumnIndex("fromtype");
		t.setFromType(c.isNull(idxFromType) ? null : AccountType.valueOf(c.getInt(idxFromType)));
		t.setToType(AccountType.valueOf(c.getInt(c.getColumnIndex("totype"))));
		return t;
	}

	/**
	 * Computes per-bucket means, then population deviations that divide by the bucket count, not
	 * count minus one. The map must be non-empty or every value becomes NaN; computeStats only
	 * calls this after reading at least one row. Example: two buckets with income 1000 and 3000
	 * give mean 2000 and deviation sqrt((1000²+1000²)/2) = 1000.
	 */
	public final Summary buildStats(Map<String, Bucket> bucketsMap) {

		Summary stats = new Summary();

		for (String bucketKey : bucketsMap.keySet()) {
			Bucket bucket = bucketsMap.get(bucketKey);

			stats.avgIncome += bucket.income;
			stats.avgExpense += bucket.expense;
			stats.avgExpenseNoWaste += bucket.expenseNoWaste;
			stats.avgBalance += bucket.income - bucket.expense;
		}
		stats.avgIncome /= bucketsMap.size();
		stats.avgExpense /= bucketsMap.size();
		stats.avgExpenseNoWaste /= bucketsMap.size();
		stats.avgBalance /= bucketsMap.size();

		double deltaIncomeSquaredSum = 0;
		double deltaExpenseSquaredSum = 0;
		double deltaExpenseNoWasteSquaredSum = 0;
		double deltaBalanceSquaredSum = 0;
		for (String bucketKey : bucketsMap.keySet()) {
			Bucket bucket = bucketsMap.get(bucketKey);

			deltaIncomeSquaredSum += Math.pow(bucket.income - stats.avgIncome, 2);
			deltaExpenseSquaredSum += Math.pow(bucket.expense - stats.avgExpense, 2);
			deltaExpenseNoWasteSquaredSum += Math.pow(bucket.expenseNoWaste - stats.avgExpenseNoWaste, 2);
			deltaBalanceSquaredSum += Math.pow(bucket.balance - stats.avgBalance, 2);
		}
		stats.devIncome = Math.sqrt(deltaIncomeSquaredSum / bucketsMap.size());
		stats.devExpense = Math.sqrt(deltaExpenseSquaredSum / bucketsMap.size());
		stats.devExpenseNoWaste = Math.sqrt(deltaExpenseNoWasteSquaredSum / bucketsMap.size());
		stats.devBalance = Math.sqrt(deltaBalanceSquaredSum / bucketsMap.size());

		return stats;
	}


	// ==================== Chart

	public final void updateChart(){
		// Clears the previous reload's series, so curves and dashed lines do not pile up across
		// period changes.
		for (XYSeries series : chart.getSeriesSet()){
			chart.removeSeries(series);
		}

		// The domain reaches 10% past the larger of income mean plus four deviations and expense
		// mean plus three deviations.
		double maxAxis = Math.max( (stats.avgIncome + 4 * stats.devIncome) * 1.1,
		                           (stats.avgExpense + 3 * stats.devExpense) * 1.1 );
		// The step is a power of ten about two orders below the domain, so the loop takes roughly
		// 32 to 316 samples. Example: maxAxis 5500 has log10 3.74; minus 2 rounds to 2, giving
		// step 100 and 55 samples.
		double deltaAxis = Math.pow(10, Math.round(Math.log10(maxAxis) - 2));


		// get x/y values
		List<Number> xValues = new ArrayList<>();
		List<Number> income = new ArrayList<>();
		List<Number> expense = new ArrayList<>();
		// Both curves share the same x values, and each is evaluated by Curves.value with its own
		// mean and deviation.
		for (double x = 0; x < maxAxis; x += deltaAxis) {
			xValues.add(x);
			income.add(Curves.value(x, stats.avgIncome, stats.devIncome));
			expense.add(Curves.value(x, stats.avgExpense, stats.devExpense));
		}

		XYSeries incomeSeries = new SimpleXYSeries(xValues, income, "Income");
		XYSeries expenseSeries = new SimpleXYSeries(xValues, expense, "Expense");

		// Create a formatter to use for drawing a series using LineAndPointRenderer
		// and add the series to the plot.
		LineAndPointFormatter incomeStrategy = new BezierLineAndPointFormatter();
		incomeStrategy.setPointLabelFormatter(new PointLabelFormatter());
		incomeStrategy.configure(this, R.xml.line_formatter_values);
		LineAndPointFormatter expenseStrategy = new BezierLineAndPointFormatter();
		expenseStrategy.setPointLabelFormatter(new PointLabelFormatter());
		expenseStrategy.configure(this, R.xml.line_formatter_values);

		// smoothed curves

		// Point labels
		incomeStrategy.setPointLabelFormatter(null);
		expenseStrategy.setPointLabelFormatter(null);

		incomeStrategy.getLinePaint().setColor(getResources().getColor(R.color.green_500));
		expenseStrategy.getLinePaint().setColor(getResources().getColor(R.color.red_500));
		expenseStrategy.getVertexPaint().setColor(getResources().getColor(R.color.transparent));
		incomeStrategy.getVertexPaint().setColor(getResources().getColor(R.color.transparent));


		// The vertical bound is the larger curve value at its own mean plus 20% headroom; the
		// range is fixed to 0 up to this value.
		double maxAxisY = Math.max(Curves.value(stats.avgIncome, stats.avgIncome, stats.devIncome), Curves.value(stats.avgExpense, stats.avgExpense, stats.devExpense)) * 1.2;

		chart.addSeries(incomeSeries, incomeStrategy);
		chart.addSeries(expenseSeries, expenseStrategy);

		// Dashed lines
		addDashedLine(stats.avgIncome, Curves.value(stats.avgIncome, stats.avgIncome, stats.devIncome));
		addDashedLine(stats.avgExpense, Curves.value(stats.avgExpense, stats.avgExpense, stats.devExpense));


		// remove legend
		chart.getLayoutManager().remove(chart.getLegendWidget());

		chart.setRangeBoundaries(0, maxAxisY, BoundaryMode.FIXED);
		// One domain tick every 25 samples, for example every 2500 when the step is 100.
		chart.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 25 * deltaAxis);


		// redraw a plot:
		chart.redraw();

	}

	/**
	 * Adds a grey dashed step series from (0, -1) to (x, y); the start at -1 lies below the fixed
	 * range floor of 0. Every point label shows x as currency, whatever the index.
	 */
	public final void addDashedLine(double x, double y){
		XYSeries actualSeries = new SimpleXYSeries(Arrays.asList(new Number[] { 0, x }), Arrays.asList(new Number[] {-1, y}), "");

		StepFormatter dashedSeriesFormatter = new StepFormatter();
		dashedSeriesFormatter.setPointLabelFormatter(new PointLabelFormatter());
		dashedSeriesFormatter.configure(getApplicationContext(), R.xml.line_formatter_values);
		dashedSeriesFormatter.getLinePaint().setColor(getResources().getColor(R.color.grey_500));
		dashedSeriesFormatter.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(0.5F));
		dashedSeriesFormatter.getLinePaint().setPathEffect(new DashPathEffect(new float[]{2, 2}, 0));
		dashedSeriesFormatter.getVertexPaint().setColor(getResources().getColor(R.color.grey_500));
		dashedSeriesFormatter.getPointLabelFormatter().getTextPaint().setColor(getResources().getColor(R.color.grey_500));
		dashedSeriesFormatter.setPointLabeler(new PointLabeler(){
			@Override
			public String getLabel(XYSeries series, int index){
				String fmt = StringUtils.getCurrencySymbol(PredictionActivity.this);
				return StringUtils.formatCurrency(PredictionActivity.this, x, fmt);
			}
		});

		chart.addSeries(actualSeries, dashedSeriesFormatter);
	}


	// ==================== Tables

	public final void fitListHeight(final Activity activity, final ListView listView, final Adapter adapter) {


		// Resize the list to fit its rows once they are laid out
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// First pass, 400 ms after posting: the row height comes from the first child, or
				// 30 pixels if no child is laid out yet, and is multiplied by the adapter's row
				// count. This gives the list room to lay out every row.
				int defaultHeight = 30;
				try {
					defaultHeight = listView.getChildAt(0).getHeight();
				} catch (NullPointerException ex) { }

				// The cast requires the list's layout params to be LinearLayout params, so its
				// parent must be a LinearLayout.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
				layoutParams.height = defaultHeight * adapter.getCount();
				listView.setLayoutParams(layoutParams);
				listView.invalidate();


				// fix the height for real
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// Second pass, 500 ms later: sums the real heights of the laid-out
							// children plus 10 pixels. getChildCount counts only rows currently
							// laid out, which is why the first pass enlarges the list before this
							// one.
							int totalHeight = 10;
							for (int i = 0; i < listView.getChildCount(); i++)
								totalHeight += listView.getChildAt(i).getHeight();

							String msg = "old height: " + listView.getHeight() + ", new height: " + totalHeight;

							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
							layoutParams.height = totalHeight;
							listView.setLayoutParams(layoutParams);
							listView.invalidate();
						} catch (NullPointerException ex){
							ex.getMessage();
						}
					}
				}, 500);
			}
		}, 400);


	}

	/**
	 * Column names for the table cursor. SimpleCursorAdapter needs the _id column, and date, val
	 * and dev bind to the three text views of each row.
	 */
	public static class CursorColumns {

		public static final String[] columns(){
			return new String[] { BaseColumns._ID, "date", "val", "dev" };
		}

	}

	// ==================== Empty result

	public final void showEmptyValues(){
		((TextView)findViewById(R.id.report_prediction_income)).setText("-");
		((TextView)findViewById(R.id.report_prediction_expense)).setText("-");
		((TextView)findViewById(R.id.report_prediction_balance)).setText("-");
		((TextView)findViewById(R.id.report_prediction_hourlyIncome)).setText("-");
	}

}
