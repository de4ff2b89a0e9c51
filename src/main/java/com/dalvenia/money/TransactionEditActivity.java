/*
 * Edits or deletes one stored transaction, which arrives in the launching intent under
 * SELECTED_TRANSACTION. onCreate hands that transaction to a TransactionTransferFragment, which
 * holds the input widgets, and the save button reads the chosen accounts and new values back from
 * it. A save goes ahead only when neither the source nor the destination currency differs from the
 * original. The old row is then removed through the provider's safe-remove URI, a new row is
 * inserted, and the caller gets RESULT_OK with any scroll position it sent. The menu's delete
 * entry removes the row after a confirmation dialog.
 */
package com.dalvenia.money;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dalvenia.money.activitybase.FragmentActivityBase;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.fragment.transaction.TransactionTransferFragment;
import com.dalvenia.money.provider.MoneyContentProvider;

public class TransactionEditActivity extends FragmentActivityBase {

	private static final String LOGTAG = TransactionEditActivity.class
	       	.getSimpleName();

	/**
	 * Set in onCreate, either by creating the fragment or, after recreation, by finding it in the
	 * container, so the click handler reads from the fragment actually shown.
	 */
	private TransactionTransferFragment transactionTransferFragment;
	/**
	 * The transaction as it was loaded; both replacement and deletion act on its id and stored
	 * values.
	 */
	private Transaction selectedTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.selectedTransaction = 
			 (Transaction) getIntent().getExtras().getSerializable("SELECTED_TRANSACTION");

		setContentView(R.layout.activity_transaction_edit);

		// initialize fragment
		if (savedInstanceState == null) {

			// Only a first creation adds the fragment. After recreation the fragment manager
			// restores it, and adding it again would put a second copy in the container.
			FragmentTransaction transaction = getSupportFragmentManager()
			       	.beginTransaction();

			this.transactionTransferFragment = new TransactionTransferFragment();

			// The fragment gets the transaction through its arguments, so the transaction is
			// restored together with the fragment.
			Bundle bundle = new Bundle();
			bundle.putSerializable("SELECTED_TRANSACTION", selectedTransaction);
			transactionTransferFragment.setArguments(bundle);

			transaction.add(R.id.fragment_transaction_edit_container, this.transactionTransferFragment);

			// commit the transactions
			transaction.commit();
		} else {
			this.transactionTransferFragment = (TransactionTransferFragment) getSupportFragmentManager()
			       	.findFragmentById(R.id.fragment_transaction_edit_container);
		}
		findViewById(R.id.transaction_editor_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored currencies are the baseline that an edit may not change.
				String originalFromCurrency = selectedTransaction.getSrcCurrency();
				String originalToCurrency = selectedTransaction.getDstCurrency();
				Account fromAccount = transactionTransferFragment.getFromAccount();
				Account toAccount = transactionTransferFragment.getToAccount();
				Transaction newTransaction = transactionTransferFragment.getValues();
				// Refused values (getValues has shown the error) leave the original in place; it was
				// deleted before this was checked.
				if (newTransaction == null || toAccount == null)
					return;
				String fromCurrency;
				String toCurrency = toAccount.getCurrency();

				// A transaction with source id 0 and no source account picked keeps its stored
				// source currency, so it passes the source check. Otherwise the chosen account's
				// currency is used.
				if (selectedTransaction.getFromId() == 0 && transactionTransferFragment.getFromAccount() == null) {
					fromCurrency = originalFromCurrency;
				} else {
					fromCurrency = fromAccount.getCurrency();
				}

				// An account with an empty currency falls back to the default_currency preference,
				// or to the original destination currency when that preference is unset. With no
				// preference, the original is kept and the destination check passes.
				if (toCurrency.isEmpty()) {
					toCurrency = PreferenceManager.getDefaultSharedPreferences(TransactionEditActivity.this).getString("default_currency", originalToCurrency);
				}

				boolean transactionChangeAllowed = checkTransactionChange(originalFromCurrency, originalToCurrency, fromCurrency, toCurrency);

				if (transactionChangeAllowed) {
					// Removal happens only after the check has succeeded; a refused edit returns
					// without touching the stored row.
					deleteTransaction();
					newTransaction.setSrcCurrency(fromCurrency);
					newTransaction.setDstCurrency(toCurrency);
					// Both converted values are scaled by the change in amount, which keeps the
					// original exchange rates. For example, amount 50 becoming 100 gives ratio 2,
					// so values 50 and 45 become 100 and 90.
					double ratio = newTransaction.getAmount() / selectedTransaction.getAmount();
					newTransaction.setValueInSrcCurr(selectedTransaction.getValueInSrcCurr() * ratio);
					newTransaction.setValueInDstCurr(selectedTransaction.getValueInDstCurr() * ratio);
					ContentResolver cr = getContentResolver();
					cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(newTransaction));
					Toast.makeText(TransactionEditActivity.this,
							R.string.transaction_toast_replaced,
							Toast.LENGTH_SHORT).show();

					// Pass the last scroll position back to the caller.
					Intent result = new Intent();
					// The scroll position is forwarded only when the caller sent one, since the -1
					// default marks it absent. The pixel offset travels with it.
					int lastPosition = Integer.valueOf(getIntent().getExtras().getInt("ARG_LAST_SCROLL_POSITION", -1));
					int lastPositionPx = Integer.valueOf(getIntent().getExtras().getInt("ARG_LAST_SCROLL_POSITION_PX", -1));
					if (-1 != lastPosition) {
						result.putExtra("ARG_LAST_SCROLL_POSITION", lastPosition);
						result.putExtra("ARG_LAST_SCROLL_POSITION_PX", lastPositionPx);
					}
					setResult(RESULT_OK, result);
					finish();
				}
			}
		});
	}

	/**
	 * Shows a dialog with a single OK button; checkTransactionChange uses it to explain a refused
	 * currency change.
	 */
	protected void showErrorDialog(String dialogText) {
		new AlertDialog.Builder(TransactionEditActivity.this)
				.setTitle("Action is not supported")
				.setMessage(dialogText)
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/**
	 * Queries the account row by appending the id to the account URI, then reads currency from the
	 * first row, expecting that account to exist.
	 */
	private String loadCurrency(Integer accountId) {
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(
				ContentUris.withAppendedId(MoneyContentProvider.URI_ACCOUNT, accountId.intValue()),
				new String[] { "currency" }, null, null, null
		);
		cursor.moveToFirst();
		String result = cursor.getString(cursor
				.getColumnIndex("currency"));
		cursor.close();
		return result;
	}

	private boolean checkTransactionChange(String originalFromCurrency,
			String originalToCurrency, String fromCurrency, String toCurrency) {

		boolean result = true;

		// The source check runs only when both source currencies are known. When it fails, the
		// destination is not compared, so each attempt produces at most one dialog and one
		// tracking event.
		if ((originalFromCurrency != null&& fromCurrency != null) && !originalFromCurrency.equals(fromCurrency)) {
			result = false;
			showErrorDialog(String.format(
					"Source account currency is different than the original. Currently "
							+ "changing the account currency is not supported (%s to %s). Please choose another account. We are working on this feature.",
					originalFromCurrency, fromCurrency));
			// Each refusal is also sent to analytics with the pair of currencies involved.
			Tracker.track(this, Tracker.Category.UNSUPPORTED, Tracker.Action.UNSUPPORTED_FEATURE, String.format("Source account change from %s to %s", originalFromCurrency, fromCurrency));
		} else
			if (!originalToCurrency.equals(toCurrency)) {
				// Unlike the source branch, this comparison requires originalToCurrency to be
				// non-null.
				result = false;
				showErrorDialog(String.format(
						"Destination account currency is different than original. Currently "
								+ "changing the account currency is not supported (%s to %s). Please choose another account. We are working on this feature.",
						originalToCurrency, toCurrency));
				Tracker.track(this, Tracker.Category.UNSUPPORTED, Tracker.Action.UNSUPPORTED_FEATURE, String.format("Destination account change from %s to %s", originalToCurrency, toCurrency));
			}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_transaction_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// Deletion waits for the Yes button; No only closes the dialog and leaves the activity
			// open.
			case R.id.menu_transaction_delete: {
				new AlertDialog.Builder(TransactionEditActivity.this)
						.setTitle(R.string.label_delete)
						.setIcon(R.drawable.ic_launcher)
						.setMessage(R.string.transaction_edit_delete_confirm)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteTransaction();
								Toast.makeText(TransactionEditActivity.this,
										R.string.transaction_edit_deleted,
										Toast.LENGTH_SHORT).show();
								TransactionEditActivity.this.finish();
							}
						}).setNegativeButton(R.string.no, null).show();
				break;
			}
		}
		// Every item, the delete entry included, is also passed on to the base class.
		return super.onOptionsItemSelected(item);
	}

	private void deleteTransaction() {
		// Removal is an update on the safe-remove URI rather than a delete. It carries all the
		// transaction's values plus its _id, which identifies the row to the provider.
		ContentValues cv = MoneyContentProvider.TransactionBuilder.build(this.selectedTransaction);
		cv.put("_id", selectedTransaction.getId());
		ContentResolver cr = getContentResolver();
		cr.update(MoneyContentProvider.URI_TRANSACTION_SAFE_REMOVE, cv, null, null);
	}

}
