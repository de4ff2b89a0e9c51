/*
 * Creates or edits a budget watch, which is a named spending limit over a week, month or year that
 * is tied to a set of accounts, and shows a live preview of it. onCreate reads the intent extras
 * to choose create mode or edit mode, and within edit mode whether to write to the content
 * provider or only hand the edited watch back (disableSaveMode). Loaders fill shared state: the
 * account list sets accountIds and accountNames, and the stored selections set selectedAccountIds.
 * selectMultiSpinnerIfReady builds the account picker only once both lists are non-null, and each
 * change of selection re-sums the transactions into those accounts for the current span. Form
 * listeners write into the PreviewHandler's watch and redraw it, and the insert and update buttons
 * validate the form through updateValues before saving or returning.
 */
package com.dalvenia.money;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvenia.lib.framework.EditEntity;
import com.dalvenia.lib.ui.MultiSpinner;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.adapter.ColorIconAdapter;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.entity.WatchSavingState;
import com.dalvenia.money.fragment.transaction.TransactionTransferFragment;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.ui.SimpleProgressBar;
import com.dalvenia.money.ui.TimeScale;
import com.dalvenia.money.utils.WatchSavingCalculator;
import com.dalvenia.money.utils.WatchUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fills the form from a watch in updateForm and fills a watch from the form in updateValues, and
 * serves as the callback target for its own cursor loaders.
 */
public class BudgetWatchEditActivity extends ActivityBase implements LoaderManager.LoaderCallbacks<Cursor>, EditEntity<Watch> {

    private static final String LOGTAG = BudgetWatchEditActivity.class.getSimpleName();

    /**
     * When creating a watch, the account id under this key is added to the selected accounts, so
     * that account is already ticked once the account list loads.
     */
    public static final String ARG_TARGET_ACCOUNT = "ARG_TARGET_ACCOUNT";

    /**
     * Defaults to WEEK until a timespan button or updateForm replaces it; it shapes the
     * unused-account URI, the period bounds and the expense sum.
     */
    private WatchBase selectedWatchBase = WatchBase.WEEK;

    /**
     * These ids are matched against loader.getId() in onLoadFinished and against the loader type
     * in onCreateLoader.
     */
    private static final int LOADER_ACCOUNT_LIST = 1;
    private static final int LOADER_ACCOUNT_SELECTIONS = 2;
    private static final int LOADER_SUM_EXPENSES = 3;

    private TextView nameTextView;
    private RadioGroup radioGroup;
    private TextView limitTextView;
    private MultiSpinner relatedAccountsMultiSpinner;
    private Spinner iconPicker;
    private Button insertButton;
    private Button updateButton;
    private RadioButton expenseRadio;
    private RadioButton savingRadio;

    /**
     * Stays null while creating until the insert button runs; in edit mode it is the watch from
     * the intent, and a non-null id switches the account-list URI and keeps the delete menu item
     * visible.
     */
    private Watch selectedWatch;

    /**
     * returnPosition is echoed back in the result only in disableSaveMode; in that mode nothing is
     * written to the provider and the account loaders are not started from onCreate.
     */
    private int returnPosition;
    private boolean disableSaveMode;

    /**
     * accountNames and accountIds are index-aligned, filled row by row from the account list
     * loader; null in accountIds or selectedAccountIds means that data is not loaded yet.
     */
    private final List<String> accountNames = new ArrayList<>();
    private List<Integer> accountIds = null;
    private List<Integer> selectedAccountIds = null;

    /**
     * Sum of transaction amounts whose toid is a selected account within the current span;
     * updateValues copies it into the saved watch as its current amount.
     */
    private float sumOfRelatedAccounts;

    private View weekButton;
    private View monthButton;
    private View yearButton;
    private View[] timespanButtons;

    private PreviewHandler previewHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budgetwatch_edit);

        inflateViews();
        setupIconPicker();
        registerRadioListeners();
        setupTimespanChooser();

        Bundle args = new Bundle();

        Bundle extras = getIntent().getExtras();
        // No extras, or no watch under the key, means create mode: the watch type starts as
        // expense and the update button is hidden.
        if (extras == null || extras.get("SELECTED_BUDGETWATCH") == null) {
            args.putBoolean("isexpensewatch", true);

            // An empty list rather than null marks the selections as known, so the picker can be
            // built as soon as the account list arrives; at this point accountIds is still null,
            // so the call below returns at once and the target account added afterwards is picked
            // up on that later build.
            selectedAccountIds = new ArrayList<>();
            selectMultiSpinnerIfReady();
            updateButton.setVisibility(View.GONE);

            if (extras != null && extras.containsKey(ARG_TARGET_ACCOUNT)) {
                selectedAccountIds.add(extras.getInt(ARG_TARGET_ACCOUNT));
            }

        } else {
            // Edit mode: the flag, the position to return and the watch itself come from the same
            // extras.
            disableSaveMode = extras.getBoolean("DISABLE_SAVE_AND_RETURN");
            returnPosition = extras.getInt("RETURN_POSITION");
            // updateForm sets selectedWatch and selectedWatchBase before any loader starts, so the
            // account-list URI includes the watch's base and id.
            updateForm((Watch) extras.get("SELECTED_BUDGETWATCH"));

            // The stored selections are loaded only when saving to the provider; otherwise the
            // picker is disabled and shows only the caller-supplied caption with no items.
            if (!disableSaveMode) {
                Log.i(LOGTAG, selectedWatch.toString());
                args.putBoolean("isexpensewatch", selectedWatch.isExpenseWatch());
                args.putInt("watchid", selectedWatch.getId());
                getLoaderManager().initLoader(LOADER_ACCOUNT_SELECTIONS, args, this);
            } else {
                relatedAccountsMultiSpinner.setEnabled(false);

                String allText = extras.getString("WATCH_SELECTED_ACCOUNTS_TEXT");
                relatedAccountsMultiSpinner.setItems(new ArrayList<String>(), new boolean[0], allText, null);
            }
            // An existing watch cannot change its type, and hiding insert leaves update as the
            // only way to save.
            expenseRadio.setEnabled(false);
            savingRadio.setEnabled(false);
            insertButton.setVisibility(View.GONE);
        }
        // Args carry only the type flag, because onCreateLoader reads the watch id from
        // selectedWatch rather than from args for this loader.
        if (!disableSaveMode) {
            getLoaderManager().initLoader(LOADER_ACCOUNT_LIST, args, this);
        }

        registerInsertUpdateListeners();
        // Runs after updateForm, so in edit mode the preview span is computed from the watch's own
        // base.
        updateTimespan();
        // The text watchers are added after updateForm, so the setText calls made there do not
        // trigger them.
        setupListeners();
    }

    /**
     * Fills the icon spinner with the entries of R.array.icon_names; each spinner position is the
     * icon index stored on the watch.
     */
    private void setupIconPicker() {
        ColorIconAdapter iconAdapter = new ColorIconAdapter(this, R.layout.listitem_coloricon, R.id.listitem_coloricon_name);

        String[] icons;
        CharSequence[] iconNames = getResources().getTextArray(R.array.icon_names);
        icons = new String[iconNames.length];
        for (int i = 0; i < iconNames.length; i++) {
            icons[i] = iconNames[i].toString();
        }

        iconPicker.setAdapter(iconAdapter);
        iconAdapter.setSelectedColorIndex(1);
        iconAdapter.addAll(icons);
        iconAdapter.toIconMode();
    }

    private void inflateViews() {
        nameTextView = (TextView) findViewById(R.id.watch_edit_name);
        radioGroup = (RadioGroup) findViewById(R.id.watch_edit_type);
        expenseRadio = (RadioButton) findViewById(R.id.watch_edit_type_expense);
        savingRadio = (RadioButton) findViewById(R.id.watch_edit_type_saving);
        // The saving radio starts disabled and nothing in this class enables it again, so a new
        // watch can only be created with the type the form starts with.
        savingRadio.setEnabled(false);
        limitTextView = (TextView) findViewById(R.id.watch_edit_limit);
        relatedAccountsMultiSpinner = (MultiSpinner) findViewById(R.id.watch_edit_related_accounts);
        iconPicker = (Spinner) findViewById(R.id.watch_edit_icon);
        insertButton = (Button) findViewById(R.id.watch_edit_insert);
        updateButton = (Button) findViewById(R.id.watch_edit_update);

        weekButton = findViewById(R.id.transaction_listitem_week);
        monthButton = findViewById(R.id.transaction_listitem_month);
        yearButton = findViewById(R.id.transaction_listitem_year);
        // Kept as an array so that fading and hiding treat the three buttons together.
        timespanButtons = new View[] {weekButton, monthButton, yearButton};

        // The preview reuses views with budgetwatch_listitem ids; its separator gets the preview
        // caption and loses its left and right padding while keeping its top and bottom padding.
        previewHandler = new PreviewHandler();
        previewHandler.inflateViews(this);
        previewHandler.separator.setText(R.string.watch_edit_preview);
        previewHandler.separator.setPadding(0, previewHandler.separator.getPaddingTop(), 0, previewHandler.separator.getPaddingBottom());
    }

    /**
     * Each button sets the base, dims the other two buttons and recomputes the span and account
     * list for that base.
     */
    private void setupTimespanChooser() {
        weekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedWatchBase = WatchBase.WEEK;
                fadeTimespanButtons(weekButton);
                updateTimespan();
            }
        });
        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedWatchBase = WatchBase.MONTH;
                fadeTimespanButtons(monthButton);
                updateTimespan();
            }
        });
        yearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedWatchBase = WatchBase.YEAR;
                fadeTimespanButtons(yearButton);
                updateTimespan();
            }
        });
    }

    /**
     * The chosen button keeps full opacity and the others drop to half, which is the only marker
     * of the current base.
     */
    private void fadeTimespanButtons(View selectedView) {
        for (View view : timespanButtons) {
            if (view.equals(selectedView)) view.setAlpha(1f);
            else view.setAlpha(0.5f);
        }
    }

    /**
     * Period bounds come from WatchUtils for the chosen base at the current time and go into the
     * preview. The account list is restarted because its URI embeds the base type, and the restart
     * sets accountIds to null until the new list arrives.
     */
    private void updateTimespan() {
        // Index 0 is used as the start and index 1 as the end of the period, in milliseconds.
        Long[] firstLastMs = WatchUtils.calculateFirstLastMsFromPrefs(BudgetWatchEditActivity.this, selectedWatchBase, System.currentTimeMillis());

        previewHandler.watch.setFrom(new Date(firstLastMs[0]));
        previewHandler.watch.setTo(new Date(firstLastMs[1]));
        // The base is set before the preview is redrawn, so its time percent uses the chosen base.
        previewHandler.watch.setBase(selectedWatchBase);
        previewHandler.updateValues();

        Bundle args = new Bundle();
        // The type is taken from the saving radio, so an unchecked saving radio counts as an
        // expense watch.
        args.putBoolean("isexpensewatch", !savingRadio.isChecked());

        if (!disableSaveMode) {
            getLoaderManager().restartLoader(LOADER_ACCOUNT_LIST, args, this);
        }
    }

    private void setupListeners() {
        nameTextView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(final CharSequence s, final int start, final int before,
                    final int count) {
                previewHandler.watch.setName(s.toString());
                previewHandler.updateValues();
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                    final int after) {
            }

            public void afterTextChanged(final Editable s) {

            }
        });

        // Input that Float.parseFloat rejects, such as an empty field or a lone "-", is ignored,
        // so the preview keeps the last limit that parsed.
        limitTextView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(final CharSequence s, final int start, final int before,
                    final int count) {
                try {
                    previewHandler.watch.setLimit(Float.parseFloat(s.toString()));
                    previewHandler.updateValues();
                } catch (RuntimeException e) {
                    /* fail silently */
                }
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                    final int after) {
            }

            public void afterTextChanged(final Editable s) {

            }
        });

        iconPicker
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
                        // The spinner position is stored as the icon index that setupIcon later
                        // uses to index R.array.icons.
                        previewHandler.watch.setIcon(position);
                        previewHandler.updateValues();
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> parent) {

                    }
                });
    }

    /**
     * When a radio becomes checked, both account loaders are restarted with the matching type
     * flag. Only the saving listener adds the watch id, and only when the watch already has one.
     */
    private void registerRadioListeners() {
        expenseRadio
                .setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                            final boolean isChecked) {
                        if (isChecked) {
                            Bundle args = new Bundle();
                            args.putBoolean("isexpensewatch", true);
                            getLoaderManager().restartLoader(LOADER_ACCOUNT_LIST, args,
                                    BudgetWatchEditActivity.this);
                            getLoaderManager().restartLoader(LOADER_ACCOUNT_SELECTIONS, args,
                                    BudgetWatchEditActivity.this);
                        }
                    }
                });

        savingRadio
                .setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                            final boolean isChecked) {
                        if (isChecked) {
                            Bundle args = new Bundle();
                            args.putBoolean("isexpensewatch", false);
                            if (selectedWatch != null && selectedWatch.getId() != null) {
                                args.putInt("watchid", selectedWatch.getId());
                            }
                            getLoaderManager().restartLoader(LOADER_ACCOUNT_LIST, args,
                                    BudgetWatchEditActivity.this);
                            getLoaderManager().restartLoader(LOADER_ACCOUNT_SELECTIONS, args,
                                    BudgetWatchEditActivity.this);
                        }
                    }
                });
    }

    /**
     * Beyond filling the fields, this hides the timespan caption and buttons, because a saved
     * watch keeps its base. The preview's watch becomes selectedWatch itself, so later preview
     * setters change that same instance.
     */
    @Override
    public void updateForm(final Watch watch) {
        this.selectedWatch = watch;
        selectedWatchBase = watch.getBase();

        nameTextView.setText(watch.getName());

        if (watch.isExpenseWatch()) {
            radioGroup.check(expenseRadio.getId());
        } else {
            radioGroup.check(savingRadio.getId());
        }
        // A limit of 250 shows as "250.0", which Float.parseFloat reads back unchanged in
        // updateValues.
        limitTextView.setText(Float.toString(watch.getLimit()));
        findViewById(R.id.watch_edit_timespan_caption).setVisibility(View.GONE);
        for (View view : timespanButtons) {
            view.setVisibility(View.GONE);
        }
        iconPicker.setSelection(watch.getIcon());
        previewHandler.watch = selectedWatch;
        previewHandler.updateValues();
    }

    /**
     * Base, current amount and type are written to the watch before validation, so a failed
     * validation still leaves those fields changed on it. The checks run in order: the limit
     * parses, the limit is above zero, the name is not empty. The first failure sets an error on
     * its field and returns null; for example "abc", "0" and "-5" each fail on the limit.
     */
    @Override
    public Watch updateValues(final Watch watch) throws NumberFormatException {
        watch.setBase(selectedWatchBase);
        watch.setCurrentAmount(sumOfRelatedAccounts);

        // getCheckedRadioButtonId returns -1 when no radio is checked, which makes the watch a
        // saving watch.
        watch.setExpenseWatch(R.id.watch_edit_type_expense == radioGroup
                .getCheckedRadioButtonId());
        float val = 0.0f;
        try {
            val = Float.parseFloat(limitTextView.getText().toString());
        } catch (NumberFormatException e) {
            limitTextView.setError(getResources().getString(
                    R.string.error_numberformat));
            return null;
        }

        if (val <= 0) {
            limitTextView.setError(getResources().getString(
                    R.string.error_numberformat));
            return null;
        }

        if (nameTextView.getText().toString().isEmpty()) {
            nameTextView.setError(getResources().getString(R.string.error_emptyfield));
            return null;
        }

        // Limit, name and icon are written only after all checks pass.
        watch.setLimit(val);
        watch.setName(nameTextView.getText().toString());
        watch.setIcon(iconPicker.getSelectedItemPosition());

        return watch;
    }

    /**
     * Insert builds a fresh Watch so that no earlier values carry over, and gives it the current
     * period for its base. The provider insert must come before insertWatchedAccounts, because the
     * link rows need the id parsed from the returned URI.
     */
    public void registerInsertUpdateListeners() {
        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectedWatch = new Watch();
                Watch watch = updateValues(selectedWatch);
                if (watch != null) {
                    selectedWatch = watch;

                    Long[] firstLastMs = WatchUtils.calculateFirstLastMsFromPrefs(BudgetWatchEditActivity.this, selectedWatch.getBase(), System.currentTimeMillis());
                    selectedWatch.setFrom(new Date(firstLastMs[0]));
                    selectedWatch.setTo(new Date(firstLastMs[1]));

                    // In disableSaveMode the new watch and returnPosition go back to the caller
                    // without touching the provider.
                    if (disableSaveMode) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("SELECTED_BUDGETWATCH", selectedWatch);
                        resultIntent.putExtra("RETURN_POSITION", returnPosition);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();

                    } else {
                        ContentResolver cr = getContentResolver();
                        Uri result = cr.insert(MoneyContentProvider.URI_WATCH,
                                MoneyContentProvider.WatchBuilder.build(selectedWatch));
                        int id = (int) ContentUris.parseId(result);
                        selectedWatch.setId(id);
                        insertWatchedAccounts();
                        Toast.makeText(getApplicationContext(),
                                R.string.watch_edit_saved, Toast.LENGTH_SHORT).show();
                        Tracker.track(BudgetWatchEditActivity.this, Tracker.Category.ACTION, Tracker.Action.ACTION_INSERT,
                                        "WATCH");

                        Intent resultIntent = new Intent();
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }
            }
        });

        // Update validates onto the existing selectedWatch, so its id is kept; unlike insert it
        // does not recompute from and to. Its link rows are replaced by deleting every row for the
        // watch and then inserting the current selection, which drops any account that was
        // unticked.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Watch watch = updateValues(selectedWatch);
                if (watch != null) {
                    selectedWatch = watch;

                    if (disableSaveMode) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("SELECTED_BUDGETWATCH", selectedWatch);
                        resultIntent.putExtra("RETURN_POSITION", returnPosition);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();

                    } else {
                        ContentResolver cr = getContentResolver();
                        Uri uri = ContentUris.withAppendedId(MoneyContentProvider.URI_WATCH,
                                selectedWatch.getId());

                        cr.update(uri, MoneyContentProvider.WatchBuilder.build(selectedWatch), null, null);
                        deleteWatchedAccounts();
                        insertWatchedAccounts();
                        Toast.makeText(getApplicationContext(),
                                R.string.watch_edit_updated, Toast.LENGTH_SHORT).show();
                        Tracker.track(BudgetWatchEditActivity.this, Tracker.Category.ACTION, Tracker.Action.ACTION_UPDATE,
                                        "WATCH");

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("SELECTED_BUDGETWATCH", selectedWatch);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Removes every watched-account link row for the current watch id; selectedWatch and its id
     * must be non-null.
     */
    private void deleteWatchedAccounts() {
        ContentResolver cr = getContentResolver();

        cr.delete(MoneyContentProvider.URI_WATCHEDACCOUNT, "watchid = ?",
                new String[] { selectedWatch.getId().toString() });
    }

    /**
     * selectedAccountIds must be non-null, since the log line dereferences it. A single
     * ContentValues is reused: watchid stays fixed and accountid is overwritten each pass, giving
     * one row per selected account and none for an empty list.
     */
    private void insertWatchedAccounts() {
        Log.i(LOGTAG, "selected accounts are: " + selectedAccountIds.toString());

        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("watchid", selectedWatch.getId());
        for (int id : selectedAccountIds) {
            values.put("accountid", id);
            cr.insert(MoneyContentProvider.URI_WATCHEDACCOUNT, values);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_budget_edit, menu);

        // Delete is offered only for an existing watch whose changes are written to the provider.
        if (selectedWatch == null || disableSaveMode) {
            menu.findItem(R.id.watch_menu_delete).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // This ID represents the Home or Up button. Use NavUtils to allow
            // users to navigate up one level in the application structure.
            NavUtils.navigateUpFromSameTask(this);
            // The result is set after the up navigation starts, with no extras.
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_OK, resultIntent);
            break;

        // A confirmed delete marks the watch and its watch-log rows (matched by rwatchid) with
        // _deleted = 1 rather than removing them, but it removes the watched-account link rows.
        case R.id.watch_menu_delete:
            new AlertDialog.Builder(this).setTitle(R.string.label_delete)
                    .setMessage(R.string.watch_edit_delete_confirm)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            ContentResolver cr = getContentResolver();
                            Uri uri = ContentUris.withAppendedId(MoneyContentProvider.URI_WATCH,
                                    selectedWatch.getId());

                            ContentValues cv = new ContentValues();
                            cv.put("_deleted", 1);
                            cr.update(uri, cv, null, null);
                            cr.update(MoneyContentProvider.URI_WATCHLOG, cv, "rwatchid =?",
                                    new String[] {selectedWatch.getId().toString()});
                            deleteWatchedAccounts();
                            Toast.makeText(getApplicationContext(),
                                    R.string.watch_edit_deleted, Toast.LENGTH_SHORT).show();
                            Tracker.track(BudgetWatchEditActivity.this, Tracker.Category.ACTION, Tracker.Action.ACTION_DELETE,
                                            "WATCH");


                            Intent resultIntent = new Intent();
                            setResult(Activity.RESULT_OK, resultIntent);
                            NavUtils.navigateUpFromSameTask(BudgetWatchEditActivity.this);
                        }
                    }).setNegativeButton(R.string.no, null).create().show();
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Each branch builds a CursorLoader; the sum branch returns null when the selections are not
     * loaded.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int loaderType, final Bundle args) {
        CursorLoader loader = null;
        switch (loaderType) {
        case LOADER_ACCOUNT_LIST:
            // Clearing accountIds keeps selectMultiSpinnerIfReady from building the picker against
            // the old list while the new one loads.
            accountIds = null;

            String whereArgs;
            // Bundle.getBoolean defaults to true here, so args without the flag load expense
            // accounts.
            if (args.getBoolean("isexpensewatch", true)) {
                whereArgs = MoneyContentProvider.QueryArgs.ACCOUNT_EXPENSE_WHEREARGS;
            } else {
                whereArgs = MoneyContentProvider.QueryArgs.ACCOUNT_SAVING_WHEREARGS;
            }

            // For a new watch the path is the unused-account URI plus the base type; for a saved
            // watch with id 7 it is the watch's base type followed by "/7". Rows are sorted by
            // atype and then name, which is the order the picker shows.
            if (selectedWatch == null || selectedWatch.getId() == null) {
            loader = new CursorLoader(
                    this,
                    Uri.withAppendedPath(MoneyContentProvider.URI_UNUSEDACCOUNT, selectedWatchBase.getType() + ""),
                    null, whereArgs, null,
                        "atype ASC, name ASC");
            } else {
                loader = new CursorLoader(this, Uri.withAppendedPath(
                                MoneyContentProvider.URI_UNUSEDACCOUNT, selectedWatch.getBase().getType() + "/" + selectedWatch.getId()), null, whereArgs, null,
                        "atype ASC, name ASC");
            }

            break;
        case LOADER_ACCOUNT_SELECTIONS:
            // Clearing selectedAccountIds keeps the picker from being built until the new
            // selections arrive.
            selectedAccountIds = null;

            // Bundle.getInt returns 0 when args hold no watchid, and that 0 becomes the query
            // argument.
            loader = new CursorLoader(this, MoneyContentProvider.URI_WATCHEDACCOUNT, null,
                    "watchid = ?",
                    new String[] { Integer.toString(args
                            .getInt("watchid")) }, null);
            break;
        case LOADER_SUM_EXPENSES:

            Long[] firstLastMs = WatchUtils.calculateFirstLastMsFromPrefs(
                    BudgetWatchEditActivity.this, selectedWatchBase,
                    System.currentTimeMillis());

            if (selectedAccountIds == null) {
                Log.e(LOGTAG, "Sync error on LOADER_SUM_EXPENSES ");
                break;
            }
            // The ids are joined into the SQL text, so selections [3, 5] become "toid in (3,5)",
            // while the period bounds are bound as string arguments.
            loader = new CursorLoader(this, Db.URI_TRANSACTION,
                    new String[] { "sum(amount)" },
                    "toid in (" + StringUtils.join(selectedAccountIds.toArray(), ",") + ")"
                            + " and timestamp >= ? and timestamp <= ? ",
                    new String[] { firstLastMs[0] + "", firstLastMs[1] + "" }, null);
            break;
        default:
            throw new IllegalArgumentException("not implemented type: " + loaderType);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        switch (loader.getId()) {
        case LOADER_ACCOUNT_LIST:
            // A new list always replaces the old one, so a result with no rows still marks the
            // account list as loaded.
            accountIds = new ArrayList<Integer>();

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                accountNames.clear();
                int IDX_NAME = cursor.getColumnIndex("name");
                int IDX_ID = cursor.getColumnIndex("_id");
                // Names and ids are appended in the same loop so they stay index-aligned for the
                // picker.
                for (int i = 0; i < cursor.getCount(); i++) {
                    accountNames.add(cursor.getString(IDX_NAME));
                    accountIds.add(cursor.getInt(IDX_ID));
                    cursor.moveToNext();
                }

                Log.i(LOGTAG, "accountIds: " + accountIds.toString());
            }

            // With no accounts, the picker is disabled and shows the empty caption; otherwise the
            // stored selections are matched against the new list and the sum is recomputed.
            if (accountIds.isEmpty()) {
                relatedAccountsMultiSpinner.setEnabled(false);
                relatedAccountsMultiSpinner.setItems(accountNames,
                        new boolean[]{},
                        getResources().getString(R.string.watch_edit_relatedaccounts_empty), null);
            } else {
                relatedAccountsMultiSpinner.setEnabled(true);
                selectMultiSpinnerIfReady();
                sumExpensesForWatch();
            }
            break;
        case LOADER_ACCOUNT_SELECTIONS:
            // The list exists even when no rows match, so a watch with no linked accounts still
            // unblocks the picker.
            selectedAccountIds = new ArrayList<Integer>();
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                TransactionTransferFragment.loadAccountIdsFromCursor(selectedAccountIds, cursor,
                        "accountid");
                Log.i(LOGTAG, "selectedAccountIds: " + selectedAccountIds.toString());
            }

            selectMultiSpinnerIfReady();

            break;
        case LOADER_SUM_EXPENSES:
            cursor.moveToFirst();

            // Reads the single sum column from the first row and pushes it into the preview, as
            // sumExpensesForWatch does.
            sumOfRelatedAccounts = cursor.getFloat(0);
            previewHandler.watch.setCurrentAmount(sumOfRelatedAccounts);
            previewHandler.updateValues();

            Log.w(LOGTAG, "sum of selected accounts: " + sumOfRelatedAccounts);
            break;
        default:
            throw new IllegalArgumentException("not implemented loader id: " + loader.getId());
        }

    }

    /**
     * Runs only when both lists are loaded, and builds ticks index-aligned with accountIds. With
     * accountIds [4, 7, 9], names [A, B, C] and selections [7, 12], the ticks are [false, true,
     * false] and the caption is "B". The 12 is looked up, logged and skipped, then removed from
     * the selections by the pruning step at the end.
     */
    private synchronized void selectMultiSpinnerIfReady() {
        if (accountIds == null || selectedAccountIds == null) {
            return;
        }
        boolean[] bools = new boolean[accountIds.size()];
        StringBuilder defaultTextBuilder = new StringBuilder();

        for (int selectedId : selectedAccountIds) {
            int index = accountIds.indexOf(selectedId);
            if (index < 0) {
                Log.e(LOGTAG, String.format("%d not found in %s", selectedId, accountIds));
                Uri uri = MoneyContentProvider.URI_ACCOUNT.buildUpon().appendPath(selectedId + "").build();
                Cursor c = getContentResolver().query(uri, null, null, null, null);
                if (c.getCount() == 0) {
                    Log.e(LOGTAG, "missing id (probably deleted): " + selectedId);
                    c.close();
                    continue;
                }
                c.moveToFirst();
                Account account = MoneyContentProvider.AccountBuilder.build(c);
                c.close();

                Log.e(LOGTAG, "missing account: " + account);

                continue;
            }
            bools[index] = true;
            defaultTextBuilder.append(accountNames.get(index)).append(", ");
        }
        // Trims the trailing ", " from the caption, so "A, B, " becomes "A, B"; when nothing
        // matched, the default caption is used.
        String defaultText = defaultTextBuilder.length() > 2 ? defaultTextBuilder.toString().substring(0,
                defaultTextBuilder.length() - 2) : getString(R.string.watch_edit_relatedaccounts);

        relatedAccountsMultiSpinner.setItems(accountNames, bools, defaultText,
                new MultiSpinner.MultiSpinnerListener() {
                    @Override
                    public void onItemsSelected(final boolean[] selected) {
                        // Rebuilds the selections from the ticks in accountIds order and re-sums
                        // them.
                        selectedAccountIds.clear();
                        for (int i = 0; i < accountIds.size(); i++) {
                            if (selected[i]) {
                                selectedAccountIds.add(accountIds.get(i));
                            }
                        }
                        sumExpensesForWatch();
                    }
                });

        // remove any ids that don't exist anymore
        if (selectedAccountIds != null) {
            // The loop runs over a copy so that removing from selectedAccountIds during the loop
            // is allowed. remove(Integer.valueOf(...)) removes by value; a plain int would be
            // taken as an index.
            ArrayList<Integer> oldIds = new ArrayList<Integer>(selectedAccountIds);
            for (int selectedId : oldIds) {
                if (!accountIds.contains(selectedId)) {
                    selectedAccountIds.remove(Integer.valueOf(selectedId));
                }
            }
        }
    }

    /**
     * Runs the same sum query as the sum loader but synchronously through the ContentResolver, and
     * returns early while the selections are unloaded. It updates the stored sum and the preview,
     * then closes the cursor.
     */
    public void sumExpensesForWatch() {
        Log.w(LOGTAG, "Restarting loader of LOG_SUM_EXPENSES");

        if (selectedAccountIds == null) {
            Log.e(LOGTAG, "selectedAccountIds is null");
            return;
        }

        Long[] firstLastMs = WatchUtils.calculateFirstLastMsFromPrefs(BudgetWatchEditActivity.this, selectedWatchBase, System.currentTimeMillis());

        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(Db.URI_TRANSACTION,
                new String[] { "sum(amount)" },
                "toid in (" + StringUtils.join(selectedAccountIds.toArray(), ",") + ")"
                        + " and timestamp >= ? and timestamp <= ? ",
                new String[] { firstLastMs[0] + "", firstLastMs[1] + "" }, null);
        cursor.moveToFirst();

        sumOfRelatedAccounts = cursor.getFloat(0);
        previewHandler.watch.setCurrentAmount(sumOfRelatedAccounts);
        previewHandler.updateValues();
        cursor.close();
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> arg0) {
    }

    /**
     * Holds the preview row's views and a scratch Watch. The watch starts with base MONTH and a
     * limit of 1, so the first percentage divides by 1; from and to must be set before
     * updateValues, because that method reads them.
     */
    private class PreviewHandler {
        public TextView separator;
        public TextView nameView;
        public TextView valueView;
        public TextView percentageView;
        public TextView statusView;
        public ImageView iconImage;
        public TimeScale timeScale;
        public TextView overspendingText;
        public SimpleProgressBar progressBar;

        public Watch watch;

        public PreviewHandler() {
            watch = new Watch();
            watch.setBase(WatchBase.MONTH);
            watch.setLimit(1);
        }

        public void inflateViews(Activity context) {
            separator = (TextView) context.findViewById(R.id.budgetwatch_listitem_separator);
            nameView = (TextView) context.findViewById(R.id.budgetwatch_listitem_name);
            valueView = (TextView) context.findViewById(R.id.budgetwatch_listitem_value);
            percentageView = (TextView) context.findViewById(R.id.budgetwatch_listitem_percentage);
            statusView = (TextView) context.findViewById(R.id.budgetwatch_listitem_status);
            iconImage = (ImageView) context.findViewById(R.id.budgetwatch_listitem_icon);
            timeScale = (TimeScale) context.findViewById(R.id.budgetwatch_listitem_timescale);
            timeScale.setNowText(BudgetWatchEditActivity.this.getString(R.string.watch_list_now));
            overspendingText = (TextView) context.findViewById(R.id.budgetwatch_listitem_overspending);
            progressBar = (SimpleProgressBar) context.findViewById(R.id.budgetwatch_listitem_progressbar);
        }

        /**
         * Percentages compare spend with limit and elapsed time with span. With a limit of 200 and
         * a current amount of 50 the value is 25%; at mid-period the time is 50%. The saving
         * state's type indexes the shape, name and colour arrays.
         */
        public void updateValues() {
            final Activity context = BudgetWatchEditActivity.this;
            // The span is recomputed from the watch's base and its from time rather than from the
            // current time.
            Long[] fromToMs = WatchUtils.calculateFirstLastMsFromPrefs(context, watch.getBase(), watch.getFrom().getTime());

            double valuePercent = watch.getCurrentAmount() / watch.getLimit() * 100;
            double timePercent = (System.currentTimeMillis() * 1.0 - fromToMs[0]) / (fromToMs[1] - fromToMs[0]) * 100;

            nameView.setText(watch.getName());
            valueView.setText(StringUtils.format(watch.getCurrentAmount()));
            percentageView.setText(String.format("%2.1f%%", valuePercent));
            statusView.setText("status not available");
            timeScale.setFrom(watch.getFrom().getTime());
            timeScale.setTo(watch.getTo().getTime());
            timeScale.setHead(true);
            timeScale.invalidate();
            setupIcon(context);

            WatchSavingState state = WatchSavingCalculator.calculateSaveState(context, watch, System.currentTimeMillis());

            // The grey shape is the fallback when the state's index has no resource in the array.
            TypedArray iconsColors = context.getResources().obtainTypedArray(R.array.watch_savestate_shapes);
            int backgroundResId = iconsColors.getResourceId(state.getType(), R.drawable.shape_round_grey);
            iconImage.setBackgroundResource(backgroundResId);
            iconsColors.recycle();

            String[] stateNames = context.getResources().getStringArray(R.array.watch_savestate_shortnames);
            statusView.setText(stateNames[state.getType()]);

            TypedArray iconsColorsLine = context.getResources().obtainTypedArray(R.array.watch_savestate_colors);
            int color = iconsColorsLine.getColor(state.getType(), getResources().getColor(R.color.grey));
            iconsColorsLine.recycle();

            if (!state.equals(WatchSavingState.ON_TRACK) && !state.equals(WatchSavingState.NO_DATA)) {
                // round the deviation from the time-proportional budget to two significant digits
                double overspend = (valuePercent - timePercent) / 100 * watch.getLimit();
                // For a deviation of 1234.5, log10 gives about 3.09, minus 1 is 2.09, and the
                // floor of that is 2, so divide is 100 and the result is 1200. For -57.3 the
                // divide is 1 and Math.floor gives -58, so a saving rounds away from zero.
                double divide = Math.pow(10, Math.floor(Math.log10(Math.abs(overspend)) - 1));
                overspend = Math.floor(overspend / divide) * divide;

                String overspendingString = "";
                // A positive deviation is shown as overspending, and a negative one as its
                // magnitude saved.
                if (overspend > 0) {
                    overspendingString = context.getResources().getString(R.string.watch_list_overspend, StringUtils.format(overspend));
                } else {
                    overspendingString = context.getResources().getString(R.string.watch_list_saving, StringUtils.format(-overspend));
                }
                overspendingText.setText(overspendingString);
            } else {
                overspendingText.setText("");
            }

            // The primary bar shows spend against the limit and the secondary bar shows elapsed
            // time, both on a 0 to 100 scale.
            progressBar.setPrimaryProgress(valuePercent);
            progressBar.setPrimaryMax(100);
            progressBar.setSecondaryProgress(timePercent);
            progressBar.setSecondaryMax(100);
            progressBar.setPrimaryColor(color);
            progressBar.invalidate();
        }

        /**
         * The watch's icon index selects the drawable from R.array.icons, and its icon colour
         * selects the background shape, which falls back to grey.
         */
        private void setupIcon(Context context) {
            TypedArray icons = context.getResources().obtainTypedArray(R.array.icons);
            Drawable iconDrawable = icons.getDrawable(watch.getIcon());
            iconImage.setImageDrawable(iconDrawable);

            TypedArray iconsColors = context.getResources().obtainTypedArray(R.array.icon_color_shapes);

            int backgroundResId = iconsColors.getResourceId(watch.getIconColor(), R.drawable.shape_round_grey);
            iconImage.setBackgroundResource(backgroundResId);
            icons.recycle();
            iconsColors.recycle();
        }
    }
}
