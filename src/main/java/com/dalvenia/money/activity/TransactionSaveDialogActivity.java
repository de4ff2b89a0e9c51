/*
 * Hosts the transaction editing page in a title-less dialog with its own save and cancel buttons.
 * The fragment is created with FEATURE_DIALOG set. Save calls the fragment's saveTransaction, and
 * cancel only finishes the activity.
 */
package com.dalvenia.money.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.fragment.main.TransactionPage2Fragment;

public class TransactionSaveDialogActivity extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to come first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activitydialog_transaction_create);

        Bundle b = new Bundle();
        b.putBoolean("FEATURE_DIALOG", true);

        TransactionPage2Fragment fragment = new TransactionPage2Fragment();
        fragment.setArguments(b);
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_activitydialog_transaction_create, fragment);
        fragmentTransaction.commit();

        findViewById(R.id.dialog_transaction_save).setOnClickListener(v -> fragment.saveTransaction());
        findViewById(R.id.dialog_transaction_cancel).setOnClickListener(v -> finish());
    }


}
