/*
 * Draws a horizontal indicator across the view. It has a grey line broken around a right-pointing
 * arrowhead just left of centre, with the right segment's start notched to match the arrow's
 * slope. In edit mode or in income mode, a fade-in piece is added on the left; in edit mode or in
 * expense mode, a fade-out piece is added on the right. updateTransferMode stores the mode and
 * requests a redraw.
 */
package com.dalvenia.money.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.dalvenia.money.R;
import com.dalvenia.money.fragment.main.TransactionPage2Fragment;

public class HorizontalIndicatorLine extends View {
    private static final String LOGTAG = HorizontalIndicatorLine.class.getSimpleName();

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
    private TransactionPage2Fragment.Mode mode;

    public HorizontalIndicatorLine(Context context) {
        super(context);
        create();
    }

    public HorizontalIndicatorLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.IndicatorLine);
        drawLine = arr.getBoolean(0, true);
        arr.recycle();
        create();
    }

    public HorizontalIndicatorLine(Context context, AttributeSet attrs, int defStyle) {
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
		// Sizes are dp scaled by density; at density 2 the line is 10 px thick, the arrow side 30
		// px and the gap 6 px.
		lineWidth = Math.round(5 * getResources().getDisplayMetrics().density); //dp to px
        triangleSize = Math.round(15 * getResources().getDisplayMetrics().density);
        gap = Math.round(3 * getResources().getDisplayMetrics().density);
        if (isInEditMode()) {
            drawLine = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height come from the previous measurement; super.onMeasure then sets the
        // measured size from the specs, replacing the one set here.
        int parentWidth = getMeasuredWidth();
        int parentHeight = getMeasuredHeight();

        this.setMeasuredDimension(parentWidth, parentHeight);
        width = parentWidth;
        // Height is taken only while it is still 0, so later size changes move the line
        // horizontally but keep its vertical position.
        if (height == 0) {
            height = parentHeight;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        if (height == 0) {
            height = h;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // This is the height of an equilateral triangle with side triangleSize, s·√3/2; s·s/4 uses
        // integer division. At s = 30 it gives √675 ≈ 25.98, and triangleGap is about 5.2.
        final float triangleSize = (float)Math.sqrt(this.triangleSize * this.triangleSize  - (this.triangleSize * this.triangleSize )/4);
        float triangleGap = triangleSize/5;
        int incomeLeft = 0;
        // With width 400 and the values above: the left piece ends at 84, the left segment runs
        // 84..184, and the right segment runs 215..300. Each bound is truncated to int.
        int incomeRight = (int) (width/4 - triangleSize/2 - triangleGap/2);
        int incomeTop = height/2 - lineWidth/2;
        int incomeBottom = height/2 + lineWidth/2;
        int transferLeftLeft = incomeRight;
        int transferLeftRight = (int) (width/2 - triangleSize/2 - triangleGap/2);
        int transferRightLeft = (int) (width/2 + triangleSize/2 + triangleGap/2);
        int transferRightRight = width*3/4;
        // Both gradients fade between fully transparent white and the primary colour over the
        // outer quarters of the width.
        LinearGradient leftGradient = new LinearGradient(0, 0, width/4, 0, 0x00ffffff, primaryPaint.getColor(), Shader.TileMode.CLAMP);
        LinearGradient rightGradient = new LinearGradient(width*3/4, 0, width, 0, primaryPaint.getColor(), 0x00ffffff, Shader.TileMode.CLAMP);
        Paint leftGradientPaint = new Paint();
        leftGradientPaint.setDither(true);
        leftGradientPaint.setShader(leftGradient);
        if (isInEditMode() || TransactionPage2Fragment.Mode.INCOME.equals(mode)) {
            // The piece is widened by 2 px so it overlaps the next one.
            canvas.drawRect(incomeLeft, incomeTop, incomeRight + 2, incomeBottom, leftGradientPaint);
        }
        if (drawLine) {
            canvas.drawRect(transferLeftLeft, incomeTop, transferLeftRight + 2, incomeBottom, primaryPaint);
            canvas.drawRect(transferRightLeft, incomeTop, transferRightRight, incomeBottom, primaryPaint);
        }
        // This is the same Paint object as the left one, so the left piece must be drawn before
        // its shader is swapped.
        Paint rightGradientPaint = leftGradientPaint;
        rightGradientPaint.setShader(rightGradient);
        if (isInEditMode() || TransactionPage2Fragment.Mode.EXPENSE.equals(mode)) {
            canvas.drawRect(transferRightRight, incomeTop, width, incomeBottom, rightGradientPaint);
        }
        // The tip lies at about 207.4 in the example; its back edge, at tip − s·cos30 ≈ 181.4,
        // overlaps the end of the left segment, and its corners sit ±s·sin30 = ±15 from the centre
        // line.
        float trianglePosX = transferLeftRight + triangleSize - triangleGap/2;
        float trianglePosY = height/2;
        primaryPaintBg.setStyle(Paint.Style.FILL);
        float triangleTopLeftY = trianglePosY - this.triangleSize * SIN30;
        float triangleBottomLeftY = trianglePosY + this.triangleSize * SIN30;
        path.reset();
        path.moveTo(trianglePosX, trianglePosY);
        path.lineTo(trianglePosX - this.triangleSize * COS30, triangleTopLeftY);
        path.lineTo(trianglePosX - this.triangleSize * COS30, triangleBottomLeftY);
        path.close();
        canvas.drawPath(path, primaryPaint);

        // The notch depth keeps the same ratio as the arrow's height to its side: 10·25.98/30 ≈
        // 8.66. The path juts left of the right segment's start at top and bottom and meets it at
        // the centre, so the notch edges run parallel to the arrow's sides.
        float smallTriangleSize = lineWidth * triangleSize / (triangleBottomLeftY - triangleTopLeftY);
        path.reset();
        path.moveTo(transferRightLeft, height/2 - lineWidth/2);
        path.lineTo(transferRightLeft - smallTriangleSize, height/2 - lineWidth/2);
        path.lineTo(transferRightLeft, height/2);
        path.lineTo(transferRightLeft - smallTriangleSize, height/2 + lineWidth/2);
        path.lineTo(transferRightLeft, height/2 + lineWidth/2);
        path.close();
        canvas.drawPath(path, primaryPaint);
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
     * The caller's Paint object is kept as is, so later changes to it show on the next draw; the
     * background is a copy at half alpha.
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

    public void updateTransferMode(TransactionPage2Fragment.Mode mode) {
        this.mode = mode;
        invalidate();
    }
}
