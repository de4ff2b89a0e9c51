/*
 * Month-label formatter for a plot axis. It pairs each default-locale short month name with that
 * month's day count and, when the requested position matches one of those counts, returns the
 * matching month name; otherwise it returns an empty buffer.
 */
package com.dalvenia.money.utils.ui;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

class MonthPlotFormat extends Format {
    private static final long serialVersionUID = 4191651587930041920L;

    private String[] labels = DateFormatSymbols.getInstance().getShortMonths();
    /**
     * February gets 28 or 29 days depending on whether the current year has 365 days, decided once
     * when the object is built.
     */
    private List<Integer> positions = new ArrayList<>(Arrays.asList(31, (Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_YEAR) == 365 ? 28 : 29), 31, 30, 31, 30, 31, 31, 30, 31, 30, 31));

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        final StringBuffer buffer;
        if (this.positions.indexOf(pos) >= 0) {
            // Label found, add label
            String label = labels[this.positions.indexOf(pos)];
            buffer = new StringBuffer(label);
        } else {
            // No label
            buffer = new StringBuffer();
        }
        return buffer;
    }

    @Override
    public Object parseObject(String string, ParsePosition position) {
        // Parsing is not supported and always yields null.
        return null;
    }
}
