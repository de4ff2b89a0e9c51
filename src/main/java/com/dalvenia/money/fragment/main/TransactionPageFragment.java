/*
 * Hosts a child transfer form in a money-tracking screen and turns its input into saved
 * transactions, with mode switches and follow-up dialogs around it. The save button reads the form
 * and picks one of three routes: a financial-asset hand-off, a direct save when the accounts'
 * currencies need no conversion, or an exchange dialog before saving. Saving runs in MyTask, which
 * inserts the transaction, loads the budget watches tied to the destination account and may then
 * show a budget dialog. The income/expense mode is kept in step across the radio group, the
 * floating button, the options menu and the child form. The details toggle is mirrored between a
 * shared preference, a toggle button and a menu title.
 */
package com.dalvenia.money.fragment.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalvenia.money.AccountCreateFaActivity;
import com.dalvenia.money.BudgetWatchEditActivity;
import com.dalvenia.money.BudgetWatchViewActivity;
import com.dalvenia.money.MainActivity;
import com.dalvenia.money.R;
import com.dalvenia.money.SettingsActivity;
import com.dalvenia.money.adapter.BudgetWatchArrayAdapter;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.dialog.ExchangeDialogProvider;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchSavingState;
import com.dalvenia.money.fragment.transaction.TransactionTransferFragment;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.AppState;
import com.dalvenia.money.utils.InstantWatchNotificationMode;
import com.dalvenia.money.utils.WatchSavingCalculator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransactionPageFragment extends Fragment {

	/**
	 * Tag under which the child TransactionTransferFragment is added and later looked up by every
	 * handler here.
	 */
	private static final String TAG_TRANSFER = "transaction_move";

	private static final String LOGTAG = TransactionPageFragment.class.getSimpleName();

	/**
	 * Default shared preferences, set in onCreateView; holds the details flag, the last used
	 * account ids and the budget dialog settings.
	 */
	private SharedPreferences sharedPrefs;

	/**
	 * Shown in MyTask.onPreExecute and dismissed in onPostExecute, so it is shared across the two
	 * threads' callbacks of one save.
	 */
	private ProgressDialog progressDialog;

	private RadioGroup modeRadio;
	private ToggleButton detailsButton;
	private Button saveButton;
	/**
	 * Set on each save click from the child form and read later by handleFinancialAsset and by
	 * MyTask.onPostExecute to decide on the budget dialog.
	 */
	private Account srcAccount, dstAccount;
	private Button btnSwitchNewMode;
	/**
	 * Blocks the details toggle listener until the delayed setup has run, so state changes made
	 * during setup do not flip the stored preference.
	 */
	private boolean allowDetailsListener = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		allowDetailsListener = false;
		View rootView = inflater.inflate(R.layout.fragment_transaction_page, container, false);

		saveButton = (Button) rootView.findViewById(R.id.transaction_save);
		modeRadio = (RadioGroup) rootView.findViewById(R.id.transfer_mode);
		detailsButton = (ToggleButton) rootView.findViewById(R.id.transfer_details);
		setupDetailsListener();
		btnSwitchNewMode = (Button) rootView.findViewById(R.id.transaction_switch);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Runs 500 ms after inflation; menu titles, the toggle state and the child fragment are
		// set up here rather than directly in onCreateView.
		rootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				Bundle args = new Bundle();
				boolean detailState = sharedPrefs.getBoolean("show transaction details", false);
				setupMenuButtons(detailState);

				// The child is added only on a fresh start; after recreation the fragment manager
				// restores it under the same tag, and adding again would stack a second form.
				if (savedInstanceState == null) {
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					TransactionTransferFragment fragment = new TransactionTransferFragment();

					args.putBoolean("TOGGLE_DETAILS_MODE", detailState);
					fragment.setArguments(args);

					transaction.replace(R.id.fragment_transaction_container, fragment, TAG_TRANSFER);
					transaction.commit();
				}
				// From here on, user taps on the details toggle reach toggleDetails.
				allowDetailsListener = true;
			}
		}, 500);

		// Registers a FAB handler so tapping the floating button switches between income and
		// expense mode, like the menu item.
		if( getActivity() instanceof MainActivity ) {
			MainActivity activity = (MainActivity)getActivity();
			activity.setFabFragmentEventHandler(1, new MainActivity.FabFragmentEventHandler() {
				@Override
				public void onFabClicked(ImageView fab) {
					toggleIncome();
				}
			});
		}

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a child form there is nothing to save, so the click is ignored.
				TransactionTransferFragment transferFragment = (TransactionTransferFragment) getFragmentManager()
						.findFragmentByTag(TAG_TRANSFER);
				if (transferFragment == null) {
					return;
				}

				Transaction transaction = transferFragment.getValues();

				srcAccount = transferFragment.getFromAccount();
				dstAccount = transferFragment.getToAccount();
				// Both ends of the transfer are required; the dialog asks the user to pick them
				// and the save stops.
				if (srcAccount == null || dstAccount == null) {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.transaction_edit_dialog_noaccount_title)
							.setIcon(R.drawable.ic_launcher)
							.setMessage(R.string.transaction_edit_dialog_noaccount_message)
							.setNegativeButton(R.string.ok, null)
							.show();
					return;
				}

				String selectedCurrency = transferFragment.getSelectedCurrency();
				Log.i(LOGTAG,"from:" + srcAccount + "\nto: " + dstAccount + "\ncurrency: "
						+ selectedCurrency);

				// A null result from getValues means the form data could not be turned into a
				// transaction, so nothing is saved.
				if (transaction == null) {
					return;
				}

				// A destination id of -1 does not name a stored account; the transaction is passed
				// to the asset-creation screen instead of being saved here.
				if (-1 == transaction.getToId()) {
					// asset selected
					handleFinancialAsset(transferFragment, transaction, selectedCurrency);
				} else {
					// The chosen source and destination ids are stored under last_from and last_to
					// before saving; a null id leaves the earlier stored value in place.
					SharedPreferences.Editor editor = sharedPrefs.edit();
					if (transaction.getFromId() != null) {
						editor.putInt("last_from", transaction.getFromId());
					}
					if (transaction.getToId() != null) {
						editor.putInt("last_to", transaction.getToId());
					}
					editor.commit();

					// save
					String defaultCurrency = sharedPrefs
							.getString("default_currency",
									getString(R.string.pref_default_currency));

					// Conditions group as (A and B) or C or D, since && binds tighter than ||. The
					// source must be in the default currency and the destination must share it or
					// have no currency. Example with default EUR: EUR to EUR saves directly; EUR
					// to a destination with an empty currency saves directly; EUR to USD, or USD
					// to USD, goes through doExchange.
					if (srcAccount.getCurrency().equals(defaultCurrency)
							&& srcAccount.getCurrency().equals(dstAccount.getCurrency())
							|| (dstAccount.getCurrency() == null && srcAccount.getCurrency()
									.equals(defaultCurrency))
							|| (dstAccount.getCurrency() != null && dstAccount.getCurrency().isEmpty() && srcAccount.getCurrency()
									.equals(defaultCurrency))) {
						// no currency exchange needed
						transaction.setSrcCurrency(srcAccount.getCurrency());
						// With no conversion both sides use the source currency and the same
						// value; an amount of 25 gives 25 in source and 25 in destination.
						transaction.setDstCurrency(srcAccount.getCurrency());
						transaction.setValueInSrcCurr(transaction.getAmount());
						transaction.setValueInDstCurr(transaction.getAmount());
						buildTransactionSavingProcess(transaction).execute();
					} else {
						// set amount in src/dst currencies according to exchange rate
						doExchange(transaction, srcAccount, dstAccount, selectedCurrency);
					}
				}

			}

			// Prepares a transaction for AccountCreateFaActivity. If the selected currency is
			// already the default one, the amount is copied to both sides; otherwise the exchange
			// dialog converts it first.
			private void handleFinancialAsset(TransactionTransferFragment transferFragment,
					Transaction transaction, String selectedCurrency) {
				if (selectedCurrency.equals(transferFragment.getDefaultCurrency())) {
					Intent intent = new Intent(getActivity(), AccountCreateFaActivity.class);
					transaction.setSrcCurrency(selectedCurrency);
					transaction.setDstCurrency(selectedCurrency);
					transaction.setValueInSrcCurr(transaction.getAmount());
					transaction.setValueInDstCurr(transaction.getAmount());
					intent.putExtra("SELECTED_TRANSACTION", transaction);
					getActivity().startActivity(intent);
				} else {
					// The target of the exchange is an unsaved Account built here with an empty
					// name and the default currency, so the dialog converts into the default
					// currency.
					new ExchangeDialogProvider().showDialog(getActivity(), srcAccount, new Account(
							"", 0f, transferFragment.getDefaultCurrency(), 0), selectedCurrency,
							transaction, new ExchangeDialogProvider.OnExchangeListener() {
								@Override
								public void onExchangeReady(Transaction transaction) {
									Intent intent = new Intent(getActivity(),
											AccountCreateFaActivity.class);
									// After the exchange the destination side is made equal to the
									// source side, so the new asset carries one currency and one
									// value.
									transaction.setDstCurrency(transaction.getSrcCurrency());
									transaction.setValueInDstCurr(transaction.getValueInSrcCurr());
									intent.putExtra("SELECTED_TRANSACTION",
											transaction);
									getActivity().startActivity(intent);
								}
							});
				}
			}

		});

		modeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				TransactionTransferFragment fragment = (TransactionTransferFragment) getFragmentManager()
						.findFragmentByTag(TAG_TRANSFER);
				if (fragment == null) {
					return;
				}
				// Any checked id other than the expense button is treated as income mode; both the
				// child form and MainActivity are switched together.
				if (checkedId == R.id.transfer_mode_expense) {
					fragment.toTransferMode();
					((MainActivity) getActivity()).toTransferExpenseMode();
				} else {
					fragment.toIncomeMode();
					((MainActivity) getActivity()).toTransferIncomeMode();
				}
			}
		});

		btnSwitchNewMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for confirmation before turning on the preview transfer screen, which only
				// takes effect after the app restarts.
				new AlertDialog.Builder(getActivity())
						.setIcon(R.drawable.ic_launcher)
						.setMessage(R.string.settings_restart_notification)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								Activity activity = getActivity();
								// The stored set is copied into a new HashSet because Android does
								// not allow changing the set returned by getStringSet. When
								// nothing is stored, the defaults from AppState are used.
								Set<String> flags = new HashSet<String>(
										PreferenceManager
												.getDefaultSharedPreferences(
														activity.getBaseContext())
												.getStringSet(
														"key_developer_features",
														new AppState(activity).getDefaultDeveloperPreviewFlags()));
								flags.add("key_preview_newtransfer");
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
										activity).edit();
								// Beta features are enabled together with the preview flag; the
								// edits are written with apply and then commit before the restart
								// is scheduled.
								editor.putBoolean("enable_beta_features", true);
								editor.putStringSet("key_developer_features", flags);
								editor.apply();
								editor.commit();
								Tracker.track(getActivity(), Tracker.Category.EXPERIMENT,
										Tracker.Action.EXPERIMENT_FEATURE_UP,
										"key_preview_newtransfer");
								SettingsActivity.restartAppDelayed(getActivity());
							}
						}).show();
			}
		});

		return rootView;
	}

	/**
	 * The listener reacts only after allowDetailsListener is true; setupMenuButtons removes it and
	 * sets it again around its own change.
	 */
	private void setupDetailsListener() {
		detailsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if(allowDetailsListener) toggleDetails();
			}
		});
	}

	/**
	 * Opens the exchange dialog for the chosen currency; the save task starts only when the dialog
	 * reports the converted transaction, so cancelling it saves nothing.
	 */
	protected void doExchange(Transaction transaction, Account from, Account to, String selectedCurrency) {
		new ExchangeDialogProvider().showDialog(getActivity(), from, to, selectedCurrency,
				transaction, new ExchangeDialogProvider.OnExchangeListener() {

					@Override
					public void onExchangeReady(Transaction transaction) {
						buildTransactionSavingProcess(transaction).execute();
					}
				});
	}

	/**
	 * A new task is built for each save because an AsyncTask can run only once.
	 */
	private AsyncTask<Void, Void, Void> buildTransactionSavingProcess(Transaction transaction) {
		return new MyTask(getActivity(), transaction);
	}

	@SuppressLint("InflateParams")
	private void showWatchNotificationDialog(final Activity context, final Transaction transaction,
			List<Watch> relatedWatches) {
		// When on, an empty watch list leads to an offer to create a budget for the destination
		// account instead of the report.
		boolean offerCreateBudget = sharedPrefs.getBoolean("offer_create_budget", true);

		// With offering turned off, an empty list falls to the report branch; there only ALWAYS
		// shows a dialog, and its list is empty.
		if (relatedWatches.size() == 0 && offerCreateBudget) {
			// dialog if no budgets assigned
			View view = context.getLayoutInflater().inflate(R.layout.dialog_transactionwatches_empty, null);

			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.transaction_watches_title_create).setView(view)
					.setCancelable(false).setNeutralButton(R.string.close, null)
					.setPositiveButton(R.string.transaction_watches_create,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(context,
											BudgetWatchEditActivity.class);
									intent.putExtra("ARG_TARGET_ACCOUNT",
											transaction.getToId());
									context.startActivity(intent);
									dialog.dismiss();
								}
							}).create();

			// The button inside the layout does the same as the positive button, opening the
			// budget editor for the transaction's destination account and closing the dialog.
			view.findViewById(R.id.dialog_transactionwatches_empty_button).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, BudgetWatchEditActivity.class);
							intent.putExtra("ARG_TARGET_ACCOUNT",
									transaction.getToId());
							context.startActivity(intent);
							dialog.dismiss();
						}
					});

			dialog.show();
		} else {

			// budget report notification mode
			int modeNr = Integer.parseInt(sharedPrefs.getString("show_budget_report_detailed", ""
					+ InstantWatchNotificationMode.ALWAYS.getValue()));

			boolean showBudget;
			InstantWatchNotificationMode mode = InstantWatchNotificationMode.create(modeNr);

			switch (mode) {
			case NEVER:
				showBudget = false;
				break;
			case ALWAYS:
				showBudget = true;
				break;
			// Shows the report if at least one related watch is overspent or extra-overspent at
			// the current time; the loop stops at the first match.
			case ON_WARNING:
				showBudget = false;
				for (Watch watch : relatedWatches) {
					WatchSavingState saveState = WatchSavingCalculator.calculateSaveState(
							getActivity(), watch, System.currentTimeMillis());
					if (saveState.equals(WatchSavingState.ON_OVERSPEND)
							|| saveState.equals(WatchSavingState.ON_EXTRA_OVERSPEND)) {
						showBudget = true;
						break;
					}
				}
				break;
			// Stricter than ON_WARNING: only an extra-overspent watch triggers the report.
			case ON_CRITICAL:
				showBudget = false;
				for (Watch watch : relatedWatches) {
					WatchSavingState saveState = WatchSavingCalculator.calculateSaveState(
							getActivity(), watch, System.currentTimeMillis());

					if (saveState.equals(WatchSavingState.ON_EXTRA_OVERSPEND)) {
						showBudget = true;
						break;
					}
				}
				break;
			default:
				throw new IllegalArgumentException("No such mode: " + mode);
			}

			if (showBudget) {
				View view = context.getLayoutInflater().inflate(R.layout.dialog_transactionwatches, null);
				ListView transactionsList = (ListView) view
						.findViewById(R.id.dialog_transactionwatches_list);
				// The adapter gets the transaction as well as the watches, which it uses to render
				// each budget row.
				final BudgetWatchArrayAdapter adapter = new BudgetWatchArrayAdapter(context,
						R.layout.listitem_budgetwatch, R.id.budgetwatch_listitem_name, transaction);
				adapter.addAll(relatedWatches);

				transactionsList.setAdapter(adapter);

				final AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.transaction_watches_title_related)
						.setView(view)
						.setCancelable(false)
						.setPositiveButton(R.string.close, null)
						.setNeutralButton(R.string.menu_settings, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(getActivity(), SettingsActivity.class);
								intent.putExtra("ARG_CLICK_PREFERENCE",
										"show_budget_report_detailed");
								getActivity().startActivity(intent);
							}
						}).create();

				// Once shown, the dialog window background is set to plain white.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						int colorHighlight   = Color.WHITE;
						int colorPrimary	 = context.getResources().getColor(R.color.colorPrimary);
						Window view =  ((AlertDialog) dialog).getWindow();
						view.setBackgroundDrawable(new ColorDrawable(colorHighlight));
					}
				});

				// Tapping a watch opens its detail screen and closes the report dialog.
				transactionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Watch elem = adapter.getItem(position);

						Activity context = getActivity();

						Intent intent = new Intent(context, BudgetWatchViewActivity.class);
						intent.putExtra("SELECTED_BUDGETWATCH", elem);
						context.startActivity(intent);
						dialog.dismiss();
					}
				});

				dialog.show();
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;

		switch (item.getItemId()) {
		// Switches mode and, inside MainActivity, animates the floating button to its next state
		// so it matches the new mode.
		case R.id.menu_main_transfer: {
			toggleIncome();
			//animate fab
			if( getActivity() instanceof MainActivity ) {
				MainActivity activity = (MainActivity) getActivity();
				activity.getFabHandler().animateNextFab();
			}
			break;
		}
		case R.id.menu_main_details: {
			toggleDetails();

			break;
		}

		default:
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}

	/**
	 * Keeps the radio group, the child form and MainActivity on the same mode; does nothing while
	 * no child form exists.
	 */
	public void toggleIncome() {
		// Change mode
		TransactionTransferFragment fragment = (TransactionTransferFragment) getFragmentManager()
				.findFragmentByTag(TAG_TRANSFER);
		if (fragment == null) {
			return;
		}

		// The radio shows the mode being entered (the ids were swapped, so it showed the old one).
		if (fragment.isIncomeMode()) {
			modeRadio.check(R.id.transfer_mode_expense);
			fragment.toTransferMode();
			((MainActivity) getActivity()).toTransferExpenseMode();
		} else {
			modeRadio.check(R.id.transfer_mode_income);
			fragment.toIncomeMode();
			((MainActivity) getActivity()).toTransferIncomeMode();
		}
	}

	/**
	 * Flips the stored details flag and passes the change to the menu, the toggle button and the
	 * child form, in that order.
	 */
	public void toggleDetails() {
		boolean detailState = sharedPrefs.getBoolean("show transaction details", false);

		if (!detailState)
			detailState = true;
		else
			detailState = false;

		setupMenuButtons(detailState);

		// commit writes synchronously, so the value read back and logged on the next lines is the
		// new one.
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("show transaction details", detailState);
		editor.commit();
		boolean savedValue = sharedPrefs.getBoolean("show transaction details", false);
		Log.i(LOGTAG, "savedValue: " + savedValue);

		TransactionTransferFragment fragment = (TransactionTransferFragment) getFragmentManager()
				.findFragmentByTag(TAG_TRANSFER);

		// The preference is already updated when the child toggles, so a child created later also
		// starts in the new state.
		if (fragment != null) {
			fragment.toggleDetails();
		}
	}

	/**
	 * The toggle shows checked for simple mode and unchecked for details mode. Its listener is
	 * removed during setChecked so this change does not call toggleDetails and flip the preference
	 * a second time.
	 */
	private void setupMenuButtons(boolean detailState) {
		detailsButton.setOnCheckedChangeListener(null);
		detailsButton.setChecked(!detailState);
		setupDetailsListener();
		// Requires the host to be MainActivity with its menu already created; the title names the
		// mode the item switches to.
		MenuItem menuItem = ((MainActivity)getActivity()).getMenu().findItem(R.id.menu_main_details);
		if (detailState) {
			menuItem.setTitle(R.string.menu_transfer_simple);
		} else {
			menuItem.setTitle(R.string.menu_transfer_details);
		}
	}

	/**
	 * Returns null when the child form has not been added yet.
	 */
	public TransactionTransferFragment getTransferFragment() {
		return (TransactionTransferFragment) getFragmentManager()
				.findFragmentByTag(TAG_TRANSFER);
	}

	public Button getSaveButton() {
		return saveButton;
	}

	/**
	 * Saves one transaction off the main thread. onPreExecute shows progress, doInBackground
	 * writes and loads watches, and onPostExecute resets the form and reports the result.
	 */
	class MyTask extends AsyncTask<Void, Void, Void> {

		private Activity context;
		/**
		 * Filled in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * writes visible to the post-execute step.
		 */
		private List<Watch> relatedWatches;
		private Transaction transaction;

		public MyTask(Activity context, Transaction transaction) {
			this.context = context;
			this.transaction = transaction;
		}

		@Override
		protected void onPreExecute() {
			// Hide keyboard
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					getActivity().getWindow().getDecorView().getWindowToken(), 0);

			// The dialog is indeterminate with an empty title; the field lets onPostExecute
			// dismiss it.
			progressDialog = ProgressDialog.show(context, "", getText(R.string.saving), true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.i(LOGTAG, "Saving transaction: " + transaction);

			// save the transaction
			ContentResolver cr = context.getContentResolver();
			// The row is inserted before the watches are read, so the watches loaded next come
			// from data that already includes this transaction.
			cr.insert(MoneyContentProvider.URI_TRANSACTION,
					MoneyContentProvider.TransactionBuilder.build(transaction));

			// load watches related to account
			relatedWatches = new ArrayList<Watch>();

			// Loads the watches tied to the destination account id, ordered by the wbase column.
			Cursor cursor = cr.query(
					ContentUris
							.withAppendedId(Db.URI_ACCOUNT_RELATED_WATCHES, transaction.getToId()),
					null, null, null, "wbase");
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// adds nothing and the list stays empty.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Watch tempWatch = MoneyContentProvider.WatchBuilder.build(cursor);
				relatedWatches.add(tempWatch);
				cursor.moveToNext();
			}
			cursor.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			TransactionTransferFragment transferFragment = (TransactionTransferFragment) getFragmentManager()
					.findFragmentByTag(TAG_TRANSFER);
			// The child form is cleared only after the insert, so a failed save does not reach
			// this point.
			transferFragment.resetForm();
			Toast.makeText(getActivity(), R.string.transaction_move_saved, Toast.LENGTH_SHORT)
					.show();
			progressDialog.dismiss();
			Tracker.track(getActivity(), Tracker.Category.ACTION, Tracker.Action.ACTION_INSERT,
					"TRANSACTION");

			// MainActivity is told a transaction was saved; other hosts get no such call.
			Activity activity = getActivity();
			if(activity instanceof MainActivity) {
				((MainActivity)activity).transactionPerformed();
			}

			// The budget dialog is offered only for transfers into an expense account, using the
			// destination chosen at the time of the save click.
			if (dstAccount.getType().equals(AccountType.EXPENSE)) {
				showWatchNotificationDialog(context, transaction, relatedWatches);

			}

			// After each save the button for switching to the preview transfer screen is made
			// visible.
			btnSwitchNewMode.setVisibility(View.VISIBLE);
		}
	}

}
