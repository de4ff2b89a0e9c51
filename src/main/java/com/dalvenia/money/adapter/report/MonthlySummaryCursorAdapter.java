/*
 * Shows one list row per month from a cursor of monthly totals, with the year and localized month
 * name, income, expense, a colour-coded balance and a two-layer progress bar. newView inflates
 * each row once and caches its views in a SummaryItemHolder tag; bindView fills that holder from
 * the cursor's "monthdate", "sumin" and "sumex" columns. While binding, it records each row's
 * month code by cursor position so fetchMonthCode can return it later. The bar is scaled against
 * the shared maximum, which updateMaximum only ever raises and which rebinds the rows when it
 * grows.
 */
package com.dalvenia.money.adapter.report;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.ui.SimpleProgressBar;

import java.text.DateFormatSymbols;

public class MonthlySummaryCursorAdapter extends CursorAdapter {

    /**
     * Holds one month code per cursor row, filled lazily as rows are bound; it stays null when the
     * adapter is built with a null cursor.
     */
    private String[] monthCodes;
    private final String[] monthNames;

    /**
     * Largest value seen through updateMaximum; while it is 0 each row's bar is scaled against
     * that row's own income.
     */
    private double maximum = 0;

    public MonthlySummaryCursorAdapter(Context context, Cursor cursor) {
        // The third argument turns on CursorAdapter's auto-requery, and month names come from the
        // locale of the current resource configuration.
        super(context, cursor, true);
        if (cursor != null) {
            monthCodes = new String[cursor.getCount()];
        }
        DateFormatSymbols dateFormatSymbols = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale);
        monthNames = dateFormatSymbols.getMonths();
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // The code array is resized to the new row count because positions from the old cursor no
        // longer apply; a null cursor keeps the previous array.
        if (cursor != null) {
            monthCodes = new String[cursor.getCount()];
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(context);

        View ret = mInflater.inflate(R.layout.listitem_report_monthlysummary, parent, false);

        SummaryItemHolder holder = new SummaryItemHolder();
        holder.dateText = (TextView) ret.findViewById(R.id.listitem_report_monthlysummary_date);
        holder.incomeText = (TextView) ret.findViewById(R.id.listitem_report_monthlysummary_income);
        holder.expenseText = (TextView) ret.findViewById(R.id.listitem_report_monthlysummary_expense);
        holder.balanceText = (TextView) ret.findViewById(R.id.listitem_report_monthlysummary_balance);
        holder.progressView = (SimpleProgressBar) ret.findViewById(R.id.listitem_report_monthlysummary_progress);

        // Storing the holder as the tag lets bindView reuse recycled rows without calling
        // findViewById again.
        ret.setTag(holder);

        return ret;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SummaryItemHolder holder = (SummaryItemHolder) view.getTag();

        holder.dateCode = cursor.getString(cursor.getColumnIndex("monthdate"));
        // The month code is split on "-" into a year part and a month number, and the number picks
        // its zero-based name, so a month part of "03" selects monthNames[2].
        String yearMonthValues[] = holder.dateCode.split("-");
        String month = monthNames[Integer.parseInt(yearMonthValues[1]) - 1];
        holder.date = context.getResources().getString(R.string.report_monthlysummary_yearmonth, yearMonthValues[0], month);
        holder.dateText.setText(holder.date);

        holder.income = cursor.getFloat(cursor.getColumnIndex("sumin"));
        holder.expense = cursor.getFloat(cursor.getColumnIndex("sumex"));
        // A positive balance is coloured green, exactly zero grey and a negative one red, and the
        // same colour is reused for the bar's primary layer.
        float balance = holder.income - holder.expense;

        holder.incomeText.setText(StringUtils.format(holder.income));
        holder.expenseText.setText(StringUtils.format(holder.expense));
        holder.balanceText.setText(StringUtils.format(balance));
        int color;
        // set color for balance text
        if (0 < balance) {
            color = context.getResources().getColor(R.color.green_darker);
            holder.balanceText.setTextColor(color);
        } else if (0 == balance) {
            color = context.getResources().getColor(R.color.grey_darker);
            holder.balanceText.setTextColor(color);
        } else {
            color = context.getResources().getColor(R.color.red_darker);
            holder.balanceText.setTextColor(color);
        }

        // A position is only filled once its row has been bound, so fetchMonthCode returns null
        // for rows never shown.
        monthCodes[cursor.getPosition()] = holder.dateCode;

        holder.progressView.getSecondaryPaint().setColor(0x77CFD8DC);
        holder.progressView.setPrimaryRelativeHeight(0.075);
        holder.progressView.setPrimaryRelativePosition(0.5);

        // With no maximum, the bar shows expense as a share of income over a full secondary layer;
        // otherwise expense and income are drawn on one common scale so rows can be compared.
        if (maximum == 0) {
            holder.progressView.setPrimaryMax(holder.income);
            holder.progressView.setPrimaryProgress(holder.expense);
            holder.progressView.setSecondaryMax(1);
            holder.progressView.setSecondaryProgress(1);
            holder.progressView.setPrimaryColor(color);
        } else {
            holder.progressView.setPrimaryMax(maximum);
            holder.progressView.setPrimaryProgress(holder.expense);
            holder.progressView.setSecondaryMax(maximum);
            holder.progressView.setSecondaryProgress(holder.income);
            holder.progressView.setPrimaryColor(color);
        }

        holder.progressView.invalidate();
    }

    public String fetchMonthCode(int position) {
        return monthCodes[position];
    }

    /**
     * A smaller or equal value is ignored, so the scale only grows and a redraw of all rows is
     * triggered only when it actually changes.
     */
    public void updateMaximum(double largest) {
        if (largest > maximum) {
            maximum = largest;
            notifyDataSetChanged();
        }
    }

    private class SummaryItemHolder {
        private TextView dateText;
        private TextView incomeText;
        private TextView expenseText;
        private TextView balanceText;
        private SimpleProgressBar progressView;

        private String date;
        private float income;
        private float expense;

        public String dateCode;
    }
}
