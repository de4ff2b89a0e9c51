/*
 * Binds budget-watch rows from a cursor into list item views, and groups consecutive rows with the
 * same base under a section header. newView inflates a row and caches its child views in a holder.
 * bindView rebuilds a Watch from the current cursor row, decides whether the row starts a section,
 * then fills the text, time scale, icon, save-state colors and the spent-versus-elapsed progress
 * bar. Two per-row caches, the section state array and the id list, are sized to the cursor's row
 * count and rebuilt whenever the cursor is replaced or the data set changes. bindView fills both
 * caches as rows are bound, and getItemId reads ids from them.
 */
package com.dalvenia.money.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.entity.WatchSavingState;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.ui.SimpleProgressBar;
import com.dalvenia.money.ui.TimeScale;
import com.dalvenia.money.utils.WatchSavingCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BudgetWatchCursorAdapter extends CursorAdapter {

	private static final String LOGTAG = BudgetWatchCursorAdapter.class.getSimpleName();

	/**
	 * Cached section decision per row; 0 means not yet computed, so every row of a freshly
	 * allocated array starts as unknown.
	 */
	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_SECTIONED_CELL = 1;
	private static final int STATE_REGULAR_CELL = 2;

	/**
	 * One entry per cursor row, indexed by cursor position; bindView writes the state the first
	 * time a row is bound and reuses it afterwards.
	 */
	private int[] mCellStates;
	/**
	 * Row ids by cursor position, -1 until bindView has bound that row; getItemId returns these
	 * values rather than reading the cursor.
	 */
	private List<Integer> ids; 
	private final boolean labelsEnabled;

	public BudgetWatchCursorAdapter(Context context, Cursor c) {
		super(context, c);

		labelsEnabled = true;

		// With a null cursor the caches stay null, so binding has to wait until changeCursor
		// supplies a cursor.
		if (c != null) {
			mCellStates = new int[c.getCount()];
			ids = new ArrayList<Integer>(Collections.nCopies(c.getCount(), -1));
			Collections.fill(ids, -1);
		} 
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);

		// The caches are resized to the new row count, which discards decisions made for the old
		// cursor's rows.
		if (cursor != null) {
			mCellStates = new int[cursor.getCount()];
			ids = new ArrayList<Integer>(Collections.nCopies(cursor.getCount(), -1));
		}
	}

	@Override
	public void notifyDataSetChanged() {
		Cursor cursor = getCursor();
		if (cursor != null) {
			// A requeried cursor can change rows without changeCursor, so the caches follow it here.
			mCellStates = new int[cursor.getCount()];
			ids = new ArrayList<Integer>(Collections.nCopies(cursor.getCount(), -1));
		}
		super.notifyDataSetChanged();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		boolean isSectionHead = false;

		WatchListItemFragmentViewHolder holder = (WatchListItemFragmentViewHolder)view.getTag();

		int position = cursor.getPosition();
		// Records the row id so getItemId can answer for this position without moving the cursor.
		ids.set(position, cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));

        if (holder.watch == null) {
            holder.watch = new Watch();
        }
        // The Watch is built from the cursor's current row, so the cursor must still sit at this
        // position here.
        holder.watch = MoneyContentProvider.WatchBuilder.build(cursor);
		// A cached state skips the backward cursor move; only an unknown row compares its base
		// with the row above.
		switch (mCellStates[position]) {
		case STATE_SECTIONED_CELL:
			isSectionHead = true;
			break;
		case STATE_REGULAR_CELL:
			isSectionHead = false;
			break;
		case STATE_UNKNOWN:
		default:			
			if (position == 0) {
				// the first cell is always a section head
				isSectionHead = true;
			} else {
				// move backward to check last cell's category.
				cursor.moveToPosition(position - 1);

				// check last category
                WatchBase prevWatchBase = WatchBase.valueOf(cursor.getInt(cursor.getColumnIndex("wbase")));
				// A row starts a new section when its base differs from the row above, e.g. bases
				// A, A, B mark positions 0 and 2 as heads. The previous base is read from the raw
				// "wbase" column, so the cursor must contain that column.
				if (!holder.watch.getBase().equals(prevWatchBase)) {
					isSectionHead = true;
				}
				// restore the cursor
				cursor.moveToPosition(position);
			}
			// Because the decision is cached, any change of rows must reset mCellStates, which
			// changeCursor and notifyDataSetChanged do.
			mCellStates[position] = (isSectionHead ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL);
		}

		if (isSectionHead) {
			// The base's type indexes the watch_edit_bases string array, so every type value must
			// be a valid index there.
			holder.separator.setText(context.getResources().getStringArray(R.array.watch_edit_bases)[holder.watch.getBase().getType()]);
			holder.separator.setVisibility(View.VISIBLE);
		} else {
			holder.separator.setVisibility(View.GONE);
		}
		
		Long[] fromToMs = {holder.watch.getFrom().getTime(), holder.watch.getTo().getTime()};
		// Spent share of the limit in percent, e.g. 600 spent of a 1000 limit gives 60.
		double valuePercent = holder.watch.getCurrentAmount() / holder.watch.getLimit() * 100.0f;
		// Elapsed share of the from-to period in percent, measured to now; it is below 0 before
		// the period starts and above 100 after it ends.
		double timePercent = (System.currentTimeMillis() * 1.0 - fromToMs[0]) / (fromToMs[1] - fromToMs[0]) * 100.0;
		holder.nameView.setText(holder.watch.getName());
		holder.valueView.setText(StringUtils.format(holder.watch.getCurrentAmount()));
		holder.percentageView.setText(String.format("%2.1f%%", valuePercent));
		holder.statusView.setText("status not available");
		holder.idView.setText(Integer.toString(holder.watch.getId()));

        holder.timeScale.setFrom(holder.watch.getFrom().getTime());
        holder.timeScale.setTo(holder.watch.getTo().getTime());
        holder.timeScale.setHead(isSectionHead);
        holder.timeScale.invalidate();

        // setupIcon sets the icon and its color background; the save-state shape set just below
        // replaces that background, so the visible background follows the save state.
        setupIcon(context, holder);
        // The state's type is the index into three parallel resource arrays below: shapes, short
        // names and progress colors.
        WatchSavingState state = WatchSavingCalculator.calculateSaveState(context, holder.watch, System.currentTimeMillis());

        TypedArray iconsColors = context.getResources().obtainTypedArray(R.array.watch_savestate_shapes);
        // Falls back to the grey shape when the array holds no resource at that index.
        int backgroundResId = iconsColors.getResourceId(state.getType(), R.drawable.shape_round_grey);
        holder.iconImage.setBackgroundResource(backgroundResId);
        iconsColors.recycle();

        String[] stateNames = context.getResources().getStringArray(R.array.watch_savestate_shortnames);
		holder.statusView.setText(stateNames[state.getType()]);

		TypedArray progressColors = context.getResources().obtainTypedArray(R.array.watch_savestate_colors);
		int color = progressColors.getColor(state.getType(), context.getResources().getColor(R.color.grey));
		progressColors.recycle();

        // Only states other than on-track and no-data show an amount: the share of the limit by
        // which spending runs ahead of elapsed time, e.g. 60% spent at 40% elapsed on a 1000 limit
        // gives 200.
        if (!state.equals(WatchSavingState.ON_TRACK) && !state.equals(WatchSavingState.NO_DATA)) {
            double overspending = (valuePercent - timePercent) / 100.0 * holder.watch.getLimit();

            // Keeps two significant digits: for 1234.5, log10 is about 3.09, its floor minus one
            // is 2, so the step is 100 and the amount becomes 1200. For -1234.5 the floor gives
            // -13 steps, so the saving shown is 1300.
            double powerOfTen = Math.pow(10, Math.floor(Math.log10(Math.abs(overspending)) - 1));
            double truncOverspending = Math.floor(overspending / powerOfTen) * powerOfTen;

            String overspendingText;
            // A positive amount means spending runs ahead of time and uses the overspend text;
            // otherwise the sign is flipped for the saving text.
            if (overspending > 0) {
                overspendingText = context.getResources().getString(R.string.watch_list_overspend,
                        StringUtils.format(truncOverspending));
            } else {
                overspendingText = context.getResources().getString(R.string.watch_list_saving,
                        StringUtils.format(-truncOverspending));
            }
            holder.overspendingText.setText(overspendingText);
        } else {
            holder.overspendingText.setText("");
        }

        // Both bars use a 0 to 100 scale: primary is the spent percent in the save-state color,
        // secondary is the elapsed time percent.
        holder.progressBar.setPrimaryProgress(valuePercent);
        holder.progressBar.setPrimaryMax(100.0);
        holder.progressBar.setSecondaryProgress(timePercent);
        holder.progressBar.setSecondaryMax(100.0);
        holder.progressBar.setPrimaryColor(color);
        holder.progressBar.invalidate();
	}

    /**
     * Loads the watch's icon by its index in the icons array and its color shape by its index in
     * icon_color_shapes, falling back to grey; both typed arrays are recycled after use.
     */
    private void setupIcon(Context context, WatchListItemFragmentViewHolder holder) {
        TypedArray icons = context.getResources().obtainTypedArray(R.array.icons);
        Drawable d = icons.getDrawable(holder.watch.getIcon());
        holder.iconImage.setImageDrawable(d);

        TypedArray iconsColors = context.getResources().obtainTypedArray(R.array.icon_color_shapes);
        int resid = iconsColors.getResourceId(holder.watch.getIconColor(), R.drawable.shape_round_grey);
        holder.iconImage.setBackgroundResource(resid);

        icons.recycle();
        iconsColors.recycle();
    }

    @Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Passing false uses the parent only for layout parameters and leaves attaching the view
		// to the list.
		View v = LayoutInflater.from(context).inflate(R.layout.listitem_budgetwatch, parent, false);

        /* set view holder */

		WatchListItemFragmentViewHolder holder = new WatchListItemFragmentViewHolder();
		holder.idView = (TextView)v.findViewById(R.id.budgetwatch_listitem_id);
		holder.separator = (TextView)v.findViewById(R.id.budgetwatch_listitem_separator);
		holder.nameView = (TextView)v.findViewById(R.id.budgetwatch_listitem_name);
		holder.valueView = (TextView)v.findViewById(R.id.budgetwatch_listitem_value);
		holder.percentageView = (TextView)v.findViewById(R.id.budgetwatch_listitem_percentage);
		holder.statusView = (TextView)v.findViewById(R.id.budgetwatch_listitem_status);
        holder.iconImage = (ImageView)v.findViewById(R.id.budgetwatch_listitem_icon);

        holder.timeScale = (TimeScale)v.findViewById(R.id.budgetwatch_listitem_timescale);
        // The now label is set once per inflated view, since it does not depend on the row.
        holder.timeScale.setNowText(context.getString(R.string.watch_list_now));

        holder.overspendingText = (TextView)v.findViewById(R.id.budgetwatch_listitem_overspending);

        holder.progressBar = (SimpleProgressBar)v.findViewById(R.id.budgetwatch_listitem_progressbar);

		// bindView reads this holder back through getTag, so every view it receives must come from
		// newView.
		v.setTag(holder);

		return v;
	}

    @Override
    public long getItemId(int position) {
        // Returns the id cached by bindView, so a position not yet bound returns -1.
        return ids.get(position);
    }

    /**
     * Holds a row's child views and the Watch last bound into it; watch is replaced on every bind.
     */
    private static class WatchListItemFragmentViewHolder {
        TextView idView;
        TextView separator;

		TextView nameView;
		TextView valueView;
		TextView percentageView;
		TextView statusView;
        TextView overspendingText;

		ImageView iconImage;
        TimeScale timeScale;
        SimpleProgressBar progressBar;

        Watch watch;
    }
}
