/*
 * Runs a modal dialog that converts a transaction amount between the currencies of two accounts,
 * going through the user's default currency in two steps. showDialog stores its arguments in
 * fields, inflates the layout, then calls setupViews, setupValues and setupListeners in that
 * order, because each step uses views or values set by the one before. fetchExchangeRates asks
 * ExchangeLoader for both rates and fills them in through a callback. Each rate field can show the
 * inverse of its rate, tracked by a swapped flag. recalculateExchange undoes any inversion and
 * fills whichever amount is unknown. The disableListeners flag keeps the text watchers quiet while
 * code writes to the fields.
 */
package com.dalvenia.money.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.exchange.ExchangeLoader;

import java.text.ParseException;

public class ExchangeDialogProvider {

    private static final String LOGTAG = ExchangeDialogProvider.class.getSimpleName();

    /**
     * Used only when code writes a reciprocal rate, so 1/3 appears as "0.33333" (with the decimal
     * separator of the default locale, since no locale is passed).
     */
    private static final String EXCHANGE_FORMAT = "%.5f";
    /**
     * Label pattern for the two rate buttons: source currency, then target currency, so "EUR" and
     * "USD" give "EUR > USD:".
     */
    private static final String BUTTON_TEXT_FORMAT = "%s > %s:";

    private Activity context;
    private View rootView;
    private AlertDialog dialog;

    private ImageView fromIcon, toIcon;
    private TextView fromCurrencyText, toCurrencyText;
    private EditText srcToDefaultText, defaultToDstText;
    private Button srcToDefaultButton, defaultToDstButton;
    private TextView toValue, fromValue;
    private TextView lastUpdate;
    private ProgressBar progress;
    /**
     * The line and triangle views stay hidden until ExchangeLoader reports success or failure, and
     * are then shown together.
     */
    private View[] exchangeIndicator;

    private Account fromAccount;
    private Account toAccount;
    /**
     * Falls back to defaultCurrency when the account's currency string is empty; the same rule
     * applies to dstCurrency.
     */
    private String srcCurrency;
    private String dstCurrency;
    /**
     * The currency the transaction amount is given in; setupValues throws unless it equals
     * srcCurrency or dstCurrency.
     */
    private String selectedCurrency;
    private Transaction transaction;
    private String defaultCurrency;

    /**
     * Switches that are initially turned off
     */
    private boolean srcToDefaultSwapped = false;
    /**
     * When a flag is true, its field shows the inverse of the rate used in calculations, and
     * loadExchangeValue turns it back with 1/value. The calculation direction is always src to
     * default and default to dst.
     */
    private boolean defaultToDstSwapped = false;

    /**
     * Set while code writes to the rate fields, so the text watchers skip their recalculation;
     * callers must reset it to false afterwards.
     */
    private boolean disableListeners = false;

    public interface OnExchangeListener {
        /**
         * Receives the same Transaction object passed to showDialog, after its currencies and
         * values have been written.
         */
        public void onExchangeReady(Transaction transaction);
    }

    /**
     * Both accounts must have non-null currency strings, and selectedCurrency must match one of
     * the two resolved currencies. Otherwise setupValues throws before any dialog is built.
     */
    public void showDialog(Activity context, Account fromAccount, Account toAccount,
                           String selectedCurrency, Transaction transaction,
                           final OnExchangeListener exchangeListener) {
        this.context = context;
        this.fromAccount = fromAccount;
        this.toAccount = toAccount;
        this.selectedCurrency = selectedCurrency;
        this.transaction = transaction;

        // set default currency preference
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses the stored "default_currency" preference, or the resource default when no
        // preference has been saved.
        defaultCurrency = pref.getString("default_currency",
                context.getResources().getString(
                        R.string.pref_default_currency));

        srcCurrency = fromAccount.getCurrency().isEmpty() ? defaultCurrency : fromAccount.getCurrency();
        dstCurrency = toAccount.getCurrency().isEmpty() ? defaultCurrency : toAccount.getCurrency();

        // setup UI
        final LayoutInflater inflater = context.getLayoutInflater();
        rootView = inflater.inflate(R.layout.dialog_exchange, null);

        // Listeners are attached after setupValues, so its setText calls do not reach
        // recalculateExchange. That method dereferences dialog, which is still null at this point.
        setupViews();
        setupValues();
        setupListeners();

        // The rate request starts before the dialog is created; its callback later uses the dialog
        // field to enable the OK button.
        fetchExchangeRates();

        // setup dialog
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.currency_exchange_title)
                .setIcon(R.drawable.ic_launcher)
                .setView(rootView)
                .setPositiveButton(R.string.currency_exchange_do, null)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .create();

        // Replacing the buttons' click listeners after the dialog is shown stops AlertDialog's
        // automatic dismissal. performExchange can then leave the dialog open when validation
        // fails.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Records a tracking event with both displayed values, even when
                        // performExchange found an error and kept the dialog open.
                        performExchange(exchangeListener, dialog);

                        Tracker.track(context, Tracker.Category.CURRENCY, Tracker.Action.CURRENCY_CHANGE,
                                fromValue.getText() + " -> " + toValue.getText());
                    }
                });

                final Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.track(context, Tracker.Category.CURRENCY, Tracker.Action.CURRENCY_CANCELLED,
                                fromValue.getText() + " -> " + toValue.getText());
                        // Dismissal must be explicit here, because the replaced listener no longer
                        // closes the dialog.
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();
        // OK starts disabled; recalculateExchange, or the equal-currency branch of the download
        // callback, enables it once rates are in place.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Validates the two amount fields and any error marks on the rate fields; on any problem it
     * only logs and keeps the dialog open. On success it writes both currencies, the source and
     * destination values, and the amount in the default currency, then notifies the listener and
     * closes.
     */
    private void performExchange(OnExchangeListener exchangeListener, AlertDialog dialog) {
        float srcValue = 0f;
        float dstValue = 0f;
        boolean hasError = false;

        try {
            srcValue = StringUtils.parse(fromValue.getText().toString());
            dstValue = StringUtils.parse(toValue.getText().toString());
        } catch (ParseException e) {
            hasError = true;
        }

        if (srcToDefaultText.getError() != null || defaultToDstText.getError() != null) {
            hasError = true;
        }

        // A zero amount on either side counts as invalid, which covers rates left at 0 for empty
        // rate fields.
        if (0 == srcValue || 0 == dstValue) {
            hasError = true;
        }

        if (hasError) {
            Log.i(LOGTAG, "Unable to do the exchange.");
        } else {
            float srcToDefaultRatio;
            try {
                srcToDefaultRatio = loadExchangeValue(srcToDefaultText, srcToDefaultSwapped);
                // validates the second ratio; the result itself is not needed
                loadExchangeValue(defaultToDstText, defaultToDstSwapped);
            } catch (ParseException e) {
                Log.e(LOGTAG, "parse exception", e);
                // A rate that fails to parse here closes the dialog without calling the listener,
                // so no exchange happens.
                dialog.dismiss();
                return;
            }

            transaction.setSrcCurrency(srcCurrency);
            transaction.setDstCurrency(dstCurrency);
            transaction.setValueInSrcCurr(srcValue);
            // The stored amount is in the default currency: a from value of 100 with an unswapped
            // rate "1.1" gives 110.
            transaction.setAmount(srcValue * srcToDefaultRatio);
            transaction.setValueInDstCurr(dstValue);

            // finally perform exchange
            exchangeListener.onExchangeReady(transaction);
            dialog.dismiss();
        }
    }

    /**
     * Caches every view from rootView. It hides the exchange indicator and shows an indeterminate
     * spinner while rates load.
     */
    private void setupViews() {
        fromIcon = (ImageView) rootView.findViewById(R.id.dialog_exchange_fromicon);
        toIcon = (ImageView) rootView.findViewById(R.id.dialog_exchange_toicon);

        fromCurrencyText = (TextView) rootView.findViewById(R.id.dialog_exchange_fromcurrency);
        toCurrencyText = (TextView) rootView.findViewById(R.id.dialog_exchange_tocurrency);

        progress = (ProgressBar) rootView.findViewById(R.id.dialog_exchange_progress);

        fromValue = (TextView) rootView.findViewById(R.id.dialog_exchange_fromvalue);
        toValue = (TextView) rootView.findViewById(R.id.dialog_exchange_tovalue);

        srcToDefaultText = (EditText) rootView.findViewById(R.id.dialog_exchange_src_to_default);
        defaultToDstText = (EditText) rootView.findViewById(R.id.dialog_exchange_default_to_dst);

        srcToDefaultButton = (Button) rootView.findViewById(R.id.dialog_exchange_src_to_default_btn);
        defaultToDstButton = (Button) rootView.findViewById(R.id.dialog_exchange_default_to_dst_btn);

        lastUpdate = (TextView) rootView.findViewById(R.id.dialog_exchange_last_update);

        exchangeIndicator = new View[]{rootView.findViewById(R.id.dialog_exchange_line),
                rootView.findViewById(R.id.dialog_exchange_triangle)};
        for (View view : exchangeIndicator) {
            view.setVisibility(View.GONE);
        }
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Each button toggles how its rate is shown, then recalculates. Typing in a rate field
     * recalculates too, unless disableListeners is set.
     */
    private void setupListeners() {
        srcToDefaultButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                swapFromToDefault();
                recalculateExchange();
            }
        });

        defaultToDstButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                swapDefaultToDst();
                recalculateExchange();
            }
        });

        srcToDefaultText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (!disableListeners) {
                    // if srcCurrency is similar to dstCurrency we should presume same ratios
                    if (srcCurrency.equals(dstCurrency)) {
                        // Blocks the other watcher while the mirrored value is written, so it does
                        // not recalculate mid-update.
                        disableListeners = true;
                        try {
                            float ratio = loadExchangeValue(srcToDefaultText, srcToDefaultSwapped);
                            // An empty field gives a ratio of 0; the mirror is cleared instead of
                            // dividing by zero. With an unswapped target, a ratio of 0.8 writes
                            // "1.25000".
                            defaultToDstText.setText(ratio == 0 ? "" : String.format(EXCHANGE_FORMAT,
                                    defaultToDstSwapped ? ratio : 1 / ratio));
                        } catch (ParseException e) {
                            // values are not parsed properly. Leave user to fix values.
                        }
                        // The ParseException is caught above, so the flag is reset after a parse
                        // failure as well.
                        disableListeners = false;
                    }

                    recalculateExchange();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        defaultToDstText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (!disableListeners) {
                    recalculateExchange();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Fills labels, icons and starting values. It hides whichever rate field is fixed at 1 because
     * one of its currencies is the default, or because both account currencies are equal.
     */
    private void setupValues() {
        fromCurrencyText.setText(srcCurrency);
        toCurrencyText.setText(dstCurrency);

        final TypedArray iconsColors = context.getResources().obtainTypedArray(R.array.icon_color_shapes);
        // The account's icon colour indexes a typed array of drawables; an index with no resource
        // falls back to the grey round shape.
        int fromIconResId = iconsColors.getResourceId(
                fromAccount.getIconColor(),
                R.drawable.shape_round_grey);
        fromIcon.setImageResource(fromIconResId);
        fromIcon.setBackgroundResource(fromIconResId);
        int toIconResId = iconsColors.getResourceId(
                toAccount.getIconColor(),
                R.drawable.shape_round_grey);
        toIcon.setImageResource(toIconResId);
        toIcon.setBackgroundResource(toIconResId);
        // The TypedArray must be recycled after both lookups.
        iconsColors.recycle();

        // The known amount goes on the side matching selectedCurrency; the other side stays blank
        // until recalculateExchange fills it.
        if (srcCurrency.equals(selectedCurrency)) {
            // fill in 'from' value
            fromValue.setText(StringUtils.format(transaction.getAmount()));
            toValue.setText("");
        } else if (dstCurrency.equals(selectedCurrency)) {
            // fill in 'to' value
            fromValue.setText("");
            toValue.setText(StringUtils.format(transaction.getAmount()));
        } else {
            throw new IllegalArgumentException(String.format(
                    "Not implemented case: %s --> %s, default: %s", srcCurrency, dstCurrency,
                    selectedCurrency));
        }

        srcToDefaultText.setText("");
        defaultToDstText.setText("");

        srcToDefaultButton.setText(String.format(BUTTON_TEXT_FORMAT, srcCurrency, defaultCurrency));
        defaultToDstButton.setText(String.format(BUTTON_TEXT_FORMAT, defaultCurrency, dstCurrency));

        // When the default currency is one of the two sides, that step's rate is 1 and is not
        // shown. The else-if means that when the default equals both sides, only the src step is
        // hidden here.
        if (defaultCurrency.equals(srcCurrency)) {
            srcToDefaultText.setText("1");
            srcToDefaultText.setVisibility(View.GONE);
            srcToDefaultButton.setVisibility(View.GONE);
        } else if (defaultCurrency.equals(dstCurrency)) {
            defaultToDstText.setText("1");
            defaultToDstText.setVisibility(View.GONE);
            defaultToDstButton.setVisibility(View.GONE);
        }

        // For equal currencies, the default-to-dst step is fixed at 1 and hidden as well; if the
        // default also equals them, both rate fields end up hidden.
        if (srcCurrency.equals(dstCurrency)) {
            defaultToDstText.setText("1");
            defaultToDstText.setVisibility(View.GONE);
            defaultToDstButton.setVisibility(View.GONE);
        }

        Log.i(LOGTAG, String.format("'%s'>'%s', default: '%s'", srcCurrency, dstCurrency,
                defaultCurrency));
    }

    /**
     * Asks ExchangeLoader for the src-to-default and default-to-dst rates. The callbacks fill the
     * rate fields, show status text and swap the spinner for the exchange indicator.
     */
    private void fetchExchangeRates() {
        final ExchangeLoader loader = new ExchangeLoader();

        loader.loadData(context, srcCurrency, dstCurrency, defaultCurrency, new ExchangeLoader.OnExchangeDownloadListener() {

            @Override
            public void onDownloadSuccessful(double srcToDefaultValue, double defaultToDstValue) {
                // Watchers are muted while both rate fields and swaps are written; one explicit
                // recalculation at the end replaces the many a field-by-field update would cause.
                disableListeners = true;

                srcToDefaultText.setText("" + StringUtils.formatLong(srcToDefaultValue));
                defaultToDstText.setText("" + StringUtils.formatLong(defaultToDstValue));

                // if srcCurrency is similar to dstCurrency we should presume same ratios
                if (srcCurrency.equals(dstCurrency)) {
                    // For equal currencies, default-to-dst is the reciprocal of src-to-default, so
                    // 0.8 becomes 1.25 and their product is 1.
                    defaultToDstText.setText(StringUtils.format(1 / srcToDefaultValue));
                }

                lastUpdate.setText(context.getString(R.string.currency_exchange_last_update,
                        DateUtils.formatDateTime(context, System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE)));

                for (View view : exchangeIndicator) {
                    view.setVisibility(View.VISIBLE);
                }
                progress.setVisibility(View.GONE);

                // Rates below 1 are shown inverted so the field holds a figure of at least 1:
                // 0.0125 becomes "80.00000" with the flag set. Calculations still use 0.0125.
                if (srcToDefaultValue < 1) {
                    swapFromToDefault();
                }

                if (defaultToDstValue < 1) {
                    swapDefaultToDst();
                }

                // Equal currencies copy the from value unchanged, reset the hidden rate to 1, and
                // enable OK directly without recalculating.
                if (srcCurrency.equals(dstCurrency)) {
                    toValue.setText(fromValue.getText());
                    defaultToDstText.setText("1");
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    // recalculate to refresh the currency exchange result
                    recalculateExchange();
                }

                disableListeners = false;
            }

            @Override
            public void onDownloadFailed(ExchangeLoader.ErrorCode error) {
                // Any failure leaves the rate fields for the user to fill; the status line shows a
                // message matching the error code.
                switch (error) {
                    case CLIENT_ERROR:
                        lastUpdate.setText(R.string.currency_exchange_error_client);
                        break;
                    case NETWORK_ERROR:
                        lastUpdate.setText(R.string.currency_exchange_error_network);
                        break;
                    case UNSPECIFIED_ERROR:
                        lastUpdate.setText(R.string.currency_exchange_error_unspecified);
                        break;
                    case SERVER_ERROR:
                        lastUpdate.setText(R.string.currency_exchange_error_server);
                        break;
                }
                for (View view : exchangeIndicator) {
                    view.setVisibility(View.VISIBLE);
                }
                progress.setVisibility(View.GONE);

                // Prefills the step fixed at 1 and focuses the field the user still has to enter.
                // These writes happen with watchers active, so they trigger recalculateExchange.
                if (defaultCurrency.equals(srcCurrency)) {
                    srcToDefaultText.setText("1");
                    defaultToDstText.requestFocus();
                } else if (defaultCurrency.equals(dstCurrency)) {
                    defaultToDstText.setText("1");
                    srcToDefaultText.requestFocus();
                } else if (srcCurrency.equals(dstCurrency)) {
                    defaultToDstText.setText("1");
                    srcToDefaultText.requestFocus();
                }
            }
        });
    }

    /**
     * Flips the src-to-default display direction, relabels the button, and replaces the field text
     * with its reciprocal. The field is read unswapped, so the displayed "1.25" becomes "0.80000"
     * whichever way the flag now points.
     */
    private void swapFromToDefault() {
        srcToDefaultSwapped = !srcToDefaultSwapped;
        String buttonText;
        if (srcToDefaultSwapped) {
            buttonText = String.format(BUTTON_TEXT_FORMAT, defaultCurrency, srcCurrency);
        } else {
            buttonText = String.format(BUTTON_TEXT_FORMAT, srcCurrency, defaultCurrency);
        }
        srcToDefaultButton.setText(buttonText);

        double srcToDefaultValue;
        try {
            srcToDefaultValue = loadExchangeValue(srcToDefaultText, false);
        } catch (ParseException e) {
            // values are not parsed properly. Leave user to fix values.
            return;
        }

        srcToDefaultText.setText(String.format(EXCHANGE_FORMAT, 1 / srcToDefaultValue));
    }

    /**
     * Same as swapFromToDefault, but for the default-to-dst field and its button.
     */
    private void swapDefaultToDst() {
        defaultToDstSwapped = !defaultToDstSwapped;
        String buttonText;
        if (defaultToDstSwapped) {
            buttonText = String.format(BUTTON_TEXT_FORMAT, dstCurrency, defaultCurrency);
        } else {
            buttonText = String.format(BUTTON_TEXT_FORMAT, defaultCurrency, dstCurrency);
        }
        defaultToDstButton.setText(buttonText);

        double defaultToDstValue;
        try {
            defaultToDstValue = loadExchangeValue(defaultToDstText, false);
        } catch (ParseException e) {
            // values are not parsed properly. Leave user to fix values.
            return;
        }

        defaultToDstText.setText(String.format(EXCHANGE_FORMAT, 1 / defaultToDstValue));
    }

    /**
     * Reads both rates in calculation direction, then derives the missing amount. A rate field
     * that does not parse leaves both amounts as they are and OK unchanged.
     */
    private void recalculateExchange() {
        double srcToDefaultValue;
        double defaultToDstValue;

        try {
            srcToDefaultValue = loadExchangeValue(srcToDefaultText, srcToDefaultSwapped);
            defaultToDstValue = loadExchangeValue(defaultToDstText, defaultToDstSwapped);
        } catch (ParseException e) {
            // values are not parsed properly. Leave user to fix values.
            return;
        }

        Log.i(LOGTAG, String.format("%s to %s: %f\n%s to %s: %f", srcCurrency, defaultCurrency,
                srcToDefaultValue, defaultCurrency, dstCurrency, defaultToDstValue));

        double newValue;

        if (srcCurrency.equals(selectedCurrency)) {
            // Equal currencies keep the amount; the rounded ratios only give the default amount.
            newValue = srcCurrency.equals(dstCurrency) ? transaction.getAmount()
                    : transaction.getAmount() * srcToDefaultValue * defaultToDstValue;
            // With src selected, an amount of 100 and rates 0.9 and 1.2 gives a to value of 108.
            toValue.setText(StringUtils.format((float) newValue));
        } else if (dstCurrency.equals(selectedCurrency)) {
            // Reverses the same chain: 108 / 1.2 / 0.9 gives back 100 on the from side.
            newValue = transaction.getAmount() / defaultToDstValue / srcToDefaultValue;
            fromValue.setText(StringUtils.format((float) newValue));
        }

        // OK is enabled after any parse that succeeds, even with empty rates read as 0;
        // performExchange rejects zero amounts later.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    /**
     * An empty field yields 0 and leaves its error mark as it is. A parse failure marks the field
     * with an error and rethrows; success clears the mark. performExchange relies on these marks,
     * through getError, to block an exchange.
     */
    private float loadExchangeValue(EditText editText, boolean swapValue) throws ParseException {
        if (editText.getText().toString().isEmpty()) {
            return 0;
        }
        float value;
        try {
            value = StringUtils.parse(editText.getText().toString());
        } catch (ParseException e) {
            Log.e(LOGTAG, "Localized parse exception: " + editText.getText().toString());
            editText.setError(context.getString(R.string.error_numberformat));
            throw e;
        }
        editText.setError(null);
        if (swapValue) {
            // Turns a displayed inverse back into the calculation direction, so a shown "80"
            // becomes 0.0125.
            return 1 / value;
        }

        return value;
    }

}
