package com.dalvenia.money.provider;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvenia.money.R;
import com.dalvenia.money.entity.AccountType;

/**
 * The class is provider for requesting of some statistics from Db.
 * Selection args for each query is different @see concrete query (int == case) into switch operator.
 * Projection is ignored.
 */
public class MoneyStatisticsProvider extends Db {

    private static final String PROVIDER_NAME = "com.dalvenia.money.statprovider";

    // --- EXPOSED URIS AND THEIR SQL QUERY PARAMS TO THEM --- //

    // ---------------------------------------------------------------------------------------------------------------------------------
    // --- Monthly summary section begin
    // ---------------------------------------------------------------------------------------------------------------------------------

    /** Keys to query Monthly summary. @see ${@link MoneyStatisticsProvider#URI_MONTHLY_SUMMARY} */
    public static final String QUERYKEY_MONTHLYSUM_DATE = "monthdate",
            QUERYKEY_MONTHLYSUM_INCOME = "sumin", QUERYKEY_MONTHLYSUM_EXPENSE = "sumex";
    /**
     * Summary income and expense for each month. Deleted transactions are ignored.
     * Return rows have columns _id, {@link MoneyStatisticsProvider#QUERYKEY_MONTHLYSUM_DATE},
     * in return value the date will be in form "yyyy-MM", {@link MoneyStatisticsProvider#QUERYKEY_MONTHLYSUM_INCOME}
     * and {@link MoneyStatisticsProvider#QUERYKEY_MONTHLYSUM_EXPENSE}.
     * Incomes are transactions without source account. Expenses are transactions to expense accounts.
     */
    public static final Uri URI_MONTHLY_SUMMARY = Uri.parse("content://" + PROVIDER_NAME + "/monthlysummary");

    /**
     * Summary income and expense for each month.
     * Has same syntax as {@link MoneyStatisticsProvider#URI_MONTHLY_SUMMARY},
     * only return row is single (Max values of each column from {@link MoneyStatisticsProvider#URI_MONTHLY_SUMMARY}'s result).
     */
    public static final Uri URI_MAX_OF_MONTHLY_SUMMARY = Uri.parse("content://" + PROVIDER_NAME + "/maxofmonthlysummary");

    /**
     * Monthly expense of one expense account.
     * Possible selection args: account id, timestamps from and to (inclusive).
     * Return rows have columns _id, {@link MoneyStatisticsProvider#QUERYKEY_MONTHLYSUM_DATE} ("yyyy-MM")
     * and {@link MoneyStatisticsProvider#QUERYKEY_MONTHLYSUM_EXPENSE}, in ascending month order.
     */
    public static final Uri EXPENSES_URI = Uri.parse("content://" + PROVIDER_NAME + "/expenses");

    // ---------------------------------------------------------------------------------------------------------------------------------
    // --- Monthly summary section end
    // ---------------------------------------------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------------------------------------------
    // --- Currency aggregation section begin
    // ---------------------------------------------------------------------------------------------------------------------------------

    /** Column names of statistics results. */
    public static final String QUERYKEY_CURRENCY_SUM = "currencysum", QUERYKEY_MAX_BALANCE = "maxbalance", QUERYKEY_MAX_LIMIT = "maxlimit";

    /**
     * Get sum of amounts of transactions from the timestamp in selection args and later, grouped by type of target account.
     * Only accounts in the default currency which aren't deleted are taken.
     * Possible selection args: must be exactly just timestamp in ms from which transactions are selected.
     * </p>
     * Return rows have columns: {@link MoneyStatisticsProvider#QUERYKEY_CURRENCY_SUM} and atype.
     */
    public static final Uri URI_TRANSACTION_SUM_FROM = Uri.parse("content://" + PROVIDER_NAME + "/transactionsumfrom");

    /** Shift timestamps of all transactions so the latest one becomes the current time. Used with update. */
    public static final Uri URI_TRANSACTION_SHIFT = Uri.parse("content://" + PROVIDER_NAME + "/transactionshift");

    // ---------------------------------------------------------------------------------------------------------------------------------
    // --- Currency aggregation section end
    // ---------------------------------------------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------------------------------------------
    // --- WatchBase statistics section begin
    // ---------------------------------------------------------------------------------------------------------------------------------

    /** Column names of WatchBase statistics results. */
    public static final String QUERYKEY_SUM_BALANCE = "sumbalance", QUERYKEY_SUM_LIMIT = "sumlimit";
    public static final String QUERYKEY_SUMMAX_BALANCE = "summaxbalance", QUERYKEY_SUMMAX_LIMIT = "summaxlimit";

    /**
     * Get sum of amounts and limits of the watches of the WatchBase which aren't deleted,
     * grouped by creation and last transaction time.
     * Possible project values: none.
     * Possible selection args: exactly one integer of ID of WatchBase as array length of 1.
     * </p>
     * Return rows have columns: _id, {@link MoneyStatisticsProvider#QUERYKEY_SUM_BALANCE},
     * {@link MoneyStatisticsProvider#QUERYKEY_SUM_LIMIT}, started and ended.
     */
    public static final Uri URI_WATCH_SUM = Uri.parse("content://" + PROVIDER_NAME + "/watchsummary");

    /**
     * Get sum of balances and limits of the watch logs of the WatchBase which aren't deleted, grouped by period.
     * Possible project values: none.
     * Possible selection args: exactly one integer of ID of WatchBase as array length of 1.
     * </p>
     * Return rows have columns: _id, {@link MoneyStatisticsProvider#QUERYKEY_SUM_BALANCE},
     * {@link MoneyStatisticsProvider#QUERYKEY_SUM_LIMIT}, started and ended.
     */
    public static final Uri URI_WATCHLOG_SUMMARY = Uri.parse("content://" + PROVIDER_NAME + "/watchlogsummary");

    /**
     * Get maximum and total of the per-period sums of watch logs of the WatchBase.
     * Possible project values: none.
     * Possible selection args: exactly one integer of ID of WatchBase as array length of 1.
     * </p>
     * Return row has columns: {@link MoneyStatisticsProvider#QUERYKEY_SUMMAX_BALANCE}, {@link MoneyStatisticsProvider#QUERYKEY_SUMMAX_LIMIT},
     * {@link MoneyStatisticsProvider#QUERYKEY_SUM_BALANCE} and {@link MoneyStatisticsProvider#QUERYKEY_SUM_LIMIT}.
     */
    public static final Uri URI_WATCHLOG_SUMMARY_MAX = Uri.parse("content://" + PROVIDER_NAME + "/watchlogsummarymax");

    /**
     * Unwatched Expense accounts for selected Watchbase.
     * Possible project values: none.
     * Possible selection args: exactly one integer of ID of WatchBase as array length of 1.
     * </p>
     * Return rows have all columns of the account.
     */
    public static final Uri URI_UNWATCHED_ACCOUNTS = Uri.parse("content://" + PROVIDER_NAME + "/unwatchedaccounts");

    /**
     * Sum of all money spent through expense accounts which are unwatched for selected Watchbase.
     * Possible project values: none.
     * Possible selection args: ID of WatchBase, optionally followed by timestamps from and to.
     * With only the ID the period is from 0 to the current time.
     * </p>
     * Return rows have only one field - sumvalue.
     */
    public static final Uri URI_SUM_UNWATCHED_ACCOUNTS = Uri.parse("content://" + PROVIDER_NAME + "/sumunwatchedaccounts");

    // ---------------------------------------------------------------------------------------------------------------------------------
    // --- WatchBase statistics section end
    // ---------------------------------------------------------------------------------------------------------------------------------

    // --- PRIVATE REALIZATION --- //

    private static final String LOGTAG = MoneyStatisticsProvider.class.getSimpleName();

    /**
     * These codes need only be distinct within this provider's matcher; the same numbers stand for
     * other URIs in another provider's matcher.
     */
    private static final int
            URICODE_MONTHLYSUM = 101,
            URICODE_MAX_OF_MONTHLYSUM = 102,
            URICODE_TRANSACTION_SUM_FROM = 103, // sums of transactions grouped by account type
    URICODE_TRANSACTION_SHIFT = 104,
    URICODE_WATCH_SUM = 105, // Get sum of trackings
    URICODE_WATCHLOG_SUM = 106, // get total sum of trackings
    URICODE_WATCHLOG_SUM_MAX = 107, // get max of fact trackings
    URICODE_UNWATCHED_ACCOUNTS = 108, // get expense accounts which are not watched for registered watchbase
    URICODE_EXPENSES = 110, // monthly expense of one account
    URICODE_SUM_UNWATCHED_ACCOUNTS = 109 // get sum of all spend money through accounts which are not watched for registered watchbase
            ;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Income is any transaction with no source account (fromid is null) that is not deleted.
     * Timestamps are stored in milliseconds and are divided by 1000 because 'unixepoch' expects
     * seconds. The doubled %% survives String.format as a single %, so SQLite receives '%Y-%m' and
     * groups by a "yyyy-MM" key.
     */
    private static final String SUM_OF_MONTHLY_INCOME = String.format(" \tselect \n" + "\t\tsum(%1$s) as %2$s, \n"
                    + "\t\tstrftime('%%Y-%%m', datetime(%3$s / 1000, 'unixepoch')) as %4$s \n" + " \tfrom %5$s \n"
                    + " \twhere %6$s is null and %7$s = 0 \n" + " \tgroup by %4$s \n", "amount",
            QUERYKEY_MONTHLYSUM_INCOME, "timestamp", QUERYKEY_MONTHLYSUM_DATE,
            "transact", "fromid", "_deleted");

    /**
     * Expense is a transaction that has a source account and whose target account (toid) has the
     * expense type. min(_id) gives each month-group an _id, so the row can back a cursor that
     * needs that column.
     */
    private static final String SUM_OF_MONTHLY_EXPENSE = String.format(" \tselect \n" + "\t\tmin(trans.%1$s) as %1$s, \n"
                    + "\t\tsum(trans.%2$s) as %7$s, \n"
                    + "\t\tstrftime('%%Y-%%m', datetime(trans.%3$s / 1000, 'unixepoch')) as %8$s \n" + " \tfrom %9$s as trans"
                    + " inner join %10$s as acc" + " on trans.%4$s = acc.%1$s  \n" + " \twhere trans.%5$s is not null \n"
                    + "\t and acc.%11$s = %12$d\n" + "\t and trans.%13$s = 0 "
                    + "\tgroup by " + "%8$s \n",
            "_id",//1
            "amount",//2
            "timestamp",//3
            "toid",//4
            "fromid",//5
            "transact",//6
            QUERYKEY_MONTHLYSUM_EXPENSE,//7
            QUERYKEY_MONTHLYSUM_DATE,//8
            "transact",//9
            "account",//10
            "atype",//11
            AccountType.EXPENSE.getType(),//12
            "_deleted"//13
    );

    static {
        // query and update share these codes. A URI valid for one method falls into the other
        // method's default branch.
        uriMatcher.addURI(PROVIDER_NAME, "monthlysummary", URICODE_MONTHLYSUM);
        uriMatcher.addURI(PROVIDER_NAME, "maxofmonthlysummary", URICODE_MAX_OF_MONTHLYSUM);
        uriMatcher.addURI(PROVIDER_NAME, "transactionsumfrom", URICODE_TRANSACTION_SUM_FROM);
        uriMatcher.addURI(PROVIDER_NAME, "transactionshift", URICODE_TRANSACTION_SHIFT);
        uriMatcher.addURI(PROVIDER_NAME, "watchsummary", URICODE_WATCH_SUM);
        uriMatcher.addURI(PROVIDER_NAME, "watchlogsummary", URICODE_WATCHLOG_SUM);
        uriMatcher.addURI(PROVIDER_NAME, "watchlogsummarymax", URICODE_WATCHLOG_SUM_MAX);
        uriMatcher.addURI(PROVIDER_NAME, "unwatchedaccounts", URICODE_UNWATCHED_ACCOUNTS);
        uriMatcher.addURI(PROVIDER_NAME, "sumunwatchedaccounts", URICODE_SUM_UNWATCHED_ACCOUNTS);
        uriMatcher.addURI(PROVIDER_NAME, "expenses", URICODE_EXPENSES);
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Every branch ignores projection, selection and sortOrder; only selectionArgs matter, and
     * what they must hold depends on the URI. The cursor is returned open and the caller closes
     * it. String.format here only inserts column names and integer type codes, which is why the
     * locale lint is suppressed.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {
        final Cursor cursor;
        SQLiteDatabase db = getMoneyOpenHelper().getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case URICODE_MONTHLYSUM:

                // The expense subquery is the left side of the join, so a month with income but no
                // expense never appears. In a month with expense but no income, the income column
                // is null. Sorting by the "yyyy-MM" text is chronological because month and year
                // are zero-padded.
                String strQuery = " select \n" + "\texp._id, " + "\texp."
                        + QUERYKEY_MONTHLYSUM_DATE + ", " + "\tinc." + QUERYKEY_MONTHLYSUM_INCOME + ", " + "\texp."
                        + QUERYKEY_MONTHLYSUM_EXPENSE + " " + "\tfrom (" + SUM_OF_MONTHLY_EXPENSE + ") as exp \n"
                        + "\t\tleft outer join \n" + "\t\t(" + SUM_OF_MONTHLY_INCOME + ") as inc on " + "\t\t\texp."
                        + QUERYKEY_MONTHLYSUM_DATE + " = " + "\t\t\tinc." + QUERYKEY_MONTHLYSUM_DATE + " \n" + "   order by exp."
                        + QUERYKEY_MONTHLYSUM_DATE + " ";

                Log.d(LOGTAG, "query: " + strQuery);

                cursor = db.rawQuery(strQuery, null);
                break;

            case URICODE_MAX_OF_MONTHLYSUM:

                // This uses the same join as the monthly summary but collapses it to one row. MAX
                // skips nulls, so a month without income does not lower the income maximum. With
                // no expense months at all, the row's values are null.
                strQuery = " select \n" + "\tMIN(exp._id) as _id, " + "\tMAX(inc." + QUERYKEY_MONTHLYSUM_INCOME + ") as "
                        + QUERYKEY_MONTHLYSUM_INCOME + ", " + "\tMAX(exp." + QUERYKEY_MONTHLYSUM_EXPENSE + ") as "
                        + QUERYKEY_MONTHLYSUM_EXPENSE + "\tfrom (" + SUM_OF_MONTHLY_EXPENSE + ") as exp \n"
                        + "\t\tleft outer join \n" + "\t\t(" + SUM_OF_MONTHLY_INCOME + ") as inc" + " on " + "\t\t\texp."
                        + QUERYKEY_MONTHLYSUM_DATE + " = " + "\t\t\tinc." + QUERYKEY_MONTHLYSUM_DATE + " \n" + "   order by exp."
                        + QUERYKEY_MONTHLYSUM_DATE + " ";

                Log.d(LOGTAG, "query: " + strQuery);

                cursor = db.rawQuery(strQuery, null);
                break;

            case URICODE_TRANSACTION_SUM_FROM:

                // A null array or any length other than 1 throws before the query runs.
                if (selectionArgs == null || selectionArgs.length != 1) throw new IllegalArgumentException(
                        "Selection arguments must be exactly one parameter, the timestamp.");

                // The left join is narrowed by the filter on a.currency, so only transactions
                // whose target account exists and uses the default currency are summed. The bound
                // currency comes from preferences, not from the caller.
                strQuery = String.format(" select sum(t.%s) as %s, a.%s as %s \n" + " from %s as t left join %s as a on t.%s = a.%s \n"
                                + " where t.%s >= ? and a.%s = ? and a.%s = 0\n" + " group by a.%s",
                        "amount", QUERYKEY_CURRENCY_SUM, "atype",
                        "atype", "transact", "account",
                        "toid", "_id",
                        "timestamp", "currency",
                        "_deleted", "atype");
                Log.w(LOGTAG, strQuery);

                // If the "default_currency" preference was never set, the fallback is the currency
                // from app resources.
                String currency = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("default_currency",
                        getContext().getResources().getString(R.string.pref_default_currency));
                // Argument order follows the placeholders: first the caller's timestamp (inclusive
                // lower bound), then the currency.
                cursor = db.rawQuery(strQuery, new String[] { selectionArgs[0], currency });
                break;

            case URICODE_WATCH_SUM:

                if (selectionArgs == null || selectionArgs.length != 1)
                    throw new IllegalArgumentException("Selection arguments must be exactly one parameter, the WatchBase as integer.");

                // created is reused as _id so the rows can feed a cursor adapter. Watches that
                // share both created and lasttransact are summed into one row, and rows are
                // ordered by created.
                cursor = db.query("watch as w", new String[] { "w.created as _id",
                                "sum(w.amount) as " + QUERYKEY_SUM_BALANCE,
                                "sum(w.wlimit) as " + QUERYKEY_SUM_LIMIT,
                                "w.created as started",
                                "w.lasttransact as ended" },
                        "w.wbase = ? and _deleted = 0 ",
                        selectionArgs,
                        "created, lasttransact",
                        null,
                        "created");
                break;

            case URICODE_WATCHLOG_SUM:

                if (selectionArgs == null || selectionArgs.length != 1)
                    throw new IllegalArgumentException("Selection arguments must be exactly one parameter, the WatchBase as integer.");

                // Each watch log is joined to its watch only to filter by the watch's wbase.
                // Deletion is checked on the log row (wl._deleted), and grouping is per
                // started/ended period.
                cursor = db.query("watchlog as wl left join watch as w on wl.rwatchid = w._id",
                        new String[] { "wl.started as _id",
                                "sum(wl.balance) as " + QUERYKEY_SUM_BALANCE,
                                "sum(wl.wllimit) as " + QUERYKEY_SUM_LIMIT,
                                "wl.started as started",
                                "wl.ended as ended" },
                        "w.wbase = ? and wl._deleted = 0 ",
                        selectionArgs,
                        "started, ended",
                        null,
                        "started");
                break;

            case URICODE_WATCHLOG_SUM_MAX:

                if (selectionArgs == null || selectionArgs.length != 1)
                    throw new IllegalArgumentException("Selection arguments must be exactly one parameter, the WatchBase as integer.");

                // The inner query sums each period and the outer query takes both the maximum and
                // the total of those period sums. Example: periods with balances 30 and 50 give
                // summaxbalance 50 and sumbalance 80. Deletion here is checked on the watch's
                // _deleted flag.
                cursor = db.rawQuery(
                        "select max(r.bal) as "+QUERYKEY_SUMMAX_BALANCE+", max(r.lim) as "+QUERYKEY_SUMMAX_LIMIT+", " +
                        "       sum(r.bal) as "+QUERYKEY_SUM_BALANCE+", sum(r.lim) as "+QUERYKEY_SUM_LIMIT+" " +
                        " from (" +
                            "\t\t\tselect sum(wl.balance) as bal, sum(wl.wllimit) as lim" +
                            "\t\t\tfrom watchlog as wl left join watch as w on wl.rwatchid = w._id" +
                            "\t\t\twhere w.wbase = ? and w._deleted = 0 " +
                            "\t\t\tgroup by started, ended " +
                        "    ) as r", selectionArgs);

                dumpCursor(cursor);

                break;

            case URICODE_UNWATCHED_ACCOUNTS:

                if (selectionArgs == null || selectionArgs.length != 1)
                    throw new IllegalArgumentException("Selection arguments must be exactly one parameter, the WatchBase as integer.");

                // Returns expense accounts that are not deleted and are not linked through
                // watchedaccount to any watch of the given base. The watch's own deleted flag is
                // not checked in this subquery.
                strQuery = "select acc.* " + "from " + "\t\taccount as acc " + "\twhere "
                        + "\t\tacc._deleted = 0 and " + "\t\tacc.atype = " + AccountType.EXPENSE.getType() + " and "
                        + "\t\tacc._id not in (" + "\t\t\t\tselect wa.accountid"
                        + "\t\t\tfrom watchedaccount as wa " + "\t\t\t\tleft join watch as w "
                        + "\t\t\t\ton wa.watchid = w._id"
                        + "\t\t\t\twhere w.wbase = ?" + "\t\t)";

                cursor = db.rawQuery(strQuery, selectionArgs);
                dumpCursor(cursor);

                break;

            case URICODE_SUM_UNWATCHED_ACCOUNTS:

                // only the WatchBase given: take the whole period up to now
                if (selectionArgs.length == 1)
                    selectionArgs = new String[] { selectionArgs[0], "0", System.currentTimeMillis() + "" };

                // Placeholder order is WatchBase ID, then from, then to, and both time bounds are
                // inclusive. A watch marked deleted does not count as watching an account. Being
                // an aggregate, the query always yields one row, and sumvalue is null when nothing
                // matches.
                strQuery = "select sum(t.amount) as sumvalue "
                        + "from "
                        + " \ttransact as t left join "
                        + "\t\taccount as acc on"
                        + "\t\tt.toid = acc._id"
                        // where target account is not watched by current WatchBase
                        + "\twhere " + "\t\tacc._deleted = 0 and " + "\t\tacc.atype = "
                        + AccountType.EXPENSE.getType() + " and " + "\t\tacc._id not in ("
                        + "\t\t\t\tselect wa.accountid"
                        + "\t\t\tfrom watchedaccount as wa "
                        + "\t\t\t\tleft join watch as w "
                        + "\t\t\t\ton wa. watchid = w._id"
                        + "\t\t\t\twhere w.wbase = ?"
                        + "\t\t\t\tand w._deleted = 0"
                        + "\t\t) and " + "\t\tt.timestamp >= ? and "
                        + "\t\tt.timestamp <= ? and "
                        + "\t\tt._deleted = 0";

                cursor = db.rawQuery(strQuery, selectionArgs);

                strQuery = "select wa.accountid, w.wname"
                        + "\t\t\tfrom watchedaccount as wa "
                        + "\t\t\t\tleft join watch as w "
                        + "\t\t\t\ton wa. watchid = w._id"
                        + "\t\t\t\twhere w.wbase = ?"
                        + "\t\t\t\tand w._deleted = 0";

                Cursor c = db.rawQuery(strQuery, new String[] { selectionArgs[0] });
                dumpCursor(c);
                c.close();

                break;

            case URICODE_EXPENSES:

                // Months are grouped like the monthly summary, on the same "yyyy-MM" key.
                cursor = db.rawQuery("select min(_id) as _id, "
                        + "strftime('%Y-%m', datetime(timestamp / 1000, 'unixepoch')) as " + QUERYKEY_MONTHLYSUM_DATE + ", "
                        + "sum(amount) as " + QUERYKEY_MONTHLYSUM_EXPENSE + " "
                        + "from transact where toid = ? and timestamp >= ? and timestamp <= ? and _deleted = 0 "
                        + "group by " + QUERYKEY_MONTHLYSUM_DATE + " order by " + QUERYKEY_MONTHLYSUM_DATE, selectionArgs);
                break;

            default:
                // This branch is also reached for the transaction-shift URI, which only update
                // handles.
                throw new IllegalArgumentException("No match for uri: " + uri + ", Uri code: " + uriMatcher.match(uri));
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                         String[] selectionArgs) {
        SQLiteDatabase db = getMoneyOpenHelper().getWritableDatabase();

        switch (uriMatcher.match(uri)) {

            // Every transaction timestamp moves by the same amount, so the newest one lands on the
            // current time and all gaps between transactions are kept. Example: newest is 1000,
            // now is 1500, so diff is 500 and a transaction at 700 becomes 1200.
            case URICODE_TRANSACTION_SHIFT:

                // get the latest timestamp of transactions, for shift on this value

                String[] columnsMatrix = new String[] { "timestamp" };
                Cursor curMonitorSumm = db.query("transact", columnsMatrix, null, null, null, null,
                        "timestamp DESC LIMIT 1");

                curMonitorSumm.moveToFirst();

                // With no transactions, getLong would have no row to read, so the method returns
                // before computing diff.
                if (curMonitorSumm.getCount() == 0) { curMonitorSumm.close(); return 0; } // no transactions

                final long timelast = curMonitorSumm.getLong(curMonitorSumm.getColumnIndex("timestamp")); // Get the latest
                // transaction timestamp
                final long diff = System.currentTimeMillis() - timelast;
                curMonitorSumm.close();

                // shift each transaction on this value
                String query = String.format("update %s set %s = %s + ?", "transact",
                        "timestamp", "timestamp");
                // diff is bound as text; SQLite converts numeric-looking text in arithmetic, so
                // timestamp + ? adds numerically.
                db.execSQL(query, new String[] { diff + "" });

                logUpdateCount(db);

                break;
        }
        return 0;
    }
}
