/*
 * Shows four account-type buttons, remembers which one was tapped, dims the others and tells the
 * hosting activity that it may move on. The host must be AccountCreateActivity or
 * AccountCreate2Activity, because setEnabled casts to one of the two. The selected type can be
 * read through getSelectedAccountType once the user has tapped a button.
 */
package com.dalvenia.money.activity.account2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvenia.money.R;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.utils.AppState;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

public class AccountCreate2SelectorFragment extends SlideFragment {

    private View debitButton;
    private View creditButton;
    private View expenseButton;
    private View faButton;
    private View[] accountTypeButtons;
    /**
     * Stays null until a type button is tapped, so getSelectedAccountType returns null before any
     * choice is made.
     */
    private AccountType selectedAccountType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account_create2_step1, container, false);

        debitButton = rootView.findViewById(R.id.account_edit_debit);
        creditButton = rootView.findViewById(R.id.account_edit_credit);
        expenseButton = rootView.findViewById(R.id.account_edit_expense);
        faButton = rootView.findViewById(R.id.account_edit_fa);
        // Only used by fadeTypeChooserButtons, where the order does not matter. The
        // financial-asset button stays in the array even when it is hidden.
        accountTypeButtons = new View[]{creditButton, debitButton, expenseButton, faButton};

        // FINANCIAL_ASSET can only be picked when the app state turns this feature on, because
        // otherwise its button is removed from the layout.
        if (!new AppState(getActivity()).isFinancialAssetsEnabled()) {
            faButton.setVisibility(View.GONE);
        }

        // Without it the type buttons do nothing.
        setupTypeChooser();
        return rootView;
    }

    public AccountType getSelectedAccountType() {
        return selectedAccountType;
    }

    /**
     * The enabled argument is never read. Either way, the call refreshes AccountCreateActivity's
     * add button or shows the Next button of AccountCreate2Activity, depending on which one hosts
     * the slide.
     */
    public void setEnabled(boolean enabled) {
        // The pager wizard AccountCreateActivity hosts this slide too; it shows its add button.
        if (getActivity() instanceof AccountCreateActivity) {
            ((AccountCreateActivity) getActivity()).updateAddButton();
            return;
        }
        ((AccountCreate2Activity) getActivity()).setButtonNextVisible(true);
    }

    /**
     * Each listener runs the same four steps. The type is stored before setEnabled runs, so a host
     * that reacts by reading getSelectedAccountType already sees the new choice.
     */
    private void setupTypeChooser() {
        debitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAccountType = AccountType.DEBIT;
                fadeTypeChooserButtons(debitButton);
                showHideFields(selectedAccountType);
                setEnabled(true);
            }
        });
        creditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAccountType = AccountType.CREDIT;
                fadeTypeChooserButtons(creditButton);
                showHideFields(selectedAccountType);
                setEnabled(true);
            }
        });
        expenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAccountType = AccountType.EXPENSE;
                fadeTypeChooserButtons(expenseButton);
                showHideFields(selectedAccountType);
                setEnabled(true);
            }
        });
        faButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAccountType = AccountType.FINANCIAL_ASSET;
                fadeTypeChooserButtons(faButton);
                showHideFields(selectedAccountType);
                setEnabled(true);
            }
        });
    }

    private void showHideFields(AccountType selectedAccountType) {
        // TODO: hide and show fields depending on account type chosen
    }

    /**
     * Works by identity, since View does not override equals. For example, tapping the credit
     * button leaves it at alpha 1 and sets the debit, expense and financial-asset buttons to 0.5.
     */
    private void fadeTypeChooserButtons(View selectedView) {
        for (View view : accountTypeButtons) {
            if (view.equals(selectedView)) {
                view.setAlpha(1f);
            } else {
                view.setAlpha(0.5f);
            }
        }
    }

}
