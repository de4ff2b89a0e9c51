/*
 * Builds the starter accounts offered during setup from string-array resources, where each entry
 * is a semicolon-separated record whose fields 0, 2 and 3 give the name, icon index and icon-color
 * index. onCreateView reads currency, income and quickInstall from the arguments, builds items
 * only once, and shows them in a multiple-choice list. Tapping a row opens AccountEditActivity
 * with that account and its position, and onActivityResult writes the edited account back into the
 * same item. In quick mode, expense accounts are left out of the shown list and are appended only
 * when getItems is called.
 */
package com.dalvenia.money.fragment.install;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.AccountEditActivity;
import com.dalvenia.money.R;
import com.dalvenia.money.adapter.CheckboxAdapter;
import com.dalvenia.money.adapter.CheckboxAdapterPayload;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InstallAccountsFragment extends Fragment {

    private static final String LOGTAG = InstallAccountsFragment.class.getSimpleName();

    /**
     * Pairs the startActivityForResult call in the click listener with the matching branch in
     * onActivityResult.
     */
    private static final int REQESTCODE_ACCOUNTEDIT = 1000;
    private CheckboxAdapter<Account> adapter;
    /**
     * Shared by the click listener, onActivityResult and getItems, which all treat an index in
     * this list as the row position in the ListView.
     */
    private List<CheckboxAdapterPayload<Account>> items;
    private List<Account> accounts;
    private String defaultCurrency;
    private boolean quickMode;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps items across configuration changes, so the null check below
        // skips rebuilding and earlier edits survive.
        setRetainInstance(true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Log.i(LOGTAG, "savedInstanceState: " + savedInstanceState);

        final View rootView = inflater.inflate(R.layout.fragment_install_accounts, container, false);

        final ListView accountList = (ListView) rootView.findViewById(R.id.install_accounts_list);

        // A new adapter is made every time the view is created, while items may be an existing
        // list carried over from the retained instance.
        adapter = new CheckboxAdapter<>(getActivity(), R.layout.listitem_textwithcheckbox,
                R.id.fragment_textwitchcheckbox_value, R.id.fragment_textwitchcheckbox_details);

        defaultCurrency = getArguments().getString("currency");
        // getFloat returns 0 when the key is absent, so income is never null here.
        final Float income = getArguments().getFloat("income");
        quickMode = getArguments().getBoolean("quickInstall");

        // Builds the list only on the first view creation, because the retained fragment already
        // holds it afterwards.
        if (items == null) {
            items = setupAccounts(defaultCurrency, income);
        }

        adapter.addAll(items);
        adapter.addAllOrigins(items);
        accountList.setAdapter(adapter);
        accountList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Relies on the adapter showing items in the same order, so that the tapped
                // position is also the index into items.
                Account account = items.get(position).payload;

                Intent accountEditIntent = new Intent(getActivity(), AccountEditActivity.class);
                accountEditIntent.putExtra("SELECTED_ACCOUNT", account);
                accountEditIntent.putExtra("DISABLE_SAVE_AND_RETURN", true);
                // The position travels through the edit screen and comes back in the result, so
                // onActivityResult can find the row to update.
                accountEditIntent.putExtra("RETURN_POSITION", position);
                startActivityForResult(accountEditIntent, REQESTCODE_ACCOUNTEDIT);
            }
        });

        return rootView;
    }

    private List<CheckboxAdapterPayload<Account>> setupAccounts(String defaultCurrency, Float income) {
        // Also stores the unwrapped accounts in the field before wrapping them for the adapter.
        accounts = new ArrayList<>();

        accounts.addAll(loadAccountsFromFile(defaultCurrency, income));

        return wrapAccounts(accounts);
    }

    /**
     * Turns accounts into rows, setting a type heading only on the first account of each run of
     * equal type; for types CC, CC, DEBIT the headings are name, null, name. Expense rows show
     * empty value text, and other rows show the formatted current value.
     */
    private List<CheckboxAdapterPayload<Account>> wrapAccounts(List<Account> accounts) {
        List<CheckboxAdapterPayload<Account>> wrappedAccounts = new ArrayList<>();

        String currentTypeDescription;
        AccountType prevAccountType = null;

        for (Account a : accounts) {

            // prevAccountType starts as null and equals(null) is false, so the first account
            // always takes the else branch and gets a heading.
            if (a.getType().equals(prevAccountType)) {
                currentTypeDescription = null;
            } else {
                prevAccountType = a.getType();
                // The int from getType indexes the account_edit_types string array, so that array
                // must have an entry for every type number.
                currentTypeDescription = getResources().getStringArray(R.array.account_edit_types)[prevAccountType.getType()];
            }

            // Both typed arrays are obtained and recycled inside each loop iteration.
            TypedArray icons = getResources().obtainTypedArray(R.array.icons);
            // Falls back to the default drawable when the entry at the icon index is not a
            // resource.
            int iconResId = icons.getResourceId(a.getIcon(), R.drawable.ic_a_money);
            TypedArray iconBackgrounds = getResources().obtainTypedArray(R.array.icon_color_shapes);
            int iconBgResId = iconBackgrounds.getResourceId(a.getIconColor(), R.drawable.shape_round_grey);

            icons.recycle();
            iconBackgrounds.recycle();

            wrappedAccounts.add(new CheckboxAdapterPayload<>(a.getName(), currentTypeDescription,
                    a.getName(), a.getType().equals(AccountType.EXPENSE) ? "" : StringUtils.format(a.getCurrentValue()), a, true, iconResId, iconBgResId));
        }
        return wrappedAccounts;
    }

    /**
     * Reads credit-card, debit and fa records in that order, which keeps accounts grouped by type
     * for the heading logic in wrapAccounts. A record with fewer than four fields throws
     * ArrayIndexOutOfBoundsException, and a non-numeric icon field throws NumberFormatException.
     */
    private List<? extends Account> loadAccountsFromFile(String defaultCurrency, Float income) {

        List<Account> accounts = new ArrayList<>();

        String[] creditCards = getResources().getStringArray(R.array.setup_accounts_cc);
        for (String s : creditCards) {
            String[] values = s.split(";");
            Account account = new Account(values[0].trim(),
                    0.0f, defaultCurrency, 0f, 1);
            account.setIcon(Integer.parseInt(values[2].trim()));
            account.setIconColor(Integer.parseInt(values[3].trim()));
            accounts.add(account);
        }

        String[] debitAccounts = getResources().getStringArray(R.array.setup_accounts_debit);
        for (String s : debitAccounts) {
            String[] values = s.split(";");
            Account account = new Account(values[0].trim(),
                    0.0f, defaultCurrency, false);
            account.setIcon(Integer.parseInt(values[2].trim()));
            account.setIconColor(Integer.parseInt(values[3].trim()));
            accounts.add(account);
        }

        String[] faAccounts = getResources().getStringArray(R.array.setup_accounts_fa);
        for (String s : faAccounts) {
            String[] values = s.split(";");
            Account account = new Account(values[0].trim(),
                    2 * income, defaultCurrency, "", new Date(), 2 * income);
            account.setIcon(Integer.parseInt(values[2].trim()));
            account.setIconColor(Integer.parseInt(values[3].trim()));
            accounts.add(account);
        }

        // if it's detailed install then I need to load expense accounts manually
        if (!quickMode) {
            accounts.addAll(loadExpenseAccounts(defaultCurrency));
        }
        return accounts;
    }

    /**
     * Unlike the other records, field 1 is parsed as an int here and passed to the constructor.
     */
    private List<Account> loadExpenseAccounts(String defaultCurrency) {

        List<Account> accounts = new ArrayList<>();

        String[] expenseAccounts = getResources().getStringArray(R.array.setup_accounts_expense);
        for (String s : expenseAccounts) {
            String[] values = s.split(";");
            Account account = new Account(values[0].trim(),
                    0.0f, defaultCurrency, Integer.parseInt(values[1].trim()));

            account.setIcon(Integer.parseInt(values[2].trim()));
            account.setIconColor(Integer.parseInt(values[3].trim()));

            accounts.add(account);
        }

        return accounts;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQESTCODE_ACCOUNTEDIT:
                // A result without extras, such as one from a cancelled edit, is ignored.
                if (null != data && null != data.getExtras()) {

                    // -1 is the fallback when the position extra is absent, and that case leaves
                    // the list untouched.
                    int position = data.getExtras().getInt("RETURN_POSITION", -1);
                    if (-1 != position) {
                        Account currentAccount = (Account) data.getExtras().getSerializable("SELECTED_ACCOUNT");

                        // Replaces the payload, then recomputes value, details and icons the same
                        // way wrapAccounts does; the type heading is left as it was.
                        items.get(position).payload = currentAccount;

                        items.get(position).value = items.get(position).payload.getName();
                        items.get(position).details = currentAccount.getType().equals(AccountType.EXPENSE) ? "" : StringUtils.format(items.get(position).payload.getCurrentValue());

                        TypedArray icons = getResources().obtainTypedArray(R.array.icons);
                        items.get(position).iconResId = icons.getResourceId(items.get(position).payload.getIcon(), R.drawable.ic_a_money);

                        TypedArray iconBackgrounds = getResources().obtainTypedArray(R.array.icon_color_shapes);
                        items.get(position).iconBgResId = iconBackgrounds.getResourceId(items.get(position).payload.getIconColor(), R.drawable.shape_round_grey);

                        icons.recycle();
                        iconBackgrounds.recycle();

                        // Redraws the list so the changed fields of the edited row appear.
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
        }
    }

    /**
     * In quick mode, each call wraps a fresh set of expense accounts and appends it to items.
     * wrapAccounts starts with no previous type, so the first appended expense gets a heading.
     */
    public List<CheckboxAdapterPayload<Account>> getItems() {

        if (quickMode) {
            List<Account> expenses = loadExpenseAccounts(defaultCurrency);

            items.addAll(wrapAccounts(expenses));
        }

        return items;
    }
}
