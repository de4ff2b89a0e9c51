/*
 * A donation screen built on IabHelper. onCreate disables the button, starts billing setup and
 * enables the button only when setup succeeds, showing the matching status text. A click launches
 * the purchase flow for one fixed product and writes the outcome to the status. Results of the
 * purchase screen reach onActivityResult, which gives them to the helper first.
 */
package com.dalvenia.money;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.payment.util.IabHelper;
import com.dalvenia.payment.util.IabResult;
import com.dalvenia.payment.util.Purchase;

/**
 * Lets the user support the app with an in-app donation. The button works only once billing has
 * been set up; otherwise the screen says that donations are not available.
 */
public class DonateActivity extends ActivityBase {
    private static final String LOGTAG = DonateActivity.class.getSimpleName();
    private static final String SKU_DONATION = "donation";
    /**
     * Passed to the purchase flow so the returning activity result can be recognised.
     */
    private static final int REQUESTCODE_DONATION = 1;

    private IabHelper iabHelper;
    private TextView status;
    private Button donate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        status = (TextView) findViewById(R.id.donate_status);
        donate = (Button) findViewById(R.id.donate_button);
        // Stays disabled until setup reports success, so the purchase flow cannot start before
        // billing is ready.
        donate.setEnabled(false);

        iabHelper = new IabHelper(this, null);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                donate.setEnabled(result.isSuccess());
                status.setText(result.isSuccess() ? R.string.donate_text : R.string.donate_unavailable);
            }
        });

        donate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The purchase screen's result arrives through onActivityResult below, which
                    // passes it to iabHelper.
                    iabHelper.launchPurchaseFlow(DonateActivity.this, SKU_DONATION, REQUESTCODE_DONATION,
                            new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                    status.setText(result.isSuccess() ? R.string.donate_thanks : R.string.donate_failed);
                                }
                            });
                } catch (IabHelper.IabException e) {
                    // A flow that fails to start is tracked and reported to the user as a failed
                    // donation.
                    Tracker.track(LOGTAG, e);
                    status.setText(R.string.donate_failed);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper does not claim go to the default handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
