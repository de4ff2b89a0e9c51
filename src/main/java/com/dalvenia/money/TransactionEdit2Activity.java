/*
 * Edits or deletes one transaction that the caller passes as a serialized "SELECTED_TRANSACTION"
 * intent extra. onCreate reads it, hands it to a TransactionPage2Fragment in the edit container
 * and finds the save button, which getBtnSave exposes. The delete menu item asks for confirmation
 * and removes the row through MoneyContentProvider's safe-remove URI. It then returns RESULT_OK,
 * passing back the caller's scroll position.
 */
package com.dalvenia.money;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dalvenia.money.activitybase.FragmentActivityBase;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.fragment.main.TransactionPage2Fragment;
import com.dalvenia.money.provider.MoneyContentProvider;

/**
 * An activity for editing or deleting a single transaction.
 */
public class TransactionEdit2Activity extends FragmentActivityBase {
    private static final String LOGTAG = "TEA2";
	private FloatingActionButton btnSave;
	/**
	 * Read from the intent in onCreate. It serves both as the fragment argument and as the source
	 * of the values sent on delete.
	 */
	private Transaction selectedTransaction;
    private TransactionPage2Fragment transactionTransferFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
Log.i(LOGTAG, "hit2");

		selectedTransaction = (Transaction)getIntent().getExtras().getSerializable("SELECTED_TRANSACTION");
Log.i(LOGTAG, selectedTransaction.toString());

		setContentView(R.layout.activity_transaction_edit2);

		// savedInstanceState is non-null when there is fragment state saved from previous configurations of this activity
		// savedInstanceState is null when there is no fragment state
		if (savedInstanceState == null) {
			// The fragment is added only on a fresh start; after recreation the fragment manager
			// restores the old one, and adding another would stack two.
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			transactionTransferFragment = new TransactionPage2Fragment();

			Bundle args = new Bundle();
			args.putSerializable("SELECTED_TRANSACTION", selectedTransaction);

			// Pass the selected transaction to the fragment
			transactionTransferFragment.setArguments(args);
			// Add the fragment to the edit container
			ft.add(R.id.fragment_transaction_edit_container, transactionTransferFragment);
			ft.commit();
		}

        btnSave = (FloatingActionButton)findViewById(R.id.transaction_edit2_save);
	}

	/**
	 * Hands out the save button found in onCreate; it is null until onCreate has run.
	 */
	public FloatingActionButton getBtnSave() {
		return btnSave;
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
			case R.id.menu_transaction_delete:
				new AlertDialog.Builder(TransactionEdit2Activity.this)
						.setTitle(R.string.label_delete)
						.setIcon(R.drawable.ic_launcher).setMessage(R.string.transaction_edit_delete_confirm)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The row is removed before the result is built, and finish closes
								// the screen after the result is set.
								deleteTransaction();
								Toast.makeText(TransactionEdit2Activity.this, R.string.transaction_edit_deleted, Toast.LENGTH_SHORT).show();
								Intent result = new Intent();

								int lastPosition = Integer.valueOf(TransactionEdit2Activity.this.getIntent().getExtras().getInt("ARG_LAST_SCROLL_POSITION", -1));
								int lastPositionPx = Integer.valueOf(TransactionEdit2Activity.this.getIntent().getExtras().getInt("ARG_LAST_SCROLL_POSITION_PX", -1));
								// The scroll extras are passed back only when the caller sent
								// ARG_LAST_SCROLL_POSITION; the pixel offset is copied with it,
								// even if it is -1.
								if (-1 != lastPosition) {
									result.putExtra("ARG_LAST_SCROLL_POSITION", lastPosition);
									result.putExtra("ARG_LAST_SCROLL_POSITION_PX", lastPositionPx);
								}
								setResult(RESULT_OK, result);

								finish();
							}
						})
						.setNegativeButton(R.string.no, null)
						.show();
				break;
		}
		// After the switch the base class result is returned, even for the delete item.
		return super.onOptionsItemSelected(item);
	}

	private void deleteTransaction() {
		ContentValues cv = MoneyContentProvider.TransactionBuilder.build(selectedTransaction);
		// restore null
		if (null == selectedTransaction.getFromId()) cv.put("fromid", 0);
		cv.put("_id", selectedTransaction.getId());

		ContentResolver cr = getContentResolver();
		// Removal is an update on the safe-remove URI rather than a delete call; the provider
		// decides what that update does.
		cr.update(MoneyContentProvider.URI_TRANSACTION_SAFE_REMOVE, cv, null, null);
	}

}
