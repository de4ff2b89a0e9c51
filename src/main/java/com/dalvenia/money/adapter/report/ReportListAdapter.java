package com.dalvenia.money.adapter.report;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.ui.SimpleProgressBar;

/**
 * The list beside a report chart: one row per account or group with its amount (the account's
 * current value) and a bar against the total. In percent mode the amount is followed by its
 * share of the total. Rows that stand for no account have the id -1. Icon colour indexes from 100
 * on read icon_colors_v2, as in the pie slices; an index past the array's end shows grey.
 */
public class ReportListAdapter extends ArrayAdapter<Account> {

    private double total;
    private boolean showPercent;

    public ReportListAdapter(Context context, double total) {
        super(context, R.layout.listitem_account_with_progress, R.id.account_listitem_wp_name);
        this.total = total;
    }

    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        Account item = getItem(position);

        ((TextView) v.findViewById(R.id.account_listitem_wp_name)).setText(item.getName());
        String value = StringUtils.format(item.getCurrentValue());
        if (showPercent) {
            value += " (" + StringUtils.formatPercent(item.getCurrentValue() / total * 100) + ")";
        }
        ((TextView) v.findViewById(R.id.account_listitem_wp_value)).setText(value);

        int colorIndex = item.getIconColor();
        TypedArray colors = getContext().getResources().obtainTypedArray(colorIndex < 100 ? R.array.icon_colors : R.array.icon_colors_v2);
        int index = colorIndex < 100 ? colorIndex : colorIndex - 100;
        int color = index < colors.length() ? colors.getColor(index, 0) : getContext().getResources().getColor(R.color.grey);
        colors.recycle();

        TypedArray icons = getContext().getResources().obtainTypedArray(R.array.icons);
        ImageView image = (ImageView) v.findViewById(R.id.account_listitem_wp_icon);
        image.setImageDrawable(icons.getDrawable(item.getIcon()));
        image.setBackgroundColor(color);
        icons.recycle();

        SimpleProgressBar progressBar = (SimpleProgressBar) v.findViewById(R.id.account_listitem_wp_progressbar);
        progressBar.setPrimaryMax(total);
        progressBar.setPrimaryProgress(item.getCurrentValue());
        progressBar.setPrimaryColor(color);
        progressBar.invalidate();

        return v;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId().intValue();
    }
}
