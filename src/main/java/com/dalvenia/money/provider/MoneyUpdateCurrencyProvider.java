package com.dalvenia.money.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalvenia.money.entity.AccountType;

/**
 * Provider to update currency of accounts, watches, watch logs and transactions.
 * <p>
 * Passing parameters:
 * content values with defined fields: new_currency - it is a new currency of account;
 * exchange_rate - multiplier by which amounts have to be changed;
 * old_currency - the currency which is replaced;
 * <p>
 * Other query parameters are not used.
 */
public class MoneyUpdateCurrencyProvider extends MoneyContentProvider {

    private static final String PROVIDER_NAME = "com.dalvenia.money.currencyupdate";

    // --- EXPOSED URIS AND THEIR SQL QUERY PARAMS TO THEM --- //

    /**
     * Keys to query to providers for updating currencies.
     * Content values with defined values in this fields:
     * {@link MoneyUpdateCurrencyProvider#QUERYKEY_NEW_CURRENCY}, {@link MoneyUpdateCurrencyProvider#QUERYKEY_EXCHANGE_RATE}
     * and {@link MoneyUpdateCurrencyProvider#QUERYKEY_OLD_CURRENCY}.
     *
     * See details in description of uris.
     */
    public static final String QUERYKEY_NEW_CURRENCY = "new_currency",
            QUERYKEY_EXCHANGE_RATE = "exchange_rate",
            QUERYKEY_OLD_CURRENCY = "old_currency";

    /**
     * Update currency of each account in the old currency or without currency, except financial assets.
     * Value and limit of the accounts are multiplied by the exchange rate.
     * Not affected to watches and their history.
     * Project parameters and selection args is ignored.
     * For Content values use {@link MoneyUpdateCurrencyProvider#QUERYKEY_NEW_CURRENCY},
     * {@link MoneyUpdateCurrencyProvider#QUERYKEY_OLD_CURRENCY} and {@link MoneyUpdateCurrencyProvider#QUERYKEY_EXCHANGE_RATE}.
     */
    public static final Uri URI_UPDATE_ACCOUNTS = Uri.parse("content://" + PROVIDER_NAME + "/accounts");

    /**
     * Update amounts and limits of each watch.
     * Not affected to accounts and their transactions.
     * Project parameters and selection args is ignored.
     * For Content values use {@link MoneyUpdateCurrencyProvider#QUERYKEY_EXCHANGE_RATE}
     * with conversion how has to be multiplied amounts in watches.
     */
    public static final Uri URI_UPDATE_WATCHES = Uri.parse("content://" + PROVIDER_NAME + "/watches");

    /** Update balances and limits of watchlogs. Not affected to accounts and their transactions. Project parameters and selection args is ignored. @see ${@link MoneyUpdateCurrencyProvider#URI_UPDATE_WATCHES} */
    public static final Uri URI_UPDATE_WATCHLOGS = Uri.parse("content://" + PROVIDER_NAME + "/watchlogs");

    /**
     * Update amounts and currencies of transactions.
     * Project parameters and selection args is ignored.
     * Means by Content values: @see ${@link MoneyUpdateCurrencyProvider#URI_UPDATE_ACCOUNTS}
     */
    public static final Uri URI_UPDATE_TRANSACTIONS = Uri.parse("content://" + PROVIDER_NAME + "/transactions");

    // --- PRIVATE REALIZATION --- //

    private static final String LOGTAG = MoneyStatisticsProvider.class.getSimpleName();

    /**
     * Numbering is local to URI_MATCHER and may overlap codes used by other providers.
     */
    private static final int URICODE_UPDATE_ACCOUNTS = 101,
            URICODE_UPDATE_WATCHES = 102,
            URICODE_UPDATE_WATCHLOGS = 103,
            URICODE_UPDATE_TRANSACTIONS = 104;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(PROVIDER_NAME, "accounts", URICODE_UPDATE_ACCOUNTS);
        URI_MATCHER.addURI(PROVIDER_NAME, "watches", URICODE_UPDATE_WATCHES);
        URI_MATCHER.addURI(PROVIDER_NAME, "watchlogs", URICODE_UPDATE_WATCHLOGS);
        URI_MATCHER.addURI(PROVIDER_NAME, "transactions", URICODE_UPDATE_TRANSACTIONS);
    }

    /**
     * Only update is supported; query, insert and delete always throw IllegalArgumentException.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {
        throw new IllegalArgumentException("Not supported operation: MoneyUpdateCurrencyProvider#query");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalArgumentException("Not supported operation: MoneyUpdateCurrencyProvider#insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Not supported operation: MoneyUpdateCurrencyProvider#delete");
    }

    /**
     * Which ContentValues keys are read depends on the URI: the accounts and transactions URIs
     * read all three keys, the watch and watch log URIs read only the exchange rate.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                         String[] selectionArgs) {
        SQLiteDatabase db = getMoneyOpenHelper().getWritableDatabase();
        String strQuery;
        int result;

        switch (URI_MATCHER.match(uri)) {

            case URICODE_UPDATE_ACCOUNTS:

                // Placeholder order is new currency, rate, rate, old currency. An account matches
                // when its currency equals the old one or is the empty string. A null currency
                // matches neither test. Financial assets are never touched. Example: rate "0.5"
                // turns cvalue 200 into 100.
                strQuery = String.format("update %s \n" + " set %s = ?, \n" + "     %s = %s * ?, \n" + "     %s = %s * ? \n" + " where "
                                + "(%s = ? " + "    or %s = '')" + "   and %s != %s",
                        "account",
                        "currency",

                        "cvalue",
                        "cvalue",

                        "alimit",
                        "alimit",

                        "currency",
                        "currency",
                        "atype", AccountType.FINANCIAL_ASSET.getType());

                db.execSQL(strQuery, new String[] {
                        values.getAsString(QUERYKEY_NEW_CURRENCY),
                        values.getAsString(QUERYKEY_EXCHANGE_RATE),
                        values.getAsString(QUERYKEY_EXCHANGE_RATE),
                        values.getAsString(QUERYKEY_OLD_CURRENCY) });

                result = getUpdateCount(db);

                break;

            case URICODE_UPDATE_WATCHES:

                // There is no where clause, so every watch is rescaled whatever its currency. Each
                // call multiplies again, so rate 2 applied twice doubles the values twice.
                strQuery = String.format("update %s \n" + " set %s = %s * ?, \n" + "     %s = %s * ? \n", "watch",
                        "wlimit", "wlimit", "amount",
                        "amount");

                db.execSQL(strQuery, new String[] { values.getAsString(QUERYKEY_EXCHANGE_RATE),
                        values.getAsString(QUERYKEY_EXCHANGE_RATE) });

                result = getUpdateCount(db);

                break;

            case URICODE_UPDATE_WATCHLOGS:

                // As with watches, every watch log row is rescaled on each call, with no currency
                // filter.
                strQuery = String.format("update %s \n" + " set %s = %s * ?, \n" + "     %s = %s * ? \n", "watchlog",
                        "wllimit", "wllimit",
                        "balance", "balance");

                db.execSQL(strQuery, new String[] { values.getAsString(QUERYKEY_EXCHANGE_RATE),
                        values.getAsString(QUERYKEY_EXCHANGE_RATE) });

                result = getUpdateCount(db);

                break;

            case URICODE_UPDATE_TRANSACTIONS:

                // update amounts

                strQuery = String.format("update %s \n" + "   set %s = %s * ? \n" + " where %s != %s \n" + "    or ("
                                + "%s == %s " + "       and " + "       (%s = ? or %s = ?)) ", "transact",
                        "amount",
                        "amount",

                        "amount_src_curr",
                        "amount_dst_curr",

                        "amount_src_curr",
                        "amount_dst_curr",
                        "amount_src_curr",
                        "amount_dst_curr");

                db.execSQL(strQuery, new String[] { values.getAsString(QUERYKEY_EXCHANGE_RATE),
                        values.getAsString(QUERYKEY_OLD_CURRENCY), values.getAsString(QUERYKEY_OLD_CURRENCY) });

                // The returned count is taken here, so it reflects only the amount update, not the
                // two side updates that follow.
                result = getUpdateCount(db);

                // update from-side

                strQuery = String.format("update %s \n" + "   set %s = %s * ?, \n" + "       %s = ? \n" + " where %s == ? \n",
                        "transact",
                        "amount_src",
                        "amount_src",

                        "amount_src_curr",
                        "amount_src_curr");

                db.execSQL(strQuery, new String[] { values.getAsString(QUERYKEY_EXCHANGE_RATE),
                        values.getAsString(QUERYKEY_NEW_CURRENCY), values.getAsString(QUERYKEY_OLD_CURRENCY) });

                // update to-side

                strQuery = String.format("update %s \n" + "   set %s = %s * ?, \n" + "       %s = ? \n" + " where %s == ? \n",
                        "transact",
                        "amount_dst",
                        "amount_dst",

                        "amount_dst_curr",
                        "amount_dst_curr");

                db.execSQL(strQuery, new String[] { values.getAsString(QUERYKEY_EXCHANGE_RATE),
                        values.getAsString(QUERYKEY_NEW_CURRENCY), values.getAsString(QUERYKEY_OLD_CURRENCY) });

                break;

            default:
                throw new IllegalArgumentException("No match for uri: " + uri + ", Uri code: " + URI_MATCHER.match(uri));
        }

        return result;
    }
}
