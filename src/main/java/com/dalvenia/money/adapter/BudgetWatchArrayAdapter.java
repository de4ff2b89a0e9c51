/*
 * Renders each budget watch as a row with its name, spent amount, percentage, a time scale and a
 * two-part progress bar. getView computes how much of the limit is used and how much of the period
 * has passed. It asks WatchSavingCalculator for a saving state at the current time. That state
 * picks the icon background, the bar color and the indicator glyph.
 */
package com.dalvenia.money.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchSavingState;
import com.dalvenia.money.ui.SimpleProgressBar;
import com.dalvenia.money.ui.TimeScale;
import com.dalvenia.money.utils.WatchSavingCalculator;
import com.dalvenia.money.utils.WatchUtils;
import com.fontawesome.TextAwesome;

public class BudgetWatchArrayAdapter extends ArrayAdapter<Watch> {

	private static final String LOGTAG = BudgetWatchArrayAdapter.class.getSimpleName();
	private final Context context;
	private Transaction transaction;

	public BudgetWatchArrayAdapter(final Context context, final int resource,
		final int textViewResourceId, final Transaction transaction) {
		super(context, resource, textViewResourceId);
		this.context = context;
		this.transaction = transaction;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		final Watch watch = (Watch) getItem(position);

		// ArrayAdapter inflates the resource layout and fills the given text view. The rest of the
		// row is then styled here.
		final View v = super.getView(position, convertView, parent);
		final TextView id=(TextView) v.findViewById(R.id.budgetwatch_listitem_id);
		final TextView separator=  (TextView) v.findViewById(R.id.budgetwatch_listitem_separator);
		final TextView nameView=  (TextView) v.findViewById(R.id.budgetwatch_listitem_name);
		final TextView value=  (TextView) v.findViewById(R.id.budgetwatch_listitem_value);
		final TextView percentage=(TextView) v.findViewById(R.id.budgetwatch_listitem_percentage);
		final TextView status=(TextView) v.findViewById(R.id.budgetwatch_listitem_status);
		final ImageView image=  (ImageView) v.findViewById(R.id.budgetwatch_listitem_icon);
		final TimeScale timescale=(TimeScale) v.findViewById(R.id.budgetwatch_listitem_timescale);

		timescale.setNowText(context.getString(R.string.watch_list_now));
		timescale.setBackgroundToThemeDefault();

		// Reads the theme's background color, or white if the theme has none. The labels are drawn
		// on it so they stay readable over the time scale.
		final TypedArray a = context.getTheme().obtainStyledAttributes(
			   new int[]{android.R.attr.colorBackground});
		final int backgroundColor = a.getColor(0, Color.WHITE);
		a.recycle();
		nameView.setBackgroundColor(backgroundColor);
		// Alpha 170 of 255 leaves each label background about two thirds opaque.
		nameView.getBackground().setAlpha(170);
		value.setBackgroundColor(backgroundColor);
		value.getBackground().setAlpha(170);
		percentage.setBackgroundColor(backgroundColor);
		percentage.getBackground().setAlpha(170);
		status.setBackgroundColor(backgroundColor);
		status.getBackground().setAlpha(170);

		v.findViewById(R.id.budgetwatch_listitem_overspending).setVisibility(View.GONE);

		final SimpleProgressBar bar=(SimpleProgressBar) v.findViewById(R.id.budgetwatch_listitem_progressbar);

		final TextAwesome indicator = (TextAwesome) v.findViewById(R.id.budgetwatch_listitem_indicator);

		// Element 0 is the start and element 1 the end of the watch's current period, in epoch
		// milliseconds.
		final Long[] fromToMs = WatchUtils.calculateFirstLastMs(context, watch);

		// For example, current amount 150 against a limit of 200 gives 75.0.
		final double valuePercent = watch.getCurrentAmount() / watch.getLimit() * 100.0f;
		// The share of the period already passed. For example, a period from 0 to 1000 ms with now
		// at 250 gives 25.0. The value is not clamped, so it exceeds 100 after the period ends.
		final double timePercent = (System.currentTimeMillis() * 1.0 - fromToMs[0]) / (fromToMs[1] - fromToMs[0]) * 100.0;

		separator.setText(context.getResources().getStringArray(R.array.watch_edit_bases)[watch.getBase().getType()]);
		// The base name goes into the separator, but the separator stays hidden in this list.
		separator.setVisibility(View.GONE);

		nameView.setText(watch.getName());
		value.setText(StringUtils.format(watch.getCurrentAmount()));
		percentage.setText(String.format("%2.1f%%", valuePercent));
		status.setText("status not available");

		timescale.setFrom(watch.getFrom().getTime());
		timescale.setTo(watch.getTo().getTime());
		timescale.setHead(false);
		timescale.invalidate();

		// The saving state drives the icon background, the bar color and the indicator, so all
		// three agree.
		final WatchSavingState state = WatchSavingCalculator.calculateSaveState(context, watch, System.currentTimeMillis());

		// setupIcon sets the icon-color shape as the background. The saving-state shape set just
		// after replaces it.
		setupIcon(context, image, watch);
		// the icon background reflects the saving state
		TypedArray iconsColors = context.getResources().obtainTypedArray(R.array.watch_savestate_shapes);
		// A state with no shape entry falls back to the round grey shape.
		int resid = iconsColors.getResourceId(state.getType(), R.drawable.shape_round_grey);
		image.setBackgroundResource(resid);
		iconsColors.recycle();

		String[] stateNames = context.getResources().getStringArray(R.array.watch_savestate_shortnames);
		status.setText(stateNames[state.getType()]);

		String[] baseNames = context.getResources().getStringArray(R.array.watch_edit_base_sort);
		status.setText(baseNames[watch.getBase().ordinal()]);
		percentage.setText(String.format("%2.1f%%", valuePercent));

		TypedArray colors = context.getResources().obtainTypedArray(R.array.watch_savestate_colors);
		int color = colors.getColor(state.getType(), context.getResources().getColor(R.color.grey));
		colors.recycle();

		// The primary bar shows spending and the secondary bar shows elapsed time, both out of
		// 100. Spending ahead of time is visible as the primary bar passing the secondary.
		bar.setPrimaryProgress(valuePercent);
		bar.setPrimaryMax(100);
		bar.setSecondaryProgress(timePercent);
		bar.setSecondaryMax(100);
		bar.setPrimaryColor(color);
		bar.invalidate();

		indicator.setVisibility(View.VISIBLE);

		// Check glyphs mark saving or on-track states and exclamation glyphs mark overspending.
		// Any other state leaves the indicator text and color as they were.
		switch (state) {
			case NO_DATA:
				indicator.setText(context.getResources().getString(R.string.fa_dot_circle_o));
				indicator.setTextColor(context.getResources().getColor(R.color.grey));
				break;
			case ON_SAVING:
				indicator.setText(context.getResources().getString(R.string.fa_check_circle));
				indicator.setTextColor(context.getResources().getColor(R.color.green));
				break;
			case ON_EXTRA_SAVING:
				indicator.setText(context.getResources().getString(R.string.fa_check_circle));
				indicator.setTextColor(context.getResources().getColor(R.color.green_darker));
				break;
			case ON_TRACK:
				indicator.setText(context.getResources().getString(R.string.fa_check_circle));
				indicator.setTextColor(context.getResources().getColor(R.color.blue));
				break;
			case ON_EXTRA_OVERSPEND:
				indicator.setText(context.getResources().getString(R.string.fa_exclamation_circle));
				indicator.setTextColor(context.getResources().getColor(R.color.red_darker));
				break;
			case ON_OVERSPEND:
				indicator.setText(context.getResources().getString(R.string.fa_exclamation_triangle));
				indicator.setTextColor(context.getResources().getColor(R.color.orange));
				break;
			default:
				break;
		}

		return v;
	}

	/**
	 * Sets the watch's icon drawable and its icon-color shape from the shared icon resource
	 * arrays, with the round grey shape as fallback.
	 */
	private void setupIcon(final Context activity, final ImageView image, final Watch watch) {
		TypedArray icons = activity.getResources().obtainTypedArray(R.array.icons);
		Drawable d = icons.getDrawable(watch.getIcon());
		image.setImageDrawable(d);
		TypedArray iconsColors = activity.getResources().obtainTypedArray(R.array.icon_color_shapes);
		int resid = iconsColors.getResourceId(watch.getIconColor(), R.drawable.shape_round_grey);
		image.setBackgroundResource(resid);
		icons.recycle();
		iconsColors.recycle();
	}

}
