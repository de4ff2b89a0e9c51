/*
 * Exercises SubscribeActivity, the PRO badge and upgrade prompt on a settings preference, and
 * PremiumChecker, with IabHelper's test purchases deciding what billing reports. A purchase set
 * through IabHelper.setTestPurchase stays until it is cleared, so noPurchases clears it after
 * every test. PremiumChecker reflects a purchase only after refresh and a main-looper idle, which
 * is why idle follows both.
 */
package com.dalvenia.money.subscribe;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.SettingsActivity;
import com.dalvenia.money.activity.subscribe.SubscribeActivity;
import com.dalvenia.payment.PremiumChecker;
import com.dalvenia.payment.util.IabHelper;
import com.dalvenia.payment.util.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The subscription screen and the pro badge on preferences, with billing that answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    @After
    public void noPurchases() {
        // Test purchases live in IabHelper's static state; clearing them after each test keeps a
        // subscriber from one test out of the next.
        IabHelper.clearTestPurchases();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SubscribeActivity openSubscribe() {
        SubscribeActivity screen = Robolectric.setupActivity(SubscribeActivity.class);
        // The prices are read only after the main looper has idled.
        idle();
        // the plans with their prices, the annual one per month
        assertEquals(StringUtils.formatCurrency(screen, 2.99, "USD"),
                ((TextView) screen.findViewById(R.id.subscribe_monthly_newprice)).getText().toString());
        // The annual plan is shown per month: 29.99 / 12 ≈ 2.4992, formatted in USD like the
        // monthly 2.99.
        assertEquals(StringUtils.formatCurrency(screen, 29.99 / 12, "USD"),
                ((TextView) screen.findViewById(R.id.subscribe_annual_newprice)).getText().toString());
        return screen;
    }

    private static CheckBoxPreference offerCreateBudgetClicked() {
        // ARG_CLICK_PREFERENCE makes SettingsActivity click the named preference as it opens, so
        // any prompt the click raises is already showing when this returns.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.ARG_CLICK_PREFERENCE, "offer_create_budget");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        return (CheckBoxPreference) settings.findPreference("offer_create_budget");
    }

    @Test
    public void subscriptionScreenFailsUnpaidAndOpensForSubscriber() {
        SubscribeActivity screen = openSubscribe();
        Button subscribe = (Button) screen.findViewById(R.id.subscribe_subscribe);
        // Subscribe stays disabled until a plan is picked; the annual price button enables it.
        assertFalse(subscribe.isEnabled());

        screen.findViewById(R.id.subscribe_annual_price_button).performClick();
        assertTrue(subscribe.isEnabled());
        subscribe.performClick();
        idle();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // With no purchase, the attempt ends in the payment-failed message and disables Subscribe
        // again; the dialog's neutral button finishes the screen.
        assertEquals(screen.getString(R.string.donation_dialog_complain_payment_failed_2), shadowOf(error).getMessage().toString());
        assertFalse(subscribe.isEnabled());
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertFalse(new PremiumChecker(screen).isPremium());

        // a subscriber (set by the test) opens the screen too, and the PRO preference toggles
        IabHelper.setTestPurchase(new Purchase("2020_tier2_monthly", "order-1", "token-1", 1000L));
        openSubscribe();
        // A checker made after the purchase was set, and after openSubscribe has idled, reports a
        // subscriber.
        assertTrue(new PremiumChecker(screen).isSubscribed());
        CheckBoxPreference offer = offerCreateBudgetClicked();
        assertFalse(offer.isChecked());
        TextView title = (TextView) offer.getView(null, null).findViewById(android.R.id.title);
        // A subscriber's title ends in the PRO check badge, and opening settings at the preference
        // left it unchecked.
        assertTrue(title.getText().toString(), title.getText().toString().endsWith("PRO \u2713"));
    }

    @Test
    public void proPreferenceShowsBadgeAndUpgradePrompt() {
        CheckBoxPreference offer = offerCreateBudgetClicked();
        TextView title = (TextView) offer.getView(null, null).findViewById(android.R.id.title);
        // Without a purchase the title ends with the other PRO badge.
        assertTrue(title.getText().toString(), title.getText().toString().endsWith("PRO \uD83D\uDD12"));

        // opening settings at it clicked it: the upgrade prompt instead of a change
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pro_upgrade_message), shadowOf(prompt).getMessage().toString());
        // The click raised the upgrade prompt and left the preference checked instead of toggling
        // it; the positive button starts SubscribeActivity from the application context.
        assertTrue(offer.isChecked());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void premiumFollowsTheHelpersLatestAnswer() {
        PremiumChecker checker = new PremiumChecker(RuntimeEnvironment.getApplication());
        idle();
        // After the first idle the checker can promote but reports no premium.
        assertTrue(checker.isPromotable());
        assertFalse(checker.isPremium());

        // a purchase counts once the helper has reported it, and no longer once it reports none
        IabHelper.setTestPurchase(new Purchase("2020_tier2_monthly", "order-1", "token-1", 1000L));
        checker.refresh();
        // refresh alone is not enough: isPremium changes only once the looper has run, both when a
        // purchase appears and when it is cleared.
        assertFalse(checker.isPremium());
        idle();
        assertTrue(checker.isPremium());
        IabHelper.clearTestPurchases();
        checker.refresh();
        idle();
        assertFalse(checker.isPremium());
    }
}
