/*
 * Creates, edits or soft-deletes one account through a shared edit form. Without a
 * "SELECTED_ACCOUNT" extra the screen is in insert mode and only the insert button shows; with
 * one, the form is prefilled and only the update button shows. Both buttons read the form and then
 * either write to the content provider and return the account, or, when "DISABLE_SAVE_AND_RETURN"
 * came with an account, skip the write and hand the edited account back with "RETURN_POSITION".
 * Every exit sets RESULT_OK, so AccountViewActivity tells outcomes apart by whether the result
 * carries an account.
 */
package com.dalvenia.money;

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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.fragment.main.AccountEditFragment;
import com.dalvenia.money.provider.MoneyContentProvider;

public class AccountEditActivity extends ActivityBase {

	private static final String LOGTAG = AccountEditActivity.class.getSimpleName();

	private AccountEditFragment accountEditFragment;

	private Account selectedAccount;

	/**
	 * Set only when an account was passed in; while set, neither button writes to the provider.
	 */
	private boolean disableSaveMode = false;

	/**
	 * Echoed back to the caller in return-only mode; stays 0 otherwise.
	 */
	private int returnPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_edit);

		final Button insertButton = (Button) findViewById(R.id.account_edit_insert);
		final Button updateButton = (Button) findViewById(R.id.account_edit_update);
		selectedAccount = null;

		accountEditFragment = (AccountEditFragment) getFragmentManager().findFragmentById(R.id.fragment_account_edit);
		// Insert mode: the insert button starts disabled and the fragment receives it.
		if (getIntent().getExtras() == null || getIntent().getExtras().get("SELECTED_ACCOUNT") == null) {
			insertButton.setEnabled(false);
			accountEditFragment.setInsertButton(insertButton);
			updateButton.setVisibility(View.GONE);
		} else {
			selectedAccount = (Account) getIntent().getExtras().get("SELECTED_ACCOUNT");
			accountEditFragment.updateForm(selectedAccount);
			accountEditFragment.setInsertButton(insertButton);
			insertButton.setVisibility(View.GONE);
		}

		disableSaveMode = false;
		returnPosition = 0;
		// The return-only flags are read only alongside an account, so an insert-mode launch
		// always writes to the provider once the form yields an account.
		if (getIntent().getExtras() != null && getIntent().getExtras().get("SELECTED_ACCOUNT") != null) {
			disableSaveMode = getIntent().getExtras().getBoolean("DISABLE_SAVE_AND_RETURN");
			returnPosition = getIntent().getExtras().getInt("RETURN_POSITION");
		}

		insertButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				accountEditFragment = (AccountEditFragment) getFragmentManager().findFragmentById(
						R.id.fragment_account_edit);
				// The form fills a fresh Account; a null result leaves the screen open with
				// nothing saved.
				Account account = accountEditFragment.updateValues(new Account());
				if (account != null) {
					Log.i(LOGTAG, account.toString());

					if (disableSaveMode) {
						Intent resultIntent = new Intent();
						resultIntent.putExtra("SELECTED_ACCOUNT", account);
						resultIntent.putExtra("RETURN_POSITION", returnPosition);
						setResult(RESULT_OK, resultIntent);
						finish();
					} else {
						ContentResolver cr = getContentResolver();
						Uri result = cr.insert(MoneyContentProvider.URI_ACCOUNT,
								MoneyContentProvider.AccountBuilder.build(account));

						// The new row id is parsed from the returned URI so the account handed
						// back to the caller carries it.
						long id = ContentUris.parseId(result);
						account.setId((int) id);
						Toast.makeText(getApplicationContext(), R.string.account_edit_saved, Toast.LENGTH_SHORT).show();
						Tracker.track(AccountEditActivity.this, Tracker.Category.ACTION, Tracker.Action.ACTION_INSERT,
								"ACCOUNT");

						Intent resultIntent = new Intent();
						setResult(RESULT_OK, resultIntent);
						resultIntent.putExtra("SELECTED_ACCOUNT", account);
						finish();
					}
				}
			}
		});

		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				accountEditFragment = (AccountEditFragment) getFragmentManager().findFragmentById(
						R.id.fragment_account_edit);
				Account account = accountEditFragment.updateValues(new Account());
				if (account != null) {
					// The form builds a new Account, so the original id is copied onto it and the
					// returned account still identifies the same row.
					account.setId(selectedAccount.getId());

					if (disableSaveMode) {
						Intent resultIntent = new Intent();
						resultIntent.putExtra("SELECTED_ACCOUNT", account);
						resultIntent.putExtra("RETURN_POSITION", returnPosition);
						setResult(RESULT_OK, resultIntent);
						finish();
					} else {
						Log.i(LOGTAG, account.toString());

						int accountId = selectedAccount.getId();
						ContentResolver cr = getContentResolver();
						// The row is addressed by appending its id to the account URI, so no
						// selection arguments are passed.
						Uri uri = ContentUris.withAppendedId(MoneyContentProvider.URI_ACCOUNT, accountId);
						cr.update(uri, MoneyContentProvider.AccountBuilder.build(account), null, null);
						Toast.makeText(getApplicationContext(), R.string.account_edit_updated, Toast.LENGTH_SHORT)
								.show();

						Tracker.track(AccountEditActivity.this, Tracker.Category.ACTION, Tracker.Action.ACTION_UPDATE,
								"ACCOUNT");

						Intent resultIntent = new Intent();
						resultIntent.putExtra("SELECTED_ACCOUNT", account);
						setResult(RESULT_OK, resultIntent);
						finish();
					}
				}
			}
		});
	}

	/**
	 * Back always leaves with RESULT_OK and an intent carrying no account, which
	 * AccountViewActivity treats as a signal to close as well.
	 */
	@Override
	public void onBackPressed() {
		Log.i(LOGTAG, "onBackPressed");

		Intent resultIntent = new Intent();
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_account_edit, menu);
		// Delete is hidden in insert mode and in return-only mode, the two cases where this screen
		// has no stored row to write.
		if (selectedAccount == null || disableSaveMode) {
			menu.findItem(R.id.account_menu_delete).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		final Intent resultIntent = new Intent();

		switch (item.getItemId()) {
		case android.R.id.home:
			Log.i(LOGTAG, "back pressed");

			NavUtils.navigateUpFromSameTask(this);
			setResult(RESULT_OK, resultIntent);
			break;

		case R.id.account_menu_delete:
			new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(R.string.label_delete)
					.setMessage(R.string.account_edit_delete_confirm)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							Uri uri = ContentUris.withAppendedId(MoneyContentProvider.URI_ACCOUNT,
									selectedAccount.getId());
							// Deletion rewrites the account's full values with _deleted set to 1
							// through update, rather than removing the row with delete.
							ContentValues cv = MoneyContentProvider.AccountBuilder.build(selectedAccount);
							cv.put("_deleted", Integer.valueOf(1));
							ContentResolver cr = getContentResolver();
							cr.update(uri, cv, null, null);

							Toast.makeText(getApplicationContext(), R.string.account_edit_deleted, Toast.LENGTH_SHORT)
									.show();

							Tracker.track(AccountEditActivity.this, Tracker.Category.ACTION, Tracker.Action.ACTION_DELETE,
									"ACCOUNT");

							// The result carries no account, so the viewing screen closes after a
							// delete.
							Intent resultIntent = new Intent();
							setResult(RESULT_OK, resultIntent);
							finish();
						}
					}).setNegativeButton(R.string.no, null).show();

			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;

	}
}
