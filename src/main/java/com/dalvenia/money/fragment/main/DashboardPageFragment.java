/*
 * Builds the dashboard, a RecyclerView of cards, from several content-provider queries run off the
 * main thread. onCreateView shows placeholder cards at once and starts a DashboardLoader; a
 * content observer on transactions starts a new loader whenever data changes while the fragment is
 * visible. DashboardLoader's doInBackground fills its own fields in a fixed order (preferred
 * currency, recent transactions, monthly income and expense, average spending, budget sums,
 * account totals), and onPostExecute turns those fields into the final card list and hands it to
 * the adapter. Each loader run starts with fresh fields, so parallel runs do not share state.
 */
package com.dalvenia.money.fragment.main;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.adapter.DashboardAdapter;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.provider.MoneyStatisticsProvider;
import com.dalvenia.money.utils.AppState;
import com.dalvenia.money.utils.WatchUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DashboardPageFragment extends Fragment {

    private View rootView;

    private RecyclerView mRecyclerView;
    private DashboardAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private ContentObserver mObserver;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // inflate layout

        rootView = inflater.inflate(R.layout.fragment_dashnoard_page,
                container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_dashboard);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // init list and adapter
        List<DashboardAdapter.DashboardDataHolder> data = new ArrayList<>();

        // Placeholder cards keep the layout populated until the first DashboardLoader finishes and
        // replaces the whole list.
        data.add(new DashboardAdapter.StringsValue(getResources().getColor(R.color.grey), "loading...", null));
        data.add(new DashboardAdapter.TransactionValues("Last transactions", null));
        data.add(new DashboardAdapter.MonthStateValues(null, null));
        data.add(new DashboardAdapter.TransactionValues("Last transactions", null));

        mAdapter = new DashboardAdapter(getActivity(), data);
        mRecyclerView.setAdapter(mAdapter);

        // load data
        new DashboardLoader().execute();


        // listen to transaction changes and reload dashboard
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Reloads only while visible; changes made while hidden are not reflected until
                // another change arrives or the view is rebuilt.
                if (isVisible()) {
                    new DashboardLoader().execute();
                }
            }
        };
        getActivity().getContentResolver().registerContentObserver(MoneyContentProvider.URI_TRANSACTION, true, mObserver);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null check plus reset keeps a repeated onDestroyView from unregistering the same
        // observer twice.
        if (mObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }


    /**
     * Shows a progress dialog, waits about one second in the background, then launches the
     * package's launcher activity with CLEAR_TOP and ends the process through System.exit.
     */
    private void restartApp() {
        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                progress = ProgressDialog.show(getActivity(), "",
                        getString(R.string.card_goto_dashboard_toast), true);
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // short delay before restart
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                progress.dismiss();

                // relaunch the app's launcher activity and kill the process
                Intent intent = getActivity().getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                System.exit(0);
            }
        }.execute();
    }


    /**
     * One run of the dashboard query chain; its fields are written in doInBackground and read in
     * onPostExecute, which AsyncTask orders so that the UI thread sees the finished values.
     */
    private class DashboardLoader extends AsyncTask<Void, Void, Void> {

        private static final String LOGTAG = "DashboardLoader";

        // data
        List<Transaction> transactions = new ArrayList<>();

        // out
        Double income, expense;

        /**
         * Number of days the average expense is spread over; 0 if the earliest date could not be
         * parsed.
         */
        int avgBaseDays;

        double currentBudget,
                totalBudgetLimit,
                spendingsOutOfBudget;

        /**
         * Account totals in the default currency only; sumDebits and sumCredits are shown on the
         * summary card.
         */
        double sumDebits, sumCredits, sumFas;

        // avg spending
        Double avgExpense;

        /**
         * Set in onPreExecute so the debug card can show how long the whole load took.
         */
        long start;

        // local data
        String defaultCurrency;

        @Override
        protected void onPreExecute() {
            start = System.currentTimeMillis();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any failure is reported through Tracker and swallowed; onPostExecute still runs and
            // shows whatever fields were set before the failure, with defaults for the rest.
            try {
                return doInBackgroundSafe(params);
            } catch (Throwable t) {
                Tracker.track("DashboardPageFragment", t);
                return null;
            }
        }

        protected Void doInBackgroundSafe(Void... params) {

            // Falls back to the app's default currency resource when the preference has never been
            // set.
            defaultCurrency = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getString("default_currency", getContext().getString(R.string.pref_default_currency));

            ContentResolver cr = getContext().getContentResolver();

            Log.i(LOGTAG, "before loading");

            // last transactions
            loadLastTransactions(cr);
            Log.i(LOGTAG, "last transactions loaded");

            // income / expense
            loadIncomeExpense(cr);
            Log.i(LOGTAG, "income-expense loaded");

            loadAvgSpending(cr);
            Log.i(LOGTAG, "avg loaded");

            loadSumBudgets(cr);
            Log.i(LOGTAG, "sums loaded");

            loadTotalCreditsDebits(cr);
            Log.i(LOGTAG, "totalcredist-debits loaded");

            Log.i(LOGTAG, "everything is loaded");

            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Fills currentBudget and totalBudgetLimit from the summed monthly watches, and
         * spendingsOutOfBudget from accounts that have no watch, over the same monthly period.
         */
        private void loadSumBudgets(ContentResolver cr) {

            WatchBase currentBase = WatchBase.MONTH;

            Cursor cursor = cr.query(
                    MoneyStatisticsProvider.URI_WATCH_SUM,
                    null,
                    null,
                    new String[]{"" + currentBase.getType()},
                    null);

            cursor.moveToPosition(0);

            String[] extraLineValues;
            // Zero rows means no monthly watches exist, so both sums become 0 and the logged line
            // uses the period computed from preferences.
            if (cursor.getCount() == 0) { // no watch sums - set 'zero' values
                currentBudget =
                        totalBudgetLimit = 0d;

                extraLineValues = new String[]{"-1",
                        "0",
                        "0",
                        WatchUtils.calculateFirstLastMsFromPrefs(getContext(), currentBase, System.currentTimeMillis())[0] + "",
                        WatchUtils.calculateFirstLastMsFromPrefs(getContext(), currentBase, System.currentTimeMillis())[1] + "",
                };
            } else {
                currentBudget = cursor.getDouble(cursor.getColumnIndex("sumbalance"));
                totalBudgetLimit = cursor.getDouble(cursor.getColumnIndex("sumlimit"));

                // extraLineValues is only logged; the doubles above are what reach the budget
                // card.
                extraLineValues = new String[]{"-1",
                        cursor.getString(cursor.getColumnIndex("sumbalance")),
                        cursor.getString(cursor.getColumnIndex("sumlimit")),
                        cursor.getString(cursor.getColumnIndex("started")),
                        cursor.getString(cursor.getColumnIndex("ended")),
                };
            }
            Log.i("LOGTAG", Arrays.toString(extraLineValues));

            // Current month's first and last millisecond from preferences, used as the range for
            // the unwatched-accounts sum.
            Long[] firstLastMs = WatchUtils.calculateFirstLastMsFromPrefs(getContext(), currentBase, System.currentTimeMillis());

            cursor.close();

            // sum spendings of accounts without any watches
            cursor = cr.query(
                    MoneyStatisticsProvider.URI_SUM_UNWATCHED_ACCOUNTS,
                    null,
                    null,
                    new String[]{"" + currentBase.getType(), "" + firstLastMs[0], "" + firstLastMs[1]},
                    null);

            // Stays 0 when the query returns no rows.
            double sumValue = 0;
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                sumValue = cursor.getFloat(cursor.getColumnIndex("sumvalue"));
            }
            Log.i("LOGTAG", sumValue + "");

            spendingsOutOfBudget = sumValue;
            cursor.close();
        }

        /**
         * Loads transactions from the past week, newest first, with names, icons, icon colours and
         * account types for both sides added from the joined columns.
         */
        private void loadLastTransactions(ContentResolver cr) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            WatchUtils.resetDay(cal);
            // Goes back seven days from the calendar value set by WatchUtils.resetDay on the
            // current time; the query keeps rows strictly after that moment.
            cal.add(Calendar.DAY_OF_YEAR, -7);

            Cursor c = cr.query(
                    Db.URI_TRANSACTION_WITH_DETAILS,
                    null,
                    "timestamp >?",
                    new String[]{cal.getTimeInMillis() + ""},
                    "timestamp DESC");
            // With no rows the list keeps its contents, which for a fresh loader is empty.
            if (c.getCount() != 0) {
                transactions.clear();

                // Column indexes are looked up once, outside the row loop.
                int IDX_FROMNAME = c.getColumnIndex("fromname");
                int IDX_FROMICON = c.getColumnIndex("fic");
                int IDX_FROMICONCOLOR = c.getColumnIndex("ficc");
                int IDX_TONAME = c.getColumnIndex("toname");
                int IDX_TOICON = c.getColumnIndex("tic");
                int IDX_TOICONCOLOR = c.getColumnIndex("ticc");
                int IDX_FROMTYPE = c.getColumnIndex("fromtype");
                int IDX_TOTYPE = c.getColumnIndex("totype");

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    Transaction tr = MoneyContentProvider.TransactionBuilder.build(c);
                    tr.setFromName(c.getString(IDX_FROMNAME));
                    tr.setFromIcon(c.getInt(IDX_FROMICON));
                    tr.setFromIconColor(c.getInt(IDX_FROMICONCOLOR));
                    tr.setToName(c.getString(IDX_TONAME));
                    tr.setToIcon(c.getInt(IDX_TOICON));
                    tr.setToIconColor(c.getInt(IDX_TOICONCOLOR));
                    tr.setFromType(AccountType.valueOf(c.getInt(IDX_FROMTYPE)));
                    tr.setToType(AccountType.valueOf(c.getInt(IDX_TOTYPE)));

                    transactions.add(tr);
                    c.moveToNext();
                }
            }
            c.close();
        }

        /**
         * Walks the monthly summary from its last row backwards and stops at the row whose
         * monthdate equals the current "yyyy-MM". If no row matches, the loop ends on the first
         * row, so income and expense hold that row's values.
         */
        private void loadIncomeExpense(ContentResolver cr) {
            Cursor c = cr.query(
                    MoneyStatisticsProvider.URI_MONTHLY_SUMMARY,
                    null,
                    null,
                    null,
                    null);

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
            String currentMonth = format.format(new Date());

            if (c.getCount() != 0) {
                c.moveToLast();
                do {
                    expense = c.getDouble(c.getColumnIndex("sumex"));
                    income = c.getDouble(c.getColumnIndex("sumin"));
                    if (currentMonth.equals(c.getString(c.getColumnIndex("monthdate")))) {
                        Log.i("LOGTAG", "hit " + currentMonth);
                        break;
                    }
                } while (c.moveToPrevious());
            } else {
                income = null;
                expense = null;
            }
            c.close();
        }

        /**
         * Adds up account values by type, skipping accounts whose currency is not the default. A
         * credit account adds its unused limit: limit 1000 and value 300 add 700 to sumCredits.
         * Types other than DEBIT, CREDIT and FINANCIAL_ASSET add nothing.
         */
        private void loadTotalCreditsDebits(ContentResolver cr) {
            Cursor c = cr.query(
                    Db.URI_ACCOUNT,
                    new String[]{"cvalue", "alimit", "atype", "currency"},
                    null,
                    null,
                    null
            );
            if (c.getCount() == 0) {
                sumDebits = sumCredits = sumFas = 0f;
            } else {
                sumDebits = sumCredits = sumFas = 0f;

                int IDX_VALUE = c.getColumnIndex("cvalue");
                int IDX_LIMIT = c.getColumnIndex("alimit");
                int IDX_TYPE = c.getColumnIndex("atype");
                int IDX_CURRENCY = c.getColumnIndex("currency");

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    if (!c.getString(IDX_CURRENCY).equals(defaultCurrency)) { // exclude all accounts with currency other than default
                        c.moveToNext();
                        continue;
                    }

                    switch (AccountType.valueOf(c.getInt(IDX_TYPE))) {
                        case DEBIT:
                            sumDebits += c.getDouble(IDX_VALUE);
                            break;
                        case CREDIT:
                            sumCredits += (c.getDouble(IDX_LIMIT) - c.getDouble(IDX_VALUE));
                            break;
                        case FINANCIAL_ASSET:
                            sumFas += c.getDouble(IDX_VALUE);
                            break;
                    }
                    c.moveToNext();
                }
            }
            c.close();
        }

        /**
         * Sums expense-account amounts over the last 60 days (86400000 ms per day times 60) and
         * also selects the earliest day with such a transaction, as "yyyy-MM-dd".
         */
        private void loadAvgSpending(ContentResolver cr) {
            String COL_AMOUNT = "col_am", COL_COUNT = "col_cnt";
            Cursor c = cr.query(
                    Uri.withAppendedPath(Db.URI_TRANSACTION_WITH_DETAILS, "clean"),
                    new String[]{"sum(amount) as " + COL_AMOUNT,
                            "min(distinct strftime('%Y-%m-%d', datetime(timestamp/ 1000, 'unixepoch'))) as " + COL_COUNT},
                    "timestamp >= ? AND ato.atype = ?", // from 60 days ago
                    new String[]{(System.currentTimeMillis() - 86400000L * 60L) + "", AccountType.EXPENSE.getType() + ""},
                    null);

            if (c.getCount() != 0) {
                Db.dumpCursor(c);
                long avgBase;

                c.moveToFirst();

                try {
                    // If no transaction matched, the earliest date is null, and the catch sets the
                    // average to 0 over 0 days.
                    Date from = new SimpleDateFormat("yyyy-MM-dd").parse(c.getString(c.getColumnIndex(COL_COUNT)));
                    // Whole days from that date to now, at least 1 so the division below never
                    // divides by zero. For example, 10 days back and a sum of 500 give avgBase 10
                    // and avgExpense 50.
                    avgBase = Math.max(1L, (System.currentTimeMillis() - from.getTime()) / 86400000L); // days count
                    avgExpense = c.getDouble(c.getColumnIndex(COL_AMOUNT)) / (int) avgBase;

                    avgBaseDays = (int) avgBase;

                } catch (ParseException | NullPointerException e) {
                    e.printStackTrace();
                    avgExpense = 0d;
                    avgBaseDays = 0;
                }

            } else {
                income = null;
                expense = null;
            }
            c.close();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i(LOGTAG, "onPostExecute");
            // The task can finish after the fragment is detached, where getString and getContext
            // would fail, so it stops here.
            if (!isAdded()) {
                return;
            }

            // The resulting card order is month state, recent transactions, an optional chart,
            // account summary, budgets, toolbox, support contact and, in debug fast-access mode,
            // timing.
            List<DashboardAdapter.DashboardDataHolder> data = new ArrayList<>();

            data.add(new DashboardAdapter.MonthStateValues(income, expense));
            data.add(new DashboardAdapter.TransactionValues(getString(R.string.card_summary_title), transactions));

            // The chart and its average text appear only when there were transactions in the last
            // week.
            if (transactions.size() != 0) {
                data.add(new DashboardAdapter.ChartValues(transactions, getString(R.string.card_avg_text, StringUtils.format(avgExpense), avgBaseDays)));
            }
            data.add(new DashboardAdapter.StringsValue(getContext().getResources().getColor(R.color.cyan),
                    getString(R.string.card_summary_title),
                    Arrays.asList(
                            getString(R.string.card_summary_debits) + ": " + StringUtils.formatCurrency(getContext(), sumDebits, defaultCurrency),
                            getString(R.string.card_summary_credits) + ": " + StringUtils.formatCurrency(getContext(), sumCredits, defaultCurrency)
                    )));

            data.add(new DashboardAdapter.BudgetsValue(currentBudget, totalBudgetLimit, spendingsOutOfBudget));

            data.add(new DashboardAdapter.ToolboxValues());

            data.add(new DashboardAdapter.ContactSupportValues());

            if (new AppState(getActivity()).isDebugFastAccess()) {
                data.add(new DashboardAdapter.StringsValue(Color.GRAY, "Debug", Arrays.asList("Takes: ", System.currentTimeMillis() - start + "ms", "")));
            }

            // The whole list is replaced, including the placeholders from onCreateView.
            mAdapter.setData(data);
            if (isAdded()) { // skip refresh if the fragment is no longer attached
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
