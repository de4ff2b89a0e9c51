/*
 * Draws a time axis for the span from..to: vertical ticks per day or, for spans over 35 days, per
 * calendar month, plus a marker at the current time. calculatePeriodMode turns the span length
 * into a mode each time from or to is set, and onDraw picks the tick method by that mode. A head
 * instance also draws weekday, month-day or month labels on translucent backdrops, a separator
 * under them, and a triangle with text above the now line. Other instances draw only full-height
 * ticks and a plain now line. All drawing reuses the single workCal calendar and changes its time.
 */
package com.dalvenia.money.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.dalvenia.money.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * View that show period as in numbers (week days or month days), as on time scale.
 */
public class TimeScale extends View {

    private static final String LOGTAG = TimeScale.class.getSimpleName();
    private static final float SIN30 = (float) Math.sin(30. * Math.PI / 180.);
    private static final float COS30 = (float) Math.cos(30. * Math.PI / 180.);
    private static final int PERIOD_MODE_DAY = 0;
    private static final int PERIOD_MODE_WEEK = 1;
    private static final int PERIOD_MODE_MONTH = 2;
    private static final int PERIOD_MODE_YEAR = 3;
    private static final long DAY_MS = 86_400_000L;
    private long from;
    private long to;

    private int canvasWidth;
    private int canvasHeight;

    // period dates data
    private long now;
    private int firstDayOfWeek;
    private String[] weekDays; // weekday numbers mapped by value to letter name according to preferred first day of week
    private Paint primaryPaint;
    private Paint tickPaint;
    private Paint headTickPaint;
    private Paint backgroundPaint;
    // visual params
    private int triangleSize = 15;
    /**
     * Shared scratch calendar; each user sets its time before reading it, so no state carries
     * between draws.
     */
    private Calendar workCal;


    private String nowText = "now";

    private int periodMode = PERIOD_MODE_DAY;
    private String[] months;
    private int textBottomPadding;
    private final Context context;
    private boolean isHead;
    /**
     * Day of month shown in the first column of a month view; later columns count on from it.
     */
    private int firstDayOfMonth;

    public TimeScale(Context context) {
        super(context);
        this.context = context;
        create();
    }

    public TimeScale(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        create();
    }

    public TimeScale(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        create();
    }

    private void create() {
        workCal = Calendar.getInstance(context.getResources().getConfiguration().locale);
        float dpiDensity = getResources().getDisplayMetrics().density;
        textBottomPadding = Math.round(2 * dpiDensity);

        int fontSize = Math.round(10 * dpiDensity);
        triangleSize = Math.round(10 * dpiDensity);
        int backgroundColor = getResources().getColor(R.color.background_material_light);
        headTickPaint = new Paint();
        headTickPaint.setColor(0xFFcccccc);
        headTickPaint.setAntiAlias(true);
        headTickPaint.setTextSize(fontSize);
        tickPaint = new Paint(headTickPaint);
        // Plain ticks get half the head tick alpha, 255 / 2 = 127.
        tickPaint.setAlpha(headTickPaint.getAlpha() / 2);

        primaryPaint = new Paint();
        primaryPaint.setColor(0xFF555555);
        primaryPaint.setAntiAlias(true);
        primaryPaint.setTextSize(fontSize);

        backgroundPaint = new Paint(primaryPaint);
        backgroundPaint.setColor(backgroundColor);
        // Translucent backdrop behind labels, so ticks under them still show faintly.
        backgroundPaint.setAlpha(172);

        if (isInEditMode()) {
            firstDayOfWeek = workCal.getFirstDayOfWeek();
            firstDayOfMonth = 1;
        } else {
            // Preferences hold these as strings; a value that is not a number makes parseInt
            // throw.
            firstDayOfWeek = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("first_day_of_week", "1"));
            firstDayOfMonth = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("first_day_of_month", "1"));
        }
        String[] oldWeekDays = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale).getShortWeekdays();
        weekDays = new String[7];
        for (int i = 0; i < 7; i++) {
            // getShortWeekdays is indexed by Calendar's 1..7 with index 0 unused. Example: first
            // day 2 gives index 2 at i 0, and at i 6 gives (2 + 6 - 1) % 7 + 1 = 1.
            weekDays[i] = oldWeekDays[(firstDayOfWeek + i - 1) % 7 + 1]; // weekDays is indexed 0..6 from the first day of week,
            // the first day of week itself is given as 1..7
        }
        months = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale).getShortMonths();
        // sample period for the layout editor preview
        if (isInEditMode()) {
            // Preview span is the current month, from its first midnight to its last millisecond.
            nowText = "most";
            Calendar cal = workCal;
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            from = cal.getTimeInMillis();
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.MILLISECOND, -1);
            to = cal.getTimeInMillis();
        }
        calculatePeriodMode();
    }

    private void calculatePeriodMode() {
        // to is inclusive, hence the +1. Example: a week ending at 23:59:59.999 gives exactly 7, a
        // 31-day month gives 31 and month mode, and 90 days gives year mode. Rounding absorbs an
        // hour gained or lost at a daylight-saving change.
        int dayPeriods = (int) Math.round((to + 1 - from) / (double) DAY_MS);
        // Tested before the 15-day limit, which would otherwise also take 7.
        if (dayPeriods == 7) {
            periodMode = PERIOD_MODE_WEEK;
        } else if (dayPeriods <= 15) {
            periodMode = PERIOD_MODE_DAY;
        } else if (dayPeriods <= 35) {
            periodMode = PERIOD_MODE_MONTH;
        } else {
            periodMode = PERIOD_MODE_YEAR;
        }
    }

    private boolean isHead() {
        // In the layout editor, a view with zero bottom padding counts as the head.
        return isInEditMode() ? (getPaddingBottom() == 0) : isHead;
    }

    public void setHead(boolean isHead) {
        this.isHead = isHead;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        canvasWidth = w;
        canvasHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        now = System.currentTimeMillis();
        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        int w = canvasWidth - pl - pr;
        int h = canvasHeight;
        // draw now tick
        float drawNowX = (float) ((now - from) * w / (0.d + to - from)) + pl;
        if (isHead()) {
            drawNowTick(canvas, h, drawNowX);
            // Separator under the label row, across the full width including padding.
            canvas.drawLine(0, getPaddingTop() + primaryPaint.getTextSize() + 5,
                    w + pl + pr, getPaddingTop() + primaryPaint.getTextSize() + 5, tickPaint);
        } else {
            canvas.drawLine(drawNowX, 0, drawNowX, h, primaryPaint);
        }

        if (isInEditMode() && isHead()) {
            canvas.drawText(new Date(from).toString(), 20, 20, primaryPaint);
            canvas.drawText(new Date(to).toString(), 40, 40, primaryPaint);
        }

        // Spans over 35 days get monthly ticks; every shorter span gets daily ticks.
        if (PERIOD_MODE_YEAR == periodMode) {
            drawMonthlyTick(canvas, from, to, pl, w, h);
        } else {
            drawDailyTick(canvas, from, to, pl, w, h);
        }
    }

    private void drawMonthlyTick(Canvas canvas, long from, long to, int pl, int w, int h) {
        int firstMonth;
        float x;
        Calendar cal = workCal;
        // ensure we start from exact point (not refer by current calendar, but enter to same state again)
        cal.setTimeInMillis(from);
        // Moves back to the first of from's month, keeping from's time of day, so ticks fall on
        // month starts.
        cal.set(Calendar.DAY_OF_MONTH, 1);// always equal to a month of first day
        firstMonth = cal.get(Calendar.MONTH);

        // draw separator
        drawTick(canvas, h, pl);
        float textVertPos = getPaddingTop() + primaryPaint.getTextSize() - textBottomPadding / 2;
        float lastX = -1;
        long lastP = 0;
        // The test checks the previous tick, so the loop still draws the first month start after
        // to. A span from January 1 to the end of December gives ticks on February 1 through the
        // next January 1, labelled January through December.
        for (int i = 0; lastP <= to; i++) {
            cal.add(Calendar.MONTH, 1);
            lastP = cal.getTimeInMillis();
            x = (lastP - from) * w / (0.00F + to - from);
            drawTick(canvas, h, x + pl);
            if (isHead()) {
                // Names the month that ends at this tick, counted from from's month and wrapped
                // past December.
                int monthIt = (i + firstMonth) % 12;
                String text = months[monthIt];
                float textWidth = primaryPaint.measureText(text);
                // Centers the label between the previous tick and this one; on the first pass
                // lastX is -1, so it is centered between the left edge and the first tick.
                float left = pl + x - (x - lastX) / 2 - textWidth / 2;
                canvas.drawRect(left, textVertPos - backgroundPaint.getTextSize(), left + backgroundPaint.measureText(text), textVertPos + 2, backgroundPaint);
                canvas.drawText(text, left, textVertPos, primaryPaint);
            }
            lastX = x;
        }
    }

    private void drawDailyTick(Canvas canvas, long from, long to, int pl, int w, int h) {
        float x;
        Calendar cal = workCal;
        int numV = (int) Math.round((1L + to - from) / (double) DAY_MS);
        // numV days give numV + 1 ticks, the last at the right edge, and only the first numV
        // columns get a label.
        float dayWidth = (w + 1.f) / numV;
        float textVertPos = getPaddingTop() + primaryPaint.getTextSize() - textBottomPadding / 2;
        for (int i = 0; i <= numV; i++) {
            x = i * dayWidth + pl;
            drawTick(canvas, h, x);
            if (i != numV && isHead()) {
                // Day mode has no case here, so spans of up to 15 days other than 7 show ticks
                // only.
                switch (periodMode) {
                    case PERIOD_MODE_WEEK: {
                        // Column i gets the i-th weekday after the configured first day whatever
                        // weekday from falls on, so labels match dates only when the span starts
                        // on that day.
                        String text = weekDays[i % 7];
                        float textWidth = primaryPaint.measureText(text);
                        canvas.drawRect(dayWidth / 2 + x - textWidth / 2, textVertPos - primaryPaint.getTextSize(),
                                primaryPaint.measureText(text) + (dayWidth / 2 + x - textWidth / 2),
                                textVertPos + 2, backgroundPaint);
                        canvas.drawText(text, dayWidth / 2 + x - textWidth / 2, textVertPos, primaryPaint);
                        break;
                    }
                    case PERIOD_MODE_MONTH: {
                        int monthDay = i + firstDayOfMonth;
                        cal.setTimeInMillis(from);
                        // Wraps past the length of from's month. Example: first day 25 in a 30-day
                        // month gives 25 through 30, then 1, 2 and so on.
                        if (cal.getActualMaximum(Calendar.DAY_OF_MONTH) < firstDayOfMonth + i) {
                            monthDay = firstDayOfMonth + i - cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                        }
                        // label only the first day, the 1st and every 5th day
                        if (i != 0 && monthDay % 5 != 0 && 1 != monthDay) {
                            break;
                        }
                        String text = monthDay + "";
                        float textWidth = primaryPaint.measureText(text);
                        canvas.drawRect(dayWidth / 2 + x - textWidth / 2, textVertPos - primaryPaint.getTextSize(),
                                primaryPaint.measureText(text) + (dayWidth / 2 + x - textWidth / 2), textVertPos,
                                backgroundPaint);
                        canvas.drawText(text, dayWidth / 2 + x - textWidth / 2, textVertPos, primaryPaint);
                        break;
                    }
                }
            }
        }
    }

    private void drawTick(Canvas canvas, int h, float x) {
        if (isHead()) {
            // Head ticks start half a text height below the top padding, inside the label row.
            canvas.drawLine(x, getPaddingTop() + 0.5f * primaryPaint.getTextSize(), x, h, tickPaint);
        } else {
            canvas.drawLine(x, 0, x, h, tickPaint);
        }
    }

    private void drawNowTick(Canvas canvas, int h, float nowPoint) {
        // Apex of the now marker, just above the top padding; the triangle, text and line all hang
        // from it.
        float nowTriH = getPaddingTop() - textBottomPadding;
        // Three segments of four floats each for drawLines: apex to upper right, upper right to
        // upper left, and upper left back to the apex. Sides 30 degrees off vertical make an
        // equilateral triangle of side triangleSize that points down at now.
        float[] nowTriSides = {
                nowPoint, nowTriH,
                nowPoint + triangleSize * SIN30, nowTriH - triangleSize * COS30,
                nowPoint + triangleSize * SIN30, nowTriH - triangleSize * COS30,
                nowPoint - triangleSize * SIN30, nowTriH - triangleSize * COS30,
                nowPoint - triangleSize * SIN30, nowTriH - triangleSize * COS30,
                nowPoint, nowTriH};
        canvas.drawLines(nowTriSides, primaryPaint);
        // draw now line
        canvas.drawLine(nowPoint, nowTriH, nowPoint, h, primaryPaint);
        // add text "now"
        Rect boundRect = new Rect();
        primaryPaint.getTextBounds(nowText, 0, nowText.length(), boundRect);
        // Centered on now, with the baseline 2 px above a point triangleSize above the apex; the
        // triangle itself is only about 0.87 triangleSize tall.
        canvas.drawText(nowText, nowPoint - boundRect.width() / 2, nowTriH - triangleSize - 2, primaryPaint);
    }

    public void setBackgroundToWhite() {
        // setColor also sets alpha to 255, so label backdrops become opaque, and no redraw is
        // requested here.
        backgroundPaint.setColor(Color.WHITE);
    }

    public void setBackgroundToThemeDefault() {
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        int backgroundColor = ta.getColor(0, Color.WHITE);
        backgroundPaint.setColor(backgroundColor);
        // setColor took the theme color's alpha, so the translucency is set again afterwards.
        backgroundPaint.setAlpha(172);
        ta.recycle();
        invalidate();
    }

    public void setFirstDayOfWeek(int fdow) {
        firstDayOfWeek = fdow;
        // Names come from the default locale's symbols, while create uses the configuration
        // locale; no redraw is requested.
        String[] oldWeekDays = DateFormatSymbols.getInstance().getShortWeekdays();
        weekDays = new String[7];
        for (int i = 0; i < 7; i++) {
            weekDays[i] = oldWeekDays[(firstDayOfWeek + i - 1) % 7 + 1]; // 7 weekdays mapped to 0..6,
            // read from java style 1..7
        }
    }

    public int getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public String getNowText() {
        return nowText;
    }

    public void setNowText(String nowText) {
        this.nowText = nowText;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
        // The mode is recomputed on each set, so when both ends change, the second call decides
        // it.
        calculatePeriodMode();
    }

    public long getTo() {
        return to;
    }

    public void setTo(long to) {
        this.to = to;
        calculatePeriodMode();
    }

    public int getFirstDayOfMonth() {
        return firstDayOfMonth;
    }

    public void setFirstDayOfMonth(int firstDayOfMonth) {
        // Read only while drawing, so the change shows on the next draw.
        this.firstDayOfMonth = firstDayOfMonth;
    }

}
