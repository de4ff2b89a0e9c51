/*
 * Defines the SQLite schema of a money database and serves as the abstract base for a
 * ContentProvider over it. It holds the table and column names, the content URIs, the create
 * statements and a chain of one-version upgrade steps. The provider's onCreate builds an
 * OpenHelper with the fixed database name and version, and subclasses reach it through
 * getMoneyOpenHelper. A fresh install runs every create statement and then the alter statements
 * that upgrade steps 10 and 12 also apply, so the transaction and rule tables gain those columns
 * the same way on both paths. Static helpers log cursor contents and SQLite's changes() count for
 * debugging.
 */
package com.dalvenia.money.provider;

import android.content.ContentProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;

import java.util.Arrays;
import java.util.Date;

public abstract class Db extends ContentProvider {

    /**
     * Tag for every log call in this class, including those made from the nested helper and the
     * static debug methods.
     */
    protected static final String LOGTAG = Db.class.getSimpleName();

    public static class OpenHelper extends SQLiteOpenHelper {
        protected static final String DATABASE_NAME = "money.db";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases. Each
         * new version needs a matching case in onUpgrade and the same steps in onCreate; otherwise
         * the upgrade reaches the default case and throws.
         */
        protected static final int DATABASE_VERSION = 13;

        /**
         * Kept only for upgrade steps 6 and 7, which read the default-currency preference and the
         * currency resources.
         */
        private final Context context;

        public OpenHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.context = context;
        }

        /**
         * Read by Db.onCreate, so the version passed to the helper always equals DATABASE_VERSION.
         */
        public static int getDatabaseVersion() {
            return DATABASE_VERSION;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_ACCOUNT);
            db.execSQL(CREATE_TABLE_TRANSACTION);
            db.execSQL(CREATE_TABLE_WATCH);
            db.execSQL(CREATE_TABLE_WATCHEDACCOUNT);
            db.execSQL(CREATE_TABLE_WATCHLOG);
            db.execSQL(CREATE_TABLE_TSR);
            db.execSQL(ALTER_TABLE_TRANSACTION_V11_1);
            db.execSQL(ALTER_TABLE_TRANSACTION_V11_2);
            db.execSQL(ALTER_TABLE_TSR_V11_1);
            db.execSQL(ALTER_TABLE_TRANSACTION_V13_1);
            db.execSQL(ALTER_TABLE_TRANSACTION_V13_2);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Worked path from 5 to 13: cases 5 through 12 each run, and the check in case 12 (13
            // == newVersion) breaks. An oldVersion outside 1..12, or a newVersion above 13, runs
            // into the default case and throws, so the open fails.
            Log.w(LOGTAG, "Upgrading from version " + oldVersion + " to " + newVersion + ".");
            // Each case upgrades by one version and falls through until newVersion is reached.
            switch (oldVersion) {
                case 1:
                    // Version 1 had only the account table. These statements use the current
                    // definitions, so the new transaction and watch tables already contain columns
                    // that later steps add. That is why steps 5 and 6 check hasColumn before
                    // altering them.
                    db.execSQL(CREATE_TABLE_TRANSACTION);
                    db.execSQL(CREATE_TABLE_WATCH);
                    db.execSQL(CREATE_TABLE_WATCHEDACCOUNT);
                    if (2 == newVersion)
                        break;
                case 2:
                    // Dropping and recreating discards every watch row. Steps 2 and 3 do the same
                    // thing, so a database at version 2 loses its watches twice on the way up.
                    db.execSQL("drop table " + TABLE_WATCH);
                    db.execSQL(CREATE_TABLE_WATCH);
                    if (3 == newVersion)
                        break;
                case 3:
                    db.execSQL("drop table " + TABLE_WATCH);
                    db.execSQL(CREATE_TABLE_WATCH);
                    if (4 == newVersion)
                        break;
                case 4:
                    db.execSQL(CREATE_TABLE_WATCHLOG);
                    if (5 == newVersion)
                        break;
                case 5:
                    // These two alters have no hasColumn guard, unlike the watch ones below. If
                    // the account table already had either column, SQLite would reject the
                    // duplicate column and the upgrade would throw.
                    db.execSQL("alter table " + TABLE_ACCOUNT + " add column " + KEY_ACCOUNT_ICON + " integer not null default 0;");
                    db.execSQL("alter table " + TABLE_ACCOUNT + " add column " + KEY_ACCOUNT_ICONCOLOR + " integer not null default 0;");
                    // The watch table may have been created by step 1, 2 or 3 from the current
                    // statement, which already includes the icon columns. Adding them again
                    // without this check would fail.
                    if (!hasColumn(db, TABLE_WATCH, KEY_WATCH_ICON))
                        db.execSQL("alter table " + TABLE_WATCH + " add column " + KEY_WATCH_ICON + " integer not null default 0;");
                    if (!hasColumn(db, TABLE_WATCH, KEY_WATCH_ICONCOLOR))
                        db.execSQL("alter table " + TABLE_WATCH + " add column " + KEY_WATCH_ICONCOLOR + " integer not null default 0;");
                    if (6 == newVersion)
                        break;
                case 6:
                    // Same reasoning as for watch: a transaction table created in step 1 already
                    // has these four columns.
                    if (!hasColumn(db, TABLE_TRANSACTION, KEY_TRANSACTION_AMOUNT_SRC))
                        db.execSQL("alter table " + TABLE_TRANSACTION + " add column " + KEY_TRANSACTION_AMOUNT_SRC + " real not null default 0;");
                    if (!hasColumn(db, TABLE_TRANSACTION, KEY_TRANSACTION_AMOUNT_SRC_CURRENCY))
                        db.execSQL("alter table " + TABLE_TRANSACTION + " add column " + KEY_TRANSACTION_AMOUNT_SRC_CURRENCY + " text not null default 0;");
                    if (!hasColumn(db, TABLE_TRANSACTION, KEY_TRANSACTION_AMOUNT_DST))
                        db.execSQL("alter table " + TABLE_TRANSACTION + " add column " + KEY_TRANSACTION_AMOUNT_DST + " real not null default 0;");
                    if (!hasColumn(db, TABLE_TRANSACTION, KEY_TRANSACTION_AMOUNT_DST_CURRENCY))
                        db.execSQL("alter table " + TABLE_TRANSACTION + " add column " + KEY_TRANSACTION_AMOUNT_DST_CURRENCY + " text not null default 0;");

                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // Uses the stored preference, or falls back to the bundled default string when
                    // none was ever saved.
                    String defaultCurrency = sharedPrefs.getString("default_currency",context.getResources().getString(R.string.pref_default_currency));

                    // There is no WHERE clause, so every existing transaction is back-filled. A
                    // row with amount 12.5 gets amount_src = 12.5 and amount_dst = 12.5, and both
                    // currency columns get defaultCurrency through the two bound arguments.
                    db.execSQL("update " + TABLE_TRANSACTION + " set "
                            + KEY_TRANSACTION_AMOUNT_SRC + " = " + KEY_TRANSACTION_AMOUNT + ", "
                            + KEY_TRANSACTION_AMOUNT_DST + " = " + KEY_TRANSACTION_AMOUNT + ", "
                            + KEY_TRANSACTION_AMOUNT_SRC_CURRENCY + " = ?, "
                            + KEY_TRANSACTION_AMOUNT_DST_CURRENCY + " = ? "
                            , new String[]{defaultCurrency,defaultCurrency });

                    if (7 == newVersion)
                        break;
                case 7:
                    // Step 7 normalises currencies against the bundled currency_codes list. If the
                    // preferred currency is not in the list, the preference is reset to the
                    // bundled default. commit() writes the preference synchronously before the
                    // account update runs.
                    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String[] currencies = context.getResources().getStringArray(R.array.currency_codes);
                    defaultCurrency = sharedPrefs.getString("default_currency",context.getResources().getString(R.string.pref_default_currency));
                    if (-1 == Arrays.asList(currencies).indexOf(defaultCurrency)){
                        defaultCurrency = context.getResources().getString(R.string.pref_default_currency);
                        SharedPreferences.Editor edit = sharedPrefs.edit();
                        edit.putString("default_currency",defaultCurrency );
                        edit.commit();
                    }
                    // Every account whose currency is outside the list is switched to
                    // defaultCurrency. For example, an account holding a code missing from
                    // currency_codes gets the default, while listed codes stay as they are. The IN
                    // list is built with StringUtils.join over all codes, using a comma separator
                    // and a single-quote argument.
                    db.execSQL("update " + TABLE_ACCOUNT + " set "
                            + KEY_ACCOUNT_CURRENCY + " = ? "
                            + "  where " + KEY_ACCOUNT_CURRENCY +  " not in ("+ StringUtils.join(currencies, ",", "\'") + ")"
                            ,new String[]{defaultCurrency});
                    if (8 == newVersion)
                        break;
                case 8:
                    // Creates the scheduled-rule table from the current statement, without the
                    // onetime column, which step 10 adds.
                    db.execSQL(CREATE_TABLE_TSR);
                    if (9 == newVersion)
                        break;
                case 9:
                    // Dropping and recreating discards any rules stored at version 9.
                    db.execSQL("drop table " + TABLE_TSR);
                    Log.i(LOGTAG,CREATE_TABLE_TSR);
                    db.execSQL(CREATE_TABLE_TSR);

                    if (10 == newVersion)
                        break;
                case 10:
                    // Step 10 adds tsrid and checkflag to transactions and onetime to rules.
                    // onCreate runs these same three statements, so both paths end with these
                    // columns.
                    db.execSQL(ALTER_TABLE_TRANSACTION_V11_1);
                    db.execSQL(ALTER_TABLE_TRANSACTION_V11_2);
                    db.execSQL(ALTER_TABLE_TSR_V11_1);

                    if (11 == newVersion)
                        break;
                case 11:

                    // Step 11 rebuilds the rule table. It renames the table to a copy, creates a
                    // fresh table, adds onetime and copies the rows back with SELECT *. The
                    // positional INSERT only works because ALTER_TABLE_TSR_V11_1 puts onetime last
                    // in the new table, matching its place in the renamed copy, so column count
                    // and order agree. The copy table stays afterwards, and the leading DROP IF
                    // EXISTS clears a leftover copy so the rename cannot collide.
                    String name = TABLE_TSR + "_OLD";
                    String[] sqlExecQueries = new String[]{
                            "DROP TABLE IF EXISTS " + name,
                            "ALTER TABLE " + TABLE_TSR + " RENAME TO " + name,
                            CREATE_TABLE_TSR,
                            ALTER_TABLE_TSR_V11_1,
                            "INSERT INTO " + TABLE_TSR + " SELECT * FROM " + name,
                    };
                    for (String query : sqlExecQueries) {
                        Log.i(LOGTAG, query);
                        db.execSQL(query);
                    }

                    if (12 == newVersion)
                        break;

                case 12:
                    // payer and rating of a transaction, read by the pie and rating reports
                    db.execSQL(ALTER_TABLE_TRANSACTION_V13_1);
                    // Both columns are nullable with no default, so existing transactions get NULL
                    // payer and rating.
                    db.execSQL(ALTER_TABLE_TRANSACTION_V13_2);

                    if (13 == newVersion)
                        break;
                default:
                    // Message carries both versions so the failing path can be read from the crash
                    // log.
                    throw new IllegalArgumentException(String.format("Not implemented version upgrade. old version: %d, new version: %d", oldVersion, newVersion));
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
            Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                int nameIndex = c.getColumnIndex("name");
                while (c.moveToNext()) {
                    if (column.equals(c.getString(nameIndex)))
                        return true;
                }
                return false;
            } finally {
                c.close();
            }
        }

        /**
         * Full current account definition used by fresh installs. It already includes the icon
         * columns that step 5 adds to older databases.
         */
        private static final String CREATE_TABLE_ACCOUNT = "create table " + TABLE_ACCOUNT + " ( "
                + KEY_ID + " integer primary key autoincrement, "
                + KEY_DELETED + " integer not null default 0, "
                + KEY_ACCOUNT_NAME + " text not null, "
                + KEY_ACCOUNT_LASTUSED + " integer not null, "
                + KEY_ACCOUNT_TYPE + " integer not null, "
                + KEY_ACCOUNT_VALUE + " real not null,"
                + KEY_ACCOUNT_CURRENCY + " text not null, "
                + KEY_ACCOUNT_NECESSITY + " integer not null, "
                + KEY_ACCOUNT_CODE + " text not null, "
                + KEY_ACCOUNT_LIMIT + " float not null, "
                + KEY_ACCOUNT_REPORTDAY_OR_ASSETCOUNT + " integer not null, "
                + KEY_ACCOUNT_NEGATIVEENABLED + " integer not null,"
                + KEY_ACCOUNT_PURCHASEDATE + " integer not null,"
                + KEY_ACCOUNT_ICON + " integer not null default 0,"
                + KEY_ACCOUNT_ICONCOLOR + " integer not null default 0,"
                + KEY_ACCOUNT_PURCHASEVALUE + " real not null"
                + " );";

        /**
         * The foreign keys tie both account ids to account._id; fromid is nullable while toid is
         * required. tsrid, checkflag, payer and rating are absent here and are added only by the
         * ALTER_TABLE_TRANSACTION statements.
         */
        private static final String CREATE_TABLE_TRANSACTION = "create table " + TABLE_TRANSACTION + " ( "
                + KEY_ID + " integer primary key autoincrement, "
                + KEY_DELETED + " integer not null default 0, "
                + KEY_TRANSACTION_ACCOUNT_FROMID + " integer, "
                + KEY_TRANSACTION_ACCOUNT_TOID + " integer not null, "
                + KEY_TRANSACTION_TIME + " integer not null, "
                + KEY_TRANSACTION_AMOUNT + " real not null,"

                + KEY_TRANSACTION_AMOUNT_SRC + " real not null,"
                + KEY_TRANSACTION_AMOUNT_SRC_CURRENCY + " text not null,"
                + KEY_TRANSACTION_AMOUNT_DST + " real not null,"
                + KEY_TRANSACTION_AMOUNT_DST_CURRENCY + " text not null,"

                + KEY_TRANSACTION_DESCRIPTION + " text not null, "
                + "foreign key (" + KEY_TRANSACTION_ACCOUNT_FROMID + ") "
                + "  references " + TABLE_ACCOUNT + " (" + KEY_ID + ") ,"
                + "foreign key (" + KEY_TRANSACTION_ACCOUNT_TOID + ") "
                + "  references " + TABLE_ACCOUNT + " (" + KEY_ID + ")"
                + " );";

        /**
         * Used by steps 1 to 3 as well as onCreate, so any watch table built by those steps
         * already has the icon columns.
         */
        private static final String CREATE_TABLE_WATCH = "create table " + TABLE_WATCH + " ( "
                + KEY_ID + " integer primary key autoincrement, "
                + KEY_DELETED + " integer not null default 0, "
                + KEY_WATCH_FROM + " integer not null, "
                + KEY_WATCH_TO + " integer not null, "
                + KEY_WATCH_BASE + " integer not null, "
                + KEY_WATCH_LIMIT + " real not null,"
                + KEY_WATCH_AMOUNT + " real not null,"
                + KEY_WATCH_NAME + " text not null,"
                + KEY_WATCH_ICON + " integer not null default 0,"
                + KEY_WATCH_ICONCOLOR + " integer not null default 0,"
                + KEY_WATCH_EXPENSEWATCH + " integer not null "
                + " );";

        /**
         * Join table linking a watch to each of its accounts through two foreign keys.
         */
        private static final String CREATE_TABLE_WATCHEDACCOUNT = "create table " + TABLE_WATCHEDACCOUNT + " ( "
                + KEY_ID + " integer primary key autoincrement, "
                + KEY_DELETED + " integer not null default 0, "
                + KEY_WATCHEDACCOUNT_WATCHID + " integer not null, "
                + KEY_WATCHEDACCOUNT_ACCOUNTID + " integer not null, "
                + "foreign key (" + KEY_WATCHEDACCOUNT_WATCHID + ") "
                + "  references " + TABLE_WATCH + " (" + KEY_ID + ") ,"
                + "foreign key (" + KEY_WATCHEDACCOUNT_ACCOUNTID + ") "
                + "  references " + TABLE_ACCOUNT + " (" + KEY_ID + ") "
                + " );";

        private static final String CREATE_TABLE_WATCHLOG = "create table " + TABLE_WATCHLOG + " ( "
                + KEY_ID + " integer primary key autoincrement, "
                + KEY_DELETED + " integer not null default 0, "
                + KEY_WATCHLOG_STARTED + " integer not null, "
                + KEY_WATCHLOG_ENDED + " integer not null, "
                + KEY_WATCHLOG_RELATED_WATCHID + " integer not null, "
                + KEY_WATCHLOG_BALANCE + " real not null, "
                + KEY_WATCHLOG_LIMIT + " real not null"
                + ");";

        /**
         * Public and also run by steps 8, 9 and 11. Changing it changes what those steps build,
         * and the INSERT … SELECT * in step 11 relies on its column order matching the renamed
         * table.
         */
        public static final String CREATE_TABLE_TSR = "create table " + TABLE_TSR + " ("
                + KEY_ID + " integer primary key autoincrement, "
                + KEY_DELETED + " integer not null default 0, "
                + KEY_TSR_STARTED + " integer, "
                + KEY_TSR_ENDED + " integer, "
                + KEY_TSR_ACTIVE + " integer, "
                + KEY_TSR_MAX_TRIGGER_COUNT + " integer not null, "
                + KEY_TSR_FREQUENCY_MODE + " integer not null, "
                + KEY_TSR_FREQUENCY + " integer not null, "
                + KEY_TSR_DAY_OF_INTERVAL + " integer not null, "
                + KEY_TSR_WORKDAY_ONLY + " integer not null, "
                + KEY_TSR_TRANSACTION_MODE + " integer not null, "
                + KEY_TSR_TRANSACTION_FROM + " integer, "
                + KEY_TSR_TRANSACTION_TO + " integer not null, "
                + KEY_TSR_TRANSACTION_AMOUNT + " real not null, "
                + KEY_TSR_TRANSACTION_CURRENCY + " string not null, "
                + KEY_TSR_TRANSACTION_DESCR + " string not null, "
                + KEY_TSR_TRANSACTION_RATING + " integer, "
                + KEY_TSR_TRIGGER_COUNT + " integer not null default 0, "
                + KEY_TSR_TRIGGER_LAST + " integer not null default 0"
                + ");";
        /**
         * These alter constants are shared by onCreate and onUpgrade, so one edit changes both the
         * fresh-install and the upgrade schema.
         */
        public static final String ALTER_TABLE_TRANSACTION_V11_1 = "alter table " + TABLE_TRANSACTION + " add column " + KEY_TRANSACTION_TSRID + " integer;";
        public static final String ALTER_TABLE_TRANSACTION_V11_2 = "alter table " + TABLE_TRANSACTION + " add column " + KEY_TRANSACTION_CHECKFLAG + " integer not null default 0;";
        public static final String ALTER_TABLE_TRANSACTION_V13_1 = "alter table " + TABLE_TRANSACTION + " add column " + KEY_TRANSACTION_PAYER + " text;";
        public static final String ALTER_TABLE_TRANSACTION_V13_2 = "alter table " + TABLE_TRANSACTION + " add column " + KEY_TRANSACTION_RATING + " integer;";
        public static final String ALTER_TABLE_TSR_V11_1 = "alter table " + TABLE_TSR + " add column " + KEY_TSR_ONETIME + " integer not null default 0;";

    }





    /**
     * Assigned in onCreate and read by subclasses through getMoneyOpenHelper.
     */
    protected OpenHelper moneyOpenHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper does not open the file here; the helper's onCreate or onUpgrade runs on
        // the first getReadableDatabase or getWritableDatabase call. Returning true reports the
        // provider as loaded.
        moneyOpenHelper = new OpenHelper(getContext(), getDatabaseName(), null, OpenHelper.getDatabaseVersion());
        return true;
    }

    /**
     * Must be called on the same connection right after the statement whose effect is wanted,
     * because changes() reports only the most recent write.
     */
    public static void logUpdateCount(SQLiteDatabase changes) {
        Log.d(LOGTAG, "affectedRowCount: " + getUpdateCount(changes));
    }

    public static void dumpCursor(Cursor c) {
        dumpCursor(LOGTAG, c);
    }

    /**
     * Column indexes are resolved once before the row loop. The method logs the column names and
     * the row count, then each row as a zero-padded index and comma-separated values, for example
     * "   0.: 3, 12.5, ". An empty cursor logs only the header. The cursor is left past the last
     * row, so a caller that reads it afterwards must move it back.
     */
    public static void dumpCursor(String tag, Cursor c) {
        String[] colNames = c.getColumnNames();
        int[] colIndexes = new int[colNames.length];
        for (int i=0; i<colIndexes.length; i++) {
            colIndexes[i] = c.getColumnIndex(colNames[i]);
        }

        Log.d(tag,"----");
        Log.d(tag, Arrays.toString(colNames));
        Log.d(tag,"----");
        Log.d(tag, "Result size: " + c.getCount());
        Log.d(tag, "----");

        c.moveToFirst();
        for (int i=0; i<c.getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            for (int j=0; j<colIndexes.length; j++) {
                sb.append(c.getString(colIndexes[j]));
                // The timestamp column is also printed as a Date, which treats the stored long as
                // epoch milliseconds.
                if (KEY_TRANSACTION_TIME.equals(colNames[j])){
                    sb.append("("+new Date(c.getLong(colIndexes[j]))+")");
                }
                sb.append(", ");
            }
            Log.d(tag, String.format("%4d.: %s", i, sb.toString()));
            c.moveToNext();
        }
        Log.d(tag,"----");
    }

    /**
     * SQLite's changes() gives the rows changed by the last INSERT, UPDATE or DELETE on this
     * connection. The value is read through the affected_row_count alias, and 0 is returned when
     * the query yields no row.
     */
    public static int getUpdateCount(SQLiteDatabase changes) {
        int row_count_source=0;
        Cursor cursor = changes.rawQuery("SELECT changes() AS affected_row_count",null);
        if(cursor != null && (cursor.getCount() > 0))
        {
            if (cursor.moveToFirst())
                row_count_source = cursor.getInt(cursor.getColumnIndex("affected_row_count"));
        }
        if (cursor != null)
            cursor.close();
        return row_count_source;
    }

    /**
     * Static, so the provider's onCreate and other code can name the file without a helper
     * instance.
     */
    public static String getDatabaseName() {
        return OpenHelper.DATABASE_NAME;
    }

    protected OpenHelper getMoneyOpenHelper() {
        return moneyOpenHelper;
    }

    /**
     * Column names of the account table. icon and iconcolor reuse the same strings as the watch
     * table, so a query joining both tables must qualify them.
     */
    public static final String TABLE_ACCOUNT = "account";
    public static final String KEY_ACCOUNT_NAME = "name";
    public static final String KEY_ACCOUNT_LASTUSED = "lastused";
    public static final String KEY_ACCOUNT_TYPE = "atype";
    public static final String KEY_ACCOUNT_VALUE = "cvalue";
    public static final String KEY_ACCOUNT_CURRENCY = "currency";
    public static final String KEY_ACCOUNT_NECESSITY = "necessity";
    public static final String KEY_ACCOUNT_CODE = "code";
    public static final String KEY_ACCOUNT_LIMIT = "alimit";
    public static final String KEY_ACCOUNT_REPORTDAY_OR_ASSETCOUNT = "reportday";
    public static final String KEY_ACCOUNT_NEGATIVEENABLED = "negative";
    public static final String KEY_ACCOUNT_PURCHASEDATE = "pdate";
    public static final String KEY_ACCOUNT_PURCHASEVALUE = "pvalue";
    public static final String KEY_ACCOUNT_ICON = "icon";
    public static final String KEY_ACCOUNT_ICONCOLOR = "iconcolor";

    /**
     * All URIs use the com.dalvenia.money.provider authority. That authority has to match the
     * provider's registration for resolvers to reach it.
     */
    public static final Uri URI_ACCOUNT = Uri.parse("content://com.dalvenia.money.provider/account");
    public static final Uri URI_ACCOUNT_RELATED_WATCHES = Uri.parse("content://com.dalvenia.money.provider/account/relatedwatches");
    public static final Uri URI_FIND_AND_CLEAR_WATCHES = Uri.parse("content://com.dalvenia.money.provider/clearwatch/find");

    /**
     * The table is named "transact" in SQL; the content URI below uses the path "transaction".
     */
    public static final String TABLE_TRANSACTION = "transact";
    public static final String KEY_TRANSACTION_ACCOUNT_FROMID = "fromid";
    public static final String KEY_TRANSACTION_ACCOUNT_TOID = "toid";
    public static final String KEY_TRANSACTION_TIME = "timestamp";
    public static final String KEY_TRANSACTION_AMOUNT = "amount";
    public static final String KEY_TRANSACTION_AMOUNT_SRC = "amount_src";
    public static final String KEY_TRANSACTION_AMOUNT_SRC_CURRENCY = "amount_src_curr";
    public static final String KEY_TRANSACTION_AMOUNT_DST = "amount_dst";
    public static final String KEY_TRANSACTION_AMOUNT_DST_CURRENCY = "amount_dst_curr";
    public static final String KEY_TRANSACTION_DESCRIPTION = "comment";
    public static final String KEY_TRANSACTION_TSRID = "tsrid";
    public static final String KEY_TRANSACTION_CHECKFLAG = "checkflag";
    public static final String KEY_TRANSACTION_PAYER = "payer";
    public static final String KEY_TRANSACTION_RATING = "rating";
    public static final Uri URI_TRANSACTION = Uri.parse("content://com.dalvenia.money.provider/transaction");
    public static final Uri URI_SUMTRANSACTIONS = Uri.parse("content://com.dalvenia.money.provider/sumtransactions");
    public static final Uri URI_TRANSACTION_WITH_DETAILS = Uri.parse("content://com.dalvenia.money.provider/transactionwithdetails");
    public static final Uri URI_TRANSACTION_SAFE_REMOVE = Uri.parse("content://com.dalvenia.money.provider/removetransaction");
    /**
     * None of these QUERYKEY names is a column in any create statement above.
     */
    public static final String QUERYKEY_FROM_NAME = "fromname";
    public static final String QUERYKEY_FROM_TYPE = "fromtype";
    public static final String QUERYKEY_FROM_ICON = "fic";
    public static final String QUERYKEY_FROM_ICONCOLOR = "ficc";
    public static final String QUERYKEY_TO_ICON = "tic";
    public static final String QUERYKEY_TO_ICONCOLOR = "ticc";
    public static final String QUERYKEY_TO_NAME = "toname";
    public static final String QUERYKEY_TO_TYPE = "totype";
    public static final String QUERYKEY_SUMVALUE = "sumvalue";

    public static final String TABLE_WATCH = "watch";
    public static final String KEY_WATCH_FROM = "created";
    public static final String KEY_WATCH_TO = "lasttransact";
    public static final String KEY_WATCH_BASE = "wbase";
    public static final String KEY_WATCH_LIMIT = "wlimit";
    /**
     * Same string as KEY_TRANSACTION_AMOUNT, so a join of watch and transact needs table-qualified
     * names.
     */
    public static final String KEY_WATCH_AMOUNT = "amount";
    public static final String KEY_WATCH_NAME = "wname";
    public static final String KEY_WATCH_EXPENSEWATCH = "isexpensewatch";
    public static final String KEY_WATCH_ICON = "icon";
    public static final String KEY_WATCH_ICONCOLOR = "iconcolor";
    public static final String QUERYKEY_UNUSEDACCOUNT_WATCHBASE = "watchbase";
    /**
     * Holds the same string as KEY_WATCH_EXPENSEWATCH.
     */
    public static final String QUERYKEY_UNUSEDACCOUNT_EXPENSEWATCH = "isexpensewatch";
    public static final Uri URI_WATCH = Uri.parse("content://com.dalvenia.money.provider/watch");
    public static final Uri URI_WATCH_RELATED_EXPENSE_TRANSACTIONS = Uri.parse("content://com.dalvenia.money.provider/watchtransactions");
    public static final Uri URI_WATCHEDACCOUNT = Uri.parse("content://com.dalvenia.money.provider/watchedaccount");
    public static final Uri URI_UNWATCHEDACCOUNTS = Uri.parse("content://com.dalvenia.money.provider/unwatchedaccount");
    public static final Uri URI_UNUSEDACCOUNT = Uri.parse("content://com.dalvenia.money.provider/unusedaccount");
    public static final String TABLE_WATCHEDACCOUNT = "watchedaccount";
    public static final String KEY_WATCHEDACCOUNT_WATCHID = "watchid";
    public static final String KEY_WATCHEDACCOUNT_ACCOUNTID = "accountid";

    public static final String TABLE_WATCHLOG = "watchlog";
    /**
     * started and ended are also the names of rule-table columns (KEY_TSR_STARTED, KEY_TSR_ENDED).
     */
    public static final String KEY_WATCHLOG_STARTED = "started";
    public static final String KEY_WATCHLOG_ENDED = "ended";
    public static final String KEY_WATCHLOG_RELATED_WATCHID = "rwatchid";
    public static final String KEY_WATCHLOG_BALANCE = "balance";
    public static final String KEY_WATCHLOG_LIMIT = "wllimit";
    public static final Uri URI_WATCHLOG = Uri.parse("content://com.dalvenia.money.provider/watchlog");
    public static final Uri URI_WATCHLOG_WITH_WATCH = Uri.parse("content://com.dalvenia.money.provider/watchlogwithwatch");

    public static final Uri URI_TSR= Uri.parse("content://com.dalvenia.money.provider/tsr");
    public static final Uri URI_TSR_WITH_DETAILS = Uri.parse("content://com.dalvenia.money.provider/tsrwithdetails");
    public static final String TABLE_TSR = "trschedrule";
    public static final String KEY_TSR_ACTIVE = "active";
    public static final String KEY_TSR_ENDED = "ended";
    public static final String KEY_TSR_STARTED = "started";
    public static final String KEY_TSR_MAX_TRIGGER_COUNT = "maxtrigcnt";
    public static final String KEY_TSR_FREQUENCY_MODE = "frequency_mode";
    public static final String KEY_TSR_FREQUENCY = "frequency";
    public static final String KEY_TSR_DAY_OF_INTERVAL = "dayofinterval";
    public static final String KEY_TSR_WORKDAY_ONLY = "workday";
    public static final String KEY_TSR_TRANSACTION_MODE = "transact_mode";
    public static final String KEY_TSR_TRANSACTION_FROM = "transact_from";
    public static final String KEY_TSR_TRANSACTION_TO = "transact_to";
    public static final String KEY_TSR_TRANSACTION_AMOUNT = "transact_amount";
    public static final String KEY_TSR_TRANSACTION_CURRENCY = "transact_currency";
    public static final String KEY_TSR_TRANSACTION_DESCR = "transact_descr";
    public static final String KEY_TSR_TRANSACTION_RATING = "transact_rating";
    public static final String KEY_TSR_TRIGGER_COUNT = "trigger_count";
    public static final String KEY_TSR_TRIGGER_LAST = "trigger_last";
    public static final String KEY_TSR_ONETIME = "onetime";

    /**
     * Every table uses _id as its autoincrement primary key, the column name Android's cursor
     * adapters expect, and _deleted as an integer flag that defaults to 0.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_DELETED = "_deleted";

}
