/*
 * Drives an in-app feedback flow of fragments shown in one container of a host activity, moving
 * between steps according to the FeedbackStates value passed to handleFeedback. MAIN_START decides
 * from the launch count and saved flags whether to add the first question fragment. Later answers
 * either replace it with a follow-up poll or rating fragment, or remove it and possibly open the
 * store page or the email feedback screen. Every step's fragment goes in under one tag, so later
 * calls can find and remove whichever step is showing. Flags in the default SharedPreferences stop
 * the prompt once the user has answered or declined for good.
 */
package com.dalvenia.money.activity.feedback;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dalvenia.money.R;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.fragment.feedback.FeedbackQuestion1Fragment;
import com.dalvenia.money.fragment.feedback.FeedbackQuestion2Fragment;
import com.dalvenia.money.fragment.feedback.FeedbackRatingFragment;

public class FeedbackHandler {

    private static final String LOGTAG = FeedbackHandler.class.getSimpleName();
    /**
     * Single tag shared by every step's fragment; findFragmentByTag on it is how the current step
     * is located.
     */
    private static final String TAG_FRAGMENT_NAME = "framgent";

    private Activity context;
    /**
     * Layout id where the first question and the rating fragment are placed.
     */
    private int containerId;

    public FeedbackHandler(Activity context, int containerId)
    {
        this.context = context;
        this.containerId = containerId;
    }

    public void handleFeedback(FeedbackStates feedback)
    {
        final FragmentManager fm = context.getFragmentManager();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Log.i(LOGTAG, "Enabled: "+context.getResources().getBoolean(R.bool.feedback_enabled));
        // A resource flag switches the whole flow off; when it is false nothing is tracked or
        // acted on.
        if(!context.getResources().getBoolean(R.bool.feedback_enabled))
        {
            Log.i(LOGTAG, "Feedback handler has been disabled.");
            return;
        }
        // MAIN_START is not tracked, so only the user's answers are recorded, not the start check.
        if(!FeedbackStates.MAIN_START.equals(feedback))
        {
            Tracker.track(context, Tracker.Category.FEEDBACK, Tracker.Action.FEEDBACK_MAIN, feedback.toString());
        }
        switch (feedback) {
            case MAIN_START:
                int startCountLimit = context.getResources().getInteger(R.integer.feedback_question_on_startup);
                int actualStartCount = prefs.getInt("launch_count", 0);
                boolean neverShow = prefs.getBoolean("feedback.never_show", false);
                boolean forceShow = prefs.getBoolean("feedback.force_open", false);
                boolean formFilled = prefs.getBoolean("feedback.rating_filled", false);
                // Shows only when launches strictly exceed the limit and the user has neither
                // declined for good nor filled a form, while force_open overrides all three. With
                // a limit of 5, a launch_count of 6 shows the prompt and 5 does not.
                if((actualStartCount > startCountLimit && !neverShow && !formFilled) || forceShow)
                {
                    Fragment fragment = fm.findFragmentByTag(TAG_FRAGMENT_NAME);
                    // Skips adding when a step is already on screen, so repeated MAIN_START calls
                    // do not stack fragments.
                    if (null == fragment) {
                        FragmentTransaction t = fm.beginTransaction();
                        t.add(containerId, new FeedbackQuestion1Fragment(), TAG_FRAGMENT_NAME);
                        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        t.commit();
                    }
                }
                break;
            case POLL_BAD_NEVER:
            case POLL_GOOD_NEVER:
                // No break: after the toast these cases fall through to RATING_NEVER and also set
                // never_show.
                Toast.makeText(context, R.string.feedback_anytime, Toast.LENGTH_SHORT).show();
            case RATING_NEVER:
                neverShow(prefs);
                removeFragment(fm);
                break;
            case RATING_NOT_NOW:
            case POLL_BAD_NOT_NOW:
            case POLL_GOOD_NOT_NOW:
                removeFragment(fm);
                break;
            case RATING_YES:
                // Opens the store app's page for this package; if no app handles market: links,
                // the same page opens in a browser instead.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(goToMarket);
                }
                catch(ActivityNotFoundException e)
                {
                    // market app not installed, open google play in a browser
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
                SharedPreferences.Editor edit = prefs.edit();
                // With rating_filled set, the MAIN_START check no longer shows the prompt unless
                // force_open is set.
                edit.putBoolean("feedback.rating_filled", true);
                edit.apply();
                removeFragment(fm);
                break;
            case POLL_BAD_YES:
                // Opens the email feedback screen with no extras, so no topic is preselected and
                // the text starts empty.
                Intent intent = new Intent(context, EmailFeedbackActivity.class);
                context.startActivity(intent);
                SharedPreferences.Editor edit2 = PreferenceManager.getDefaultSharedPreferences(context).edit();
                edit2.putBoolean("feedback.rating_filled", true);
                edit2.apply();
                removeFragment(fm);
                break;
            case POLL_GOOD_YES:
                Intent intent2 = new Intent(context, EmailFeedbackActivity.class);
                context.startActivity(intent2);
                SharedPreferences.Editor edit3 = PreferenceManager.getDefaultSharedPreferences(context).edit();
                edit3.putBoolean("feedback.rating_filled", true);
                edit3.apply();
                removeFragment(fm);
                break;
            case MAIN_NO:
                FeedbackQuestion2Fragment fragment = new FeedbackQuestion2Fragment();
                Bundle args = new Bundle();
                // MAIN_NO hands the second question fragment POLL_BAD, while MAIN_SOMEWHAT hands
                // it POLL_GOOD.
                args.putInt(FeedbackQuestion2Fragment.ARG_POLL_TYPE, FeedbackQuestion2Fragment.POLL_BAD);
                fragment.setArguments(args);
                FragmentTransaction t = fm.beginTransaction();
                // Replacing under the shared tag swaps out the current step, and the new fragment
                // can still be found by removeFragment.
                t.replace(R.id.main_fragmentcontainer, fragment, TAG_FRAGMENT_NAME);
                t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                t.commit();
                break;
            case MAIN_SOMEWHAT:
                FeedbackQuestion2Fragment fragment2 = new FeedbackQuestion2Fragment();
                Bundle args2 = new Bundle();
                args2.putInt(FeedbackQuestion2Fragment.ARG_POLL_TYPE, FeedbackQuestion2Fragment.POLL_GOOD);
                fragment2.setArguments(args2);
                FragmentTransaction t2 = fm.beginTransaction();
                t2.replace(R.id.main_fragmentcontainer, fragment2, TAG_FRAGMENT_NAME);
                t2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                t2.commit();
                break;
            case MAIN_YES:
                Fragment fragment3 = new FeedbackRatingFragment();
                FragmentTransaction t3 = fm.beginTransaction();
                t3.replace(containerId, fragment3, TAG_FRAGMENT_NAME);
                t3.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                t3.commit();
                break;
        }
    }

    private void neverShow(SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("feedback.never_show", true);
        edit.apply();
    }

    private void removeFragment(FragmentManager fm) {
        FragmentTransaction t = fm.beginTransaction();
        // Removes whichever step fragment currently holds the shared tag, ending the flow on
        // screen.
        t.remove(fm.findFragmentByTag(TAG_FRAGMENT_NAME));
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        t.commit();
    }
}
