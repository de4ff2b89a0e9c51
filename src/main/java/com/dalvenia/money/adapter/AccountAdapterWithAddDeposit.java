/*
 * Wraps the account cursor adapter and adds one extra row after the cursor rows, which offers to
 * start saving. getCount reports one more row than the cursor holds. getView and getDropDownView
 * build that last position by hand and pass every other position to the base adapter. getItemId
 * gives the extra row the id -1.
 */
package com.dalvenia.money.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvenia.money.R;

public class AccountAdapterWithAddDeposit extends AccountCursorAdapter {

	private final Context context;

	public AccountAdapterWithAddDeposit(Context context, Cursor c) {
		super(context, c);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		// The base count is the number of cursor rows, so this position is the extra trailing row,
		// for example position 3 when the cursor holds 3 accounts.
		if (position == super.getCount()) {
			view = LayoutInflater.from(context).inflate(R.layout.listitem_account, parent, false);
			// The row is inflated fresh and never taken from convertView. It gets its own holder
			// tag.
			setupHolder(view);
			final TextView nameView = (TextView) view.findViewById(R.id.account_listitem_name);
			nameView.setText(context.getText(R.string.account_createfa_startsavingitem));
			// The id, value, separator and change fields are hidden, so only the name line with
			// the start-saving text shows.
			view.findViewById(R.id.account_listitem_id).setVisibility(View.GONE);
			view.findViewById(R.id.account_listitem_value).setVisibility(View.GONE);
			view.findViewById(R.id.account_listitem_separator).setVisibility(View.GONE);
			view.findViewById(R.id.account_listitem_fachange).setVisibility(View.GONE);
			view.findViewById(R.id.account_listitem_fachange).setVisibility(View.GONE);
		} else {
			view = super.getView(position, convertView, parent);
		}
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		final View view;
		if (super.getCount() == position) {
			// Builds the same extra row through this class's getView. It then shows the separator
			// as a header with the start-saving caption above the item text.
			view = getView(position, convertView, parent);
			setupHolder(view);
			final TextView nameView = (TextView) view.findViewById(R.id.account_listitem_separator);
			nameView.setVisibility(View.VISIBLE);
			nameView.setText(context.getText(R.string.account_createfa_startsaving));
		} else {
			view = super.getDropDownView(position, convertView, parent);
		}
		return view;
	}

	@Override
	public int getCount() {
		// The extra row is counted here, so the list always has at least one row, even with an
		// empty cursor.
		return super.getCount() + 1;
	}

	@Override
	public long getItemId(int position) {
		if (position == super.getCount()) {
			// -1 marks the extra row, so a caller can tell it apart from a real account id.
			return -1;
		}
		return super.getItemId(position);
	}
}
