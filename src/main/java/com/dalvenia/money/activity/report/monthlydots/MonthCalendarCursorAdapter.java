/*
 * Binds cursor rows, one per month, to a 7-column grid of day cells that forms a calendar. Each
 * row holds a year, a zero-based month and a serialized MonthData blob. bindView deserializes the
 * blob and works out on which column the month starts, relative to firstDayOfWeek. It then fills
 * the cells with each day's income and expense. The shared Calendar field is reset and reused on
 * every bind, so binds must run on one thread. Tapping a day opens the transaction list filtered
 * to that day.
 */
package com.dalvenia.money.activity.report.monthlydots;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridLayout;
import android.widget.TextView;

import com.dalvenia.money.R;
import com.dalvenia.money.TransactionListViewActivity;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.utils.WatchUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class MonthCalendarCursorAdapter extends CursorAdapter {

	public static final String KEY_YEAR = "year";
	public static final String KEY_MONTH = "month";
	public static final String KEY_DATA = "data";

	private static final String LOGTAG = MonthCalendarCursorAdapter.class.getSimpleName();

	private String[] months;
	private Context context;
	/**
	 * Reused across binds instead of creating a Calendar per row; its state is overwritten at the
	 * start of each bindView.
	 */
	private Calendar cal;

	private int width;
	/**
	 * bindView builds a weekday order only for SUNDAY, MONDAY or SATURDAY.
	 */
	private int firstDayOfWeek = Calendar.SUNDAY;

	/**
	 * Caches a recycled row's month label and day cells, and records which year and month the row
	 * currently shows.
	 */
	public static class ViewHolder {
		private TextView monthNameView;
		private List<CalendarItemView> calendarItemViews;

		private int year;
		private int month;

		public int getYear() {
			return year;
		}

		public int getMonth() {
			return month;
		}

	}

	public MonthCalendarCursorAdapter( Context context, Cursor c, int width ) {
		super( context, c, true );

		this.context = context;
		this.width = width;
		cal = Calendar.getInstance( context.getResources().getConfiguration().locale );
		cal.setTimeInMillis( 0 );
		DateFormatSymbols symbols = DateFormatSymbols.getInstance( context.getResources().getConfiguration().locale );
		months = symbols.getMonths();
	}

	@SuppressLint("InflateParams")
    @Override
	public View newView( Context context, Cursor cursor, ViewGroup parent ) {
		final View view = LayoutInflater.from( context ).inflate( R.layout.listitem_calendarmonth, null );

		GridLayout grid = (GridLayout) view.findViewById( R.id.listitem_calendarmonth_monthgrid );
		TextView monthName = (TextView) view.findViewById( R.id.listitem_calendarmonth_monthname );

		grid.setUseDefaultMargins( false );
		grid.setAlignmentMode( GridLayout.ALIGN_BOUNDS );
		grid.setRowOrderPreserved( false );
		int columnCount = 7;
		grid.setColumnCount( columnCount );

		// Cells are square at a seventh of the given width; 700 px gives 100 px cells.
		final int itemWidth = width / columnCount;

		List<CalendarItemView> calendarItemViews = new ArrayList<CalendarItemView>();

		// 37 cells cover the longest case: a 31-day month starting in the last column needs 6
		// leading blanks plus 31 days.
		for ( int y = 0; y < 37; y++ ) {
			CalendarItemView v = new CalendarItemView( context );

			calendarItemViews.add( v );
			// The size goes both to the grid and to setWidth, because the cell's own onMeasure and
			// circle sizing read the stored width.
			grid.addView( v, itemWidth, itemWidth );
			v.setWidth( itemWidth );
		}

		ViewHolder holder = new ViewHolder();
		holder.calendarItemViews = calendarItemViews;
		holder.monthNameView = monthName;

		view.setTag( holder );

		return view;
	}

	@Override
	public void bindView( View view, Context context, Cursor cursor ) {

		int year = cursor.getInt( cursor.getColumnIndex( KEY_YEAR ) );
		int month = cursor.getInt( cursor.getColumnIndex( KEY_MONTH ) );
		// The blob must hold a Java-serialized MonthData; if reading fails, monthData stays null
		// and every cell ends up hidden.
		byte[] data = cursor.getBlob( cursor.getColumnIndex( KEY_DATA ) );

		ByteArrayInputStream bis = new ByteArrayInputStream( data );
		MonthData monthData = null;

		try {
			ObjectInputStream oos = new ObjectInputStream( bis );
			monthData = (MonthData) oos.readObject();

		}
		catch ( StreamCorruptedException e ) {
			e.printStackTrace();
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}
		catch ( ClassNotFoundException e ) {
			e.printStackTrace();
		}

		Log.i( LOGTAG, "" + monthData );

		// Resetting to the epoch first clears fields left by the previous bind before the year,
		// month and day 1 are set.
		cal.setTimeInMillis( 0 );
		cal.set( Calendar.YEAR, year );
		cal.set( Calendar.MONTH, month );
		cal.set( Calendar.DAY_OF_MONTH, 1 );
		int monthLength = cal.getActualMaximum( Calendar.DAY_OF_MONTH );
		int firstDayOfMonth = cal.get( Calendar.DAY_OF_WEEK );

		// TODO: this is probably costly - pre-load 4 arrays somewhere...

		Integer[] calDaysArrSat = new Integer[] { Calendar.SATURDAY, Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY };
		Integer[] calDaysArrSun = new Integer[] { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY };
		Integer[] calDaysArrMon = new Integer[] { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };

		List<Integer> calWeekDays = new ArrayList<Integer>();

		// Picks the weekday order of the grid columns. The position of the month's first weekday
		// in that order is the number of blank cells before day 1; a month starting on a Wednesday
		// with Monday first gives an offset of 2.
		switch ( firstDayOfWeek ) {
		case Calendar.SUNDAY:
			calWeekDays.addAll( Arrays.asList( calDaysArrSun ) );
			break;
		case Calendar.MONDAY:
			calWeekDays.addAll( Arrays.asList( calDaysArrMon ) );
			break;
		case Calendar.SATURDAY:
			calWeekDays.addAll( Arrays.asList( calDaysArrSat ) );
			break;
		}

		// calculate the offset:
		int offset = calWeekDays.indexOf( firstDayOfMonth );

		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		// months is zero-based like Calendar.MONTH, so month indexes it directly.
		viewHolder.monthNameView.setText( year + " / " + months[month] );

		viewHolder.year = year;
		viewHolder.month = month;

		WatchUtils.resetDay( cal );

		for ( int i = 0; i < viewHolder.calendarItemViews.size(); i++ ) {
			CalendarItemView item = viewHolder.calendarItemViews.get( i );
			// With an offset of 2, cell 2 shows day 1 and cell 32 shows day 31.
			int day = i - offset + 1;
			// Leading blanks stay INVISIBLE and keep their grid space, so day 1 lands in the right
			// column; cells past the last day are set GONE instead.
			if ( offset > i ) {
				item.setInvisible( true );
				item.updateViews();
			}
			else if ( day <= monthLength && monthData != null ) {
				// Midnight of that day; this timestamp later bounds the click filter.
				cal.set( year, month, day, 0, 0 );
				item.setupAsRegularDay();
				if ( cal.get( Calendar.DAY_OF_WEEK ) == Calendar.SATURDAY || cal.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY ) {
					item.setupAsWeekend();
				}
				// This compares the cell's local date with the current local date.
				Calendar now = Calendar.getInstance( cal.getTimeZone() );
				if ( cal.get( Calendar.YEAR ) == now.get( Calendar.YEAR ) && cal.get( Calendar.DAY_OF_YEAR ) == now.get( Calendar.DAY_OF_YEAR ) ) {
					item.setupAsToday();
				}
				item.setTime( cal.getTimeInMillis() );
				item.setInvisible( false );
				item.setDay( day );
				item.setIncome( monthData.getIncomesByDay( day ) );
				item.setExpense( monthData.getExpenseByDay( day ) );
				// Both maxima are set to the larger of the month's highest daily income and
				// highest daily expense, so the income and expense circles share one scale across
				// the month.
				item.setMaxIncome( monthData.getMax() );
				item.setMaxExpense( monthData.getMax() );
				Log.i( LOGTAG, "updated: " + year + "/" + month + "/" + day + ": income:" + monthData.getIncomesByDay( day ) + " expense:" + monthData.getExpenseByDay( day ) );
				item.updateViews();
			}
			else {
				item.setInvisible( true );
				item.setVisibility( GridLayout.GONE );
			}

			// click on day:
			item.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {
					CalendarItemView item = (CalendarItemView) v;

					long from = item.getTime();
					// 86400000 ms is 24 hours, so the filter runs from the stored midnight to the
					// millisecond before the same time on the next day.
					long to = item.getTime() + 86400000L - 1;
					Intent i = new Intent( MonthCalendarCursorAdapter.this.context, TransactionListViewActivity.class );
					i.putExtra( "FILTER_TIME_FROM", from );
					i.putExtra( "FILTER_TIME_TO", to );
					i.putExtra( "TRANSACTION_GROUPING", WatchBase.MONTH );
					i.putExtra( "ARG_DISABLE_CALENDAR_NAVIGATION", true );
					MonthCalendarCursorAdapter.this.context.startActivity( i );
				}
			} );
		}
	}

	public int getFirstDayOfWeek() {
		return firstDayOfWeek;
	}

	/**
	 * Takes effect on the next bindView.
	 */
	public void setFirstDayOfWeek( int firstDayOfWeek ) {
		this.firstDayOfWeek = firstDayOfWeek;
	}

}
