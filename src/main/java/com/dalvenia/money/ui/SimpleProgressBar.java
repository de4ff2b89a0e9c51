/*
 * Draws two horizontal progress bars in one view. A secondary bar fills the full height from the
 * left. Over it sits a thinner primary strip with a faded backdrop across the whole width. Each
 * bar's length is progress divided by max, times the view width, and the strip's height and
 * vertical place are fractions of the view height. Setters only store values and nothing here
 * calls invalidate, so changes appear on the next draw.
 */
package com.dalvenia.money.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Simple view to show progress bar. Allow to scale created paints to chosen height. Primary paint allow customize vertical position
 * 
 */
public class SimpleProgressBar extends View {

    private static final String LOGTAG = SimpleProgressBar.class.getSimpleName();
    private Paint primaryPaint;
    private Paint secondaryPaint;

    private double primaryProgress;
    private double primaryMax;

    private double secondaryProgress;
    private double secondaryMax;
    private int width;
    private int height;
    /**
     * Fraction of the view height given to the primary strip; the default gives a 30 px view a 10
     * px strip.
     */
    private double primaryRelativeHeight = 0.33333;
    /**
     * relative sharing of free height while primary paint less then max height (0 - up, 1 - down, 0.5 - center)
     */
    private double primaryRelativePosition = 1;
    /**
     * Drawn under the whole width of the primary strip, so the unfilled part of the primary bar
     * stays visible.
     */
    private Paint primaryPaintBg;

    public SimpleProgressBar(Context context) {
        super(context);
        create();
    }

    public SimpleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        create();
    }

    public SimpleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        create();
    }

    private void create() {
        primaryPaint = new Paint();
        primaryPaint.setColor(0xFFFF5555);
        primaryPaint.setAntiAlias(true);
        secondaryPaint = new Paint();
        secondaryPaint.setAntiAlias(true);
        secondaryPaint.setColor(0x33AAAAAA);
        // Until setPrimaryColor or setPrimaryPaint runs, the background strip is a faded copy of the
        // default primary color.
        primaryPaintBg = new Paint();
        primaryPaintBg.setAntiAlias(true);
        primaryPaintBg.setColor(primaryPaint.getColor());
        // 255 / 3 gives backdrop alpha 85.
        primaryPaintBg.setAlpha(primaryPaint.getAlpha() / 3);
        // sample values for the layout editor preview
        if (isInEditMode()) {
            setPrimaryColor(0xFFFF1010);
            secondaryPaint.setColor(0x33AAAAAA);
            secondaryMax = 300;
            secondaryProgress = 200;
            primaryMax = 10000;
            primaryProgress = 5000;
            primaryRelativeHeight = 0.2;
            primaryRelativePosition = 0.5;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Cached for onDraw; onSizeChanged overwrites the same fields, so whichever runs last
        // decides the size used.
        this.width = width;
        this.height = height;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bar lengths in pixels. Example: width 300 and progress 5000 of 10000 gives 150. With max
        // and progress both 0 the quotient is NaN and Math.round returns 0, so no bar shows.
        int dw = (int) Math.round(width * primaryProgress / primaryMax);
        int df = (int) Math.round(width * secondaryProgress / secondaryMax);
        // secondary bar uses the full height, primary bar is a strip placed by primaryRelativePosition
        canvas.drawRect(0, 0, df, height, secondaryPaint);
        // Strip height, then its top, found by sharing the leftover height by
        // primaryRelativePosition. Example: height 30 and relative height 0.2 give 6; position 0.5
        // gives top round(24 * 0.5) = 12, so the strip covers 12 to 18.
        int hb = (int) Math.round(height * primaryRelativeHeight);
        int tb = (int) Math.round((height - hb) * primaryRelativePosition);
        // Backdrop first, then the filled part over it; reversing the order would hide the fill.
        canvas.drawRect(0, tb, width, tb + hb, primaryPaintBg);
        canvas.drawRect(0, tb, dw, tb + hb, primaryPaint);
    }

    public Paint getPrimaryPaint() {
        return primaryPaint;
    }

    public void setPrimaryColor(int color) {
        // setColor also replaces the alpha with the color's own, so the backdrop alpha is then
        // recomputed from the new primary alpha.
        primaryPaint.setColor(color);
        primaryPaintBg.setColor(color);
        primaryPaintBg.setAlpha(primaryPaint.getAlpha() / 3);
    }

    public void setPrimaryPaint(Paint paint) {
        // The given paint is kept by reference, so later changes to it show on the primary bar.
        // The backdrop is a copy at half the alpha and does not follow them.
        primaryPaint = paint;
        primaryPaintBg = new Paint(paint);
        primaryPaintBg.setAlpha(paint.getAlpha() / 2);
    }

    public Paint getSecondaryPaint() {
        return secondaryPaint;
    }

    public void setSecondaryPaint(Paint secondaryPaint) {
        this.secondaryPaint = secondaryPaint;
    }

    public double getPrimaryProgress() {
        return primaryProgress;
    }

    public void setPrimaryProgress(double primaryProgress) {
        this.primaryProgress = primaryProgress;
    }

    public double getPrimaryMax() {
        return primaryMax;
    }

    public void setPrimaryMax(double primaryMax) {
        this.primaryMax = primaryMax;
    }

    public double getSecondaryProgress() {
        return secondaryProgress;
    }

    public void setSecondaryProgress(double secondaryProgress) {
        this.secondaryProgress = secondaryProgress;
    }

    public double getSecondaryMax() {
        return secondaryMax;
    }

    public void setSecondaryMax(double secondaryMax) {
        this.secondaryMax = secondaryMax;
    }

    public double getPrimaryRelativeHeight() {
        return primaryRelativeHeight;
    }

    public void setPrimaryRelativeHeight(double primaryRelativeHeight) {
        this.primaryRelativeHeight = primaryRelativeHeight;
    }

    public double getPrimaryRelativePosition() {
        return primaryRelativePosition;
    }

    public void setPrimaryRelativePosition(double primaryRelativePosition) {
        this.primaryRelativePosition = primaryRelativePosition;
    }
}
