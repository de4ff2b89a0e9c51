/*
 * Runs a form for entering or editing one money movement: the user picks income, transfer or
 * expense, a source and target account, an amount, and optionally a date, time and description.
 * onCreateView reads the last mode from the default SharedPreferences, binds the views, wires the
 * listeners and builds the collapsible detail panels; in edit mode it also fills the form from the
 * Transaction passed in the arguments. loadFromToList fills both account spinners on a background
 * task, and selecting an account reloads it from the provider and updates the currency choice.
 * validate turns the form into selectedTransaction, and save hands it, with the original and both
 * accounts, to TransactionSaveUiWorker, whose callback resets the form or closes the host.
 * currentMode, the selected accounts and per-mode preference keys are the state shared by these
 * steps.
 */
package com.dalvenia.money.fragment.main;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvenia.lib.ui.DatePickerFragment;
import com.dalvenia.lib.ui.TimePickerFragment;
import com.dalvenia.lib.ui.interpolator.JellyScaleBuilder;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.MainActivity;
import com.dalvenia.money.R;
import com.dalvenia.money.TransactionEdit2Activity;
import com.dalvenia.money.activity.TransactionSaveDialogActivity;
import com.dalvenia.money.adapter.AccountOnTransferCursorAdapter;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.ui.HorizontalIndicatorLine;
import com.dalvenia.money.utils.AppState;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Fragment that can sit in MainActivity, TransactionEdit2Activity or
 * TransactionSaveDialogActivity; the save wiring and the post-save step both branch on which of
 * these hosts it is in.
 */
public class TransactionPage2Fragment extends Fragment {

    private final static String LOGTAG = "TP2F";
    private NestedScrollView scrollView;

    private TextView lblFrom;
    private TextView lblTo;
    private Spinner spnFrom;
    private Spinner spnTo;
    private HorizontalIndicatorLine indicator;
    private CheckBox cbIncome;
    private CheckBox cbTransfer;
    private CheckBox cbExpense;
    private CheckBox cbSplit;
    private Button btnSave;

    private View transferContainer;
    private ImageView calculator;
    private View partAmountWrapper;
    private EditText partAmount;
    private ImageView calculatorPlus;
    private ImageView calculatorMinus;
    private EditText totalAmount;

    private Spinner spnCurrency;
    private TextView multicurrencyEditInfo;
    private EditText description;

    private View more;
    private View moreActions;

    private View actionCalendar;
    private View actionDescription;
    private View actionTransferMode;
    private View actionRating;
    private View actionPhoto;
    private View actionLocation;

    private View closeMore;
    private View closeCalendar;
    private View closeDescription;
    private View closeTransferMode;
    private View closeRating;
    private View closePhoto;
    private View closeLocation;

    private View moreWrapper;
    private View descriptionWrpper;
    private View dateTimeWrapper;
    private View transferModeWrapper;
    private View ratingWrapper;
    private View photoWrapper;
    private View locationWrapper;

    private Button datePicker;
    private Button timePicker;
    private RadioGroup transferModeGroup;
    private RatingBar ratingBar;
    private TextView ratingText;
    private View btnTakePhoto;
    private ImageView photoPreview;
    private Switch swAllowLocation;
    private TextView locationInfo;

    /**
     * The four mode check boxes in INCOME, TRANSFER, EXPENSE, SPLIT order; TransferModeListener
     * walks them to keep exactly one checked, and edit mode hides them all.
     */
    private CheckBox[] cbTransferModes;
    /**
     * Collapsible panels, addressed through the IDX_ fields below; onTransferModeChange iterates
     * all of them when the mode changes.
     */
    private DetailsHandler[] detailsHandlers;

    /**
     * Positions in detailsHandlers, assigned in setupBehavior; the array built there has entries
     * at 0 to 3, that is IDX_MORE through IDX_TRANSFERMODE.
     */
    private int IDX_MORE;
    private int IDX_DESCRIPTION;
    private int IDX_DATETIME;
    private int IDX_TRANSFERMODE;
    private int IDX_RATING;
    private int IDX_PHOTO;
    private int IDX_LOCATION;

    /**
     * Replaced in onCreateView by the stored mode and afterwards only by onTransferModeChange; the
     * per-mode preference keys are built from it.
     */
    private Mode currentMode = Mode.INCOME;
    // backup original transaction to track changes
    private Transaction originalTransaction = null;
    // a user selected transaction(is equals to original at the beginning)
    private Transaction selectedTransaction = null;

    // currently selected source and target accounts
    private Account fromAccount;
    /**
     * Left null when the target list is empty or its -1 row is selected; onAccountChange then uses
     * the default currency for that side.
     */
    private Account toAccount;

    /**
     * Created with no cursor in loadData; each loadFromToList swaps in fresh cursors, so these
     * objects persist for the life of the view.
     */
    private AccountOnTransferCursorAdapter fromAdapter;
    private AccountOnTransferCursorAdapter toAdapter;

    /**
     * Non-null only while registered with the content resolver: set in setupBehavior and cleared
     * in onDestroyView.
     */
    private ContentObserver accountObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // The mode used last survives restarts through this preference; EXPENSE is used when
        // nothing is stored, and getByName throws on any text other than the four mode names.
        final String strMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("KEY_TRANSFER_MODE", Mode.EXPENSE.getName());

        currentMode = Mode.getByName(strMode);

        View rootView = inflater.inflate(R.layout.fragment_transaction_page2, container, false);
        // The order matters: setupBehavior must build detailsHandlers before loadData checks a
        // mode box, because that check fires TransferModeListener, which calls
        // onTransferModeChange and iterates detailsHandlers.
        setupViews(rootView);
        setupBehavior();
        setupDetailsBehavior();

        loadSharedPrefs();
        loadMockData();
        loadData();

        // Edit path: the original is kept untouched so the worker can replace it, while validate
        // works on the clone.
        if(getArguments() != null && getArguments().getSerializable("SELECTED_TRANSACTION") != null) {
            originalTransaction = (Transaction) getArguments().getSerializable("SELECTED_TRANSACTION");
            selectedTransaction = originalTransaction.clone2();
            loadSavedData(selectedTransaction);
        }

        // onTransferModeChange is applied again here so the mode chosen by loadSavedData, or the
        // stored mode for a new entry, sets the panels, labels and account lists last.
        hideUnimplementedFeatures();
        onTransferModeChange(currentMode);

        return rootView;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.i(LOGTAG, "onViewStateRestored");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(LOGTAG, "onResume");
        // Reloads both account lists on each return to the screen, so accounts added or renamed
        // elsewhere appear and the last selection is restored.
        loadFromToList(currentMode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (accountObserver != null) {
            // Unregistered here because the observer reloads spinners that belong to this view;
            // leaving it registered would keep reloading views that no longer exist.
            getContext().getContentResolver().unregisterContentObserver(accountObserver);
            accountObserver = null;
        }
    }

    /**
     * Only looks up views by id; all listeners and states are set afterwards in setupBehavior and
     * setupDetailsBehavior.
     */
    private void setupViews(View rootView) {
        scrollView = (NestedScrollView) rootView.findViewById(R.id.transfer_scrollview);

        lblFrom = (TextView) rootView.findViewById(R.id.transaction_transfer_from_label);
        lblTo = (TextView) rootView.findViewById(R.id.transaction_transfer_to_label);
        spnFrom = (Spinner) rootView.findViewById(R.id.transaction_transfer_from);
        spnTo = (Spinner) rootView.findViewById(R.id.transaction_transfer_to);

        indicator = (HorizontalIndicatorLine) rootView.findViewById(R.id.transfer_indicator);

        cbIncome = (CheckBox) rootView.findViewById(R.id.transfer_mode_income);
        cbTransfer = (CheckBox) rootView.findViewById(R.id.transfer_mode_transfer);
        cbExpense = (CheckBox) rootView.findViewById(R.id.transfer_mode_expense);
        cbSplit = (CheckBox) rootView.findViewById(R.id.transfer_mode_split);

        // The listener matches the clicked box by view id, not by position, so this order only
        // needs to list every mode box once.
        cbTransferModes = new CheckBox[] {cbIncome, cbTransfer, cbExpense, cbSplit};

        transferContainer = rootView.findViewById(R.id.transaction_transfer_include);

        partAmountWrapper = rootView.findViewById(R.id.transaction_transfer_amountpart_wrapper);
        partAmount = (EditText) rootView.findViewById(R.id.transaction_transfer_moreamount);
        totalAmount = (EditText) rootView.findViewById(R.id.transaction_transfer_amount);

        calculator = (ImageView) rootView.findViewById(R.id.transaction_transfer_addamount);
        calculatorPlus = (ImageView) rootView.findViewById(R.id.transaction_transfer_add);
        calculatorMinus = (ImageView) rootView.findViewById(R.id.transaction_transfer_subtract);

        spnCurrency = (Spinner) rootView.findViewById(R.id.transaction_transfer_currency);
        multicurrencyEditInfo = (TextView) rootView.findViewById(R.id.transaction_transfer_currencyinfo);

        description = (EditText) rootView.findViewById(R.id.transaction_transfer_description);

        more = rootView.findViewById(R.id.transfer_more);
        moreActions = rootView.findViewById(R.id.transfer_more_actions);

        actionCalendar = rootView.findViewById(R.id.transfer_action_datetime);
        actionDescription = rootView.findViewById(R.id.transfer_action_description);
        actionTransferMode = rootView.findViewById(R.id.transfer_action_transfermode);
        actionRating = rootView.findViewById(R.id.transfer_action_rating);
        actionPhoto = rootView.findViewById(R.id.transfer_action_photo);
        actionLocation = rootView.findViewById(R.id.transfer_action_location);

        closeMore = rootView.findViewById(R.id.transfer_close_more);
        closeCalendar = rootView.findViewById(R.id.transfer_close_datetime);
        closeDescription = rootView.findViewById(R.id.transfer_close_description);
        closeTransferMode = rootView.findViewById(R.id.transfer_close_transfermode);
        closeRating = rootView.findViewById(R.id.transfer_close_rating);
        closePhoto = rootView.findViewById(R.id.transfer_close_take_photo);
        closeLocation = rootView.findViewById(R.id.transfer_close_location);

        moreWrapper = rootView.findViewById(R.id.transfer_more_wrapper);
        descriptionWrpper = rootView.findViewById(R.id.transaction_transfer_description_wrapper);
        dateTimeWrapper = rootView.findViewById(R.id.transfer_datetime_wrapper);
        transferModeWrapper = rootView.findViewById(R.id.transfer_transfermode_wrapper);
        ratingWrapper = rootView.findViewById(R.id.transfer_rating_wrapper);
        photoWrapper = rootView.findViewById(R.id.transfer_take_photo_wrapper);
        locationWrapper = rootView.findViewById(R.id.transfer_location_wrapper);


        datePicker = (Button) rootView.findViewById(R.id.transaction_transfer_date);
        timePicker = (Button) rootView.findViewById(R.id.transaction_transfer_time);
        transferModeGroup = (RadioGroup) rootView.findViewById(R.id.transaction_transfer_mode);
        ratingBar = (RatingBar) rootView.findViewById(R.id.transfer_rating);
        ratingText = (TextView) rootView.findViewById(R.id.transfer_rating_text);
        btnTakePhoto = rootView.findViewById(R.id.transfer_take_photo);
        photoPreview = (ImageView) rootView.findViewById(R.id.transfer_photo);
        swAllowLocation = (Switch) rootView.findViewById(R.id.transfer_allow_location);
        locationInfo = (TextView) rootView.findViewById(R.id.transfer_location);

        btnSave = (Button) rootView.findViewById(R.id.transaction_save);

    }

    private void setupBehavior() {
        partAmount.setSelected(false);
        totalAmount.setSelected(false);
        description.setSelected(false);

        // Posted so it runs once the field is attached and has a window token; without a token the
        // keyboard cannot be hidden.
        totalAmount.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(totalAmount.getWindowToken(), 0);
            }
        });

        // Each supported host gets its own save trigger: the floating button slot 1 in
        // MainActivity or the activity's own save button in the edit activity. Every trigger saves
        // only when validate accepts the form.
        if(getActivity() instanceof MainActivity) {
            final MainActivity activity = (MainActivity) getActivity();
            activity.setFabFragmentEventHandler(1, new MainActivity.FabFragmentEventHandler() {
                @Override
                public void onFabClicked(ImageView fab) {
                    if (validate()) save();
                }
            });
        } else if(getActivity() instanceof TransactionEdit2Activity) {
            TransactionEdit2Activity activity = (TransactionEdit2Activity) getActivity();
            activity.getBtnSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (validate()) save();
                }
            });
        }

        // This in-form button is hidden later by hideUnimplementedFeatures, so in practice the
        // host triggers above and saveTransaction start a save.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate()) save();
            }
        });

        cbIncome.setOnCheckedChangeListener(new TransferModeListener(Mode.INCOME));
        cbTransfer.setOnCheckedChangeListener(new TransferModeListener(Mode.TRANSFER));
        cbExpense.setOnCheckedChangeListener(new TransferModeListener(Mode.EXPENSE));
        cbSplit.setOnCheckedChangeListener(new TransferModeListener(Mode.SPLIT));

        more.setClickable(true);
        closeMore.setClickable(true);

        spnCurrency.setVisibility(View.GONE);
        multicurrencyEditInfo.setVisibility(View.GONE);
        // Focusing the amount reveals the currency spinner if it has entries; leaving the field
        // hides it again only when no amount was typed. onAccountChange also shows or hides the
        // same spinner.
        totalAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    if(spnCurrency.getVisibility() != View.VISIBLE && spnCurrency.getCount() != 0) {
                        JellyScaleBuilder.buildValueAnimator(spnCurrency, 0, 800, true);
                    }
                } else if(totalAmount.getText().toString().isEmpty()){
                    JellyScaleBuilder.buildValueAnimator(spnCurrency, 0, 800, false);
                }
            }
        });

        partAmountWrapper.setVisibility(View.GONE);
        calculatorPlus.setVisibility(View.GONE);
        calculatorMinus.setVisibility(View.GONE);
        // Swaps the calculator icon for the part-amount field with its plus and minus buttons and
        // moves the cursor there; onAfterSave swaps them back.
        calculator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JellyScaleBuilder.buildValueAnimator(partAmountWrapper, 0, 800, true);
                JellyScaleBuilder.buildValueAnimator(calculatorPlus, 0, 800, true);
                JellyScaleBuilder.buildValueAnimator(calculatorMinus, 0, 800, true);
                JellyScaleBuilder.buildValueAnimator(calculator, 0, 800, false);
                partAmount.requestFocus();
            }
        });

        // The handlers receive the mode once here to build their preference keys; later mode
        // changes reach them through updateMode.
        Mode mode = currentMode;
        // Each entry pairs a panel with its open and close buttons and a key prefix. The prefix
        // plus the mode name, for example "KEY_TRANSFER_MORE_DATETIME_EXPENSE", stores whether
        // that panel is open for that mode.
        detailsHandlers = new DetailsHandler[]{
            new DetailsHandler(getActivity(), moreActions,       more,              closeMore,          mode, "KEY_TRANSFER_MORE_"),
            new DetailsHandler(getActivity(), descriptionWrpper, actionDescription,  closeDescription,  mode, "KEY_TRANSFER_MORE_DESCRIPTION_"),
            new DetailsHandler(getActivity(), dateTimeWrapper,   actionCalendar,     closeCalendar,      mode, "KEY_TRANSFER_MORE_DATETIME_"),
            new DetailsHandler(getActivity(), transferModeWrapper, actionTransferMode, closeTransferMode,  mode, "KEY_TRANSFER_MORE_MODE_"),
        };
        IDX_MORE = 0;
        IDX_DESCRIPTION = 1;
        IDX_DATETIME = 2;
        IDX_TRANSFERMODE = 3;
        IDX_RATING = 4;
        IDX_PHOTO = 5;
        IDX_LOCATION = 6;

        // Stores the chosen id under a per-mode key, for example
        // "KEY_TRANSFER_LAST_FROM_ID_INCOME", since Mode does not override toString. It then
        // reloads the account row by id and updates fromAccount and the currency choice only when
        // exactly one row comes back.
        spnFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                edit.putLong("KEY_TRANSFER_LAST_FROM_ID_" + String.valueOf(currentMode), id);
                edit.commit();

                ContentResolver cr = getContext().getContentResolver();
                Cursor crResult = cr.query(ContentUris.withAppendedId(Db.URI_ACCOUNT, id), null, null, null, null);
                if (1 == crResult.getCount()) {
                    crResult.moveToFirst();
                    fromAccount = MoneyContentProvider.AccountBuilder.build(crResult);
                    onAccountChange();
                }
                crResult.close();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spnTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

                // -1 is the id of the extra row that loadFromToList appends to the TRANSFER target
                // list. It is neither stored as the last choice nor looked up, and toAccount
                // becomes null so the target side uses the default currency.
                if(-1 == id) {
                    // skip virtual account used for financial asset management
                    toAccount = null;
                    onAccountChange();
                } else {

                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    edit.putLong("KEY_TRANSFER_LAST_TO_ID_" + String.valueOf(currentMode), id);
                    edit.commit();

                    ContentResolver cr = getContext().getContentResolver();
                    Cursor crResult = cr.query(ContentUris.withAppendedId(Db.URI_ACCOUNT, id), null, null, null, null);

                    if (1 == crResult.getCount()) {
                        crResult.moveToFirst();
                        toAccount = MoneyContentProvider.AccountBuilder.build(crResult);
                        onAccountChange();
                    }
                    crResult.close();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // An empty total counts as 0. The part is parsed in the format StringUtils reads, added,
        // and the result is formatted back; for example total 10 and part 5 give 15. The part
        // field is cleared whether or not parsing succeeded, and any parse error is shown on the
        // part field.
        calculatorPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if("".equals(totalAmount.getText().toString())) {
                        totalAmount.setText("0");
                    }
                    double currentValue = StringUtils.parse(totalAmount.getText().toString());
                    double addValue = StringUtils.parse(partAmount.getText().toString());
                    currentValue += addValue;
                    totalAmount.setText(StringUtils.formatSimplest(currentValue));
                } catch (NumberFormatException e) {
                    partAmount.setError(getResources().getString(R.string.error_numberformat));
                } catch (ParseException e) {
                    e.printStackTrace();
                    partAmount.setError(getResources().getString(R.string.error_numberformat));
                }
                partAmount.setText("");
            }
        });

        // Mirrors the plus button but subtracts: total 10 and part 4 give 6; an empty total
        // becomes 0 first, so subtracting 4 from an empty field gives -4.
        calculatorMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if("".equals(totalAmount.getText().toString())) {
                        totalAmount.setText("0");
                    }
                    float currentValue = StringUtils.parse(totalAmount.getText().toString());
                    float addValue = StringUtils.parse(partAmount.getText().toString());
                    currentValue -= addValue;
                    totalAmount.setText(StringUtils.formatSimplest(currentValue));
                } catch (NumberFormatException e) {
                    partAmount.setError(getResources().getString(R.string.error_numberformat));
                } catch (ParseException e) {
                    e.printStackTrace();
                    partAmount.setError(getResources().getString(R.string.error_numberformat));
                }
                partAmount.setText("");
            }
        });

        // Checks the amount on every keystroke so a bad number is flagged while typing, before
        // validate sees it.
        totalAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                onAmountTextChange(totalAmount, charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        partAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                onAmountTextChange(partAmount, charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The Handler binds to the thread running onCreateView, so onChange runs on the main
        // thread and may touch the spinners. Reloading happens only while the fragment is visible;
        // onResume covers changes made while it was hidden.
        getContext().getContentResolver().registerContentObserver(Db.URI_ACCOUNT, false, accountObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if(isVisible()) loadFromToList(currentMode);
            }
        });

        // Starts empty; onAccountChange replaces this adapter with the two currencies when the
        // accounts differ.
        ArrayAdapter<String> currencyAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        spnCurrency.setAdapter(currencyAdapter);
        spnCurrency.setVisibility(View.GONE);
    }

    /**
     * Only checks that the text parses, and the parsed value is dropped. An empty field is treated
     * as 0 so clearing it removes the error instead of showing one.
     */
    private void onAmountTextChange(EditText elem, String text) {
        if(text.isEmpty()) text = "0";
        try {
            StringUtils.parse(text);
            elem.setError(null);
        } catch (ParseException e) {
            elem.setError(getString(R.string.error_numberformat));
        }
    }

    /**
     * Runs before onCreateView assigns selectedTransaction, so here it always falls back to the
     * current time; loadSavedData sets the saved date and time afterwards. validate later parses
     * these button texts back into the transaction time.
     */
    private void setupDetailsBehavior() {
        Date transferDate = null;
        if(selectedTransaction != null) {
            if(selectedTransaction.getTime() != null) transferDate = selectedTransaction.getTime();
        }
        if(transferDate == null) transferDate = new Date();
        datePicker.setText(StringUtils.formatDate(transferDate));
        datePicker.setOnClickListener(DatePickerFragment.buildDefaultOnClickListener(getActivity()));
        timePicker.setText(StringUtils.formatTime(transferDate));
        timePicker.setOnClickListener(TimePickerFragment.buildDefaultOnClickListener(getActivity()));
    }

    private void loadSharedPrefs() {
    }

    /**
     * Besides the split box, this hides the form's own save button and the photo, location and
     * rating panels with their open and close buttons.
     */
    private void hideUnimplementedFeatures() {
        // split isn't implemented yet
        cbSplit.setVisibility(View.GONE);
        btnSave.setVisibility(View.GONE);
        actionPhoto.setVisibility(View.GONE);
        photoWrapper.setVisibility(View.GONE);
        closePhoto.setVisibility(View.GONE);
        actionLocation.setVisibility(View.GONE);
        locationWrapper.setVisibility(View.GONE);
        closeLocation.setVisibility(View.GONE);
        actionRating.setVisibility(View.GONE);
        ratingWrapper.setVisibility(View.GONE);
        closeRating.setVisibility(View.GONE);
    }

    private void loadMockData() {
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * The adapters start without data; checking the box for currentMode triggers
     * TransferModeListener and thus onTransferModeChange, which starts the first account load.
     */
    private void loadData() {

        fromAdapter = new AccountOnTransferCursorAdapter(getActivity(), null);
        toAdapter = new AccountOnTransferCursorAdapter(getActivity(), null);
        spnFrom.setAdapter(fromAdapter);
        spnTo.setAdapter(toAdapter);

        switch (currentMode) {
            case INCOME:
                cbIncome.setChecked(true);
                break;
            case TRANSFER:
                cbTransfer.setChecked(true);
                break;
            case EXPENSE:
                cbExpense.setChecked(true);
                break;
            case SPLIT:
                cbSplit.setChecked(true);
                break;
        }

    }

    /**
     * The mode is derived from account types: a source of type INCOME_CATEGORY means INCOME,
     * otherwise a target of type EXPENSE means EXPENSE, otherwise TRANSFER. A missing or 0 source
     * id keeps the INCOME_CATEGORY default, so it yields INCOME. For example, source DEBIT and
     * target CREDIT give TRANSFER.
     */
    private void loadSavedData(Transaction transaction) {

        AccountType fromType = AccountType.INCOME_CATEGORY;
        AccountType toType = AccountType.EXPENSE;

        ContentResolver cr = getActivity().getContentResolver();
        if(transaction.getFromId() != null && transaction.getFromId() != 0) {
            Cursor cFromType = cr.query(ContentUris.withAppendedId(Db.URI_ACCOUNT, transaction.getFromId()),
                    new String[]{"atype"}, null, null, null);
            cFromType.moveToFirst();
            fromType = AccountType.valueOf(cFromType.getInt(cFromType.getColumnIndex("atype")));
            cFromType.close();
        }
            Cursor cToType = cr.query(ContentUris.withAppendedId(Db.URI_ACCOUNT, transaction.getToId()),
                    new String[]{"atype"}, null, null, null);
            cToType.moveToFirst();
            toType = AccountType.valueOf(cToType.getInt(cToType.getColumnIndex("atype")));
            cToType.close();

        // derive the transfer mode from the account types
        if (fromType.equals(AccountType.INCOME_CATEGORY)) {
            onTransferModeChange(Mode.INCOME);
        } else if (toType.equals(AccountType.EXPENSE)) {
            onTransferModeChange(Mode.EXPENSE);
        } else {
            onTransferModeChange(Mode.TRANSFER);
        }
        // The mode boxes are hidden so an edited transaction keeps the mode derived above.
        for (View transferMode : cbTransferModes) {
            transferMode.setVisibility(View.GONE);
        }
        // The amount is shown in the locale's format, which parse reads back. The date, time and
        // description panels are forced open so the saved values are visible.
        totalAmount.setText(StringUtils.formatSimplest(transaction.getAmount()));

        // show(true) also stores the open flag for the current mode in preferences, so these
        // panels stay open for later new entries in this mode as well.
        detailsHandlers[IDX_DATETIME].show(true);
        datePicker.setText(StringUtils.formatDate(transaction.getTime()));
        timePicker.setText(StringUtils.formatTime(transaction.getTime()));

        detailsHandlers[IDX_DESCRIPTION].show(true);
        description.setText(transaction.getComment());

        // With the mode switch and the more panel hidden, the edit form offers only amount,
        // accounts, date, time and description.
        actionTransferMode.setVisibility(View.GONE);

        moreWrapper.setVisibility(View.GONE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Makes the check boxes act like radio buttons. When one is checked it unchecks and enables
     * the others, disables itself so it cannot be unchecked by a second tap, and applies its mode.
     * The unchecking of the others fires this listener with false, which is ignored.
     */
    private class TransferModeListener implements CompoundButton.OnCheckedChangeListener {
        final Mode mode;
        public TransferModeListener(Mode mode) {
            this.mode = mode;
        }
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if(isChecked) {
                for (CheckBox cb : cbTransferModes) {
                    if(compoundButton.getId() != cb.getId()) {
                        cb.setChecked(false);
                        cb.setEnabled(true);
                    } else {
                        cb.setEnabled(false);
                        onTransferModeChange(mode);
                    }
                }
            }
        }
    }

    /**
     * Account lists per mode, each sorted by type then name: INCOME goes from income categories to
     * credit or debit accounts, TRANSFER between credit or debit accounts, and EXPENSE from credit
     * or debit accounts to expense categories. SPLIT throws. posFrom and posTo are written in the
     * background and read in onPostExecute.
     */
    private void loadFromToList(final Mode mode) {
        new AsyncTask<Void, Void, Cursor[]>() {
            int posFrom = 0;
            int posTo = 0;
            @Override
            protected Cursor[] doInBackground(Void... voids) {
                ContentResolver cr = getActivity().getContentResolver();
                Cursor crFrom = null;
                Cursor crTo = null;

                switch (mode) {
                    case INCOME:
                        crFrom = cr.query(Db.URI_ACCOUNT, null, "atype = ?",new String[] { AccountType.INCOME_CATEGORY.getType()+"" }, "atype ASC , name ASC");
                        crTo = cr.query(Db.URI_ACCOUNT, null, "atype = ? or atype = ?",new String[] { AccountType.CREDIT.getType()+"", AccountType.DEBIT.getType()+"" }, "atype ASC , name ASC");
                        break;
                    case TRANSFER:
                        crFrom = cr.query(Db.URI_ACCOUNT, null, "atype = ? or atype = ?",new String[] { AccountType.CREDIT.getType()+"", AccountType.DEBIT.getType()+"" }, "atype ASC , name ASC");
                        crTo = cr.query(Db.URI_ACCOUNT, null, "atype = ? or atype = ?",new String[] { AccountType.CREDIT.getType()+"", AccountType.DEBIT.getType()+"" }, "atype ASC , name ASC");
                        AppState appState = new AppState(getActivity());
                        if(appState.isFinancialAssetsEnabled()) {
                            Db.dumpCursor(crTo);

                            // The column list mirrors the account columns so the adapter and the
                            // _id lookups below can read this extra row like any other account.
                            // MergeCursor places it after the real accounts, with id -1 and type
                            // FINANCIAL_ASSET.
                            String columns[] = {"_id", "_deleted", "name", "lastused",
                                    "atype", "cvalue", "currency", "necessity",
                                    "code", "alimit", "reportday", "negative",
                                    "pdate", "pvalue", "icon", "iconcolor"};
                            MatrixCursor crMx = new MatrixCursor(columns);
                            crMx.addRow(new Object [] { -1 , 0 , getString(R.string.account_createfa_startsaving), 0 , AccountType.FINANCIAL_ASSET.getType(), 0, "", 0 , "code", 0, 1, 0, 0, 0, 0, 0});

                            MergeCursor crMerged = new MergeCursor(new Cursor[] {crTo, crMx});
                            crTo = crMerged;
                        }
                        break;
                    case EXPENSE:
                        crFrom = cr.query(Db.URI_ACCOUNT, null, "atype = ? or atype = ?",new String[] { AccountType.CREDIT.getType()+"", AccountType.DEBIT.getType()+"" }, "atype ASC , name ASC");
                        crTo = cr.query(Db.URI_ACCOUNT, null, "atype = ?",new String[] { AccountType.EXPENSE.getType()+"" }, "atype ASC , name ASC");
                        break;
                    case SPLIT:
                        throw new IllegalArgumentException("SPLIT transaction is not implemented");
                }

                // Long.MIN_VALUE marks that no selection was stored for this mode; currentMode
                // equals the mode argument here because onTransferModeChange sets it before
                // loading.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                long prevFromId = prefs.getLong("KEY_TRANSFER_LAST_FROM_ID_" + String.valueOf(currentMode), Long.MIN_VALUE);
                long prevToId = prefs.getLong("KEY_TRANSFER_LAST_TO_ID_" + String.valueOf(currentMode), Long.MIN_VALUE);

                // When editing, the transaction's own accounts win over the stored ones; a null or
                // 0 source id keeps the stored source.
                if(selectedTransaction != null) {
                    if(selectedTransaction.getFromId() != null && selectedTransaction.getFromId() != 0) {
                        prevFromId = selectedTransaction.getFromId();
                    }
                    prevToId = selectedTransaction.getToId();
                }

                Log.d(LOGTAG, String.format("Prev from id: %d, Prev to id: %d", prevFromId, prevToId));
                posFrom = 0;
                posTo = 0;

                // Counts rows until the wanted id is found. With ids 3, 7, 9 and a wanted id of 7,
                // posFrom becomes 1. With a wanted id of 5 it ends at 3, the row count, which
                // onPostExecute rejects, leaving the current selection in place.
                while (crFrom.moveToNext()) {
                    if(prevFromId == crFrom.getLong(crFrom.getColumnIndex("_id"))) {
                        break;
                    }
                    posFrom++;
                }
                while (crTo.moveToNext()) {
                    if(prevToId == crTo.getLong(crTo.getColumnIndex("_id"))) {
                        break;
                    }
                    posTo++;
                }

                // Rewinds both cursors after the scans so the adapters start at the first row; on
                // an empty cursor this just returns false.
                crFrom.moveToFirst();
                crTo.moveToFirst();

                // Without a stored id the scan ran to the end, so the position is reset to the
                // first row.
                if(prevFromId == Long.MIN_VALUE) posFrom = 0;
                if(prevToId == Long.MIN_VALUE) posTo = 0;

                return new Cursor[] {crFrom, crTo};
            }

            @Override
            protected void onPostExecute(Cursor[] cursors) {
                super.onPostExecute(cursors);
                fromAdapter.changeCursor(cursors[0]);
                toAdapter.changeCursor(cursors[1]);

                fromAdapter.notifyDataSetChanged();
                toAdapter.notifyDataSetChanged();
                Log.i(LOGTAG, String.format("from: %d(total: %d), %d(total: %d)", posFrom, fromAdapter.getCount(), posTo, toAdapter.getCount()));

                // setSelection fires onItemSelected when the position changes, which refreshes
                // fromAccount and the stored id. An empty source list clears fromAccount instead.
                if(spnFrom.getCount() > posFrom) spnFrom.setSelection(posFrom);
                else if(spnFrom.getCount() == 0) {
                    fromAccount = null;
                }
                if(spnTo.getCount() > posTo) spnTo.setSelection(posTo);
                if(spnTo.getCount() == 0) {
                    toAccount = null;
                }

                // Labels follow the mode; for INCOME the source label is blanked when there are no
                // income categories to choose from.
                switch (currentMode) {
                    case INCOME:
                        if(spnFrom.getCount() == 0 ) lblFrom.setText("");
                        else    lblFrom.setText(R.string.transfer_lbl_income_from);
                        lblTo.setText(R.string.transfer_lbl_income_to);
                        break;
                    case TRANSFER:
                        lblFrom.setText(R.string.transfer_lbl_transfer_from);
                        lblTo.setText(R.string.transfer_lbl_transfer_to);
                        break;
                    case EXPENSE:
                        lblFrom.setText(R.string.transfer_lbl_expense_from);
                        lblTo.setText(R.string.transfer_lbl_expense_to);
                        break;
                    case SPLIT:
                        lblFrom.setText(R.string.transfer_lbl_split_from);
                        lblTo.setText(R.string.transfer_lbl_split_to);
                        break;
                }

            }
        }.execute();
    }

    /**
     * Offers a currency choice only when the two sides differ. A missing account falls back to the
     * "default_currency" preference, itself defaulting to a string resource. For example, source
     * in USD, no target and default EUR gives the entries USD then EUR; matching currencies give
     * an empty, hidden spinner, and save then uses the default.
     */
    protected void onAccountChange() {
        String defaultCurrnecy = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("default_currency", getString(R.string.pref_default_currency));

        String fromCurrency = defaultCurrnecy, toCurrency = defaultCurrnecy;
        if(fromAccount != null) fromCurrency = fromAccount.getCurrency();
        if(toAccount != null)   toCurrency = toAccount.getCurrency();

        if(!fromCurrency.equals(toCurrency)) {
            ArrayAdapter<String> currenciesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
            currenciesAdapter.add(fromCurrency);
            currenciesAdapter.add(toCurrency);
            spnCurrency.setAdapter(currenciesAdapter);
            if (spnCurrency.getVisibility() == View.GONE) {
                JellyScaleBuilder.buildValueAnimator(spnCurrency, 0, 800, true);
            }
        } else {
            spnCurrency.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1));
            if (spnCurrency.getVisibility() == View.VISIBLE) {
                JellyScaleBuilder.buildValueAnimator(spnCurrency, 0, 800, false);
            }
        }

    }

    /**
     * Stores the mode, then for each panel shows its open button, switches its key to the new mode
     * and reapplies the open state stored for that mode. The more panel is then closed, which also
     * writes false for its key in this mode.
     */
    protected void onTransferModeChange(Mode mode) {

        currentMode = mode;
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("KEY_TRANSFER_MODE", mode.getName()).commit();
        for(DetailsHandler dh : detailsHandlers) {
            dh.showButton();
            dh.updateMode(mode);
            dh.actualize(false);
        }
        detailsHandlers[IDX_MORE].hide(true);

        indicator.updateTransferMode(mode);

        // Lists are reloaded per mode because each mode draws its source and target accounts from
        // different account types.
        loadFromToList(mode);

        // New entries get the current time on each mode change; an edited transaction keeps its
        // date and time.
        if(selectedTransaction == null) {
            Date transferDate = new Date();
            datePicker.setText(StringUtils.formatDate(transferDate));
            timePicker.setText(StringUtils.formatTime(transferDate));
        }

    }


    /**
     * Called after every panel opens or closes. When the description, date-time and mode panels
     * are all stored as open for the current mode, the more row and its close button are hidden,
     * since there is nothing left to add. For example, description and date open but mode closed
     * leaves the row visible.
     */
    private void onDetailsModeChange(String fullKey, boolean flag) {
        final String[] keys = {"KEY_TRANSFER_MORE_DESCRIPTION_", "KEY_TRANSFER_MORE_DATETIME_", "KEY_TRANSFER_MORE_MODE_"};

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean allShown = true;
        for(String key : keys) {
            allShown &= prefs.getBoolean(key+currentMode, false);
        }
        if(allShown) {
            moreWrapper.setVisibility(View.GONE);
            closeMore.setVisibility(View.GONE);
        } else {
            moreWrapper.setVisibility(View.VISIBLE);
            closeMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a candidate from the form: a new Transaction, or a clone of the one being edited. On
     * any rejection it sets an error on the amount field and returns false, leaving
     * selectedTransaction as it was; on success the candidate replaces selectedTransaction, which
     * save reads next.
     */
    private boolean validate() {
        Log.d(LOGTAG, "validation started");
        Transaction transaction;
        if(selectedTransaction == null) {
            transaction = new Transaction();
        } else {
            transaction = selectedTransaction.clone2();
        }

        // A source id of null means an empty source list, for example INCOME with no income
        // categories.
        if(spnFrom.getCount() == 0) transaction.setFromId(null);
        else                        transaction.setFromId((int) spnFrom.getSelectedItemId());

        // With no selection AdapterView reports INVALID_ROW_ID, which is Long.MIN_VALUE, and the
        // int cast of that value is 0; the extra TRANSFER row gives -1.
        transaction.setToId((int) spnTo.getSelectedItemId());

        double amount;
        try {
            amount = StringUtils.parse(totalAmount.getText().toString());
            if(0f == amount) {
                totalAmount.setError(getResources().getText(R.string.error_valueiszero));
                return false;
            }
        } catch (ParseException e) {
            totalAmount.setError(getResources().getText(R.string.error_numberformat));
            return false;
        }

        // In this mode the typed number is the account's new balance, and the amount becomes the
        // difference from the stored balance. For expense or transfer the source is used: balance
        // 100, typed 70, amount 30. For income the target is used with the sign flipped: balance
        // 100, typed 130, giving -30, then 30.
        if(transferModeGroup.getCheckedRadioButtonId() == R.id.transaction_transfer_type_newvalue) {
            String accountId;
            if(currentMode.equals(Mode.INCOME)) {
                accountId = Integer.toString((int) spnTo.getSelectedItemId());
            } else {
                accountId = Integer.toString((int) spnFrom.getSelectedItemId());
            }
            Cursor cursor = getActivity().getContentResolver().query(MoneyContentProvider.URI_ACCOUNT, new String[]{"cvalue"}, "_id = ?", new String[]{accountId}, null);
            if (cursor.getCount() == 0) {
                throw new RuntimeException("Account not found with a selected id: " + accountId);
            } else {
                cursor.moveToFirst();
                float oldValue = cursor.getFloat(cursor.getColumnIndex("cvalue"));
                cursor.close();
                amount = oldValue - amount;
                if (currentMode.equals(Mode.INCOME)) amount = -amount;
            }
        }

        // The date comes from the date button's text and the hour and minute from the time
        // button's. Seconds and milliseconds come from the current clock rather than being zero,
        // so a time set to 14:05 with the clock at 42.317 seconds becomes 14:05:42.317.
        Calendar cal = Calendar.getInstance();
        cal.setTime(StringUtils.parseDateOrNow(datePicker.getText().toString()));
        Calendar auxCal = Calendar.getInstance();
        auxCal.setTime(StringUtils.parseTimeOrNow(timePicker.getText().toString()));
        cal.set(Calendar.HOUR_OF_DAY, auxCal.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, auxCal.get(Calendar.MINUTE));
        Calendar originalCal = Calendar.getInstance();
        originalCal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.SECOND, originalCal.get(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, originalCal.get(Calendar.MILLISECOND));

        transaction.setAmount(amount);
        transaction.setTime(cal.getTime());

        transaction.setComment(description.getText().toString());
        Log.d(LOGTAG, transaction.toString());
        Log.d(LOGTAG, "validation successful");

        selectedTransaction = transaction;

        return true;
    }

    /**
     * The currency is the spinner's selection when it holds the two differing currencies. If the
     * spinner is empty, its selection is null and the "default_currency" preference, or its
     * resource default, is used.
     */
    private void save() {
        String defaultCurrnecy = getString(R.string.pref_default_currency);
        String selectedCurrency = (String) spnCurrency.getSelectedItem();
        if (null == selectedCurrency) {
            selectedCurrency =
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("default_currency", getActivity().getString(R.string.pref_default_currency));
        }
        Log.d(LOGTAG, "selected currency is " + selectedCurrency);
        Log.d(LOGTAG, "from: " + fromAccount);
        Log.d(LOGTAG, "to: " + toAccount);

        // The original of an edit is removed by the worker's save task, once the new values are
        // accepted (removed here, it was lost when the worker stopped at a dialog).

        TransactionSaveUiWorker worker =
                new TransactionSaveUiWorker(getActivity(),
                        new TransactionSaveUiWorker.OnTransactionSaveListener() {
                            @Override
                            public void onReady() {
                                onAfterSave();
                            }
                        });

        worker.setBudgetDialogEnaled(false);
        // originalTransaction is null for a new entry; the worker calls back through onReady, and
        // onAfterSave then resets the form or closes the host.
        worker.performSave(originalTransaction, selectedTransaction, fromAccount, toAccount, selectedCurrency);
    }

    /**
     * Saves the form when it is valid; the entry point of hosts without a save button of their own.
     */
    public void saveTransaction() {
        // save reads selectedTransaction, which validate has just rebuilt, so the two must run in
        // this order.
        if (validate()) save();
    }

    /**
     * Clears the inputs, resets date and time to now and drops selectedTransaction, so the next
     * validate starts from a new Transaction. The calculator row is collapsed only if it was open.
     */
    public void onAfterSave() {
        partAmount.setText("");
        totalAmount.setText("");
        description.setText("");

        Date transferDate = new Date();
        datePicker.setText(StringUtils.formatDate(transferDate));
        timePicker.setText(StringUtils.formatTime(transferDate));

        selectedTransaction = null;

        if (partAmountWrapper.getVisibility() != View.GONE) {
            JellyScaleBuilder.buildValueAnimator(partAmountWrapper, 0, 800, false);
            JellyScaleBuilder.buildValueAnimator(calculatorPlus, 0, 800, false);
            JellyScaleBuilder.buildValueAnimator(calculatorMinus, 0, 800, false);
            JellyScaleBuilder.buildValueAnimator(calculator, 0, 800, true);
        }

        // The main screen stays on the form, so the lists are reloaded to pick up the saved change
        // and a snackbar confirms it; the host layout must contain the coordinatorlayout id.
        if (getActivity() instanceof MainActivity) {
            loadFromToList(currentMode);
            Snackbar.make(getActivity().findViewById(R.id.coordinatorlayout), R.string.transaction_move_saved, Snackbar.LENGTH_SHORT).show();
        } else if (getActivity() instanceof TransactionEdit2Activity) {
            // The edit activity returns the scroll position it was started with, only when one was
            // passed, so the caller can restore its list position before this activity finishes.
            Intent result = new Intent();
            int lastPosition = Integer.valueOf(getActivity().getIntent().getExtras().getInt("ARG_LAST_SCROLL_POSITION", -1));
            int lastPositionPx = Integer.valueOf(getActivity().getIntent().getExtras().getInt("ARG_LAST_SCROLL_POSITION_PX", -1));
            if(-1 != lastPosition) {
                result.putExtra("ARG_LAST_SCROLL_POSITION", lastPosition);
                result.putExtra("ARG_LAST_SCROLL_POSITION_PX", lastPositionPx);
            }

            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
            Toast.makeText(getActivity(), R.string.transaction_move_saved, Toast.LENGTH_SHORT).show();
        } else if (getActivity() instanceof TransactionSaveDialogActivity) {
            // the quick-add dialog of the home-screen widget stays open for the next entry; only
            // its Cancel closes it
            Toast.makeText(getActivity(), R.string.transaction_move_saved, Toast.LENGTH_SHORT).show();
        } else {
            // Only the known host activities are supported. Any other host makes this throw.
            throw new IllegalArgumentException("Not implemented case, invalid activity: " + getActivity().getClass().getSimpleName());
        }
    }

    /**
     * Returns the scroll view bound in setupViews, which is null until onCreateView has run.
     */
    public View getRootView() {
        return scrollView;
    }

    /**
     * Controls one collapsible panel with its open and close buttons, and stores per mode whether
     * the panel is open. Every show and hide writes that flag and then lets onDetailsModeChange
     * update the more row.
     */
    private class DetailsHandler {
        private final View container;
        private final View showButton;
        private final View hideButton;
        private final SharedPreferences prefs;
        private final String key;
        public DetailsHandler(Activity context, View container, View showButton, View hideButton, Mode mode, String key) {
            this.container = container;
            this.showButton = showButton;
            this.hideButton = hideButton;
            this.key = key;
            // For example, the prefix "KEY_TRANSFER_MORE_DESCRIPTION_" and INCOME give
            // "KEY_TRANSFER_MORE_DESCRIPTION_INCOME".
            this.fullKey = key+mode.mode;

            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    show(true);
                }
            });
            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide(true);
                }
            });

            // prefs must be set before actualize below, which reads the stored flag and writes it
            // back through show or hide.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            updateMode(mode);
            actualize(false);
        }

        public void showButton() {
            showButton.setVisibility(View.VISIBLE);
        }

        /**
         * Opens or closes the panel to match the stored flag, which is false when nothing is
         * stored, so panels start closed. The state is then written back unchanged.
         */
        public void actualize(boolean animate) {
            if(prefs.getBoolean(fullKey, false)) {
                show(animate);
            } else {
                hide(animate);
            }
        }

        private String fullKey;

        public void updateMode(Mode mode) {
            this.fullKey = key + mode.mode;
        }

        /**
         * Removes the panel from layout, grows the open button in and shrinks the close button
         * away, then stores the panel as closed.
         */
        public void hide(boolean animate) {
            if(true) {
                container.setVisibility(View.GONE);
                showButton.setVisibility(View.VISIBLE);
                JellyScaleBuilder.buildValueAnimator(showButton, 0, 800, true);
                JellyScaleBuilder.buildValueAnimator(hideButton, 0, 800, false);
            } else {
                container.setVisibility(View.GONE);
                hideButton.setVisibility(View.GONE);
                showButton.setVisibility(View.VISIBLE);
            }
            updatePrefs(false);
        }

        /**
         * Starts the panel transparent and shifted up by its own height, then slides it down with
         * an overshoot over 400 ms while fading it in. Before the first layout getHeight is 0, so
         * the panel only fades in. The buttons swap the opposite way to hide.
         */
        public void show(boolean animate) {
            if(true) {
                container.setVisibility(View.VISIBLE);

                container.setAlpha(0);
                container.setTranslationY(- container.getHeight());
                container.animate().translationY(0).setInterpolator(new OvershootInterpolator()).setDuration(400).alpha(1);

                JellyScaleBuilder.buildValueAnimator(showButton, 0, 800, false);
                JellyScaleBuilder.buildValueAnimator(hideButton, 0, 800, true);
                moreActions.invalidate();
            } else {
                container.setVisibility(View.VISIBLE);
                hideButton.setVisibility(View.VISIBLE);
                showButton.setVisibility(View.GONE);
            }
            updatePrefs(true);
        }

        /**
         * commit writes synchronously, so onDetailsModeChange reads the flag just written when it
         * counts the open panels.
         */
        private void updatePrefs(boolean flag) {

            if(key == null) return;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(fullKey, flag);
            editor.commit();

            onDetailsModeChange(fullKey, flag);
        }

    }

    /**
     * Each constant's text equals its own name, so getName, the mode field and String.valueOf give
     * the same key suffix wherever the preference keys are built.
     */
    public enum Mode {
        INCOME("INCOME"),
        TRANSFER("TRANSFER"),
        EXPENSE("EXPENSE"),
        SPLIT("SPLIT");

        final String mode;

        Mode(String mode) {
            this.mode = mode;
        }

        public String getName() {
            return mode;
        }

        /**
         * Matching is exact and case-sensitive; any other text, such as a damaged stored
         * preference, throws IllegalArgumentException, and a null name throws NullPointerException
         * from the string switch.
         */
        public static Mode getByName(String name) {
            Mode mode;
            switch (name) {
                case "INCOME":
                    mode = INCOME;
                    break;
                case "EXPENSE":
                    mode = EXPENSE;
                    break;
                case "TRANSFER":
                    mode = TRANSFER;
                    break;
                case "SPLIT":
                    mode = SPLIT;
                    break;
                default:
                    throw new IllegalArgumentException("No such mode: " + name);
            }
            return mode;
        }
    }

}
