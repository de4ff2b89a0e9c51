/*
 * Shows one account's expenses as a bar chart with one bar per month, over a month, quarter, year
 * or all time chosen from an action-bar list. The period anchor calendar is moved by the prev/next
 * menu items or by horizontal swipes, then recomputeRange turns it and periodMode into the
 * rangeStart..rangeEnd millisecond bounds and queues a LoadDataTask. The task queries the expenses
 * provider off the UI thread. On completion, fillData expands the month rows into the parallel
 * monthIndexes, labels and values lists, which drawChart plots and formatChart labels. A
 * pendingLoads counter guarded by loadLock lets tasks queued behind a newer one skip their query.
 */
package com.dalvenia.money.activity.report;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v7.app.ActionBar;

import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyStatisticsProvider;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.money.utils.ui.PlotUtils;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpensesReportActivity extends ActivityBase {
	
	public static final String TAG = ExpensesReportActivity.class.getSimpleName();

	/**
	 * Anchor inside the period being viewed; movePrevious and moveNext shift it, and
	 * recomputeRange derives the range from it.
	 */
	public Calendar calendar;
	public MenuItem prevItem, currentItem, nextItem;
	public XYPlot chart;
	/**
	 * The selected list position is stored here directly, so these numbers must follow the order
	 * of R.array.report_overview_stepmodes.
	 */
	public int periodMode = 3; // 0 = month, 1 = quarter, 2 = year, 3 = all time
	public boolean selectorActive;
	public ProgressBar progressBar;
	public TextView noDataView;
	public Account selectedAccount;
	/**
	 * Epoch-millisecond bounds sent to the query; outside all-time mode, rangeEnd holds the start
	 * of the period's last day until LoadDataTask adds one day.
	 */
	public long rangeStart;
	public long rangeEnd;

	/**
	 * These three lists are parallel: entry i holds bar position i, its yyyy-MM label and its
	 * summed expense, and fillData always refills all three together.
	 */
	public List<Number> monthIndexes = new ArrayList<Number>(); // 0..
	public List<String> labels = new ArrayList<String>();		// month labels, yyyy-MM
	public List<Double> values = new ArrayList<Double>();
	/**
	 * Counts tasks from onPreExecute to the end of doInBackground; it is read and changed only
	 * under loadLock.
	 */
	public Integer pendingLoads = 0;
	private final Object loadLock = new Object();



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		applyPreferences(PreferenceManager.getDefaultSharedPreferences(this));

		// Extract parameters from the intent:

		if(getIntent().getExtras() == null || getIntent().getExtras().getSerializable("SELECTED_ACCOUNT") == null) {
			throw new IllegalArgumentException("Not implemented case, selected account must be set");
		}
		selectedAccount = (Account) getIntent().getExtras().getSerializable("SELECTED_ACCOUNT");

		if(3 == periodMode){
			rangeStart = 0;
			rangeEnd = System.currentTimeMillis();
		} else {
			Long[] dateRange = WatchUtils.calculateFirstLastMs(this, 0 == periodMode ? WatchBase.MONTH : WatchBase.YEAR, System.currentTimeMillis(), 1);
			rangeStart = dateRange[0];
			rangeEnd = dateRange[1];

			if(1 == periodMode) {
				calendar = Calendar.getInstance();
				calendar.setTimeInMillis( WatchUtils.resetDay(System.currentTimeMillis()));
				calendar.set(Calendar.DAY_OF_MONTH,1);
				// Integer division floors the zero-based month to the first month of its quarter,
				// e.g. month 7 gives 7/3*3 = 6.
				calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH)/3) * 3);
				long curTime = calendar.getTimeInMillis();
				rangeStart = curTime;
				calendar.add(Calendar.MONTH, 3);
				// Three months after the quarter start, minus one millisecond, is the last instant
				// of the quarter; resetDay below moves it to the start of that day.
				calendar.add(Calendar.MILLISECOND, -1);
				rangeEnd = calendar.getTimeInMillis();
			} else if (2 == periodMode) {
				Long[] dateRange2 = WatchUtils.calculateFirstLastMs(this, WatchBase.YEAR, System.currentTimeMillis(), 1);
				rangeStart = dateRange2[0];
				rangeEnd = dateRange2[1];
			} else if (0 == periodMode) {
				Long[] dateRange2 = WatchUtils.calculateFirstLastMs(this, WatchBase.MONTH, System.currentTimeMillis(), 1);
				rangeStart = dateRange2[0];
				rangeEnd = dateRange2[1];
			}
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(rangeStart);
			rangeStart = WatchUtils.resetDay(calendar).getTimeInMillis();

			calendar.setTimeInMillis(rangeEnd);
			rangeEnd = WatchUtils.resetDay(calendar).getTimeInMillis() ;
		}

		setContentView(R.layout.activity_cashflow_report);

		View cashFlowRow = findViewById(R.id.cashflow_report_row_fas);
		// The summary rows of the shared cash-flow layout are hidden, leaving only the chart, the
		// progress bar and the no-data text.
		cashFlowRow.setVisibility(View.GONE);
		View cashDebitRow = findViewById(R.id.cashflow_report_row_debits);
		cashDebitRow.setVisibility(View.GONE);
		View cashCreditRow = findViewById(R.id.cashflow_report_row_credits);
		cashCreditRow.setVisibility(View.GONE);

		chart = (XYPlot) findViewById(R.id.cashflow_report_chart);
		progressBar = (ProgressBar) findViewById(R.id.cashflow_report_progress);
		noDataView = (TextView) findViewById(R.id.cashflow_report_nodata);

		configureChart();

		// The no-data text gets swipe handling too, so the period can still be changed when no
		// chart is shown.
		attachSwipeListener(noDataView);

		//...................................................................
		// ActionBar: build spinner
		String[] actionList = getResources().getStringArray(R.array.report_overview_stepmodes);

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.listitem_simple_white, actionList);

		// ...and commit it
		getSupportActionBar().setTitle("");
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		selectorActive = true; // At startup, the first selection callback is ignored, otherwise it will disturb the selector current value
		getSupportActionBar().setListNavigationCallbacks(arrayAdapter, new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// Called before the menu items are created
				if(prevItem == null || nextItem == null)
					return false;

				// Update period mode and queue data reload
				periodMode = itemPosition;

				if(selectorActive)
					selectorActive = false;
				else
					recomputeRange();

				return false;
			}
		});
		getSupportActionBar().setSelectedNavigationItem(periodMode);
		//...................................................................

		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(WatchUtils.resetDay(System.currentTimeMillis()));

		// Starts the first load only when no task is counted as pending.
		synchronized (loadLock) {
			if (pendingLoads == 0) {
				loadData();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_overview_report, menu);

		// updateTitle dereferences these three items, so it cannot run before this method has set
		// them.
		prevItem = menu.findItem(R.id.menu_overviewreport_prev);
		currentItem = menu.findItem(R.id.menu_overviewreport_current);
		nextItem = menu.findItem(R.id.menu_overviewreport_next);

		updateTitle();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_overviewreport_prev:
			movePrevious();
			break;
			case R.id.menu_overviewreport_next:
			moveNext();
			break;
		}
		// Runs for any item, so the range and data are recomputed even when neither arrow was
		// chosen.
		recomputeRange();

		return super.onOptionsItemSelected(item);
	}
	
	public final void fillData(Cursor cursor) {
		monthIndexes.clear();
		labels.clear();
		values.clear();

		// An empty result leaves all three lists empty, which onPostExecute shows as the no-data
		// view.
		if(cursor.getCount() == 0) {
			return;
		}

		cursor.moveToFirst();
		// The first row is taken as the earliest month and the last row as the latest, so rows
		// must arrive in ascending month order.
		long minMonth = monthToMillis(cursor.getString(cursor.getColumnIndex("monthdate")));
		cursor.moveToLast();
		long maxMonth = monthToMillis(cursor.getString(cursor.getColumnIndex("monthdate")));
		cursor.moveToFirst();

		Map<String, Double> monthData = new HashMap<>(cursor.getCount());
		do {
			long m = monthToMillis(cursor.getString(cursor.getColumnIndex("monthdate")));
			new Date(m).toString();
			// Keys are the raw monthdate strings; formatMonth's lookups below find them only when
			// the provider uses the same zero-padded yyyy-MM form.
			monthData.put(cursor.getString(cursor.getColumnIndex("monthdate")), cursor.getDouble(cursor.getColumnIndex("sumex")));
		} while (cursor.moveToNext());

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(maxMonth);
		// The loop bound is one day past the latest month's start, so that month is still before
		// it and gets included, while the month after it does not.
		cal.add(Calendar.DAY_OF_MONTH, 1);

		Calendar currentCal = Calendar.getInstance();
		currentCal.setTimeInMillis(minMonth);

		// one entry per month, months without expenses get 0
		for(int i=0; currentCal.before(cal); i++) {
			String currentMonthDate = formatMonth(currentCal);
			monthIndexes.add(i);
			labels.add(currentMonthDate);
			// Example: rows for a first and a third month give three entries at positions 0, 1 and
			// 2, the middle one 0.0.
			if(monthData.containsKey(currentMonthDate))
				values.add(monthData.get(currentMonthDate));
			else
				values.add(0.0);

			currentCal.add(Calendar.MONTH, 1);
		}

		String actualRecords = "\n" + labels + "\n" + values;
	}

	private Format formatChart() {
		return new Format() {
			@Override
			public StringBuffer format(Object o, StringBuffer buffer, FieldPosition field) {
				// Domain values arrive as numbers and are rounded to a list index.
				int i = (int) Math.round(Double.parseDouble(o.toString()));
				// -1 is the padding slot that drawChart sets below the first bar, and it gets no
				// label.
				if(i == -1)
					return buffer;

				try {
					// All-time mode shows the full yyyy-MM label; other modes show only the month
					// part after the dash.
					if (3 == periodMode) {
						buffer.append(labels.get(i));
					} else {
						String[] s = labels.get(i).split("-");
						buffer.append(s[1]);
					}
				} catch (Throwable t){}

				return buffer;
			}

			@Override
			public Object parseObject(String source, ParsePosition pos) {
				// Parsing maps a label back to its index, giving 0 for empty text and -1 for an
				// unknown label.
				if(source.isEmpty()) {
					return 0;
				} else {
					int retval = -1;
					if(!labels.isEmpty()) {
						retval = labels.indexOf(source);
					}
					return retval;
				}
			}
		};
	}

	public class SwipeListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down lets the GestureDetector go on to report the fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			// A fling with more than 250 pixels of vertical travel is ignored.
			if (Math.abs(event1.getY() - event2.getY()) > 250)
				return false;

			// right to left swipe
			if(event1.getX() - event2.getX() > 120 && Math.abs(velocityX) > 200) {
				moveNext();
			}
			// left to right swipe
			else if (event2.getX() - event1.getX() > 120 && Math.abs(velocityX) > 200) {
				movePrevious();
			} else {
				return false;
			}

			recomputeRange();

			// False is returned even after a handled swipe.
			return false;
		}
	}

	public final void attachSwipeListener(View v) {
		// Each view gets its own detector and listener.
		final GestureDetector detector = new GestureDetector(this, new SwipeListener());

		v.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
	}

	public final void recomputeRange() {
		// All time spans 0 to Long.MAX_VALUE; LoadDataTask adds a day only outside this mode, so
		// the maximum is never overflowed.
		if(3 == periodMode) {
			rangeStart = 0;
			rangeEnd = Long.MAX_VALUE;
		} else {
			// Month or year range around calendar; quarter mode starts from the month range and
			// widens it below.
			Long[] dateRange = WatchUtils.calculateFirstLastMs(this, 2 == periodMode ? WatchBase.YEAR : WatchBase.MONTH, calendar.getTimeInMillis(), 1);
			rangeStart = dateRange[0];
			rangeEnd = dateRange[1];

			if (1 == periodMode) {
				calendar = Calendar.getInstance();
				// The quarter is built from the start of the month that holds calendar. The field
				// ends at the start of the quarter's last day, and moving by three months from there
				// still lands in the adjacent quarter.
				calendar.setTimeInMillis(WatchUtils.resetDay(rangeStart));
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH)/3) * 3);
				rangeStart = calendar.getTimeInMillis();
				calendar.add(Calendar.MONTH, 3);
				calendar.add(Calendar.DAY_OF_MONTH, -1); // start of the quarter's last day
				rangeEnd = calendar.getTimeInMillis();
			} else if (0 == periodMode) {
				Long[] dateRange2 = WatchUtils.calculateFirstLastMs(this, WatchBase.MONTH, calendar.getTimeInMillis(), 1);
				rangeStart = dateRange2[0];
				rangeEnd = dateRange2[1];
			} else if (2 == periodMode) {
				Long[] dateRange2 = WatchUtils.calculateFirstLastMs(this, WatchBase.YEAR, calendar.getTimeInMillis(), 1);
				rangeStart = dateRange2[0];
				rangeEnd = dateRange2[1];
			}
			// loadData adds the last day, so every mode ends at the start of its last day.
			rangeEnd = WatchUtils.resetDay(rangeEnd);
		}

		updateTitle();

		// Queue data reload
		loadData();
	}
	
	public final void configureChart() {
		// legend in the bottom right corner
		chart.getLegendWidget().setSize(new SizeMetrics(50, SizeLayoutType.ABSOLUTE, 1200, SizeLayoutType.ABSOLUTE));
		chart.getLegendWidget().position(0, XLayoutStyle.ABSOLUTE_FROM_RIGHT, 0, YLayoutStyle.ABSOLUTE_FROM_BOTTOM, AnchorPosition.RIGHT_BOTTOM);

		// Swipes on the chart itself also change the period.
		attachSwipeListener(chart);

		PlotUtils.setupPlotFormat(chart);
		PlotUtils.setupDomainMonthFormat(chart);
	}

	/**
	 * Each step starts from the first day of the month or year, then shifts back by one month,
	 * three months or one year; mode 3 has no case and leaves calendar unchanged, and callers
	 * follow with recomputeRange to reload.
	 */
	public final void movePrevious() {
		switch(periodMode) {
			case 0:
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.add(Calendar.MONTH, -1);
				break;
			case 1:
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.add(Calendar.MONTH, -3);
				break;
			case 2:
				calendar.set(Calendar.DAY_OF_YEAR, 1);
				calendar.add(Calendar.YEAR, -1);
				break;

		}
	}
	
	/**
	 * Mirror of movePrevious, stepping forward by the same amounts.
	 */
	public final void moveNext() {
		switch(periodMode) {
		case 0:
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, 1);
			break;
		case 1:
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, 3);
			break;
		case 2:
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			calendar.add(Calendar.YEAR, 1);
			break;
		}
	}
	
	public final void updateTitle() {
		switch(periodMode) {
		case 3:
			prevItem.setVisible(false);
			currentItem.setVisible(false);
			nextItem.setVisible(false);
			break;
		case 0:
			prevItem.setVisible(true);
			currentItem.setVisible(true);
			nextItem.setVisible(true);
			// The title uses the 1-based month, since Calendar.MONTH counts from 0.
			currentItem.setTitle(""+calendar.get(Calendar.YEAR)+"/"+(calendar.get(Calendar.MONTH)+1));
			break;
		case 1:
			prevItem.setVisible(true);
			currentItem.setVisible(true);
			nextItem.setVisible(true);
			// Month index 7 gives quarter 7/3+1 = 3, shown after the last two digits of the year.
			currentItem.setTitle(("" + calendar.get(Calendar.YEAR)).substring(2,4) + "/Q" + ((calendar.get(Calendar.MONTH) / 3) + 1));
			break;
		case 2:
			prevItem.setVisible(true);
			currentItem.setVisible(true);
			nextItem.setVisible(true);
			currentItem.setTitle(""+calendar.get(Calendar.YEAR));
			break;
		default:
			// Any mode outside 0 to 3 fails here.
			throw new IllegalArgumentException("No such mode: "+periodMode);
		}
	}

	public final void drawChart() {
		for(XYSeries xy : chart.getSeriesSet()) {
			chart.removeSeries(xy);
		}

		chart.removeMarkers();


        // Without labels, the chart is left emptied.
        if(labels.size() == 0)
            return;

		// The range axis starts at 0 and reaches the largest value.
		double minY = 0d;
		double maxY = 0d;
		for(Double d: values) {
			if(maxY < d)
				maxY = d;
		}

		PlotUtils.setupPlotRangeFormat(chart, minY, maxY);
		// The domain from 0 to the last bar index is passed here.
		PlotUtils.buildFailsafeZero(this, chart, 0, monthIndexes.get(monthIndexes.size()-1).longValue());

		XYSeries in = new SimpleXYSeries(monthIndexes, values, getResources().getString(R.string.transfer_lbl_expense));

		monthIndexes.toString();
		values.toString();

		BarFormatter lpf = new BarFormatter(getResources().getColor(R.color.green_darker), Color.LTGRAY);
		chart.addSeries(in, lpf);
        if(3 == periodMode) {
            ((BarRenderer) chart.getRenderer(BarRenderer.class)).setBarWidth(10);
        } else {
            ((BarRenderer) chart.getRenderer(BarRenderer.class)).setBarWidth(20);
        }

		if(3 == periodMode) {
			// All-time mode labels about six ticks: 20 months give a step of ceil(20/6.0) = 4.
			chart.setDomainStep(XYStepMode.INCREMENT_BY_VAL, Math.ceil(labels.size() / 6.0));
		} else {
			chart.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
		}

		// One empty slot on each side, at -1 and at labels.size(), keeps the end bars off the
		// edges, and formatChart prints nothing there.
		chart.setDomainLowerBoundary(-1, BoundaryMode.AUTO);
		chart.setDomainUpperBoundary(labels.size(), BoundaryMode.AUTO);
		chart.setDomainValueFormat(this.formatChart());

		chart.redraw();
	}

	/**
	 * Parses yyyy-MM into the configured first day of that month; Calendar months are 0-based,
	 * hence the -1, and input without a dash throws when index 1 is read.
	 */
	public final long monthToMillis(String month) {
		String[] dateArray = month.split("-");

		Calendar cal = Calendar.getInstance();
		WatchUtils.resetDay(cal);
		cal.set(Calendar.YEAR, Integer.parseInt(dateArray[0]));
		cal.set(Calendar.MONTH, Integer.parseInt(dateArray[1])-1);
		cal.set(Calendar.DAY_OF_MONTH, WatchUtils.getFirstDayOfMonth(this));
		return cal.getTimeInMillis();
	}

	/**
	 * Zero-pads the month, so month index 0 gives "-01", the form fillData looks up.
	 */
	public final String formatMonth(Calendar cal) {
		int month = cal.get(Calendar.MONTH)+1;
		int year = cal.get(Calendar.YEAR);
		return year + "-"+String.format("%02d", month);
	}


	/**
	 * Each call starts a new task; the counter in LoadDataTask decides whether that task actually
	 * queries.
	 */
	public void loadData() {
		new LoadDataTask().execute();
	}

	/**
	 * Runs one load: onPreExecute counts the task on the UI thread, doInBackground queries only
	 * when this task is the sole one counted, and onPostExecute fills the lists and switches
	 * views.
	 */
	public class LoadDataTask extends AsyncTask<Void, Void, Void> {

		private Cursor result;

		@Override
		public Void doInBackground(Void... params) {
			synchronized (loadLock) {
				// Example with tasks run in turn: two requests raise the count to 2; the first
				// sees 2, drops it to 1 and returns with no cursor, and the second sees 1 and
				// queries.
				if(pendingLoads != 1) {
					pendingLoads--;
					return null;
				}
			}

			// include the whole last day
			if(3 != periodMode) {
				// Adding 86,400,000 ms moves the end, in place, from the start of the last day to
				// the start of the next.
				rangeEnd += 60l * 60l * 24l * 1000l;
			}

			// The selection arguments carry the account id, range start and range end, in that
			// order.
			Cursor cursor = getContentResolver().query(
					MoneyStatisticsProvider.EXPENSES_URI,
					null,
					null,
					new String[]{selectedAccount.getId()+"", rangeStart+"", rangeEnd+""},
					null);

			Db.dumpCursor("FINDME", cursor);
			// The cursor is handed to onPostExecute on the UI thread, which closes it.
			result = cursor;

			synchronized (loadLock) {
				pendingLoads--;
			}
			return null;
		}

		@Override
		public void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			// A skipped task has no cursor and leaves the views to the load queued after it.
			if(result == null)
				return;
			fillData(result);
			result.close();

			// drawChart runs only with data; without data, the no-data text replaces the chart.
			if(labels.size() != 0)
				drawChart();

			showResult(labels.size() != 0);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// Counting before the check lets a task started while another is pending see a count
			// above 1 and skip the loading view.
			// If other updates are in the queue, ignore this one
			synchronized (loadLock) {
				pendingLoads++;
				if(pendingLoads != 1) {
					return;
				}
				chart.clear();

				showLoading();
			}
		}

		public final void showLoading() {
			// INVISIBLE rather than GONE keeps the chart's layout space while loading.
			chart.setVisibility(View.INVISIBLE);
			noDataView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}

		public final void showResult(boolean isData) {
			chart.setVisibility(isData ? View.VISIBLE : View.INVISIBLE);
			noDataView.setVisibility(isData ? View.INVISIBLE : View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
}
