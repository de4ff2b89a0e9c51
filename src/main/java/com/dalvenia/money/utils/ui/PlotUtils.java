/*
 * Formatting and geometry helpers for androidplot charts. Pie helpers style the pie widget and map
 * a touch point to the segment under it, by comparing the touch angle with cumulative segment
 * sweeps built from the values in set order. XY helpers style the plot and add an invisible
 * constant series that fixes the drawn domain and range. They also label day-offset x values with
 * day numbers or month names, and choose a power-of-ten range step with both bounds rounded
 * outward to it.
 */
package com.dalvenia.money.utils.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.androidplot.Plot;
import com.androidplot.pie.PieChart;
import com.androidplot.pie.Segment;
import com.androidplot.ui.PositionMetrics;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetric;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.dalvenia.money.Const;
import com.dalvenia.money.R;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Utils for plot and pie chart formatting
 */
public final class PlotUtils {

    /**
     * Degrees in a full turn, used to turn value fractions into sweep angles.
     */
    private static final double FULL_CIRCLE = 360;
    private static final int PIE_CHART_PADDING = 30;

    private PlotUtils() {
    }

    /**
     * Get the values of the pie chart series in an array.
     *
     * @param pie PieChart.
     * @return An array of values that corresponds to the actual order of the visible segment.
     */
    private static double[] getValuesFromPie(PieChart pie) {
        // Values are read in the set's iteration order, which getContainingSegment treats as the
        // drawing order of the segments.
        Set<Segment> segments = pie.getSeriesSet();
        double[] result = new double[segments.size()];
        int i = 0;
        for (Segment seg : pie.getSeriesSet()) {
            result[i] = seg.getValue().doubleValue();
            i++;
        }
        return result;
    }

    /**
     * Returns the factor that turns a value into its fraction of the total: values 2, 1, 1 give a
     * total of 4 and a scale of 0.25. An empty or all-zero array gives a total of 0 and a scale of
     * positive infinity.
     */
    private static double calculatePieScale(double[] values) {
        double total = 0;
        for (int i = 0; i < values.length; i++) {
            total += values[i];
        }
        return 1 / total;
    }

    /**
     * Returns the segment under a point in the pie's coordinates, or null when no cumulative sweep
     * range contains the point's angle.
     */
    public static Segment getContainingSegment(PieChart pie, PointF point) {

        /*
         * Compute the angle of the touch point around the pie center,
         * then find the segment whose sweep contains that angle.
         */
        RectF plotArea = pie.getPieWidget().getWidgetDimensions().marginatedRect;

        PointF originPoint = new PointF(plotArea.centerX(), plotArea.centerY());

        float xTouch = point.x - originPoint.x;
        float yTouch = point.y - originPoint.y;

        // convert to degrees
        double angle = Math.atan2(yTouch, xTouch) * (180 / Math.PI);

        // since atan2 returns values in the range -180 <-> 180
        // convert to 0 <-> 360
        if (angle < 0) {
            angle += FULL_CIRCLE;
        }

        Set<Segment> segments = pie.getSeriesSet();
        int i = 0;
        double[] values = PlotUtils.getValuesFromPie(pie); // assumes that we
        // can associate
        // series index with
        // position in the
        // pie widget
        double scale = PlotUtils.calculatePieScale(values);
        float currentAngle = 0;
        float segmentSweep;
        for (Segment currentSegment : segments) {
            float lastAngle = currentAngle;
            // Each segment covers its fraction of 360 degrees after the previous ones. Values 2,
            // 1, 1 give ranges 0 to 180, 180 to 270 and 270 to 360, so an angle of 200 returns the
            // second segment.
            segmentSweep = (float) (values[i] * scale * FULL_CIRCLE);
            currentAngle = currentAngle + segmentSweep;
            // Both ends are inclusive, so an angle exactly on a boundary belongs to the earlier
            // segment.
            if (angle >= lastAngle
                    && angle <= currentAngle) {
                return currentSegment;
            }
            i++;
        }

        return null;
    }

    public static void setChartFormat(PieChart pie) {
        pie.getBackgroundPaint().setColor(Color.WHITE);
        pie.getPieWidget().setBackgroundPaint(Const.Plot.BACKGROUND_PAINT);

        pie.setPlotPadding(0f, 0f, 0f, 0f);
        pie.setPlotMargins(0f, 0f, 0f, 0f);

        PositionMetrics postion = pie.getPieWidget().getPositionMetrics();
        pie.getPieWidget().setPositionMetrics(postion);
        // Both dimensions use FILL with a size of 0, so the pie widget takes all the space of the
        // plot.
        pie.getPieWidget().setSize(new SizeMetrics(new SizeMetric(0, SizeLayoutType.FILL), new SizeMetric(0, SizeLayoutType.FILL)));
        pie.getPieWidget().setPadding(PIE_CHART_PADDING, PIE_CHART_PADDING, PIE_CHART_PADDING, PIE_CHART_PADDING);
        pie.getBorderPaint().setColor(Color.TRANSPARENT);
        pie.getBackgroundPaint().setColor(Color.TRANSPARENT);

        pie.redraw();
    }

    public static void setupPlotFormat(final XYPlot plot) {
        plot.getBackgroundPaint().setColor(Color.WHITE);
        plot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        plot.setBorderPaint(Const.Plot.BACKGROUND_PAINT);
        plot.getGraphWidget().getBackgroundPaint().setColor(Color.WHITE);
        plot.getGraphWidget().setGridBackgroundPaint(null);
        // Range labels appear on every second tick and domain labels on every tick.
        plot.setTicksPerRangeLabel(2);
        plot.setTicksPerDomainLabel(1);
        plot.getLegendWidget().getTextPaint().setColor(Color.BLACK);
        plot.getDomainLabelWidget().getLabelPaint().setColor(Color.BLACK);
        plot.getGraphWidget().setRangeOriginLabelPaint(Const.Plot.TEXT_AND_LINE_PAINT);
        plot.getGraphWidget().setRangeOriginLinePaint(Const.Plot.TEXT_AND_LINE_PAINT);
        plot.getGraphWidget().setDomainOriginLabelPaint(Const.Plot.TEXT_AND_LINE_PAINT);
        plot.getGraphWidget().setDomainOriginLinePaint(Const.Plot.TEXT_AND_LINE_PAINT);
        // Margins are given in dp and scaled by display density; at density 2.0 the left margin of
        // 33 becomes 66 pixels.
        plot.getGraphWidget().setMarginLeft(Math.round(33 * plot.getContext().getResources().getDisplayMetrics().density));
        plot.getGraphWidget().setMarginTop(Math.round(10 * plot.getContext().getResources().getDisplayMetrics().density));
        plot.getGraphWidget().setMarginBottom(Math.round(20 * plot.getContext().getResources().getDisplayMetrics().density));
        // Setting both the bottom min and max to 0 pins the lower end of the range at zero.
        plot.setRangeBottomMin(0);
        plot.setRangeBottomMax(0);
        plot.setRangeValueFormat(new DecimalFormat("0"));
        plot.setDomainValueFormat(new DecimalFormat("0"));
        plot.setPlotMargins(0, 0, 0, 0);
    }

    public static void buildFailsafeZero(final Context context, final XYPlot plot, final long rangeFrom,
                                         final long rangeTo) {
        // Convenience form that places the hidden series at y = 0.
        buildFailsafeZero(context, plot, rangeFrom, rangeTo, 0);
    }

    public static void buildFailsafeZero(final Context context, final XYPlot plot, final long rangeFrom,
                                         final long rangeTo, final Number value) {
        // Hidden series used to plot axis and force range

        List<Number> divisionsX = new ArrayList<Number>();
        List<Number> divisionsY = new ArrayList<Number>();
        // Adds one point per whole number from rangeFrom to rangeTo inclusive, each at the same y,
        // so 0 to 30 yields 31 points. When rangeFrom is greater than rangeTo the series is empty.
        for (long d = rangeFrom; d <= rangeTo; d++) {
            divisionsX.add(d);
            divisionsY.add(value);
        }
        XYSeries series1 = new SimpleXYSeries(divisionsX, divisionsY, "");
        LineAndPointFormatter seriesFormat = new LineAndPointFormatter();
        seriesFormat.setPointLabelFormatter(new PointLabelFormatter());
        // Styling comes from the line_formatter_hidden resource. Adding the series extends the
        // plot's bounds to every x in the range and to the given y.
        seriesFormat.configure(context, R.xml.line_formatter_hidden);
        plot.addSeries(series1, seriesFormat);
    }

    /**
     * Treats each x value as a count of days after startTime. The first day of a month shows its
     * short month name in the default locale, and every other day shows its day-of-month number.
     * With startTime on 30 January, 1 gives 31 and 2 gives the February short name.
     */
    public static Format buildDomainRangeFormatter(final long startTime) {
        return new NumberFormat() {

            private static final long serialVersionUID = 3229061947318348350L;

            @Override
            public Number parse(String string, ParsePosition position) {
                return null;
            }

            @Override
            public StringBuffer format(long value, StringBuffer buffer,
                                       FieldPosition field) {
                // Translate time stamp from x-axis to current date value
                Calendar xPos = Calendar.getInstance();
                xPos.setTimeInMillis(startTime);
                // The value is cast to whole days before adding, and the calendar handles month
                // and year rollover.
                xPos.add(Calendar.DAY_OF_YEAR, (int) value);
                if (1 == xPos.get(Calendar.DAY_OF_MONTH)) {
                    return buffer.append(new DateFormatSymbols()
                            .getShortMonths()[xPos.get(Calendar.MONTH)]);
                } else {
                    return buffer.append(xPos.get(Calendar.DAY_OF_MONTH));
                }
            }

            @Override
            public StringBuffer format(double value, StringBuffer buffer,
                                       FieldPosition field) {
                // Doubles are rounded to the nearest whole day and then formatted like longs.
                return format(Math.round(value), buffer, field);
            }
        };
    }

    public static void setupPlotRangeFormat(final XYPlot plot, final double maxValue) {
        setupPlotRangeFormat(plot, 0 , maxValue);
    }

    /**
     * The step is the power of ten one below the span's rounded order of magnitude, and both ends
     * are rounded outward to multiples of it. For 0 to 4500, log10 is about 3.65, which rounds to
     * 4, so the step is 1000, the bottom 0 and the top 5000.
     */
    public static void setupPlotRangeFormat(final XYPlot plot, final double minValue, final double maxValue) {
        // Set range step (first scale)
        double smallStepRange = Math.pow(10, Math.round(Math.log10(maxValue - minValue)) - 1);
        plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, smallStepRange);
        double bottomRange = Math.floor(minValue / smallStepRange) * smallStepRange;
        // Setting each end's min and max to the same value fixes that end instead of letting it
        // float.
        plot.setRangeBottomMin(bottomRange);
        plot.setRangeBottomMax(bottomRange);
        double topRange = Math.ceil(maxValue / smallStepRange) * smallStepRange;
        plot.setRangeTopMin(topRange);
        plot.setRangeTopMax(topRange);
    }

    public static void setupDomainMonthFormat(final XYPlot plot) {
    }
}
