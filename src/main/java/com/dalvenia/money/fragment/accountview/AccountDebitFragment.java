/*
 * Shows a debit account. It reads the account from the fragment arguments, shows its current
 * value, and fills expense, income and balance figures for last month, this month and the last 30
 * days once the base class's transaction calculations finish. onCreateView binds the views and
 * hands the plot and fallback text to the base class. It draws a fallback track at the current
 * value and sets the turning day to the first of the current month. It then starts the transaction
 * loader from the first day of the month two months back. One click handler opens the transaction
 * list for this account.
 */
package com.dalvenia.money.fragment.accountview;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.TransactionListViewActivity;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.money.utils.ui.PlotUtils;

import java.util.Calendar;

/**
 * Fragment for showing a debit {@link com.dalvenia.money.entity.Account}
 */
public class AccountDebitFragment extends AbstractAccountFragment {
    private static final String LOGTAG = AccountDebitFragment.class.getSimpleName();

    private TextView accountCurrentValue;
    private TextView expenseLastMonth;
    private TextView expenseThisMonth;
    private TextView expensePredicted;
    private TextView incomeLastMonth;
    private TextView incomeThisMonth;
    private TextView incomePredicted;
    private TextView balanceLastMonth;
    private TextView balanceThisMonth;
    private TextView balancePredicted;

    private TextView expense30Days;
    private TextView income30Days;
    private TextView balance30Days;

    private XYPlot plot;
    private TextView failsafeText;

    // Inflating the view...
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment framework adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_accountview_debit, container, false);

        // Preparing
        setAccount((Account) getArguments().getSerializable("SELECTED_ACCOUNT"));
        // Must come before setPlot and setFailsafeText, which would otherwise receive null fields.
        inflateViews(rootView);
        setPlot(plot);
        setFailsafeText(failsafeText);
        PlotUtils.setupPlotFormat(plot);
        setAdditionalPlotFormat(plot);

        // setting failsafe track
        PlotUtils.buildFailsafeZero(getActivity(), plot, 0L, 30L, getAccount().getCurrentValue());

        // Preparing calendars before data loading
        Calendar turningDayCal = Calendar.getInstance();
        turningDayCal.setTimeInMillis(WatchUtils.resetDay(System.currentTimeMillis()));
        // Debit periods are calendar months, so unlike the credit view there is no report-day
        // logic; on 17 March the turning day is 1 March at the start of the day.
        turningDayCal.set(Calendar.DAY_OF_MONTH, 1); // for debit accounts the turning day is the first day of current month
        setTurningDay(turningDayCal);

        // fill account info
        fillAccountRelatedViews();

        // initiate data loader
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -2); // getting data 2 months back
        cal.set(Calendar.DAY_OF_MONTH, 1); // starting from the first day of that month
        // Two months back from the 1st of that month. For example, any day in March loads from 1
        // January, so the whole of last month is included.
        setLoadTransactionsFrom(WatchUtils.resetDay(cal.getTimeInMillis()));
        // Loader ID 1, with this fragment as the callbacks that receive the transactions.
        getLoaderManager().initLoader(1, null, this);

        // setting onclick listeners
        rootView.findViewById(R.id.accountview_debit_viewtransactions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.track(getActivity(), Tracker.Category.VIEW, Tracker.Action.VIEW_TRANSACTIONS_FROM, "ACCOUNT/DEBIT");
                Intent intent = new Intent(getActivity(), TransactionListViewActivity.class);
                intent.putExtra("SELECTED_ACCOUNT", getAccount());
                // Started for a result with request code 1.
                startActivityForResult(intent, 1);
            }
        });

        return rootView;
    }

    @Override
    protected void onCalculationFinished(AbstractAccountFragment.Calculations result) {
        expenseLastMonth.setText(StringUtils.format(result.expenseLastMonth));
        incomeLastMonth.setText(StringUtils.format(result.incomeLastMonth));
        // Balance is income minus expense. For example, income 2000 and expense 1500 show 500.
        balanceLastMonth.setText(StringUtils.format(result.incomeLastMonth - result.expenseLastMonth));

        expenseThisMonth.setText(StringUtils.format(result.expenseThisMonth));
        incomeThisMonth.setText(StringUtils.format(result.incomeThisMonth));
        balanceThisMonth.setText(StringUtils.format(result.incomeThisMonth - result.expenseThisMonth));

        expense30Days.setText(StringUtils.format(result.expenseLast30Days));
        income30Days.setText(StringUtils.format(result.incomeLast30Days));
        // The 30-day row uses the same income minus expense rule as the monthly rows.
        balance30Days.setText(StringUtils.format(result.incomeLast30Days - result.expenseLast30Days));

    }

    /**
     * Looks up every view by its debit-layout ID into the fields; the rest of onCreateView reads
     * these fields, so it must run first.
     */
    protected void inflateViews(View rootView) {
        plot = (XYPlot) rootView.findViewById(R.id.accountview_debit_chart);
        failsafeText = (TextView) rootView.findViewById(R.id.accountview_debit_failsafetext);
        accountCurrentValue = (TextView) rootView.findViewById(R.id.accountview_debit_current_value);

        expenseLastMonth = (TextView) rootView.findViewById(R.id.accountview_debit_expense_lastmonth);
        incomeLastMonth = (TextView) rootView.findViewById(R.id.accountview_debit_income_lastmonth);
        balanceLastMonth = (TextView) rootView.findViewById(R.id.accountview_debit_balance_lastmonth);

        expenseThisMonth = (TextView) rootView.findViewById(R.id.accountview_debit_expense_thismonth);
        incomeThisMonth = (TextView) rootView.findViewById(R.id.accountview_debit_income_thismonth);
        balanceThisMonth = (TextView) rootView.findViewById(R.id.accountview_debit_balance_thismonth);

        expensePredicted = (TextView) rootView.findViewById(R.id.accountview_debit_expense_predicted);
        incomePredicted = (TextView) rootView.findViewById(R.id.accountview_debit_income_predicted);
        balancePredicted = (TextView) rootView.findViewById(R.id.accountview_debit_balance_predicted);

        expense30Days = (TextView) rootView.findViewById(R.id.accountview_debit_expense_last30days);
        income30Days = (TextView) rootView.findViewById(R.id.accountview_debit_income_last30days);
        balance30Days = (TextView) rootView.findViewById(R.id.accountview_debit_balance_last30days);
    }

    @Override
    public void fillAccountRelatedViews() {
        // Only the current value is account-specific here; debit accounts show no limit.
        accountCurrentValue.setText(StringUtils.format(getAccount().getCurrentValue()));
    }

    /**
     * domain (x): [0, 31]
     */
    private void setAdditionalPlotFormat(XYPlot plot) {
        // Same fixed layout as the credit view: x from 0 to 31 in steps of 2, with the legend
        // removed.
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 2d);
        plot.setDomainLeftMin(0);
        plot.setDomainLeftMax(0); // X-axis is fixed to
        plot.setDomainRightMin(31); // specific range
        plot.setDomainRightMax(31);

        plot.getLayoutManager().remove(plot.getLegendWidget());
    }
}
