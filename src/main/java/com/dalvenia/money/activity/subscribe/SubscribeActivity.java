/*
 * Lets the user pick a monthly or annual subscription and buy it through IabHelper. onCreate
 * styles the bars, sets the layout, starts billing setup, binds the views, wires the clicks and
 * shows placeholder prices. Once setup succeeds, it registers for purchase-update broadcasts and
 * queries the inventory. The inventory callback stores the purchases and calls updatePrices, which
 * uses PremiumChecker.PriceData for the current date to choose regular or promotional SKUs and
 * fill the price labels. Choosing an option sets mode; startSelectedPurchase turns mode into the
 * stored SKU and startPurchase runs the purchase flow, which ends in a success dialog or an error
 * dialog.
 */
package com.dalvenia.money.activity.subscribe;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.DonateActivity;
import com.dalvenia.money.MoneyApplication;
import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.utils.AppState;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.payment.PremiumChecker;
import com.dalvenia.payment.PremiumManager;
import com.dalvenia.payment.util.IabHelper;
import com.dalvenia.payment.util.IabResult;
import com.dalvenia.payment.util.Inventory;
import com.dalvenia.payment.util.Purchase;
import com.dalvenia.payment.util.SkuDetails;
import com.dalvenia.payment.util.IabBroadcastReceiver;
import com.fontawesome.TextAwesome;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SubscribeActivity extends ActivityBase {

    /**
     * Request code given to launchPurchaseFlow. The matching result comes back through
     * onActivityResult, which offers it to billingClient before the superclass.
     */
    private static final int REQUEST_SUBSCRIBE = 1001;

    // 0 selects the monthly subscription, 1 the annual one
    public int mode;

    public TextView mainMessageView;
    public View discountTagView;
    public View leftOldPriceSlash;
    /**
     * Holds the "-N%" monthly discount text and, like the other promotion views, is shown only
     * through setDiscountViewsVisible(true).
     */
    public TextView monthlyPriceView; //discount percentage
    public TextView monthlyOldPriceView;
    public TextView monthlyNewPriceView;
    public View discountOldPriceSlash;
    public TextView annualDiscountView;
    public TextView annualOldPriceView;
    public TextView annualNewPriceView;
    public TextView discountMessageView;
    public View monthlyButton;
    public View annualButton;
    public Button subscribeButton;
    public TextView cancelView;
    public View featureInfoView;

    /**
     * monthlySku and annualSku stay null until updatePrices sets them to either the regular or the
     * promotional SKUs. startSelectedPurchase reads them from here.
     */
    public String monthlySku;
    public String annualSku;

    /**
     * The monthly button's own background, captured in setupClickListeners. It is put back on
     * whichever option is not selected.
     */
    public Drawable monthlyButtonBackground;
    /**
     * Created in setupBillingClient. Every billing callback checks it for null first and returns
     * if it is null.
     */
    public IabHelper billingClient;
    /**
     * Only assigned after billing setup reports success, so it stays null when setup fails.
     */
    public IabBroadcastReceiver broadcastReceiver;

    /**
     * Converts micro-units to currency units, then divides by months to get a monthly amount. For
     * example, 23,990,000 micros with months 12.0 gives 23.99 / 12 ≈ 1.999, which
     * StringUtils.formatCurrency formats in the SKU's own currency code. A null skuDetails,
     * meaning a SKU absent from the price map, throws NullPointerException.
     */
    public final String formatPrice(SkuDetails skuDetails, double months) {

        long priceMicros = skuDetails.getPriceMicros();
        // The 1000.0 literals force floating-point division, so fractions of a unit survive.
        // Integer division of the long would drop the cents.
        double priceValue = priceMicros / 1000.0 / 1000.0;

        return StringUtils.formatCurrency(this, priceValue / months, skuDetails.getCurrency());
    }

    public final void setPriceText(TextView textView, SkuDetails skuDetails, double months) {
        textView.setText(formatPrice(skuDetails, months));
    }

    /**
     * The dialog's only button also closes the activity with RESULT_CANCELED, so any error shown
     * here ends the screen once acknowledged.
     */
    public final void showError(String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SubscribeActivity.this)
                .setTitle(R.string.donation_dialog_complain_title)
                .setMessage(message)
                .setIcon(R.drawable.ic_launcher_v2)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        SubscribeActivity.this.finish();
                    }
                });
        builder.show();
    }

    /**
     * Chooses the prices to show from the PriceData for today's date. Without a promotion it shows
     * only the regular prices and a fixed annual tag. With a promotion, purchases switch to the
     * promotional SKUs, the regular SKUs supply the struck-out old prices, and both discount
     * percentages are computed. Each SKU read here must be present in priceMap, or the
     * getPriceMicros calls throw NullPointerException.
     */
    public final void updatePrices(Map<String, SkuDetails> priceMap) {

        final Date today = MoneyApplication.currentDate();

        PremiumChecker.PriceData priceData = PremiumChecker.PriceData.forDate(today);

        String currentDateMessage = "current date:" + StringUtils.formatDate(today) + " " + StringUtils.formatTime(today);
        String priceDataMessage = "actual priceData: " + priceData.toString();

        priceData.getMonthlySkuFor(today);
        priceData.getAnnualSkuFor(today);

        if (priceData.promoPeriod == null) {

            setDiscountViewsVisible(false);

            // Has to come after setDiscountViewsVisible(false), because that call hides
            // annualDiscountView along with the other promotion views.
            annualDiscountView.setVisibility(View.VISIBLE);
            annualDiscountView.setText("-15%");

            setPriceText(monthlyNewPriceView, priceMap.get(priceData.monthlySku), 1.0);
            // The annual price is divided by 12, so both labels show a per-month amount and can be
            // compared directly.
            setPriceText(annualNewPriceView, priceMap.get(priceData.annualSku), 12.0);

            monthlySku = priceData.monthlySku;
            annualSku = priceData.annualSku;

        } else {

            // During a promotion, the promotional SKUs are the ones actually bought. The regular
            // SKUs are used only to label the old prices.
            monthlySku = priceData.promoMonthlySku;
            annualSku = priceData.promoAnnualSku;

            setDiscountViewsVisible(true);

            String promoPeriodDescription = priceData.describe(this, today);

            setPriceText(monthlyNewPriceView, priceMap.get(priceData.promoMonthlySku), 1.0);
            setPriceText(annualNewPriceView, priceMap.get(priceData.promoAnnualSku), 12.0);

            setPriceText(monthlyOldPriceView, priceMap.get(priceData.monthlySku), 1.0);
            setPriceText(annualOldPriceView, priceMap.get(priceData.annualSku), 12.0);

            long pricePromoMonthly = priceMap.get(priceData.promoMonthlySku).getPriceMicros();
            long priceMonthly = priceMap.get(priceData.monthlySku).getPriceMicros();

            // For example, promo 2,990,000 and regular 4,990,000 micros give 100 * 2.99 / 4.99 ≈
            // 59.92. That rounds to 60 and displays "-40%". The 100.0 factor makes the division
            // floating point.
            long monthlyDiscountPercent = 100 - Math.round(100.0 * pricePromoMonthly / priceMonthly);

            monthlyPriceView.setText("-" + monthlyDiscountPercent + "%");

            long pricePromoAnnual = priceMap.get(priceData.promoAnnualSku).getPriceMicros();
            // The annual baseline is twelve regular monthly payments, not the regular annual SKU.
            // For example, 4,990,000 × 12 = 59,880,000; with a promotional annual price of
            // 29,990,000 the ratio is ≈ 50.08, which rounds to 50 and shows "-50%".
            long priceAnnual = priceMap.get(priceData.monthlySku).getPriceMicros() * 12;

            long annualDiscountPercent = 100 - Math.round(100.0 * pricePromoAnnual / priceAnnual);

            annualDiscountView.setText("-" + annualDiscountPercent + "%");
            discountMessageView.setText(promoPeriodDescription);
        }
    }

    /**
     * Only the enabled state changes here; the text colour that setupClickListeners also sets is
     * left as it is. After a failed payment this disables the button until the user taps an option
     * again.
     */
    public final void setSubscribeEnabled(boolean enabled) {
        // was setEnabled(!enabled): the button came out the opposite of what was asked
        subscribeButton.setEnabled(enabled);
    }

    /**
     * Logs the chosen SKU, then starts the billing flow under REQUEST_SUBSCRIBE; the outcome
     * arrives in the listener below. If launchPurchaseFlow throws IabException, the trace is
     * printed and no dialog is shown.
     */
    public void startPurchase(final String sku) {

        Tracker.track(this, Tracker.Category.SUBSCRIBE, Tracker.Action.SUBSCRIBE_SUBSCRIPTION_SELECTED, sku);

        try {
            billingClient.launchPurchaseFlow(this, sku, REQUEST_SUBSCRIBE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    // The purchase result can arrive after billingClient has become null; in that
                    // case nothing is shown or logged.
                    if (billingClient == null)
                        return;

                    if (result.isFailure()) {
                        showError(getResources().getString(R.string.donation_dialog_complain_payment_failed_2));

                        // showError has already queued a dialog whose OK button finishes the
                        // activity, so this only keeps the button from being pressed while that
                        // dialog is pending.
                        setSubscribeEnabled(false);

                        Tracker.track(SubscribeActivity.this, Tracker.Category.SUBSCRIBE, Tracker.Action.SUBSCRIBE_PAYMENT_FAILED, "Payment is failed: " + result.getMessage());
                        return;
                    }

                    // The purchase must match the SKU that was requested. On a mismatch only an
                    // event is logged: no dialog appears and the activity stays open.
                    if (!purchase.getSku().equals(sku)) {
                        Tracker.track(SubscribeActivity.this, Tracker.Category.SUBSCRIBE, Tracker.Action.SUBSCRIBE_PAYMENT_FAILED, "Payment is failed: SKU mismatch: " + purchase.getSku() + " != " + sku);
                        return;
                    }

                    // The success event's label joins SKU, order id, token and purchase time with
                    // commas.
                    Tracker.track(SubscribeActivity.this, Tracker.Category.SUBSCRIBE, Tracker.Action.SUBSCRIBE_PAYMENT_SUCCESSFUL, purchase.getSku() + "," + purchase.getOrderId() + "," + purchase.getToken() + "," + purchase.getPurchaseTime());

                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_donation_subscribe, null);

                    TextAwesome iconView = (TextAwesome) dialogView.findViewById(R.id.card_subscribe_icon);
                    iconView.setText(R.string.fa_thumbs_up);
                    iconView.setBackgroundResource(R.drawable.shape_round_green);

                    ((TextView) dialogView.findViewById(R.id.dialog_subscribe_message1)).setText(R.string.donation_dialog_positive_message);
                    ((TextView) dialogView.findViewById(R.id.dialog_subscribe_message2)).setText("");

                    // finishWithSuccess runs only from the Close button, so RESULT_OK is set when
                    // the user dismisses this dialog, not when the purchase completes.
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SubscribeActivity.this)
                            .setTitle(R.string.donation_dialog_positive_title)
                            .setIcon(R.drawable.ic_launcher_v2)
                            .setView(dialogView)
                            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finishWithSuccess();
                                }
                            });
                    builder.show();
                }
            });
        } catch (IabHelper.IabException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the seven promotion-only views together. annualDiscountView is among them, so a
     * caller that wants it outside a promotion must show it again afterwards, as updatePrices
     * does.
     */
    public final void setDiscountViewsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;

        discountTagView.setVisibility(visibility);
        leftOldPriceSlash.setVisibility(visibility);
        monthlyPriceView.setVisibility(visibility);
        monthlyOldPriceView.setVisibility(visibility);
        discountOldPriceSlash.setVisibility(visibility);
        annualDiscountView.setVisibility(visibility);
        annualOldPriceView.setVisibility(visibility);
    }

    /**
     * RESULT_OK is set before finish() so the caller receives it. finish() only requests closing,
     * so MoneyApplication.onSubscribed still runs in this call.
     */
    public void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();

        MoneyApplication.onSubscribed();
    }

    /**
     * Results go to billingClient first, and only results it does not handle reach the superclass.
     * While billingClient is null, the method returns before either is called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        String resultMessage = "onActivityResult(" + requestCode + "," + resultCode + "," + data;

        if (billingClient == null) return;

        if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        applyPreferences(PreferenceManager.getDefaultSharedPreferences(this));

        int toolbarColor = getResources().getColor(R.color.light_green_700);
        int statusbarColor = getResources().getColor(R.color.light_green_900);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(toolbarColor));

        // Navigation-bar and status-bar colours need API level 21 (Lollipop), so older devices
        // keep only the action-bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(statusbarColor);
            getWindow().setStatusBarColor(statusbarColor);
        }

        setContentView(R.layout.activity_subscribe);

        setupBillingClient();
        // bindViews must come before setupClickListeners and resetPriceLabels, because both
        // dereference the view fields it assigns.
        bindViews();
        setupClickListeners();
        resetPriceLabels();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        WatchUtils.resetDay(calendar);

        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 1);

        // Evaluates the price data for every day of the year; the results are not used.
        for (int i = 0; i < 365; ++i) {

            PremiumChecker.PriceData priceData = PremiumChecker.PriceData.forDate(calendar.getTime());

            String dayMessage = StringUtils.formatDate(calendar.getTime()) + " " + StringUtils.formatTime(calendar.getTime());
            priceData.toString();

            calendar.add(Calendar.DAY_OF_YEAR, 1);

            if (priceData.promoPeriod != null) {
                String promoMessage = StringUtils.formatDate(calendar.getTime()) + " " + priceData.describe(this, calendar.getTime());
            }
        }
    }

    /**
     * Placeholder text that stays until updatePrices fills in real prices, which never happens if
     * any inventory check fails.
     */
    public final void resetPriceLabels() {
        monthlyNewPriceView.setText("...");
        annualNewPriceView.setText("...");
    }


    // The BillingClient is setup and we can get information of in-app purchases
    public void queryInventory() throws IabHelper.IabException {

        List<String> moreSkus = Arrays.asList(
                "special_offer_1_v1"
        );

        List<String> moreSubsSkus = Arrays.asList(
                "subscription_level1_v2",
                "subscription_level2_v2",
                "subscription_level3_v2",
                "2020_tier1_annually",
                "2020_tier2_annually",
                "2020_tier3_annually",
                "2020_tier1_monthly",
                "2020_tier2_monthly",
                "2020_tier3_monthly"
        );

        billingClient.queryInventoryAsync(true, moreSkus, moreSubsSkus, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                if (billingClient == null) {
                    MoneyApplication.hideProgress();
                    return;
                }

                if (result.isFailure()) {
                    String failureMessage = "Failed to query inventory: " + result;
                    MoneyApplication.hideProgress();
                    return;
                }

                // When PremiumManager reports unavailable, the callback stops before storing
                // purchases or prices, so the labels keep their "..." placeholders.
                if (!new PremiumManager(SubscribeActivity.this).isAvailable()) {
                    MoneyApplication.hideProgress();
                    return;
                }

                // Purchases are stored in MoneyApplication before the prices are drawn and before
                // the PremiumManager refresh runs.
                MoneyApplication.setPurchases(inventory.getPurchases());

                updatePrices(inventory.getPriceMap());

                new PremiumManager(SubscribeActivity.this).refresh();
            }
        });
    }

    /**
     * The subscribe button starts disabled and grey until an option is chosen. Each option's
     * listener enables it, turns its text white, sets mode, highlights the chosen option in cyan
     * and restores the other option to the saved background.
     */
    public final void setupClickListeners() {
        subscribeButton.setEnabled(false);
        subscribeButton.setTextColor(getResources().getColor(R.color.grey_300));

        monthlyButtonBackground = monthlyButton.getBackground();
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subscribeButton.setEnabled(true);
                subscribeButton.setTextColor(getResources().getColor(R.color.white));

                mode = 0;

                annualButton.setBackground(monthlyButtonBackground);
                monthlyButton.setBackground(new ColorDrawable(getResources().getColor(R.color.cyan_300)));

                mode = 0;
            }
        });

        annualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subscribeButton.setEnabled(true);
                subscribeButton.setTextColor(getResources().getColor(R.color.white));

                mode = 1;

                monthlyButton.setBackground(monthlyButtonBackground);
                annualButton.setBackground(new ColorDrawable(getResources().getColor(R.color.cyan_300)));
            }
        });

        // Buys whichever option was tapped last, based on the current value of mode.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelectedPurchase();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubscriptionSettings();
            }
        });

        // With beta enabled, a long press on the cancel text finishes the activity through
        // finishWithSuccess, with no purchase.
        if (new AppState(this).isBetaEnabled()) {
            cancelView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    finishWithSuccess();
                    return true;
                }
            });
        }

        featureInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(v.getContext())
                        .setMessage(R.string.subscribe_main_feature_3_explanation)
                        .setNeutralButton(R.string.close, null)
                        .show();
            }
        });

        // With beta enabled, tapping the logo area opens DonateActivity on top of this screen.
        if (new AppState(this).isBetaEnabled()) {
            findViewById(R.id.subscribe_logo_wrapper).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent activityIntent = new Intent(SubscribeActivity.this, DonateActivity.class);
                    startActivity(activityIntent);
                }
            });
        }
    }

    /**
     * Creates the helper with a null key and starts its asynchronous setup. A failed setup returns
     * at once, without hiding progress or querying. A successful setup hides the progress
     * indicator, registers a receiver whose broadcasts query the inventory again, and then queries
     * it once directly.
     */
    public void setupBillingClient() {
        // no public key: the billing stand-in needs none
        billingClient = new IabHelper(this, null);

        billingClient.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    String failureMessage = "Iab setup is failed: " + result;
                    return;
                }

                String successMessage = "Iab setup successful: " + result;

                MoneyApplication.hideProgress();

                // Quit if the helper has been disposed of in the meantime.
                if (billingClient == null) return;

                // Register for broadcasts about updated purchases once the helper is set up.
                broadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.BroadcastCallback() {
                    @Override
                    public void onBroadcast() {
                        try {
                            queryInventory();
                        } catch (IabHelper.IabException e) {
                            // An IabException during a broadcast-triggered query is logged with
                            // the label "ASYNP1" and hides progress. The same failure in the
                            // direct query below only hides progress.
                            Tracker.track(SubscribeActivity.this, Tracker.Category.SUBSCRIBE, Tracker.Action.SUBSCRIBE_PAYMENT_INITIALIZATION_FAILED, "ASYNP1");
                            MoneyApplication.hideProgress();
                        }
                    }
                });
                // Registered only after a successful setup, so every later PURCHASES_UPDATED
                // broadcast reloads the inventory and prices.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(broadcastReceiver, broadcastFilter);

                try {
                    queryInventory();
                } catch (IabHelper.IabException e) {
                    MoneyApplication.hideProgress();
                }
            }
        });
    }

    /**
     * Looks up every view field used elsewhere, then hides the promotion views so they stay hidden
     * until updatePrices finds an active promotion.
     */
    public final void bindViews() {

        mainMessageView = (TextView) findViewById(R.id.subscribe_mainmessage);

        discountTagView = findViewById(R.id.subscribe_discount_tag);

        leftOldPriceSlash = findViewById(R.id.subscribe_left_oldprice_slash);
        monthlyPriceView = (TextView) findViewById(R.id.subscribe_monthly_price);
        monthlyOldPriceView = (TextView) findViewById(R.id.subscribe_monthly_oldprice);
        monthlyNewPriceView = (TextView) findViewById(R.id.subscribe_monthly_newprice);

        discountOldPriceSlash = findViewById(R.id.subscribe_discount_oldprice_slash);
        annualDiscountView = (TextView) findViewById(R.id.subscribe_annual_discount);
        annualOldPriceView = (TextView) findViewById(R.id.subscribe_annual_oldprice);
        annualNewPriceView = (TextView) findViewById(R.id.subscribe_annual_newprice);
        discountMessageView = (TextView) findViewById(R.id.subscribe_discount_message);

        monthlyButton = findViewById(R.id.subscribe_monthly_price_button);
        annualButton = findViewById(R.id.subscribe_annual_price_button);
        subscribeButton = (Button) findViewById(R.id.subscribe_subscribe);
        cancelView = (TextView) findViewById(R.id.subscribe_cancel);

        featureInfoView = findViewById(R.id.subscribe_feature_fa_info);

        setDiscountViewsVisible(false);
    }

    /**
     * Back explicitly reports RESULT_CANCELED before closing.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Opens the Play Store account page through ACTION_VIEW. If no app can handle the intent, the
     * exception is printed and the screen stays as it is.
     */
    public final void openSubscriptionSettings() {
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("https://play.google.com/store/account?utm_source=google&utm_medium=account&utm_campaign=my-account");
            intent.setData(uri);
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps mode 0 to monthlySku and mode 1 to annualSku; any other value throws
     * IllegalArgumentException. The SKU passed on is null if updatePrices has not run yet.
     */
    public final void startSelectedPurchase() {
        String sku;

        switch (mode) {
            case 0:
                sku = monthlySku;
                break;
            case 1:
                sku = annualSku;
                break;
            default:
                throw new IllegalArgumentException("No such mode: " + mode);
        }

        startPurchase(sku);
    }
}
