/*
 * A single day cell of a month calendar that sizes two circles to the day's income and expense,
 * relative to a maximum. It inflates a layout with a day number, two circles and two value labels.
 * The owner sets the width with setWidth and fills the day, amounts, maxima and flags through
 * setters. updateViews then applies them; the setters alone change nothing on screen. onMeasure
 * gives the cell the size it is offered and adds a small padding.
 */
package com.dalvenia.money.activity.report.monthlydots;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;

public class CalendarItemView extends FrameLayout {
	private static final String LOGTAG = CalendarItemView.class.getSimpleName();

	/**
	 * Shared by every cell; loaded from resources on the first updateViews call and reused
	 * afterwards.
	 */
	private static String[] shortformatPostfixes = null;

	private View rootView;

	private TextView dayView;
	private TextView center;
	private ImageView incomeCircle;
	private ImageView expenseCircle;
	private TextView expenseView;
	private TextView incomeView;

	private int width;
	private int height;

	private int day;
	private int weekDay;
	private double income;
	private double expense;
	private boolean invisible;
	private double maxIncome;
	private double maxExpense;
	private long time;

	public CalendarItemView( Context context ) {
		super( context );
		initView( context );
	}

	public CalendarItemView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		initView( context );
	}

	public CalendarItemView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		initView( context );
	}

	@SuppressLint("InflateParams")
    private void initView( Context context ) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		// Inflated without a parent and added as the only child, so this FrameLayout wraps the
		// whole day layout.
		View itemView = inflater.inflate( R.layout.listitem_calendarday, null );
		addView( itemView );

		rootView = findViewById( R.id.calendarday_root );

		dayView = (TextView) findViewById( R.id.calendarday_day );
		center = (TextView) findViewById( R.id.calendarday_center );
		incomeCircle = (ImageView) findViewById( R.id.calendarday_income );
		expenseCircle = (ImageView) findViewById( R.id.calendarday_expense );
		incomeView = (TextView) findViewById( R.id.calendarday_value_income );
		expenseView = (TextView) findViewById( R.id.calendarday_value_expense );

	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

		int parentWidth = MeasureSpec.getSize( widthMeasureSpec );
		int parentHeight = MeasureSpec.getSize( heightMeasureSpec );

		this.setMeasuredDimension( parentWidth, parentHeight );

		super.onMeasure( widthMeasureSpec, heightMeasureSpec );

		// The stored width and height are replaced by the measured size only once width is
		// non-zero, which setWidth ensures for cells built by the calendar adapter.
		if ( width != 0 ) {
			this.width = parentWidth + 0;
			this.height = parentHeight + 0;
		}

		// The cast requires the cell to sit inside a GridLayout; any other parent throws
		// ClassCastException.
		GridLayout.LayoutParams params = (GridLayout.LayoutParams) this.getLayoutParams();

		float dpiDensity = getResources().getDisplayMetrics().density;

		// A 2 dp padding on all four sides, for example 6 pixels at density 3.0.
		int margin = Math.round( 2 * dpiDensity );
		this.setPadding( margin, margin, margin, margin );

		params.width = this.width;
		params.height = this.height;

		// Writing the stored size back to the layout params keeps the grid cell at that width and
		// height.
		this.setLayoutParams( params );

	}

	/**
	 * Applies the current field values to the child views, so it has to be called after the
	 * setters.
	 */
	public void updateViews() {

		if ( isInvisible() ) {
			setVisibility( INVISIBLE );
		}
		else {
			setVisibility( VISIBLE );
		}

		final float DPI_DENSITY = getResources().getDisplayMetrics().density;
		final float MIN_SIZE = 3 * DPI_DENSITY;
		final float PADDING = 20 * DPI_DENSITY;
		dayView.setText( "" + getDay() );
		center.setText( "" );

		RelativeLayout.LayoutParams iParms = (RelativeLayout.LayoutParams) incomeCircle.getLayoutParams();
		// Space left for a circle after reserving the 3 dp minimum and the 20 dp padding; at
		// density 2 and width 100 px this is 100 - 46 = 54 px.
		int actualWidth = (int) ( this.width - ( MIN_SIZE + PADDING ) );
		// A zero amount hides the circle by giving it no size, rather than the minimum size.
		if ( this.income == 0 ) {
			iParms.width = 0;
			iParms.height = 0;
		}
		else {
			// The diameter grows linearly with income over the maximum. Income 50 of a maximum of
			// 100 at that width gives round(0.5 * 54 + 6) = 33 px, so any positive amount shows at
			// least the minimum size.
			iParms.width = (int) Math.round( ( ( this.income / this.maxIncome ) * actualWidth + MIN_SIZE ) );
			iParms.height = (int) Math.round( ( ( this.income / this.maxIncome ) * actualWidth + MIN_SIZE ) );
		}
		incomeCircle.setLayoutParams( iParms );

		RelativeLayout.LayoutParams eParms = (RelativeLayout.LayoutParams) expenseCircle.getLayoutParams();
		if ( this.expense == 0 ) {
			eParms.width = 0;
			eParms.height = 0;
		}
		else {
			// The expense circle uses the same formula against maxExpense.
			eParms.width = (int) Math.round( ( ( this.expense / this.maxExpense ) * actualWidth + MIN_SIZE ) );
			eParms.height = (int) Math.round( ( ( this.expense / this.maxExpense ) * actualWidth + MIN_SIZE ) );
		}
		expenseCircle.setLayoutParams( eParms );

		// load labels
		if ( shortformatPostfixes == null ) {
			shortformatPostfixes = getContext().getResources().getStringArray( R.array.value_postfixes );
		}
		// Both labels are formatted by StringUtils.formatShort with the shared postfix array.
		expenseView.setText( StringUtils.formatShort( shortformatPostfixes, this.expense, true ) );
		incomeView.setText( StringUtils.formatShort( shortformatPostfixes, this.income, true ) );

		Log.i( LOGTAG, "width: " + width + "  dpi: " + DPI_DENSITY );

	}

	/**
	 * Each of the three background setters replaces the color, so the last one called wins; the
	 * calendar adapter calls setupAsRegularDay first and may overwrite it with the weekend or
	 * today color.
	 */
	public void setupAsWeekend() {
		rootView.setBackgroundColor( 0x11000000 );
	}

	public void setupAsToday() {
		rootView.setBackgroundColor( 0x44607D8B );
	}

	public void setupAsRegularDay() {
		rootView.setBackgroundColor( 0x07000000 );
	}

	/**
	 * The stored width drives both the layout params in onMeasure and the circle scaling in
	 * updateViews.
	 */
	public void setWidth( int width ) {
		this.width = width;
	}

	/*------------------------------------------------------------------------------------
	 * GETTERS and SETTERS
	 ------------------------------------------------------------------------------------*/

	public int getDay() {
		return day;
	}

	public void setDay( int day ) {
		this.day = day;
	}

	public int getWeekDay() {
		return weekDay;
	}

	public void setWeekDay( int weekDay ) {
		this.weekDay = weekDay;
	}

	public double getIncome() {
		return income;
	}

	public void setIncome( double income ) {
		this.income = income;
	}

	public double getExpense() {
		return expense;
	}

	public void setExpense( double expense ) {
		this.expense = expense;
	}

	public boolean isInvisible() {
		return invisible;
	}

	/**
	 * Read by updateViews to choose between INVISIBLE and VISIBLE.
	 */
	public void setInvisible( boolean flag ) {
		invisible = flag;
	}

	public double getMaxIncome() {
		return maxIncome;
	}

	public void setMaxIncome( double maxIncome ) {
		this.maxIncome = maxIncome;
	}

	public double getMaxExpense() {
		return maxExpense;
	}

	public void setMaxExpense( double maxExpense ) {
		this.maxExpense = maxExpense;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Start of the day in milliseconds; the calendar adapter's click handler reads it to build a
	 * one-day time filter.
	 */
	public void setTime( long time ) {
		this.time = time;
	}
}
