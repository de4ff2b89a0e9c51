/*
 * Saves a transaction entered in the UI. performSave checks the target account and stores the
 * last-used account ids, then saves at once when no currency conversion is needed, or first passes
 * the transaction through an exchange dialog. The save runs in MyTask, which removes an edited
 * original, inserts the new row through the content provider and loads the budget watches tied to
 * the target account. When the save finishes, the listener is told, and for expense targets a
 * watch dialog may follow, depending on preferences. A transaction aimed at id -1 is not written
 * here; it is handed to the financial-asset creation screen instead.
 */
package com.dalvenia.money.fragment.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvenia.money.AccountCreateFaActivity;
import com.dalvenia.money.AccountEditActivity;
import com.dalvenia.money.BudgetWatchEditActivity;
import com.dalvenia.money.BudgetWatchViewActivity;
import com.dalvenia.money.MainActivity;
import com.dalvenia.money.R;
import com.dalvenia.money.SettingsActivity;
import com.dalvenia.money.TransactionEdit2Activity;
import com.dalvenia.money.adapter.BudgetWatchArrayAdapter;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.dialog.ExchangeDialogProvider;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchSavingState;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.InstantWatchNotificationMode;
import com.dalvenia.money.utils.WatchSavingCalculator;

import java.util.ArrayList;
import java.util.List;

/**
 * Every dialog, preference read, content resolver call and activity start goes through the
 * Activity passed in, so an instance belongs to that Activity and its UI thread. AsyncTask.execute
 * and AlertDialog both require the main thread.
 */
public class TransactionSaveUiWorker {

    private static final String LOGTAG = "TSUW";
    private final SharedPreferences sharedPrefs;
    private OnTransactionSaveListener saveListener;
    private static final int TRANSFERMODE_EXPENSE = 3;
    private static final int TRANSFERMODE_UNDEFINED = -1;
    private boolean budgetDialogEnaled;
    /**
     * Set to expense when a save targets an expense account, and back to undefined when a save
     * targets any other account.
     */
    private int trsnaferMode = TRANSFERMODE_UNDEFINED;

    /**
     * Also passed to each MyTask, which keeps its own reference for the background save and the
     * dialogs shown afterwards.
     */
    private Activity context;

    /**
     * The listener may be null; every call to it below is guarded.
     */
    public TransactionSaveUiWorker(Activity context, OnTransactionSaveListener saveListener) {
        this.context = context;
        this.saveListener = saveListener;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only one path actually writes to the database: a non-null transaction with a real target id
     * whose account is present. A null dstAccount with toId -1 is allowed, because that case never
     * reads dstAccount.
     */
    public void performSave(Transaction originalTransaction, Transaction newTransaction,
                            Account srcAccount, Account dstAccount, String selectedCurrency) {
        // Falls back to the resource default when the user has never chosen a default currency.
        String defaultCurrency = sharedPrefs.getString("default_currency", context.getString(R.string.pref_default_currency));
        Log.d("TranWkr UI Wkr", "Original Transaction: " + originalTransaction);
        Log.d("TranWkr UI Wkr", "New Transaction: " + newTransaction);
        Log.d("TranWkr UI Wkr", "Src account: " + srcAccount);
        Log.d("TranWkr UI Wkr", "Dst account: " + dstAccount);
        Log.d("TranWkr UI Wkr", "Curency: " + selectedCurrency);

        if (newTransaction == null) {
            Log.e(LOGTAG, "Transaction is null. Nothing to save");
        } else {
            // Nothing is saved on this path. The OK button only opens the account editor, and the
            // transaction is left unsaved.
            if (dstAccount == null && (-1 != newTransaction.getToId())) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.transaction_edit_dialog_noaccount_title)
                        .setIcon(R.drawable.ic_launcher)
                        .setMessage(R.string.transaction_edit_dialog_noaccount_message)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(context, AccountEditActivity.class);
                                context.startActivity(intent);
                            }
                        }).show();
            } else {
                Log.i(LOGTAG, "from:" + srcAccount + "\nto: "
                        + dstAccount + "\ncurrency: " + selectedCurrency);
                // A target id of -1 means a financial asset is being created
                if (-1 == newTransaction.getToId()) {
                    saveFinancialAsset(srcAccount, newTransaction, selectedCurrency, defaultCurrency);
                } else {
                    // The mode is stored on the worker, not on the task. MyTask.onPostExecute
                    // reads it when the save completes, so it reflects the latest performSave call
                    // on this worker.
                    if (dstAccount.getType().equals(AccountType.EXPENSE)) {
                        trsnaferMode = TRANSFERMODE_EXPENSE;
                    } else {
                        trsnaferMode = TRANSFERMODE_UNDEFINED;
                    }

                    // Remembers the chosen accounts, presumably so the entry screen can preselect
                    // them next time. Either id is skipped when it is null.
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    if (newTransaction.getFromId() != null) {
                        editor.putInt("last_from", newTransaction.getFromId());
                    }
                    if (newTransaction.getToId() != null) {
                        editor.putInt("last_to", newTransaction.getToId());
                    }
                    // commit writes synchronously, so the ids are stored before the save starts.
                    editor.commit();

                    // A missing source becomes a synthetic income-category account in the default
                    // currency. The currency check below therefore never sees a null source, and
                    // income without a source counts as default-currency money.
                    if (srcAccount == null) {
                        srcAccount = new Account();
                        srcAccount.setType(AccountType.INCOME_CATEGORY);
                        srcAccount.setCurrency(defaultCurrency);
                        srcAccount.setName("*** mock currency created from code ***");

                    }

                    String srcCurrency = srcAccount.getCurrency();
                    String dstCurrency = dstAccount.getCurrency();

                    // && binds tighter than ||, so there are three cases, each requiring the
                    // source to be in the default currency: the target has the same currency, or
                    // no currency (null), or an empty one. With default EUR: source EUR and target
                    // EUR saves directly. Source EUR and target USD goes to exchange. Source USD
                    // and target USD also goes to exchange, because the source is not in the
                    // default currency. selectedCurrency plays no part in this choice.
                    if (srcCurrency.equals(defaultCurrency) && srcAccount.getCurrency().equals(dstCurrency) ||
                            dstCurrency == null && srcCurrency.equals(defaultCurrency) ||
                            dstCurrency != null && dstCurrency.isEmpty() && srcCurrency.equals(defaultCurrency)) {
                        // non-multi-currency use case: no exchange needed
                        newTransaction.setSrcCurrency(srcAccount.getCurrency());
                        newTransaction.setDstCurrency(srcAccount.getCurrency());
                        // Without a conversion, the same amount counts on both sides, so both
                        // per-currency values equal the entered amount.
                        newTransaction.setValueInSrcCurr(newTransaction.getAmount());
                        newTransaction.setValueInDstCurr(newTransaction.getAmount());
                        buildTransactionSavingProcess(originalTransaction, newTransaction).execute();
                    } else {
                        // The save is deferred. It only starts if the exchange dialog calls back,
                        // so nothing is written when the user leaves that dialog without
                        // completing it.
                        doExchange(originalTransaction, newTransaction, srcAccount, dstAccount, selectedCurrency);
                    }
                }
            }
        }
    }

    /**
     * The dialog fills in the converted values and returns a transaction. That returned
     * transaction is saved, while the original edited transaction is still passed along so it can
     * be replaced.
     */
    protected void doExchange(final Transaction originalTransaction, Transaction newTransaction, Account from, Account to, String currency) {
        new ExchangeDialogProvider().showDialog(context, from, to, currency, newTransaction,
                new ExchangeDialogProvider.OnExchangeListener() {
                    @Override
                    public void onExchangeReady(Transaction transaction) {
                        buildTransactionSavingProcess(originalTransaction, transaction).execute();
                    }
                });
    }

    /**
     * Each call creates a new task, because an AsyncTask instance can only be executed once.
     */
    private AsyncTask<Void, Void, Void> buildTransactionSavingProcess(Transaction originalTransaction, Transaction newTransaction) {
        return new MyTask(context, originalTransaction, newTransaction);
    }

    /**
     * Non-static inner class, so it reads the outer saveListener, trsnaferMode and
     * showWatchNotificationDialog when the save completes. The database work runs off the main
     * thread, and the dialogs run on it before and after.
     */
    class MyTask extends AsyncTask<Void, Void, Void> {

        private Transaction originalTransaction;
        private Transaction transaction;
        private ProgressDialog progressDialog;
        private List<Watch> relatedWatches;
        private Activity context;

        public MyTask(Activity context, Transaction originalTansaction, Transaction transaction) {
            this.context = context;
            this.originalTransaction = originalTansaction;
            this.transaction = transaction;
        }

        @Override
        protected void onPreExecute() {
            // The soft keyboard is hidden before the progress dialog appears, so it does not stay
            // over the screen during the save.
            InputMethodManager inputManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(context.getWindow().getDecorView().getWindowToken(), 0);

            // Indeterminate spinner with an empty title. It is dismissed in onPostExecute after
            // the listener has been called.
            progressDialog = ProgressDialog.show(context, "",
                    context.getText(R.string.saving), true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i(LOGTAG, "Saving transaction: " + transaction);
            ContentResolver cr = context.getContentResolver();

            // An edit replaces the original: it is removed only now, when the new values are saved.
            if (originalTransaction != null && originalTransaction.getId() != null && originalTransaction.getId() != 0) {
                // The original is sent to the safe-remove URI as a full set of column values plus
                // its _id, rather than deleted by id. The provider gets the old amounts and
                // accounts, presumably to reverse their effect on balances.
                ContentValues cv = MoneyContentProvider.TransactionBuilder.build(originalTransaction);
                // A transaction with no source account is sent with fromid 0, so the column is
                // present even when the entity holds null.
                if (originalTransaction.getFromId() == null)
                    cv.put("fromid", 0);
                cv.put("_id", originalTransaction.getId());
                cr.update(MoneyContentProvider.URI_TRANSACTION_SAFE_REMOVE, cv, null, null);
                // Clearing the id makes the insert below create a new row instead of reusing the
                // removed original's id. An edit therefore ends up as one removal and one insert.
                transaction.setId(null);
            }

            // Runs for both new and edited transactions. For a new one (original null or with id
            // null or 0), this is the only write.
            cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(transaction));

            // Check watches
            relatedWatches = new ArrayList<>();
            // Watches linked to the target account, ordered by the wbase column. The list is
            // filled even when no dialog will be shown later.
            Cursor watches = cr.query(ContentUris.withAppendedId(Db.URI_ACCOUNT_RELATED_WATCHES, transaction.getToId()), null, null, null, "wbase");

            Watch tempWatch;
            // For an empty cursor, isAfterLast is already true after moveToFirst, so the loop adds
            // nothing and the list stays empty.
            watches.moveToFirst();
            while (!watches.isAfterLast()) {
                tempWatch = MoneyContentProvider.WatchBuilder.build(watches);
                relatedWatches.add(tempWatch);
                watches.moveToNext();
            }
            watches.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The listener is told only after the insert and watch query have finished, and before
            // the progress dialog closes.
            if (saveListener != null) {
                saveListener.onReady();
            }
            progressDialog.dismiss();
            Tracker.track(context, Tracker.Category.ACTION, Tracker.Action.ACTION_INSERT, "TRANSACTION V2");

            // Lets the main screen refresh after a save made from it. Other host activities get no
            // such call.
            if (context instanceof MainActivity) {
                ((MainActivity) context).transactionPerformed();
            }

            // The watch dialog appears only for saves to an expense account, and is suppressed
            // when the host is the transaction edit screen.
            if (trsnaferMode == TRANSFERMODE_EXPENSE && !(context instanceof TransactionEdit2Activity)) {
                showWatchNotificationDialog(context, transaction, relatedWatches);
            }
        }
    }

    @SuppressLint("InflateParams")
    private void showWatchNotificationDialog(final Activity context, final Transaction transaction, final List<Watch> relatedWatches) {
        final boolean offerCreateBudget = sharedPrefs.getBoolean("offer_create_budget", true);
        if (relatedWatches.size() == 0 && offerCreateBudget) {
            View filter = context.getLayoutInflater().inflate(R.layout.dialog_transactionwatches_empty, null);
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.transaction_watches_title_create)
                    .setView(filter)
                    .setCancelable(false)
                    .setNeutralButton(R.string.close, null)
                    .setPositiveButton(R.string.transaction_watches_create, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(context, BudgetWatchEditActivity.class);
                            // The new watch is preset to the account the expense went to.
                            intent.putExtra("ARG_TARGET_ACCOUNT", transaction.getToId());
                            context.startActivity(intent);
                            dialog.dismiss();
                        }
                    })
                    .create();

            // The button inside the layout does the same as the positive button, but must dismiss
            // the dialog itself, since it is not a dialog button.
            filter.findViewById(R.id.dialog_transactionwatches_empty_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, BudgetWatchEditActivity.class);
                    intent.putExtra("ARG_TARGET_ACCOUNT", transaction.getToId());
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            });

            // Opens settings at the offer_create_budget preference, where the user can switch this
            // dialog off.
            filter.findViewById(R.id.dialog_transactionwatches_empty_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, SettingsActivity.class);
                    intent.putExtra("ARG_CLICK_PREFERENCE", "offer_create_budget");
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            });

            dialog.show();

        } else {

            // The mode is stored as a numeric string and defaults to ALWAYS. A stored value that
            // is not an integer makes parseInt throw NumberFormatException.
            int modeNr = Integer.parseInt(sharedPrefs.getString("show_budget_report_detailed", "" + InstantWatchNotificationMode.ALWAYS.getValue()));
            InstantWatchNotificationMode mode = InstantWatchNotificationMode.create(modeNr);

            boolean showBudget;
            switch (mode) {
                case ALWAYS:
                    showBudget = true;
                    break;

                case NEVER:
                    showBudget = false;
                    break;

                // Shown if at least one watch is in either overspend state at the current time.
                // The loop stops at the first match.
                case ON_WARNING:
                    showBudget = false;
                    for (Watch watch : relatedWatches) {
                        WatchSavingState saveState = WatchSavingCalculator.calculateSaveState(context, watch, System.currentTimeMillis());
                        if (saveState.equals(WatchSavingState.ON_OVERSPEND) || saveState.equals(WatchSavingState.ON_EXTRA_OVERSPEND)) {
                            showBudget = true;
                            break;
                        }
                    }
                    break;

                // Stricter than ON_WARNING: only the extra-overspend state counts, so a plain
                // overspend alone shows nothing.
                case ON_CRITICAL:
                    showBudget = false;
                    for (Watch watch : relatedWatches) {
                        WatchSavingState saveState = WatchSavingCalculator.calculateSaveState(context, watch, System.currentTimeMillis());
                        if (saveState.equals(WatchSavingState.ON_EXTRA_OVERSPEND)) {
                            showBudget = true;
                            break;
                        }
                    }

                    break;

                // Reached only if create returns a value outside the four handled modes.
                default:
                    throw new IllegalArgumentException("No such mode: " + mode);
            }

            // The list dialog needs at least one watch. So with no watches and the offer
            // preference off, nothing is shown, even in ALWAYS mode.
            if (showBudget && !(relatedWatches.size() == 0)) {
                View filter = context.getLayoutInflater().inflate(R.layout.dialog_transactionwatches, null);
                ListView transactionsList = (ListView) filter.findViewById(R.id.dialog_transactionwatches_list);

                // The saved transaction is given to the adapter along with the watches, so each
                // row can relate the watch to this transaction.
                final BudgetWatchArrayAdapter adapter = new BudgetWatchArrayAdapter(context, R.layout.listitem_budgetwatch, R.id.budgetwatch_listitem_name, transaction);
                adapter.addAll(relatedWatches);
                transactionsList.setAdapter(adapter);

                final AlertDialog dialog = new AlertDialog.Builder(context)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(R.string.transaction_watches_title_related)
                        .setView(filter)
                        .setCancelable(false)
                        .setPositiveButton(R.string.close, null)
                        .setNeutralButton(R.string.menu_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(context, SettingsActivity.class);
                                intent.putExtra("ARG_CLICK_PREFERENCE", "show_budget_report_detailed");
                                context.startActivity(intent);
                            }
                        })
                        .create();

                // Once the dialog is on screen, its window background is set to plain white.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        int primary = context.getResources().getColor(R.color.colorPrimary);

                        Window window = ((AlertDialog) dialog).getWindow();

                        int color = Color.WHITE;
                        window.setBackgroundDrawable(new ColorDrawable(color));
                    }
                });

                // Tapping a watch opens its detail screen with that Watch object as an extra, then
                // closes the dialog.
                transactionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        Watch elem = adapter.getItem(position);
                        Intent intent = new Intent(context, BudgetWatchViewActivity.class);
                        intent.putExtra("SELECTED_BUDGETWATCH", elem);
                        context.startActivity(intent);
                        dialog.dismiss();
                    }
                });

                // Same destination as the neutral Settings button. Being a view in the layout, it
                // also dismisses the dialog explicitly.
                filter.findViewById(R.id.dialog_transactionwatches_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, SettingsActivity.class);
                        intent.putExtra("ARG_CLICK_PREFERENCE", "show_budget_report_detailed");
                        context.startActivity(intent);
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Nothing is inserted here. The transaction, with its currency fields filled in, is passed to
     * the financial-asset creation screen, which receives it as the SELECTED_TRANSACTION extra.
     */
    private void saveFinancialAsset(Account srcAccount, Transaction transaction, String selectedCurrency, String defaultCurrency) {

        // Unlike performSave, this compares the currency the user selected, not the source
        // account's currency, against the default.
        if (selectedCurrency.equals(defaultCurrency)) {
            Intent intent = new Intent(context, AccountCreateFaActivity.class);
            transaction.setSrcCurrency(selectedCurrency);
            transaction.setDstCurrency(selectedCurrency);
            transaction.setValueInSrcCurr(transaction.getAmount());
            transaction.setValueInDstCurr(transaction.getAmount());

            // Here the listener is called before the next screen opens and before any data is
            // stored, not after a database write as in MyTask.
            if (saveListener != null) {
                saveListener.onReady();
            }

            intent.putExtra("SELECTED_TRANSACTION", transaction);
            context.startActivity(intent);
        } else {
            // The exchange target is an unnamed account with zero balance in the default currency,
            // so the dialog converts from the selected currency into the default one.
            new ExchangeDialogProvider().showDialog(context, srcAccount, new Account("", 0f, defaultCurrency, 0), selectedCurrency,
                    transaction, new ExchangeDialogProvider.OnExchangeListener() {
                        @Override
                        public void onExchangeReady(Transaction transaction) {

                            if (saveListener != null) {
                                saveListener.onReady();
                            }

                            Intent intent = new Intent(context, AccountCreateFaActivity.class);
                            // The asset side takes the same currency and value as the source side
                            // computed by the exchange dialog.
                            transaction.setDstCurrency(transaction.getSrcCurrency());
                            transaction.setValueInDstCurr(transaction.getValueInSrcCurr());
                            intent.putExtra("SELECTED_TRANSACTION", transaction);
                            context.startActivity(intent);
                        }
                    });
        }
    }

    public boolean isBudgetDialogEnaled() {
        return budgetDialogEnaled;
    }

    public void setBudgetDialogEnaled(boolean budgetDialogEnaled) {
        this.budgetDialogEnaled = budgetDialogEnaled;
    }

    /**
     * Called once a save from performSave has completed, or just before the financial-asset screen
     * is opened. Nothing is sent on the missing-account path.
     */
    public interface OnTransactionSaveListener {
        void onReady();
    }
}
