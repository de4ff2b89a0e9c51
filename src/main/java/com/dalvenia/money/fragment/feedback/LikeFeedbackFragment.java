/*
 * Shows a like/dislike card whose answer is stored in the default shared preferences under
 * "like_feedback_" plus the container name, and a card already answered is hidden when it is
 * created again. A positive tap tracks, thanks and hides the card; a negative tap tracks and
 * stores the answer, then opens a dialog with a web feedback form when a network is active, or
 * thanks and hides the card when not. The dialog's WebView prefills and locks the form's first
 * text field with the container name after every load and treats more than three loads as a
 * submission.
 */
package com.dalvenia.money.fragment.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalvenia.lib.network.ConnectionStateProvider;
import com.dalvenia.money.R;
import com.dalvenia.money.analytics.Tracker;

import org.json.JSONObject;

public class LikeFeedbackFragment extends Fragment {
    /**
     * Kept when no containerName argument is given; it also forms the preference key, so fragments
     * sharing a name share one answered flag.
     */
    public String containerName = "(not set)";
    /**
     * Counts finished page loads across the dialog's life. It is reset when a dialog is built and
     * once the form counts as submitted.
     */
    public int pageLoadCount = 0;

    public final void buildFeedbackDialog(Activity activity, final View feedbackView) {

        pageLoadCount = 0;
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        RelativeLayout layout = new RelativeLayout(activity);
        EditText input = new EditText(activity);
        input.setFocusable(true);

        WebView webView = new WebView(activity);
        webView.loadUrl(getString(R.string.feedback_improve_suggestion));

        webView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }

        });
        // The EditText stays invisible but is added first and focused after show, so the WebView
        // is stacked over it in the RelativeLayout.
        input.setVisibility(View.INVISIBLE);

        layout.addView(input);
        layout.addView(webView);

        dialog.setView(layout);

        final Dialog dialog1 = dialog.create();

        dialog1.show();
        input.requestFocus();

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // JavaScript is switched on as each page starts, and again before the injection
                // below, so the prefill script can run.
                view.getSettings().setJavaScriptEnabled(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageLoadCount++;

                // after more than three page loads the form counts as submitted
                if (3 < pageLoadCount) {

                    Toast.makeText(getActivity(), R.string.feedback_thankyou, Toast.LENGTH_SHORT).show();
                    dialog1.dismiss();
                    pageLoadCount = 0;
                    // Hides the card the dialog was opened from, passed in as feedbackView.
                    feedbackView.setVisibility(View.GONE);
                }
                view.getSettings().setJavaScriptEnabled(true);

                // Runs on every finished load, including after submission: the first element of
                // that class gets its first input set to containerName and made read-only, and its
                // first div cleared. JSONObject.quote turns the name into an escaped string
                // literal, e.g. accounts becomes "accounts", so quotes in it cannot break the
                // script.
                view.loadUrl("javascript:(function(){ var a = document.getElementsByClassName(\"quantumWizTextinputPaperinputInputArea\")[0];\n" +
                        "a.getElementsByTagName(\"input\")[0].value = " + JSONObject.quote(containerName) + ";\n" +
                        "a.getElementsByTagName(\"div\")[0].innerHTML = \"\";" +
                        "a.getElementsByTagName(\"input\")[0].readOnly=\"readOnly\";\n" +
                        "})()");
            }

        });

    }

    /**
     * True only when there is an active network that is connected or connecting; with no active
     * network getActiveNetworkInfo returns null and this returns false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null && getArguments().containsKey("containerName")) {
            containerName = getArguments().getString("containerName");
        }

        final View root = inflater.inflate(R.layout.fragment_like_feedback, container, false);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String prefKey = "like_feedback_" + containerName;

        // an answered card stays hidden, online or offline
        if (preferences.getBoolean(prefKey, false)) {
            root.setVisibility(View.GONE);
        }

        Button butPositive = (Button) root.findViewById(R.id.feedback_like_positive);
        Button butNegative = (Button) root.findViewById(R.id.feedback_like_negative);

        butPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.track(getActivity(), Tracker.Category.FEEDBACK, Tracker.Action.FEEDBACK_SIMPLE, containerName + " positive");
                Toast.makeText(getActivity(), getString(R.string.feedback_like_feedback_positive), Toast.LENGTH_SHORT).show();
                // apply writes asynchronously; the card is hidden at once regardless.
                preferences.edit().putBoolean(prefKey, true).apply();
                root.setVisibility(View.GONE);
            }
        });

        butNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.track(getActivity(), Tracker.Category.FEEDBACK, Tracker.Action.FEEDBACK_SIMPLE, containerName + " negative");
                // Stored before the dialog opens, so the card is hidden next time even if the
                // dialog is closed without submitting; this time it stays visible until the form
                // counts as submitted.
                preferences.edit().putBoolean(prefKey, true).apply();

                if (isNetworkAvailable()) {
                    buildFeedbackDialog(getActivity(), root);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.feedback_like_feedback_negative), Toast.LENGTH_SHORT).show();
                    root.setVisibility(View.GONE);
                }
            }
        });

        return root;
    }
}
