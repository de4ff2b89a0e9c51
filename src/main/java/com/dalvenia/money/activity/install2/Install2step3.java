/*
 * Builds the third setup slide, which collects the default currency, the first day of the week and
 * three account-type checkboxes. The getters read the live view state or the last spinner choice,
 * so they only work once onCreateView has run. The spinner shows labels from
 * pref_first_day_of_week and maps each position to the matching entry in
 * pref_first_day_of_week_values.
 */
package com.dalvenia.money.activity.install2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvenia.lib.ui.CurrencyPickerFragment;
import com.dalvenia.money.R;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

public class Install2step3 extends SlideFragment {

    private static final String LOGTAG = "I2S3";
    private TextView defaultCurrencyView;

    /**
     * Holds null until the spinner has reported a selection at least once.
     */
    private String currentFrirstDayOfWeek;
    private CheckBox cbWallet;
    private CheckBox cbDebit;
    private CheckBox cbCredit;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_install2_step3, container, false);
        defaultCurrencyView = (TextView) rootView.findViewById(R.id.install2_currency);
        final Spinner firstDaySpinner = (Spinner) rootView.findViewById(R.id.install2_firstdayofweek);
        cbWallet = (CheckBox) rootView.findViewById(R.id.install2_step3_wallet);
        cbDebit = (CheckBox) rootView.findViewById(R.id.install2_step3_debit);
        cbCredit = (CheckBox) rootView.findViewById(R.id.install2_step3_credit);

        // Starts from the pref_default_currency string. The picker listener handles taps, and
        // getCurrency returns whatever text this view shows at the time it is called.
        defaultCurrencyView.setText(getString(R.string.pref_default_currency));
        defaultCurrencyView.setOnClickListener(CurrencyPickerFragment.buildDefaultOnClickListener(getActivity()));

        String[] days = getResources().getStringArray(R.array.pref_first_day_of_week);
        firstDaySpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,  days));

        // setup_fdow must hold an integer position inside the days array. Integer.parseInt throws
        // NumberFormatException for any other text.
        firstDaySpinner.setSelection(Integer.parseInt(getResources().getString(R.string.setup_fdow)));
        Log.i(LOGTAG, "Selected element: "+ Integer.parseInt(getResources().getString(R.string.setup_fdow)));
        firstDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the value array at the same position as the label array. For example,
                // position 1 stores the second entry of pref_first_day_of_week_values.
                currentFrirstDayOfWeek = getResources().getStringArray(R.array.pref_first_day_of_week_values)[position];

                if(firstDaySpinner.getSelectedView() != null) {
                    ((TextView) firstDaySpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.white));
                } else {
                    Log.e(LOGTAG, "Nothing is selected on firstDaySpinner");
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return rootView;
    }

    /**
     * Returns null if no selection event has arrived yet.
     */
    public String getCurrentFrirstDayOfWeek() {
        return currentFrirstDayOfWeek;
    }

    public String getCurrency(){
        return defaultCurrencyView.getText().toString();
    }

    /**
     * These three methods read the checkboxes directly, so they reflect the state at the moment of
     * the call.
     */
    public boolean isWallet(){
        return cbWallet.isChecked();
    }

    public boolean isCredit(){
        return cbCredit.isChecked();
    }

    public boolean isDebit(){
        return cbDebit.isChecked();
    }

}
