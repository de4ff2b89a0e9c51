package com.dalvenia.money.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.entity.AccountType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Account list that puts a section header above each row whose type differs from the row before.
 * Rows must come grouped by type to get one header per type.
 */
public class AccountCursorAdapter extends CursorAdapter {

	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_SECTIONED_CELL = 1;
	private static final int STATE_REGULAR_CELL = 2;
	/* state caching */
	private int[] mCellStates;
	/**
	 * Account id per cursor position, filled in bindView. A position holds -1 until its row has
	 * been bound.
	 */
	private List<Integer> ids;
	private boolean labelsEnabled = true;
	/**
	 * Set by getView or getDropDownView just before the base adapter binds, so bindView knows
	 * which kind of view it is filling.
	 */
	private boolean dropdown = false;

	protected final Context context;

	protected static class AccountHolder {

		/**
		 * Reused on every bind so the name is copied without allocating a new String.
		 */
		protected final CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		protected TextView separator;
		protected TextView nameView;
		protected TextView valueView;
		protected TextView idView;
		protected TextView faChangeView;
		protected ImageView iconImage;

		protected AccountType type;
		protected String currency;
		protected float currentValue;
		protected float purchaseValue;
		protected float limit;
		protected int id;
		protected int icon;
		protected int iconColor;
	}

	public AccountCursorAdapter(Context context, Cursor c) {
		super(context, c, true);
		this.context = context;
		if (c != null) {
			// A new int array is all zeros, which is STATE_UNKNOWN, so every row is worked out on
			// its first bind.
			this.mCellStates = new int[c.getCount()];
			this.ids = new ArrayList<Integer>(Collections.nCopies(c.getCount(), -1));
			Collections.fill(ids, -1);
		}
	}

	@Override
	protected void onContentChanged() {
		super.onContentChanged();

		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed()) {
			// The requeried cursor can hold a different number of rows, so cached states and ids
			// are reset and rebuilt as rows are bound.
			this.mCellStates = new int[cursor.getCount()];
			this.ids = new ArrayList<Integer>(Collections.nCopies(cursor.getCount(), -1));
		}
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);

		if (cursor != null) {
			// A new cursor can hold different rows, so cached states and ids are reset and rebuilt
			// as rows are bound.
			this.mCellStates = new int[cursor.getCount()];
			this.ids = new ArrayList<Integer>(Collections.nCopies(cursor.getCount(), -1));
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Tag attached by setupHolder in newView, or by a subclass that calls it.
		AccountHolder holder = (AccountHolder) view.getTag();

		boolean needsSeparator = false;

		final int position = cursor.getPosition();

		// remember id because it is used in getItemId of the base adapter
		ids.set(position, cursor.getInt(cursor.getColumnIndex("_id")));

		// Retrieve the data for each column from the Cursor.
		cursor.copyStringToBuffer(cursor.getColumnIndex("name"), holder.nameBuffer);
		holder.currentValue = cursor.getFloat(cursor.getColumnIndex("cvalue"));
		holder.currency = cursor.getString(cursor.getColumnIndex("currency"));
		holder.purchaseValue = cursor.getFloat(cursor.getColumnIndex("pvalue"));
		holder.limit = cursor.getFloat(cursor.getColumnIndex("alimit"));
		holder.type = AccountType.valueOf(cursor.getInt(cursor.getColumnIndex("atype")));
		holder.id = cursor.getInt(cursor.getColumnIndex("_id"));
		holder.icon = cursor.getInt(cursor.getColumnIndex("icon"));
		holder.iconColor = cursor.getInt(cursor.getColumnIndex("iconcolor"));

		/*
		 * Determine if the current cell needs a section header or not. Look at
		 * the cell state cache to see if it is STATE_SECTIONED_CELL or
		 * STATE_REGULAR_CELL. If state is STATE_UNKNOWN, then compare the
		 * account type with the previous row. If the cell is the first
		 * occurrence of that account type, then it is STATE_SECTIONED_CELL.
		 * Else it is STATE_REGULAR_CELL.
		 */
		switch (mCellStates[position]) {
			case STATE_SECTIONED_CELL:
				needsSeparator = true;
				break;
			case STATE_REGULAR_CELL:
				needsSeparator = false;
				break;
			default:
				/*
				 * Need to do some work to figure out of the current cell is
				 * SECTIONED or REGULAR
				 */
				if (position == 0) {
					needsSeparator = true;
				} else {
					// Reads the previous row's type, then moves back so the cursor is left at the
					// position the adapter placed it on.
					cursor.moveToPosition(position - 1);
					final AccountType ppType = AccountType.valueOf(cursor.getInt(cursor.getColumnIndex("atype")));
					if (!holder.type.equals(ppType)) {
						needsSeparator = true;
					}
					cursor.moveToPosition(position);
				}
				/*
				 * Now that we have determined whether or not te cell needs a
				 * section header or not, update the cell state cache
				 * appropriately.
				 */
				mCellStates[position] = needsSeparator ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
				break;
		}

		// Headers show in the list only while labels are enabled, but they always show in
		// drop-down views.
		if ((needsSeparator && labelsEnabled) || (needsSeparator && dropdown)) {
			String[] accountTypeNames = context.getResources().getStringArray(R.array.account_edit_types);
			// getType indexes account_edit_types, so that array's order must follow the type
			// codes.
			holder.separator.setText(accountTypeNames[holder.type.getType()]);
			holder.separator.setVisibility(View.VISIBLE);
		} else {
			holder.separator.setVisibility(View.GONE);
		}

		holder.nameView.setText(holder.nameBuffer.data, 0, holder.nameBuffer.sizeCopied);
		holder.idView.setText(Integer.toString(holder.id));

		TypedArray icons = context.getResources().obtainTypedArray(R.array.icons);
		Drawable d = icons.getDrawable(holder.icon);
		holder.iconImage.setImageDrawable(d);

		TypedArray icons_colors = context.getResources().obtainTypedArray(R.array.icon_color_shapes);
		int resid =
			  icons_colors.getResourceId(holder.iconColor, R.drawable.shape_round_grey);
		holder.iconImage.setBackgroundResource(resid);

		icons.recycle();
		icons_colors.recycle();

		if (AccountType.FINANCIAL_ASSET.equals(holder.type)) {
			holder.faChangeView.setVisibility(View.VISIBLE);
			// A zero purchase value shows "-" instead of dividing by zero.
			if (0.0f != holder.purchaseValue) {
				// Change against purchase value. For example, current 110 with purchase 100 shows
				// "10.00%", and current 90 shows "-10.00%".
				holder.faChangeView.setText(String.format("%3.2f%%", (holder.currentValue / holder.purchaseValue) * 100 - 100.0f));
			} else {
				holder.faChangeView.setText("-");
			}
			if (holder.currentValue > holder.purchaseValue) {
				holder.faChangeView.setTextColor(context.getResources().getColor(R.color.green_darker));
			} else if (Math.abs(holder.currentValue - holder.purchaseValue) < 0.01) {
				holder.faChangeView.setTextColor(context.getResources().getColor(R.color.blue_darker));
			} else {
				holder.faChangeView.setTextColor(context.getResources().getColor(R.color.red));
			}
		} else {
			holder.faChangeView.setVisibility(View.GONE);
		}

		holder.valueView.setVisibility(View.VISIBLE);
		if (AccountType.EXPENSE.equals(holder.type)) {
			holder.valueView.setText("");
		} else {
			if (AccountType.CREDIT.equals(holder.type)) {
				// A credit account with both limit and value at zero counts as not yet set up.
				if (holder.limit == 0.0f && holder.currentValue == 0.0f) {
					holder.valueView.setText(Html.fromHtml("<i>" + context.getResources().getString(R.string.account_listitem_cc_setup) + "</i>")); // show a "Set up credit card" message
				} else {
					// Shows value minus limit. For example, limit 1000 with current 250 shows
					// -750.
					holder.valueView.setText(StringUtils.formatCurrency(context, -holder.limit + holder.currentValue, holder.currency));
				}
			} else {
				holder.valueView.setText(StringUtils.formatCurrency(context, holder.currentValue, holder.currency));
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.listitem_account, parent, false);
		setupHolder(view);
		return view;
	}

	/**
	 * Caches the row's child views in a holder stored as the view tag. Subclasses call this on
	 * views they inflate themselves.
	 */
	protected void setupHolder(View v) {
		AccountHolder holder = new AccountHolder();
		holder.separator = (TextView) v.findViewById(R.id.account_listitem_separator);
		holder.nameView = (TextView) v.findViewById(R.id.account_listitem_name);
		holder.valueView = (TextView) v.findViewById(R.id.account_listitem_value);
		holder.faChangeView = (TextView) v.findViewById(R.id.account_listitem_fachange);
		holder.idView = (TextView) v.findViewById(R.id.account_listitem_id);
		holder.iconImage = (ImageView) v.findViewById(R.id.account_listitem_icon);
		v.setTag(holder);
	}

	public boolean isLabelsEnabled() {
		return labelsEnabled;
	}

	/**
	 * Enables or disables a labels of the list item group.
	 */
	public void setLabelsEnabled(boolean labelsEnabled) {
		this.labelsEnabled = labelsEnabled;
	}

	@Override
	public long getItemId(int position) {
		// Holds a real id only for positions already bound. Unbound positions read it from the
		// cursor, as a selection can be reported before its row is bound.
		return ids.get(position) != -1 ? ids.get(position) : super.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Read by bindView, which the base adapter calls from inside this call.
		this.dropdown = false;
		return super.getView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		this.dropdown = true;
		return super.getDropDownView(position, convertView, parent);
	}

}
