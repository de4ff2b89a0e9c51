package com.dalvenia.lib.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalvenia.lib.utils.StringUtils;

import java.util.Calendar;

/**
 * Time picking for text views that hold a time in StringUtils.formatTime form.
 */
public class TimePickerFragment {

    private TimePickerFragment() {
    }

    /**
     * The returned listener must be set on a TextView (or Button). A click opens a time dialog
     * that starts at the view's time, or now when the text does not parse, and writes the picked
     * time back into the view.
     */
    public static View.OnClickListener buildDefaultOnClickListener(final Activity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView textView = (TextView) v;
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(StringUtils.parseTimeOrNow(textView.getText().toString()));

                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        textView.setText(StringUtils.formatTime(calendar.getTime()));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(activity)).show();
            }
        };
    }
}
