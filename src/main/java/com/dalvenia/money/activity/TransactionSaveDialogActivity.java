package com.dalvenia.money.activity;

import android.os.Bundle;
import android.view.Window;

import b.m.a.k;

import lib.money.core.transaction.edit.TransactionCreateFragment;

import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;

public class TransactionSaveDialogActivity extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activitydialog_transaction_create);

        Bundle b = new Bundle();
        b.putBoolean("FEATURE_DIALOG", true);

        TransactionCreateFragment fragment = new TransactionCreateFragment();
        fragment.setArguments(b);
        k fragmentTransaction = this.getSupportFragmentManager().a();
        fragmentTransaction.b(R.id.fragment_activitydialog_transaction_create, fragment);
        fragmentTransaction.a();

        // Save goes through the fragment and leaves the activity open here; only Cancel calls
        // finish.
        findViewById(R.id.dialog_transaction_save).setOnClickListener(v -> fragment.saveTransaction());
        findViewById(R.id.dialog_transaction_cancel).setOnClickListener(v -> finish());
    }


}
