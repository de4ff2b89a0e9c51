/*
 * Shows the value at a touched spot on an XYPlot by placing one labelled vertical marker there.
 * Each down or move inside the grid converts the touch to an x value, scans every point of every
 * series for the nearest x, and replaces any earlier marker with one at that point. The marker
 * text is the point's y value, drawn in the optional series paint. The plot is redrawn after each
 * handled touch.
 */
package com.dalvenia.lib.ui;

import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.dalvenia.lib.utils.StringUtils;

/**
 * Touching the plot marks the point of its series whose x value lies nearest to the touch: a
 * vertical marker at that x, labelled with the point's y value in the series paint.
 */
public class PlotTouchListener implements View.OnTouchListener {
    private final XYPlot plot;
    /**
     * Optional; while null the marker keeps its own default text paint.
     */
    private Paint seriesPaint;

    public PlotTouchListener(XYPlot plot) {
        this.plot = plot;
    }

    public void setSeriesPaint(Paint seriesPaint) {
        this.seriesPaint = seriesPaint;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        // Up and other actions change nothing but are still consumed, since the method returns
        // true in every case.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        RectF gridRect = plot.getGraphWidget().getGridRect();
        // Touches outside the grid, or before the grid has a size, leave the current marker as it
        // is.
        if (gridRect == null || !gridRect.contains(event.getX(), event.getY())) {
            return true;
        }
        // Converts the touch's pixel x into a value on the x axis.
        double touchedX = plot.getGraphWidget().getXVal(event.getX());

        Number nearestX = null;
        Number nearestY = null;
        double nearestDistance = Double.MAX_VALUE;
        for (XYSeries series : plot.getSeriesSet()) {
            for (int i = 0; i < series.size(); i++) {
                Number x = series.getX(i);
                Number y = series.getY(i);
                if (x == null || y == null) {
                    continue;
                }
                double distance = Math.abs(x.doubleValue() - touchedX);
                // The strict comparison keeps the first point found when two are equally near.
                // Example: x values 1 and 3 with a touch at 2.2 give distances 1.2 and 0.8, so 3
                // is chosen.
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestX = x;
                    nearestY = y;
                }
            }
        }

        // Old markers are always cleared, so a plot with no non-null points ends up with no
        // marker.
        plot.removeXMarkers();
        if (nearestX != null) {
            XValueMarker marker = new XValueMarker(nearestX, StringUtils.format(nearestY.doubleValue()));
            if (seriesPaint != null) {
                marker.setTextPaint(seriesPaint);
            }
            plot.addMarker(marker);
        }
        plot.redraw();
        return true;
    }
}
