/*
 * Shows one budget watch, either live or a past period rebuilt from a WatchLog extra, as a step
 * chart of summed transaction amounts against a limit line, with a list of the accounts involved.
 * onCreate wires views and listeners, and a CursorLoader fetches the watch's related expense
 * transactions inside its time window. onLoadFinished adds a hidden zero baseline, then
 * buildTransactionSeries keeps running totals overall and per account in accountTimeValuesById,
 * adds the total, current and estimate series, writes changed values back through dirtyCheck and
 * fills the account list. Tapping an account overlays its own series; onResume clears the plot and
 * reloads.
 */
package com.dalvenia.money;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.dalvenia.lib.ui.PlotTouchListener;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.adapter.AccountAdapterWithProgress;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.entity.WatchLog;
import com.dalvenia.money.entity.WatchSavingState;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.WatchSavingCalculator;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.money.utils.ui.ActivityUtils;
import com.dalvenia.money.utils.ui.PlotUtils;
import com.fontawesome.TextAwesome;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The x axis of every series built here is measured in days since the start of the watch period,
 * as a fractional number, so a transaction at noon on the third day sits at x = 2.5.
 */
public class BudgetWatchViewActivity extends ActivityBase implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOGTAG = BudgetWatchViewActivity.class.getSimpleName();

    /**
     * The only loader id; onCreateLoader and onLoadFinished throw for any other id.
     */
    private static final int LOADER_TRANSACTIONS = 1;
    private static final int REQUESTCODE_EDIT = 1;
    /**
     * onActivityResult has no case for this code, so returning from the transaction list changes
     * nothing directly; the onResume that follows still reloads the chart.
     */
    private static final int REQUESTCODE_TRANSACTIONS = 2;
    /**
     * removeSeries finds the tapped account's overlay pair by these two titles. The other series
     * use "Limit", "Expenses", "Current", "Est." or an empty title, so removeSeries never matches
     * them.
     */
    private static final String SERIES_TITLE = "title";
    private static final String SERIES_PLACEHOLDER = "placeholder";

    private ListView accountsList;
    private Watch watch;
    private WatchLog watchLog;
    private XYPlot plot;
    private TextView fromText;
    private TextView toText;
    private Button lastPeriodsButton;
    private Button transactionsButton;
    private TextView valueText;
    private TextView limitText;
    private TextView predictionText;
    private TextAwesome expandCollapseButton;
    private Paint seriesPaint;
    /**
     * Keyed by the account id read from the "toid" column. It stays null until the first non-empty
     * load and is cleared and refilled on every later one.
     */
    private Map<Integer, AccountTimeValues> accountTimeValuesById;
    /**
     * Kept in a field so that onPause unregisters the same instance that onResume registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_budgetwatch_view);
        Bundle params = getIntent().getExtras();

        // The watch extra is required, because the code below dereferences it. The log extra is
        // optional and decides between live mode and past-period mode for the whole screen.
        watch = (Watch) params.get("SELECTED_BUDGETWATCH");
        watchLog = (WatchLog) params.get("SELECTED_WATCHLOG");

        // For a past period, a copy of the watch takes the log's balance, limit and start and end
        // dates, so every later step draws that period. The id is kept so the loader and the edit
        // screen still address the same stored watch.
        if (watchLog != null) {
            Watch tempWatch = new Watch();
            tempWatch.setBase(watch.getBase());
            tempWatch.setCurrentAmount(watchLog.getBalance());
            tempWatch.setLimit(watchLog.getLimit());
            tempWatch.setExpenseWatch(watch.isExpenseWatch());
            tempWatch.setIcon(watch.getIcon());
            tempWatch.setFrom(watchLog.getStarted());
            tempWatch.setTo(watchLog.getEnded());
            tempWatch.setName(watch.getName());
            tempWatch.setId(watch.getId());

            watch = tempWatch;
        }

        // setupViews must run first, because setupWatchData writes into the text views it looks
        // up.
        setupViews();
        setupWatchData();

        PlotUtils.setupPlotFormat(plot);

        getLoaderManager().initLoader(LOADER_TRANSACTIONS, null, this);
        // This first range uses an estimate of 0. setupDomainAndChartDetails below sets it again
        // with the calculated estimate, so the later call decides the top of the range.
        setupRange(plot, watch, 0f);
        setupDomainAndChartDetails(plot, watch);

        // A separate Paint built from the shared constant. It goes both to the touch listener and
        // to the point labels of the total and overlay series.
        seriesPaint = new Paint(Const.Plot.SERIES_PAINT);

        PlotTouchListener plotTouchListener = new PlotTouchListener(plot);
        plotTouchListener.setSeriesPaint(seriesPaint);
        plot.setOnTouchListener(plotTouchListener);

        // remove the legend
        plot.getLayoutManager().remove(plot.getLegendWidget());

        lastPeriodsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BudgetWatchViewActivity.this, WatchLogViewActivity.class);
                intent.putExtra("SELECTED_BUDGETWATCH", watch);

                startActivity(intent);
            }
        });
        // In past-period mode the button is made invisible, and its height is set to 0 so it also
        // stops taking up room in the layout.
        if (watchLog != null) {
            lastPeriodsButton.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams buttonLayoutParams = lastPeriodsButton.getLayoutParams();
            buttonLayoutParams.height = 0;
            lastPeriodsButton.setLayoutParams(buttonLayoutParams);
        }

        transactionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the period bounds in milliseconds and the watch base to the list screen,
                // so the list shows the same window as the chart.
                Tracker.track(BudgetWatchViewActivity.this, Tracker.Category.VIEW, Tracker.Action.VIEW_TRANSACTIONS_FROM, "WATCH");
                Intent intent = new Intent(BudgetWatchViewActivity.this, TransactionListViewActivity.class);
                intent.putExtra("SELECTED_BUDGETWATCH", watch);
                intent.putExtra("FILTER_TIME_FROM", watch.getFrom().getTime());
                intent.putExtra("FILTER_TIME_TO", watch.getTo().getTime());
                intent.putExtra("TRANSACTION_GROUPING", watch.getBase());
                startActivityForResult(intent,REQUESTCODE_TRANSACTIONS);
            }
        });

        accountsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Holds the tap state. The first tap shows that account's overlay. A tap on another
            // account swaps the overlay. A second tap on the same account removes it and clears
            // the state. For example, tapping ids 4, 7, 7 gives overlay 4, then overlay 7, then
            // none.
            private Long selectedAccount;

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.i(LOGTAG, "clicked: " + id);

                if (selectedAccount == null) {
                    selectedAccount = id;
                    addSeries(id);
                } else if (id != selectedAccount) {
                    selectedAccount = id;
                    removeSeries();
                    addSeries(id);
                } else {
                    removeSeries();
                    selectedAccount = null;
                }
            }
        });

        accountsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Fetches the full account row by its list id, because the list holds only the
                // trimmed Account objects built from the transaction rows.
                Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(MoneyContentProvider.URI_ACCOUNT, id),
                        null, null, null, null);
                cursor.moveToFirst();
                Account account = MoneyContentProvider.AccountBuilder.build(cursor);
                cursor.close();

                Intent intent = new Intent(BudgetWatchViewActivity.this, TransactionListViewActivity.class);
                intent.putExtra("SELECTED_ACCOUNT", account);
                intent.putExtra("FILTER_TIME_FROM", watch.getFrom().getTime());
                intent.putExtra("FILTER_TIME_TO", watch.getTo().getTime());
                intent.putExtra("TRANSACTION_GROUPING", watch.getBase());
                startActivityForResult(intent, REQUESTCODE_TRANSACTIONS);

                // Returning true consumes the long press, so the short-click handler does not
                // toggle an overlay as well.
                return true;
            }
        });

        sharedPrefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Only a change to the month start reloads the data. The listener is registered
                // only between onResume and onPause, so changes made while the screen is in the
                // background are picked up by onResume's own reload.
                if ("first_day_of_month".equals(key)) {
                    getLoaderManager().restartLoader(LOADER_TRANSACTIONS, null, BudgetWatchViewActivity.this);
                }
            }
        };

        expandCollapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date labels are hidden and shown together with the chart. The icon shows the
                // action that the next tap will perform.
                if (plot.getVisibility() == View.VISIBLE) {
                    expandCollapseButton.setText(R.string.fa_line_chart);
                    plot.setVisibility(View.GONE);
                    fromText.setVisibility(View.GONE);
                    toText.setVisibility(View.GONE);
                } else {
                    expandCollapseButton.setText(R.string.fa_compress);
                    plot.setVisibility(View.VISIBLE);
                    fromText.setVisibility(View.VISIBLE);
                    toText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Overlays one account. The first series is its running total as a step line, tinted with the
     * account's icon colour at about half alpha (127 of 255). The second is a flat placeholder
     * from its last transaction to nowInChart. The id must be a key in accountTimeValuesById; that
     * holds because the list adapter is filled from that map.
     */
    private void addSeries(long seriesIndex) {
        AccountTimeValues accountTimeValues = accountTimeValuesById.get((int) seriesIndex);

        XYSeries series1 = new SimpleXYSeries(accountTimeValues.times, accountTimeValues.values, SERIES_TITLE);
        StepFormatter seriesFormat = new StepFormatter();
        seriesFormat.setPointLabelFormatter(new PointLabelFormatter());
        seriesFormat.configure(getApplicationContext(), R.xml.line_formatter_values);
        seriesFormat.getPointLabelFormatter().setTextPaint(seriesPaint);
        TypedArray iconColors = getResources().obtainTypedArray(R.array.icon_colors);
        // The account's icon colour is an index into the icon_colors array, and grey is used when
        // that entry has no colour.
        int color = iconColors.getColor(accountTimeValues.account.getIconColor(), getResources().getColor(R.color.grey));
        iconColors.recycle();
        seriesFormat.getLinePaint().setColor(color);
        seriesFormat.getLinePaint().setAlpha(127);
        seriesFormat.getVertexPaint().setColor(color);
        plot.addSeries(series1, seriesFormat);

        // For example, if the account's last transaction is at x = 12.5, nowInChart is 20 and its
        // sum is 340, the placeholder runs flat from (12.5, 340) to (20, 340).
        XYSeries currentPlaceholderSeries = new SimpleXYSeries(
                Arrays.asList(accountTimeValues.times.get(accountTimeValues.times.size() - 1), accountTimeValues.nowInChart),
                Arrays.asList(accountTimeValues.getSum(), accountTimeValues.getSum()), SERIES_PLACEHOLDER);
        LineAndPointFormatter placeholderSeriesFormat = new LineAndPointFormatter();
        placeholderSeriesFormat.setPointLabelFormatter(new PointLabelFormatter());
        placeholderSeriesFormat.configure(getApplicationContext(), R.xml.line_formatter_watch);
        placeholderSeriesFormat.getPointLabelFormatter().setTextPaint(Const.Plot.SERIES_PAINT);

        plot.addSeries(currentPlaceholderSeries, placeholderSeriesFormat);
        plot.redraw();
    }

    /**
     * Scans the plot for the overlay pair by title and removes both. The plot is then redrawn so
     * the chart goes back to the totals alone.
     */
    private void removeSeries() {
        XYSeries selectedSeries = null;
        XYSeries placeholderSeries = null;

        for (XYSeries series : plot.getSeriesSet()) {
            if (series.getTitle().equals(SERIES_TITLE)) {
                selectedSeries = series;
            }
            if (series.getTitle().equals(SERIES_PLACEHOLDER)) {
                placeholderSeries = series;
            }
        }

        plot.removeSeries(selectedSeries);
        plot.removeSeries(placeholderSeries);
        plot.redraw();
    }

    private void setupWatchData() {
        // Only the start is compared. When the calculated start differs from the watch's stored
        // start, both dates shown come from the watch itself.
        Long[] firstLastMs = WatchUtils.calculateFirstLastMs(this, watch);
        if (watch.getFrom().getTime() != firstLastMs[0]) {
            // fall back to the watch's own time window
            Log.e(LOGTAG, "Watch time window not equals the calculated.");
            firstLastMs = new Long[]{watch.getFrom().getTime(), watch.getTo().getTime()};
        }

        Log.i(LOGTAG,
                "Watch calculations: \n.watch: " + watch.getFrom() + " - " + watch.getTo() + "\n"
                        + " firstLastMs: " + new Date(firstLastMs[0]) + " - " + new Date(firstLastMs[1]));

        fromText.setText(StringUtils.formatLongDate(new Date(firstLastMs[0])));
        toText.setText(StringUtils.formatLongDate(new Date(firstLastMs[1])));
        valueText.setText(StringUtils.format(watch.getCurrentAmount()));
        limitText.setText(StringUtils.format(watch.getLimit()));

        // The save state is computed for the current time. Its type is used as an index into the
        // short-name array, so type values must stay within that array.
        WatchSavingState calculation = WatchSavingCalculator.calculateSaveState(this, watch, System.currentTimeMillis());
        String[] stateNames = getResources().getStringArray(R.array.watch_savestate_shortnames);
        predictionText.setText(stateNames[calculation.getType()]);

        setTitle(watch.getName());
        // The same calculation also drives the toolbar icon, so the icon and the prediction text
        // always agree.
        ActivityUtils.setupIcon(this, watch, calculation);
    }

    private void setupViews() {
        accountsList = (ListView) findViewById(R.id.budgetwatch_view_accountlist);
        plot = (XYPlot) findViewById(R.id.budgetwatch_view_chart);
        fromText = (TextView) findViewById(R.id.budgetwatch_view_from);
        toText = (TextView) findViewById(R.id.budgetwatch_view_to);
        lastPeriodsButton = (Button) findViewById(R.id.budgetwatch_view_lastperiods);
        transactionsButton = (Button) findViewById(R.id.budgetwatch_view_transactions);
        valueText = (TextView) findViewById(R.id.budgetwatch_view_value);
        limitText = (TextView) findViewById(R.id.budgetwatch_view_limit);
        predictionText = (TextView) findViewById(R.id.accountlist_view_prediction);
        expandCollapseButton = (TextAwesome) findViewById(R.id.budgetwatch_view_expandcollapse);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removes every series, including any account overlay, and then draws the limit line
        // again. The restarted loader then redraws the data. This also runs right after onCreate,
        // so the first load is started twice.
        plot.clear();
        setupDomainAndChartDetails(plot, watch);
        getLoaderManager().restartLoader(LOADER_TRANSACTIONS, null, this);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(sharedPrefsChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(sharedPrefsChangeListener);
    }

    /**
     * Fixes the top of the y range at the largest of the current amount, the limit and the
     * estimate. The step is a power of ten one order below that maximum. For example, a maximum of
     * 2500 gives log10 of about 3.4, which rounds to 3, so the step is 100.
     */
    public void setupRange(XYPlot plot, Watch watch, float estimated) {
        PlotUtils.setupPlotFormat(plot);

        float max = watch.getCurrentAmount() > watch.getLimit() ? watch.getCurrentAmount() : watch.getLimit();
        max = max > estimated ? max : estimated;

        float rangeStep = (float) Math.pow(10f, Math.round(Math.log10(max)) - 1);
        plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, rangeStep);

        // Setting the top minimum and top maximum to the same value pins the top of the range at
        // exactly that value.
        plot.setRangeTopMin(max);
        plot.setRangeTopMax(max);
    }

    public void setupDomainAndChartDetails(XYPlot plot, Watch watch) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(watch.getTo());

        long size = calculateXSize(watch);

        // Week charts get a mark for every day, month charts one for every second day, and year
        // charts one for every 30 days. The labels from setupDomainValues turn each year mark into
        // a month name.
        switch (watch.getBase()) {
            case WEEK:
                plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
                break;
            case MONTH:
                plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 2);
                break;
            case YEAR:
                plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 30);
                break;
            default:
                float domainStep = (float) Math.pow(10f, Math.round(size) - 1);
                plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, domainStep);
                break;
        }

        // The limit line is a straight line from (0, 0) to (period length in days, limit). It
        // marks an even spending pace against which the step series can be compared.
        XYSeries series = new SimpleXYSeries(Arrays.asList(0, size), Arrays.asList(0, watch.getLimit()), "Limit");
        LineAndPointFormatter series1Format = new LineAndPointFormatter();
        series1Format.setPointLabelFormatter(new PointLabelFormatter());
        series1Format.configure(getApplicationContext(), R.xml.line_formatter_watch);
        series1Format.getPointLabelFormatter().setTextPaint(Const.Plot.SERIES_PAINT);
        plot.addSeries(series, series1Format);
        float estimatedValue = WatchSavingCalculator.calculateEstimatedValue(this, watch, System.currentTimeMillis());
        setupRange(plot, watch, estimatedValue);

        setupDomainValues(plot, watch);
    }

    /**
     * Builds the x-axis labels. Week charts use short weekday names, rotated so the week starts on
     * the preferred day. Year charts use short month names. Other bases have no labels; month
     * charts print day numbers instead.
     */
    private void setupDomainValues(XYPlot plot, final Watch watch) {
        final List<String> labels = new ArrayList<String>();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(watch.getFrom().getTime());
        final int currentMonthSize = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        switch (watch.getBase()) {
            case WEEK:
                // The preference is stored as a string and parsed here. Its default of "1" means
                // the week starts on Sunday, following Calendar's numbering.
                int firstDayOfWeek = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("first_day_of_week", "1"));
                // The short weekday array from DateFormatSymbols is indexed by Calendar constants,
                // with 1 for Sunday through 7 for Saturday and slot 0 unused.
                String[] oldWeekDays = DateFormatSymbols.getInstance(getResources().getConfiguration().locale).getShortWeekdays();
                String[] weekDays = new String[7];
                for (int i = 0; i < 7; i++) {
                    // The index is rotated and then shifted past slot 0. With firstDayOfWeek 2, i
                    // = 0 gives slot 2 (Monday) and i = 6 gives ((6 + 1) % 7) + 1 = 1 (Sunday).
                    weekDays[i] = oldWeekDays[((i + firstDayOfWeek - 1) % 7) + 1];
                }
                labels.addAll(Arrays.asList(weekDays));

                break;
            case YEAR:
                labels.addAll(Arrays.asList(DateFormatSymbols.getInstance(getResources().getConfiguration().locale).getShortMonths()));
                break;
            default:
                break;
        }
        // right-align the domain labels
        plot.getGraphWidget().getDomainLabelPaint().setTextAlign(Paint.Align.RIGHT);
        // Turns an x value into a label. A value that rounds to 0 gets no label. Year values are
        // divided by 30, so x = 60 gives index 2 and the second month name. Week values use index
        // minus one, so x = 1 gives the first weekday.
        plot.setDomainValueFormat(new Format() {

            @Override
            public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
                int idx = (int) Math.round(Double.parseDouble(obj.toString()));
                if (idx != 0) {
                    if (watch.getBase().equals(WatchBase.YEAR)) {
                        idx /= 30;
                    } else if (watch.getBase().equals(WatchBase.MONTH)) {
                        // Month charts count x from the configured first day and wrap past the
                        // month's end. With a first day of 25 in a 31-day month, x = 10 gives 35,
                        // which wraps to day 4.
                        idx += WatchUtils.getFirstDayOfMonth(BudgetWatchViewActivity.this);
                        Log.d("XXX", idx + "|" + currentMonthSize);
                        if (idx > currentMonthSize) {
                            idx -= currentMonthSize;
                        }
                        toAppendTo = toAppendTo.append(idx);
                        return toAppendTo;
                    }
                    toAppendTo = toAppendTo.append(labels.get(idx - 1));
                }
                return toAppendTo;
            }

            @Override
            public Object parseObject(String s, ParsePosition parsePosition) {
                // Maps a label back to an x value. An empty label gives 0. A year label gives its
                // position times 30. A month label gives its day number minus the first-day
                // offset. Any other label gives its position, and a label that is not in the list
                // gives -1.
                if (s.isEmpty()) {
                    return 0;
                } else if (labels.isEmpty()) {

                }
                if (watch.getBase().equals(WatchBase.YEAR)) {
                    return labels.indexOf(s) * 30;
                } else if (watch.getBase().equals(WatchBase.MONTH)) {
                    return Integer.parseInt(s) - WatchUtils.getFirstDayOfMonth(BudgetWatchViewActivity.this);
                }
                return labels.indexOf(s);

            }
        });
    }

    /**
     * Returns the number of days on the x axis. Month and year charts use the real length of the
     * month or year containing the end date, for example 29 for a leap February or 366 for a leap
     * year. Other bases use the whole days between the two dates, rounded down.
     */
    private long calculateXSize(Watch watch) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(watch.getTo());

        long size;
        switch (watch.getBase()) {
            case WEEK:
                size = 7;
                break;
            case MONTH:
                size = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                break;
            case YEAR:
                size = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
                break;
            default:
                // length in days
                size = (watch.getTo().getTime() - watch.getFrom().getTime()) / 86400000L;
                break;
        }

        return size;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_budget_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Intent resultIntent = new Intent();

        // Up navigation leaves this screen and reports RESULT_OK to its caller.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.i(LOGTAG, "back pressed");
                NavUtils.navigateUpFromSameTask(this);
                setResult(RESULT_OK, resultIntent);
                result = true;
                break;

            case R.id.menu_budget_view_edit:
                Intent intent = new Intent(this, BudgetWatchEditActivity.class);
                intent.putExtra("SELECTED_BUDGETWATCH", watch);
                // The edit screen is started for a result, so onActivityResult can take over the
                // modified watch.
                this.startActivityForResult(intent, REQUESTCODE_EDIT);
                // falls through to the default handling

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returning edit with no data, or with no watch in its data, closes this screen with
        // RESULT_OK. Otherwise the new watch replaces the current one and the header is refreshed.
        // The chart is redrawn by the onResume that runs after the result is delivered.
        switch (requestCode) {
            case REQUESTCODE_EDIT:
                if (data == null) {
                    setResult(RESULT_OK);
                    finish();
                    break;
                }

                Watch modifiedWatch = (Watch) data.getSerializableExtra("SELECTED_BUDGETWATCH");

                if (modifiedWatch == null) {
                    setResult(RESULT_OK);
                    finish();
                    break;
                }

                this.watch = modifiedWatch;

                setupWatchData();

                break;
        }
    }

    /**
     * Keeps the stored watch in step with what was loaded, and only in live mode. The period is
     * recalculated from the preferences for the current time, and the loaded total is compared
     * with the stored current amount. If either differs, the watch is written back through the
     * content provider off the UI thread.
     */
    private void dirtyCheck(float summ) {
        if (watchLog != null) {
            return;
        }

        boolean forceCheck = false;
        Long[] firstLastMs = WatchUtils.calculateFirstLastMsFromPrefs(this, watch.getBase(), System.currentTimeMillis());
        // The window moves, for example, when a new month has begun or the first day of the month
        // was changed, since the last time the watch was saved.
        if (watch.getFrom().getTime() != firstLastMs[0] || watch.getTo().getTime() != firstLastMs[1]) {
            watch.setFrom(new Date(firstLastMs[0]));
            watch.setTo(new Date(firstLastMs[1]));
            Log.e(LOGTAG, "Recalculation from-to: ");
            forceCheck = true;
        }
        // The floats are compared exactly, so any difference in the summed total causes a write.
        if (summ != watch.getCurrentAmount()) {
            forceCheck = true;
            watch.setCurrentAmount(summ);
        }

        AsyncTask<Void, Void, Void> updateWatchTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Shows a placeholder in the value field until the write finishes and
                // setupWatchData fills in the new value.
                valueText.setText("...");
            }

            @Override
            protected Void doInBackground(Void... params) {
                ContentResolver cr = getContentResolver();
                // The watch row is addressed by appending its id to the watch URI. Its content
                // values are built from the watch object that was just updated.
                cr.update(MoneyContentProvider.URI_WATCH.buildUpon().appendPath(watch.getId().toString()).build(),
                        MoneyContentProvider.WatchBuilder.build(watch), null, null);

                return null;
            }

            @Override
            protected void onPostExecute(Void dummy) {
                // Runs on the UI thread after the write, so the header shows the saved values.
                setupWatchData();
                Toast.makeText(BudgetWatchViewActivity.this, "Watch value has been updated.", Toast.LENGTH_SHORT).show();
            }
        };

        // The task is started only when the period or the total changed, so an unchanged watch
        // causes no database write and no toast.
        if (forceCheck) {
            updateWatchTask.execute();
        }
    }

    /**
     * Adds an invisible series of zeros at every whole day from 0 to the length of the window, for
     * example 31 points for a 30-day window. The plotted series then span the whole period even
     * when transactions are few or early.
     */
    public void buildFailsafeZero() {
        Long[] firstLastMs = WatchUtils.calculateFirstLastMs(this, watch);
        long days = (firstLastMs[1] - firstLastMs[0]) / 86400000L;

        List<Number> times = new ArrayList<Number>();
        List<Number> values = new ArrayList<Number>();

        for (int i = 0; i <= days; i++) {
            times.add(i);
            values.add(0);
        }

        XYSeries series1 = new SimpleXYSeries(times, values, "");
        LineAndPointFormatter seriesFormat = new LineAndPointFormatter();
        seriesFormat.setPointLabelFormatter(new PointLabelFormatter());
        seriesFormat.configure(getApplicationContext(), R.xml.line_formatter_hidden);
        plot.addSeries(series1, seriesFormat);
    }

    /**
     * Expects a non-empty cursor sorted by timestamp in ascending order, as requested in
     * onCreateLoader, so that each row adds onto the running total. Both the overall series and
     * each account's series start at (0, 0). Values accumulate row by row, with the time converted
     * to days since the window start.
     */
    public void buildTransactionSeries(Cursor cursor) {
        if (accountTimeValuesById == null) {
            accountTimeValuesById = new HashMap<Integer, AccountTimeValues>();
        } else {
            accountTimeValuesById.clear();
        }

        Long[] firstLastMs = WatchUtils.calculateFirstLastMs(this, watch);
        Long firstMs = firstLastMs[0];
        double toTime;
        if (watchLog == null) {
            // The "now" of the chart is the current time for a live watch and the log's end for a
            // past period. Adding 0d makes the division floating point, and 8.64E07 is the number
            // of milliseconds in a day.
            toTime = (System.currentTimeMillis() - firstLastMs[0] + 0d) / 8.64E07;
        } else {
            toTime = (watchLog.getEnded().getTime() - firstLastMs[0] + 0d) / 8.64E07;
        }

        float currentValue = 0f;
        double nextValue;

        cursor.moveToFirst();
        List<Number> times = new ArrayList<Number>();
        List<Number> values = new ArrayList<Number>();
        times.add(0);
        values.add(0);

        final int IDX_TIME = cursor.getColumnIndex("timestamp");
        final int IDX_VALUE = cursor.getColumnIndex("amount");
        final int IDX_ACCOUNT_ID = cursor.getColumnIndex("toid");
        final int IDX_ACCOUNT_NAME = cursor.getColumnIndex("toname");
        final int IDX_ICON = cursor.getColumnIndex("icon");
        final int IDX_ICONCOLOR = cursor.getColumnIndex("iconcolor");

        for (int i = 0; i < cursor.getCount(); i++) {
            // For example, rows of 20 at day 1.5 from account 3 and 30 at day 2.0 from account 5
            // give the total series (0,0), (1.5,20), (2,50). Account 3 gets (0,0), (1.5,20) and
            // account 5 gets (0,0), (2,30).
            Long nextTime = cursor.getLong(IDX_TIME);
            nextValue = cursor.getDouble(IDX_VALUE);
            float currentTime = (float) ((nextTime - firstMs) / 8.64E07);
            currentValue += nextValue;
            times.add(currentTime);
            values.add(currentValue);

            // The id is read as an int, which is why addSeries casts the list's long id back to
            // int for the lookup.
            Integer accountId = cursor.getInt(IDX_ACCOUNT_ID);

            if (!accountTimeValuesById.containsKey(accountId)) {
                // Builds a list-only Account from the joined columns the first time an id appears.
                // Its displayed value is then overwritten with the account's running sum after
                // each of its rows.
                Account account = new Account(cursor.getString(IDX_ACCOUNT_NAME), 0f, "", 0);
                account.setId(accountId);
                account.setIcon(cursor.getInt(IDX_ICON));
                account.setIconColor(cursor.getInt(IDX_ICONCOLOR));
                accountTimeValuesById.put(accountId, new AccountTimeValues(account, toTime));
            }
            AccountTimeValues accountTimeValues = accountTimeValuesById.get(accountId);
            accountTimeValues.times.add(currentTime);
            accountTimeValues.values.add(accountTimeValues.getSum() + nextValue);
            accountTimeValues.account.setCurrentValue(accountTimeValues.getSum().floatValue());

            cursor.moveToNext();
        }

        // Called with the final total, before the series are added. dirtyCheck may start its
        // asynchronous write while drawing continues.
        dirtyCheck(currentValue);
        showTransactionSeries(firstLastMs, times, values);
        double nowX = (System.currentTimeMillis() - firstLastMs[0] + 0d) / 8.64E07;
        Number lastX = 0;
        if (times.size() > 0) {
            lastX = times.get(times.size() - 1);
        }
        // Only live watches get an estimate. It starts at whichever is later, the last transaction
        // or the present. For example, if the last transaction is at day 12 and now is day 15.3,
        // the dashed line starts at (15.3, last total).
        if (watchLog == null) {
            if(nowX > lastX.doubleValue()) {
                lastX = nowX;
            }
            // The values list is never empty here, because the seed point (0, 0) is always added.
            showEstimation(lastX, values.get(values.size() - 1));
        }

        setupAccountsList();
    }

    /**
     * Draws a dashed line from the given point to the end of the x axis at the estimated
     * end-of-period value. The vertex stroke width is 0, so the line carries no point markers.
     */
    private void showEstimation(Number lastTime, Number lastValue) {
        float estimatedValue = WatchSavingCalculator.calculateEstimatedValue(this, watch, System.currentTimeMillis());
        Log.w(LOGTAG, String.format("Estimated value: %4.2f", estimatedValue));
        Log.w(LOGTAG, String.format("Watch: %s", watch.toString()));

        XYSeries estimatedSeries = new SimpleXYSeries(
                Arrays.asList(lastTime, calculateXSize(watch)),
                Arrays.asList(lastValue, estimatedValue), "Est.");
        LineAndPointFormatter estSeriesFormat = new LineAndPointFormatter();
        estSeriesFormat.setPointLabelFormatter(new PointLabelFormatter());
        estSeriesFormat.configure(getApplicationContext(), R.xml.line_formatter_watch);
        estSeriesFormat.getPointLabelFormatter().setTextPaint(Const.Plot.SERIES_PAINT);
        estSeriesFormat.getVertexPaint().setStrokeWidth(PixelUtils.dpToPix(0));
        estSeriesFormat.getLinePaint().setPathEffect(new DashPathEffect(new float[]{2, 2}, 0));

        plot.addSeries(estimatedSeries, estSeriesFormat);
    }

    private void showTransactionSeries(Long[] firstLastMs, List<Number> times, List<Number> values) {
        // The running total is drawn as a step line, so the value stays flat between transactions
        // and jumps at each one.
        XYSeries series1 = new SimpleXYSeries(times, values, "Expenses");
        StepFormatter seriesFormat = new StepFormatter();
        seriesFormat.setPointLabelFormatter(new PointLabelFormatter());
        seriesFormat.configure(getApplicationContext(), R.xml.line_formatter_values);
        seriesFormat.getPointLabelFormatter().setTextPaint(seriesPaint);
        plot.addSeries(series1, seriesFormat);

        Long lastTime = 0L;
        Number toTime;
        if (watchLog == null) {
            toTime = (System.currentTimeMillis() - firstLastMs[0] + 0d) / 8.64E07;
        } else {
            toTime = (watchLog.getEnded().getTime() - firstLastMs[0] + 0d) / 8.64E07;
        }
        // When the last transaction comes before the chart's "now", a flat "Current" segment
        // carries the final total forward to that point. A transaction dated after now adds no
        // segment.
        if (times.size() > 0 && times.get(times.size() - 1).doubleValue() < toTime.doubleValue()) {
            XYSeries currentPlaceholderSeries = new SimpleXYSeries(
                    Arrays.asList(times.get(times.size() - 1), toTime),
                    Arrays.asList(values.get(values.size() - 1), values.get(values.size() - 1)), "Current");
            LineAndPointFormatter estSeriesFormat = new LineAndPointFormatter();
            estSeriesFormat.setPointLabelFormatter(new PointLabelFormatter());
            estSeriesFormat.configure(getApplicationContext(), R.xml.line_formatter_watch);
            estSeriesFormat.getPointLabelFormatter().setTextPaint(Const.Plot.SERIES_PAINT);

            plot.addSeries(currentPlaceholderSeries, estSeriesFormat);
        }
    }

    private void setupAccountsList() {
        // The accounts are ordered by their summed amount, largest first.
        // Sorted ids rather than a map keyed by the sum, which kept one account of several with
        // equal sums.
        List<Integer> accountIdBySum = new ArrayList<Integer>(accountTimeValuesById.keySet());
        // Comparing b against a sorts the accounts in descending order of their sums.
        // Collections.sort is stable, so accounts with equal sums keep the map's iteration order.
        Collections.sort(accountIdBySum, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return accountTimeValuesById.get(b).getSum().compareTo(accountTimeValuesById.get(a).getSum());
            }
        });

        // The watch's current amount is passed to the adapter as its reference amount for every
        // account row.
        double max = watch.getCurrentAmount();
        ArrayList<Account> accounts = new ArrayList<Account>();
        for (Integer id : accountIdBySum) {
            Account account = accountTimeValuesById.get(id).account;
            accounts.add(account);
        }

        AccountAdapterWithProgress adapter = new AccountAdapterWithProgress(this, max);
        // A new adapter replaces the old one on every load, so earlier rows are not left over.
        accountsList.setAdapter(adapter);
        adapter.addAll(accounts);
        adapter.notifyDataSetChanged();

        Log.i(LOGTAG, "max:" + max);
        Log.i(LOGTAG, "accounts: " + accounts);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderType, Bundle args) {
        switch (loaderType) {
            case LOADER_TRANSACTIONS:
                // The start and end of the query are taken from the watch's own dates, not from
                // the value returned by this call.
                WatchUtils.calculateFirstLastMs(this, watch);
                Long firstMs = watch.getFrom().getTime();

                Long lastMs = watch.getTo().getTime();
                // Extra columns from the joined account, aliased "ato", so buildTransactionSeries
                // can colour and label each account.
                String[] additionalProjection = {
                        "ato.icon as icon",
                        "ato.iconcolor as iconcolor",
                };
                // Both ends of the window are inclusive. Sorting by timestamp in ascending order
                // is what the running totals in buildTransactionSeries depend on.
                Loader<Cursor> loader = new CursorLoader(
                        this,
                        Uri.withAppendedPath(
                                MoneyContentProvider.URI_WATCH_RELATED_EXPENSE_TRANSACTIONS,
                                watch.getId().toString()),
                        additionalProjection,
                        String.format("%d <= %s and %s <= %d",
                                firstMs,
                                "timestamp",
                                "timestamp",
                                lastMs),
                        null,
                        String.format("%s asc", "timestamp")
                );

                return loader;
        }

        throw new IllegalArgumentException("not implemented type: " + loaderType);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // With no rows, dirtyCheck still runs with a total of 0, so a live watch's stored amount
        // drops to 0. The account list is emptied if it was built before. The chart keeps only the
        // limit line that onResume drew.
        if (cursor.getCount() == 0) {
            Log.i(LOGTAG, "Cursor is empty in CursorLoader.onFinished");
            dirtyCheck(0f);
            if (accountTimeValuesById != null) {
                accountTimeValuesById.clear();
                setupAccountsList();
            }
            return;
        }

        switch (loader.getId()) {
            case LOADER_TRANSACTIONS: {
                Log.i(LOGTAG, String.format("Result size: %d", cursor.getCount()));

                // The zero baseline is added before the data series, and redraw runs only after
                // all of them are in place.
                buildFailsafeZero();
                buildTransactionSeries(cursor);

                plot.redraw();
                break;
            }

            default:
                throw new IllegalArgumentException("not implemented loader id: " + loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    /**
     * One account's running total as parallel time and value lists, both seeded with (0, 0).
     * nowInChart marks where its flat placeholder ends when the account is overlaid.
     */
    private class AccountTimeValues {
        public List<Number> times = new ArrayList<Number>();
        public List<Number> values = new ArrayList<Number>();
        public Account account;
        public double nowInChart;

        public AccountTimeValues(Account account, double now) {
            times.add(0);
            values.add(0);
            this.account = account;
            nowInChart = now;
        }

        /**
         * Returns the last cumulative value, which is that account's total so far. Because of the
         * constructor's seed point, it gives 0 before any transaction is added.
         */
        public Double getSum() {
            return values.size() == 0 ? 0 : values.get(values.size() - 1).doubleValue();
        }

        @Override
        public String toString() {
            return account.toString() + "\n" + ". " + times + "\n" + ". " + values + "\n";
        }
    }
}
