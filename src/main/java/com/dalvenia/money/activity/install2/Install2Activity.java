/*
 * Walks the user through a four-slide setup intro. Selecting a slide records EULA acceptance and
 * tracks the step. Reaching the last slide saves the currency and first day of week chosen on the
 * third slide and starts creating the initial accounts. Before that it counts existing accounts
 * and watches, and when any exist it asks whether to wipe them. InstallTask then marks the app
 * installed, optionally deletes five content tables, and inserts card, wallet and expense accounts
 * built from string resources behind a progress dialog. It hides the Next button until it finishes
 * and the fourth fragment shows its finished state.
 */
package com.dalvenia.money.activity.install2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.dalvenia.money.R;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.FragmentSlide;

import java.util.ArrayList;
import java.util.List;

public class Install2Activity extends IntroActivity {

    /**
     * Bundle keys that carry the user's choices from startInstallTask to InstallTask.
     */
    public static final String ARG_ACCOUNT_WALLET = "ARG_ACCOUNT_WALLET";
    public static final String ARG_ACCOUNT_CREDIT = "ARG_ACCOUNT_CREDIT ";
    public static final String ARG_ACCOUNT_DEBIT = "ARG_ACCOUNT_DEBIT";
    public static final String ARG_PURGE_DB = "ARG_PURGE_DB";

    private static final String LOGTAG = "I2A";
    /**
     * The fragments are kept as fields so the page listener can call into them and read their
     * values.
     */
    private Install2step2 fragment2;
    private Install2step3 fragment3;
    private Install2step4 fragment4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //add slides
        FragmentSlide s1 = new FragmentSlide.Builder().background(R.color.blue).backgroundDark(R.color.blue_darker).fragment(new Install2step1()).build();
        fragment2 = new Install2step2();
        FragmentSlide s2 = new FragmentSlide.Builder().background(R.color.cyan).backgroundDark(R.color.cyan_darker).fragment(fragment2).build();
        fragment3 = new Install2step3();
        FragmentSlide s3 = new FragmentSlide.Builder().background(R.color.green).backgroundDark(R.color.green_darker).fragment(fragment3).build();
        fragment4 = new Install2step4();
        FragmentSlide s4 = new FragmentSlide.Builder().background(R.color.green).backgroundDark(R.color.green_darker).fragment(fragment4).build();

        addSlide(s1);
        addSlide(s2);
        addSlide(s3);
        addSlide(s4);

        setButtonBackVisible(false);
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions are 0-based, so case 3 is the fourth and last slide.
                switch (position) {
                    case 0: {
                        // Entering the first slide counts as accepting the EULA, and it is
                        // committed immediately.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Install2Activity.this).edit();
                        editor.putBoolean("eula_accepted", true);
                        editor.commit();
                        Tracker.track(Install2Activity.this,Tracker.Category.INSTALL2, Tracker.Action.INSTALL2_STARTED, "");
                    }
                    break;
                    case 1:
                        // Runs each time the second slide is selected.
                        fragment2.updateLocale();
                        Tracker.track(Install2Activity.this,Tracker.Category.INSTALL2, Tracker.Action.INSTALL2_STEP, "1");
                        break;
                    case 2:
                        Tracker.track(Install2Activity.this,Tracker.Category.INSTALL2, Tracker.Action.INSTALL2_STEP, "2");
                        break;
                    case 3: {
                        // The values are read from the third slide when the fourth is selected.
                        // This block runs again, including prepareInstall, each time slide 4 is
                        // selected.
                        String defCurrency = fragment3.getCurrency();

                        String firstDayOfWeek = fragment3.getCurrentFrirstDayOfWeek();
                        boolean useWallet = fragment3.isWallet();
                        boolean useCredit = fragment3.isCredit();
                        boolean useDebit = fragment3.isDebit();

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Install2Activity.this).edit();
                        editor.putString("first_day_of_week", firstDayOfWeek);
                        editor.putString("default_currency", defCurrency);
                        // Committed before prepareInstall because InstallTask reads
                        // default_currency back from the preferences.
                        editor.commit();

                        prepareInstall(useWallet, useCredit, useDebit);
                        Tracker.track(Install2Activity.this,Tracker.Category.INSTALL2, Tracker.Action.INSTALL2_STEP, "3");
                    }
                    break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Decides whether existing data is wiped, asking the user only when some exists. Each path
     * ends in startInstallTask with the chosen clearDb flag.
     */
    private void prepareInstall(final boolean wallet, final boolean credit, final boolean debit) {
        //check if db empty, and if no ask for remove it it
        ContentResolver cr = getContentResolver();
        // Only the row count is needed, so the query projects just the ids.
        Cursor c = cr.query(MoneyContentProvider.URI_ACCOUNT, MoneyContentProvider.QueryArgs.PROJECTION_ID, null, null, null);
        final int accountCount = c.getCount();
        c.close();

        c = cr.query(MoneyContentProvider.URI_WATCH, MoneyContentProvider.QueryArgs.PROJECTION_ID, null, null, null);
        final int watchesCount = c.getCount();
        c.close();


        // Only accounts and watches are counted. For example, 0 accounts and 0 watches give total
        // 0, and the install purges without asking.
        int total = accountCount + watchesCount;
        if (total == 0) {
            this.startInstallTask(true, wallet, credit, debit);
        } else {
            //ask for remove previous db info
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.label_confirm)
                    .setMessage(R.string.install_summary_confirm_dbnotempty)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startInstallTask(true, wallet, credit, debit);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing no keeps existing data and adds the new accounts alongside
                            // it.
                            startInstallTask(false, wallet, credit, debit);
                        }
                    })
                    .create();
            dialog.show();
        }

    }

    /**
     * @param clearDb if true existing accounts, watches and transactions are
     *                removed before the new entries are inserted
     */
    public void startInstallTask(boolean clearDb, boolean wallet, boolean credit, boolean debit) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_ACCOUNT_WALLET, wallet);
        bundle.putBoolean(ARG_ACCOUNT_CREDIT, credit);
        bundle.putBoolean(ARG_ACCOUNT_DEBIT, debit);
        bundle.putBoolean(ARG_PURGE_DB, clearDb);

        // A new task is created for each call, since an AsyncTask instance can be executed only
        // once.
        AsyncTask<Bundle, Integer, Void> installTask = new InstallTask();
        installTask.execute(bundle);
    }

    private class InstallTask extends AsyncTask<Bundle, Integer, Void> {
        /**
         * Created in onPreExecute, which runs before doInBackground and the progress callbacks use
         * it.
         */
        private ProgressDialog progress;

        @Override
        protected Void doInBackground(Bundle... params) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Install2Activity.this);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Setup flags are written on every install run, whether or not the database is purged.
            editor.putBoolean("app_installed", true);
            editor.putLong("first_start", System.currentTimeMillis());
            editor.putBoolean("eula_accepted", true);
            editor.putBoolean("show_tips", false);
            editor.commit();

            ArrayList<Account> list = new ArrayList<>();
            // The default currency falls back to the resource default if none was saved.
            String def = PreferenceManager.getDefaultSharedPreferences(Install2Activity.this).getString("default_currency", Install2Activity.this.getResources().getString(R.string.pref_default_currency));

            list.addAll(loadAccountsFromFile(def, params[0]));
            // The five delete steps are counted ahead of the inserts. For example, with three card
            // and wallet accounts plus ten expenses and a purge, max is 18: the deletes report 1
            // to 5 and the inserts 6 to 18. Without a purge, max is 13 and the inserts report 1 to
            // 13.
            int offset = params[0].getBoolean(ARG_PURGE_DB) ? 5 : 0;
            progress.setMax(list.size() + offset);
            int counter = offset;

            ContentResolver cr = Install2Activity.this.getContentResolver();
            //clear if user want
            if (params[0].getBoolean(ARG_PURGE_DB)) {
                // Accounts, watches, transactions, watched accounts and the watch log are deleted
                // in this order, each followed by one progress step.
                cr.delete(MoneyContentProvider.URI_ACCOUNT, null, null);
                publishProgress(1);
                cr.delete(MoneyContentProvider.URI_WATCH, null, null);
                publishProgress(2);
                cr.delete(MoneyContentProvider.URI_TRANSACTION, null, null);
                publishProgress(3);
                cr.delete(MoneyContentProvider.URI_WATCHEDACCOUNT, null, null);
                publishProgress(4);
                cr.delete(MoneyContentProvider.URI_WATCHLOG, null, null);
                publishProgress(5);
            }
            for (Account account : list) {
                // Each account is inserted with its own provider call, and progress advances once
                // per insert.
                cr.insert(MoneyContentProvider.URI_ACCOUNT, MoneyContentProvider.AccountBuilder.build(account));
                Log.i(LOGTAG, "inserted: " + account.toString());
                counter++;
                publishProgress(counter);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(Install2Activity.this, getString(R.string.install2_step3_progress), "", false, false);
            Install2Activity.this.setButtonNextVisible(false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The bar is filled to its maximum before dismissal.
            progress.setProgress(progress.getMax());
            progress.dismiss();
            // Switches the last slide to its finished state before Next is shown again.
            fragment4.updateToFinished();

            Install2Activity.this.setButtonNextVisible(true);
            Tracker.track(Install2Activity.this,Tracker.Category.INSTALL2, Tracker.Action.INSTALL2_FINISHED, "");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each update carries a single value, the absolute step reached.
            progress.setProgress(values[0]);
        }

        /**
         * @param currency currency assigned to every created account
         * @param data     bundle telling which card/wallet accounts to create
         * @return list of accounts built from resources
         */
        private List<? extends Account> loadAccountsFromFile(String currency, Bundle data) {
            // Builds the accounts in the order credit card, debit card, wallet, then expenses. The
            // accounts inserted follow this order.
            List<Account> working = new ArrayList<>();
            //cards
            if (data.getBoolean(ARG_ACCOUNT_CREDIT)) {
                // The resource string is split on ';', and fields 1 and 2 are parsed as the icon
                // and icon colour. It must therefore hold at least three fields, with integers in
                // those positions, or parsing throws.
                Account acc = new Account(Install2Activity.this.getResources().getString(R.string.install2_step4_creditcard), 0f, currency, 0f, 1);
                String[] vals = Install2Activity.this.getResources().getString(R.string.setup_install2_creditcard).split(";");
                acc.setIcon(Integer.parseInt(vals[1].trim()));
                acc.setIconColor(Integer.parseInt(vals[2].trim()));
                working.add(acc);
            }
            if (data.getBoolean(ARG_ACCOUNT_DEBIT)) {
                // Debit and wallet use the constructor with a boolean flag, true here and false
                // for the wallet, while the credit card uses the one with two floats and an int.
                Account acc = new Account(Install2Activity.this.getResources().getString(R.string.install2_step4_debitcard), 0f, currency, true);
                String[] vals = Install2Activity.this.getResources().getString(R.string.setup_install2_debitcard).split(";");
                acc.setIcon(Integer.parseInt(vals[1].trim()));
                acc.setIconColor(Integer.parseInt(vals[2].trim()));
                working.add(acc);
            }
            if (data.getBoolean(ARG_ACCOUNT_WALLET)) {
                Account acc = new Account(Install2Activity.this.getResources().getString(R.string.install2_step4_wallet), 0f, currency, false);
                String[] vals = Install2Activity.this.getResources().getString(R.string.setup_install2_wallet).split(";");
                acc.setIcon(Integer.parseInt(vals[1].trim()));
                acc.setIconColor(Integer.parseInt(vals[2].trim()));
                working.add(acc);
            }

            working.addAll(loadExpenseAccounts(currency));

            return working;
        }

        private List<Account> loadExpenseAccounts(String currency) {
            List<Account> working = new ArrayList<>();
            int counter = 0;
            // Reads two arrays in parallel by counter: names come from install2_step4_expenses,
            // and settings come from the same index of setup_install2_expenses. That settings
            // array must be at least as long as the names array.
            for (String str : getResources().getStringArray(R.array.install2_step4_expenses)) {

                String[] vals = Install2Activity.this.getResources().getStringArray(R.array.setup_install2_expenses)[counter].split(";");

                // Field 0 of the settings entry is parsed as the constructor's last int argument,
                // and fields 1 and 2 are parsed as the icon and icon colour.
                Account acc = new Account(str.trim(), 0f, currency, Integer.parseInt(vals[0].trim()));
                acc.setIcon(Integer.parseInt(vals[1].trim()));
                acc.setIconColor(Integer.parseInt(vals[2].trim()));
                counter++;

                working.add(acc);
            }

            return working;
        }
    }

}
