/*
 * Builds a single-pane settings screen from R.xml.settings_general and wires each entry to the
 * default shared preferences. onPostCreate runs the setup: summaries are filled from stored
 * values, and change listeners validate input, confirm through dialogs or restart the app. The
 * first-day-of-month and default-currency listeners return false and let a dialog callback store
 * the value later. onCreate builds the indexing client, and onStart and onStop open and close a
 * view action on it. restartApp and restartAppDelayed are static so other activities can restart
 * the app the same way.
 */
package com.dalvenia.money;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.dalvenia.lib.utils.EulaDialogProvider;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.activity.install2.Install2Activity;
import com.dalvenia.money.activitybase.PreferenceActivityBase;
import com.dalvenia.money.dialog.ChangeDefaultCurrencyDialogProvider;
import com.dalvenia.money.dialog.ChangeFirstDayOfMonthDialogProvider;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SettingsActivity extends PreferenceActivityBase {
	/**
	 * Intent extra key whose string value names a preference key; when it is present, the end of
	 * the setup opens that preference and scrolls the list to it.
	 */
	public static final String ARG_CLICK_PREFERENCE = "ARG_CLICK_PREFERENCE";
	/**
	 * Counts clicks on the about entry; it is reset in onCreate, and only the seventh click opens
	 * DebugActivity.
	 */
	private int accessCount = 0;
	/**
	 * Built in onCreate and connected in onStart; onStop disconnects it after the view action is
	 * ended.
	 */
	private GoogleApiClient client;
	// True, because there are no headers for the two-pane layout, so extra-large screens
	// also use the single-pane settings screen.
	private static final boolean ALWAYS_SIMPLE_PREFS = true;
	private static final String LOGTAG = SettingsActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accessCount = 0;
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// Up navigation goes to the parent activity within the same task instead of
				// popping the back stack.
				NavUtils.navigateUpFromSameTask(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		setupSimplePreferencesScreen();
	}

	/**
	 * Shows the simplified settings UI if the device configuration dictates
	 * that a simplified, single-pane UI should be shown.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// ALWAYS_SIMPLE_PREFS is true, so isSimplePreferences always yields true and this return
		// is never taken.
		if (!isSimplePreferences(this)) {
			return;
		}

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		// Add 'general' preferences.
		addPreferencesFromResource(R.xml.settings_general);

		// Shared by the listeners below; the XML preferences read and write this same default
		// store.
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Preference license = findPreference("license");
		license.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				EulaDialogProvider.show(SettingsActivity.this, "eula_accepted", null);
				return true;
			}
		});

		Preference pwdEnable = findPreference("enable_password");
		pwdEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				CheckBoxPreference pwdEnable = (CheckBoxPreference)pref;
				// isChecked still reports the state before the change, so the stored password is
				// emptied when the box goes from unchecked to checked.
				if (!pwdEnable.isChecked()) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("password", "");
					editor.commit();
					editor.apply();
				}
				return true;
			}
		});


		final ListPreference firstDayOfWeek = (ListPreference)findPreference("first_day_of_week");
		final String[] fDoW = getResources().getStringArray(R.array.pref_first_day_of_week);
		final List<String> fDoWvalues = Arrays.asList(getResources().getStringArray(R.array.pref_first_day_of_week_values));
		// The summary is filled only if the XML gave none; a stored value missing from the values
		// array falls back to the second name (index 1).
		if (null == firstDayOfWeek.getSummary()) {
			int index = fDoWvalues.indexOf(preferences.getString("first_day_of_week", "0"));
			if (-1 == index) index = 1;
			firstDayOfWeek.setSummary(fDoW[index]);
		}
		firstDayOfWeek.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				int index = fDoWvalues.indexOf(newValue.toString());
				pref.setSummary(fDoW[index]);
				return true;
			}
		});


		// First day of month should be numeric and 1..28
		final EditTextPreference firstDayOfMonth = (EditTextPreference)findPreference("first_day_of_month");
		// A numeric keyboard narrows input; the watcher below flags bad text while typing, and the
		// change listener rejects it on save.
		firstDayOfMonth.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		firstDayOfMonth.setDefaultValue(1);
		// The summary shows the stored string, or "1" when nothing is stored.
		firstDayOfMonth.setSummary("" + preferences.getString("first_day_of_month", "1"));
		firstDayOfMonth.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					int val = Integer.parseInt(s.toString());
					if (!(1 <= val && val <= 28)) {
						firstDayOfMonth.getEditText().setError(getResources().getString(R.string.error_numberbetween, 1, 28));
						return;
					}
				} catch (NumberFormatException e) {
					firstDayOfMonth.getEditText().setError(getResources().getString(R.string.error_numberformat));
					return;
				}

				firstDayOfMonth.getEditText().setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		firstDayOfMonth.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				// handle incorrect value
				try {
					// Invalid input returns false before any dialog opens, so "29" or "x" leaves
					// the stored day unchanged.
					int val = Integer.parseInt(newValue.toString());
					if (!(1 <= val && val <= 28)) {
						return false;
					}
				} catch (NumberFormatException e) {
					return false;
				}


				// ask for budget shift
				String oldValueS = firstDayOfMonth.getText();
				// The old day comes from the stored text and defaults to 1 when none is saved;
				// changing 5 to 10 passes 5 and 10 to the dialog.
				int oldDay = (null != oldValueS ? Integer.parseInt(oldValueS) : 1);
				firstDayOfMonth.setSummary("" + newValue);
				// The dialog's callback writes both the summary and the stored text with the
				// number it reports, and that is the only path here that saves a new day.
				new ChangeFirstDayOfMonthDialogProvider().doChange(SettingsActivity.this, oldDay, Integer.parseInt(newValue.toString()), new ChangeFirstDayOfMonthDialogProvider.OnChangeReadyListener() {
					@Override
					public void onChangeReady(int shiftBudgetsDays_Total) {
						firstDayOfMonth.setSummary("" + shiftBudgetsDays_Total);
						firstDayOfMonth.setText("" + shiftBudgetsDays_Total);
					}
				});
				// The result is always false, so the preference never stores newValue itself;
				// without this the value would be saved before the dialog's callback runs.
				return false;
			}
		});


		final ListPreference applanguage = (ListPreference)findPreference("applanguage");
		final String[] languegeNames = getResources().getStringArray(R.array.pref_languages);
		final List<String> languageCodes = Arrays.asList(getResources().getStringArray(R.array.pref_languagecodes));
		if (null == applanguage.getSummary()) {
			int index = languageCodes.indexOf(preferences.getString("applanguage", "0"));
			Resources res = getResources();
			// The summary falls back in order: the stored code, then the device locale's language
			// code, then the first entry.
			if (-1 == index) index = languageCodes.indexOf(res.getConfiguration().locale.getLanguage());
			if (-1 == index) index = 0;
			applanguage.setSummary(languegeNames[index]);
		}
		applanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				int index = languageCodes.indexOf(newValue.toString());
				pref.setSummary(languegeNames[index]);

				// Returning true saves the new language at once. OK in this dialog calls
				// restartApp; dismissing it only keeps the saved value.
				new AlertDialog.Builder(SettingsActivity.this)
						.setTitle(R.string.label_confirm)
						.setMessage(R.string.settings_restart_notification)
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								restartApp(SettingsActivity.this);
							}
						}).create().show();

				return true;
			}
		});


		final ListPreference instantBudgetReport = (ListPreference)findPreference("show_budget_report_detailed");
		final String[] instantNotificationNames = getResources().getStringArray(R.array.pref_budget_notification_modes);
		final List<String> instantNotificationIds = Arrays.asList(getResources().getStringArray(R.array.pref_budget_notification_ids));
		// Unlike the lists above, this summary is always set, and an unknown stored id shows the
		// third name (index 2).
		int index = instantNotificationIds.indexOf(preferences.getString("show_budget_report_detailed", "0"));
		if (-1 == index) index = 2;
		instantBudgetReport.setSummary(instantNotificationNames[index]);
		instantBudgetReport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				int index = instantNotificationIds.indexOf(newValue.toString());
				pref.setSummary(instantNotificationNames[index]);
				return true;
			}
		});


		final ListPreference currencyPreference = (ListPreference)findPreference("default_currency");
		// The summary is the stored currency code, or empty when none is stored.
		currencyPreference.setSummary(getPreferenceManager().getSharedPreferences().getString("default_currency", ""));
		currencyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newCurrency) {
				boolean result = false;

				String oldCurrency = currencyPreference.getValue();
				Log.i(LOGTAG, oldCurrency + " > " + newCurrency);

				// Picking the current currency again just refreshes the summary and accepts it.
				if (oldCurrency.equals(newCurrency.toString())) {
					currencyPreference.setSummary(newCurrency.toString());
					result = true;
				} else {
					// A different currency goes through the exchange dialog. Its callback sets the
					// summary and the value itself, so the preference changes only when the dialog
					// reports a currency.
					new ChangeDefaultCurrencyDialogProvider().doExchange(SettingsActivity.this, oldCurrency, newCurrency.toString(), new ChangeDefaultCurrencyDialogProvider.OnChangeReadyListener() {
						@Override
						public void onChangeReady(String newDefaultCurrency) {
							currencyPreference.setSummary(newDefaultCurrency);
							currencyPreference.setValue(newDefaultCurrency);
						}
					});
					// Returning false keeps the old currency stored until that callback runs.
					result = false;
				}
				// new currency is known after dialog is OK-ed
				return result;
			}
		});


		// Notification preferences
		final ListPreference reminderPref = (ListPreference)findPreference("reminder_notification_interval");
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The summary is computed from stored long values, not from the ListPreference's own
		// string value.
		updateNotificationReminder(reminderPref, prefs);

		// The interval is stored as a long, so the list's selection is set by hand from it;
		// without a stored value it uses the parsed default string resource.
		long selectedValue = prefs.getLong("reminder_notification_interval", Long.parseLong(getString(R.string.pref_reminder_notification_key_default)));
		Log.e(LOGTAG, "Selected value: " + selectedValue);
		reminderPref.setValue(""+selectedValue);

		// on change, reset counter
		reminderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				// The same value goes to both the interval and the current counter, which restarts
				// the countdown. commit is synchronous, so updateNotificationReminder reads the
				// new numbers right after.
				preferences.edit()
						.putLong("reminder_notification_interval", Long.parseLong(newValue.toString()))
						.putLong("reminder_notification_current", Long.parseLong(newValue.toString()))
						.commit();
				updateNotificationReminder(reminderPref, prefs);
				return true;
			}
		});


		MultiSelectListPreference previedFeaturesPreference = (MultiSelectListPreference)findPreference("key_developer_features");
		previedFeaturesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object now) {
				Log.i(LOGTAG, "features preference change...");
				// Any change to the developer feature set restarts the app after a one-second
				// progress dialog.
				restartAppDelayed(SettingsActivity.this);
				return true;
			}
		});

		Preference preference = findPreference(Const.SharedPrefs.KEY_REINSTALL);
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, Install2Activity.class);
				startActivity(intent);
				return false;
			}
		});

		final Preference feedback = findPreference("feedback");
		if (!getResources().getBoolean(R.bool.feedback_enabled)) {
			feedback.setEnabled(false);
		}
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit();
				// The flag is stored before finishing with RESULT_OK, so the calling activity
				// receives the result with feedback.force_open already set to true.
				edit.putBoolean("feedback.force_open", true);
				edit.apply();
				setResult(RESULT_OK);
				finish();
				Toast.makeText(SettingsActivity.this, R.string.feedback_forceshow, Toast.LENGTH_SHORT).show();
				return false;
			}
		});

        // The about entry's summary shows the installed versionName; a NameNotFoundException shows
        // "?" instead.
        Preference versionPreference = findPreference(Const.SharedPrefs.KEY_ABOUT);
        final Context context = getApplicationContext();
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionPreference.setSummary(getString(R.string.pref_general_summary_about, info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionPreference.setSummary(getString(R.string.pref_general_summary_about, "?"));
        }

        // This is the same preference as versionPreference, looked up again to attach the click
        // counter.
        Preference aboutPreference = findPreference(Const.SharedPrefs.KEY_ABOUT);
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                accessCount++;

                // Only the value 7 matches, so the toast and the DebugActivity launch happen at
                // most once per creation of this activity.
                switch (accessCount) {
                    case 7:
                        Toast.makeText(context, "Please don't do that.", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(SettingsActivity.this, DebugActivity.class);
                        startActivity(intent);
                }

                return false;
            }
        });


        // When the activity is started with ARG_CLICK_PREFERENCE, the named preference is clicked
        // in code. The list is then scrolled, using the preference's order value as the list
        // position.
        if (null != getIntent().getExtras() && null != getIntent().getExtras().getString(ARG_CLICK_PREFERENCE)) {
            final String prefName = getIntent().getExtras().getString(ARG_CLICK_PREFERENCE);
            openPreference(prefName);

            int position = findPreference(prefName).getOrder();
            Log.i(LOGTAG, "Position: " + prefName + " / " + position);
            getListView().setSelection(position);
        }
	}


	/**
	 * Shows a "Restarting..." progress dialog, waits one second on a background thread, then hides
	 * the dialog and calls restartApp on the main thread. It needs an Activity, because the dialog
	 * is attached to it.
	 */
	public static void restartAppDelayed(final android.app.Activity context) {
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog dialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				Log.i(LOGTAG, "showing dialog...");
				dialog = ProgressDialog.show(context, "", "Restarting...", true);
			}

			@Override
			protected Void doInBackground(Void... voids) {
				Log.i(LOGTAG, "waiting...");
				try {
					// The one-second pause runs off the main thread, so the dialog stays visible
					// and responsive before the process ends.
					Thread.currentThread().sleep(1*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				Log.i(LOGTAG, "hiding dialog and restarting...");
				dialog.hide();
				restartApp(context);
			}
		}.execute();
	}

	/**
	 * Starts the package's launch intent with FLAG_ACTIVITY_CLEAR_TOP, then ends the process with
	 * System.exit(0). The launched activity therefore starts in a new process that reads every
	 * setting again.
	 */
	public static void restartApp(android.app.Activity context) {
		Intent intent = context.getBaseContext().getPackageManager().getLaunchIntentForPackage(context.getBaseContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		System.exit(0);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void openPreference(String key) {
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		final ListAdapter listAdapter = preferenceScreen.getRootAdapter();

		final int itemsCount = listAdapter.getCount();
		int itemNumber;
		for (itemNumber = 0; itemNumber < itemsCount; ++itemNumber) {
			if (listAdapter.getItem(itemNumber).equals(findPreference(key))) {
				preferenceScreen.onItemClick(null, null, itemNumber, 0);
				break;
			}
		}
	}

	/**
	 * Shows "turned off" when the stored interval is 0 or missing. Otherwise it shows the last
	 * reminder time and the current and configured values, each divided by 86400 and 1000 and
	 * rounded to one decimal.
	 */
	private void updateNotificationReminder(Preference reminderPref, SharedPreferences prefs) {
		long minVal = prefs.getLong("reminder_notification_interval", 0l);
		if (0l == minVal) {
			reminderPref.setSummary(getString(R.string.pref_reminder_turned_off));
		} else {
			// minVal is a long, so this compound division truncates; 86400000 becomes 1000, then
			// 1000/1000 is shown as 1.0, while 100000 becomes 1.
			minVal /= 24.*60.*60.;

			// currentVal is a double, so unlike minVal it keeps its fraction before rounding.
			double currentVal = prefs.getLong("reminder_notification_current", 0l);
			currentVal /= 24.*60.*60.;

			Date lastTime = new Date(prefs.getLong("reminder_notification_last_time", 0l));
			reminderPref.setSummary(getResources().getString(R.string.pref_reminder_setup,
					StringUtils.formatDate(lastTime) + " " + StringUtils.formatTime(lastTime),
					Math.round(currentVal/1000.*10.)/10.,
					Math.round(minVal/1000.*10.)/10.));
		}
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * true on pre-Honeycomb devices or when the screen is not extra large.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static boolean isSimplePreferences(Context context) {
		// Yields true if any of the three conditions holds; the constant alone decides it here.
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeTablet(context);
	}

	/**
	 * Determines whether the device has an extra-large screen.
	 */
	@TargetApi(11)
	private static boolean isXLargeTablet(Context context) {
		// Masks the size bits out of screenLayout; only SCREENLAYOUT_SIZE_XLARGE or larger counts
		// as extra large.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The client must be connected before the view action is started on it.
		client.connect();
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"Settings Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.dalvenia.money/http/host/path")
		);
		AppIndex.AppIndexApi.start(client, viewAction);
	}

	@Override
	public void onStop() {
		super.onStop();

		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"Settings Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.dalvenia.money/http/host/path")
		);
		// Ends the same view action that onStart started, before the client is disconnected.
		AppIndex.AppIndexApi.end(client, viewAction);
		client.disconnect();
	}
}
