/*
 * Collects the setup answers: income, saving share, first day of week, default currency and quick
 * or detailed mode. getFragmentResult returns them as a map whose "income", "currency" and
 * "quickInstall" keys match the arguments InstallAccountsFragment reads. Quick mode starts
 * selected and hides the income and saving inputs, and choosing detailed mode shows them again.
 */
package com.dalvenia.money.fragment.install;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvenia.lib.ui.CurrencyPickerFragment;
import com.dalvenia.money.R;

import java.util.HashMap;
import java.util.Map;

public class InstallIncomeFragment extends Fragment {

    private TextView income;
    private SeekBar savingBar;
    private TextView savingText;
    private Spinner firstDaySpinner;
    /**
     * Set only by the spinner's selection callback, so it stays null until the spinner reports a
     * selection.
     */
    private String currentFrirstDayOfWeek;
    private RadioGroup installMode;
    private View savingQuestion;
    private TextView defaultCurrencyView;
    /**
     * Starts true to agree with hideDetailedInstall being applied when the view is created.
     */
    private boolean quickInstall = true;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_install_income, container, false);

        income = (TextView) rootView.findViewById(R.id.install_income_income);

        savingBar = (SeekBar) rootView.findViewById(R.id.install_income_savingbar);
        savingText = (TextView) rootView.findViewById(R.id.install_income_percentage);
        // The bar runs from 0 to 30, and the starting progress of 10 matches the "10%" label set
        // just below.
        savingBar.setMax(30);
        savingBar.setProgress(10);
        savingText.setText("10%");
        savingQuestion = rootView.findViewById(R.id.install_income_savingtext);
        savingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // labels go in steps of 5%, anything above 25% is shown as "25%+"
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Integer division rounds down to a multiple of 5, so 17 shows "15%", 28 shows
                // "25%", and only 30 reaches "25%+".
                int res = (progress / 5) * 5;
                if (res <= 25) {
                    savingText.setText(res + "%");
                } else {
                    savingText.setText("25%+");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        defaultCurrencyView = (TextView) rootView.findViewById(R.id.install_income_defaultcurrency);
        // getFragmentResult later reads this view's text back as the chosen currency.
        defaultCurrencyView.setText(getString(R.string.pref_default_currency));
        defaultCurrencyView.setOnClickListener(CurrencyPickerFragment.buildDefaultOnClickListener(getActivity()));

        firstDaySpinner = (Spinner) rootView.findViewById(R.id.install_income_firstday);
        String[] days = getResources().getStringArray(R.array.pref_first_day_of_week);
        firstDaySpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, days));
        // The initial selection index comes from a string resource parsed as an int.
        firstDaySpinner.setSelection(Integer.parseInt(getResources().getString(R.string.setup_fdow)));
        firstDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the display position to the parallel values array, so both arrays must list
                // days in the same order.
                currentFrirstDayOfWeek = getResources().getStringArray(R.array.pref_first_day_of_week_values)[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        installMode = (RadioGroup) rootView.findViewById(R.id.install_income_installtype);

        // by default - quick install mode
        hideDetailedInstall();

        installMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.install_income_quick:
                        hideDetailedInstall();
                        quickInstall = true;

                        break;
                    case R.id.install_income_detailed:
                        // Detailed mode reveals the same four views that hideDetailedInstall
                        // hides.
                        income.setVisibility(View.VISIBLE);
                        savingText.setVisibility(View.VISIBLE);
                        savingBar.setVisibility(View.VISIBLE);
                        savingQuestion.setVisibility(View.VISIBLE);

                        quickInstall = false;

                        break;

                    default:
                        // Any id other than the two mode buttons throws.
                        throw new IllegalArgumentException("Not implemented id for selection: " + checkedId);
                }
            }
        });

        return rootView;
    }

    private void hideDetailedInstall() {

        // hide this views
        income.setVisibility(View.GONE);
        savingText.setVisibility(View.GONE);
        savingBar.setVisibility(View.GONE);
        savingQuestion.setVisibility(View.GONE);
    }

    /**
     * Text that does not parse as a float, including empty text, gives income 0, marks the field
     * with an error and resets it to "0". In quick mode the income view is hidden but is still
     * parsed here.
     */
    public Map<String, Object> getFragmentResult() {

        Map<String, Object> map = new HashMap<>();
        float income = 0f;

        try {
            income = Float.parseFloat(this.income.getText().toString());
        } catch (NumberFormatException e) {
            this.income.setError(getResources().getString(R.string.error_numberformat));
            this.income.setText("0");
        }
        map.put("income", income);
        // Uses the raw progress rather than the rounded label, so progress 17 yields 0.17 while
        // the label shows "15%".
        map.put("saving", savingBar.getProgress() / 100f);
        map.put("firstDayOfWeek", currentFrirstDayOfWeek);
        map.put("currency", defaultCurrencyView.getText().toString());

        map.put("quickInstall", quickInstall);

        return map;
    }
}
