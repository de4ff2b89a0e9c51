/*
 * Drives the account create/edit form: onCreateView inflates and wires every view, fills the
 * colour and icon spinners from string arrays, and opens with no type-specific fields shown.
 * Tapping a type button stores the choice in selectedAccountType, dims the other type buttons,
 * shows that type's fields and enables insertButton, which must already have been handed in
 * through setInsertButton. updateForm loads an existing Account into the views and hides the type
 * chooser, so the type cannot change while editing. updateValues writes the views back into a
 * caller-supplied Account and returns null if any numeric field fails to parse.
 */
package com.dalvenia.money.fragment.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvenia.lib.framework.EditEntity;
import com.dalvenia.lib.ui.CurrencyPickerFragment;
import com.dalvenia.lib.ui.DatePickerFragment;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.SettingsActivity;
import com.dalvenia.money.adapter.ColorIconAdapter;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.utils.AppState;
import com.dalvenia.money.utils.ui.ActivityUtils;

import java.util.Date;
import java.util.Random;

/**
 * Form implementation of EditEntity for Account; the view fields are only usable after
 * onCreateView has run.
 */
public class AccountEditFragment extends Fragment implements EditEntity<Account> {

    private TextView nameText;
    private Spinner colorPicker;
    private Spinner iconPicker;
    private TextView valueText;
    private Button currencyPickerButton;
    private TextView shortCode;
    private TextView purchaseDate;
    private TextView purchaseValue;
    private SeekBar necessity;
    private TextView limit;
    private TextView creditReportDay;
    private TextView purchaseDateText;
    private TextView purchaseValueText;
    private RelativeLayout necessityDetails;
    private TextView necessityText;
    private TextView limiText;
    private TextView creditReportDayText;
    private CheckBox negativeEnabled;
    private TextView assetCount;
    private TextView assetCountText;

    /**
     * Read from shared preferences in onCreateView and written back to the currency button
     * whenever EXPENSE is chosen.
     */
    private String defaultCurrency;

    private View debitButton;
    private View creditButton;
    private View expenseButton;
    private View faButton;
    /**
     * Holds credit, debit, expense and financial-asset buttons; used both for dimming the
     * unselected ones and for hiding all of them in updateForm.
     */
    private View[] accountTypeButtons;
    /**
     * Starts as DEBIT, so updateValues records DEBIT even if the user never taps a type button.
     */
    private AccountType selectedAccountType = AccountType.DEBIT;
    /**
     * Set from outside through setInsertButton; the type button handlers call setEnabled on it, so
     * it must be set before any of them can be clicked.
     */
    private Button insertButton;
    private View rootView;
    private View detailsCaption;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_edit, container, false);
        inflateViews(rootView);
        setupListeners();
        setupTypeChooser();
        // Preference key "default_currency", falling back to the string resource when the
        // preference was never set.
        defaultCurrency = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("default_currency", getString(R.string.pref_default_currency));
        currencyPickerButton.setText(defaultCurrency);
        ColorIconAdapter colorAdapter = new ColorIconAdapter(getActivity(), R.layout.listitem_coloricon, R.id.listitem_coloricon_name);
        CharSequence[] itemNames = getResources().getTextArray(R.array.icon_color_names);
        // The adapter takes Strings, so each CharSequence from the array is converted first.
        String[] s = new String[itemNames.length];
        for (int i = 0; i < itemNames.length; i++) {
            s[i] = itemNames[i].toString();
        }
        colorAdapter.addAll(s);
        colorAdapter.toColorMode();
        colorPicker.setAdapter(colorAdapter);
        // Picks a random starting colour in the range 0 to length-1; with three colour names,
        // nextInt(3) yields 0, 1 or 2.
        colorPicker.setSelection(new Random().nextInt(itemNames.length));

        final ColorIconAdapter iconAdapter = new ColorIconAdapter(getActivity(), R.layout.listitem_coloricon, R.id.listitem_coloricon_name);
        CharSequence[] iconNames = getResources().getTextArray(R.array.icon_names);
        String[] r = new String[iconNames.length];
        for (int i = 0; i < iconNames.length; i++) {
            r[i] = iconNames[i].toString();
        }
        iconAdapter.addAll(r);
        iconAdapter.toIconMode();
        iconPicker.setAdapter(iconAdapter);

        colorPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The icon adapter is told the new colour index and redrawn before setupIcon gets
                // the current icon position and the new colour position, in that order.
                iconAdapter.setSelectedColorIndex(position);
                iconAdapter.notifyDataSetChanged();
                ActivityUtils.setupIcon((AppCompatActivity) getActivity(), iconPicker.getSelectedItemPosition(), position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        iconPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same argument order as the colour listener: icon position first, colour position
                // second.
                ActivityUtils.setupIcon((AppCompatActivity) getActivity(), position, colorPicker.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // A null type hides every type-specific field and returns before the details caption is
        // shown, so the form opens bare until a type is picked or updateForm runs.
        showHideFields(null);
        return rootView;
    }

    private void inflateViews(View view) {

        nameText = (TextView) view.findViewById(R.id.account_edit_name);
        colorPicker = (Spinner) view.findViewById(R.id.account_edit_colorselector);
        iconPicker = (Spinner) view.findViewById(R.id.account_edit_iconselector);
        valueText = (TextView) view.findViewById(R.id.account_edit_value);
        currencyPickerButton = (Button) view.findViewById(R.id.account_edit_currencypicker);
        debitButton = view.findViewById(R.id.account_edit_debit);
        creditButton = view.findViewById(R.id.account_edit_credit);
        expenseButton = view.findViewById(R.id.account_edit_expense);
        faButton = view.findViewById(R.id.account_edit_fa);
        // When financial assets are off, the button is hidden but still kept in
        // accountTypeButtons, so dimming and hiding still reach it.
        AppState appState = new AppState(getActivity());
        if (!appState.isFinancialAssetsEnabled()) {
            faButton.setVisibility(View.GONE);
        }
        accountTypeButtons = new View[]{creditButton, debitButton, expenseButton, faButton};
        detailsCaption = view.findViewById(R.id.account_edit_details_caption);
        // Stays hidden until showHideFields receives a non-null type.
        detailsCaption.setVisibility(View.GONE);
        shortCode = (TextView) view.findViewById(R.id.account_edit_shortcode);
        purchaseDate = (TextView) view.findViewById(R.id.account_edit_purchasedate);
        purchaseValue = (TextView) view.findViewById(R.id.account_edit_purchasevalue);
        purchaseDateText = (TextView) view.findViewById(R.id.account_edit_purchasedate_text);
        purchaseValueText = (TextView) view.findViewById(R.id.account_edit_purchasevalue_text);
        necessity = (SeekBar) view.findViewById(R.id.account_edit_necessity);
        necessityText = (TextView) view.findViewById(R.id.account_edit_necessity_text);
        necessityDetails = (RelativeLayout) view.findViewById(R.id.account_edit_necessity_details);
        limit = (TextView) view.findViewById(R.id.account_edit_limit);
        limiText = (TextView) view.findViewById(R.id.account_edit_limit_text);
        creditReportDayText = (TextView) view.findViewById(R.id.account_edit_creditcard_credit_report_day_text);
        creditReportDay = (TextView) view.findViewById(R.id.account_edit_creditcard_credit_report_day);
        negativeEnabled = (CheckBox) view.findViewById(R.id.account_edit_negavitve_enabled);
        assetCount = (TextView) view.findViewById(R.id.account_edit_asset_count);
        assetCountText = (TextView) view.findViewById(R.id.account_edit_asset_count_text);
    }

    private void setupTypeChooser() {
        debitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAccountType = AccountType.DEBIT;
                // Dim and reveal fields before enabling insert, so the save button becomes usable
                // only once the type's fields are visible.
                fadeTypeChooserButtons(debitButton);
                showHideFields(selectedAccountType);
                insertButton.setEnabled(true);
            }
        });
        creditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAccountType = AccountType.CREDIT;
                fadeTypeChooserButtons(creditButton);
                showHideFields(selectedAccountType);
                insertButton.setEnabled(true);
            }
        });

        expenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAccountType = AccountType.EXPENSE;
                fadeTypeChooserButtons(expenseButton);
                showHideFields(selectedAccountType);
                insertButton.setEnabled(true);
            }
        });
        faButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAccountType = AccountType.FINANCIAL_ASSET;
                fadeTypeChooserButtons(faButton);
                showHideFields(selectedAccountType);
                insertButton.setEnabled(true);
            }
        });
    }

    /**
     * Compares by equals against the tapped view: that one goes to full opacity, every other type
     * button to half.
     */
    private void fadeTypeChooserButtons(View selectedView) {
        for (View view : accountTypeButtons) {
            if (view.equals(selectedView)) {
                view.setAlpha((float) 1);
            } else {
                view.setAlpha((float) 0.5);
            }
        }
    }

    private void setupListeners() {
        // Library-built click listeners; updateForm later replaces the currency one while editing.
        purchaseDate.setOnClickListener(DatePickerFragment.buildDefaultOnClickListener(getActivity()));
        currencyPickerButton.setOnClickListener(CurrencyPickerFragment.buildDefaultOnClickListener(getActivity()));
    }

    /**
     * Resets visibility by hiding every type-specific view, then shows only the views for the
     * given type.
     */
    private void showHideFields(AccountType type) {

        // Every type-specific view must be listed here, or it would keep its visibility when the
        // type changes.
        View[] allViews = new View[]{shortCode, purchaseDate, purchaseDateText, purchaseValue, purchaseValueText, assetCount, assetCountText, necessity, necessityText, necessityDetails, limit, limiText, creditReportDayText, creditReportDay, negativeEnabled};
        for (View view : allViews) {
            view.setVisibility(View.GONE);
        }
        if (type == null)
            return;
        detailsCaption.setVisibility(View.VISIBLE);
        switch (type) {
            case CREDIT:
                limit.setVisibility(View.VISIBLE);
                limiText.setVisibility(View.VISIBLE);
                creditReportDayText.setVisibility(View.VISIBLE);
                creditReportDay.setVisibility(View.VISIBLE);
                // Credit, debit and financial-asset types keep the currency picker enabled; only
                // EXPENSE turns it off.
                currencyPickerButton.setEnabled(true);
                break;
            case DEBIT:
                negativeEnabled.setVisibility(View.VISIBLE);
                currencyPickerButton.setEnabled(true);
                break;
            case FINANCIAL_ASSET:
                shortCode.setVisibility(View.VISIBLE);
                purchaseDate.setVisibility(View.VISIBLE);
                purchaseDateText.setVisibility(View.VISIBLE);
                purchaseValue.setVisibility(View.VISIBLE);
                purchaseValueText.setVisibility(View.VISIBLE);
                currencyPickerButton.setEnabled(true);
                assetCount.setVisibility(View.VISIBLE);
                assetCountText.setVisibility(View.VISIBLE);
                break;
            case EXPENSE:
                necessity.setVisibility(View.VISIBLE);
                necessityText.setVisibility(View.VISIBLE);
                necessityDetails.setVisibility(View.VISIBLE);
                // Expense accounts are locked to the default currency: the button text is reset,
                // and updateValues later reads that text as the account's currency.
                currencyPickerButton.setEnabled(false);
                currencyPickerButton.setText(defaultCurrency);
                break;
            default:
                break;
        }
    }

    @Override
    public void updateForm(Account account) {
        // Storing the account's own type means updateValues writes the same type back, since the
        // chooser is hidden below.
        selectedAccountType = account.getType();
        showHideFields(account.getType());
        nameText.setText(account.getName());
        for (View accountTypeButton : accountTypeButtons) {
            accountTypeButton.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.account_edit_type_caption).setVisibility(View.GONE);

        // Replaces the picker listener from setupListeners: while editing, a tap logs an
        // unsupported-feature event and shows a dialog whose positive button opens
        // SettingsActivity.
        currencyPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.track(getActivity(), Tracker.Category.UNSUPPORTED, Tracker.Action.UNSUPPORTED_FEATURE, "Currency change not supported on account edit.");
                new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(R.string.account_edit_currencychange_title)
                        .setMessage(R.string.account_edit_currencychange_missingfeature)
                        .setPositiveButton(R.string.menu_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                                getActivity().startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        // String concatenation turns the number into text for the field; updateValues parses it
        // back with Float.parseFloat.
        valueText.setText("" + account.getCurrentValue());
        currencyPickerButton.setText(account.getCurrency());
        shortCode.setText(account.getCode());
        necessity.setProgress(account.getNecessity());
        limit.setText("" + account.getLimit());
        creditReportDay.setText("" + account.getReportDay());
        negativeEnabled.setChecked(account.isNegativeEnabled());
        purchaseDate.setText(StringUtils.formatDate(account.getPurchaseDate()));
        purchaseValue.setText("" + account.getPurchaseValue());
        assetCount.setText("" + account.getAssetCount());
        // Setting the spinner selections triggers the listeners from onCreateView, which then
        // refresh the icon through setupIcon.
        iconPicker.setSelection(account.getIcon());
        colorPicker.setSelection(account.getIconColor());
    }

    @Override
    public Account updateValues(Account account) {
        // Each parse failure only sets a flag and an error on its own field, so every bad field is
        // marked in one pass instead of stopping at the first.
        boolean hasError = false;

        account.setName(nameText.getText().toString());
        account.setType(selectedAccountType);
        String accountValue = valueText.getText().toString();
        try {
            // An empty field counts as 0; text like "1,5" throws NumberFormatException, and
            // because the currency is set in the same try, it is then left unchanged.
            account.setCurrentValue("".equals(accountValue) ? 0f : Float.parseFloat(accountValue));
            account.setCurrency(currencyPickerButton.getText().toString());
        } catch (NumberFormatException nfe) {
            valueText.setError(getString(R.string.error_numberformat));
            hasError = true;
        }
        account.setCode(shortCode.getText().toString());
        account.setNecessity(necessity.getProgress());
        try {
            String creditCardLimit = limit.getText().toString();
            account.setLimit("".equals(creditCardLimit) ? 0f : Float.parseFloat(creditCardLimit));
        } catch (NumberFormatException nfe) {
            limit.setError(getString(R.string.error_numberformat));
            hasError = true;
        }
        try {
            String creditCardReportDay = creditReportDay.getText().toString();
            // An empty report day defaults to 1; no range check is made here, so "45" is stored as
            // 45.
            account.setReportDay("".equals(creditCardReportDay) ? 1 : Integer.parseInt(creditCardReportDay));
        } catch (NumberFormatException nfe) {
            creditReportDay.setError(getString(R.string.error_numberformat));
            hasError = true;
        }
        account.setNegativeEnabled(negativeEnabled.isChecked());
        String accountPurchaseDate = purchaseDate.getText().toString();
        // An empty date becomes the current time; other text goes through parseDateOrNow.
        account.setPurchaseDate("".equals(accountPurchaseDate) ? new Date() : StringUtils.parseDateOrNow(accountPurchaseDate));
        try {
            String accountPurchaseValue = purchaseValue.getText().toString();
            account.setPurchaseValue("".equals(accountPurchaseValue) ? 0f : Float.parseFloat(accountPurchaseValue));
        } catch (NumberFormatException nfe) {
            purchaseValue.setError(getString(R.string.error_numberformat));
            hasError = true;
        }
        account.setIcon(iconPicker.getSelectedItemPosition());
        account.setIconColor(colorPicker.getSelectedItemPosition());
        // Fields that parsed are already written into the passed account even when null is
        // returned.
        return hasError ? null : account;
    }

    /**
     * Locks both the value field and the currency picker.
     */
    public void disableEditValue() {
        valueText.setEnabled(false);
        currencyPickerButton.setEnabled(false);
    }

    public Button getInsertButton() {
        return insertButton;
    }

    public void setInsertButton(Button insertButton) {
        this.insertButton = insertButton;
    }
}
