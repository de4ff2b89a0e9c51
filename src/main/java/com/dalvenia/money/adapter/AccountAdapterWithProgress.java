/*
 * Lists Account objects, each with its name, current value, icon and a progress bar. The bar
 * scales every account against one shared maximum given to the constructor. getView lets
 * ArrayAdapter inflate the row and fill the name view, then overwrites the row's texts and styling
 * from the Account at that position.
 */
package com.dalvenia.money.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.ui.SimpleProgressBar;

public class AccountAdapterWithProgress extends ArrayAdapter<Account> {

	@SuppressWarnings("unused")
	private static final String LOGTAG = AccountAdapterWithProgress.class.getSimpleName();
	private final Context context;
	/**
	 * The shared upper bound for every row's progress bar, so the bars compare accounts with each
	 * other.
	 */
	private final double max;

	public AccountAdapterWithProgress(Context context, double max) {
		super(context, R.layout.listitem_account_with_progress, R.id.account_listitem_wp_name);
		this.context = context;
		this.max = max;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		Account item = getItem(position);

		ImageView image = (ImageView) v.findViewById(R.id.account_listitem_wp_icon);
		TextView name = (TextView) v.findViewById(R.id.account_listitem_wp_name);
		TextView value = (TextView) v.findViewById(R.id.account_listitem_wp_value);
		SimpleProgressBar progressBar = (SimpleProgressBar) v.findViewById(R.id.account_listitem_wp_progressbar);

		name.setText(item.getName());
		value.setText(StringUtils.format(item.getCurrentValue()));

		final TypedArray icons;
		final TypedArray iconShapes;
		final TypedArray iconColors;

		final Resources res = context.getResources();
		icons = res.obtainTypedArray(R.array.icons);
		iconShapes = res.obtainTypedArray(R.array.icon_color_shapes);
		iconColors = res.obtainTypedArray(R.array.icon_colors);

		// The account's icon and icon color are indexes into the icons, icon_color_shapes and
		// icon_colors resource arrays.
		Drawable drawable = icons.getDrawable(item.getIcon());
		image.setImageDrawable(drawable);
		// An icon color index with no shape falls back to the round grey shape. A missing color
		// falls back to grey.
		image.setBackgroundResource(iconShapes.getResourceId(item.getIconColor(), R.drawable.shape_round_grey));
		int color = iconColors.getColor(item.getIconColor(), res.getColor(R.color.grey));

		// The typed arrays are recycled only after every value has been read from them.
		icons.recycle();
		iconShapes.recycle();
		iconColors.recycle();

		// The maximum is rounded to an int, so 1234.6 becomes a maximum of 1235.
		progressBar.setPrimaryMax((int) Math.round(max));
		// The bar starts at relative position 0, so its fill runs from the left edge up to the
		// rounded current value.
		progressBar.setPrimaryProgress(Math.round(item.getCurrentValue()));
		progressBar.setPrimaryColor(color);
		progressBar.setPrimaryRelativePosition(0.0);

		progressBar.invalidate();

		return v;
	}

	@Override
	public long getItemId(int position) {
		Account item = getItem(position);
		// The id is narrowed with intValue and then widened to the long the adapter API returns.
		return item.getId().intValue();
	}

}
