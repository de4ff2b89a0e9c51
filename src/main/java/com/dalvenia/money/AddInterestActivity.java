/*
 * Records an interest amount on an account as a single incoming transaction. A template
 * transaction is handed to a transfer form fragment in interest mode: no source account, this
 * account as target, the current time and the account's currency on both sides. On save, the
 * form's values are brought back in line with the account and inserted through the content
 * provider, and the screen closes.
 */
package com.dalvenia.money;

import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.dalvenia.money.activitybase.FragmentActivityBase;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.fragment.transaction.TransactionTransferFragment;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.ui.ActivityUtils;

import java.util.Date;

public class AddInterestActivity extends FragmentActivityBase {

	private static final String LOGTAG = AddInterestActivity.class.getSimpleName();
	private Account account;
	private boolean interestMode = false;
	private TransactionTransferFragment transactionTransferFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		account = (Account) getIntent().getExtras().getSerializable("SELECTED_ACCOUNT");
		setTitle(account.getName());
		ActivityUtils.setupIcon(this, account);

		interestMode = getIntent().getExtras().getBoolean("TRANSACTION_CREDIT_INTEREST_MODE");

		setContentView(R.layout.activity_add_interest);

		final Transaction transaction = new Transaction();
		transaction.setFromId(null);
		transaction.setToId(account.getId());
		transaction.setTime(new Date());
		transaction.setSrcCurrency(account.getCurrency());
		transaction.setDstCurrency(account.getCurrency());

		// The fragment is built from the template only on first creation; after recreation the
		// restored instance is reused, so no second copy is added to the container.
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			transactionTransferFragment = new TransactionTransferFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("SELECTED_TRANSACTION", transaction);
			bundle.putBoolean("TRANSACTION_INTEREST_MODE", true);
			transactionTransferFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.fragment_add_interest_container, transactionTransferFragment);
			fragmentTransaction.commit();
		} else {
			// the fragment manager restores the fragment after recreation
			transactionTransferFragment = (TransactionTransferFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_add_interest_container);
		}

		View saveButton = findViewById(R.id.transaction_add_interest_save);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Transaction transaction = transactionTransferFragment.getValues();
				// null: the form showed its error and the screen stays open
				if (transaction == null) return;
				transactionTransferFragment.resetForm();
				// The form's amount is negated and reused for both value fields: an amount of 25
				// is stored as -25 in amount, valueInSrcCurr and valueInDstCurr.
				transaction.setAmount(-transaction.getAmount());
				// Target and currencies are set again, so the saved transaction always belongs to
				// this account in its own currency, whatever the form returned.
				transaction.setToId(account.getId());
				transaction.setSrcCurrency(account.getCurrency());
				transaction.setDstCurrency(account.getCurrency());
				transaction.setValueInSrcCurr(transaction.getAmount());
				transaction.setValueInDstCurr(transaction.getAmount());

				Log.i(LOGTAG, "interest is: " + transaction);

				ContentResolver cr = getContentResolver();
				cr.insert(MoneyContentProvider.URI_TRANSACTION,
						MoneyContentProvider.TransactionBuilder.build(transaction));

				finish();
			}
		});
	}
}
