package com.dalvenia.lib.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;

import java.util.Calendar;

/**
 * Date picking for text views that hold a date in StringUtils.formatDate form.
 */
public class DatePickerFragment {

    private DatePickerFragment() {
    }

    /**
     * The returned listener must be set on a TextView (or Button). A click opens a date dialog
     * that starts at the view's date, or today when the text does not parse, and writes the
     * picked date back into the view.
     */
    public static View.OnClickListener buildDefaultOnClickListener(final Activity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView textView = (TextView) v;
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(StringUtils.parseDateOrNow(textView.getText().toString()));

                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year, monthOfYear, dayOfMonth);
                        textView.setText(StringUtils.formatDate(calendar.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        };
    }
}
