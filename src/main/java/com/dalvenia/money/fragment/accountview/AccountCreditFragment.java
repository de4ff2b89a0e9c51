/*
 * Shows a credit account: it reads the account from the fragment arguments, shows its value and
 * limit, and fills expense, payback and balance figures once the base class's transaction
 * calculations finish. onCreateView sets things up in a fixed order. It binds the views, hands the
 * plot and fallback text to the base class, and sets the turning day to the start of the current
 * report period. It then fills the account views and starts the transaction loader from two months
 * back. Tapping the value switches it between the raw current value and the value minus the limit.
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
import com.dalvenia.money.AddInterestActivity;
import com.dalvenia.money.R;
import com.dalvenia.money.TransactionListViewActivity;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.money.utils.ui.PlotUtils;

import java.util.Calendar;

public class AccountCreditFragment extends AbstractAccountFragment {
    /**
     * Both the transaction-list screen and the add-interest screen are started with this same
     * request code.
     */
    private static final int REQUESTCODE_TRANSACTION_LIST = 1;
    /**
     * Upper end, in days, of the fallback track built in onCreateView.
     */
    private static final int X_DAY_RANGE = 30;
    private static final boolean VALUE_CURRENT = true;
    private static final boolean VALUE_DIFFERENCE = false;
    /**
     * ID of the transaction loader started in onCreateView with this fragment as its callbacks.
     */
    private static final int LOADER_TRANSACTIONS = 1;

    private TextView valueText;
    private TextView limitText;
    private TextView expenseLastMonthText;
    private TextView expenseThisMonthText;
    private TextView expensePredictedText;
    private TextView paybackLastMonthText;
    private TextView paybackThisMonthText;
    private TextView paybackPredictedText;
    private TextView balanceLastMonthText;
    private TextView balanceThisMonthText;
    private TextView balancePredictedText;

    /**
     * Starts in difference mode, so the value first shows current value minus limit until the user
     * taps it.
     */
    private boolean valueViewMode = VALUE_DIFFERENCE;
    private TextView expenseLast30daysText;
    private TextView paybackLast30daysText;
    private TextView balanceLast30daysText;

    private XYPlot plot;
    private TextView failsafeText;

    // Inflating the view...
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_accountview_credit, container, false);

        // Preparing
        setAccount((Account) getArguments().getSerializable("SELECTED_ACCOUNT"));
        // Must run before setPlot and setFailsafeText, because the plot and failsafeText fields
        // are null until the views are looked up here.
        inflateViews(rootView);
        setPlot(plot);
        setFailsafeText(failsafeText);
        PlotUtils.setupPlotFormat(plot);
        setAdditionalPlotFormat(plot);
        Calendar turningDayCal = Calendar.getInstance();
        turningDayCal.setTimeInMillis(WatchUtils.resetDay(System.currentTimeMillis()));
        // When the report day has not yet come this month, the period started in the previous
        // month. For example, on 10 March with report day 15, the turning day becomes 15 February;
        // on 20 March it is 15 March.
        if (getAccount().getReportDay() > Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
            turningDayCal.add(Calendar.MONTH, -1);
        // Clamped to the month's length, so report day 31 in February becomes 28 (or 29).
        turningDayCal.set(Calendar.DAY_OF_MONTH, Math.min(getAccount().getReportDay(), turningDayCal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        setTurningDay(turningDayCal);

        // Needs valueText and limitText, so it can only run after inflateViews.
        fillAccountRelatedViews();

        // initiate data loader
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -2); // getting data 2 months back
        // Load start is two calendar months back on the clamped report day, without the
        // today-versus-report-day check used above. For example, on 10 March with report day 31,
        // it gives 31 January.
        cal.set(Calendar.DAY_OF_MONTH, Math.min(getAccount().getReportDay(), cal.getActualMaximum(Calendar.DAY_OF_MONTH))); // starting from the report day
        setLoadTransactionsFrom(WatchUtils.resetDay(cal.getTimeInMillis()));
        getLoaderManager().initLoader(LOADER_TRANSACTIONS, null, this);

        // setting failsafe track
        PlotUtils.buildFailsafeZero(getActivity(), plot, 0L, (long) X_DAY_RANGE, getAccount().getLimit() - getAccount().getCurrentValue());

        valueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between VALUE_CURRENT (true) and VALUE_DIFFERENCE (false), then redraws
                // only the value text.
                valueViewMode = !valueViewMode; // invert by click
                fillAccountValue();
            }
        });

        rootView.findViewById(R.id.accountview_credit_viewtransactions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.track(getActivity(), Tracker.Category.VIEW, Tracker.Action.VIEW_TRANSACTIONS_FROM, "ACCOUNT/CREDIT");
                Intent intent = new Intent(getActivity(), TransactionListViewActivity.class);
                intent.putExtra("SELECTED_ACCOUNT", getAccount());
                startActivityForResult(intent, REQUESTCODE_TRANSACTION_LIST);
            }
        });

        rootView.findViewById(R.id.accountview_credit_addinterest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AddInterestActivity.class);
                intent.putExtra("SELECTED_ACCOUNT", getAccount());
                // This flag goes along with the account, so the add-interest screen is opened for
                // a credit account.
                intent.putExtra("TRANSACTION_CREDIT_INTEREST_MODE", true);
                startActivityForResult(intent, REQUESTCODE_TRANSACTION_LIST);
            }
        });

        return rootView;
    }

    protected void inflateViews(View rootView) {
        plot = (XYPlot) rootView.findViewById(R.id.accountview_credit_chart);
        failsafeText = (TextView) rootView.findViewById(R.id.accountview_credit_failsafetext);
        valueText = (TextView) rootView.findViewById(R.id.accountview_credit_current_value);
        limitText = (TextView) rootView.findViewById(R.id.accountview_credit_limit);
        expenseLastMonthText = (TextView) rootView.findViewById(R.id.accountview_credit_expense_lastmonth);
        paybackLastMonthText = (TextView) rootView.findViewById(R.id.accountview_credit_payback_lastmonth);
        balanceLastMonthText = (TextView) rootView.findViewById(R.id.accountview_credit_balance_lastmonth);
        expenseThisMonthText = (TextView) rootView.findViewById(R.id.accountview_credit_expense_thismonth);
        paybackThisMonthText = (TextView) rootView.findViewById(R.id.accountview_credit_payback_thismonth);
        balanceThisMonthText = (TextView) rootView.findViewById(R.id.accountview_credit_balance_thismonth);
        expensePredictedText = (TextView) rootView.findViewById(R.id.accountview_credit_expense_predicted);
        paybackPredictedText = (TextView) rootView.findViewById(R.id.accountview_credit_payback_predicted);
        balancePredictedText = (TextView) rootView.findViewById(R.id.accountview_credit_balance_predicted);
        expenseLast30daysText = (TextView) rootView.findViewById(R.id.accountview_credit_expense_last30days);
        paybackLast30daysText = (TextView) rootView.findViewById(R.id.accountview_credit_payback_last30days);
        balanceLast30daysText = (TextView) rootView.findViewById(R.id.accountview_credit_balance_last30days);
    }

    @Override
    protected void onCalculationFinished(AbstractAccountFragment.Calculations result) {
        expenseLastMonthText.setText(StringUtils.format(result.expenseLastMonth));
        paybackLastMonthText.setText(StringUtils.format(result.incomeLastMonth));
        // Balance is payback minus expense. For example, 300 paid back against 500 spent shows
        // -200.
        balanceLastMonthText.setText(StringUtils.format(result.incomeLastMonth - result.expenseLastMonth));

        expenseThisMonthText.setText(StringUtils.format(result.expenseThisMonth));
        paybackThisMonthText.setText(StringUtils.format(result.incomeThisMonth));
        balanceThisMonthText.setText(StringUtils.format(result.incomeThisMonth - result.expenseThisMonth));

        expenseLast30daysText.setText(StringUtils.format(result.expenseLast30Days));
        paybackLast30daysText.setText(StringUtils.format(result.incomeLast30Days));
        balanceLast30daysText.setText(StringUtils.format(result.incomeLast30Days - result.expenseLast30Days));
    }

    /**
     * domain (x): [0, 31]
     */
    private void setAdditionalPlotFormat(XYPlot plot) {
        // Domain labels fall every 2 units.
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 2d);
        plot.setDomainLeftMin(0);
        // Setting both the min and max of each edge pins the x-axis to 0..31, whatever the data.
        plot.setDomainLeftMax(0); // X-axis is fixed to
        plot.setDomainRightMin(31); // specific range
        plot.setDomainRightMax(31);

        // Takes the legend widget out of the plot layout.
        plot.getLayoutManager().remove(plot.getLegendWidget());
    }

    @Override
    public void fillAccountRelatedViews() {
        fillAccountValue();
        limitText.setText(StringUtils.format(getAccount().getLimit()));
    }

    private void fillAccountValue() {
        if (VALUE_CURRENT == valueViewMode) {
            valueText.setText(StringUtils.format(getAccount().getCurrentValue()));
        } else {
            // In difference mode, the limit is subtracted from the current value. For example, a
            // current value of 250 with a limit of 1000 shows -750.
            valueText.setText(StringUtils.format(getAccount().getCurrentValue() - getAccount().getLimit()));
        }
    }
}
