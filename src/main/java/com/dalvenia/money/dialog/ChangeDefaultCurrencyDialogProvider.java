/*
 * Changes the app's default currency. doExchange shows a confirmation dialog: "skip" starts the
 * update at once with a rate of 1, and the exchange button first collects a rate through
 * ExchangeDialogProvider. startUpdate shows a modal progress dialog and runs an AsyncTask. That
 * task sends the old currency, new currency and rate to four MoneyUpdateCurrencyProvider update
 * URIs, in order: accounts, watches, watch logs, then transactions. Each step advances the
 * progress bar by one of PROGRESS_PHASES, and the OK button is enabled only when all four have
 * returned.
 */
package com.dalvenia.money.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvenia.money.R;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.provider.MoneyUpdateCurrencyProvider;

import java.util.Date;

public class ChangeDefaultCurrencyDialogProvider {

    private static final String LOGTAG = ChangeDefaultCurrencyDialogProvider.class.getSimpleName();

    /**
     * Phase numbers double as progress values, so the last phase must equal PROGRESS_PHASES for
     * the bar to reach full.
     */
    private static final int PHASE_ACCOUNT     = 1;
    private static final int PHASE_WATCH       = 2;
    private static final int PHASE_WATCHLOG    = 3;
    private static final int PHASE_TRANSACTION = 4;
    private static final int PROGRESS_PHASES = 4;

    public interface OnChangeReadyListener {
        void onChangeReady(String newCurrency);
    }

    public void doExchange(final Activity context,
                           final String oldCurrency,
                           final String newCurrency,
                           final OnChangeReadyListener callback) {

        // The negative button has no listener, so choosing it just closes the dialog and changes
        // nothing.
        String message = context.getString(R.string.currency_defaultcurrency_warning, oldCurrency, newCurrency);

        new AlertDialog.Builder(context)
                .setTitle(R.string.currency_defaultcurrency_warning_title)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(message)
                .setNegativeButton(R.string.no, null)
                .setNeutralButton(R.string.skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A rate of 1 is passed in place of a user-supplied one, and this path is
                        // tracked under its own action.
                        startUpdate(context, oldCurrency, newCurrency, 1, callback);
                        dialog.dismiss();
                        Tracker.track(context, Tracker.Category.CURRENCY, Tracker.Action.CURRENCY_DEFAULT_CHANGE_WITH_SKIP, oldCurrency + ", " + newCurrency);
                    }
                })
                .setPositiveButton(R.string.currency_exchange_do, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This path is tracked only once the exchange dialog reports a
                        // transaction, so leaving that dialog sends no event and makes no change.
                        showExchangeDialog(context, oldCurrency, newCurrency, callback);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showExchangeDialog(final Activity context,
                                    final String oldCurrency,
                                    final String newCurrency,
                                    final OnChangeReadyListener callback) {
        // Placeholder accounts with empty names and zero balances exist only to carry the two
        // currencies into the exchange dialog.
        Account from = new Account("", 0, oldCurrency, false);
        Account to = new Account("", 0, newCurrency, false);
        String currency = oldCurrency;

        Transaction transaction = new Transaction();
        // A fixed amount of 1000 in the old currency is the base from which the rate is worked
        // out.
        transaction.setAmount(1000);
        transaction.setSrcCurrency(oldCurrency);
        transaction.setDstCurrency(newCurrency);
        transaction.setTime(new Date());

        new ExchangeDialogProvider().showDialog(context, from, to, currency, transaction,
                new ExchangeDialogProvider.OnExchangeListener() {
                    @Override
                    public void onExchangeReady(Transaction transaction) {

                        // The rate is the converted value per unit of the old currency: if the
                        // user enters 4000 for the 1000, the rate is 4.0.
                        double exchangeRate = transaction.getValueInDstCurr() / transaction.getAmount();
                        Log.i(LOGTAG, "Exchange information: " + transaction.toString());
                        startUpdate(context, oldCurrency, newCurrency, exchangeRate, callback);
                        Tracker.track(context, Tracker.Category.CURRENCY, Tracker.Action.CURRENCY_DEFAULT_CHANGE, oldCurrency + ", " + newCurrency);
                    }
                });
    }

    protected void startUpdate(final Activity context, final String oldCurrency, final String newCurrency, final double exchangeRate, final OnChangeReadyListener callback) {

        View rootView = context.getLayoutInflater().inflate(R.layout.dialog_currencyprogress, null);

        final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.dialog_currencyporgress_progress);
        TextView progressText = (TextView) rootView.findViewById(R.id.dialog_currencyporgress_text);
        final TextView progressNumber = (TextView) rootView.findViewById(R.id.dialog_currencyporgress_number);

        progressText.setText(oldCurrency + " > " + newCurrency);
        progress.setMax(ChangeDefaultCurrencyDialogProvider.PROGRESS_PHASES);
        progressNumber.setText("0" + "/" + ChangeDefaultCurrencyDialogProvider.PROGRESS_PHASES);

        // The dialog can't be cancelled, and its OK button is disabled right after show(), so the
        // user can't leave while the background updates are still running.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.currency_defaultcurrency_processing_title)
                .setView(rootView)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        dialog.show();

        // disable OK button until the update is done
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        // doInBackground runs the four updates one after another on a worker thread.
        // onProgressUpdate and onPostExecute touch the dialog views on the UI thread.
        final AsyncTask<Void, Integer, Void> runner = new AsyncTask<Void, Integer, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                ContentValues cv = new ContentValues();
                cv.put("old_currency", oldCurrency);
                cv.put("new_currency", newCurrency);
                cv.put("exchange_rate", exchangeRate);

                ContentResolver cr = context.getContentResolver();

                // Every update gets the same ContentValues, so each provider URI reads the
                // "old_currency", "new_currency" and "exchange_rate" keys.
                updateAccounts(cr, cv);
                publishProgress(PHASE_ACCOUNT);

                updateWatches(cr, cv);
                publishProgress(PHASE_WATCH);

                updateWatchLogs(cr, cv);
                publishProgress(PHASE_WATCHLOG);

                updateTransactions(cr, cv);
                publishProgress(PHASE_TRANSACTION);

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // values[0] is the phase just finished, so after transactions the bar and text
                // show 4/4.
                progress.setProgress(values[0]);
                progressNumber.setText(values[0] + "/" + ChangeDefaultCurrencyDialogProvider.PROGRESS_PHASES);
            }

            @Override
            protected void onPostExecute(Void nothing) {
                // enable OK button
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        };
        runner.execute();

        // The listener is called right after the task is started, while the four updates are still
        // running in the background.
        callback.onChangeReady(newCurrency);
    }

    /**
     * Each of these helpers makes a single ContentResolver update with no selection, so the
     * provider behind the URI decides which rows change, and the affected count is only logged.
     */
    protected void updateAccounts(ContentResolver cr, ContentValues cv) {
        int affected = cr.update(MoneyUpdateCurrencyProvider.URI_UPDATE_ACCOUNTS, cv, null, null);
        Log.w(LOGTAG, affected + " accounts has been updated.");
    }

    protected void updateWatches(ContentResolver cr, ContentValues cv) {
        int affected = cr.update(MoneyUpdateCurrencyProvider.URI_UPDATE_WATCHES, cv, null, null);
        Log.w(LOGTAG, affected + " watches has been updated.");
    }

    protected void updateWatchLogs(ContentResolver cr, ContentValues cv) {
        int affected = cr.update(MoneyUpdateCurrencyProvider.URI_UPDATE_WATCHLOGS, cv, null, null);
        Log.w(LOGTAG, affected + " watchlogs has been updated.");
    }

    protected void updateTransactions(ContentResolver cr, ContentValues cv) {
        int affected = cr.update(MoneyUpdateCurrencyProvider.URI_UPDATE_TRANSACTIONS, cv, null, null);
        Log.w(LOGTAG, affected + " transactions has been updated.");
    }

}
