/*
 * Lets the user pick a feedback topic from a radio group, type a message and hand both to an email
 * app as a send intent. onCreate binds the views and the submit listener, then preselects a topic
 * and prefills the text from the ARG_TYPE and ARG_TEXT extras, so other screens can open it on a
 * given topic. Submitting builds the subject from the checked option and starts the mail app for a
 * result. onActivityResult then thanks the user, reports RESULT_OK and closes. Show, send, sent
 * and cancel events go to Tracker.
 */
package com.dalvenia.money.activity.feedback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvenia.money.MoneyApplication;
import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.analytics.Tracker;

public class EmailFeedbackActivity extends ActivityBase {

    /**
     * The PARAM_ values are child positions in the options radio group, used directly by onCreate
     * to check a button; PARAM_TRANSLATE (2) checks the third child.
     */
    public static final int PARAM_HOWTOWORK = 0;
    public static final int PARAM_MISSING = 1;
    public static final int PARAM_TRANSLATE = 2;
    public static final int PARAM_SUGGESTION = 3;
    public static final int PARAM_NOTWORKING = 4;
    public static final String ARG_TYPE = "type";
    public static final String ARG_TEXT="text";
    public static final int REQUESTCODE_SENDEMAIL = 1;
    private RadioGroup options;
    private TextView text;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_feedback);

        setupViews();
        setupListeners();

        if (null != getIntent() && null != getIntent().getExtras()) {
            // -1 stands for a missing ARG_TYPE and leaves every button unchecked; any other value
            // must be a valid child index of the group.
            if(-1 != getIntent().getExtras().getInt(ARG_TYPE, -1))
            {
                ((RadioButton) options.getChildAt(getIntent().getExtras().getInt(ARG_TYPE))).setChecked(true);
            }
            if(null != getIntent().getExtras().getString(ARG_TEXT))
            {
                text.setText(getIntent().getExtras().getString(ARG_TEXT));
            }
        }

        Tracker.track(this, Tracker.Category.FEEDBACK, Tracker.Action.FEEDBACK_EMAIL, "SHOW");
    }

    private void setupViews() {
        options = (RadioGroup) findViewById(R.id.feedback_email_opts);
        text = (TextView) findViewById(R.id.feedback_email_text);
        submitButton = (Button) findViewById(R.id.feedback_eamil_submit);
    }

    private void setupListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int radioId = options.getCheckedRadioButtonId();
                // Entry 0 of the subject array is used when nothing is checked; a checked child at
                // position i maps to entry i + 1, so the third button (index 2) gives entry 3.
                int idx = 0;
                if(-1 != radioId)
                {
                    View radioButton = options.findViewById(radioId);
                    idx = options.indexOfChild(radioButton)+1;
                }
                final String subject = getResources().getStringArray(R.array.feedback_email_opts)[idx];
                String debugInfo ="[Could not retrieve device information]";
                // Any failure while collecting device details keeps the placeholder text, so
                // sending goes ahead regardless.
                try{ debugInfo = MoneyApplication.buildDebugInfo(getApplicationContext()); }catch(Throwable th){}
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "[AZV Money]: "+subject);
                i.putExtra(Intent.EXTRA_TEXT, text.getText() + debugInfo);
                try {
                    Tracker.track(EmailFeedbackActivity.this, Tracker.Category.FEEDBACK, Tracker.Action.FEEDBACK_EMAIL, "SENDING: ["+subject+"]: "+text.getText());
                    startActivityForResult(i, REQUESTCODE_SENDEMAIL);
                } catch (ActivityNotFoundException ex) {
                    // ACTION_SEND with no matching app throws ActivityNotFoundException; the user
                    // gets a toast and the screen stays open.
                    Toast.makeText(EmailFeedbackActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so any return from the email app counts as sent.
        if (REQUESTCODE_SENDEMAIL == requestCode) {
            Toast.makeText(this, R.string.feedback_email_toast, Toast.LENGTH_SHORT).show();
            // -1 is Activity.RESULT_OK, telling the caller the feedback went out before finish
            // closes this screen.
            setResult(-1);
            Tracker.track(this, Tracker.Category.FEEDBACK, Tracker.Action.FEEDBACK_EMAIL, "SENT");
            finish();
        }
    }

    public void onBackPressed()
    {
        super.onBackPressed();
        // The default handling closes the screen without setting a result, so the caller sees
        // RESULT_CANCELED.
        Tracker.track(this, Tracker.Category.FEEDBACK, Tracker.Action.FEEDBACK_EMAIL, "CANCEL");
    }
}
