/*
 * Reports income or expense totals for a period as a pie chart and as a list, with one slice or
 * row per account. onCreate derives the period either from a year or year-month string or from the
 * month containing the current time for a given account, then starts two loaders: one for
 * transactions in the period and one for all accounts. onLoadFinished fills shared maps (sums per
 * account, accounts by id) and redraws, but slices and rows are built only once both loads have
 * finished. The radio buttons switch between the income and expense maps, and date edits and
 * returning from the transaction list restart both loaders. Tapping a slice or row opens the
 * transaction list for that account and period.
 */
package com.dalvenia.money.activity.report;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.dalvenia.lib.ui.DatePickerFragment;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.TransactionListViewActivity;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.adapter.report.ReportListAdapter;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.money.utils.ui.MultiLineSegmentFormatter;
import com.dalvenia.money.utils.ui.PlotUtils;
import com.fontawesome.TextAwesome;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * activity view for pie chart based reports
 *
 * will display all incomes or expenses in a selected period
 * as a sequence of slices of a pie chart and as a list of accounts.
 * tapping a slice or a list item opens the transactions
 * of that account
 */
@Deprecated
public class PieReportActivity extends ActivityBase implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = PieReportActivity.class.getSimpleName();
    private ReportListAdapter reportAdapter;
    private PieChart pieChart;
    private TextView incomeView;
    private TextView expenseView;
    private TextView balanceView;
    private TextView fromDateView;
    private TextView toDateView;
    private RadioButton incomeRadio;
    private RadioButton expenseRadio;

    /**
     * Set when the account loader (id 2) or the transaction loader (id 1) has delivered.
     * populateList and the slice-building part of drawPieChart do nothing until both are true.
     * Restarting the loaders does not reset them, so after a restart each finished load redraws
     * using whatever the other map still holds.
     */
    private boolean accountsLoaded = false;
    private boolean summaryLoaded = false;
    private double totalIncome;
    private double totalExpense;
    /**
     * Expense sums in the period, keyed by the target account id of each transfer into an EXPENSE
     * account. Rebuilt by summarizeTransactions on every transaction load.
     */
    private final Map<Long, Double> expenseMap = new HashMap<>();
    /**
     * Income sums keyed by the source account id. May hold a null key for transactions without a
     * source, which the chart and list show as a placeholder entry.
     */
    private final Map<Long, Double> incomeMap = new HashMap<>();
    /**
     * All accounts from the last account load, keyed by id, and used to resolve names and icon
     * colors for map keys. An entry is not guaranteed for every key in the sum maps.
     */
    private final Map<Long, Account> accountById = new HashMap<>();
    /**
     * Maps each segment label built by buildSegmentLabel back to its account id, so a tapped
     * segment can be resolved from its title alone.
     */
    private final Map<String, Long> idByTitle = new HashMap<>();
    /**
     * Inclusive period bounds in epoch milliseconds. Both must be set before bindDateFields and
     * before the loaders are created.
     */
    private Long fromTime;
    private Long toTime;
    /**
     * Chooses which sum map is drawn and listed, and which placeholder text and tap behaviour
     * apply. Defaults to expenses unless the intent carries ARG_INCOME_MODE.
     */
    private boolean expenseMode = true;
    /**
     * Set only when the activity is opened for an account rather than a month. When set,
     * summarizeTransactions keeps only transactions touching this account.
     */
    private Account selectedAccount;
    private ListView listView;
    private View emptyView;
    private TextAwesome listToggle;
    private boolean showList = false;
    private View backButton;
    private View forwardButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply user preferences
	    applyPreferences(PreferenceManager.getDefaultSharedPreferences(this));

        // The intent extras must hold either ARG_REPORT_MONTH or SELECTED_ACCOUNT, since one of
        // them is read unconditionally to set the period.
        setContentView(R.layout.activity_pie_report);
        // report period comes from the selected month or the selected account
        if (getIntent().getExtras().containsKey("ARG_REPORT_MONTH")) {
            setReportPeriod(getIntent().getExtras().getString("ARG_REPORT_MONTH"));
        } else {
            selectAccount((Account) getIntent().getExtras().getSerializable("SELECTED_ACCOUNT"));
        }
        // Only the presence of the key matters; its value is never read.
        if (getIntent().getExtras().containsKey("ARG_INCOME_MODE")) {
	        expenseMode = false;
        }
        // bindViews must run first because bindDateFields writes into the date views it finds. The
        // period must already be set, because bindDateFields formats fromTime and toTime.
        bindViews();
        bindDateFields();
        // finally start cursor lookup
        getLoaderManager().initLoader(1, null, this);
        // Ids 1 and 2 select the transaction and account queries in onCreateLoader.
        // onLoadFinished, the date watchers and onActivityResult all rely on these same ids.
        getLoaderManager().initLoader(2, null, this);
    }

    /**
     * Credit accounts get a month that turns over on the account's own report day, while every
     * other account type uses the month boundaries from the preferences. Both calls return an
     * array with the start at index 0 and the end at index 1.
     */
    private void selectAccount(Account account) {
        this.selectedAccount = account;
	    Long[] periodLimits;
	    if (account.getType().equals(AccountType.CREDIT)) {
		    periodLimits = WatchUtils.calculateFirstLastMs(this, WatchBase.MONTH, System.currentTimeMillis(), selectedAccount.getReportDay());
	    } else {
		    periodLimits = WatchUtils.calculateFirstLastMsFromPrefs(this, WatchBase.MONTH, System.currentTimeMillis());
	    }

	    fromTime = periodLimits[0];
        toTime = periodLimits[1];
    }

	/**
	 * Accepts either "year-month" or a bare year. For example, a month part of "03" with a first
	 * day of 15 gives a period from the 15th of that month to one millisecond before the 15th of
	 * the next month. A bare year delegates to WatchUtils for whole-year limits.
	 */
	private void setReportPeriod(final String preferenceValue) {
        String[] yearMonth = preferenceValue.split("-");
		String dayOfMonth;
		// A non-numeric preference falls back to day 1. The value is only tested here and parsed
		// again below.
		String firstDayOfMonth = PreferenceManager.getDefaultSharedPreferences(this).getString("first_day_of_month", "1");
		try {
			Integer.parseInt(firstDayOfMonth);
			dayOfMonth = firstDayOfMonth;
		} catch (NumberFormatException ex) {
			String msg = "First day of month is not set properly:" + firstDayOfMonth;
			dayOfMonth = "1";
		}
		Calendar fromYearMonth = Calendar.getInstance();
		// The calendar starts from the current time passed through WatchUtils.resetDay, so any
		// field not overwritten below keeps that value.
		fromYearMonth.setTimeInMillis(WatchUtils.resetDay(System.currentTimeMillis()));

		if (yearMonth.length == 2) {
			fromYearMonth.set(Calendar.YEAR, Integer.parseInt(yearMonth[0]));
			// Calendar months are zero-based, so a month part of "03" becomes 2.
			fromYearMonth.set(Calendar.MONTH, Integer.parseInt(yearMonth[1]) - 1);
			fromYearMonth.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayOfMonth));
			fromTime = fromYearMonth.getTimeInMillis();
			fromYearMonth.add(Calendar.MONTH, 1);
			// Adding one month and then subtracting one millisecond makes toTime the last instant
			// before the next period starts, which matches the inclusive bounds in the transaction
			// query.
			fromYearMonth.add(Calendar.MILLISECOND, -1);
			toTime = fromYearMonth.getTimeInMillis();
			String msg = String.format("year: %s month: %s ",  yearMonth[0], yearMonth[1]);
		} else {
			//no month specified. load the info for full year ...
			fromYearMonth.set(Calendar.YEAR, Integer.parseInt(yearMonth[0]));
			// The year path takes the first day from WatchUtils.getFirstDayOfMonth, not from the
			// preference parsed above.
			int firstDayOfMonthInt = WatchUtils.getFirstDayOfMonth(this);
			Long[] fromToLimits = WatchUtils.calculateFirstLastMs(this, WatchBase.YEAR, fromYearMonth.getTimeInMillis(), firstDayOfMonthInt);
			fromTime = fromToLimits[0];
			toTime = fromToLimits[1];
		}

		String msg = String.format("from: %s to: %s ", (new Date(fromTime)).toString(), (new Date(toTime)).toString());
	}

    /*
   -|--------------- LOADER ----------------
   -|---------------------------------------
    */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Loader 1 selects transaction rows whose timestamp lies within fromTime to toTime, both
        // inclusive, oldest first. The bounds are copied into the selection args at creation time,
        // so later changes take effect only through restartLoader. Loader 2 fetches every account
        // unfiltered, and any other id returns null.
        Loader<Cursor> result = null;
        switch (id) {
            case 1: {
                String condition = "? <= timestamp and timestamp <= ?";
                result = new CursorLoader(this, Db.URI_TRANSACTION_WITH_DETAILS, null, condition, new String[]{fromTime.toString(), toTime
                    .toString()}, "timestamp asc");
                break;
            }
            case 2: {
                result = new CursorLoader(this, Db.URI_ACCOUNT, null, null, null, null);
                break;
            }
        }

        return result;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // Both branches redraw the current mode's map, because either load may finish last. Only
        // the redraw made after both flags are true produces slices and rows.
        switch (loader.getId()) {
            case 1: {
                summarizeTransactions(cursor);
	            summaryLoaded = true;
	            if(expenseMode) {
		            drawPieChart(expenseMap);
		            populateList(expenseMap);
	            } else {
	                drawPieChart(incomeMap);
		            populateList(incomeMap);
	            }
                break;
            }
            case 2: {
                loadAccounts(cursor);
                accountsLoaded = true;
                if(expenseMode) {
	                drawPieChart(expenseMap);
	                populateList(expenseMap);
                } else {
	                drawPieChart(incomeMap);
	                populateList(incomeMap);
                }
	            // The mode radios stay disabled from bindViews until accounts have arrived, since
	            // labels, colors and names all come from accountById.
	            incomeRadio.setEnabled(true);
	            expenseRadio.setEnabled(true);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {

    }

    /**
     * Rebuilds accountById from scratch on each account load, walking the cursor by row count. A
     * repeated id keeps the last row read.
     */
    private void loadAccounts(Cursor cursor) {
        accountById.clear();
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            Account account = MoneyContentProvider.AccountBuilder.build(cursor);
            accountById.put(account.getId().longValue(), account);
            cursor.moveToNext();
        }
    }


    /*
    -|
    -|
    -|    HELPER METHODS
    -|
    -|
     */

    private synchronized void populateList(Map<Long, Double> selectedMap) {
        // Does nothing until both loads have finished. It then lists the map's accounts in
        // descending order of their sums, with a percentage of the map total.
        if(summaryLoaded && accountsLoaded) {
            // sort array by its values (desc)
            List<Map.Entry<Long, Double>> orderedAccountList = new ArrayList<Map.Entry<Long, Double>>(selectedMap
                .entrySet());
            // Reversed arguments give descending order, so sums of 30, 50 and 20 are listed as 50,
            // 30 and 20.
            Collections.sort(orderedAccountList, new Comparator<Map.Entry<Long, Double>>() {
                public int compare(final Map.Entry<Long, Double> lhs, final Map.Entry<Long, Double> rhs) {
                    return Double.compare(rhs.getValue(), lhs.getValue());
                }
            });

            // calculate totals
            double total = 0;
            // The total includes negative sums, while drawPieChart skips negative entries when it
            // draws.
            for (Long accountId : selectedMap.keySet()) {
                total += selectedMap.get(accountId);
            }


            // populate list
            List<Account> accountList = new ArrayList<>();
            for (int i = 0; i < orderedAccountList.size(); i++) {
                Account account;
                // Keys without a loaded account, including the null income key, become a
                // placeholder row with id -1 and a mode-specific name. Known accounts are the
                // shared objects from accountById, so their current value is overwritten on every
                // call.
                if (accountById.containsKey(orderedAccountList.get(i).getKey())) {
                    account = accountById.get(orderedAccountList.get(i).getKey());
                    account.setCurrentValue(orderedAccountList.get(i).getValue().floatValue());
                } else {
                    account = new Account();
                    account.setId(-1);
                    account.setCurrentValue(orderedAccountList.get(i).getValue().floatValue());
                    account.setName(getString(expenseMode
                            ? R.string.transfer_expense_deleted
                            : R.string.transfer_income_unspecified));
                }
                accountList.add(account);
            }

            // full list of slices has been received, now set up list adapter
            reportAdapter = new ReportListAdapter(this, total);
            reportAdapter.setShowPercent(true);
            reportAdapter.setTotal(total);
            reportAdapter.addAll(accountList);

            listView.setAdapter(reportAdapter);
            reportAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Totals the loaded transactions into incomeMap and expenseMap. It writes the income, expense
     * and balance views, and balance is income minus expense. For example, 1000 from an income
     * category plus two expenses of 200 and 100 to account 7 give expenseMap {7: 300} and a
     * balance of 700.
     */
    private void summarizeTransactions(Cursor cursor) {
        expenseMap.clear();
        incomeMap.clear();
        cursor.moveToFirst();
        int amountIndex = cursor.getColumnIndex("amount");
        int fromTypeIdx = cursor.getColumnIndex("fromtype");
        int toTypeIdx = cursor.getColumnIndex("totype");
        int fromIdIndex = cursor.getColumnIndex("fromid");
        int toIdIndex = cursor.getColumnIndex("toid");

        totalIncome = 0;
        totalExpense = 0;

        float internalTransaction = 0;

        for (int i = 0; i < cursor.getCount(); i++) {
            float amount = cursor.getFloat(amountIndex);
            Long idFrom = cursor.isNull(fromIdIndex) ? null : cursor.getLong(fromIdIndex);
            Long idTo = cursor.getLong(toIdIndex);
            AccountType typeTo = AccountType.valueOf(cursor.getInt(toTypeIdx));
            AccountType typeFrom = cursor.isNull(fromTypeIdx) ? null : AccountType.valueOf(cursor.getInt(fromTypeIdx));

            // The cursor advances before the filter below, so a skipped row cannot stop the loop
            // from moving on.
            cursor.moveToNext();

            // filter transactions linked to other than selected account
            if (selectedAccount != null && selectedAccount.getId() != null) {
                // With an account selected, a row is kept only if its source or target is that
                // account. Rows without a source id are dropped here, so the null income key
                // appears only in month reports.
                long selectedId = selectedAccount.getId().intValue();
                if (idFrom == null || idTo == null
                    || idFrom.longValue() != selectedId && idTo.longValue() != selectedId) {
                    continue;
                }
            }

            // summarize by income and expense
            if (idFrom == null || typeFrom == null || AccountType.INCOME_CATEGORY.equals(typeFrom)) {
                // income transaction
                totalIncome += amount;
                // Rows with no source, no source type or an INCOME_CATEGORY source count as income
                // under the source id, which may be null.
                if (!incomeMap.containsKey(idFrom)) {
                    incomeMap.put(idFrom, (double) 0);
                }
                incomeMap.put(idFrom, incomeMap.get(idFrom) + amount);
            } else {
                // Otherwise only transfers into an EXPENSE account count as expense, keyed by the
                // target. Any other target type is an internal transfer and adds to neither
                // displayed total.
                if (AccountType.EXPENSE.equals(typeTo)) {
                    // expense transaction
                    totalExpense += amount;
                    if (!expenseMap.containsKey(idTo)) {
                        expenseMap.put(idTo, (double) 0);
                    }
                    expenseMap.put(idTo, expenseMap.get(idTo) + amount);
                } else {
                    // internal transfer
                    internalTransaction += amount;
                }
            }
        }
        String validation = String.format(".income: %4.2f\n.expense: %4.2f\n.internal: %4.2f", totalIncome,
            totalExpense, internalTransaction);

        incomeView.setText(StringUtils.format(totalIncome));
        expenseView.setText(StringUtils.format(totalExpense));
        balanceView.setText(StringUtils.format(totalIncome - totalExpense));
    }

    /**
     * Builds "name, newline, sum" from the map for the current mode, or "?1" or "?2" when the
     * account has no sum there. The same string is the segment title and the idByTitle key, so
     * both must be built under the same expenseMode.
     */
    private String buildSegmentLabel(Account account) {
        String result;

        String msg = "account:" + account.toString();
        msg = "expense map: " + expenseMap.toString();
        msg = "income map: " + incomeMap.toString();

        String sum;
        if (true == expenseMode) {
            if (expenseMap.get(account.getId().longValue()) != null) {
                sum = StringUtils.format(expenseMap.get(account.getId().longValue()).floatValue());
            } else {
                sum = "?1";
            }
        } else {
            if (incomeMap.get(account.getId().longValue()) != null) {
                sum = StringUtils.format(incomeMap.get(account.getId().longValue()).floatValue());
            } else {
                sum = "?2";
            }
        }

        result = account.getName() + "\n" + sum;

        msg = "result: " + result;


        return result;
    }

    /**
     * Shows the empty view whenever the given map is empty, even before loading finishes. It
     * rebuilds the title lookup and clears old slices on every call, and adds new slices only once
     * both loads are done.
     */
    private synchronized void drawPieChart(Map<Long, Double> selectedMap) {
        if(selectedMap.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // Every account gets a lookup entry, not only those in the map. Two accounts with an
        // identical name and sum produce the same key, so the last one put wins.
        idByTitle.clear();
        for (Long accountId : accountById.keySet()) {
            Account account = accountById.get(accountId);
            idByTitle.put(buildSegmentLabel(account), account.getId().longValue());
        }
        // remove existing data
        for (final Segment s : pieChart.getSeriesSet()) {
            // Old slices are removed before new ones are added, so switching modes never mixes the
            // income and expense series.
            pieChart.removeSeries(s);
        }

		// Fallback palette used in rotation when an account has no icon color, or when the slice
		// belongs to a placeholder.
		final int[] colorIndex = {
				getResources().getColor(R.color.red),
				getResources().getColor(R.color.orange),
				getResources().getColor(R.color.green),
				getResources().getColor(R.color.blue),
				getResources().getColor(R.color.magenta)
		};


        // initialize slices for selected values
        if(summaryLoaded && accountsLoaded) {
            // selected data loaded, populating chart
            // sort array by its values (desc)
            final List<Map.Entry<Long, Double>> sortedEntries = new ArrayList<>(selectedMap.entrySet());
            Collections.sort(sortedEntries, new Comparator<Map.Entry<Long, Double>>() {
                @Override
                public int compare(final Map.Entry<Long, Double> lhs, final Map.Entry<Long, Double> rhs) {
                    return Double.compare(rhs.getValue(), lhs.getValue());
                }
            });

            // calculating total
            double total = 0;
            for (Long l : selectedMap.keySet()) {
                total += selectedMap.get(l);
            }

            // retrieve array of icon colors from resources
	        TypedArray iconColors = getResources().obtainTypedArray(R.array.icon_colors);
	        TypedArray iconColors2 = getResources().obtainTypedArray(R.array.icon_colors_v2);

            // Slices follow the descending order, so the index i drives both the fallback color
            // and the fading applied below.
            for (int i = 0; i < sortedEntries.size(); i++) {
                Long accountId = sortedEntries.get(i).getKey();
                String title = null;
                if (accountById.containsKey(accountId)) {
                    title = buildSegmentLabel(accountById.get(accountId));
                } else {
                    title = getString(expenseMode
                            ? R.string.transfer_expense_deleted
                            : R.string.transfer_income_unspecified);
                }

                // Negative sums get no slice, but they are still counted in the total, and i still
                // advances past them.
                if(selectedMap.get(accountId) < 0) {
                    continue;
                }

                // Each slice's value is its share of the total, so 50 out of 100 gives 0.5.
                Segment segment = new Segment(title, (selectedMap.get(accountId).doubleValue() / total));

                // assign configuration parameters for this slice, based on the main color set
	            Paint fillPaint = new Paint();
                fillPaint.setColor(colorIndex[i % 5]);

	            if (accountById.containsKey(accountId)) {
		            int iconColorIndex = accountById.get(accountId).getIconColor();
		            int color;
		            // indexes from 100 on refer to the second icon color set
		            if (iconColorIndex < 100) {
			            // TypedArray.getColor returns the given fallback when the array has no
			            // color at that index.
			            color = iconColors.getColor(iconColorIndex, colorIndex[i % 5]);
	                } else {
			            color = iconColors2.getColor(iconColorIndex - 100, colorIndex[i % 5]);
		            }
		            fillPaint.setColor(color);
                }

                // none pretty logic for luminance (alpha) calculation
                int alphaDecrement = (i / 5) * 50;
                // The alpha drops by 50 for every five slices and is capped at a drop of 200.
                // Slices 0 to 4 get 255, slices 5 to 9 get 205, and slice 20 onward gets 55.
                if (alphaDecrement > 200) alphaDecrement = 200;
	            fillPaint.setAlpha(255 - alphaDecrement);

	            SegmentFormatter segmentFormatter = new MultiLineSegmentFormatter();
	            // Paint.getColor includes the alpha set above, so the fading carries over into the
	            // formatter.
	            segmentFormatter.getFillPaint().setColor(fillPaint.getColor());
	            // A color of 0 is fully transparent, so slices are drawn without edge lines.
	            segmentFormatter.getRadialEdgePaint().setColor(0);
	            segmentFormatter.getInnerEdgePaint().setColor(0);
	            segmentFormatter.getOuterEdgePaint().setColor(0);
	            segmentFormatter.getFillPaint().setAntiAlias(true);
	            segmentFormatter.getLabelPaint().setColor(0xFF222222);
	            // The label size is 10 scaled pixels, which follows the user's font scale.
	            segmentFormatter.getLabelPaint().setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);

                pieChart.addSeries(segment, segmentFormatter);
            }
	        // Both typed arrays are recycled once all slices are built, as TypedArray requires.
	        iconColors.recycle();
	        iconColors2.recycle();

            // fully redraw the pie chart
            pieChart.redraw();
        }
    }

    /**
     * Each view's text is set before its watcher is attached, so filling in the initial dates does
     * not restart the loaders.
     */
    private void bindDateFields() {
        fromDateView.setText(StringUtils.formatDate(new Date(fromTime)));
        fromDateView.setOnClickListener(DatePickerFragment.buildDefaultOnClickListener(this));
        fromDateView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    // On a successful parse, the new bound is stored and both loaders restart. On
                    // failure a toast is shown and the previous bound stays in effect.
                    fromTime = StringUtils.parseDateOrThrow(s.toString()).getTime();
                    getLoaderManager().restartLoader(1, null, PieReportActivity.this);
                    getLoaderManager().restartLoader(2, null, PieReportActivity.this);
                } catch (ParseException ex) {
                    Toast.makeText(PieReportActivity.this, "Could not parse date", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }
        });
        toDateView.setText(StringUtils.formatDate(new Date(toTime)));
        toDateView.setOnClickListener(DatePickerFragment.buildDefaultOnClickListener(this));
        toDateView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    // Same as the start date, but for the end bound. The parsed value is used
                    // as-is, so its time of day comes from parseDateOrThrow.
                    toTime = StringUtils.parseDateOrThrow(s.toString()).getTime();
                    getLoaderManager().restartLoader(1, null, PieReportActivity.this);
                    getLoaderManager().restartLoader(2, null, PieReportActivity.this);
                } catch (ParseException ex) {
                    Toast.makeText(PieReportActivity.this, "Could not parse date", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Finds the views and wires the listeners. It must run before any draw, since drawPieChart and
     * populateList use pieChart, emptyView and listView.
     */
    private void bindViews() {
        findViewById(R.id.report_pie_grouping).setVisibility(View.GONE);
        incomeView = (TextView) findViewById(R.id.report_pie_income);
        expenseView = (TextView) findViewById(R.id.report_pie_expense);
        balanceView = (TextView) findViewById(R.id.report_pie_balance);
        fromDateView = (TextView) findViewById(R.id.report_pie_from);
        toDateView = (TextView) findViewById(R.id.report_pie_to);
	    incomeRadio = (RadioButton) findViewById(R.id.report_monthdetails_sw_income);
	    expenseRadio = (RadioButton) findViewById(R.id.report_monthdetails_sw_expense);
	    emptyView = findViewById(R.id.pie_report_failsafe);

        incomeRadio.setEnabled(false);
        expenseRadio.setEnabled(false);

	    emptyView.setVisibility(View.GONE);

	    backButton = findViewById(R.id.report_pie_btn_back);
	    forwardButton = findViewById(R.id.report_pie_btn_forward);
	    // The back and forward buttons and the grouping control are hidden, so the period changes
	    // only through the date fields.
	    backButton.setVisibility(View.GONE);
	    forwardButton.setVisibility(View.GONE);

	    // each radio shows its own side, and only when it gets checked, not when unchecked
	    incomeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			    if (!isChecked) return;
			    expenseMode = false;
			    // refresh pie chart
			    drawPieChart(incomeMap);
			    // refresh list
			    populateList(incomeMap);
		    }
	    });

	    expenseRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			    if (!isChecked) return;
			    expenseMode = true;
			    // refresh pie chart
			    drawPieChart(expenseMap);
			    // refresh list
			    populateList(expenseMap);
		    }
	    });

	    listView = (ListView) findViewById(R.id.report_monthdetails_list);
	    listToggle = (TextAwesome) findViewById(R.id.report_monthdetails_sw_pie_list);
	    listToggle.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(final View v) {
			    // Switches between the pie chart and the list. The toggle shows the icon of the
			    // view that is not currently visible.
			    if(showList) {
				    showList = false;
				    listToggle.setText(getString(R.string.fa_list));
				    listView.setVisibility(View.GONE);
				    pieChart.setVisibility(View.VISIBLE);
			    } else {
				    showList = true;
				    listToggle.setText(getString(R.string.fa_pie_chart));
				    listView.setVisibility(View.VISIBLE);
				    pieChart.setVisibility(View.GONE);
			    }
		    }
	    });

	    // pie chart
        pieChart = (PieChart) findViewById(R.id.report_monthdetails_chart);
	    PlotUtils.setChartFormat(pieChart);
        pieChart.getBorderPaint().setColor(Color.TRANSPARENT);
        pieChart.getBackgroundPaint().setColor(Color.TRANSPARENT);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(final AdapterView<?> parent, final View view, final int position,
		        final long id) {
		        // load transactions for selected account
		        final Intent intent = new Intent(PieReportActivity.this, TransactionListViewActivity.class);

		        intent.putExtra("FILTER_TIME_FROM", fromTime);
		        intent.putExtra("FILTER_TIME_TO", toTime);
		        intent.putExtra("TRANSACTION_GROUPING", WatchBase.MONTH);
		        // An id of -1 matches the id given to placeholder rows in populateList, and opens
		        // the list with a single null account id instead of an account.
		        if (-1L == id) {
			        intent.putExtra("SELECTED_ACCOUNT_ID_LIST", new Integer[]{null});
		        } else {
			        // The account is read fresh from the provider by id, not taken from
			        // accountById.
			        Cursor oneRowCursor = getContentResolver().query(ContentUris.withAppendedId(Db.URI_ACCOUNT, id), null, null, null, null);
			        oneRowCursor.moveToFirst();
			        Account account = MoneyContentProvider.AccountBuilder.build(oneRowCursor);
			        oneRowCursor.close();
			        intent.putExtra("SELECTED_ACCOUNT", account);
		        }

		        // Request code 100 is what onActivityResult checks before reloading.
		        startActivityForResult(intent, 100);
	        }
        });

	    // on pie chart tap
        pieChart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent e) {
                final PointF touchPoint = new PointF(e.getX(), e.getY());
                // Only touches inside the pie widget are hit-tested against the slices.
                if (pieChart.getPieWidget().containsPoint(touchPoint)) {
                    final Segment segment = PlotUtils.getContainingSegment(pieChart, touchPoint);
                    if (segment != null) {
                        Tracker.track(PieReportActivity.this, Tracker.Category.VIEW,
                                Tracker.Action.VIEW_TRANSACTIONS_FROM, "MONTHDETAILS/CREDIT");
                        Intent intent = new Intent(PieReportActivity.this, TransactionListViewActivity.class);
                        // Placeholder titles have no lookup entry. In expense mode that ignores
                        // the tap, and in income mode it opens the transactions with a null
                        // source.
                        Long accountId = idByTitle.get(segment.getTitle());
                        if (accountId == null) {
	                        if (expenseMode) {
                                // if user tapped damaged segment in expense mode
                                return false;
                            } else {
                                // user tapped uncategorized segment in income mode
                                intent.putExtra("SELECTED_ACCOUNT_ID_LIST", new Integer[]{null});
                            }
                        } else {
                            Account account = accountById.get(accountId);
                            intent.putExtra("SELECTED_ACCOUNT", (Serializable) account);
                        }

                        intent.putExtra("FILTER_TIME_FROM", fromTime);
                        intent.putExtra("FILTER_TIME_TO", toTime);
                        startActivityForResult(intent, 100);
                    }
                }
                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });

	    (!expenseMode ? incomeRadio : expenseRadio).setChecked(true);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            getLoaderManager().restartLoader(1, null, PieReportActivity.this);
            getLoaderManager().restartLoader(2, null, PieReportActivity.this);
        }
    }
}
