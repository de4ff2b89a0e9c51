package com.dalvenia.money.utils.ui;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;

/**
 * Render the pie when the title is a multi lines string.
 */
public class MultiLinePieRenderer extends PieRenderer {

    private static final int LINE_OFFSET = 5;

    public MultiLinePieRenderer(PieChart plot) {
        super(plot);
    }

    @Override
    protected void drawSegment(Canvas canvas, RectF bounds, Segment seg, SegmentFormatter formatter,
                               float rad, float startAngle, float sweep) {

        // The base class draws the segment itself. This class then adds the centred label.
        super.drawSegment(canvas, bounds, seg, formatter, rad, startAngle, sweep);

        PointF pieCenter = new PointF(bounds.centerX(), bounds.centerY());

        // Inner radius of the donut: half of the outer radius
        float innerRadPx = 0.5f * rad;

        if (Math.abs(sweep - 360) > Float.MIN_VALUE) { // only relevant when segment count > 1

            // segment border line ends:
            calculateLineEnd(pieCenter.x, pieCenter.y, rad, startAngle);
            calculateLineEnd(pieCenter.x, pieCenter.y, innerRadPx, startAngle);
            calculateLineEnd(pieCenter.x, pieCenter.y, rad, startAngle + sweep);
            calculateLineEnd(pieCenter.x, pieCenter.y, innerRadPx, startAngle + sweep);
        }

        // Only this computed point is used, as the label anchor.
        PointF labelOrigin = calculateLineEnd(pieCenter.x, pieCenter.y, rad - (rad - innerRadPx) / 2, startAngle + sweep / 2);
        drawSegmentLabel2(canvas, labelOrigin, seg, formatter, sweep);
    }

    /**
     * Left empty so the base class's single-line label is not drawn as well. Labels come from
     * drawSegmentLabel2, called in drawSegment.
     */
    @Override
    protected void drawSegmentLabel(Canvas canvas, PointF origin, Segment seg, SegmentFormatter formatter) {
        // Discard this method
    }

    /**
     * Draws the label of the <tt>seg</tt> segment at the <tt>origin</tt> point.
     *
     * @param canvas    Canvas to draw on.
     * @param origin    Anchor point (in plot coordinates).
     * @param seg       Segment which label to be written.
     * @param formatter Instance of SegmentFormatter to be used in formatting this label.
     * @param angle     Segment slide angle
     */
    protected void drawSegmentLabel2(Canvas canvas, PointF origin, Segment seg, SegmentFormatter formatter, float angle) {

        String label1stLine, label2ndLine;
        if (seg.getTitle().indexOf("\n") < 0) {
            label1stLine = seg.getTitle();
            label2ndLine = "";
        } else {
            label1stLine = seg.getTitle().substring(0, seg.getTitle().indexOf("\n"));
            label2ndLine = seg.getTitle().substring(seg.getTitle().indexOf("\n") + 1);
        }

        // Titles over 10 characters keep 9 and get "...". For example, "Restaurants" becomes
        // "Restauran...".
        if (label1stLine.length() > 10) {
            label1stLine = label1stLine.substring(0, 9) + "...";
        }

        // Values in (0.03, 0.05] show the first line and the percentage. Values above 0.05 show
        // all three lines. Values at or below 0.03 get no label.
        if (0.05 >= seg.getValue().doubleValue() && seg.getValue().doubleValue() > 0.03) {

            canvas.drawText(label1stLine, origin.x, origin.y, formatter.getLabelPaint());
            Rect bounds = new Rect();
            formatter.getLabelPaint().getTextBounds(label1stLine, 0, label1stLine.length(), bounds);
            // The percentage comes from the sweep angle, so 90 degrees prints "25.0%". Each line
            // is placed below the previous one by its text height plus LINE_OFFSET.
            canvas.drawText(String.format("%2.1f%%", angle/360*100), origin.x,
                    origin.y + bounds.bottom - bounds.top + LINE_OFFSET, formatter.getLabelPaint());

        } else if (seg.getValue().doubleValue() > 0.05) {

            canvas.drawText(label1stLine, origin.x, origin.y, formatter.getLabelPaint());
            Rect bounds1stLine = new Rect();
            Rect bounds2ndLine = new Rect();
            formatter.getLabelPaint().getTextBounds(label1stLine, 0, label1stLine.length(), bounds1stLine);
            canvas.drawText(label2ndLine, origin.x,
                    origin.y + bounds1stLine.bottom - bounds1stLine.top + LINE_OFFSET, formatter.getLabelPaint());
            formatter.getLabelPaint().getTextBounds(label2ndLine, 0, label2ndLine.length(), bounds2ndLine);
            canvas.drawText(String.format("%2.1f%%", angle/360*100), origin.x,
                    origin.y + bounds1stLine.bottom - bounds1stLine.top + bounds2ndLine.bottom - bounds2ndLine.top + 2 * LINE_OFFSET,
                    formatter.getLabelPaint());
        }
    }
}
