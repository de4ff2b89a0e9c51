package com.dalvenia.lib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.dalvenia.money.R;

/**
 * Currency picking for text views that hold an ISO currency code.
 */
public class CurrencyPickerFragment {

    private CurrencyPickerFragment() {
    }

    /**
     * The returned listener must be set on a TextView (or Button). A click lists the codes of
     * R.array.currency_codes and writes the chosen code into the view.
     */
    public static View.OnClickListener buildDefaultOnClickListener(final Activity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView textView = (TextView) v;
                final String[] codes = activity.getResources().getStringArray(R.array.currency_codes);

                new AlertDialog.Builder(activity)
                        .setItems(codes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                textView.setText(codes[which]);
                            }
                        })
                        .show();
            }
        };
    }
}
