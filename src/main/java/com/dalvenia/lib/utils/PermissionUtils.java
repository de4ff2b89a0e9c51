/*
 * Requests read and write access to external storage together and turns the result into success or
 * failure callbacks. requestAccessForExternalStorage either reports that both are already granted
 * or starts an asynchronous request, sometimes after an explanatory dialog. The outcome arrives
 * later through the activity's permission-result callback, and handleReadWriteResult interprets it
 * by the shared request code.
 */
package com.dalvenia.lib.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.dalvenia.money.R;

public class PermissionUtils {
    /**
     * Tags the request so handleReadWriteResult can tell its result apart from other permission
     * requests of the activity.
     */
    private static final int REQUESTCODE_PERMISSION_READWRITE_STORAGE = 1;

    /**
     * Returns true only when both permissions are already granted; otherwise it starts a request
     * and returns false, so the caller must wait for the result callback.
     */
    public static boolean requestAccessForExternalStorage(final Activity context) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // True when the user has denied the write permission before, so a dialog explains the need
        // and its OK button starts the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            new AlertDialog.Builder(context)
                    .setTitle(R.string.request_external_data_storage_title)
                    .setMessage(R.string.request_external_data_storage_message)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    ActivityCompat.requestPermissions(context, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            REQUESTCODE_PERMISSION_READWRITE_STORAGE);
                                }


                            }).show();
        } else {
            ActivityCompat.requestPermissions(context,
                    new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUESTCODE_PERMISSION_READWRITE_STORAGE);
        }
        return false;
    }

    /**
     * Acts only on this class's request code with exactly two results, in the same order as the
     * requested array; anything else, including an empty result from an interrupted request, runs
     * neither runnable.
     */
    public static void handleReadWriteResult(final Activity databaseBackupActivity, int requestCode, String[] permissions, int[] grantResults, Runnable onSuccess, Runnable onFail) {
        if (REQUESTCODE_PERMISSION_READWRITE_STORAGE == requestCode && grantResults.length == 2) {
            // Both must be granted; one denial is enough to run onFail.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (onSuccess != null) {
                    onSuccess.run();
                }
            } else {
                if (onFail != null) {
                    onFail.run();
                }
            }
        }
    }
}
