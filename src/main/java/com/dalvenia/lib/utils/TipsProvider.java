/*
 * Shows a dialog of numbered HTML tips read from the app's assets. The tip count and the current
 * tip number are static, so they are shared across dialogs. Next and previous buttons move through
 * the tips in a cycle, and a checkbox stores whether tips should be shown. Each tip is loaded into
 * a WebView from the user's language folder, then from the English folder, and otherwise an inline
 * placeholder page is shown.
 */
package com.dalvenia.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.Localizer;

import java.io.IOException;

public final class TipsProvider {
  private static final String LOGTAG = TipsProvider.class.getSimpleName();

  /**
   * Language folder whose file count sets the number of tips and which serves as the fallback when
   * a localized tip file is missing.
   */
  private static final String DEFAULT_LANGUAGE_CODE = "en";


  public enum Location {
  }

  private TipsProvider() {
  }

  public static void showTipFor(Activity context, Class clazz) {
  }

  private static int tipCount = 0;
  private static int currnetTipNumber;

  public static void showTip(final Activity context, int tipNumber) {
    // The count is read once and cached. It comes from the English folder, so every language is
    // numbered against the English set.
    if (tipCount == 0) {
      try {
        tipCount = context.getAssets().list("tips/" + DEFAULT_LANGUAGE_CODE).length;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Wraps the requested number into the range of existing tips, e.g. 7 with 5 tips gives 2.
    currnetTipNumber = tipNumber % tipCount;
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    LayoutInflater inflater = context.getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.dialog_tip, null);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final WebView webView = (WebView) dialogView.findViewById(R.id.dialog_tip_content);
    webView.clearCache(true);
    fetchWebViewContent(context, webView, currnetTipNumber);

    CheckBox cb = (CheckBox) dialogView.findViewById(R.id.dialog_tip_showonstart);
    // The stored "show_tips" flag defaults to true, and each toggle is saved at once.
    cb.setChecked(prefs.getBoolean("show_tips", true));
    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("show_tips", isChecked);
        editor.apply();
      }
    });
    final AlertDialog dialog = alertDialogBuilder
        .setView(dialogView)
        .setTitle(R.string.tips_title)
        .setPositiveButton(R.string.tips_close, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        })
        .setNeutralButton(R.string.tips_next, null)
        .setNegativeButton(R.string.tips_prev, null)
        .create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        setDialogTitle(context, dialog);
        Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Java's remainder keeps the sign, so going back from tip 0 with 5 tips gives -1,
            // which is wrapped to 4.
            currnetTipNumber = (currnetTipNumber - 1) % tipCount;
            if (-1 == currnetTipNumber) {
              currnetTipNumber += tipCount;
            }
            setDialogTitle(context, dialog);
            fetchWebViewContent(context, webView, Math.abs(currnetTipNumber));
          }
        });
        b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        b.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Moving forward from the last tip wraps to 0, e.g. 4 with 5 tips gives 0.
            currnetTipNumber = (currnetTipNumber + 1) % tipCount;
            setDialogTitle(context, dialog);
            fetchWebViewContent(context, webView, Math.abs(currnetTipNumber));
          }
        });
      }
    });
    dialog.show();
  }

  private static void setDialogTitle(final Activity context, final AlertDialog dialog) {
    // Tips are numbered from 0 internally but shown from 1 in the title.
    dialog.setTitle(context.getString(R.string.tips_title) + " #" + (currnetTipNumber + 1));
  }

  private static void fetchWebViewContent(Activity context, WebView webView, int tipNumber) {
    try {
      fetchWebViewContentWithEx(context, webView, tipNumber);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void fetchWebViewContentWithEx(final Activity context, WebView webView, int tipNumber) throws IOException {
    final AssetManager am = context.getAssets();
    final long loadStarted = System.currentTimeMillis();
    final String LANGUAGE_CODE = Localizer.getLanguageCode(context);
    // The WebView URI and the AssetManager path name the same file: the URI form is for loading
    // and the plain path is for the existence checks below.
    final String fileUri = "file:///android_asset/tips/" + LANGUAGE_CODE + "/" + (tipNumber) + ".html";
    final String defaultFileUri = "file:///android_asset/tips/" + DEFAULT_LANGUAGE_CODE + "/" + (tipNumber) + ".html";

    boolean desiredFileExists = true;
    try {
      // Opening and closing the asset only tests whether it exists; the content is read by the
      // WebView.
      am.open("tips/" + LANGUAGE_CODE + "/" + (tipNumber) + ".html").close();
    } catch (IOException e) {
      desiredFileExists = false;
    }
    boolean defaultExists = true;
    // The English file is checked only when the localized file is missing.
    if (!desiredFileExists) {
      try {
        am.open("tips/" + DEFAULT_LANGUAGE_CODE + "/" + (tipNumber) + ".html").close();
      } catch (IOException e) {
        defaultExists = false;
      }
    }
    Log.w(LOGTAG, "resources loaded: " + (System.currentTimeMillis() - loadStarted));
    // The client only logs how long the page took to finish loading.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.w(LOGTAG, "page loaded: " + (System.currentTimeMillis() - loadStarted));
      }
    });
    Log.w(LOGTAG, "page load started: " + (System.currentTimeMillis() - loadStarted));
    if (desiredFileExists) {
      Log.i(LOGTAG, "Loading tip: " + fileUri);
      webView.loadUrl(fileUri);
    } else if (defaultExists) {
      Log.i(LOGTAG, "Loading tip: " + defaultFileUri);
      webView.loadUrl(defaultFileUri);
    } else {
      Log.i(LOGTAG, "Missing tip: " + fileUri + ", " + defaultFileUri);
      // Shown when neither language has the file, so the dialog still displays the tip number
      // instead of an empty page.
      webView.loadData("<html><body style='text-align:center;'>Missing help content (" + (tipNumber) + ").</body></html>", "text/html; charset=UTF-8", null);
    }
  }

}
