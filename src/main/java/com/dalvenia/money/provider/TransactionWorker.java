/*
 * Keeps account balances, watch totals and watch logs in step with rows in the transact table. A
 * new transfer first rolls over expired watches, then debits the source account and its watches
 * and credits the destination; a delete removes the row and applies the same adjustments with
 * opposite signs. Accounts change by the amount in their own currency, while watches and watch
 * logs change by the default-currency amount. Watches are reached through the watchedaccount link
 * table, and only those whose created..lasttransact window holds the transaction timestamp are
 * changed.
 */
package com.dalvenia.money.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.utils.WatchUtils;

final class TransactionWorker {
	private static final String LOGTAG = "TranWkr";

	private TransactionWorker() {
	}

	/**
	 * Expects values to hold toid, timestamp, amount and amount_dst, plus amount_src when fromid
	 * is set; a null fromid means there is no source side, so only the destination is credited.
	 * Example: amount 10, amount_src 12, amount_dst 9 moves the source account's cvalue by -12 and
	 * its watches by -10, and moves the destination by +9 and +10.
	 */
	public static void updateWatchesAndAccountsOnTransfer(SQLiteDatabase db, Context context, ContentValues values) {
        Log.d(LOGTAG, "UPDATE: " + values);
        // Expired watches get their new window first, so the time-range filter in
        // updateRelatedWatches is checked against current windows.
        findAndResetExpiredWatches(db, context);
        Long fromId = values.getAsLong("fromid");
        Long toId = values.getAsLong("toid");
        Float amountInDefaultCurrency = values.getAsFloat("amount");
        Float amountInSrcCurrency = values.getAsFloat("amount_src");
        Float amountInDstCurrency = values.getAsFloat("amount_dst");
        Long time = values.getAsLong("timestamp");
        if (fromId != null) {
            updateRelatedWatches(db, fromId, -amountInDefaultCurrency, time);
			updateAccount(db, fromId, time, -amountInSrcCurrency);
        }
        updateRelatedWatches(db, toId, amountInDefaultCurrency, time);
		updateAccount(db, toId, time, amountInDstCurrency);
    }

	/**
	 * @return number of deleted transactions
	 */
	public static int deleteTransaction(SQLiteDatabase db, Context context, ContentValues values) {
		// Reverses what updateWatchesAndAccountsOnTransfer applied, using the amounts carried in
		// values rather than anything read from the row, so values must describe the stored
		// transaction.
		Log.d(LOGTAG, "DELETE: " + values);
        final String[] selectionArgs = {values.getAsInteger("_id").toString()};
        int recordsDeleted = db.delete("transact", "_id = ?", selectionArgs);
        // Nothing deleted means nothing to reverse, so a repeated delete does not adjust balances
        // twice.
        if (recordsDeleted == 0) {
            return 0;
        }
        final Long fromId = values.getAsLong("fromid");
        final Float amountInDefaultCurrency = values.getAsFloat("amount");
        final Float amountInSrcCurrency = values.getAsFloat("amount_src");
        final Float amountInDstCurrency = values.getAsFloat("amount_dst");
        final Long toId = values.getAsLong("toid");
        final Long time = values.getAsLong("timestamp");

        // Signs are the opposite of the transfer path: the source gets amount_src back and the
        // destination loses amount_dst.
        if (fromId != null) {
	        updateAccount(db, fromId, time, amountInSrcCurrency);
        }
		updateAccount(db, toId, time, -amountInDstCurrency);

        if (fromId != null) {
		    updateRelatedWatches(db, fromId, amountInDefaultCurrency, time);
        }
        updateRelatedWatches(db, toId, -amountInDefaultCurrency, time);
        return recordsDeleted;
    }

	/**
	 * Adds amount, which may be negative, to cvalue and stamps lastused with the transaction time;
	 * an unknown id matches no row and changes nothing.
	 */
	private static void updateAccount(SQLiteDatabase db, Long accountId, Long time, Float amount) {
		Log.w(LOGTAG, String.format("update account %d  with %4.2f", accountId, amount));
        String updateAccountsQuery = String.format(" update %s " +
				"\t set %s = %s + ?," +
				"\t  %s = ?" +
				"\t where %s = ?", "account",
				"cvalue", "cvalue",
				"lastused",
				"_id");
		db.execSQL(updateAccountsQuery, new String[] {amount.toString(), time.toString(), accountId.toString()} );
        Db.logUpdateCount(db);
	}

	/**
	 * Adds value only to linked watches whose created <= time <= lasttransact. Watch logs are
	 * adjusted only inside this branch, so an account with no linked watch leaves watchlog
	 * untouched.
	 */
	private static void updateRelatedWatches(SQLiteDatabase db, Long accountId, Float value, Long time) {
		String relatedWatchIdsQuery = String.format("select %s from %s where %s = ?",
				"watchid",
				"watchedaccount",
				"accountid");
		Cursor relatedFromWatchIds = db.rawQuery(relatedWatchIdsQuery, new String[] {accountId.toString()});
		if (relatedFromWatchIds.getCount() != 0) {
			// The ids are spliced into the IN list because one bound parameter cannot stand for a
			// list; they are read with getLong, so the text holds only digits and commas.
			String relatedIds = idsToString(relatedFromWatchIds, "watchid");
			final String updateFromRelatedWatchesQuery = String.format(
					"update %s" +
							" set %s = %s + ?" +
							" where %s in (%s) and %s <= ? and ? <= %s",
					"watch",
					"amount", "amount",
					"_id", relatedIds, "created", "lasttransact");
			db.execSQL(updateFromRelatedWatchesQuery, new String[] {value.toString(), time.toString(), time.toString()});

			updateWatchLogs(db, accountId, value, time);
            Db.logUpdateCount(db);
		}
		relatedFromWatchIds.close();
	}

	/**
	 * Joins watchlog to watch to watchedaccount to find logs of this account's watches whose
	 * started..ended range holds time, then adds value to their balance in one update.
	 */
	private static void updateWatchLogs(SQLiteDatabase db, Long accountId, Float value, Long time) {
		String findWatchLogIds = String.format(
				"select wl.%s as %s" +
						" from %s wl " +
						" inner join %s w on wl.%s = w.%s" +
						" inner join %s wra on w.%s = wra.%s" +
						" where wra.%s = ? and wl.%s <= ? and ? <= wl.%s",
				"_id", "_id", //select a
				"watchlog", //from a
				"watch", //join w on a
				"rwatchid", "_id", //join w on b
				"watchedaccount", //inner join wa
				"_id", "watchid", //join wa on
				"accountid", //where a
				"started", //where b
				"ended" //where c
		);
		Log.i(LOGTAG, findWatchLogIds);
		final Cursor c = db.rawQuery(findWatchLogIds, new String[] {accountId.toString(), time.toString(), time.toString()});
		Db.dumpCursor(c);
		if (c.getCount() != 0) {
			String ids = idsToString(c, "_id");

			String updateWatchLogs = String.format(
					"update %s set %s = %s + ?" +
							" where %s in (%s)",
					"watchlog", "balance", "balance",
					"_id", ids);
			db.execSQL(updateWatchLogs, new String[] {value.toString()});
            Db.logUpdateCount(db);
		}
		c.close();
	}

	/**
	 * Reads the column from each row in cursor order and joins the values with commas, e.g. rows 3
	 * and 7 give "3,7"; the cursor is left past its last row. Callers only use it after checking
	 * that the cursor has rows.
	 */
	private static String idsToString(Cursor cursor, String columnName) {
		final int IDX_COLUMN = cursor.getColumnIndex(columnName);
		Long[] ids = new Long[cursor.getCount()];
		cursor.moveToFirst();
		for (int i  = 0; i < cursor.getCount(); i++) {
			ids[i] = cursor.getLong(IDX_COLUMN);
			cursor.moveToNext();
		}
		return StringUtils.join(ids, ",");
	}

	/**
	 * Picks watches that are not deleted, not one-time, and whose created..lasttransact window
	 * does not contain now, in wbase order. A watch with no watchlog for its from/to times has its
	 * amount and limit archived into a new log, then its amount reset to 0 and its window moved to
	 * the period computed from preferences. Returns the row count of the last reset, or 0 if none
	 * ran.
	 */
	public static int findAndResetExpiredWatches(SQLiteDatabase db, Context context) {
	    int updateCount = 0;
		Long now = System.currentTimeMillis();
		String basedWatchesWhere = String.format("not (%s <= ? and ? <= %s) and %s != ? and %s = ?",
				"created", "lasttransact", "wbase", "_deleted");
		String[] selectionArgs = {now.toString(), now.toString(), Integer.toString(WatchBase.ONETIME.getType()), "0"};
		final Cursor expiredWatchesCursor = db.query("watch", null, basedWatchesWhere, selectionArgs, null, null, "wbase asc");
		expiredWatchesCursor.moveToFirst();

		if (expiredWatchesCursor.getCount() == 0) {
			Log.w(LOGTAG, "Expired watches are not found.");
		} else {
			Log.w(LOGTAG, expiredWatchesCursor.getCount() + " expired watches found. Updating ...");
		}

		for (int i = 0; i < expiredWatchesCursor.getCount(); i++) {
			final Watch watch = MoneyContentProvider.WatchBuilder.build(expiredWatchesCursor);
			Log.w(LOGTAG, "Updating expired watch " + watch);

			final Long[] firstLastMs = WatchUtils.calculateFirstLastMsFromPrefs(context, watch.getBase(), now);
			// Matching on started, ended and rwatchid keeps one period from being archived twice.
			final Cursor wlCursor = db.query("watchlog", MoneyContentProvider.QueryArgs.PROJECTION_ID,
					"started =? and ended =? and rwatchid =?",
					new String[] { Long.toString(watch.getFrom().getTime()), Long.toString(watch.getTo().getTime()), watch.getId().toString()}, null, null, null);
			if (wlCursor.getCount() == 0) {
				Log.i(LOGTAG, String.format("No watchlog for %d: %10s, %s-%s (%s)", watch.getId(), watch.getBase(), watch.getFrom(), watch.getTo(), watch));
				ContentValues cv = new ContentValues();
				cv.put("balance", watch.getCurrentAmount());
				cv.put("wllimit", watch.getLimit());
				cv.put("started", watch.getFrom().getTime());
				cv.put("ended", watch.getTo().getTime());
				cv.put("rwatchid", watch.getId());
				Log.w(LOGTAG, ".creating watchlog: " + cv);
				db.insert("watchlog", null, cv);

				//update
				ContentValues wuCv = new ContentValues();
				wuCv.put("amount", 0);
				wuCv.put("created", firstLastMs[0]);
				wuCv.put("lasttransact", firstLastMs[1]);
				updateCount = db.update("watch", wuCv, "_id= ?",
					new String[]{watch.getId().toString()});
				Log.w(LOGTAG, ".updating watch: " + wuCv + " id: " + watch.getId());
				Log.d(LOGTAG, String.format("UPDATE_WATCH: %d in %s", updateCount, watch.getBase().toString()));
                updateNewWatchesToFutureExpenses();
			} else {
				Log.i(LOGTAG, String.format("Found %d watchlog for %d: %10s, %s-%s",
						wlCursor.getCount(), watch.getId(), watch.getBase().toString(), watch.getFrom(), watch.getTo()));
			}
			wlCursor.close();
			expiredWatchesCursor.moveToNext();
		}
		expiredWatchesCursor.close();

		return updateCount;
	}

    private static void updateNewWatchesToFutureExpenses() {
    }
}
