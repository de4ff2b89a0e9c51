/*
 * Supplies rows for a picker of icons or icon colors, with each position mapped to an entry of a
 * resource array. After the base adapter fills the row, getView sets its image: in color mode the
 * color shape at that index, in icon mode the icon at that index drawn over the shape at
 * selectedColorIndex. The dropdown uses the same row view.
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

import com.dalvenia.money.R;

public class ColorIconAdapter extends ArrayAdapter<String>{
	@SuppressWarnings("unused")
	private final static String LOGTAG = ColorIconAdapter.class.getSimpleName();
	
	private static final int MODE_ICON = 1;
	private static final int MODE_COLOR = 2;
	
	private final Context context;
	/**
	 * Starts at 0, which matches neither mode constant, so getView behaves as icon mode until
	 * toColorMode is called.
	 */
	private int mode;
	
	/**
	 * Index into icon_color_shapes used as the background of every icon in icon mode.
	 */
	private int selectedColorIndex = 0;
	
	public ColorIconAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		this.context = context;
	}
	
	/**
	 * Returns this so the mode can be chosen in the same expression that creates the adapter.
	 */
	public ColorIconAdapter toColorMode() {
		mode = MODE_COLOR;
		return this;
	}
	
	public ColorIconAdapter toIconMode() {
		mode = MODE_ICON;
		return this;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		
		ImageView image = (ImageView) view.findViewById(R.id.listitem_coloricon_icon);
		Resources res = context.getResources();
		
		TypedArray colors = res.obtainTypedArray(R.array.icon_color_shapes);
		if (MODE_COLOR == mode) {
			// In color mode both the image and the background come from the same color shape entry
			// at this position.
			Drawable drawable = colors.getDrawable(position);
			int resid = colors.getResourceId(position, R.drawable.shape_round_grey);
			
			image.setBackgroundResource(resid);			
			image.setImageDrawable(drawable);
			
		} else {
			
			TypedArray icons = res.obtainTypedArray(R.array.icons);
			
			Drawable drawable = icons.getDrawable(position);			
			image.setImageDrawable(drawable);
			// Falls back to the grey shape when selectedColorIndex has no resource.
			image.setBackgroundResource(colors.getResourceId(
					selectedColorIndex, R.drawable.shape_round_grey));
			
			icons.recycle();
		}
		colors.recycle();		
		return view;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The dropdown list shows the same image rows that getView builds.
		return getView(position, convertView, parent);
	}
	
	public int getSelectedColorIndex() {
		return selectedColorIndex;
	}

	public void setSelectedColorIndex(int selectedColorIndex) {
		this.selectedColorIndex = selectedColorIndex;
	}
}
