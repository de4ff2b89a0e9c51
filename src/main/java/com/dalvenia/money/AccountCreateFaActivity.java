/*
 * Turns a transaction into a new financial-asset account and then saves the transaction pointing
 * at it. The transaction arrives as the "SELECTED_TRANSACTION" extra and seeds the account form.
 * On the create click the account row is inserted first, so its new id can become the
 * transaction's target before the transaction itself is inserted. The screen then reports
 * RESULT_OK and closes.
 */
package com.dalvenia.money;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.fragment.main.AccountEditFragment;
import com.dalvenia.money.provider.MoneyContentProvider;

import java.util.Date;

public class AccountCreateFaActivity extends ActivityBase {

	private static final String LOGTAG = AccountCreateFaActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_create_fa);

		final Transaction transaction = (Transaction) getIntent().getExtras().getSerializable("SELECTED_TRANSACTION");
		final AccountEditFragment accountEditFragment = (AccountEditFragment) getFragmentManager()
				.findFragmentById(R.id.account_create_fragment_account);
		accountEditFragment.disableEditValue();
		
		// The form starts from the transaction's source-currency value, its source currency and
		// its amount, with empty strings and the current time for the remaining fields.
		final Account account = new Account("", (float) transaction.getValueInSrcCurr(), transaction.getSrcCurrency(),
				"", new Date(), (float) transaction.getAmount());
		accountEditFragment.updateForm(account);
		findViewById(R.id.account_create_fa_create).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				Account createdAccount = accountEditFragment.updateValues(account);
				// A null result from the form leaves the screen open with nothing written.
				if (createdAccount != null) {
					createdAccount.setType(AccountType.FINANCIAL_ASSET);
					// The new asset always starts with a current value of zero, whatever the form
					// holds.
					createdAccount.setCurrentValue(0f);

					Uri createdAccountUri = getContentResolver().insert(MoneyContentProvider.URI_ACCOUNT,
							MoneyContentProvider.AccountBuilder.build(createdAccount));

					// The provider's insert URI ends in the new row id, which becomes the
					// transaction's target account; this is why the account insert must come
					// before the transaction insert.
					Long createdAccountId = ContentUris.parseId(createdAccountUri);
					transaction.setToId(createdAccountId.intValue());
					
					Log.i(LOGTAG, "transaction: " + transaction.toString());
					getContentResolver().insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(transaction));
					
					Toast.makeText(AccountCreateFaActivity.this, R.string.account_createfa_saved, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				}
			}

		});
	}
}
