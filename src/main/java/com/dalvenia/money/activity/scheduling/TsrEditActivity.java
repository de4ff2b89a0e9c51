/*
 * Edits an existing recurring-transaction scheduling rule, or creates a new one, in a single form.
 * onCreate builds localized weekday and month labels and wires the views and their listeners. When
 * the intent carries SELECTED_TSR, it loads that rule into the form, then hosts a
 * TransactionTransferFragment that edits the amount, comment and accounts. getValues merges the
 * fragment's Transaction with the form's schedule, date, count and notification fields into one
 * rule, and the insert or update button writes it through the content resolver. The options menu
 * adds a soft delete and a toggle that makes the next update reset the rule's trigger counter and
 * last trigger time.
 */
package com.dalvenia.money.activity.scheduling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalvenia.lib.ui.DatePickerFragment;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.FragmentActivityBase;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.entity.TransactionSchedulingRule;
import com.dalvenia.money.fragment.transaction.TransactionTransferFragment;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.WatchUtils;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TsrEditActivity extends FragmentActivityBase {
    private static final String LOGTAG = TsrEditActivity.class.getSimpleName();

    /**
     * Tag under which the transfer fragment is placed in the wrapper view.
     */
    private static final String TAG_TRANSACTIONFRAGMENT = "TAG_TRANSACTIONFRAGMENT";
    private Button insertButton, updateButton;

    private Button fromPickerButton;
    private Button toPickerButton;
    private CheckBox tsrEnabled;
    private CheckBox timespanEnabled;
    private CheckBox countEnabled;

    /**
     * What day of week (by {@link java.util.Calendar}) corresponds to what {@link com.dalvenia.money.entity.TransactionSchedulingRule#dayOfInterval} value
     * Sorted starting from monday
     */
    public static Integer[] WEEK_DAY_CODES = new Integer[]{
        Calendar.MONDAY,
        Calendar.TUESDAY,
        Calendar.WEDNESDAY,
        Calendar.THURSDAY,
        Calendar.FRIDAY,
        Calendar.SATURDAY,
        Calendar.SUNDAY,
    };
    private Spinner modeSpinner;

    private Spinner frequencySpinner;
    private Spinner dayOfIntervalSpinner1;
    private Spinner dayOfIntervalSpinner2;

    private View fragmentContainer;
    private TransactionTransferFragment transactionFragment;

    private CheckBox workdaysOnlyEnabled;
    private EditText countLimit;

    /**
     * Rule being edited, taken from the SELECTED_TSR extra. It stays null when creating a rule,
     * which makes onCreate show the insert button and onCreateOptionsMenu hide the delete and
     * reset items.
     */
    private TransactionSchedulingRule selectedTsr;

    /**
     * Localized labels for day-of-interval spinner 1: weekDays, in WEEK_DAY_CODES order, are used
     * in WEEK mode and months in YEAR mode.
     */
    private String[] weekDays;
    private String[] months;
    private RadioGroup notificationModeRadio;
    private RadioGroup incomeOrExpenseRadio;

    /**
     * Options menu kept from onCreateOptionsMenu so the update button can read the reset-counters
     * check state.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tsr_edit);

        /**
         * Fill arrays for spinners
         * {@link java.text.DateFormatSymbols#getWeekdays} starts with Sunday,
         * so reorder it to start with Monday, matching WEEK_DAY_CODES
         */
        String[] oldWeekDays = DateFormatSymbols.getInstance(getResources().getConfiguration().locale).getWeekdays();
        // getWeekdays returns eight entries, with names at indices Calendar.SUNDAY (1) through
        // Calendar.SATURDAY (7). For i = 0 the index is (0 + 2 - 1) % 7 + 1 = 2, Monday; for i = 6
        // it is (6 + 1) % 7 + 1 = 1, Sunday. Position i therefore lines up with WEEK_DAY_CODES[i].
        weekDays = new String[7];
        int firstDayOfWeek = Calendar.MONDAY;
        for (int i = 0; i < 7; i++) {
            weekDays[i] = oldWeekDays[(i + firstDayOfWeek - 1) % 7 + 1];
        }

        months = DateFormatSymbols.getInstance(getResources().getConfiguration().locale).getMonths();

        // Views must be looked up before setupListeners attaches adapters and listeners to them.
        // Listeners must exist before updateForm runs, so that selecting a mode fills spinner 1
        // with its labels.
        setupViews();
        setupListeners();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // The extra carries a whole TransactionSchedulingRule object; without it the form
            // keeps its new-rule defaults.
            if (b.get("SELECTED_TSR") != null) {
                selectedTsr = (TransactionSchedulingRule) b.get("SELECTED_TSR");
                updateForm();
            }
        }

        // Runs after updateForm has had its chance to set selectedTsr, because the fragment's
        // arguments are built from it.
        setupTransactionFragment();

        //hide keyboard on activity start
        View currentFocus = this.getCurrentFocus();
        // getCurrentFocus can be null when no view holds focus, so the keyboard is hidden only
        // when something is focused.
        if (currentFocus != null) {
            InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        // Only one of the two action buttons stays visible: update for an existing rule, insert
        // for a new one.
        if (selectedTsr != null) {
            insertButton.setVisibility(View.GONE);
        } else {
            updateButton.setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentResolver cr = getContentResolver();
                // getValues() fills selectedTsr itself; a refused form returns null and keeps it
                if (getValues() != null) {
                    // The reset-counters menu item is a plain toggle; it only takes effect here,
                    // when the update is saved.
                    if (menu.findItem(R.id.menu_tsr_reset_counters).isChecked()) {
                        // A counter of 0 and a lastTrigger at the epoch, Date(0), replace the
                        // stored trigger history.
                        selectedTsr.setTriggerCounter(0);
                        selectedTsr.setLastTrigger(new Date(0));
                    }

                    // Writes the whole rule back over the row addressed by its id.
                    cr.update(
                        ContentUris.withAppendedId(Db.URI_TSR, selectedTsr.getId()),
                        MoneyContentProvider.TransactionSchedulingRuleBuilder.build(selectedTsr),
                        null, null);
                    Toast.makeText(TsrEditActivity.this, R.string.tsr_edit_updated, Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });
        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentResolver cr = getContentResolver();
                // A null rule means the transfer fragment returned no values; the activity then
                // stays open and nothing is written.
                TransactionSchedulingRule tsr = getValues();
                if (tsr != null) {
                    cr.insert(Db.URI_TSR, MoneyContentProvider.TransactionSchedulingRuleBuilder.build(tsr));
                    setResult(Activity.RESULT_OK);
                    finish();
                    Toast.makeText(TsrEditActivity.this, R.string.tsr_edit_inserted, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds a fresh TransactionTransferFragment on each call and puts it in the wrapper,
     * replacing any fragment already there.
     */
    private void setupTransactionFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        transactionFragment = new TransactionTransferFragment();
        Bundle args = new Bundle();
        args.putBoolean("HIDE_AUX_CONTROLS", true);
        if (selectedTsr != null) {
            // An existing rule is shown as a one-off Transaction. The rule's single amount and
            // currency fill both the source and destination sides, and the time is the current
            // moment, because the rule keeps no per-side values.
            Transaction trns = new Transaction();
            trns.setAmount(selectedTsr.getAmount());
            trns.setComment(selectedTsr.getDescription());
            trns.setDstCurrency(selectedTsr.getCurrency());
            trns.setFromId(selectedTsr.getFromAccount());
            trns.setSrcCurrency(selectedTsr.getCurrency());
            trns.setTime(new Date());
            trns.setToId(selectedTsr.getToAccount());
            trns.setValueInDstCurr(selectedTsr.getAmount());
            trns.setValueInSrcCurr(selectedTsr.getAmount());
            args.putSerializable("SELECTED_TRANSACTION", trns);
        }
        transactionFragment.setArguments(args);
        ft.replace(R.id.tsr_edit_transfer_wrapper, transactionFragment, TAG_TRANSACTIONFRAGMENT);
        ft.commit();
    }

    /**
     * Copies selectedTsr into the form. Must run after setupListeners, since checking boxes here
     * fires their listeners, which enable the dependent views.
     */
    private void updateForm() {
        if (selectedTsr.isActive()) {
            tsrEnabled.setChecked(true);
        } else {
            tsrEnabled.setChecked(false);
        }

        modeSpinner.setSelection(selectedTsr.getFrequencyMode().getType());
        // Frequency is stored one-based and the spinner is zero-based, so a frequency of 1 selects
        // position 0; getValues adds the 1 back.
        frequencySpinner.setSelection(selectedTsr.getFrequency() - 1);

        // A missing or zero source account marks an income rule. The radio listener skips the
        // fragment here, because transactionFragment is still null when onCreate calls this
        // method.
        if (selectedTsr.getFromAccount() == null || selectedTsr.getFromAccount() == 0) {
            ((RadioButton) findViewById(R.id.tsr_edit_income)).setChecked(true);
            ((RadioButton) findViewById(R.id.tsr_edit_transfer)).setChecked(false);
        }

        //Spinner contents are filled by the mode listener, so apply selections 500 ms later
        dayOfIntervalSpinner1.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (selectedTsr.getFrequencyMode()) {
                    case WEEK:
                        // Spinner 1 is configured by day of week
                        int idx = new ArrayList<Integer>(Arrays.asList(WEEK_DAY_CODES)).indexOf(selectedTsr.getDayOfInterval());
                        dayOfIntervalSpinner1.setSelection(idx);
                        break;
                    case MONTH:
                        // Spinner 1 is configured by day of month
                        dayOfIntervalSpinner1.setSelection(selectedTsr.getDayOfInterval() - 1);
                        break;
                    case YEAR:
                        Calendar cal = Calendar.getInstance();
                        // The stored day of year is turned back into a month and day in the
                        // common year it was counted in.
                        cal.set(Calendar.YEAR, TransactionSchedulingRule.COMMON_YEAR);
                        // DAY_OF_YEAR is the field set last, so Calendar resolves the date from
                        // it. MONTH and DAY_OF_MONTH then read back the month and day for spinners
                        // 1 and 2.
                        cal.set(Calendar.DAY_OF_YEAR, selectedTsr.getDayOfInterval());
                        dayOfIntervalSpinner1.setSelection(cal.get(Calendar.MONTH));
                        dayOfIntervalSpinner2.setSelection(cal.get(Calendar.DAY_OF_MONTH) - 1); //because days in month are started with 1
                        break;
                }

                // The notification radio buttons are also set inside the delayed block, so the
                // form fully reflects the rule only half a second after start.
                switch (selectedTsr.getNotificationMode()) {
                    case DO_AND_NOTIFY:
                        ((RadioButton) findViewById(R.id.tsr_edit_notificationmode_do_notify)).setChecked(true);
                        break;
                    case DO_HIDDEN:
                        ((RadioButton) findViewById(R.id.tsr_edit_notificationmode_do)).setChecked(true);
                        break;
                    case NOTIFY_ONLY:
                        ((RadioButton) findViewById(R.id.tsr_edit_notificationmode_notify)).setChecked(true);
                        break;
                }
            }
        }, 500);
        // A start date or an end date each checks the timespan box, whose listener enables both
        // picker buttons. The labels are set after the check because the listener only rewrites
        // them when unchecking.
        if (selectedTsr.getStart() != null) {
            timespanEnabled.setChecked(true);
            fromPickerButton.setText(StringUtils.formatDate(selectedTsr.getStart()));
        }
        if (selectedTsr.getEnd() != null) {
            timespanEnabled.setChecked(true);
            toPickerButton.setText(StringUtils.formatDate(selectedTsr.getEnd()));
        }
        // Integer.MAX_VALUE is the stored marker for no count limit, the same value getValues
        // writes when the count field does not parse. The box is checked before the text is set
        // because checking it clears the field.
        if (selectedTsr.getMaxTriggerCount() != Integer.MAX_VALUE) {
            countEnabled.setChecked(true);
            countLimit.setText("" + selectedTsr.getMaxTriggerCount());
        } else {
            countEnabled.setChecked(false);
            countLimit.setText(R.string.tsr_edit_unlimited);
        }
        workdaysOnlyEnabled.setChecked(selectedTsr.isWorkdayOnly());
    }

    /**
     * Looks up every form view and sets its starting state before any listener is attached, so
     * setChecked(true) on the enabled box here fires nothing.
     */
    private void setupViews() {
        insertButton = (Button) findViewById(R.id.tsr_edit_insert);
        updateButton = (Button) findViewById(R.id.tsr_edit_update);
        fragmentContainer = findViewById(R.id.tsr_edit_transfer_wrapper);

        timespanEnabled = (CheckBox) findViewById(R.id.tsr_edit_enable_limit_time);
        countEnabled = (CheckBox) findViewById(R.id.tsr_edit_enable_limit_count);
        workdaysOnlyEnabled = (CheckBox) findViewById(R.id.tsr_edit_workdays_only);

        tsrEnabled = (CheckBox) findViewById(R.id.tsr_edit_enabled);
        tsrEnabled.setChecked(true);

        frequencySpinner = (Spinner) findViewById(R.id.tsr_edit_frequency_spinner);
        modeSpinner = (Spinner) findViewById(R.id.tsr_edit_mode_spinner);

        fromPickerButton = (Button) findViewById(R.id.tsr_edit_from);
        toPickerButton = (Button) findViewById(R.id.tsr_edit_to);

        dayOfIntervalSpinner1 = (Spinner) findViewById(R.id.tsr_edit_dayofinterval_spinner1);
        dayOfIntervalSpinner2 = (Spinner) findViewById(R.id.tsr_edit_dayofinterval_spinner2);

        countLimit = (EditText) findViewById(R.id.tsr_edit_count_limit);

        notificationModeRadio = (RadioGroup) findViewById(R.id.tsr_edit_notificationmode);

        incomeOrExpenseRadio = (RadioGroup) findViewById(R.id.tsr_edit_incomeexpense);

        ((ViewGroup) fragmentContainer).removeAllViews();

        //controlling elements disabled by default
        View[] elems = new View[]{fromPickerButton, toPickerButton, countLimit};
        // Date pickers and the count field start disabled; only their checkboxes' listeners enable
        // them.
        for (View v : elems) {
            v.setEnabled(false);
        }
    }

    /**
     * The adapters for spinners 1 and 2 wrap lists that the listeners refill in place and then
     * signal with notifyDataSetChanged, so the adapters themselves are never replaced.
     */
    private void setupListeners() {
        final List<String> spinner1Array = new ArrayList<String>();
        final ArrayAdapter<String> spinner1Adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, spinner1Array);
        spinner1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dayOfIntervalSpinner1.setAdapter(spinner1Adapter);

        final List<String> spinner2Array = new ArrayList<String>();
        final ArrayAdapter<String> spinner2Adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, spinner2Array);
        spinner2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dayOfIntervalSpinner2.setAdapter(spinner2Adapter);

        //add date pickers to time limits
        fromPickerButton.setOnClickListener(DatePickerFragment.buildDefaultOnClickListener(this));
        toPickerButton.setOnClickListener(DatePickerFragment.buildDefaultOnClickListener(this));

        // The mode position becomes a FrequencyMode, which decides what spinner 1 lists and
        // whether spinner 2 is shown. getValues and updateForm read the spinners with the same
        // per-mode meaning.
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TransactionSchedulingRule.FrequencyMode frequencyMode = TransactionSchedulingRule.FrequencyMode.valueOf(position);
                switch (frequencyMode) {
                    case WEEK:
                        spinner1Array.clear();
                        spinner1Array.addAll(Arrays.asList(weekDays));
                        spinner1Adapter.notifyDataSetChanged();
                        dayOfIntervalSpinner2.setVisibility(View.GONE);
                        break;
                    case MONTH:
                        dayOfIntervalSpinner2.setVisibility(View.GONE);
                        spinner1Array.clear();
                        // MONTH mode always lists 31 days, with position p standing for day p + 1,
                        // whatever the month.
                        for (int i = 1; i <= 31; i++) {
                            spinner1Array.add("     " + i + "     ");
                        }
                        spinner1Adapter.notifyDataSetChanged();
                        break;
                    case YEAR:
                        dayOfIntervalSpinner2.setVisibility(View.VISIBLE);
                        spinner1Array.clear();
                        spinner1Array.addAll(Arrays.asList(months));
                        spinner1Adapter.notifyDataSetChanged();
                        // Puts spinner 1 on the first month of the freshly listed months.
                        dayOfIntervalSpinner1.setSelection(0);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Treats the selected position as a month index and lists that month's days in spinner 2.
        // It runs in every mode, but spinner 2 is only visible in YEAR mode and only read there.
        dayOfIntervalSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Calendar cal = Calendar.getInstance();
                // Day 1 is set before the month so that a current day such as the 31st cannot roll
                // a short month into the next one. For position 1 this gives February's days 1 to
                // 28, or 29, in the current year.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, position);
                int from = cal.getActualMinimum(Calendar.DAY_OF_MONTH);
                int to = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                spinner2Array.clear();
                for (int i = from; i <= to; i++) {
                    spinner2Array.add("     " + i + "     ");
                }
                spinner2Adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Unchecking the enabled box disables every schedule control, but the values stay in the
        // views and getValues still reads them.
        tsrEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                View[] elems = new View[]{timespanEnabled, countEnabled, fromPickerButton, toPickerButton,
                    dayOfIntervalSpinner1, dayOfIntervalSpinner2, workdaysOnlyEnabled,
                    frequencySpinner, modeSpinner, countLimit, notificationModeRadio};

                for (View v : elems) {
                    v.setEnabled(isChecked);
                }
            }
        });

        timespanEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                View[] elems = new View[]{fromPickerButton, toPickerButton};

                for (View v : elems) {
                    v.setEnabled(isChecked);
                }

                // Cleared dates show non-date labels; getValues stores no start and no end when
                // the button text does not parse as a date.
                if (!isChecked) {
                    fromPickerButton.setText(R.string.tsr_edit_now);
                    toPickerButton.setText(R.string.tsr_edit_forever);
                }
            }
        });

        countEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                View[] elems = new View[]{countLimit};
                for (View v : elems) {
                    v.setEnabled(isChecked);
                }
                // Checking empties the field so a number can be typed. Unchecking shows the
                // unlimited label, which getValues turns into Integer.MAX_VALUE when it fails to
                // parse.
                if (isChecked) {
                    countLimit.setText("");
                } else {
                    countLimit.setText(R.string.tsr_edit_unlimited);
                }
            }
        });

        incomeOrExpenseRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The null check covers updateForm, which can check the income button before
                // setupTransactionFragment creates the fragment.
                if (transactionFragment != null) {
                    if (checkedId == R.id.tsr_edit_income) {
                        transactionFragment.toIncomeMode();
                    } else {
                        transactionFragment.toTransferMode();
                    }
                }
            }
        });
    }

    /**
     * Builds the rule from the form, or returns null when the transfer fragment's getValues
     * returns null. For an existing rule it fills selectedTsr itself, so the id is kept for the
     * update. The active flag is written before the fragment check, even when null is returned.
     */
    public TransactionSchedulingRule getValues() {
        TransactionSchedulingRule tsr;
        if (selectedTsr == null) { //If selectedTsr present - use it's id
            tsr = new TransactionSchedulingRule();
        } else {
            tsr = selectedTsr;
        }

        tsr.setActive(tsrEnabled.isChecked());
        Transaction tr = transactionFragment.getValues();
        if (tr == null) {
            tsr = null;
        } else {
            //TODO fix multicurrency
            String currency = PreferenceManager.getDefaultSharedPreferences(this).getString("default_currency", getResources().getString(R.string.pref_default_currency));
            tsr.setCurrency(currency);
            tsr.setAmount((float) tr.getAmount());
            tsr.setDescription(tr.getComment());

            tsr.setFromAccount(tr.getFromId());
            tsr.setToAccount(tr.getToId());
            tsr.setRating(null);//TODO not yet implemented

            Calendar cal = Calendar.getInstance();
            WatchUtils.resetDay(cal);
            try {
                // Any text that parseDateOrThrow rejects, such as a picker label left unset,
                // leaves the start null.
                cal.setTime(StringUtils.parseDateOrThrow(fromPickerButton.getText().toString()));
                tsr.setStart(cal.getTime());
            } catch (ParseException e) {
                //no start date
                tsr.setStart(null);
            }

            try {
                // A parsed end of the 10th is stored as the 11th, at the same time of day.
                cal.setTime(StringUtils.parseDateOrThrow(toPickerButton.getText().toString()));
                cal.add(Calendar.DAY_OF_YEAR, 1); //end is stored as the start of the following day
                tsr.setEnd(cal.getTime());
            } catch (ParseException e) {
                //no end date
                tsr.setEnd(null);
            }
            // Spinner position 0 becomes frequency 1.
            tsr.setFrequency(frequencySpinner.getSelectedItemPosition() + 1);
            tsr.setFrequencyMode(TransactionSchedulingRule.FrequencyMode.valueOf(modeSpinner.getSelectedItemPosition()));
            switch (tsr.getFrequencyMode()) {
                case WEEK:
                    // Spinner 1 is configured by day of week
                    tsr.setDayOfInterval(WEEK_DAY_CODES[dayOfIntervalSpinner1.getSelectedItemPosition()]);
                    break;
                case MONTH:
                    // Spinner 1 is configured by day of month
                    tsr.setDayOfInterval(dayOfIntervalSpinner1.getSelectedItemPosition() + 1);
                    break;
                case YEAR:
                    // The month and day are counted in the common year, so March (position 2)
                    // with day position 0 gives day of year 60 in every year. updateForm decodes
                    // in the common year as well.
                    Calendar cal2 = Calendar.getInstance();
                    cal2.set(Calendar.YEAR, TransactionSchedulingRule.COMMON_YEAR);
                    cal2.set(Calendar.MONTH, dayOfIntervalSpinner1.getSelectedItemPosition());
                    cal2.set(Calendar.DAY_OF_MONTH, dayOfIntervalSpinner2.getSelectedItemPosition() + 1);
                    tsr.setDayOfInterval(cal2.get(Calendar.DAY_OF_YEAR));
                    break;
                default:
                    // Reached only if FrequencyMode.valueOf yields a mode other than WEEK, MONTH
                    // or YEAR.
                    throw new IllegalArgumentException("Not implemented case: " + tsr.getFrequencyMode());
            }
            // The notification mode is the checked button's position among the group's children,
            // so the layout order of those buttons must follow Mode's numbering.
            int radioButtonId = notificationModeRadio.getCheckedRadioButtonId();
            View radioButton = notificationModeRadio.findViewById(radioButtonId);
            int idx = notificationModeRadio.indexOfChild(radioButton);
            tsr.setNotificationMode(TransactionSchedulingRule.Mode.valueOf(idx));
            try {
                // Empty text, the unlimited label, or a number too large for an int all fail to
                // parse. Each falls back to Integer.MAX_VALUE, the no-limit value that updateForm
                // checks for.
                tsr.setMaxTriggerCount(Integer.parseInt(countLimit.getText().toString()));
            } catch (NumberFormatException e) {
                tsr.setMaxTriggerCount(Integer.MAX_VALUE);
            }
            tsr.setWorkdayOnly(workdaysOnlyEnabled.isChecked());
        }
        return tsr;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tsr_edit, menu);

        // A new rule has nothing to delete or reset, so both items are hidden.
        if (selectedTsr == null) {
            menu.findItem(R.id.menu_tsr_delete).setVisible(false);
            menu.findItem(R.id.menu_tsr_reset_counters).setVisible(false);
        }
        return true;
    }

    /**
     * Handle click on the options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent resultIntent;
        switch (item.getItemId()) {
            // Going up returns RESULT_OK with an empty intent.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
                return true;
            case R.id.menu_tsr_delete:
                new AlertDialog.Builder(this)
                    .setTitle(R.string.label_delete)
                    .setMessage(R.string.tsr_edit_delete_confirm)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ContentResolver cr = getContentResolver();
                            // The rule is not removed: its row is marked with _deleted = 1 through
                            // an update on its id URI.
                            Uri uri = ContentUris.withAppendedId(MoneyContentProvider.URI_TSR, selectedTsr.getId());
                            ContentValues cv = new ContentValues();
                            cv.put("_deleted", 1);
                            cr.update(uri, cv, null, null);
                            Toast.makeText(getApplicationContext(), R.string.tsr_edit_deleted, Toast.LENGTH_SHORT).show();
                            Tracker.track(TsrEditActivity.this, Tracker.Category.ACTION, Tracker.Action.ACTION_DELETE, "TSR");

                            Intent resultIntent = new Intent();
                            setResult(Activity.RESULT_OK, resultIntent);
                            NavUtils.navigateUpFromSameTask(TsrEditActivity.this);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .create().show();
                return true;
            case R.id.menu_tsr_reset_counters:
                // The item behaves as a checkbox: each tap flips it, and the update button reads
                // the state on save. This case then falls through to the superclass handler.
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
