/*
 * Runs a step-by-step guided tour of the transaction screen using ShowcaseView. show defers the
 * start through a Handler that retries when building the tour throws, for example while fragment
 * views are not yet available. showImmediate switches the pager to the transaction page, builds
 * the overlay and saves the system UI visibility. Each tap of the overlay button then advances
 * handleOnClick one step, moving the highlight, changing texts and styles, and scripting demo
 * input with delayed posts. A tap after the last step undoes the demo changes, hides the overlay
 * and restores the saved visibility.
 */
package com.dalvenia.lib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.dalvenia.lib.showcaseview.targets.ActionBarTargetFactory;
import com.dalvenia.lib.showcaseview.targets.ListHeadViewTarget;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.dalvenia.money.MainActivity;
import com.dalvenia.money.R;
import com.dalvenia.money.fragment.main.TransactionPageFragment;
import com.dalvenia.money.fragment.transaction.TransactionTransferFragment;

public class ShowcaseProvider {
    private static final String LOGTAG = ShowcaseProvider.class.getSimpleName();

    /**
     * Inner, non-static Handler so it can call showImmediate; it binds to the Looper of the thread
     * that creates the provider, so construction must happen on a thread with a Looper.
     */
    @SuppressLint("HandlerLeak")
    class RefreshHandler extends Handler {
        /**
         * Failure count, never reset, so it covers every attempt made by this provider. The first
         * failure makes it 1 and the tenth makes it 10, each still retried; the eleventh stops,
         * giving at most eleven attempts.
         */
        int i = 0;

        @Override
        public void handleMessage(Message msg) {
            try {
                // Any RuntimeException, such as a null view from an unready fragment, is caught
                // and retried after 100 ms.
                showImmediate();
            } catch (RuntimeException e) {
                i++;
                Log.i(LOGTAG, "Failed to launch handler (" + i + ")");
                if (i <= 10)
                    update();
            }

        }

        public void update() {
            sleep(100);
        }

        public void sleep(long delayMillis) {
            // Dropping a pending message first means repeated show or retry calls leave only one
            // attempt queued.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    private RefreshHandler refreshHandler = new RefreshHandler();
    private ShowcaseView showcase;
    private MainActivity activity;
    private TransactionPageFragment transactionPageFragment;
    private ViewPager viewPager;
    private int originalVisibility;

    public ShowcaseProvider(MainActivity mainActivity, TransactionPageFragment transactionPageFragment, ViewPager viewPager) {
        this.activity = mainActivity;
        this.transactionPageFragment = transactionPageFragment;
        this.viewPager = viewPager;
    }

    public void show() {
        // deferred through the handler, which retries if showing fails
        refreshHandler.update();
    }

    public void showImmediate() {
        // These lookups are where failures are expected when the fragments are not ready; the
        // exception reaches RefreshHandler.
        final TransactionTransferFragment transferFragment = transactionPageFragment.getTransferFragment();
        final View from = transferFragment.getAccountFromSpinner();
        final View to = transferFragment.getAccountToSpinner();
        final TextView amount = transferFragment.getAmountTextView();
        final Button saveButton = transactionPageFragment.getSaveButton();

        // Page 1 is taken to hold the transaction fragments that the tour points at.
        viewPager.setCurrentItem(1);// assume transaction
        showcase = new ShowcaseView.Builder(activity)
                .setTarget(Target.NONE)
                .setOnClickListener(new View.OnClickListener() {
                    // Starts at 1 so the first tap runs step 1; it is passed before incrementing,
                    // so taps map to steps 1, 2, 3 in order.
                    int counter = 1;

                    @Override
                    public void onClick(View v) {
                        handleOnClick(counter, from, to, amount, saveButton);
                        counter++;
                    }
                })
                .build();
        showcase.setStyle(R.style.ShowcaseView_Flat);
        showcase.setButtonText(activity.getString(R.string.showcase_next));
        showcase.setContentTitle(activity.getString(R.string.showcase_step0_title));
        showcase.setContentText(activity.getString(R.string.showcase_step0_text));
        showcase.setShouldCentreText(true);

        // Saved before init and any later step changes the overlay, and restored when the tour
        // closes.
        originalVisibility = showcase.getSystemUiVisibility();
        init();
    }

    /**
     * counter selects the step; 1 to 9 are tour steps and any higher value closes the tour.
     */
    private void handleOnClick(int counter, final View from, final View to, final TextView amount, final Button saveButton) {
        switch (counter) {
            case 1:// switch to from
                showcase.setShouldCentreText(false);
                showcase.setStyle(R.style.ShowcaseView_HalfFlat);
                showcase.setShowcase(new ListHeadViewTarget(from), true);
                // Texts are cleared and set again 300 ms later, so the new text appears only after
                // the highlight has moved.
                showcase.setContentTitle("");
                showcase.setContentText("");
                showcase.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showcase.setContentTitle(activity.getString(R.string.showcase_step1_title));
                        showcase.setContentText(activity.getString(R.string.showcase_step1_text));
                    }
                }, 300);
                break;
            case 2:// amount
                showcase.setShowcase(new ListHeadViewTarget(amount), true);
                // The field is cleared, then filled with 1, 10 and 100 at 500, 700 and 900 ms to
                // look like typing.
                amount.setText("");
                showcase.setContentTitle(activity.getString(R.string.showcase_step2_title));
                showcase.setContentText(activity.getString(R.string.showcase_step2_text));
                amount.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        amount.setText("1");
                    }
                }, 500);
                amount.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        amount.setText("10");
                    }
                }, 700);
                amount.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        amount.setText("100");
                    }
                }, 900);
                break;
            case 3:// to
                showcase.setShowcase(new ListHeadViewTarget(to), true);
                showcase.setShouldCentreText(true);
                showcase.setContentTitle(activity.getString(R.string.showcase_step3_title));
                showcase.setContentText(activity.getString(R.string.showcase_step3_text));
                break;
            case 4:// save button
                showcase.setShowcase(new ViewTarget(saveButton), true);
                showcase.setShouldCentreText(true);
                showcase.setContentTitle(activity.getString(R.string.showcase_step4_title));
                showcase.setContentText(activity.getString(R.string.showcase_step4_text));
                break;
            case 5:// details
                showcase.setShouldCentreText(false);
                Target target = Target.NONE;
                // The menu item may not be found in the action bar, so any Throwable falls back to
                // no highlight instead of stopping the tour.
                try {
                    target = ActionBarTargetFactory.buildTarget(activity, R.id.menu_main_details);
                } catch (Throwable e) {
                    Log.e(LOGTAG, "Could not find target.");
                }
                showcase.setShowcase(target, true);
                showcase.setContentTitle(activity.getString(R.string.showcase_step5_title));
                showcase.setContentText(activity.getString(R.string.showcase_step5_text));
                showcase.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 1 s after the highlight moves, so the user sees the menu item
                        // before the details toggle.
                        transactionPageFragment.toggleDetails();
                    }
                }, 1000);
                break;
            case 6:// transfer/income
                showcase.setContentTitle(activity.getString(R.string.showcase_step6_title));
                showcase.setContentText(activity.getString(R.string.showcase_step6_text));

                // Reuses the variable declared in step 5; all cases of a switch share one scope,
                // but it gets a new value here.
                target = Target.NONE;
                try {
                    target = ActionBarTargetFactory.buildTarget(activity, R.id.menu_main_transfer);
                } catch (Throwable e) {
                    Log.e(LOGTAG, "Could not find target.");
                }
                showcase.setShowcase(target, true);
                showcase.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        transactionPageFragment.toggleIncome();
                    }
                }, 1000);
                break;
            case 7:
                showcase.setShowcase(Target.NONE, true);
                showcase.setShouldCentreText(true);
                showcase.setStyle(R.style.ShowcaseView_Flat);
                showcase.setContentTitle(activity.getString(R.string.showcase_step7_title));
                showcase.setContentText(activity.getString(R.string.showcase_step7_text));
                // Page 0 comes up after 500 ms; the light style follows at 1500 ms, after the page
                // change.
                showcase.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(0);
                    }
                }, 500);

                showcase.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showcase.setStyle(R.style.ShowcaseView_Light);
                    }
                }, 1500);
                break;
            case 8:
                showcase.setStyle(R.style.ShowcaseView_Flat);
                showcase.setShowcase(Target.NONE, true);
                showcase.setShouldCentreText(true);
                showcase.setContentTitle(activity.getString(R.string.showcase_step8_title));
                showcase.setContentText(activity.getString(R.string.showcase_step8_text));
                // Pages 1 and 2 are shown in turn at 700 and 1300 ms, then the light style at 2000
                // ms.
                showcase.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(1);
                    }
                }, 700);

                showcase.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(2);
                    }
                }, 1300);

                showcase.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showcase.setStyle(R.style.ShowcaseView_Light);
                    }
                }, 2000);
                break;

            case 9:
                showcase.setStyle(R.style.ShowcaseView_Flat);
                // Returns to the transaction page that the tour started on and turns the button
                // into a close button.
                viewPager.setCurrentItem(1);

                showcase.setContentTitle("");
                showcase.setShouldCentreText(true);
                showcase.setShowcase(Target.NONE, true);
                showcase.setButtonText(activity.getResources().getString(R.string.showcase_close));
                showcase.setContentTitle(activity.getString(R.string.showcase_step9_title));
                showcase.setContentText(activity.getString(R.string.showcase_step9_text));
                showcase.setButtonText(activity.getString(R.string.showcase_close));
                break;
            default:
                // Clears the demo amount and calls toggleIncome and toggleDetails a second time,
                // matching the single calls made in steps 6 and 5.
                amount.setText("");
                transactionPageFragment.toggleIncome();
                transactionPageFragment.toggleDetails();
                showcase.hide();
                showcase.setSystemUiVisibility(originalVisibility);
        }
    }

    /**
     * Posts ten runnables at 0, 100, and so on up to 900 ms, each hiding the soft keyboard for the
     * pager's window in case focus brings it back while the overlay appears.
     */
    private void init() {
        // keep hiding the soft keyboard during the first second
        for (int i = 0; i < 10; i++) {
            showcase.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                }
            }, i * 100);
        }
    }
}
