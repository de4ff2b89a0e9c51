/*
 * Shows one income category account: its current value, income totals for this month, last month,
 * the last 30 days and a yearly range, a chart, and buttons to its transaction list and a pie
 * report. onCreateView reads the account from the arguments, binds views, configures the plot and
 * failsafe data, sets the month's first day as turning day and starts loader 1 with this fragment
 * as callbacks. The inherited calculation reports back through onCalculationFinished, while
 * loadYearTotal runs its own SUM query on a background task and writes the yearly text on the UI
 * thread.
 */
package com.dalvenia.money.fragment.accountview;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.TransactionListViewActivity;
import com.dalvenia.money.activity.report.PieReportActivity;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.money.utils.ui.PlotUtils;

import java.util.Calendar;

public class AccountIncomeCategoryFragment extends AbstractAccountFragment {
	/**
	 * Request code used when the transaction list is started for a result.
	 */
	private static final int SHOW_TRANSACTION_LIST_FOR_ACCOUNT_REQUEST_CODE = 1;
	public XYPlot chart;
	public TextView currentValueText;
	public TextView failsafeText;
	public TextView incomeLastMonthText;
	public TextView incomeThisMonthText;
	public TextView incomeLast30DaysText;
	public TextView incomeLastYearText;
	public View toolbar;
	
	public AccountIncomeCategoryFragment() {
	}
	
	public void bindViews(View container) {
		chart = (XYPlot) container.findViewById(R.id.accountview_incomecategory_chart);
		failsafeText = (TextView) container.findViewById(R.id.accountview_incomecategory_failsafetext);
		currentValueText = (TextView) container.findViewById(R.id.accountview_incomecategory_current_value);
		incomeLastMonthText = (TextView) container.findViewById(R.id.accountview_incomecategory_income_lastmonth);
		incomeThisMonthText = (TextView) container.findViewById(R.id.accountview_incomecategory_income_thismonth);
		incomeLastYearText = (TextView) container.findViewById(R.id.accountview_incomecategory_income_lastyear);
		incomeLast30DaysText = (TextView) container.findViewById(R.id.accountview_incomecategory_income_last30days);
		toolbar = container.findViewById(R.id.accountview_incomecategory_toolbar);
	}

	// An income category's money leaves it through fromid, so the base class counts it as expense.
	@Override
	protected void onCalculationFinished(Calculations summary) {
		incomeLastMonthText.setText(StringUtils.format(summary.expenseLastMonth));
		incomeThisMonthText.setText(StringUtils.format(summary.expenseThisMonth));
		incomeLast30DaysText.setText(StringUtils.format(summary.expenseLast30Days));
	}

	@Override
	public void fillAccountRelatedViews() {
		// Negated for display: money leaves an income category through fromid, so a stored value
		// of -250.0 is shown as 250.0.
		currentValueText.setText(StringUtils.format(-getAccount().getCurrentValue()));
	}
	
	/**
	 * Perform any chart manipulation that needs to happen prior to adding any data
	 * series to the chart.
	 * 
	 */
    public final void configureChart(XYPlot chart) {
        // Domain ticks every 2 units; with BoundaryMode.AUTO androidplot takes the actual domain
        // bounds from the data, so 0 and 31 do not pin the axis.
        chart.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 2);
        chart.setDomainLowerBoundary(0, BoundaryMode.AUTO);
        chart.setDomainUpperBoundary(31, BoundaryMode.AUTO);
        chart.getLayoutManager().remove(chart.getLegendWidget());
    }
    
    public final void loadYearTotal() {
		new AsyncTask<Void, Void, Void>() {
			// Written by doInBackground and read by onPostExecute, which AsyncTask runs on the UI
			// thread after the background step finishes, so the text view is only touched from the
			// UI thread.
			double total = 0;
			
			@Override
			protected Void doInBackground(Void... arg0) {
				ContentResolver cr = getActivity().getContentResolver();
				// The WatchUtils YEAR range computed from the current time; elements 0 and 1 are
				// the lower and upper query bounds in milliseconds.
				Long[] yearRange = WatchUtils.calculateFirstLastMs(getActivity(), WatchBase.YEAR, System.currentTimeMillis(), 1);
				// The range's end is the year's last millisecond, so it is included.
				Cursor c = cr.query(Db.URI_TRANSACTION, 
						new String[] { "SUM(amount) AS a_ct" },
						"timestamp>= ? AND timestamp <= ? AND fromid = ?",
						new String[] { yearRange[0].toString(), yearRange[1].toString(), getAccount().getId().toString() },
						null);
				// An aggregate without grouping yields a single row even when no transaction
				// matches, so moveToFirst lands on it; the a_ct alias lets the column be found by
				// name.
				c.moveToFirst();
				total = c.getDouble(c.getColumnIndex("a_ct"));
				c.close();
				return null;
			}
			
	    	@Override
	    	protected void onPostExecute(Void result) {
	    		super.onPostExecute(result);
	    		incomeLastYearText.setText(StringUtils.format(total));
	    	}
			
		}.execute();	
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_accountview_incomecategory, container, false);
        // The account must be set before anything below calls getAccount, including the failsafe
        // data and fillAccountRelatedViews.
        setAccount((Account)getArguments().getSerializable("SELECTED_ACCOUNT"));
        bindViews(layout);
    	// set up our form
        setPlot(chart);
        setFailsafeText(failsafeText);
        PlotUtils.setupPlotFormat(chart);
        configureChart(chart);
        // Passes domain 0 to 30 and the stored, not negated, current value to the failsafe plot
        // helper.
        PlotUtils.buildFailsafeZero(getActivity(), chart, 0l, 30l, Float.valueOf(getAccount().getCurrentValue()));
        Calendar calendar = Calendar.getInstance();
        // Turning day becomes the first of the current month, taken from today after
        // WatchUtils.resetDay.
        calendar.setTimeInMillis(WatchUtils.resetDay(System.currentTimeMillis()));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        setTurningDay(calendar);
        
        fillAccountRelatedViews();
        
        
        // Transactions load from the first of the month two months back: on 15 May the calendar
        // moves to 15 March, then to 1 March, before resetDay is applied.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MONTH, -2);
        now.set(Calendar.DAY_OF_MONTH, 1);
        setLoadTransactionsFrom(WatchUtils.resetDay(now.getTimeInMillis()));
        //Load preview data in background
        getLoaderManager().initLoader(1, null, this);
        
        
        // Values below 100 get the grey toolbar; others index icon_colors_v2 at iconColor - 100,
        // so 103 picks entry 3, with 0 as the fallback color when that entry is undefined.
        if(getAccount().getIconColor() < 100){
        	toolbar.setBackgroundColor(getResources().getColor(R.color.grey_900));
        }else{
        	TypedArray colors = getActivity().getResources().obtainTypedArray(R.array.icon_colors_v2);
            int color = colors.getColor(getAccount().getIconColor()-100, 0);
            colors.recycle();
    		toolbar.setBackgroundDrawable(new ColorDrawable(color));
        }
        
        
        
        layout.findViewById(R.id.accountview_incomecategory_viewtransactions).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Tracker.track(getActivity(), Tracker.Category.VIEW, Tracker.Action.VIEW_TRANSACTIONS_FROM, "ACCOUNT/INCOME_CATEGORY");
				Intent intent = new Intent(getActivity(), TransactionListViewActivity.class);
				intent.putExtra("SELECTED_ACCOUNT", getAccount());
				// Started for a result with the request code above, unlike the pie report, which
				// is opened with a plain startActivity.
				AccountIncomeCategoryFragment.this.startActivityForResult(intent, SHOW_TRANSACTION_LIST_FOR_ACCOUNT_REQUEST_CODE);
			}
		});
    
        layout.findViewById(R.id.accountview_incomecategory_viewchart).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Intent intent = new Intent(getActivity(),PieReportActivity.class);
				intent.putExtra("ARG_INCOME_MODE", true);
				intent.putExtra("SELECTED_ACCOUNT", getAccount());
				getActivity().startActivity(intent);
			}
		});
        
        // Called last, after bindViews, so incomeLastYearText exists when the task finishes.
        loadYearTotal();
        return layout;
	}
    
    

}
