/*
 * Runs a feedback poll, as a web page when a network is available and as a single text box
 * otherwise. onCreate reads the poll type from the ARG_POLL extra and hides the widgets of the
 * mode it does not use. Online, the WebView loads the URL for the poll type, hides the page while
 * loading, injects a style to hide page chrome and counts finished loads in visits. The fourth
 * finished load marks the poll filled and closes with RESULT_OK. Offline, the button tracks the
 * typed text and closes. Back needs two presses before the screen exits.
 */
package com.dalvenia.money.activity.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.analytics.Tracker;

public class WebPollFeedbackActivity extends ActivityBase {

    private static final String LOGTAG = WebPollFeedbackActivity.class.getSimpleName();

    public static final int POLL_BAD = 1;
    public static final int POLL_GOOD = 2;
    public static final String ARG_POLL = "ARG_POLL";

    private int pollType;
    /**
     * Set by the first back press and never reset, so every later press exits.
     */
    private boolean confirmBackPressed;
    /**
     * Counts finished page loads in the WebView; used to detect a submitted poll and reported when
     * the user cancels.
     */
    private int visits = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        confirmBackPressed = false;

        // Window features must be requested before setContentView, which is why this comes first.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        // The launching intent must carry extras with ARG_POLL; the value picks the poll URL in
        // setupOnlinePoll.
        pollType = getIntent().getExtras().getInt(ARG_POLL);
        setContentView(R.layout.activity_feedback);

        final WebView webview = (WebView)findViewById(R.id.feedback_webview);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.feedback_progress);
        final TextView simpleFeedbackInput = (TextView)findViewById(R.id.feedback_simple_input);
        final Button simpleFeedbackButton = (Button)findViewById(R.id.feedback_simple_submit);

        if(isNetworkAvailable())
        {
            simpleFeedbackButton.setVisibility(View.GONE);
            simpleFeedbackInput.setVisibility(View.GONE);
            setupOnlinePoll(webview, progress);
        }
        else
        {
            webview.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            setupOfflinePoll(simpleFeedbackInput, simpleFeedbackButton);
        }

    }

    private void setupOfflinePoll(final TextView simpleFeedbackInput, Button simpleFeedbackButton) {
        simpleFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.track(WebPollFeedbackActivity.this, Tracker.Category.FEEDBACK, Tracker.Action.FEEDBACK_SIMPLE, simpleFeedbackInput.getText().toString());
                Toast.makeText(WebPollFeedbackActivity.this, R.string.feedback_thankyou, Toast.LENGTH_SHORT).show();
                // Offline feedback only goes to Tracker and does not set rating_filled, unlike the
                // online path.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void setupOnlinePoll(final WebView webview, final ProgressBar progress) {
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100 while window progress runs from 0 to
                // 10000, so 100 becomes 10000, which is full.
                // was progress*1000: past 10000 the window ignores the value and the bar stays empty
                setProgress(progress*100);
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The page stays invisible from each load start until shortly after it finishes,
                // with the progress bar shown instead.
                webview.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The log shows the count before the increment, so the first load prints 0.
                Log.i(LOGTAG, "url changed: "+visits+" "+url);
                visits++;
                // after enough page loads the poll is considered submitted
                if(3 < visits)
                {
                    Toast.makeText(WebPollFeedbackActivity.this, R.string.feedback_thankyou, Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(WebPollFeedbackActivity.this).edit();
                    // Same preference flag that FeedbackHandler checks, so the startup prompt is
                    // not offered again.
                    edit.putBoolean("feedback.rating_filled", true);
                    edit.apply();
                    Tracker.track( WebPollFeedbackActivity.this, Tracker.Category.FEEDBACK,  Tracker.Action.FEEDBACK_FILL_POLL,((pollType==POLL_GOOD)?"GOOD":"BAD"));
                    WebPollFeedbackActivity.this.setResult(RESULT_OK);
                    WebPollFeedbackActivity.this.finish();
                }
                // hide the poll page's back button, password warning and footer
                webview.getSettings().setJavaScriptEnabled(true);
                // JavaScript is switched on just for this call and off again on the next line; the
                // script adds the style element to the page head.
                webview.loadUrl("javascript:(function(){ " +
                        "css = '#ss-back-button, .ss-password-warning, .ss-footer{ display: none; !important; }';" +
                        "var head = document.getElementsByTagName('head')[0];" +
                        "var s = document.createElement('style');" +
                        "s.setAttribute('type', 'text/css');" +
                        "s.appendChild(document.createTextNode(css));" +
                        "head.appendChild(s);})()");
                webview.getSettings().setJavaScriptEnabled(false);

                // After 300 ms the page is revealed and the progress bar hidden, so the page stays
                // hidden while the style injection above runs.
                webview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webview.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                    }
                }, 300);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a toast is shown; the activity stays open and visits is not changed.
                Toast.makeText(WebPollFeedbackActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
        });
        // A pollType other than POLL_BAD or POLL_GOOD keeps the empty URL, so the activity closes
        // at once with RESULT_OK instead of loading.
        String pollUrl = "";
        switch (pollType) {
            case POLL_BAD:
                pollUrl = getResources().getString(R.string.feedback_bad_poll);
                break;
            case POLL_GOOD:
                pollUrl = getResources().getString(R.string.feedback_good_poll);
                break;
        }
        if (!pollUrl.isEmpty()) {
            webview.loadUrl(pollUrl);
        }
        else
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        if(confirmBackPressed)
        {
            // Logs the poll type and how many pages had loaded, e.g. "GOOD, 2" after two loads.
            Tracker.track( WebPollFeedbackActivity.this, Tracker.Category.FEEDBACK,  Tracker.Action.FEEDBACK_CANCEL_POLL, ((POLL_GOOD==pollType)?"GOOD, ":"BAD, ")+visits);
            super.onBackPressed();
        }
        else
        {
            confirmBackPressed = true;
            Toast.makeText(this, R.string.feedback_abort, Toast.LENGTH_SHORT).show();
        }
    }

    boolean isNetworkAvailable() {
        ConnectivityManager cm =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available, so the online poll is chosen
        // before a connection is fully up.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
