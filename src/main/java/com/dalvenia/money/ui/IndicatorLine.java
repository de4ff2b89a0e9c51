/*
 * Draws a vertical indicator centred in the view: a line broken around a downward-pointing
 * equilateral triangle centred on the middle, with the lower segment starting one gap below it.
 * When drawLine is set, the top of the lower segment gets a V notch; the triangle is drawn either
 * way. Sizes are fixed in dp, and width and height follow every size change.
 */
package com.dalvenia.money.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.dalvenia.money.R;

public class IndicatorLine extends View {
    private static final String LOGTAG = IndicatorLine.class.getSimpleName();

    Path path = new Path();

    private Paint primaryPaint;
    private Paint primaryPaintBg;
    private int height;
    private int width;

    private static final float SIN30 =  (float) Math.sin(Math.PI/6);
    private static final float COS30 =  (float) Math.cos(Math.PI/6);

    private int lineWidth;
    private int triangleSize;
    private float gap;
    private boolean drawLine = true;
    private boolean horizontal = false;

    public IndicatorLine(Context context) {
        super(context);
        create();
    }

    public IndicatorLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.IndicatorLine);
        drawLine = arr.getBoolean(0, true);
        arr.recycle();
        create();
    }

    public IndicatorLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.IndicatorLine);
        drawLine = arr.getBoolean(0, true);
        arr.recycle();
        create();
    }

    private void create() {
        primaryPaint = new Paint();
        primaryPaint.setColor(getContext().getResources().getColor(R.color.grey_light));
        primaryPaint.setAntiAlias(true);
        primaryPaintBg = new Paint();
        primaryPaintBg.setAntiAlias(true);
		lineWidth = Math.round(5 * getResources().getDisplayMetrics().density); //dp to px
        // At density 2 the line is 10 px thick, the triangle side 22 px and the gap 6 px.
        triangleSize = Math.round(11 * getResources().getDisplayMetrics().density);
        gap = Math.round(3 * getResources().getDisplayMetrics().density);
        if (isInEditMode()) {
            drawLine = true;
        }
    }



    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }



    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        int left = width/2 - lineWidth/2;
        int right = width/2 + lineWidth/2;
        int top = 0;
        // Triangle height s·√3/2 with integer s·s/4; at s = 22 this is √363 ≈ 19.05, so the upper
        // segment stops about 9.5 px above the middle.
        final float triangleSize = (float)Math.sqrt(this.triangleSize * this.triangleSize  - (this.triangleSize * this.triangleSize )/4);
        float bottom = (int) (height/2 - triangleSize/2);
        if (drawLine) {
            canvas.drawRect(left, top, right, bottom + 2, primaryPaint);
        }
        // The lower segment begins the gap below the triangle's tip, e.g. h/2 + 9.53 + 6.
        float top2nd = height/2 + triangleSize/2 + gap;
        if (drawLine) {
            canvas.drawRect(left, top2nd, right, height, primaryPaint);
        }

        // The tip sits at h/2 + height/2 and the top corners at ±s·sin30 = ±11 px from centre, one
        // height above, so the triangle spans the middle symmetrically.
        float trianglePosX = width/2;
        float trianglePosY = height/2 + triangleSize/2;
        primaryPaintBg.setStyle(Paint.Style.FILL);

        path.reset();
        path.moveTo(trianglePosX, trianglePosY);
        path.lineTo(trianglePosX - this.triangleSize * SIN30, trianglePosY - this.triangleSize * COS30);
        path.lineTo(trianglePosX + this.triangleSize * SIN30, trianglePosY - this.triangleSize * COS30);
        path.close();
        canvas.drawPath(path, primaryPaint);
        if (drawLine) {
            // Similar triangles give a notch whose slope matches the triangle's sides: with a 10
            // px line, round(5·19.05/11) = 9 px. Each half of the segment's top is cut from the
            // centre up to its outer edge.
            float smallTriangleSize = Math.round((width / 2 - left) * triangleSize / (this.triangleSize / 2f));
            path.reset();
            path.moveTo(left, top2nd);
            path.lineTo(width/2, top2nd);
            path.lineTo(left, top2nd - smallTriangleSize);
            path.close();
            canvas.drawPath(path, primaryPaint);

            path.reset();
            path.moveTo(right, top2nd);
            path.lineTo(width/2, top2nd);
            path.lineTo(right, top2nd - smallTriangleSize);
            path.close();
            canvas.drawPath(path, primaryPaint);
        }
    }

    public Paint getPrimaryPaint() {
        return primaryPaint;
    }

    /**
     * The background paint takes the colour at a third of the primary alpha.
     */
    public void setPrimaryColor(int color) {
        primaryPaint.setColor(color);
        primaryPaintBg.setColor(color);
        primaryPaintBg.setAlpha(primaryPaint.getAlpha()/3);
    }

    /**
     * The caller's Paint object is kept as is; the background is a copy at half its alpha.
     */
    public void setPrimaryPaint(Paint primaryPaint) {
        this.primaryPaint = primaryPaint;
        primaryPaintBg = new Paint(primaryPaint);
        primaryPaintBg.setAlpha(primaryPaint.getAlpha()/2);
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public boolean isDrawLine() {
        return drawLine;
    }

    public void setDrawLine(boolean drawLine) {
        this.drawLine = drawLine;
    }


}
