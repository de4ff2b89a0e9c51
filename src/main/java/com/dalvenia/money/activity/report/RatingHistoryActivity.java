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
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYSeries;
import com.dalvenia.money.R;

import app.money.core.data.report.ReportLoader;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * Reuses the cashflow report screen and its chart, range and state views to plot the rating
 * history on a fixed 1–5 scale.
 */
public class RatingHistoryActivity extends CashflowReportActivity {


    @Override
    public void updateReport() {
        // INVISIBLE rather than GONE, so the summary keeps its layout space and the chart does not
        // shift up.
        findViewById(R.id.cashflow_report_summary).setVisibility(View.INVISIBLE);
        new ReportLoader(this, rangeStart, rangeEnd, 30, new ReportLoader.Callback() {
            @Override
            public void onDataLoaded(List<Map.Entry<Long, ReportLoader.DayTotals>> data, Map.Entry<Long, ReportLoader.DayTotals> summary, XYSeries incomes, XYSeries expenses) {
                //always clean the chart
                for (XYSeries i : chart.getRegistry().getSeriesList()) {
                    chart.removeSeries(i);
                }

                // Old series are removed before this check, so an empty period leaves nothing
                // stale behind once the chart is shown again.
                if (data == null || data.size() == 0) {
                    chart.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                    return;
                }
                chart.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);


                int mainColor = getResources().getColor(R.color.colorAccent);

                int paleColor = getResources().getColor(R.color.grey);
                Paint transparent = new Paint();
                transparent.setColor(Color.TRANSPARENT);

                StepFormatter mainFormatter = new StepFormatter();
                mainFormatter.setPointLabelFormatter(new PointLabelFormatter());
                mainFormatter.configure(getApplicationContext(), R.xml.line_formatter_values);
                // A transparent text paint keeps the label formatter but draws no point labels.
                mainFormatter.getPointLabelFormatter().setTextPaint(transparent);
                // A zero-width vertex stroke hides the point markers and leaves only the step
                // line.
                mainFormatter.getVertexPaint().setStrokeWidth(PixelUtils.dpToPix(0));
                mainFormatter.getLinePaint().setColor(mainColor);

                StepFormatter paleFormatter = new StepFormatter();
                paleFormatter.setPointLabelFormatter(new PointLabelFormatter());
                paleFormatter.configure(getApplicationContext(), R.xml.line_formatter_values);
                paleFormatter.getPointLabelFormatter().setTextPaint(transparent);
                paleFormatter.getVertexPaint().setStrokeWidth(PixelUtils.dpToPix(0));
                paleFormatter.getLinePaint().setColor(paleColor);
                paleFormatter.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(2));
                // Dashes of 10 px with 10 px gaps set the grey series apart from the solid accent
                // one.
                paleFormatter.getLinePaint().setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

                chart.getGraph().getRangeGridLinePaint().setStrokeWidth(PixelUtils.dpToPix(1));
                chart.getGraph().getRangeGridLinePaint().setColor(getResources().getColor(R.color.grey));


                //hardcode min and max values
                chart.setRangeBoundaries(1, 5, BoundaryMode.FIXED);

                // Two decimals match the 0.25 range step, e.g. "1.25 " and "4.75 ".
                chart.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("0.00 "));
                chart.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint().setColor(getResources().getColor(R.color.grey));

                chart.invalidate();
                chart.addSeries(incomes, mainFormatter);
                chart.addSeries(expenses, paleFormatter);

                // A step of 0.25 over the fixed 1–5 range gives 17 grid lines: (5 - 1) / 0.25 + 1.
                chart.setRangeStep(StepMode.INCREMENT_BY_VAL, 0.25);

                chart.getLegend().setVisible(false);
                chart.invalidate();
            }
        }).load();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts line labels only on the left and bottom edges.
        chart.getGraph().setLineLabelEdges(XYGraphWidget.Edge.LEFT, XYGraphWidget.Edge.BOTTOM);

        chart.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getPaint().setTextAlign(Paint.Align.RIGHT);
        chart.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint().setTextAlign(Paint.Align.RIGHT);

        // Negative insets pull the labels toward the plot area.
        chart.getGraph().getLineLabelInsets().setLeft(PixelUtils.dpToPix(-2));
        chart.getGraph().getLineLabelInsets().setBottom(PixelUtils.dpToPix(-12));

        // Left labels stay transparent until a loaded report sets them grey in updateReport.
        chart.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint().setColor(getResources().getColor(R.color.transparent));;
        chart.setRangeStep(StepMode.INCREMENT_BY_VAL, 0.25);

        // The legend is not needed, since the chart legend is hidden as well.
        findViewById(R.id.cashflow_report_legend).setVisibility(View.GONE);
    }
}
