/*
 * Runs a form for recording a transfer between two accounts, or income into one account, and turns
 * the filled form into a Transaction. Two cursor loaders fill the source and target spinners. Two
 * more look up the last-used accounts when the preferences hold none. Each loader result stores
 * ids in parallel lists, tries to select the wanted id in its spinner, and once enough ids and
 * lists are present, fetches full Account rows and rebuilds the currency picker. Passing a
 * Transaction in the "SELECTED_TRANSACTION" argument switches the form to editing that
 * transaction. setupSelection must run only after onCreateView has cleared the ids and lists,
 * which it does at the end.
 */
package com.dalvenia.money.fragment.transaction;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvenia.lib.ui.DatePickerFragment;
import com.dalvenia.lib.ui.TimePickerFragment;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.adapter.AccountAdapterWithAddDeposit;
import com.dalvenia.money.adapter.AccountCursorAdapter;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.AppState;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own LoaderCallbacks. Every loader callback runs this class's switch on the loader
 * id, so a new id needs a case in both onCreateLoader and onLoadFinished, or those methods throw.
 */
public class TransactionTransferFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOGTAG = TransactionTransferFragment.class.getSimpleName();

    /**
     * Loader ids 1 to 4 are the only values onCreateLoader and onLoadFinished accept; any other id
     * throws a RuntimeException.
     */
    private static final int LOADER_FROM_ACCOUNTS = 1;

    private static final int LOADER_LAST_FROM_ACCOUNT = 2;

    private static final int LOADER_TO_ACCOUNTS = 3;

    private static final int LOADER_LAST_TO_ACCOUNT = 4;

    /**
     * When true, and no transaction is passed and aux controls are not hidden, the form opens with
     * the extra fields shown instead of hidden.
     */
    public static final String ARG_TOGGLE_DETAILS_MODE = "TOGGLE_DETAILS_MODE";

    /**
     * When true, onCreateView hides the date, time, type header, adder wrapper and value-type
     * radio group, and the details-mode argument is then ignored.
     */
    public static final String ARG_HIDE_AUX_CONTROLS = "HIDE_AUX_CONTROLS";

    private AccountCursorAdapter accountFromAdapter = null;

    private AccountCursorAdapter accountToAdapter = null;

    private View rootView;

    private Spinner accountFromSpinner;

    private Spinner accountToSpinner;

    private TextView transactionTransferHeader;

    private TextView amountTextView;

    private EditText descriptionTextView;

    private TextView transferDateTextView;

    private TextView transferTimeTextView;

    private TextView transferTypeHeader;

    private RadioGroup valueTypeRadio;

    private RadioButton transferTypeTransactionAmount;

    private View transferFromArrow;

    private View transferToArrow;

    private View transferIndicatorArrow;

    private ImageButton calculatorButton;

    /**
     * Views that showExtraFields and hideExtraFields switch together; transferTypeHeader and
     * valueTypeRadio also belong to auxAmountControls, so showing extra fields makes them visible
     * again.
     */
    private View[] hiddenViews;

    /**
     * Views hidden by hideAuxAmountControls; calculatorButton is one of them, which is why
     * onCreateView re-shows it after hiding these in edit mode.
     */
    private View[] auxAmountControls;

    /**
     * Wanted source account id; null until set from the transaction, the preferences, the
     * last-from loader or a spinner pick. loadAccounts treats 0 as having no source account and -1
     * as not set.
     */
    private Integer accountFromId = null;

    private Integer accountToId = null;

    /**
     * Account ids in the same order as the rows of the matching adapter cursor, so indexOf(id) is
     * also the spinner position. Filled only by onLoadFinished, which replaces them, and also
     * cleared by onCreateView and resetForm.
     */
    private final List<Integer> accountFromIds = new ArrayList<>();

    /**
     * Target-side twin of accountFromIds, kept in the row order of accountToAdapter's cursor.
     */
    private final List<Integer> accountToIds = new ArrayList<>();

    /**
     * Mirrors whether hiddenViews are currently gone; toggleDetails reads it to pick the opposite
     * state.
     */
    private boolean extraFieldsHidden = true;

    /**
     * Non-null only when the arguments carry "SELECTED_TRANSACTION"; it then drives edit mode and
     * the values setupSelection puts in the form.
     */
    private Transaction selectedTransaction;

    /**
     * Base time for the date and time fields; getValues takes only its seconds and milliseconds,
     * since date, hour and minute come back from the text fields.
     */
    private Date transferDate = new Date();

    /**
     * Income mode hides the source side: getValues sends a null source id, and
     * checkAllLoadersReady accepts a ready target alone.
     */
    private boolean incomeMode = false;

    /**
     * Read from the "TRANSACTION_INTEREST_MODE" argument only when a transaction is being edited;
     * setupSelection then applies toInterestMode.
     */
    private boolean interestMode = false;

    /**
     * Set in edit mode; it makes showCurrencyPicker return at once, so the currency spinner keeps
     * no adapter while editing.
     */
    private boolean editMode = false;

    private Spinner currencySpinner;

    /**
     * Becomes true after the first onResume, which then stops calling setupSelection; a view built
     * later calls it from onCreateView instead.
     */
    private boolean resumed;

    /**
     * Currency stored under the "default_currency" preference, with a string resource as fallback;
     * it decides which amounts refreshCurrencyDetails leaves out.
     */
    private String defaultCurrency;

    private TextView currencyDetails;

    /**
     * Full row for accountFromId, filled by loadAccounts. It is null when the id is 0, when no row
     * matches, or after the spinner reports nothing selected.
     */
    private Account fromAccount;

    private Account toAccount;

    /**
     * Registered for URI_ACCOUNT and its descendants in onCreateView and unregistered in
     * onDestroyView, so each created view registers exactly one observer.
     */
    private ContentObserver accountObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Read before setupViewsFromValues, whose refreshCurrencyDetails compares currencies
        // against this value.
        defaultCurrency = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("default_currency", getString(R.string.pref_default_currency));

        rootView = inflater.inflate(R.layout.fragment_transaction_transfer, container, false);

        // Adapters start without a cursor; onLoadFinished hands them one through changeCursor.
        accountFromAdapter = new AccountCursorAdapter(getActivity(), null);
        accountFromAdapter.setLabelsEnabled(false);
        // With financial assets enabled, the target list uses AccountAdapterWithAddDeposit instead
        // of the plain account adapter.
        if (new AppState(getActivity()).isFinancialAssetsEnabled())
            accountToAdapter = new AccountAdapterWithAddDeposit(getActivity(), null);
        else
            accountToAdapter = new AccountCursorAdapter(getActivity(), null);
        accountToAdapter.setLabelsEnabled(false);
        getLoaderManager().initLoader(LOADER_FROM_ACCOUNTS, null, this);
        getLoaderManager().initLoader(LOADER_TO_ACCOUNTS, null, this);

        // The Handler binds to the looper of the thread creating the view, so onChange runs on
        // that thread; a change to account data reloads both lists, but only while the fragment is
        // visible.
        accountObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (isVisible()) {
                    getLoaderManager().restartLoader(TransactionTransferFragment.LOADER_FROM_ACCOUNTS,
                            null, TransactionTransferFragment.this);
                    getLoaderManager().restartLoader(TransactionTransferFragment.LOADER_TO_ACCOUNTS,
                            null, TransactionTransferFragment.this);
                    super.onChange(selfChange);
                }
            }
        };
        getActivity().getContentResolver().registerContentObserver(MoneyContentProvider.URI_ACCOUNT, true, accountObserver);

        // setupViews must run first because the listeners and all later steps use the view fields
        // it assigns.
        setupViews();
        setupListeners();

        // Edit layout: show every detail field, then hide the aux controls but bring back the
        // calculator button, and keep the adder wrapper closed until that button is pressed.
        if (getArguments() != null) {
            selectedTransaction = (Transaction)getArguments().getSerializable("SELECTED_TRANSACTION");
            if (selectedTransaction != null) {
                setupViewsFromValues();
                showExtraFields();
                hideAuxAmountControls();
                calculatorButton.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.transaction_transfer_adder_wrapper).setVisibility(View.GONE);
            }

            if (getArguments().getBoolean(ARG_HIDE_AUX_CONTROLS, false)) {
                View[] hideList = {
                    transferDateTextView,
                    transferTimeTextView,
                    transferTypeHeader,
                    rootView.findViewById(R.id.transaction_transfer_adder_wrapper),
                    valueTypeRadio
                };

                for (View view : hideList)
                    view.setVisibility(View.GONE);
            }

            // The details toggle only applies to a new entry whose aux controls are shown; with no
            // arguments at all the details start hidden.
            if (selectedTransaction == null && !getArguments().getBoolean(ARG_HIDE_AUX_CONTROLS, false))
                if (getArguments().getBoolean(ARG_TOGGLE_DETAILS_MODE, false))
                    showExtraFields();
                else
                    hideExtraFields();
        }
        else
            hideExtraFields();

        // Shows transferDate, which is still the field initialiser's time unless setupSelection
        // already ran and set it.
        setupDateTimeViews();

        // if we want to reload self from last saved preferences, clear and load accounts again
        accountFromIds.clear();
        accountToIds.clear();
        // With ids and lists emptied, no spinner selection can happen until setupSelection
        // supplies ids and the loaders supply fresh lists.
        accountFromId = null;
        accountToId = null;

        // Covers a view rebuilt after the first resume, when onResume would skip setupSelection.
        if (resumed)
            setupSelection();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume fills the form; later resumes leave what the user typed.
        if (!resumed)
            setupSelection();

        resumed = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView so the observer does not outlive this view.
        getActivity().getContentResolver().unregisterContentObserver(accountObserver);
    }

    private void setupSelection() {
        // A non-null, non-zero source id means a transfer; a null or 0 source id puts the form in
        // income mode.
        if (selectedTransaction != null) {
            if (selectedTransaction.getFromId() != null && selectedTransaction.getFromId() != 0)
                toTransferMode();
            else
                toIncomeMode();

            // A transaction with neither id nor source id keeps the adder wrapper closed.
            if (selectedTransaction.getId() == null && selectedTransaction.getFromId() == null)
                rootView.findViewById(R.id.transaction_transfer_adder_wrapper).setVisibility(View.GONE);

            // Takes the stored time so getValues keeps its seconds and milliseconds when the date
            // text is left unchanged.
            transferDate = selectedTransaction.getTime();

            // A zero amount shows as an empty field rather than "0".
            if (0.0 == selectedTransaction.getAmount())
                amountTextView.setText("");
            else
                amountTextView.setText(StringUtils.formatSimplest((float) selectedTransaction.getAmount()));

            descriptionTextView.setText(selectedTransaction.getComment());
            setupDateTimeViews();

            // The ids are set before selection; if the lists are still empty here, the later
            // onLoadFinished calls select the spinners instead.
            accountFromId = selectedTransaction.getFromId();
            accountToId = selectedTransaction.getToId();

            selectFromSpinnerIfReady();
            selectToSpinnerIfReady();

            // Applied after income or transfer mode so its header and hidden spinners win, while
            // incomeMode keeps the value the earlier step set.
            if (interestMode)
                toInterestMode();
        }
        else {
            // set form values from last saved values if there is no transaction to set data from
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // -1 means no saved account, and the provider's last-used query is started instead; a
            // saved id is used directly.
            int from = prefs.getInt("last_from", -1);
            int to = prefs.getInt("last_to", -1);

            if (-1 == from)
                getLoaderManager().initLoader(LOADER_LAST_FROM_ACCOUNT, null, this);
            else
                accountFromId = from;

            if (-1 == to)
                getLoaderManager().initLoader(LOADER_LAST_TO_ACCOUNT, null, this);
            else
                accountToId = to;

            // resetForm restarts the list loaders and restarts a last-used loader only for an id
            // still null, so saved preference ids skip that query.
            resetForm();
            transferDate = new Date();
            // New entries always start as transfers, regardless of the last mode used.
            toTransferMode();
        }
    }

    private void setupViewsFromValues() {
        // A missing key reads as false, leaving interest mode off.
        interestMode = getArguments().getBoolean("TRANSACTION_INTEREST_MODE");

        refreshCurrencyDetails(selectedTransaction.getValueInSrcCurr(), selectedTransaction.getSrcCurrency(),
                selectedTransaction.getValueInDstCurr(), selectedTransaction.getDstCurrency());

        // Per-unit ratios of the stored currency values to the stored amount. For example, amount
        // 50 with valueInSrcCurr 200 gives a ratio of 4, so typing 10 later shows 40 in the source
        // currency.
        final double srcCurrencyRatio = 1.0 / selectedTransaction.getAmount() * selectedTransaction.getValueInSrcCurr();
        final double dstCurrencyRatio = 1.0 / selectedTransaction.getAmount() * selectedTransaction.getValueInDstCurr();

        // Recomputes the currency lines on each edit of the amount; an unparsable amount sets an
        // error and leaves the previous lines shown.
        amountTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final double newValue;
                try {
                    newValue = StringUtils.parse(s.toString());
                } catch (ParseException e) {
                    amountTextView.setError(getString(R.string.error_numberformat));
                    return;
                }

                amountTextView.setError(null);

                refreshCurrencyDetails(
                    newValue * srcCurrencyRatio, selectedTransaction.getSrcCurrency(),
                    dstCurrencyRatio * newValue, selectedTransaction.getDstCurrency()
                );
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Makes the details view visible even when refreshCurrencyDetails has just hidden it for
        // empty text.
        currencyDetails.setVisibility(View.VISIBLE);
        // Editing keeps the currencies stored in the transaction, so this flag stops the currency
        // picker from being built.
        editMode = true;
    }

    private void refreshCurrencyDetails(double srcValue, String srcCurrency, double dstValue, String dstCurrency) {
        // Builds up to two lines. The source value appears when its currency differs from the
        // default. The target value appears when its currency differs from the default and from a
        // non-null source currency. The newline appears only when both lines do. With default EUR,
        // 100 USD to 80 GBP gives two lines, USD to USD gives one, and EUR to EUR gives empty
        // text.
        String text = "";
        if (!defaultCurrency.equals(srcCurrency))
            text += StringUtils.format(srcValue) + " " + srcCurrency;
        if (!defaultCurrency.equals(srcCurrency) && !defaultCurrency.equals(dstCurrency) && srcCurrency != null && !srcCurrency.equals(dstCurrency))
            text += "\n";
        if (!defaultCurrency.equals(dstCurrency) && srcCurrency != null && !srcCurrency.equals(dstCurrency))
            text += StringUtils.format(dstValue) + " " + dstCurrency;

        // Empty text hides the view so no blank row remains.
        if (text.isEmpty())
            currencyDetails.setVisibility(View.GONE);
        else
            currencyDetails.setVisibility(View.VISIBLE);

        currencyDetails.setText(text);
    }

    private void setupViews() {
        accountFromSpinner = (Spinner)rootView.findViewById(R.id.transaction_transfer_from);
        accountFromSpinner.setAdapter(accountFromAdapter);

        accountToSpinner = (Spinner)rootView.findViewById(R.id.transaction_transfer_to);
        accountToSpinner.setAdapter(accountToAdapter);

        transactionTransferHeader = (TextView)rootView.findViewById(R.id.transaction_transfer_header);
        amountTextView = (TextView)rootView.findViewById(R.id.transaction_transfer_amount);
        descriptionTextView = (EditText)rootView.findViewById(R.id.transaction_transfer_description);
        transferDateTextView = (TextView)rootView.findViewById(R.id.transaction_transfer_date);
        transferTimeTextView = (TextView)rootView.findViewById(R.id.transaction_transfer_time);
        transferTypeHeader = (TextView)rootView.findViewById(R.id.transaction_transfer_type_header);
        valueTypeRadio = (RadioGroup)rootView.findViewById(R.id.transaction_transfer_mode);
        transferTypeTransactionAmount = (RadioButton)rootView.findViewById(R.id.transaction_transfer_type_expense);
        transferFromArrow = rootView.findViewById(R.id.transaction_transfer_down_arrow_1);
        transferToArrow = rootView.findViewById(R.id.transaction_transfer_down_arrow_2);
        transferIndicatorArrow = rootView.findViewById(R.id.transaction_transfer_transition_wrapper);
        // The transfer arrow stays invisible until onAllLoadersAreLoaded sets its alpha to 1.
        transferIndicatorArrow.setAlpha(0f);
        calculatorButton = (ImageButton) rootView.findViewById(R.id.transaction_transfer_addamount);

        currencySpinner = (Spinner) rootView.findViewById(R.id.transaction_transfer_currency);
        // Hidden until showCurrencyPicker finds at least two distinct currencies.
        currencySpinner.setVisibility(View.GONE);

        currencyDetails = (TextView) rootView.findViewById(R.id.transaction_transfer_currencyinfo);
        currencyDetails.setVisibility(View.GONE);

        // Groups built here depend on the fields assigned above, so this must stay after the
        // lookups.
        hiddenViews = new View[] {
            descriptionTextView, transferDateTextView, transferTimeTextView, transferTypeHeader, valueTypeRadio
        };

        auxAmountControls = new View[] {
            calculatorButton, transferTypeHeader, valueTypeRadio
        };
    }

    private void setupListeners() {
        // The adder's input field, shared by the calculator, add and subtract handlers.
        final TextView addMoreAmountTextView = (TextView)rootView.findViewById(R.id.transaction_transfer_moreamount);
        calculatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.transaction_transfer_adder_wrapper).setVisibility(View.VISIBLE);
                addMoreAmountTextView.requestFocus();
                calculatorButton.setVisibility(View.GONE);
                accountToSpinner.setVisibility(View.VISIBLE);
            }
        });

        ImageButton addButton = (ImageButton)rootView.findViewById(R.id.transaction_transfer_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty amount counts as 0. The added value is then parsed, summed and written
                // back: "12.5" plus "7.5" gives "20" through formatSimplest. A parse failure marks
                // the adder field, and the adder field is cleared either way.
                try {
                    if ("".equals(amountTextView.getText().toString()))
                        amountTextView.setText("0");

                    // locale-aware like the amount itself (Float.parseFloat refused a decimal comma)
                    float currentValue = StringUtils.parse(amountTextView.getText().toString());
                    float addValue = StringUtils.parse(addMoreAmountTextView.getText().toString());
                    currentValue += addValue;
                    amountTextView.setText(StringUtils.formatSimplest(currentValue));
                }
                catch (NumberFormatException | ParseException e) {
                    addMoreAmountTextView.setError(getResources().getString(R.string.error_numberformat));
                }

                addMoreAmountTextView.setText("");
            }
        });

        ImageButton subtractButton = (ImageButton)rootView.findViewById(R.id.transaction_transfer_subtract);
        subtractButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as add but subtracting, so the result can go below zero: "5" minus
                // "7.5" gives "-2.5".
                try {
                    if ("".equals(amountTextView.getText().toString()))
                        amountTextView.setText("0");

                    // locale-aware like the amount itself (Float.parseFloat refused a decimal comma)
                    float currentValue = StringUtils.parse(amountTextView.getText().toString());
                    float addValue = StringUtils.parse(addMoreAmountTextView.getText().toString());
                    currentValue -=  addValue;
                    amountTextView.setText(StringUtils.formatSimplest(currentValue));
                }
                catch (NumberFormatException | ParseException e) {
                    addMoreAmountTextView.setError(getResources().getString(R.string.error_numberformat));
                }

                addMoreAmountTextView.setText("");
            }
        });

        accountFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item id becomes the account id; both accounts are then refetched
                // and the currency list rebuilt, on every selection including the programmatic
                // ones from select*IfReady.
                accountFromId = (int)id;
                loadAccounts();
                showCurrencyPicker();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Only the fetched account is dropped; accountFromId keeps its last value.
                fromAccount = null;
            }
        });

        accountToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                accountToId = (int)id;
                loadAccounts();
                showCurrencyPicker();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                toAccount = null;
            }
        });
    }

    private void setupDateTimeViews() {
        // getValues reads these texts back, so they, not transferDate, decide the saved date, hour
        // and minute; the pickers from the shared UI library edit them.
        transferDateTextView.setText(StringUtils.formatDate(transferDate));
        transferDateTextView.setOnClickListener(DatePickerFragment.buildDefaultOnClickListener(getActivity()));
        transferTimeTextView.setText(StringUtils.formatTime(transferDate));
        transferTimeTextView.setOnClickListener(TimePickerFragment.buildDefaultOnClickListener(getActivity()));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderType, Bundle args) {
        Loader<Cursor> retValue;

        switch (loaderType) {
            case LOADER_FROM_ACCOUNTS:
                // Source list sorted by account type ascending, with its own provider selection.
                retValue = new CursorLoader(
                    getActivity(),
                    MoneyContentProvider.URI_ACCOUNT,
                    null,
                    MoneyContentProvider.QueryArgs.DEFAULT_ACCOUNT_FROM_WHEREARGS,
                    null,
                    "atype ASC, name ASC"
                );
                break;

            case LOADER_TO_ACCOUNTS:
                // Target list sorted by account type descending, so the order differs from the
                // source list.
                retValue = new CursorLoader(
                    getActivity(),
                    MoneyContentProvider.URI_ACCOUNT,
                    null,
                    MoneyContentProvider.QueryArgs.DEFAULT_ACCOUNT_TO_WHEREARGS,
                    null,
                    "atype DESC, name ASC"
                );
                break;

            case LOADER_LAST_TO_ACCOUNT:
                // Sub-path "lastTo" under the account URI, with no projection, selection or sort;
                // onLoadFinished reads only the "_id" of the first row.
                Uri uriTo = MoneyContentProvider.URI_ACCOUNT.buildUpon().appendPath("lastTo").build();
                retValue = new CursorLoader(
                    getActivity(),
                    uriTo,
                    null,
                    null,
                    null,
                    null
                );
                break;

            case LOADER_LAST_FROM_ACCOUNT:
                Uri uriFrom = MoneyContentProvider.URI_ACCOUNT.buildUpon().appendPath("lastFrom").build();
                retValue = new CursorLoader(
                    getActivity(),
                    uriFrom,
                    null,
                    null,
                    null,
                    null
                );
                break;

            default:
                throw new RuntimeException("not implemented type: " + loaderType);
        }

        return retValue;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty result changes nothing: the lists and adapter keep their previous contents, and
        // a last-used lookup leaves its id null.
        if (0 == cursor.getCount())
            return;
        // Locks on the fragment, the same monitor as the synchronized methods, so id lists and
        // fetched accounts are not changed while those run.
        synchronized (this) {
            switch (loader.getId()) {
                case LOADER_FROM_ACCOUNTS:
                    // Cleared before refilling because loadAccountIdsFromCursor appends; indexOf
                    // positions then match the new cursor's rows.
                    accountFromIds.clear();
                    loadAccountIdsFromCursor(accountFromIds, cursor);
                    accountFromAdapter.changeCursor(cursor);
                    accountFromAdapter.notifyDataSetChanged();
                    selectFromSpinnerIfReady();
                    checkAllLoadersReady();
                    break;

                case LOADER_TO_ACCOUNTS:
                    accountToIds.clear();
                    loadAccountIdsFromCursor(accountToIds, cursor);
                    accountToAdapter.changeCursor(cursor);
                    accountToAdapter.notifyDataSetChanged();
                    selectToSpinnerIfReady();
                    checkAllLoadersReady();
                    break;

                case LOADER_LAST_FROM_ACCOUNT:
                    // Only the first row counts as the last-used account.
                    cursor.moveToPosition(0);
                    accountFromId = cursor.getInt(cursor.getColumnIndex("_id"));
                    selectFromSpinnerIfReady();
                    checkAllLoadersReady();
                    break;

                case LOADER_LAST_TO_ACCOUNT:
                    cursor.moveToPosition(0);
                    accountToId = cursor.getInt(cursor.getColumnIndex("_id"));
                    selectToSpinnerIfReady();
                    checkAllLoadersReady();
                    break;

                default:
                    throw new RuntimeException("not implemented loader id: " + loader.getId());
            }
        }
    }

    /**
     * Nothing is released here; the adapters keep the cursors they were given.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public static void loadAccountIdsFromCursor(final List<Integer> targetList, final Cursor cursor) {
        // Shortcut that reads the "_id" column.
        loadAccountIdsFromCursor(targetList, cursor, "_id");
    }

    public static void loadAccountIdsFromCursor(final List<Integer> targetList, final Cursor cursor, final String key) {
        // Appends the key column of every row in cursor order without clearing the list, then
        // moves back to the first row so later readers of the cursor start there. A 3-row cursor
        // appends 3 ids.
        cursor.moveToFirst();
        final int idIndex = cursor.getColumnIndex(key);
        for (int i = 0; i < cursor.getCount(); i++) {
            targetList.add(cursor.getInt(idIndex));
            cursor.moveToNext();
        }
        cursor.moveToFirst();
    }

    private void selectFromSpinnerIfReady() {
        // Needs both the loaded list and a wanted id; whichever arrives second triggers the
        // selection.
        if (! accountFromIds.isEmpty() && accountFromId != null) {
            // indexOf returns -1 when the id is not in the list, for example a deleted account; an
            // IndexOutOfBoundsException from setSelection is reported through Tracker with
            // position and size instead of propagating.
            final Integer position = accountFromIds.indexOf(accountFromId);

            try {
                accountFromSpinner.setSelection(position);
            }
            catch (IndexOutOfBoundsException e) {
                Tracker.track(
                        String.format("Try to get index %d, but array size is %d", position, accountFromIds.size()),
                        e
                );
            }
        }
    }

    private void selectToSpinnerIfReady() {
        // Target-side twin of selectFromSpinnerIfReady, with the same -1 and exception handling.
        if (! accountToIds.isEmpty() && accountToId != null) {
            final Integer position = accountToIds.indexOf(accountToId);

            try {
                accountToSpinner.setSelection(position);
            }
            catch (IndexOutOfBoundsException e) {
                Tracker.track(
                        String.format("Try to get index %d, but array size is %d", position, accountToIds.size()),
                        e
                );
            }
        }
    }

    private synchronized void checkAllLoadersReady() {
        // Fires when both sides have a list and an id, or in income mode when only the target side
        // does. For example, income mode with target list loaded and accountToId 7 proceeds even
        // if the source list is empty. Every qualifying loader result fires it again.
        if ((!accountToIds.isEmpty() && accountToId != null && !accountFromIds.isEmpty() && accountFromId != null) ||
             !accountToIds.isEmpty() && accountToId != null && isIncomeMode()) {
            onAllLoadersAreLoaded();
        }
    }

    private void onAllLoadersAreLoaded() {
        // Shows the transfer arrow even when loadAccounts then returns false.
        transferIndicatorArrow.setAlpha(1f);

        // The picker needs the fetched accounts, so it runs only when the fetch ran.
        boolean loadingReady = loadAccounts();
        if (loadingReady)
            showCurrencyPicker();
    }

    /**
     * fetch account details directly from the db
     * @return true if both account ids are set and the accounts were fetched
     */
    private synchronized boolean loadAccounts() {
        boolean result;
        // A null or -1 id on either side returns false and leaves the previous fetched accounts
        // untouched.
        if (accountFromId!=null && accountToId!=null && -1!=accountFromId && -1!=accountToId) {

            long start = System.currentTimeMillis();

            ContentResolver cr = getActivity().getContentResolver();

            // Id 0 stands for no source account, so no query is made.
            if (accountFromId == 0) {
                fromAccount = null;
            } else {
                // Queries synchronously on the calling thread, which for the spinner listeners and
                // loader callbacks is the UI thread; no row yields a null account.
                Cursor fromCursor = cr.query(ContentUris.withAppendedId(MoneyContentProvider.URI_ACCOUNT, accountFromId), null, null, null, null);
                if (0 == fromCursor.getCount()) {
                    fromAccount = null;
                } else {
                    fromCursor.moveToFirst();
                    fromAccount = MoneyContentProvider.AccountBuilder.build(fromCursor);
                }
                fromCursor.close();
            }

            // The target is always queried, with no special case for id 0.
            Cursor toCursor = cr.query(ContentUris.withAppendedId(MoneyContentProvider.URI_ACCOUNT, accountToId), null, null, null, null);
            if (0 == toCursor.getCount()) {
                toAccount = null;
            } else {
                toCursor.moveToFirst();
                toAccount = MoneyContentProvider.AccountBuilder.build(toCursor);
            }
            toCursor.close();

            // Logs how long the two lookups took.
            Log.i(LOGTAG, "fetching accounts takes: " + (System.currentTimeMillis() - start) + "ms");
            result = true;
        } else
            result = false;
        return result;
    }

    private synchronized void showCurrencyPicker() {
        // Editing keeps the stored currencies, so no picker is offered.
        if (editMode)
            return;
        if (accountFromId!=null && accountToId!=null && -1!=accountToId && fromAccount!=null && toAccount!=null) {
            // A set removes duplicates. An empty target currency adds the default currency, and
            // empty strings are dropped before sorting. From USD to EUR gives [EUR, USD] with USD
            // selected and the spinner shown; USD to USD gives [USD] and the spinner hidden.
            Set<String> elems = new HashSet<>();

            if (fromAccount != null)
                elems.add(fromAccount.getCurrency());
            elems.add(toAccount.getCurrency());

            if (toAccount.getCurrency().isEmpty())
                elems.add(defaultCurrency);

            List<String> currencies = new ArrayList<>();
            for (String currency : elems) {
                if (!currency.isEmpty())
                    currencies.add(currency);
            }

            Collections.sort(currencies);
            final ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, currencies);
            adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            currencySpinner.setAdapter(adapter);

            // An empty or unlisted source currency gives -1, leaving the spinner's default
            // selection.
            final int sourceCurrencyIdx = currencies.indexOf(fromAccount.getCurrency());
            if (sourceCurrencyIdx >= 0)
                currencySpinner.setSelection(sourceCurrencyIdx);

            if (currencies.isEmpty() || 1 == currencies.size())
                currencySpinner.setVisibility(View.GONE);
            else
                currencySpinner.setVisibility(View.VISIBLE);
        }
    }

    public void toggleDetails() {
        // Flips the detail fields and records which layout the user chose through Tracker.
        if (extraFieldsHidden) {
            showExtraFields();
            Tracker.track(getActivity(), Tracker.Category.ACTION, Tracker.Action.MENU_BUTTON, "DETAILED_TRANSACTION");
        }
        else {
            hideExtraFields();
            Tracker.track(getActivity(), Tracker.Category.ACTION, Tracker.Action.MENU_BUTTON, "SIMPLE_TRANSACTION");
        }
    }

    public void showExtraFields() {
        for (View view : hiddenViews)
            view.setVisibility(View.VISIBLE);
        extraFieldsHidden = false;
    }

    public void hideExtraFields() {
        for (View view : hiddenViews)
            view.setVisibility(View.GONE);
        extraFieldsHidden = true;
    }

    public void resetForm() {
        // Both lists reload, and the last-used lookups repeat only for sides with no id yet.
        getLoaderManager().restartLoader(LOADER_FROM_ACCOUNTS, null, this);
        getLoaderManager().restartLoader(LOADER_TO_ACCOUNTS, null, this);

        if (accountFromId == null)
            getLoaderManager().restartLoader(LOADER_LAST_FROM_ACCOUNT, null, this);

        if (accountToId == null)
            getLoaderManager().restartLoader(LOADER_LAST_TO_ACCOUNT, null, this);

        // Emptied so no spinner selection happens until the restarted loaders deliver new lists.
        accountFromIds.clear();
        accountToIds.clear();

        rootView.findViewById(R.id.transaction_transfer_adder_wrapper).setVisibility(View.GONE);
        // Closes the adder and brings back the calculator button, whose view has this id.
        rootView.findViewById(R.id.transaction_transfer_addamount).setVisibility(View.VISIBLE);

        amountTextView.setText("");
        descriptionTextView.setText("");
        // A fresh time, so seconds and milliseconds in the next getValues come from now.
        transferDate = new Date();
        setupDateTimeViews();
    }

    /**
     * Returns null when the amount is zero outside new-value mode or cannot be parsed; the error is shown on the amount
     * field. An account missing from the database throws instead.
     */
    public Transaction getValues() {
        // Errors are collected rather than returned at once, so both amount errors can show; the
        // transaction is still built and then discarded.
        boolean errorOccured = false;

        Log.i(LOGTAG, "From/to id: " + accountFromSpinner.getSelectedItemId() + " / " + accountToSpinner.getSelectedItemId());

        float amount = 0;

        try {
            amount = StringUtils.parse(amountTextView.getText().toString());

            // A zero amount is rejected except in new-value mode, where the number is a target
            // balance.
            if ((float)0 == amount && valueTypeRadio.getCheckedRadioButtonId() != R.id.transaction_transfer_type_newvalue) {
                amountTextView.setError(getResources().getText(R.string.error_valueiszero));
                errorOccured = true;
            }
        }
        catch (ParseException e) {
            amountTextView.setError(getResources().getText(R.string.error_numberformat));
            errorOccured = true;
        }

        // New-value mode treats the entered number as the account's new balance and records the
        // difference from its stored cvalue. Transfer: cvalue 500, entered 350, amount 150.
        // Income: cvalue 500, entered 650 gives -150, negated to 150. After a parse failure the
        // amount is 0 here, but the result is discarded anyway.
        if (valueTypeRadio.getCheckedRadioButtonId() == R.id.transaction_transfer_type_newvalue) {
            final String accountId;

            // Income reads the target account's balance, a transfer the source's.
            if (incomeMode)
                accountId = Integer.toString((int)accountToSpinner.getSelectedItemId());
            else
                accountId = Integer.toString((int)accountFromSpinner.getSelectedItemId());

            Cursor cursor = getActivity().getContentResolver().query(MoneyContentProvider.URI_ACCOUNT, new String[] {"cvalue"},
                "_id = ?", new String[] {accountId}, null);
            // An account missing from the database throws instead of marking the amount field.
            if (0 == cursor.getCount())
                throw new RuntimeException("Account not found with a selected id: " + accountId);
            cursor.moveToFirst();

            float oldValue = cursor.getFloat(cursor.getColumnIndex("cvalue"));
            cursor.close();
            // the amount parsed above, locale-aware (Float.parseFloat threw on a decimal comma)
            float newValue = amount;

            amount = oldValue - newValue;

            if (incomeMode)
                amount = -amount;
        }

        Integer fromId;

        // Income has no source account; otherwise the source spinner's item id is used, not
        // accountFromId.
        if (incomeMode)
            fromId = null;
        else
            fromId = (int)accountFromSpinner.getSelectedItemId();

        Calendar cal = Calendar.getInstance();
        // Date comes from the date text and hour and minute from the time text, then are merged
        // into one Calendar.
        cal.setTime(StringUtils.parseDateOrNow(transferDateTextView.getText().toString()));

        Calendar auxCal = Calendar.getInstance();
        auxCal.setTime(StringUtils.parseTimeOrNow(transferTimeTextView.getText().toString()));

        cal.set(Calendar.HOUR_OF_DAY, auxCal.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, auxCal.get(Calendar.MINUTE));

        //preserve millis and secs from source date
        final Calendar originalCal = Calendar.getInstance();
        originalCal.setTime(transferDate);
        cal.set(Calendar.SECOND, originalCal.get(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, originalCal.get(Calendar.MILLISECOND));

        Transaction transaction = new Transaction();
        transaction.setTime(cal.getTime());
        transaction.setFromId(fromId);
        // The target id also comes from the spinner, so it reflects what is shown even if
        // accountToId differs.
        transaction.setToId((int)accountToSpinner.getSelectedItemId());
        transaction.setComment(descriptionTextView.getText().toString());
        transaction.setAmount(amount);

        // Any error above yields null, and the error is already set on the amount field.
        if (errorOccured)
            transaction = null;

        return transaction;
    }

    public void toIncomeMode() {
        // Hides the source side and relabels the amount-type option; incomeMode then drives
        // getValues and checkAllLoadersReady.
        transactionTransferHeader.setText(R.string.transfer_income);
        accountFromSpinner.setVisibility(View.GONE);
        transferFromArrow.setVisibility(View.GONE);
        transferTypeTransactionAmount.setText(R.string.transfer_current_income);
        incomeMode = true;
    }

    public void toTransferMode() {
        // Restores the source spinner and arrow, but not the target spinner or arrow that
        // toInterestMode hides.
        transactionTransferHeader.setText(R.string.transfer_transfer);
        accountFromSpinner.setVisibility(View.VISIBLE);
        transferFromArrow.setVisibility(View.VISIBLE);
        transferTypeTransactionAmount.setText(R.string.transfer_current_expense);
        incomeMode = false;
    }

    public void toInterestMode() {
        // Hides both spinners and arrows but leaves incomeMode unchanged, so getValues still
        // follows the income or transfer mode set before.
        transactionTransferHeader.setText(R.string.transfer_interest);
        accountFromSpinner.setVisibility(View.GONE);
        accountToSpinner.setVisibility(View.GONE);
        transferFromArrow.setVisibility(View.GONE);
        transferToArrow.setVisibility(View.GONE);
    }

    public boolean isIncomeMode() {
        return incomeMode;
    }

    public void hideAuxAmountControls() {
        for (View view : auxAmountControls)
            view.setVisibility(View.GONE);
    }

    /**
     * call only after the accounts are loaded
     * @return source account
     */
    public Account getFromAccount() {
        // Holds whatever the last loadAccounts or onNothingSelected left, so it is null for id 0
        // or a missing row.
        return fromAccount;
    }

    /**
     * call only after the accounts are loaded
     * @return target account
     */
    public Account getToAccount() {
        return toAccount;
    }

    public String getSelectedCurrency() {
        // Null when the spinner has no adapter, as in edit mode where the picker is never built; a
        // hidden spinner with a single currency still returns that currency.
        return currencySpinner.getSelectedItem()==null? null: currencySpinner.getSelectedItem().toString();
    }

    public String getDefaultCurrency() {
        return defaultCurrency;
    }

    public Spinner getAccountFromSpinner() {
        return accountFromSpinner;
    }

    public Spinner getAccountToSpinner() {
        return accountToSpinner;
    }

    public TextView getAmountTextView() {
        return amountTextView;
    }
}
