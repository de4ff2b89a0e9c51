package com.dalvenia.money.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The cells of the report grid: one report name each, in the given layout's text view.
 */
public class ReportTypeAdapter extends ArrayAdapter<String> {

    public ReportTypeAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }
}
