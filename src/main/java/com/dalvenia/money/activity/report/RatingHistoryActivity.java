/*
 * Draws the rating history as a step chart on the cashflow report screen it extends. onCreate lets
 * the parent build the screen, then aligns and offsets the axis labels and hides the left labels
 * and the legend row. Each loadData call hides the summary and starts a ReportLoader over
 * startTime to endTime. Its callback empties the chart, then either shows the no-data view or
 * plots incomes as a solid accent line and expenses as a grey dashed line on a fixed 1 to 5 scale.
 * The range labels turn grey only once that callback has plotted data.
 */
package com.dalvenia.money.activity.report;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.StepFormatter;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.dalvenia.money.R;
import com.dalvenia.money.utils.ReportLoader;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class RatingHistoryActivity extends CashflowReportActivity {


    // Written against another CashflowReportActivity: the reload hook here is loadData, the range
    // is startTime/endTime, the chart is plot and the loading view is progressBar.
    @Override
    public void loadData() {
        // The summary panel of the parent layout is hidden at the start of every load.
        findViewById(R.id.cashflow_report_summary).setVisibility(View.INVISIBLE);
        new ReportLoader(this, startTime, endTime, 30, new ReportLoader.Callback() {
            @Override
            public void onDataLoaded(List<Map.Entry<Long, ReportLoader.DayTotals>> data, Map.Entry<Long, ReportLoader.DayTotals> summary, XYSeries incomes, XYSeries expenses) {
                //always clean the chart
                for (XYSeries i : plot.getSeriesSet()) {
                    // Old series are removed first, so a reload for a new range never leaves the
                    // previous lines drawn, even when the new range turns out empty.
                    plot.removeSeries(i);
                }

                // A null or empty result hides both chart and spinner and shows the no-data view,
                // returning before any formatter or axis setting is touched.
                if (data == null || data.size() == 0) {
                    plot.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                    return;
                }
                plot.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);


                int mainColor = getResources().getColor(R.color.colorAccent);

                int paleColor = getResources().getColor(R.color.grey);
                Paint transparent = new Paint();
                transparent.setColor(Color.TRANSPARENT);

                // Both step formatters load the same XML defaults and get a transparent label
                // paint, so no values are printed at the points. They differ only in line color
                // and, for the pale one, a 2 dp width dashed 10 px on and 10 px off.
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

                plot.getGraphWidget().getRangeGridLinePaint().setStrokeWidth(PixelUtils.dpToPix(1));
                plot.getGraphWidget().getRangeGridLinePaint().setColor(getResources().getColor(R.color.grey));


                //hardcode min and max values
                plot.setRangeBoundaries(1, 5, BoundaryMode.FIXED);

                // Two decimals match the 0.25 step set below, so ticks read 1.00, 1.25, 1.50 and
                // so on up to 5.00; the trailing space in the pattern is printed after each label.
                plot.setRangeValueFormat(new DecimalFormat("0.00 "));
                plot.getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.grey));

                plot.invalidate();
                // The loader's series are drawn as they are against the fixed 1 to 5 range, with
                // incomes in the accent color and expenses grey and dashed.
                plot.addSeries(incomes, mainFormatter);
                plot.addSeries(expenses, paleFormatter);

                plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 0.25);

                plot.getLegendWidget().setVisible(false);
                plot.invalidate();
            }
        }).load();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Right-aligning both label paints and moving the range labels 2 dp left and the domain
        // labels 12 dp up tucks them toward the chart. These settings are applied once here, not
        // on each load.
        plot.getGraphWidget().getDomainLabelPaint().setTextAlign(Paint.Align.RIGHT);
        plot.getGraphWidget().getRangeLabelPaint().setTextAlign(Paint.Align.RIGHT);

        plot.getGraphWidget().setRangeLabelHorizontalOffset(PixelUtils.dpToPix(-2));
        plot.getGraphWidget().setDomainLabelVerticalOffset(PixelUtils.dpToPix(-12));

        // Left labels stay transparent until a loaded report sets them grey in loadData.
        plot.getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.transparent));;
        // The 0.25 step is in place before any data arrives, and loadData sets it again after
        // adding series.
        plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 0.25);

        // The parent's legend row is hidden; loadData also turns off the plot's own legend widget.
        findViewById(R.id.cashflow_report_legend).setVisibility(View.GONE);
    }
}
