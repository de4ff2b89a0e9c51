/*
 * Builds an account form as one slide of a material-intro wizard, reading widgets into an Account
 * and writing an Account back into them. onCreateView inflates the layout, caches every widget in
 * fields, wires the type buttons and pickers, and starts with every type-specific field hidden.
 * Choosing a type, through a button, updateForm or setAccountType, stores it in
 * selectedAccountType and calls showHideFields, which hides all detail widgets and then shows the
 * ones for that type. updateValues parses the widgets into the given Account and returns null when
 * any number fails to parse. The public methods use the cached views, so they need onCreateView to
 * have run first.
 */
package com.dalvenia.money.activity.account2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

import java.util.Date;
import java.util.Random;

public class AccountEdit2Fragment extends SlideFragment implements EditEntity<Account> {

    /**
     * Starts as DEBIT although onCreateView shows no type's fields, so updateValues stores DEBIT
     * if no button is pressed and neither updateForm nor setAccountType runs.
     */
    private AccountType selectedAccountType = AccountType.DEBIT;
    private TextView nameText;
    private Spinner colorPicker;
    private Spinner iconPicker;
    private TextView valueText;
    private Button currencyPickerButton;
    private View debitButton;
    private View creditButton;
    private View expenseButton;
    private View faButton;
    /**
     * Holds all four type buttons, including faButton when it is hidden, so fading and hiding loop
     * over the same set.
     */
    private View[] accountTypeButtons;
    /**
     * Hidden during inflation and made visible the first time showHideFields gets a non-null type;
     * nothing shown here hides it again.
     */
    private View detailsCaption;

    private TextView shortCode;

    private TextView purchaseDate;
    private TextView purchaseDateText;
    private TextView purchaseValue;
    private TextView purchaseValueText;

    private TextView assetCount;
    private TextView assetCountText;

    private SeekBar necessity;
    private TextView necessityText;
    private RelativeLayout necessityDetails;

    private TextView limit;
    private TextView limiText;

    private TextView creditReportDayText;
    private TextView creditReportDay;

    private CheckBox negativeEnabled;

    /**
     * Supplied by the host through setInsertButton and may still be null, which is why
     * fadeTypeChooserButtons checks it before enabling.
     */
    private Button insertButton;
    private View rootView;
    /**
     * Read once in onCreateView; EXPENSE resets the currency button to it because that type cannot
     * pick a currency.
     */
    private String defaultCurrency;

    public AccountEdit2Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Kept so updateForm and setAccountType can later look up the type caption, which has no
        // field of its own.
        rootView = inflater.inflate(R.layout.fragment_account_edit2, container, false);
        // The fields must be filled before setupListeners and setupTypeChooser dereference them,
        // so this order cannot change.
        inflateViews(rootView);
        setupListeners();
        setupTypeChooser();

        // Falls back to the default-currency string resource when the preference has never been
        // saved.
        defaultCurrency = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getString(
                        "default_currency",
                        getString(R.string.pref_default_currency));
        currencyPickerButton.setText(defaultCurrency);

        //colorPicker
        final ColorIconAdapter colorAdapter = new ColorIconAdapter(getActivity(), R.layout.listitem_coloricon, R.id.listitem_coloricon_name);
        // The adapter takes Strings, so the resource CharSequences are copied into a String array
        // of the same length.
        CharSequence[] itemNames = getResources().getTextArray(R.array.icon_color_names);
        String[] items = new String[itemNames.length];
        for (int i = 0; i < itemNames.length; i++) {
            items[i] = itemNames[i].toString();
        }
        colorAdapter.addAll(items);
        colorAdapter.toColorMode();
        colorPicker.setAdapter(colorAdapter);

        //pick random color
        colorPicker.setSelection(new Random().nextInt(itemNames.length));

        //iconPicker
        final ColorIconAdapter iconAdapter = new ColorIconAdapter(getActivity(), R.layout.listitem_coloricon, R.id.listitem_coloricon_name);
        CharSequence[] iconNames = getResources().getTextArray(R.array.icon_names);
        String[] icons = new String[iconNames.length];
        for (int i = 0; i < iconNames.length; i++) {
            icons[i] = iconNames[i].toString();
        }
        iconAdapter.addAll(icons);
        iconAdapter.toIconMode();
        iconPicker.setAdapter(iconAdapter);

        // The icon list is drawn in the chosen colour: each colour change passes its position to
        // the icon adapter and forces a redraw.
        colorPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                iconAdapter.setSelectedColorIndex(position);
                iconAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        iconPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        //init values
        showHideFields(null);
        return rootView;
    }

    private void inflateViews(View root) {
        nameText = (TextView) root.findViewById(R.id.account_edit_name);
        colorPicker = (Spinner) root.findViewById(R.id.account_edit_colorselector);
        iconPicker = (Spinner) root.findViewById(R.id.account_edit_iconselector);
        valueText = (TextView) root.findViewById(R.id.account_edit_value);
        currencyPickerButton = (Button) root.findViewById(R.id.account_edit_currencypicker);
        debitButton = root.findViewById(R.id.account_edit_debit);
        creditButton = root.findViewById(R.id.account_edit_credit);
        expenseButton = root.findViewById(R.id.account_edit_expense);
        faButton = root.findViewById(R.id.account_edit_fa);
        // Only the button is hidden; it stays in accountTypeButtons, so fading and hiding still
        // touch it.
        if (!new AppState(getActivity()).isFinancialAssetsEnabled()) {
            faButton.setVisibility(View.GONE);
        }
        accountTypeButtons = new View[]{creditButton, debitButton, expenseButton, faButton};

        detailsCaption = root.findViewById(R.id.account_edit_details_caption);
        detailsCaption.setVisibility(View.GONE);

        shortCode = (TextView) root.findViewById(R.id.account_edit_shortcode);

        purchaseDate = (TextView) root.findViewById(R.id.account_edit_purchasedate);
        purchaseValue = (TextView) root.findViewById(R.id.account_edit_purchasevalue);
        purchaseDateText = (TextView) root.findViewById(R.id.account_edit_purchasedate_text);
        purchaseValueText = (TextView) root.findViewById(R.id.account_edit_purchasevalue_text);

        necessity = (SeekBar) root.findViewById(R.id.account_edit_necessity);
        necessityText = (TextView) root.findViewById(R.id.account_edit_necessity_text);
        necessityDetails = (RelativeLayout) root.findViewById(R.id.account_edit_necessity_details);

        limit = (TextView) root.findViewById(R.id.account_edit_limit);
        limiText = (TextView) root.findViewById(R.id.account_edit_limit_text);

        creditReportDayText = (TextView) root.findViewById(R.id.account_edit_creditcard_credit_report_day_text);
        creditReportDay = (TextView) root.findViewById(R.id.account_edit_creditcard_credit_report_day);

        negativeEnabled = (CheckBox) root.findViewById(R.id.account_edit_negavitve_enabled);

        assetCount = (TextView) root.findViewById(R.id.account_edit_asset_count);
        assetCountText = (TextView) root.findViewById(R.id.account_edit_asset_count_text);
    }

    /**
     * Each button runs the same three steps: record its type, dim the other buttons, and show the
     * fields for that type.
     */
    private void setupTypeChooser() {
        debitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAccountType = AccountType.DEBIT;
                fadeTypeChooserButtons(debitButton);
                showHideFields(selectedAccountType);
            }
        });
        creditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAccountType = AccountType.CREDIT;
                fadeTypeChooserButtons(creditButton);
                showHideFields(selectedAccountType);
            }
        });
        expenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAccountType = AccountType.EXPENSE;
                fadeTypeChooserButtons(expenseButton);
                showHideFields(selectedAccountType);
            }
        });
        faButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAccountType = AccountType.FINANCIAL_ASSET;
                fadeTypeChooserButtons(faButton);
                showHideFields(selectedAccountType);
            }
        });
    }

    private void fadeTypeChooserButtons(View selectedView) {
        // A type is chosen now, so the create mode's insert button may save.
        if (insertButton != null) insertButton.setEnabled(true);
        // The clicked button gets full opacity and the other three half, which marks the current
        // choice.
        for (View view : accountTypeButtons) {
            if (view.equals(selectedView)) {
                view.setAlpha(1f);
            } else {
                view.setAlpha(0.5f);
            }
        }
    }

    /**
     * Both pickers use the library's default click handlers; updateForm later replaces the
     * currency handler.
     */
    private void setupListeners() {
        purchaseDate.setOnClickListener(DatePickerFragment.buildDefaultOnClickListener(getActivity()));
        currencyPickerButton.setOnClickListener(CurrencyPickerFragment.buildDefaultOnClickListener(getActivity()));
    }

    /**
     * Hiding everything first keeps a type change from leaving the previous type's fields on
     * screen. For example, going from CREDIT to EXPENSE hides limit and report day, then shows the
     * necessity widgets and locks the currency to the default.
     */
    private void showHideFields(AccountType type) {
        // hide all
        View[] allViews = new View[]{
                shortCode,
                purchaseDate,
                purchaseDateText,
                purchaseValue,
                purchaseValueText,
                assetCount,
                assetCountText,
                necessity,
                necessityText,
                necessityDetails,
                limit,
                limiText,
                creditReportDayText,
                creditReportDay,
                negativeEnabled
        };
        for (View view : allViews) {
            view.setVisibility(View.GONE);
        }
        if (type != null) {
            detailsCaption.setVisibility(View.VISIBLE);
            switch (type) {
                case CREDIT:
                    limit.setVisibility(View.VISIBLE);
                    limiText.setVisibility(View.VISIBLE);
                    creditReportDayText.setVisibility(View.VISIBLE);
                    creditReportDay.setVisibility(View.VISIBLE);
                    // Every type except EXPENSE re-enables the currency button, which also undoes
                    // the disabling done by disableEditValue.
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
                    currencyPickerButton.setEnabled(false);
                    currencyPickerButton.setText(defaultCurrency);
                    break;
            }
        }
    }


    /**
     * Fills the form from an existing account and removes the type chooser, so the type can't
     * change while editing. Currency changes are also blocked from here on.
     */
    @Override
    public void updateForm(Account account) {
        // The field is set as well as the visible fields, so a later updateValues writes the same
        // type back.
        selectedAccountType = account.getType();
        showHideFields(account.getType());
        nameText.setText(account.getName());
        for (View accountTypeButton : accountTypeButtons) {
            accountTypeButton.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.account_edit_type_caption).setVisibility(View.GONE);
        // Replaces the picker handler from setupListeners. A tap now records an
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
        // Appending an empty string turns each numeric getter into the text the fields show, and
        // updateValues parses it back.
        valueText.setText(account.getCurrentValue() + "");
        currencyPickerButton.setText(account.getCurrency());
        shortCode.setText(account.getCode());
        necessity.setProgress(account.getNecessity());
        limit.setText(account.getLimit() + "");
        creditReportDay.setText(account.getReportDay() + "");
        negativeEnabled.setChecked(account.isNegativeEnabled());
        purchaseDate.setText(StringUtils.formatDate(account.getPurchaseDate()));
        purchaseValue.setText(account.getPurchaseValue() + "");
        assetCount.setText(account.getAssetCount() + "");
        // These positions index the same resource arrays that feed the adapters in onCreateView,
        // so stored indices match the lists.
        iconPicker.setSelection(account.getIcon());
        colorPicker.setSelection(account.getIconColor());
    }

    /**
     * Writes every widget into the given account, even when a parse fails. A failure only marks
     * the field and sets hasError. For example, with limit "abc" the limit field shows an error
     * and the method returns null, but name, type and the other fields are already set on the
     * account.
     */
    @Override
    public Account updateValues(Account account) {
        boolean hasError = false;
        account.setName(nameText.getText().toString());
        account.setType(selectedAccountType);
        String accountValue = valueText.getText().toString();
        try {
            // Empty text counts as 0, so a blank value field saves a zero balance without an
            // error.
            account.setCurrentValue("".equals(accountValue) ? 0 : Float.parseFloat(accountValue));
            // This sits inside the same try, so an unparseable value also leaves the currency
            // unchanged on the account.
            account.setCurrency(currencyPickerButton.getText().toString());
        } catch (NumberFormatException e) {
            valueText.setError(getString(R.string.error_numberformat));
            hasError = true;
        }
        account.setCode(shortCode.getText().toString());
        account.setNecessity(necessity.getProgress());
        try {
            String creditCardLimit = limit.getText().toString();
            account.setLimit("".equals(creditCardLimit) ? 0 : Float.parseFloat(creditCardLimit));
        } catch (NumberFormatException e) {
            limit.setError(getString(R.string.error_numberformat));
            hasError = true;
        }
        try {
            String creditCardReportDay = creditReportDay.getText().toString();
            // A blank field gives report day 1. Any parseable integer, such as 0 or 45, is
            // accepted because no range check is made here.
            account.setReportDay("".equals(creditCardReportDay) ? 1 : Integer.parseInt(creditCardReportDay));
        } catch (NumberFormatException e) {
            creditReportDay.setError(getString(R.string.error_numberformat));
            hasError = true;
        }
        account.setNegativeEnabled(negativeEnabled.isChecked());
        String accountPurchaseDate = purchaseDate.getText().toString();
        // A blank date field gives the current date; any other text goes to
        // StringUtils.parseDateOrNow.
        account.setPurchaseDate("".equals(accountPurchaseDate) ? new Date() : StringUtils.parseDateOrNow(accountPurchaseDate));
        try {
            String accountPurchaseValue = purchaseValue.getText().toString();
            account.setPurchaseValue("".equals(accountPurchaseValue) ? 0 : Float.parseFloat(accountPurchaseValue));
        } catch (NumberFormatException e) {
            purchaseValue.setError(getString(R.string.error_numberformat));
            hasError = true;
        }
        // Stores list positions, not resource values; a Spinner with nothing selected returns
        // INVALID_POSITION (-1).
        account.setIcon(iconPicker.getSelectedItemPosition());
        account.setIconColor(colorPicker.getSelectedItemPosition());
        return hasError ? null : account;
    }

    /**
     * The wizard chose the type on its first page: the form shows that type's fields and no type
     * buttons.
     */
    public void setAccountType(AccountType type) {
        selectedAccountType = type;
        showHideFields(type);
        for (View accountTypeButton : accountTypeButtons) {
            accountTypeButton.setVisibility(View.GONE);
        }
        // Like updateForm, this relies on rootView and the button fields, so it can only be called
        // after onCreateView.
        rootView.findViewById(R.id.account_edit_type_caption).setVisibility(View.GONE);
    }

    /**
     * Locks the value and currency. A later type change through showHideFields, for any type
     * except EXPENSE, turns the currency button back on.
     */
    public void disableEditValue() {
        valueText.setEnabled(false);
        currencyPickerButton.setEnabled(false);
    }

    public Button getInsertButton() {
        return insertButton;
    }

    /**
     * The fragment only enables this button once a type is chosen and never disables it, so the
     * host decides its starting state.
     */
    public void setInsertButton(Button insertButton) {
        this.insertButton = insertButton;
    }
}
