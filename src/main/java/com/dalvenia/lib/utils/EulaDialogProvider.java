/*
 * Shows a blocking licence-agreement dialog and stores the user's choice as a boolean in the app's
 * default SharedPreferences under a caller-supplied key. The dialog first shows a short head with
 * a button that expands the full text. Accepting stores true and calls onAccept. Declining stores
 * false, opens the system uninstall screen for this app and calls onDecline.
 */
package com.dalvenia.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.dalvenia.money.R;

public class EulaDialogProvider {
    private static final String LOGTAG = EulaDialogProvider.class.getSimpleName();

    /**
     * Optional callback for the two buttons; either method runs after the preference has been
     * written.
     */
    public interface OnDialogButtonClickListerener {
        void onAccept();

        void onDecline();
    }

    /**
     * Only static use is intended, so no instances can be made.
     */
    private EulaDialogProvider() {
    }

    /**
     * The activity is needed both to inflate the layout and to start the uninstall screen; a null
     * listener is allowed.
     */
    public static final void show(final Activity context, final String sharedPrefKey, final OnDialogButtonClickListerener dialogButtonClickListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.eula_title);
        final View rootView = context.getLayoutInflater().inflate(R.layout.dialog_eula, null);
        // Swaps the short head and this button for the full agreement text inside the same dialog
        // view.
        rootView.findViewById(R.id.dialog_eula_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOGTAG, "clicked");
                rootView.findViewById(R.id.dialog_eula_content).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.dialog_eula_head).setVisibility(View.GONE);
                rootView.findViewById(R.id.dialog_eula_show).setVisibility(View.GONE);
            }
        });


        // With cancelable off, back and outside taps do nothing, so the dialog can only be left
        // through accept or reject.
        alertDialogBuilder.setCancelable(false).setView(rootView).setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The application context is used to open the default preferences, the same file
                // any later check of sharedPrefKey would read.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(sharedPrefKey, true);
                editor.commit();
                editor.apply();
                dialog.dismiss();
                if (dialogButtonClickListener != null) {
                    dialogButtonClickListener.onAccept();
                }
            }
        }).setNegativeButton(R.string.eula_reject, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(sharedPrefKey, false);
                editor.commit();
                editor.apply();
                // ACTION_DELETE with a package: URI for this app's own package asks the system to
                // offer uninstalling it.
                context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + context.getApplicationContext().getPackageName())));
                // cancel rather than dismiss, so any cancel listener on the dialog also fires.
                dialog.cancel();
                if (dialogButtonClickListener != null) {
                    dialogButtonClickListener.onDecline();
                }
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
