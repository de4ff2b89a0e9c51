package com.dalvenia.payment;

import android.content.Context;
import android.util.Log;

import com.dalvenia.payment.util.IabHelper;
import com.dalvenia.payment.util.IabResult;
import com.dalvenia.payment.util.Inventory;
import com.dalvenia.payment.util.Purchase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Premium status as the billing helper reports it: premium means at least one purchase. The
 * helper answers later, on the main thread, so the checker gives what the helper last reported;
 * refresh() asks it again. Until it has answered, billing counts as unavailable and nothing as
 * bought.
 */
public class PremiumChecker {
    private static final String LOGTAG = PremiumChecker.class.getSimpleName();

    private static boolean billingAvailable;
    private static List<Purchase> purchases = new ArrayList<>();

    private final Context context;

    public PremiumChecker(Context context) {
        this.context = context;
    }

    public boolean isPremium() {
        return !purchases.isEmpty();
    }

    /**
     * The app sells premium only as a subscription, so a subscriber is a premium user.
     */
    public boolean isSubscribed() {
        return isPremium();
    }

    /**
     * The subscription is promoted only where billing is available, so it can be bought.
     */
    public boolean isPromotable() {
        return billingAvailable;
    }

    /**
     * The purchases of the helper's latest inventory.
     */
    public static void setPurchases(List<Purchase> reported) {
        purchases = new ArrayList<>(reported);
    }

    /**
     * Asks the helper whether billing is available and what was bought; the answers update the
     * status when they arrive.
     */
    public void refresh() {
        final IabHelper helper = new IabHelper(context, null);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                billingAvailable = result.isSuccess();
                if (result.isFailure()) {
                    return;
                }
                try {
                    helper.queryInventoryAsync(false, null, null, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (result.isSuccess()) {
                                setPurchases(inventory.getPurchases());
                            }
                        }
                    });
                } catch (IabHelper.IabException e) {
                    Log.w(LOGTAG, e);
                }
            }
        });
    }

    /**
     * The SKUs sold on a given date. The tree holds no promo calendar, so no date falls in a promo
     * period and the regular SKUs are sold.
     */
    public static class PriceData {
        // name of the promo period the date falls in; null outside promos
        public String promoPeriod;
        public String monthlySku = "2020_tier2_monthly";
        public String annualSku = "2020_tier2_annually";
        public String promoMonthlySku = "2020_tier1_monthly";
        public String promoAnnualSku = "2020_tier1_annually";

        public static PriceData forDate(Date date) {
            return new PriceData();
        }

        public String getMonthlySkuFor(Date date) {
            return promoPeriod == null ? monthlySku : promoMonthlySku;
        }

        public String getAnnualSkuFor(Date date) {
            return promoPeriod == null ? annualSku : promoAnnualSku;
        }

        /**
         * The promo period's name, for the discount message; empty outside promos.
         */
        public String describe(Context context, Date date) {
            return promoPeriod == null ? "" : promoPeriod;
        }

        @Override
        public String toString() {
            return "PriceData{promo=" + promoPeriod + ", monthly=" + getMonthlySkuFor(null) + ", annual=" + getAnnualSkuFor(null) + "}";
        }
    }
}
