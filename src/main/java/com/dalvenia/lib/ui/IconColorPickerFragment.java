/*
 * Shows a dialog grid of either coloured shapes (mode 2) or icons (mode 1), built from resource
 * arrays into an in-memory cursor, and reports the tapped cell to an IconColorListener. showPicker
 * hides the keyboard and sets the mode and listener before showing the dialog, because onCreate
 * dismisses a picker with no listener and onCreateDialog builds its rows from the mode. Text typed
 * in the search field filters the rows by name into a fresh cursor, which is swapped into
 * IconColorAdapter. The adapter stores each cell's icon and shape values in a ViewHolder tag, and
 * the click handler reads them back from there.
 */
package com.dalvenia.lib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenia.money.R;

public class IconColorPickerFragment extends DialogFragment {
	public IconColorListener listener;
	public int mode;
	public Activity activity;

	/** Used by the system to recreate the picker. */
	public IconColorPickerFragment() {
	}

	public IconColorPickerFragment(final Activity activity) {
		this.activity = activity;
	}
	/**
	 * A mode other than 1 or 2 is not rejected here; it fails later with an
	 * IllegalArgumentException when onCreateDialog builds the dialog.
	 */
	public static void showPicker(final Activity activity, final int mode, final IconColorListener listener) {
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);

		final IconColorPickerFragment picker = new IconColorPickerFragment(activity);
		picker.setMode(mode);
		picker.setListener(listener);
		picker.show(activity.getFragmentManager(), "iconColorPicker");
	}

	public void setMode(final int mode) {
		this.mode = mode;
	}
	public void setListener(final IconColorListener listener) {
		this.listener = listener;
	}


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept across a rotation, so the mode and the listener stay.
		setRetainInstance(true);
		if (listener == null) {
			// Restored after the process ended: nobody waits for a pick, so the picker closes.
			setShowsDialog(false);
			dismiss();
		}

		setStyle(STYLE_NORMAL, R.style.AppTheme);
	}

	@Override
	public void onDestroyView() {
		// A retained picker's dialog is closed by the rotation, but the picker stays.
		if (getDialog() != null) {
			// Clearing the dismiss message keeps the closing dialog from passing its dismissal on
			// to the fragment, which would otherwise remove the retained picker.
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * onSelected receives the cell's icon index and shape value, in that order: in shape mode the
	 * icon index is always 1, and in icon mode the shape is always 1.
	 */
	public static interface IconColorListener {
		void onSelected(int position, int shapeId);

		void onCancel();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Taken from the current host, because the field is unset when the picker was built by the
		// no-argument constructor.
		activity = getActivity();
		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_iconcolorpicker, null);

		final EditText searchField = (EditText) view.findViewById(R.id.dialog_iconColorPicker_searchfield);
		final GridView grid = (GridView) view.findViewById(R.id.dialog_iconColorPicker_grid);

		final String[] columns = new String[] {
				BaseColumns._ID,
				"icon",
				"color",
				"name"
		};

		// Each row holds _ID, icon index, shape value and display name; _ID repeats whichever
		// value varies per row, so ids stay distinct within a mode.
		final MatrixCursor matrixCursor = new MatrixCursor(columns);
		if (mode == 2) {
			final TypedArray ta = activity.getResources().obtainTypedArray(R.array.icon_color_shapes);
			int colorSize = ta.length();
			ta.recycle();

			final String[] colors = activity.getResources().getStringArray(R.array.icon_color_names);
			for (int i = 0; i < colorSize; i++) {
				// Shape rows take their name from icon_color_names by position, or "-" when that
				// list is shorter, e.g. 12 shapes and 10 names leave rows 10 and 11 named "-".
				matrixCursor.addRow(new Object[] { i, 1, i, i < colors.length ? colors[i] : "-" });
			}

			// shapes of the second set are indexed from 100 on
			final TypedArray taShapesV2 = activity.getResources().obtainTypedArray(R.array.icon_color_shapes_v2);
			int shapes2Size = taShapesV2.length();
			taShapesV2.recycle();
			for (int i = 0; i < shapes2Size; i++) {
				// The shape at i = 2 is stored as 102, and bindView subtracts 100 again, so this
				// split holds only while the first set has fewer than 100 entries. These rows are
				// all named "-", so a non-empty search finds them only when the text is contained
				// in "-".
				matrixCursor.addRow(new Object[] { i + 100, 1, i + 100, "-" });
			}

		} else if (mode == 1) {
			final TypedArray ta = activity.getResources().obtainTypedArray(R.array.icons);
			int iconSize = ta.length();
			ta.recycle();

			final String[] icons = activity.getResources().getStringArray(R.array.icon_names);
			for (int i = 0; i < iconSize; i++) {
				// Icon rows all use shape 1 of the first set as background and are named from
				// icon_names, or "-" past its end.
				matrixCursor.addRow(new Object[] { i, i, 1, i < icons.length ? icons[i] : "-" });
			}
		} else {
			throw new IllegalArgumentException("Mode is not defined: " + mode);
		}

		final IconColorAdapter iconAdapter = new IconColorAdapter(activity, matrixCursor);

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				MatrixCursor cr;
				// An empty query goes back to the full cursor built above.
				if (s.toString().isEmpty()) {
					cr = matrixCursor;
				} else {
					cr = new MatrixCursor(columns);

					// Every keystroke scans the full list from its first row rather than the
					// previous result, so deleting characters widens the match again.
					matrixCursor.moveToFirst();
					int colId = matrixCursor.getColumnIndex(BaseColumns._ID);
					int colIcon = matrixCursor.getColumnIndex("icon");
					int colColor = matrixCursor.getColumnIndex("color");
					int colName = matrixCursor.getColumnIndex("name");

					while (!matrixCursor.isAfterLast()) {
						// Case-insensitive substring match: "car" matches a name "Car Loan".
						if (matrixCursor.getString(matrixCursor.getColumnIndex("name")).toLowerCase().contains(s.toString().toLowerCase())) {
							cr.addRow(new Object[] { matrixCursor.getInt(colId), matrixCursor.getInt(colIcon), matrixCursor.getInt(colColor), matrixCursor.getString(colName) });
						}

						matrixCursor.moveToNext();
					}
				}

				iconAdapter.swapCursor(cr);
				iconAdapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
			}
		});

		grid.setAdapter(iconAdapter);
		grid.setSelector(R.color.grey_light);
		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The holder that bindView filled carries this cell's values, whichever cursor,
				// full or filtered, the adapter currently holds.
				final IconColorAdapter.ViewHolder holder = (IconColorAdapter.ViewHolder) view.getTag();
				listener.onSelected(holder.iconIndex, holder.shape);
				dismiss();
			}
		});

		final AlertDialog ad = new AlertDialog.Builder(getActivity()).setTitle("Choose").setIcon(R.drawable.ic_launcher_v2).setView(view).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				listener.onCancel();
				dialog.dismiss();
			}
		}).create();

		return ad;
	}

	/**
	 * Binds rows of the picker's cursor to cells that show a shape as background with an icon on
	 * top.
	 */
	public static class IconColorAdapter extends CursorAdapter {

		public IconColorAdapter(final Context context, final Cursor c) {
			super(context, c, true);
		}

		public static class ViewHolder {
			public int id;
			public String name;
			public int iconIndex;
			public int shape;

			public TextView nameView;
			public ImageView iconView;

		}


		/**
		 * newView calls this once per new cell, so bindView takes the holder from the view's tag
		 * instead of looking up the views on each bind.
		 */
		public final void initViews(final View v) {
			final ViewHolder holder = new ViewHolder();
			holder.iconView = (ImageView) v.findViewById(R.id.listitem_coloricon_icon);
			holder.nameView = (TextView) v.findViewById(R.id.listitem_coloricon_name);
			v.setTag(holder);
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			holder.id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			holder.name = cursor.getString(cursor.getColumnIndex("name"));
			holder.iconIndex = cursor.getInt(cursor.getColumnIndex("icon"));
			holder.shape = cursor.getInt(cursor.getColumnIndex("color"));

			holder.nameView.setText(holder.name);

			TypedArray ta;
			int shapeId;

			// shapes from 100 on belong to the second shape set
			if (holder.shape < 100) {
				ta = context.getResources().obtainTypedArray(R.array.icon_color_shapes);
				shapeId = ta.getResourceId(holder.shape, R.drawable.shape_round__new);
			} else {
				ta = context.getResources().obtainTypedArray(R.array.icon_color_shapes_v2);
				shapeId = ta.getResourceId(holder.shape - 100, R.drawable.shape_round__new);
			}
			holder.iconView.setBackgroundResource(shapeId);
			ta.recycle();

			// The icon is drawn over the background shape and also falls back to shape_round__new.
			ta = context.getResources().obtainTypedArray(R.array.icons);
			int iconId = ta.getResourceId(holder.iconIndex, R.drawable.shape_round__new);
			holder.iconView.setImageResource(iconId);
			ta.recycle();
		}

		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
			final View v = LayoutInflater.from(context).inflate(R.layout.listitem_coloricon_v2, parent, false);
			initViews(v);

			return v;
		}
	}
}
