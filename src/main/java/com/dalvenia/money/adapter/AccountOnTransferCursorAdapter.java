/*
 * Renders accounts for a transfer picker with a separate compact layout. getView first has the
 * base cursor adapter bind the row in drop-down mode, which fills the AccountHolder from the
 * cursor. It then copies the icon, name and value from that holder into a newly inflated view. The
 * base's bound view is kept only for its holder.
 */
package com.dalvenia.money.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.entity.AccountType;

public class AccountOnTransferCursorAdapter extends AccountCursorAdapter {

	public AccountOnTransferCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Calling getDropDownView rather than getView sets the base adapter's drop-down flag, so
		// section labels show even when labels are disabled.
		View oldView = super.getDropDownView(position, convertView, parent);
		AccountHolder holder = (AccountHolder) oldView.getTag();
		// A new view is inflated on every call with no parent. convertView is only handed to the
		// base adapter.
		View v = View.inflate(context, R.layout.listitem_account_on_transfer, null);
		// The new view carries the holder filled by the base binding, so later readers of the tag
		// see this row's data.
		v.setTag(holder);
		
		TextView nameText = (TextView) v.findViewById(R.id.account_listitem_name);
		TextView valueText = (TextView) v.findViewById(R.id.account_listitem_value);
		ImageView iconView = (ImageView) v.findViewById(R.id.account_listitem_icon);
		
		v.findViewById(R.id.account_listitem_fachange).setVisibility(View.GONE);

		TypedArray icons = context.getResources().obtainTypedArray(R.array.icons);
		Drawable d = icons.getDrawable(holder.icon);
		holder.iconImage.setImageDrawable(d);

		TypedArray icons_colors = context.getResources().obtainTypedArray(R.array.icon_color_shapes);
		int resid =
			  icons_colors.getResourceId(holder.iconColor, R.drawable.shape_round_grey);
		holder.iconImage.setBackgroundResource(resid);

		icons.recycle();
		icons_colors.recycle();
		
		// The new view's icon gets the same drawable and shape that were just set on the holder's
		// image.
		iconView.setImageDrawable(d);
		iconView.setBackgroundResource(resid);
		
		nameText.setText(holder.nameBuffer.data, 0, holder.nameBuffer.sizeCopied); 
		
		// Expense accounts show no amount, and the value view is collapsed.
		if (AccountType.EXPENSE.equals(holder.type)) {
			valueText.setText("");
			valueText.setVisibility(View.GONE);
		} else
		{
			valueText.setVisibility(View.VISIBLE);
			if (AccountType.CREDIT.equals(holder.type)) {
				// A credit account with both limit and current value at zero shows an italic
				// set-up prompt instead of an amount.
				if (holder.limit == 0.0f && holder.currentValue == 0.0f) {
					valueText.setText(Html.fromHtml("<i>" + context.getResources().getString(R.string.account_listitem_cc_setup) + "</i>")); // show a "Set up credit card" message
				} else {
					// A credit account shows its current value minus its limit. For example, limit
					// 500 and current 120 show -380.
					valueText.setText(StringUtils.formatCurrency(context, -holder.limit + holder.currentValue, holder.currency));
				}
			} else {
				valueText.setText(StringUtils.formatCurrency(context, holder.currentValue, holder.currency));
			}
		}
		
		return v;
	}

}
