/*
 * Shows one account, passed as the "SELECTED_ACCOUNT" extra, in a detail fragment chosen by
 * account type and tagged "content". The edit menu item opens AccountEditActivity for a result. If
 * the result returns an account, the title, icon and fragment are refreshed in place. If it
 * returns none, as after back or delete, this screen closes with RESULT_OK.
 */
package com.dalvenia.money;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.fragment.accountview.AbstractAccountFragment;
import com.dalvenia.money.fragment.accountview.AccountCreditFragment;
import com.dalvenia.money.fragment.accountview.AccountDebitFragment;
import com.dalvenia.money.fragment.accountview.AccountExpenseFragment;
import com.dalvenia.money.fragment.accountview.AccountFinancialAssetFragment;
import com.dalvenia.money.fragment.accountview.AccountIncomeCategoryFragment;
import com.dalvenia.money.utils.ui.ActivityUtils;

public class AccountViewActivity extends ActivityBase {

	/**
	 * Request code matched in onActivityResult to recognise the return from the edit screen.
	 */
	public static final int REQUESTCODE_ACCOUNT_EDIT = 1001;

	private static final String TAG_CONENT = "content";
	private Account account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.account = (Account) getIntent().getExtras().getSerializable("SELECTED_ACCOUNT");

		setTitle(account.getName());
		ActivityUtils.setupIcon(this, account);

		Fragment fragment = null;

		final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putSerializable("SELECTED_ACCOUNT", account);

		// Each account type maps to its own fragment; an unhandled type throws before any fragment
		// is committed.
		switch (account.getType()) {
		case CREDIT:
			fragment = new AccountCreditFragment();
			break;
		case DEBIT:
			fragment = new AccountDebitFragment();
			break;
		case EXPENSE:
			fragment = new AccountExpenseFragment();
			break;
		case FINANCIAL_ASSET:
			fragment = new AccountFinancialAssetFragment();
			break;
		case INCOME_CATEGORY:
			fragment = new AccountIncomeCategoryFragment();
			break;
		default:
			throw new IllegalArgumentException("no such implemented accountType: " + account.getType());
		}

		fragment.setArguments(bundle);
		fragmentTransaction.add(R.id.fragment_account_view_container, fragment, TAG_CONENT);
		// Commit only schedules the transaction, so the container from the layout set just below
		// exists by the time the fragment is attached.
		fragmentTransaction.commit();

		setContentView(R.layout.activity_account_view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_account_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

		case R.id.menu_account_view_edit:
			Intent intent = new Intent(this, AccountEditActivity.class);
			intent.putExtra("SELECTED_ACCOUNT", account);
			startActivityForResult(intent, REQUESTCODE_ACCOUNT_EDIT);
			break;

		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		/*
		 * update and redraw title, icon and fragment after account edit exits
		 */
		case REQUESTCODE_ACCOUNT_EDIT:
			// A result without an account, as the edit screen sends on back or delete, closes this
			// screen too.
			Account res = (Account) data.getSerializableExtra("SELECTED_ACCOUNT");
			if (res == null) {
				setResult(RESULT_OK);
				finish();
			} else {
				this.account = res;
				setTitle(account.getName());
				ActivityUtils.setupIcon(this, account);

				// The tag finds the fragment added in onCreate; only an AbstractAccountFragment is
				// given the new account and redrawn.
				Fragment f = getFragmentManager().findFragmentByTag(TAG_CONENT);
				if (f instanceof AbstractAccountFragment) {
					((AbstractAccountFragment) f).setAccount(account);
					((AbstractAccountFragment) f).fillAccountRelatedViews();
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
