package com.dalvenia.money.subscribe;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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
 * J50: the subscription screen and the pro badge on preferences, with billing that answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    @After
    public void noPurchases() {
        IabHelper.clearTestPurchases();
    }

    @Test
    public void subscribeFailsWithoutBilling() {
        SubscribeActivity screen = Robolectric.setupActivity(SubscribeActivity.class);
        assertEquals("...", ((TextView) screen.findViewById(R.id.subscribe_monthly_newprice)).getText().toString());
        Button subscribe = (Button) screen.findViewById(R.id.subscribe_subscribe);
        assertFalse(subscribe.isEnabled());

        screen.findViewById(R.id.subscribe_annual_price_button).performClick();
        assertTrue(subscribe.isEnabled());
        subscribe.performClick();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.donation_dialog_complain_payment_failed_2), shadowOf(error).getMessage().toString());
        assertFalse(subscribe.isEnabled());
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void proPreferenceShowsBadgeAndUpgradePrompt() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.ARG_CLICK_PREFERENCE, "offer_create_budget");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        CheckBoxPreference offer = (CheckBoxPreference) settings.findPreference("offer_create_budget");
        ListView list = settings.getListView();
        TextView title = (TextView) offer.getView(null, list).findViewById(android.R.id.title);
        assertTrue(title.getText().toString(), title.getText().toString().endsWith("PRO \uD83D\uDD12"));

        // opening settings at it clicked it: the upgrade prompt instead of a change
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.pro_upgrade_message), shadowOf(prompt).getMessage().toString());
        assertTrue(offer.isChecked());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void premiumOnlyWithReportedPurchase() {
        PremiumChecker checker = new PremiumChecker(RuntimeEnvironment.getApplication());
        assertFalse(checker.isPremium());
        assertFalse(checker.isPromotable());

        IabHelper.setTestPurchase(new Purchase("2020_tier2_monthly", "order-1", "token-1", 1000L));
        assertTrue(checker.isPremium());
        assertTrue(checker.isSubscribed());
    }
}
