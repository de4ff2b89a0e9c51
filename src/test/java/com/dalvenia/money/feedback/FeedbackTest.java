/*
 * Walks through the app's feedback features: the question card that MainActivity shows in its
 * fragment container, the e-mail form and the intent it sends, the translation volunteer list and
 * the web poll. mainScreen reaches MainActivity through LoginActivity with preferences preset.
 * answer checks the card's question before tapping one answer and idles the main looper on both
 * sides. The prompt test is one sequence whose later steps depend on preferences written by the
 * earlier ones, so its order matters.
 */
package com.dalvenia.money.feedback;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalvenia.money.Const;
import com.dalvenia.money.LoginActivity;
import com.dalvenia.money.MainActivity;
import com.dalvenia.money.R;
import com.dalvenia.money.activity.feedback.EmailFeedbackActivity;
import com.dalvenia.money.activity.feedback.PromoteTranslationActivity;
import com.dalvenia.money.activity.feedback.WebPollFeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feedback prompt on the main screen, the e-mail form, the translation list and the
 * web poll.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * All helpers and assertions share the application's default preferences, the same ones the
     * activities read.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * An installed app past its sixth launch, on the main screen as the launcher opens it.
     */
    private static MainActivity mainScreen() {
        // Committed before LoginActivity is built, so it already sees an installed app with the
        // EULA accepted and a launch count of 10.
        prefs().edit().putBoolean("app_installed", true).putBoolean("eula_accepted", true)
                .putInt("launch_count", 10).commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        // MainActivity is built from the intent LoginActivity started, not from a fresh one, so it
        // opens the way it does from the launcher.
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static void answer(Activity activity, int buttonId, int expectedQuestion) {
        // Idling first lets queued work put the card in place; idling after the tap lets the next
        // card or the started activity follow.
        shadowOf(Looper.getMainLooper()).idle();
        View card = activity.findViewById(R.id.main_fragmentcontainer);
        TextView question = (TextView) card.findViewById(R.id.feedback_question);
        assertEquals(activity.getString(expectedQuestion), question.getText().toString());
        card.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedbackPromptLeadsToEmailOrStore() {
        MainActivity main = mainScreen();
        // the first Back shows the confirm toast and runs the feedback check
        main.onBackPressed();
        assertEquals(main.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        // "Not really", then "Yes" to the improvement question: the e-mail form opens
        answer(main, R.id.feedback_answer3, R.string.feedback_main_question);
        answer(main, R.id.feedback_answer1, R.string.feedback_poll_bad_question);
        // After the improvement answer the e-mail form opens, the form-filled flag is set and the
        // card's fragment is gone from the container.
        assertEquals(EmailFeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getBoolean(Const.Feedback.PREFS_KEY_FORM_FILLED, false));
        assertNull(main.getFragmentManager().findFragmentById(R.id.main_fragmentcontainer));

        // Forced again: "Yes", then "Yes" to rating: the store page opens
        prefs().edit().putBoolean(Const.Feedback.PREFS_KEY_FORCE_SHOW, true).commit();
        // With force-show committed, transactionPerformed shows the card again.
        main.transactionPerformed();
        answer(main, R.id.feedback_answer1, R.string.feedback_main_question);
        answer(main, R.id.feedback_answer1, R.string.feedback_rating_question);
        Intent store = shadowOf(main).getNextStartedActivity();
        // The rating answer starts an intent for the store's details URI of this package.
        assertEquals(Uri.parse("market://details?id=com.dalvenia.money"), store.getData());

        // "Somewhat", then "Never": the prompt is not offered again
        main.transactionPerformed();
        answer(main, R.id.feedback_answer2, R.string.feedback_main_question);
        answer(main, R.id.feedback_answer3, R.string.feedback_poll_good_question);
        // Choosing never sets the never-show flag, which the test reads straight from preferences.
        assertTrue(prefs().getBoolean(Const.Feedback.PREFS_KEY_NEVER_SHOW, false));

        // the second Back exits
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // The second Back finishes the activity, and the test expects result code 100000.
        assertEquals(100000, shadowOf(main).getResultCode());
    }

    @Test
    public void feedbackEmailCarriesTextDebugInfoAndAddress() {
        EmailFeedbackActivity form = Robolectric.setupActivity(EmailFeedbackActivity.class);
        // The constant PARAM_MISSING also serves as the child index of the radio button that is
        // checked here.
        RadioGroup options = (RadioGroup) form.findViewById(R.id.feedback_email_opts);
        ((RadioButton) options.getChildAt(EmailFeedbackActivity.PARAM_MISSING)).setChecked(true);
        ((TextView) form.findViewById(R.id.feedback_email_text)).setText("Please add tags");
        form.findViewById(R.id.feedback_eamil_submit).performClick();

        // Submit starts an ACTION_SEND intent with one address and a subject built from the chosen
        // option.
        Intent mail = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("[AZV Money]: A feature is missing", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is the typed text, a blank line and a dashed divider, followed by device
        // details that include an Android line.
        assertTrue(body, body.startsWith("Please add tags\n\n-----\n") && body.contains("Android: "));
    }

    @Test
    public void translationVolunteerMailsTheLanguage() {
        PromoteTranslationActivity screen = Robolectric.setupActivity(PromoteTranslationActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.promotetranslation_list);
        // 27 languages. getView(1, null, list) inflates a fresh row for position 1, the Chinese
        // one, whose join button is tapped next.
        assertEquals(27, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Chinese - CH", ((TextView) row.findViewById(R.id.promotetranslation_listitem_language)).getText().toString());
        row.findViewById(R.id.promotetranslation_listitem_join).performClick();

        Intent form = shadowOf(screen).getNextStartedActivity();
        // Join opens the e-mail form of the translate type, with a text that names the row's
        // language.
        assertEquals(EmailFeedbackActivity.PARAM_TRANSLATE, form.getIntExtra(EmailFeedbackActivity.ARG_TYPE, -1));
        assertTrue(form.getStringExtra(EmailFeedbackActivity.ARG_TEXT).contains("to Chinese - CH."));
    }

    @Test
    public void webPollLoadsItsAddress() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPollFeedbackActivity.class)
                .putExtra(WebPollFeedbackActivity.ARG_POLL, WebPollFeedbackActivity.POLL_GOOD);
        // ARG_POLL picks the poll; POLL_GOOD loads the address stored in the feedback_good_poll
        // string.
        WebPollFeedbackActivity poll = Robolectric.buildActivity(WebPollFeedbackActivity.class, intent).setup().get();
        WebView web = (WebView) poll.findViewById(R.id.feedback_webview);
        assertEquals(poll.getString(R.string.feedback_good_poll), shadowOf(web).getLastLoadedUrl());
        assertFalse(poll.isFinishing());

        // half loaded fills half the window's progress bar (0-10000)
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        // Android's own horizontal window progress bar, looked up by name because the app has no
        // id for it; 50 percent of its 0-10000 range is 5000.
        int barId = poll.getResources().getIdentifier("progress_horizontal", "id", "android");
        assertEquals(5000, ((ProgressBar) poll.getWindow().getDecorView().findViewById(barId)).getProgress());
    }
}
