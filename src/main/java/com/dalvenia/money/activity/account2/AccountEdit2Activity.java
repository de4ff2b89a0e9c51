/*
 * Hosts AccountEdit2Fragment to either create an account or edit one passed in the
 * SELECTED_ACCOUNT extra. The mode chosen in onCreate decides which button is shown and whether
 * the delete menu item appears. In save-and-return mode, the edited account and RETURN_POSITION
 * are handed back to the caller without touching the content provider. Otherwise the account is
 * inserted or updated through MoneyContentProvider, a toast and a tracking event follow, and the
 * activity finishes with RESULT_OK. Delete is a soft delete that sets a _deleted flag on the row.
 */
package com.dalvenia.money.activity.account2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.provider.MoneyContentProvider;

public class AccountEdit2Activity extends ActivityBase {

    private static final String LOGTAG = AccountEdit2Activity.class.getSimpleName();
    /**
     * A null value means create mode. The update button and the delete action rely on its id being
     * set.
     */
    private Account selectedAccount;
    private AccountEdit2Fragment accountEditFragment;
    /**
     * Only true when an existing account was passed in and DISABLE_SAVE_AND_RETURN is set. In that
     * case the Save buttons return the account to the caller and nothing is written to the
     * provider.
     */
    private boolean disableSaveMode;
    /**
     * Passed back unchanged in the result intent in save-and-return mode. It defaults to 0.
     */
    private int returnPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit2);

        // get buttons
        final Button insertButton = (Button) findViewById(R.id.account_edit_insert);
        final Button updateButton = (Button) findViewById(R.id.account_edit_update);

        // get fragment
        selectedAccount = null;
        accountEditFragment = (AccountEdit2Fragment)
                this.getSupportFragmentManager().findFragmentById(R.id.fragment_account_edit2);

        // check account to show/update
        if (this.getIntent().getExtras() != null &&
                this.getIntent().getExtras().get("SELECTED_ACCOUNT") != null) {
            selectedAccount = (Account) this.getIntent().getExtras().get("SELECTED_ACCOUNT");
            accountEditFragment.updateForm(selectedAccount);
            accountEditFragment.setInsertButton(insertButton);
            insertButton.setVisibility(View.GONE);
        } else {
            insertButton.setEnabled(false);
            accountEditFragment.setInsertButton(insertButton);
            updateButton.setVisibility(View.GONE);
        }

        // read save-and-return mode and return position
        disableSaveMode = false;
        returnPosition = 0;
        // These extras are only read in edit mode, so in create mode the insert button always
        // writes to the provider. A missing key gives false and 0.
        if (this.getIntent().getExtras() != null &&
                this.getIntent().getExtras().get("SELECTED_ACCOUNT") != null) {
            disableSaveMode = this.getIntent().getExtras().getBoolean("DISABLE_SAVE_AND_RETURN");
            returnPosition = this.getIntent().getExtras().getInt("RETURN_POSITION");
        }

        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get the form
                accountEditFragment = (AccountEdit2Fragment)
                        AccountEdit2Activity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_account_edit2);
                // updateValues fills a fresh Account from the form. A null result skips
                // everything, so the activity stays open.
                Account account = accountEditFragment.updateValues(new Account());

                if (account != null) {
                    Log.i(LOGTAG, account.toString());

                    if (disableSaveMode) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("SELECTED_ACCOUNT", account);
                        resultIntent.putExtra("RETURN_POSITION", returnPosition);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();

                    } else {
                        ContentResolver cr = getContentResolver();
                        Uri result = cr.insert(MoneyContentProvider.URI_ACCOUNT,
                                MoneyContentProvider.AccountBuilder.build(account));
                        // The new row id is parsed from the last path segment of the returned URI
                        // and narrowed to int.
                        long id = ContentUris.parseId(result);
                        account.setId((int) id);

                        Toast.makeText(getApplicationContext(), R.string.account_edit_saved, Toast.LENGTH_SHORT).show();

                        Tracker.track(AccountEdit2Activity.this, Tracker.Category.ACTION, Tracker.Action.ACTION_INSERT, "ACCOUNT");

                        Intent resultIntent = new Intent();
                        setResult(Activity.RESULT_OK, resultIntent);
                        resultIntent.putExtra("SELECTED_ACCOUNT", account);
                        finish();
                    }
                }
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get the form
                accountEditFragment = (AccountEdit2Fragment)
                        AccountEdit2Activity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_account_edit2);
                Account account = accountEditFragment.updateValues(new Account());

                if (account != null) {
                    // set account id
                    account.setId(selectedAccount.getId());

                    if (disableSaveMode) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("SELECTED_ACCOUNT", account);
                        resultIntent.putExtra("RETURN_POSITION", returnPosition);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();

                    } else {
                        Log.i(LOGTAG, account.toString());

                        ContentResolver cr = getContentResolver();
                        // Every column of the row with the original id is overwritten with the
                        // form values.
                        Uri uri = ContentUris.withAppendedId(MoneyContentProvider.URI_ACCOUNT, selectedAccount.getId().intValue());
                        cr.update(uri, MoneyContentProvider.AccountBuilder.build(account), null, null);

                        Toast.makeText(getApplicationContext(), R.string.account_edit_updated, Toast.LENGTH_SHORT).show();

                        Tracker.track(AccountEdit2Activity.this, Tracker.Category.ACTION, Tracker.Action.ACTION_UPDATE, "ACCOUNT");

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("SELECTED_ACCOUNT", account);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Back always ends with RESULT_OK and an empty intent. The caller can only tell a cancel from
     * a save by the missing SELECTED_ACCOUNT extra.
     */
    @Override
    public void onBackPressed() {
        Log.i(LOGTAG, "onBackPressed");
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_account_edit, menu);

        // Delete is hidden for new accounts and in save-and-return mode, because delete writes
        // straight to the provider and needs selectedAccount's id.
        if (selectedAccount == null || disableSaveMode) {
            menu.findItem(R.id.account_menu_delete).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent resultIntent = new Intent();
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.i(LOGTAG, "back pressed");
                // Moves up to the parent activity in the same task. The result set after this
                // carries no extras.
                NavUtils.navigateUpFromSameTask(this);
                setResult(Activity.RESULT_OK, resultIntent);
                break;
            case R.id.account_menu_delete:
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(R.string.label_delete)
                        .setMessage(R.string.account_edit_delete_confirm)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri uri = ContentUris.withAppendedId(MoneyContentProvider.URI_ACCOUNT, selectedAccount.getId().intValue());
                                // Builds the values from selectedAccount as it was passed in, not
                                // from unsaved form edits. Adding _deleted = 1 marks the row
                                // instead of removing it.
                                ContentValues cv = MoneyContentProvider.AccountBuilder.build(selectedAccount);
                                cv.put("_deleted", 1);

                                ContentResolver cr = getContentResolver();
                                cr.update(uri, cv, null, null);

                                Toast.makeText(getApplicationContext(), R.string.account_edit_deleted, Toast.LENGTH_SHORT).show();

                                Tracker.track(AccountEdit2Activity.this, Tracker.Category.ACTION, Tracker.Action.ACTION_DELETE, "ACCOUNT");

                                Intent resultIntent = new Intent();
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.no, null).show();
                break;
            // Items not handled here go to ActivityBase, and its answer is returned.
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
