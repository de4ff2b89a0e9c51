/*
 * Shows one month of rating data: the average rating with colored stars and a hint text, rated
 * against unrated totals on a thin progress bar, a per-star list and a step chart. onCreate reads
 * preferences, sets the range to the month holding the current time, inflates the layout, binds
 * views through initViews and runs updateReport. The back and forward buttons move rangeStart and
 * rangeEnd by one month and call updateReport again. updateReport hands the range to a
 * ReportLoader whose callback fills every view from the loaded day entries and summary, and
 * returning from the history or distribution screen reloads it.
 */
package com.dalvenia.money.activity.report;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.StepFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.adapter.report.ReportListAdapter;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.ui.SimpleProgressBar;
import com.dalvenia.money.utils.ReportLoader;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.money.utils.ui.PlotUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RatingReportActivity extends ActivityBase {
    /**
     * Millisecond bounds of the shown month, always set together from
     * WatchUtils.calculateFirstLastMs. The loader, the date labels, month navigation and the
     * distribution month all read them.
     */
    public long rangeStart;
    public long rangeEnd;

    public View backButton;
    public View forwardButton;
    public TextView fromTimeView;
    public TextView toTimeView;

    public TextView ratingView;
    public TextView commentView;
    public TextView starsView;
    public TextView ratedExpensesView;
    public TextView unratedExpensesView;
    public SimpleProgressBar progressBar;
    public ListView ratingList;
    public XYPlot chart;
    public View loadingView;
    public View noDataView;
    /**
     * Six values indexed by star count 0 to 5, filled in onCreate and passed to setIconColor for
     * the list row of the same index.
     */
    public int[] ratingCounts = new int[6];
    /**
     * Month key handed to the distribution screen, rebuilt from rangeEnd on each click.
     */
    public String selectedMonth;


    /**
     * Must run after setContentView, because every view comes from findViewById on the inflated
     * layout, and before updateReport, whose callback writes to these fields.
     */
    public final void initViews() {
        backButton = findViewById(R.id.rating_back_button);
        forwardButton = findViewById(R.id.rating_fwd_button);
        fromTimeView = (TextView) findViewById(R.id.rating_from_time);
        toTimeView = (TextView) findViewById(R.id.rating_to_time);

        ratingView = (TextView) findViewById(R.id.rating_rating);
        commentView = (TextView) findViewById(R.id.rating_text_comment);
        starsView = (TextView) findViewById(R.id.rating_stars);
        progressBar = (SimpleProgressBar) findViewById(R.id.rating_progress);
        ratedExpensesView = (TextView) findViewById(R.id.rating_rated_expenses);
        unratedExpensesView = (TextView) findViewById(R.id.rating_unrated_expenses);
        ratingList = (ListView) findViewById(R.id.rating_list);
        chart = (XYPlot) findViewById(R.id.rating_chart);
        loadingView = findViewById(R.id.rating_loading_progress);
        noDataView = findViewById(R.id.rating_no_data);

        PlotUtils.setupPlotFormat(chart);
        PlotUtils.setupDomainMonthFormat(chart);

        // The primary bar stays invisible with max 1, progress 0 and a transparent color. Only the
        // secondary bar, filled in updateReport with rated against total, is seen, drawn with the
        // tick color set below.
        progressBar.setPrimaryMax(1);
        progressBar.setPrimaryProgress(0);
        progressBar.setPrimaryColor(Color.TRANSPARENT);

        Paint toplinePaint = new Paint();
        // Falls back to 0xffeeeeee when the theme defines no colorScaleTick; the TypedArray is
        // recycled right after reading.
        int toplineColor = 0xffeeeeee;
        TypedArray array = getTheme().obtainStyledAttributes(new int[]{R.attr.colorScaleTick});
        toplineColor = array.getColor(0, toplineColor);
        array.recycle();
        toplinePaint.setColor(toplineColor);
        progressBar.setSecondaryPaint(toplinePaint);
        progressBar.setPrimaryRelativeHeight(0.1);
        progressBar.setPrimaryRelativePosition(1);
        progressBar.invalidate();

        chart.getLegendWidget().setVisible(false);

    }

    public final void initExtras() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from either child screen, whatever its request or result code, reloads the
        // current range before the base class handles it.
        updateReport();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        applyPreferences(prefs);

        ratingCounts[0] = 100;
        ratingCounts[1] = 101;
        ratingCounts[2] = 102;
        ratingCounts[3] = 149;
        ratingCounts[4] = 143;
        ratingCounts[5] = 142;

        // Starts on the month that contains the current time. bounds[0] is its start and bounds[1]
        // is its end.
        // the month starts on the first day of month setting
        Long[] bounds = WatchUtils.calculateFirstLastMs(this, WatchBase.MONTH, System.currentTimeMillis(), WatchUtils.getFirstDayOfMonth(this));

        rangeStart = bounds[0];
        rangeEnd = bounds[1];
        // The layout is inflated only after the range is known, and initViews must follow it since
        // it looks up views in this layout.
        setContentView(R.layout.activity_rating_report);

        initViews();
        initExtras();
        // The first load runs at the end of setup, after initViews and initExtras, so the callback
        // finds every view bound.
        updateReport();

        findViewById(R.id.rating_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RatingReportActivity.this, RatingHistoryActivity.class);
                startActivityForResult(i, 1);
            }
        });

        findViewById(R.id.rating_distribution).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(rangeEnd);
                // Calendar.MONTH is zero-based, hence the plus one. The month is not zero-padded,
                // so a range ending in March gives a key ending in -3. Using rangeEnd picks the
                // month the range closes in, which can differ from rangeStart's when the range
                // crosses a calendar month.
                selectedMonth = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1);
                Intent i = new Intent(RatingReportActivity.this, PieReportV2Activity.class);
                i.putExtra("arg_groupmode_rating", true);
                i.putExtra("ARG_REPORT_MONTH", selectedMonth);
                startActivityForResult(i, 2);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(rangeStart);
                // Stepping from rangeStart by one calendar month and recomputing the bounds with
                // the first-day-of-month setting keeps the range aligned to the configured month
                // start rather than to the current day.
                c.add(Calendar.MONTH, -1);
                Long[] bounds = WatchUtils.calculateFirstLastMs(RatingReportActivity.this, WatchBase.MONTH, c.getTimeInMillis(), WatchUtils.getFirstDayOfMonth(RatingReportActivity.this));
                rangeStart = bounds[0];
                rangeEnd = bounds[1];

                updateReport();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(rangeStart);
                // Same step as the back button in the other direction, followed by a reload.
                c.add(Calendar.MONTH, 1);
                Long[] bounds = WatchUtils.calculateFirstLastMs(RatingReportActivity.this, WatchBase.MONTH, c.getTimeInMillis(), WatchUtils.getFirstDayOfMonth(RatingReportActivity.this));
                rangeStart = bounds[0];
                rangeEnd = bounds[1];
                updateReport();

            }
        });


    }

    /**
     * Builds a ReportLoader for rangeStart to rangeEnd and starts it. All view updates happen in
     * its callback, in this order: date labels, empty-state exit, totals and progress bar, average
     * and delta, per-star list, hint text, stars and colors, then the chart.
     */
    public final void updateReport() {

        ReportLoader loader = new ReportLoader(this, rangeStart, rangeEnd, 30, new ReportLoader.Callback() {
            @Override
            public void onDataLoaded(List<Map.Entry<Long, ReportLoader.DayTotals>> data, Map.Entry<Long, ReportLoader.DayTotals> summaryv, XYSeries incomes, XYSeries expenses) {
                // Date labels are updated before the empty check, so they follow navigation even
                // for months without data.
                fromTimeView.setText(StringUtils.formatDate(new Date(rangeStart)));
                toTimeView.setText(StringUtils.formatDate(new Date(rangeEnd)));


                // With no entries every text and the rated bar are cleared and the chart, list and
                // spinner hidden. The chart keeps its old series, which are removed only on the
                // non-empty path.
                if (data == null || data.size() == 0) {
                    chart.setVisibility(View.GONE);
                    ratingList.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                    ratingView.setText("");
                    starsView.setText("");
                    commentView.setText("");
                    ratedExpensesView.setText("");
                    unratedExpensesView.setText("");
                    progressBar.setSecondaryProgress(0);
                    progressBar.invalidate();
                    return;
                }
                ratingList.setVisibility(View.VISIBLE);

                //always clean the chart
                for (XYSeries i : chart.getSeriesSet()) {
                    chart.removeSeries(i);
                }
                chart.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);

                double totalRated = 0;
                double totalUnrated = 0;

                double[] stats = new double[6];
                for (int i = 0; i < data.size(); i++) {
                    //disable data thats exceeds bounds
                    if (rangeStart - 86400000L <= data.get(i).getKey() * 86400000L) {
                        // Keys are multiplied by 86400000, the milliseconds in a day, so they
                        // count days. An entry is summed when its day starts no earlier than one
                        // day before rangeStart: with rangeStart at the start of day 100, keys 99
                        // and up are kept and key 98 is skipped. No upper bound is checked.
                        totalRated += data.get(i).getValue().rated;
                        totalUnrated += data.get(i).getValue().unrated;

                        // getStarCounts must return at least six counts, read by index 0 to 5 and
                        // added to stats.
                        double[] tstats = data.get(i).getValue().getStarCounts();
                        stats[0] += tstats[0];
                        stats[1] += tstats[1];
                        stats[2] += tstats[2];
                        stats[3] += tstats[3];
                        stats[4] += tstats[4];
                        stats[5] += tstats[5];
                    }
                }


                // The secondary bar spans rated plus unrated, so it fills to the rated share; for
                // example, 300 rated and 100 unrated fill three quarters.
                progressBar.setSecondaryMax(totalUnrated + totalRated);
                progressBar.setSecondaryProgress(totalRated);
                progressBar.invalidate();

                ratedExpensesView.setText(StringUtils.formatCurrency(RatingReportActivity.this, totalRated, StringUtils.getCurrencySymbol(RatingReportActivity.this)));
                unratedExpensesView.setText(StringUtils.formatCurrency(RatingReportActivity.this, totalUnrated, StringUtils.getCurrencySymbol(RatingReportActivity.this)));

                Map.Entry<Long, ReportLoader.DayTotals> summary = summaryv;

                double rating;
                double delta = 0;

                // The summary entry is read without a null check, so the loader must supply it
                // whenever data is non-empty. The delta compares the overall average with the
                // average of the first loaded entry.
                rating = summary.getValue().getAverage();
                delta = rating - data.get(0).getValue().getAverage();


                ratingView.setText(String.format("%1.2f", rating));
                commentView.setText(String.format("%1.2f", delta));

                ArrayList<Account> listElements = new ArrayList<>();
                double max = 0;
                // Rows run from 5 stars down to 1, so the highest rating is listed first. Index 0
                // is neither listed nor counted in max, which therefore totals only star counts 1
                // to 5 and is the base for the percentages.
                for (int i = 5; i > 0; i--) {
                    max += stats[i];
                    Account element = new Account();
                    element.setId(-1);
                    element.setCurrentValue((float) stats[i]);
                    if (i==0) {
                        element.setName(getResources().getString(R.string.rating_report_unrated));
                    } else {
                        element.setName(i + "\u2605");
                    }
                    element.setIconColor(ratingCounts[i]);
                    listElements.add(element);
                }


                // If no star counts fall in the range, list and chart are hidden even though day
                // entries exist.
                if (max == 0) {
                    ratingList.setVisibility(View.GONE);
                    chart.setVisibility(View.GONE);
                } else {
                    ratingList.setVisibility(View.VISIBLE);
                    chart.setVisibility(View.VISIBLE);

                    ReportListAdapter adapter = new ReportListAdapter(RatingReportActivity.this, max);
                    adapter.setShowPercent(true);
                    adapter.setTotal(max);
                    adapter.addAll(listElements);
                    ratingList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }

                //calculate text hints
                if (totalRated < totalUnrated) {
                    // Reached when the unrated total exceeds the rated total; the hint asks for
                    // more ratings and both texts turn italic. Otherwise the hint depends on
                    // rating: empty for 0, a random motivation line below 4 and the great text
                    // from 4 up.
                    commentView.setText(R.string.report_rating_increase_ratings);
                    commentView.setTypeface(commentView.getTypeface(), Typeface.ITALIC);
                    ratingView.setTypeface(ratingView.getTypeface(), Typeface.ITALIC);
                } else {
                    commentView.setTypeface(null, Typeface.NORMAL);
                    if (rating == 0) {
                        commentView.setText("");
                    } else if (rating < 4) {
                        String[] choices = getResources().getStringArray(R.array.report_rating_motivation_texts);
                        commentView.setText(choices[new Random().nextInt(choices.length)]);
                        ratingView.setTypeface(null, Typeface.NORMAL);
                    } else {
                        commentView.setText(R.string.report_rating_great);
                        ratingView.setTypeface(null, Typeface.NORMAL);
                    }
                }

                //calculate stars
                String stars = "";
                // Whole stars are added for each integer below rating, then one star chosen by the
                // fractional part, then empty stars. For 3.6 that gives three full, a half star
                // for .6 and one empty since 5 - 3.6 = 1.4. For 4.0 the fraction 0 falls into the
                // else and adds the fourth full star, then one empty. For 3.1 the fraction below
                // 0.25 adds an empty star.
                for (int i = 1; i < rating; i++) {
                    stars += getString(R.string.fa_star);
                }
                if (0 < rating - (int) rating && rating - (int) rating < 0.25) {
                    stars += getString(R.string.fa_star_o);
                } else if (0.25 < rating - (int) rating && rating - (int) rating < 0.75) {
                    stars += getString(R.string.fa_star_half_empty);
                } else {
                    stars += getString(R.string.fa_star);
                }
                for (int i = 1; i <= 5 - rating; i++) {
                    stars += getString(R.string.fa_star_o);
                }

                starsView.setText(stars);
                int color = getResources().getColor(R.color.grey);
                // Bands: below 1 grey with the stars cleared, below 2.5 dark red, below 3.5 red,
                // below 4 amber, below 4.5 green, else dark green. The same color goes to the
                // number and the stars.
                if (rating < 1) {
                    color = getResources().getColor(R.color.grey);
                    starsView.setText("");
                } else if (1 <= rating && rating < 2.5) {
                    color = getResources().getColor(R.color.red_darker);
                } else if (2.5 <= rating && rating < 3.5) {
                    color = getResources().getColor(R.color.red);
                } else if (3.5 <= rating && rating < 4) {
                    color = getResources().getColor(R.color.amber_400);
                } else if (4 <= rating && rating < 4.5) {
                    color = getResources().getColor(R.color.green);
                } else {
                    color = getResources().getColor(R.color.green_darker);
                }

                ratingView.setTextColor(color);
                starsView.setTextColor(color);

                //always clean the chart
                for (XYSeries i : chart.getSeriesSet()) {
                    // Series were already removed after the empty check; this second pass repeats
                    // it right before the new series are added.
                    chart.removeSeries(i);
                }

                int mainColor = getResources().getColor(R.color.colorAccent);

                int paleColor = getResources().getColor(R.color.grey);
                Paint transparent = new Paint();
                transparent.setColor(Color.TRANSPARENT);

                StepFormatter mainFormatter = new StepFormatter();
                mainFormatter.setPointLabelFormatter(new PointLabelFormatter());
                mainFormatter.configure(getApplicationContext(), R.xml.line_formatter_values);
                mainFormatter.getPointLabelFormatter().setTextPaint(transparent);
                mainFormatter.getVertexPaint().setStrokeWidth(PixelUtils.dpToPix(0));
                mainFormatter.getLinePaint().setColor(mainColor);

                StepFormatter paleFormatter = new StepFormatter();
                paleFormatter.setPointLabelFormatter(new PointLabelFormatter());
                paleFormatter.configure(getApplicationContext(), R.xml.line_formatter_values);
                paleFormatter.getPointLabelFormatter().setTextPaint(transparent);
                paleFormatter.getVertexPaint().setStrokeWidth(PixelUtils.dpToPix(0));
                paleFormatter.getLinePaint().setColor(paleColor);
                paleFormatter.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(2));
                paleFormatter.getLinePaint().setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));


                // Incomes get the solid accent step line and expenses the grey dashed one, both
                // with transparent point labels.
                chart.addSeries(incomes, mainFormatter);
                chart.addSeries(expenses, paleFormatter);

                // Unlike the history screen, ticks step by whole values from 1 to 5 with no
                // decimals. The domain pattern starts with a newline, which pushes each domain
                // label down a line, and the 12 dp offset below moves it back up.
                chart.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 1);

                chart.setRangeValueFormat(new DecimalFormat("0 "));
                chart.setDomainValueFormat(new DecimalFormat("\n0 "));

                //hardcode min and max values
                chart.setRangeBoundaries(1, 5, BoundaryMode.FIXED);

                chart.getGraphWidget().setDomainLabelVerticalOffset(PixelUtils.dpToPix(-12));

                chart.getLegendWidget().setVisible(false);
                chart.invalidate();
            }
        });
        // Every call starts a new loader; its results arrive only through the callback above.
        loader.load();
    }

}
