/*
 * Exposes the money database through an Android content provider: a static UriMatcher maps each
 * URI to an integer code, and query, insert, update and delete switch on that code to choose a
 * table or join, add filters and notify observers. The nested builder classes convert entity
 * objects into ContentValues for writes and cursor rows back into entities for reads. Each reader
 * first maps column names to cursor indexes, so a caller that walks many rows can build that map
 * once and reuse it. Every query path excludes rows of its main table whose _deleted flag is set.
 * The database handle, log tag and base URIs come from the Db superclass.
 */
package com.dalvenia.money.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvenia.lib.ui.ArrayUtils;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.entity.TransactionSchedulingRule;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.entity.WatchLog;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends Db, which supplies moneyOpenHelper, LOGTAG and the URI_* roots used when building result
 * URIs after an insert.
 */
public class MoneyContentProvider extends Db {

	/**
	 * Maps Account objects to and from rows of the account table; the keys written here are the
	 * column names the reader looks up again.
	 */
	public static class AccountBuilder {
		/**
		 * Dates are stored as epoch milliseconds via getTime, and the negative flag is stored as 1
		 * or 0 because the column holds an integer.
		 */
		public static ContentValues build(Account account) {
			ContentValues cv = new ContentValues();
			cv.put("name", account.getName());
			cv.put("lastused", account.getLastUsed().getTime());
			cv.put("atype", account.getType().getType());
			cv.put("cvalue", account.getCurrentValue());
			cv.put("currency", account.getCurrency());
			cv.put("necessity", account.getNecessity());
			cv.put("code", account.getCode());
			cv.put("alimit", account.getLimit());
			cv.put("reportday", account.getReportDay());
			cv.put("negative", account.isNegativeEnabled() ? 1 : 0);
			cv.put("pdate", account.getPurchaseDate().getTime());
			cv.put("pvalue", account.getPurchaseValue());
			cv.put("icon", account.getIcon());
			cv.put("iconcolor", account.getIconColor());
			return cv;
		}

		/**
		 * Resolves every account column to its cursor index once, so build(Cursor, Map) can be
		 * called per row without repeated name lookups; getColumnIndex yields -1 for a column the
		 * cursor lacks.
		 */
		public static Map<String, Integer> buildColumnMap(Cursor c) {
			Map<String, Integer> cm = new HashMap<String, Integer>();
			cm.put("_id", c.getColumnIndex("_id"));
			cm.put("name", c.getColumnIndex("name"));
			cm.put("lastused", c.getColumnIndex("lastused"));
			cm.put("atype", c.getColumnIndex("atype"));
			cm.put("cvalue", c.getColumnIndex("cvalue"));
			cm.put("currency", c.getColumnIndex("currency"));
			cm.put("necessity", c.getColumnIndex("necessity"));
			cm.put("code", c.getColumnIndex("code"));
			cm.put("alimit", c.getColumnIndex("alimit"));
			cm.put("reportday", c.getColumnIndex("reportday"));
			cm.put("negative", c.getColumnIndex("negative"));
			cm.put("pdate", c.getColumnIndex("pdate"));
			cm.put("pvalue", c.getColumnIndex("pvalue"));
			cm.put("icon", c.getColumnIndex("icon"));
			cm.put("iconcolor", c.getColumnIndex("iconcolor"));
			return cm;
		}

		/**
		 * Reads the row the cursor currently points at, so the caller must position the cursor
		 * first; a cursor before its first row or past its last throws
		 * CursorIndexOutOfBoundsException, which propagates to the caller.
		 */
		public static Account build(Cursor c, Map<String, Integer> cm) {
			Account account = new Account();
			try {
				account.setId(c.getInt(cm.get("_id")));
				account.setName(c.getString(cm.get("name")));
				// Turns the stored millisecond value back into a Date; a stored 0 becomes the
				// epoch rather than null.
				account.setLastUsed(new Date(c.getLong(cm.get("lastused"))));
				account.setType(AccountType.valueOf(c.getInt(cm.get("atype"))));
				account.setCurrentValue(c.getFloat(cm.get("cvalue")));
				account.setCurrency(c.getString(cm.get("currency")));
				account.setNecessity(c.getInt(cm.get("necessity")));
				account.setCode(c.getString(cm.get("code")));
				account.setLimit(c.getFloat(cm.get("alimit")));
				account.setReportDay(c.getInt(cm.get("reportday")));
				account.setAssetCount(c.getInt(cm.get("reportday")));
				// Any non-zero stored value counts as enabled, matching the 1/0 written by
				// build(Account).
				account.setNegativeEnabled(c.getInt(cm.get("negative")) != 0);
				account.setPurchaseDate(new Date(c.getLong(cm.get("pdate"))));
				account.setPurchaseValue(c.getFloat(cm.get("pvalue")));
				account.setIcon(c.getInt(cm.get("icon")));
				account.setIconColor(c.getInt(cm.get("iconcolor")));
			}
			catch (CursorIndexOutOfBoundsException coibe) {
				throw coibe;
			}
			return account;
		}

		/**
		 * Convenience form for reading a single row; for loops prefer buildColumnMap once plus the
		 * two-argument build.
		 */
		public static Account build(Cursor c) {
			Map<String, Integer> cm = buildColumnMap(c);
			return build(c, cm);
		}

	}
	
	/**
	 * Maps Transaction objects to and from the transact table, including the optional source and
	 * destination currency columns.
	 */
	public static class TransactionBuilder {
		public static ContentValues build(Transaction t) {
			ContentValues cv = new ContentValues();
			cv.put("fromid", t.getFromId());
			cv.put("toid", t.getToId());
			cv.put("timestamp", t.getTime().getTime());
			cv.put("amount", t.getAmount());
			cv.put("comment", t.getComment());
			// The four currency columns are written only when the schema version is 7 or later, so
			// an older database never receives values for columns it lacks.
			if (Db.OpenHelper.getDatabaseVersion() >= 7){
				cv.put("amount_src", t.getValueInSrcCurr());
				cv.put("amount_dst", t.getValueInDstCurr());
				cv.put("amount_src_curr", t.getSrcCurrency());
				cv.put("amount_dst_curr", t.getDstCurrency());
			}
			cv.put("checkflag", t.getCheckflag());
			// tsrid links the transaction to a scheduling rule; an explicit SQL NULL is stored
			// when there is none, so readers can tell "no rule" apart from id 0.
			if (t.getRelatedTsrId() == null)
				cv.putNull("tsrid");
			else
				cv.put("tsrid", t.getRelatedTsrId());
			return cv;
		}

		/**
		 * Missing columns map to -1 here; build(Cursor, Map) relies on that for amount_dst to
		 * detect a pre-version-7 schema or a projection without the currency columns.
		 */
		public static Map<String, Integer> buildColumnMap(Cursor c) {
			Map<String, Integer> cm = new HashMap<String, Integer>();
			cm.put("_id", c.getColumnIndex("_id"));
			cm.put("fromid", c.getColumnIndex("fromid"));
			cm.put("toid", c.getColumnIndex("toid"));
			cm.put("timestamp", c.getColumnIndex("timestamp"));
			cm.put("amount", c.getColumnIndex("amount"));
			cm.put("comment", c.getColumnIndex("comment"));
			cm.put("amount_src", c.getColumnIndex("amount_src"));
			cm.put("amount_dst", c.getColumnIndex("amount_dst"));
			cm.put("amount_src_curr", c.getColumnIndex("amount_src_curr"));
			cm.put("amount_dst_curr", c.getColumnIndex("amount_dst_curr"));
			cm.put("tsrid", c.getColumnIndex("tsrid"));
			cm.put("checkflag", c.getColumnIndex("checkflag"));
			return cm;
		}

		public static Transaction build(Cursor c, Map<String, Integer> cm) {
			Transaction transaction = new Transaction();
			transaction.setId(c.getInt(cm.get("_id")));
			transaction.setFromId(c.getInt(cm.get("fromid")));
			transaction.setToId(c.getInt(cm.get("toid")));
			transaction.setTime(new Date(c.getLong(cm.get("timestamp"))));
			transaction.setAmount(c.getDouble(cm.get("amount")));
			transaction.setComment(c.getString(cm.get("comment")));
			// Only amount_dst is probed; if it is present the other three currency columns are
			// assumed to be present as well, and when it is absent the entity keeps its default
			// currency values.
			if (-1 != cm.get("amount_dst")){
				transaction.setSrcCurrency(c.getString(cm.get("amount_src_curr")));
				transaction.setValueInSrcCurr(c.getDouble(cm.get("amount_src")));
				transaction.setDstCurrency(c.getString(cm.get("amount_dst_curr")));
				transaction.setValueInDstCurr(c.getDouble(cm.get("amount_dst")));
			}
			// isNull is checked first because getLong would return 0 for NULL and lose the "no
			// rule" meaning.
			if (c.isNull(cm.get("tsrid")))
				transaction.setRelatedTsrId(null);
			else
				transaction.setRelatedTsrId(c.getLong(cm.get("tsrid")));
			transaction.setCheckflag(c.getInt(cm.get("checkflag")));
			return transaction;
		}

		public static Transaction build(Cursor c) {
			Map<String, Integer> cm = buildColumnMap(c);
			return build(c, cm);
		}
	}	
	
	/**
	 * Maps Watch objects to and from the watch table; from and to are stored in the created and
	 * lasttransact columns.
	 */
	public static class WatchBuilder {
		public static ContentValues build(Watch w) {
			ContentValues cv = new ContentValues();
			cv.put("wname", w.getName());
			cv.put("wbase", w.getBase().getType());
			cv.put("created", w.getFrom().getTime());
			cv.put("lasttransact", w.getTo().getTime());
			cv.put("wlimit", w.getLimit());
			cv.put("amount", w.getCurrentAmount());
			// The expense flag is stored as 1 or 0 and read back with != 0.
			cv.put("isexpensewatch", w.isExpenseWatch() ? 1 : 0);
			cv.put("icon", w.getIcon());
			cv.put("iconcolor", w.getIconColor());
			return cv;
		}

		public static Map<String, Integer> buildColumnMap(Cursor c) {
			Map<String, Integer> cm = new HashMap<String, Integer>();
			cm.put("_id", c.getColumnIndex("_id"));
			cm.put("wname", c.getColumnIndex("wname"));
			cm.put("wbase", c.getColumnIndex("wbase"));
			cm.put("created", c.getColumnIndex("created"));
			cm.put("lasttransact",   c.getColumnIndex("lasttransact"));
			cm.put("wlimit", c.getColumnIndex("wlimit"));
			cm.put("amount",  c.getColumnIndex("amount"));
			cm.put("isexpensewatch", c.getColumnIndex("isexpensewatch"));
			cm.put("icon", c.getColumnIndex("icon"));
			cm.put("iconcolor", c.getColumnIndex("iconcolor"));
			return cm;
		}

		/**
		 * Reads the current cursor row; WatchBase.valueOf converts the stored integer base back
		 * into the enum used by getBase().getType() on write.
		 */
		public static Watch build(Cursor c, Map<String, Integer> cm) {
			Watch w = new Watch();
			w.setId(c.getInt(cm.get("_id")));
			w.setName(c.getString(cm.get("wname")));
			w.setBase(WatchBase.valueOf(c.getInt(cm.get("wbase"))));
			w.setFrom(new Date(c.getLong(cm.get("created"))));
			w.setTo(new Date(c.getLong(cm.get("lasttransact"))));
			w.setLimit(c.getFloat(cm.get("wlimit")));
			w.setCurrentAmount(c.getFloat(cm.get("amount")));
			w.setExpenseWatch(c.getInt(cm.get("isexpensewatch")) != 0);
			w.setIcon(c.getInt(cm.get("icon")));
			w.setIconColor(c.getInt(cm.get("iconcolor")));
			return w;
		}

		public static Watch build(Cursor c) {
			Map<String, Integer> cm = buildColumnMap(c);
			return build(c, cm);
		}

	}
	
	/**
	 * Maps WatchLog entries, the per-period records tied to a watch through rwatchid, to and from
	 * the watchlog table.
	 */
	public static class WatchLogBuilder {
		public static ContentValues build(WatchLog w) {
			ContentValues cv = new ContentValues();
			cv.put("started", w.getStarted().getTime());
			cv.put("ended", w.getEnded().getTime());
			cv.put("balance", w.getBalance());
			cv.put("wllimit", w.getLimit());
			cv.put("rwatchid", w.getRelatedWatchId());
			return cv;
		}

		public static Map<String, Integer> buildColumnMap(Cursor c) {
			Map<String, Integer> cm = new HashMap<String, Integer>();
			cm.put("_id", c.getColumnIndex("_id"));
			cm.put("started", c.getColumnIndex("started"));
			cm.put("ended", c.getColumnIndex("ended"));
			cm.put("balance", c.getColumnIndex("balance"));
			cm.put("wllimit", c.getColumnIndex("wllimit"));
			cm.put("rwatchid", c.getColumnIndex("rwatchid"));
			return cm;
		}
		
		public static WatchLog build(Cursor c, Map<String, Integer> cm) {
			WatchLog w = new WatchLog();
			w.setId(c.getInt(cm.get("_id")));
			w.setStarted(new Date(c.getLong(cm.get("started"))));
			w.setEnded(new Date(c.getLong(cm.get("ended"))));
			w.setBalance(c.getFloat(cm.get("balance")));
			w.setLimit(c.getFloat(cm.get("wllimit")));
			w.setRelatedWatchId(c.getInt(cm.get("rwatchid")));
			return w;
		}
		
		public static WatchLog build(Cursor c) {
			Map<String, Integer> cm = buildColumnMap(c);
			return build(c, cm);
		}
	}
	
	/**
	 * Maps TransactionSchedulingRule objects to and from the trschedrule table, storing the
	 * template transaction (from, to, amount, currency, description, rating) alongside the
	 * scheduling fields.
	 */
	public static class TransactionSchedulingRuleBuilder {
		public static ContentValues build(TransactionSchedulingRule tsr) {
			ContentValues cv = new ContentValues();
			// Start and end are optional; NULL is stored when missing so that the reader restores
			// null instead of a Date at the epoch.
			if (tsr.getStart() == null)
				cv.putNull("started");
			else
				cv.put("started", tsr.getStart().getTime());
			if (tsr.getEnd() == null)
				cv.putNull("ended");
			else
				cv.put("ended", tsr.getEnd().getTime());
			cv.put("frequency", tsr.getFrequency());
			
			// Enum-valued fields are stored through their integer getType() and restored with the
			// matching valueOf(int) in build(Cursor, Map, TransactionSchedulingRule).
			cv.put("frequency_mode", tsr.getFrequencyMode().getType());
			
			cv.put("dayofinterval", tsr.getDayOfInterval());
			cv.put("active", tsr.isActive());
			cv.put("transact_mode", tsr.getNotificationMode().getType());
			cv.put("maxtrigcnt", tsr.getMaxTriggerCount());
			cv.put("workday", tsr.isWorkdayOnly());		
			// The source account is optional, while the destination account is always written.
			if (tsr.getFromAccount() == null)
				cv.putNull("transact_from");
			else
				cv.put("transact_from", tsr.getFromAccount());
			cv.put("transact_to", tsr.getToAccount());
			cv.put("transact_descr", tsr.getDescription());
			if (tsr.getRating() == null)
				cv.putNull("transact_rating");
			else
				cv.put("transact_rating", tsr.getRating());
			cv.put("transact_amount", tsr.getAmount());
			cv.put("transact_currency", tsr.getCurrency());
			
			cv.put("trigger_count", tsr.getTriggerCounter());
			// Unlike start and end, the last trigger time is required, since getLastTrigger() is
			// dereferenced without a null check.
			cv.put("trigger_last", tsr.getLastTrigger().getTime());
			cv.put("onetime", tsr.isOneTime() ? 1 : 0);
			return cv;
		}

		public static Map<String, Integer> buildColumnMap(Cursor c) {
			Map<String, Integer> cm = new HashMap<String, Integer>();
			cm.put("_id", c.getColumnIndex("_id"));
			cm.put("started", c.getColumnIndex("started"));
			cm.put("ended", c.getColumnIndex("ended"));
			cm.put("frequency", c.getColumnIndex("frequency"));
			cm.put("frequency_mode", c.getColumnIndex("frequency_mode"));
			cm.put("dayofinterval", c.getColumnIndex("dayofinterval"));
			cm.put("active", c.getColumnIndex("active"));
			cm.put("transact_mode", c.getColumnIndex("transact_mode"));
			cm.put("maxtrigcnt", c.getColumnIndex("maxtrigcnt"));
			cm.put("workday", c.getColumnIndex("workday"));
			
			cm.put("transact_from", c.getColumnIndex("transact_from"));
			cm.put("transact_to", c.getColumnIndex("transact_to"));
			cm.put("transact_descr", c.getColumnIndex("transact_descr"));
			cm.put("transact_rating", c.getColumnIndex("transact_rating"));
			cm.put("transact_amount", c.getColumnIndex("transact_amount"));
			cm.put("transact_currency", c.getColumnIndex("transact_currency"));
			cm.put("trigger_count", c.getColumnIndex("trigger_count"));
			cm.put("trigger_last", c.getColumnIndex("trigger_last"));
			cm.put("onetime", c.getColumnIndex("onetime"));
			return cm;
		}

		/**
		 * Fills the supplied rule in place and returns it, so a caller can refresh an existing
		 * object from a row; the cursor must already be positioned on a row.
		 */
		public static TransactionSchedulingRule build(Cursor c, Map<String, Integer> cm, TransactionSchedulingRule tsr) {
			tsr.setId(c.getLong(cm.get("_id")));
			tsr.setStart(c.isNull(cm.get("started")) ? null : new Date(c.getLong(cm.get("started"))));
			tsr.setEnd(c.isNull(cm.get("ended")) ? null : new Date(c.getLong(cm.get("ended"))));
			tsr.setFrequency(c.getInt(cm.get("frequency")));
			
			tsr.setFrequencyMode(TransactionSchedulingRule.FrequencyMode.valueOf(c.getInt(cm.get("frequency_mode"))));
		
			tsr.setDayOfInterval(c.getInt(cm.get("dayofinterval")));
			tsr.setActive(c.getInt(cm.get("active")) != 0);
			tsr.setNotificationMode(TransactionSchedulingRule.Mode.valueOf(c.getInt(cm.get("transact_mode"))));
			tsr.setMaxTriggerCount(c.getInt(cm.get("maxtrigcnt")));
			tsr.setWorkdayOnly(c.getInt(cm.get("workday")) != 0);
			// Nullable integer columns are checked with isNull first because getInt would turn
			// NULL into 0.
			tsr.setFromAccount((c.isNull(cm.get("transact_from")) ? null : c.getInt(cm.get("transact_from"))));
			tsr.setToAccount(c.getInt(cm.get("transact_to")));
			tsr.setDescription(c.getString(cm.get("transact_descr")));
			tsr.setRating(c.isNull(cm.get("transact_rating")) ? null : c.getInt(cm.get("transact_rating")));
			tsr.setAmount(c.getFloat(cm.get("transact_amount")));
			tsr.setCurrency(c.getString(cm.get("transact_currency")));
			
			tsr.setTriggerCounter(c.getInt(cm.get("trigger_count")));
			tsr.setLastTrigger(new Date(c.getLong(cm.get("trigger_last"))));
			// Only a stored value of exactly 1 counts as one-time, whereas the other boolean
			// columns treat any non-zero value as true; build(TransactionSchedulingRule) always
			// writes 1 or 0.
			tsr.setOneTime(c.getInt(cm.get("onetime")) == 1 ? true : false);
			return tsr;
		}
		
		/**
		 * Creates a fresh rule for the row; the overload below reuses a caller-owned instance
		 * instead.
		 */
		public static TransactionSchedulingRule build(Cursor c) {
			Map<String, Integer> cm = buildColumnMap(c);
			return build(c, cm, new TransactionSchedulingRule());
		}
		
		public static TransactionSchedulingRule build(Cursor c, TransactionSchedulingRule tsr) {
			Map<String, Integer> cm = buildColumnMap(c);
			return build(c, cm, tsr);
		}
	}
	
	/**
	 * Authority that every URI registered in the static block must carry to match.
	 */
	private static final String PROVIDER_NAME = "com.dalvenia.money.provider";

	/**
	 * The hundreds digit mostly groups codes by the table they touch; codes ending in 1 address a
	 * whole table and codes ending in 2 address one row by id.
	 */
	protected static final int URICODE_ACCOUNT = 101;
	protected static final int URICODE_ACCOUNT_ID = 102;
	protected static final int URICODE_TRANSACTION = 201;
	protected static final int URICODE_TRANSACTION_ID = 202;
	protected static final int URICODE_WATCH = 301;
	protected static final int URICODE_WATCH_ID = 302;
	protected static final int URICODE_WATCHED_ACCOUNT = 401;
	protected static final int URICODE_WATCHED_ACCOUNT_ID = 402;
	protected static final int URICODE_WATCHLOG = 701;
	protected static final int URICODE_WATCHLOG_ID = 702;
	protected static final int URICODE_TSR = 801;
	protected static final int URICODE_TSR_ID = 802;

	/**
	 * Codes for derived views and actions that do not map one-to-one onto a table.
	 */
	protected static final int URICODE_ACCOUNT_LASTFROM = 103;
	protected static final int URICODE_ACCOUNT_LASTTO = 104;
	protected static final int URICODE_ACCOUNT_LASTINCOME = 105;
	protected static final int URICODE_TRANSACTION_WITH_DETAILS = 203;
	protected static final int URICODE_TRANSACTION_SAFE_REMOVE = 204;
	protected static final int URICODE_ACCOUNT_RELATED_WATCHES = 106;
	protected static final int URICODE_TSR_WITH_DETAILS = 803;
	protected static final int URICODE_UNWATCHED_ACCOUNT = 403;
	protected static final int URICODE_FIND_AND_CLEAR_WATCHES = 504;
	protected static final int URICODE_WATCH_RELATED_EXPENSE_TRANSACTIONS = 601;
	protected static final int URICODE_WATCH_RELATED_UNUSED_ACCOUNT = 602;
	protected static final int URICODE_WATCH_RELATED_UNUSED_ACCOUNT_ID = 603;
	protected static final int URICODE_WATCHLOG_WITH_WATCH = 703;
	protected static final int URICODE_SUMTRANSACTIONS = 205;

	/**
	 * Starts from NO_MATCH, so an unregistered URI returns -1 and falls into each method's default
	 * branch.
	 */
	protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// In these patterns "#" matches only a numeric segment, so "account/lastFrom" and
		// "account/7" resolve to different codes.
		uriMatcher.addURI(PROVIDER_NAME, "account", URICODE_ACCOUNT);
		uriMatcher.addURI(PROVIDER_NAME, "account/#", URICODE_ACCOUNT_ID);
		uriMatcher.addURI(PROVIDER_NAME, "account/lastFrom", URICODE_ACCOUNT_LASTFROM);
		uriMatcher.addURI(PROVIDER_NAME, "account/lastTo", URICODE_ACCOUNT_LASTTO);
		uriMatcher.addURI(PROVIDER_NAME, "account/lastIncome", URICODE_ACCOUNT_LASTINCOME);
		// The account id sits in the third segment, which query reads with
		// getPathSegments().get(2).
		uriMatcher.addURI(PROVIDER_NAME, "account/relatedwatches/#", URICODE_ACCOUNT_RELATED_WATCHES);

		uriMatcher.addURI(PROVIDER_NAME, "transaction", URICODE_TRANSACTION);
		uriMatcher.addURI(PROVIDER_NAME, "transaction/#", URICODE_TRANSACTION_ID);
		// Both the plain and the "/clean" form share one code; query checks the second segment to
		// decide whether to prepend the detail columns.
		uriMatcher.addURI(PROVIDER_NAME, "transactionwithdetails",URICODE_TRANSACTION_WITH_DETAILS);
		uriMatcher.addURI(PROVIDER_NAME, "transactionwithdetails/clean",URICODE_TRANSACTION_WITH_DETAILS);
		// Used through update rather than delete; the actual removal is delegated to
		// TransactionWorker.deleteTransaction.
		uriMatcher.addURI(PROVIDER_NAME, "removetransaction", URICODE_TRANSACTION_SAFE_REMOVE);

		uriMatcher.addURI(PROVIDER_NAME, "watch", URICODE_WATCH);
		uriMatcher.addURI(PROVIDER_NAME, "watch/#", URICODE_WATCH_ID);
		uriMatcher.addURI(PROVIDER_NAME, "watchedaccount", URICODE_WATCHED_ACCOUNT);
		uriMatcher.addURI(PROVIDER_NAME, "watchedaccount/#", URICODE_WATCHED_ACCOUNT_ID);
		uriMatcher.addURI(PROVIDER_NAME, "unwatchedaccount/#", URICODE_UNWATCHED_ACCOUNT);
		
		uriMatcher.addURI(PROVIDER_NAME, "watchlog", URICODE_WATCHLOG);
		uriMatcher.addURI(PROVIDER_NAME, "watchlog/#", URICODE_WATCHLOG_ID);

		uriMatcher.addURI(PROVIDER_NAME, "tsr", URICODE_TSR);
		uriMatcher.addURI(PROVIDER_NAME, "tsr/#", URICODE_TSR_ID);
		uriMatcher.addURI(PROVIDER_NAME, "tsrwithdetails", URICODE_TSR_WITH_DETAILS);
		
		uriMatcher.addURI(PROVIDER_NAME, "watchlogwithwatch", URICODE_WATCHLOG_WITH_WATCH);
		
		// Triggered through update; the returned count comes from
		// TransactionWorker.findAndResetExpiredWatches.
		uriMatcher.addURI(PROVIDER_NAME, "clearwatch/find", URICODE_FIND_AND_CLEAR_WATCHES);
		
		uriMatcher.addURI(PROVIDER_NAME, "watchtransactions/#", URICODE_WATCH_RELATED_EXPENSE_TRANSACTIONS);
		
		uriMatcher.addURI(PROVIDER_NAME, "unusedaccount/#", URICODE_WATCH_RELATED_UNUSED_ACCOUNT);
		// Two numeric segments, the first read as the watch base and the second as a watch id to
		// exclude from the check.
		uriMatcher.addURI(PROVIDER_NAME, "unusedaccount/#/#", URICODE_WATCH_RELATED_UNUSED_ACCOUNT_ID);
		
		uriMatcher.addURI(PROVIDER_NAME, "sumtransactions", URICODE_SUMTRANSACTIONS);
	}

	/**
	 * Reports a MIME type only for the plain table and row-by-id codes; every derived or action
	 * URI, such as transactionwithdetails, throws IllegalArgumentException here.
	 */
	@Override
	public String getType(Uri uri) {
		String result = null;
		switch (uriMatcher.match(uri)) {
		// account
		case URICODE_ACCOUNT:
			result = "vnd.android.cursor.dir/com.dalvenia.money.account";
			break;
		case URICODE_ACCOUNT_ID:
			result = "vnd.android.cursor.item/com.dalvenia.money.account";
			break;
		// transact
		case URICODE_TRANSACTION:
			result = "vnd.android.cursor.dir/com.dalvenia.money.transaction";
			break;
		case URICODE_TRANSACTION_ID:
			result = "vnd.android.cursor.item/com.dalvenia.money.transaction";
			break;
		// watch
		case URICODE_WATCH:
			result = "vnd.android.cursor.dir/com.dalvenia.money.watch";
			break;
		case URICODE_WATCH_ID:
			result = "vnd.android.cursor.item/com.dalvenia.money.watch";
			break;
		// watchedaccount
		case URICODE_WATCHED_ACCOUNT:
			result = "vnd.android.cursor.dir/com.dalvenia.money.watchedaccount";
			break;
		case URICODE_WATCHED_ACCOUNT_ID:
			result = "vnd.android.cursor.item/com.dalvenia.money.watchedaccount";
			break;
			
		case URICODE_WATCHLOG:
			result = "vnd.android.cursor.dir/com.dalvenia.money.watchlog";
			break;
		case URICODE_WATCHLOG_ID:
			result = "vnd.android.cursor.item/com.dalvenia.money.watchlog";
			break;
			
		case URICODE_TSR:
			result = "vnd.android.cursor.dir/com.dalvenia.money.transactionschedulingrule";
			break;
		case URICODE_TSR_ID:
			result = "vnd.android.cursor.item/com.dalvenia.money.transactionschedulingrule";
			break;
			
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return result;
	}

	/**
	 * Shared SQL fragments for callers and for query; the WHERE strings embed the integer values
	 * of AccountType constants directly, so they need no selection arguments.
	 */
	public static class QueryArgs {
		public static final String DEFAULT_ACCOUNT_ORDER = "atype ASC, name ASC";

		public static final String ACCOUNT_ORDER_DESC = "atype DESC, name ASC";

		public static final String TRANSACTION_ORDER_DATE_DESC = "timestamp desc";

		public static final String DEFAULT_WATCH_ORDER = "wbase ASC, wname ASC";

		/**
		 * Positional selections that take a single id as the selection argument.
		 */
		public static final String WATCH_RELATED_ACCOUNTIDS = "watchid = ?";

		public static final String ACCOUNT_RELATED_WATCHIDS = "accountid = ?";

		public static final String[] PROJECTION_ID = { "_id" };

		/**
		 * Debit and credit accounts can act as transfer sources; the to-list below adds expense
		 * accounts as possible destinations.
		 */
		public static final String DEFAULT_ACCOUNT_FROM_WHEREARGS = "atype == "
				+ AccountType.DEBIT.getType() + " OR atype == " + AccountType.CREDIT.getType();

		public static final String DEFAULT_ACCOUNT_TO_WHEREARGS = "atype == "
				+ AccountType.DEBIT.getType() + " OR atype == " + AccountType.CREDIT.getType()
				+ " OR atype == " + AccountType.EXPENSE.getType();

		public static final String DEFAULT_ACCOUNT_INCOME_WHEREARGS = "atype == "
				+ AccountType.DEBIT.getType() + " OR atype == " + AccountType.CREDIT.getType();

		public static final String ACCOUNT_EXPENSE_WHEREARGS = "atype == "
				+ AccountType.EXPENSE.getType();
		/**
		 * Every account type other than expense, so saving accounts include debit, credit and any
		 * other non-expense type.
		 */
		public static final String ACCOUNT_SAVING_WHEREARGS = "atype != "
				+ AccountType.EXPENSE.getType();
	}

	/**
	 * Every branch sets the table or join on qb and may replace projection, selection, sort order
	 * and limit; the caller's values stand where a branch does not override them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log.d(LOGTAG, "QUERY\n" + uri.toString() + "\n.\tprojection: " + Arrays.toString(projection)
				+ "\n.\tselection: " + selection + "\n.\tselectionArgs: " + Arrays.toString(selectionArgs)
				+ "\n.\torder: " + sortOrder);

		// The writable handle is opened even for reads, so the same SQLiteDatabase is shared with
		// the write paths.
		SQLiteDatabase db = moneyOpenHelper.getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupBy = null;
		String having = null;
		String limit = null;
		// set by the cases that add their own deleted-row filter
		boolean fail = false;
		// Branches that leave fail false get " (_deleted= 0)" appended after the switch;
		// single-row branches rely on defaultIdQuery leaving a trailing AND for that clause to
		// complete.
		switch (uriMatcher.match(uri)) {

		case URICODE_ACCOUNT:
			defaultQuery(qb, "account");
			break;
		case URICODE_ACCOUNT_ID:
			defaultIdQuery(qb, "account", uri);
			break;
		// Returns at most one id: the most recently used debit or credit account whose lastused is
		// not in the future. For example, with accounts last used at 1000 and 3000 and a current
		// time of 2000, only the one at 1000 qualifies and is returned.
		case URICODE_ACCOUNT_LASTFROM:
			qb.setTables("account");
			// The caller's projection, selection and arguments are discarded so that the result is
			// always a single _id column.
			projection = new String[] { "_id" };
			selection = "(" + QueryArgs.DEFAULT_ACCOUNT_FROM_WHEREARGS + ") and lastused<=?";
			String[] wh = new String[] { System.currentTimeMillis() + "" };
			selectionArgs = wh;
			sortOrder = "lastused DESC";
			limit = "1";
			break;
		case URICODE_ACCOUNT_LASTTO:
			qb.setTables("account");
			projection = new String[] { "_id" };
			selection = "(" + QueryArgs.DEFAULT_ACCOUNT_TO_WHEREARGS + ") and lastused<=?";
			String[] wh2 = new String[] { System.currentTimeMillis() + "" };
			selectionArgs = wh2;
			
			// Sorting by atype DESC first means an account with a higher type value wins over a
			// more recently used account with a lower value.
			sortOrder = "atype DESC, lastused DESC";
			limit = "1";
			break;

		// Same candidate set as lastFrom, but without the lastused time bound.
		case URICODE_ACCOUNT_LASTINCOME:
			qb.setTables("account");
			projection = new String[] { "_id" };
			selection = QueryArgs.DEFAULT_ACCOUNT_INCOME_WHEREARGS;
			selectionArgs = null;
			sortOrder = "atype DESC, lastused DESC";
			limit = "1";
			break;

		// Lists non-deleted accounts not linked to any watch whose base equals the number in the
		// path, so "unwatchedaccount/2" excludes accounts already watched by a base-2 watch.
		case URICODE_UNWATCHED_ACCOUNT:
			// Parsing the segment as an integer before concatenating it ensures only a number
			// reaches the SQL text; a non-numeric segment throws NumberFormatException.
			String id = Integer.parseInt(uri.getPathSegments().get(1)) + "";
			qb.setTables("account");
			qb.buildQuery(projection, selection, groupBy, having, sortOrder, limit);
			qb.appendWhere("_deleted = 0 and _id not in ( select accountid "
					+ "\tfrom watchedaccount as wa left join watch as w "
					+ "\t\ton wa.watchid = w._id"
					+ "\twhere w.wbase =  " + id + " )");

			fail = true;
			break;
		// Returns the non-deleted watches linked through watchedaccount to the account in the
		// path.
		case URICODE_ACCOUNT_RELATED_WATCHES:
			qb.setTables("watch as w inner join watchedaccount as twa on w._id = watchid");
			fail = true;

			// A default projection is supplied because both tables carry _id, and an unqualified
			// _id would be ambiguous in this join.
			if (projection == null)
				projection = new String[] { 
						"w._id as _id",
						"amount", 
						"wbase",
						"isexpensewatch", 
						"created",
						"icon", 
						"iconcolor", 
						"wlimit", 
						"wname",
						"lasttransact" };

			String accountId = uri.getPathSegments().get(2);
			qb.appendWhere("accountid=" + accountId + " AND w._deleted = 0 ");
			break;

		case URICODE_TRANSACTION:
			defaultQuery(qb, "transact");
			break;
		case URICODE_TRANSACTION_ID:
			defaultIdQuery(qb, "transact", uri);
			break;
		// The "/clean" form leaves the caller's projection as it is, so the caller must supply
		// columns that are unambiguous across the join.
		case URICODE_TRANSACTION_WITH_DETAILS:

			// transactions joined with their destination and (optional) source account

			qb.setTables(String.format(" (%s t \tinner join %s ato on t.%s = ato.%s\tleft join %s afrom on t.%s = afrom.%s)",
							"transact", "account", "toid", "_id", "account",
							"fromid", "_id"));

			String[] details = new String[] { 
					"afrom.name as fromname", 
					"ato.name as toname",
					"timestamp", 
					"amount", 
					"comment", 
					"fromid", 
					"toid", 
					"amount_src_curr",
					"amount_dst_curr",
					"amount_src",
					"amount_dst",
					"tsrid",
					"checkflag",
					"afrom.icon as fic",
					"afrom.iconcolor as ficc",
					"afrom.atype as fromtype",
					"ato.icon as tic",
					"ato.iconcolor as ticc",
					"ato.atype as totype",
					"t._id"};

			// For the plain URI the size is 1 and the detail columns are joined with the caller's
			// projection.
			if ((uri.getPathSegments().size() != 2) || 
				(!uri.getPathSegments().get(1).equalsIgnoreCase("clean"))) {
				projection = ArrayUtils.concatenate(details, projection);
			}
			
			// Newest transactions come first unless the caller asks otherwise.
			if (sortOrder == null)
				sortOrder = "timestamp DESC";
			
			// Only the transaction's own deletion flag is checked, so transactions that point at a
			// deleted account still appear.
			qb.appendWhere("t._deleted = 0");
			
			fail = true;
			break;

		case URICODE_WATCH:
			defaultQuery(qb, "watch");
			break;
		case URICODE_WATCH_ID:
			defaultIdQuery(qb, "watch", uri);
			break;
		case URICODE_WATCHED_ACCOUNT:
			defaultQuery(qb, "watchedaccount");
			break;
		case URICODE_WATCHED_ACCOUNT_ID:
			defaultIdQuery(qb, "watchedaccount", uri);
			break;

		case URICODE_WATCHLOG:
			defaultQuery(qb, "watchlog");
			break;
		case URICODE_WATCHLOG_ID:
			defaultIdQuery(qb, "watchlog", uri);
			break;
		// Left join keeps logs whose watch row no longer exists; their watch columns come back
		// NULL.
		case URICODE_WATCHLOG_WITH_WATCH: {
			qb.setTables("watchlog left join watch on watchlog.rwatchid = watch._id");

			// Both tables have _id and _deleted, so each is aliased (watch__id, watch__deleted) to
			// keep the cursor column names unique.
			String[] prj = new String[] { 
					"watchlog._id as _id",
					"watch._id as watch__id",
					"watchlog._deleted as _deleted",
					"watch._deleted as watch__deleted",
					"balance", 
					"started", 
					"ended",
					"wllimit", 
					"rwatchid", 
					"amount",
					"wbase", 
					"isexpensewatch", 
					"created", 
					"icon",
					"iconcolor", 
					"wlimit", 
					"wname", 
					"lasttransact" };
			
			if (projection == null)
				projection = prj;

			// Only deleted logs are hidden; a log attached to a soft-deleted watch is still
			// returned, with watch__deleted telling the caller.
			qb.appendWhere("watchlog._deleted = 0");
			fail = true;
			break;
		}

		case URICODE_TSR:
			defaultQuery(qb, "trschedrule");
			break;
		case URICODE_TSR_ID:
			defaultIdQuery(qb, "trschedrule", uri);
			break;
		// Both accounts are left-joined, so rules whose source or destination account is missing
		// are still returned with NULL names and icons.
		case URICODE_TSR_WITH_DETAILS:
			qb.setTables(String.format(" (%s t \tleft join %s ato on t.%s = ato.%s \tleft join %s afrom on t.%s = afrom.%s)",
							"trschedrule", 
							"account", 
							"transact_to", "_id", 
							"account", "transact_from", "_id"));
			// t.* is the default projection so that TransactionSchedulingRuleBuilder can read
			// every rule column from the result.
			if (projection == null)
				projection = new String[]{"t.*"};
			
			details = new String[] { 
					"afrom.name as fromname", 
					"ato.name as toname",
					"afrom.icon as fic",
					"afrom.iconcolor as ficc",
					"afrom.atype as fromtype",
					"ato.icon as tic",
					"ato.iconcolor as ticc",
					"ato.atype as totype"
					};

			// The detail columns are always added, even when the caller supplies a projection.
			projection = ArrayUtils.concatenate(details, projection);
			
			if (sortOrder == null)
				sortOrder = "afrom.name DESC";
			
			qb.appendWhere("t._deleted = 0");
			
			fail = true;
			break;
			
		// Example for "unusedaccount/3": the where clause becomes "a._id not in ( select
		// wa.accountid from watchedaccount as wa inner join watch as w on wa.watchid = w._id where
		// w.wbase = 3 ) AND  (a._deleted= 0)".
		case URICODE_WATCH_RELATED_UNUSED_ACCOUNT: {
			
			// accounts not yet assigned to any watch with the given base
			
			qb.setTables("account as a");
			int wbase = Integer.parseInt(uri.getPathSegments().get(1));
			// This fragment ends in " AND " and is completed by the next appendWhere; appendWhere
			// concatenates its pieces without adding separators, so the two calls must stay
			// together and in this order.
			qb.appendWhere(	String.format("a.%s not in ( select wa.%s "+
								" from %s as wa "+
								"\tinner join %s as w on wa.%s = w.%s"+
								"\twhere w.%s = %d"+ 
							" ) AND ",
					"_id",
					"accountid",
					"watchedaccount",
					"watch", 
					"watchid", "_id",
					"wbase",
					wbase));
			
			qb.appendWhere(" (a._deleted= 0)");
			
			fail = true;
			break;
		}
		
		// Example for "unusedaccount/3/9": accounts linked only to watch 9 are not excluded, so
		// the watch being edited still sees its own accounts as available.
		case URICODE_WATCH_RELATED_UNUSED_ACCOUNT_ID: {
			
			// same as above, but accounts of the given watch are still offered
			
			qb.setTables("account as a");
			int wbase = Integer.parseInt(uri.getPathSegments().get(1));
			int wid = Integer.parseInt(uri.getPathSegments().get(2));
			
			qb.appendWhere(	String.format("a.%s not in ( select wa.%s "+
					" from %s as wa "+
					"\tinner join %s as w on wa.%s = w.%s"+
					"\twhere w.%s = %d "+ 
					"\t\tand wa.%s != %d"+
					") AND ",
					"_id",
					"accountid",
					"watchedaccount",
					"watch", 
					"watchid", "_id",
					"wbase",
					wbase,
					"watchid", wid));
			qb.appendWhere(" (a._deleted= 0)");
			
			fail = true;
			break;
		}
		
		// All three joins are inner, so only transactions with an existing destination account
		// linked to a watch and an existing source account are returned.
		case URICODE_WATCH_RELATED_EXPENSE_TRANSACTIONS:

			// transactions whose destination account is watched by the given watch

			qb.setTables(String.format(" (%s t \tinner join %s ato on t.%s = ato.%s\tinner join %s wa on ato.%s = wa.%s)\tinner join %s afrom on t.%s = afrom.%s",
							"transact",
							
							"account",
							"toid", "_id",
							
							"watchedaccount",
							"_id", "accountid",
							
							"account",
							"fromid", "_id"));

			String[] details2 = new String[] { 
					"afrom.name as fromname", 
					"ato.name as toname",
					"timestamp", "amount",
					"comment",
					"fromid", "toid", 
					"amount_src_curr",
					"amount_dst_curr",
					"amount_src",
					"amount_dst",
					"checkflag",
					"tsrid",
					"afrom.icon as fic",
					"afrom.iconcolor as ficc",
					"ato.icon as tic",
					"ato.iconcolor as ticc",
					"t._id as _id" 
				};

			// The detail columns always come first; when the caller passes no projection they make
			// up the whole column list.
			if (projection != null)
				projection = ArrayUtils.concatenate(details2, projection);
			else
				projection = details2;
			
			if (sortOrder == null)
				sortOrder = "timestamp DESC";
			
			// The watch id comes from the path as text and is concatenated into the filter as it
			// stands.
			String watchId = uri.getPathSegments().get(1);
			qb.appendWhere("watchid=" + watchId + " AND t._deleted = 0");
			
			fail = true;
			break;
		
		// Returns a single row with column sumvalue; fail stays false, so deleted transactions are
		// left out and the caller's selection narrows the sum further.
		case URICODE_SUMTRANSACTIONS: {
			qb.setTables("transact");
			projection = new String[]{ "SUM(amount) as sumvalue"};
			break;
		}
			
		default:
			throw new RuntimeException("unimplemented uri or no match: " + uri + " matcher: " + uriMatcher.match(uri));
		}

		// Every branch that added its own deletion filter set fail, so each query carries exactly
		// one _deleted check.
		if (!fail) {
			qb.appendWhere(" (_deleted= 0)");
		}

		Log.d(LOGTAG, ".\tquery: " + qb.buildQuery(projection, selection, selectionArgs, groupBy, having, sortOrder, limit));

		// The returned cursor belongs to the caller, who must close it.
		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
		return c;
	}

	/**
	 * Table-only setup; the deletion filter is added later by query.
	 */
	public void defaultQuery(SQLiteQueryBuilder qb, String table) {
		qb.setTables(table);
	}

	/**
	 * Leaves a dangling AND on purpose: query appends " (_deleted= 0)" next, giving for example
	 * "_id=5 AND (_deleted= 0)". Calling this from a path that sets fail would leave broken SQL.
	 */
	public void defaultIdQuery(SQLiteQueryBuilder qb, String table, Uri uri) {
		qb.setTables(table);
		String rowId = uri.getPathSegments().get(1);
		qb.appendWhere("_id=" + rowId + " AND");
	}

	/**
	 * Returns the new row's URI, or null when SQLite reports failure with -1; observers are
	 * notified only when a row was created.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.d(LOGTAG, "INSERT\n" + uri.toString() + "\n" + values);
		Uri _uri = null;
		Long rowID;
		SQLiteDatabase db = moneyOpenHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case URICODE_ACCOUNT:
			_uri = defaultInsert(db, values, URI_ACCOUNT, "account");
			break;
		case URICODE_TRANSACTION:
			// After a successful insert the same values are passed to
			// TransactionWorker.updateWatchesAndAccountsOnTransfer before notifying observers, so
			// observers see the state after that call.
			rowID = db.insert("transact", null, values);
			if (rowID > -1) {
				_uri = ContentUris.withAppendedId(URI_TRANSACTION, rowID);
				TransactionWorker.updateWatchesAndAccountsOnTransfer(db, getContext(), values);
				getContext().getContentResolver().notifyChange(_uri, null);
			}
			break;
		case URICODE_WATCH:
			rowID = db.insert("watch", null, values);
			if (rowID > -1) {
				_uri = ContentUris.withAppendedId(URI_WATCH, rowID);
				getContext().getContentResolver().notifyChange(_uri, null);
			}
			break;
		case URICODE_WATCHED_ACCOUNT:
			rowID = db.insert("watchedaccount", null, values);
			if (rowID > -1) {
				_uri = ContentUris.withAppendedId(URI_WATCHEDACCOUNT, rowID);
				getContext().getContentResolver().notifyChange(_uri, null);
			}

			break;
		case URICODE_WATCHLOG:
			rowID = db.insert("watchlog", null, values);
			if (rowID > -1) {
				_uri = ContentUris.withAppendedId(URI_WATCHLOG, rowID);
				getContext().getContentResolver().notifyChange(_uri, null);
			}

			break;
			
		case URICODE_TSR:
			_uri = defaultInsert(db, values, URI_TSR, "trschedrule");
			break;
		default:
			throw new RuntimeException("unimplemented uri or no match: " + uri + " matcher: " + uriMatcher.match(uri));
		}

		return _uri;
	}

	/**
	 * Shared insert path for tables with no side effects: on success the new id is appended to
	 * rootUri and observers of that URI are notified.
	 */
	private Uri defaultInsert(SQLiteDatabase db, ContentValues values, Uri rootUri, String table) {
		Uri _uri = null;
		Long rowID = db.insert(table, null, values);

		if (rowID > -1) {
			_uri = ContentUris.withAppendedId(rootUri, rowID);
			getContext().getContentResolver().notifyChange(_uri, null);
		}
		return _uri;
	}

	/**
	 * Returns the number of affected rows as reported by SQLiteDatabase.update, or the count
	 * returned by TransactionWorker for the two action URIs.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = moneyOpenHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case URICODE_ACCOUNT: {
			count = db.update("account", values, selection, selectionArgs);
			break;
		}
		case URICODE_ACCOUNT_ID: {
			// The id from the path is combined with any caller selection, so "account/5" with
			// selection "name=?" updates only where "_id=5 AND (name=?)".
			String rowId = uri.getPathSegments().get(1);
			count = db.update(
					"account",
					values,
					"_id=" + rowId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
					selectionArgs);
			break;
		}
		case URICODE_TRANSACTION:
			count = db.update("transact", values, selection, selectionArgs);
			break;
		case URICODE_TRANSACTION_ID: {
			String rowId = uri.getPathSegments().get(1);
			count = db.update(
					"transact",
					values,
					"_id=" + rowId
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		}
		case URICODE_TRANSACTION_SAFE_REMOVE:
			// For this URI, values carries the input for TransactionWorker.deleteTransaction
			// rather than column values to write.
			count = TransactionWorker.deleteTransaction(db, getContext(), values);
			break;

		case URICODE_WATCH:
			count = db.update("watch", values, selection, selectionArgs);
			break;
		case URICODE_WATCH_ID: {
			String rowId = uri.getPathSegments().get(1);
			count = db.update("watch", values,
					"_id=" + rowId
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		}

		case URICODE_WATCHLOG:
			count = db.update("watchlog", values, selection, selectionArgs);
			break;
		case URICODE_WATCHLOG_ID: {
			String rowId = uri.getPathSegments().get(1);
			count = db.update("watchlog", values,
					"_id=" + rowId
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		}

		case URICODE_TSR:
			count = db.update("trschedrule", values, selection, selectionArgs);
			break;
		case URICODE_TSR_ID: {
			String rowId = uri.getPathSegments().get(1);
			count = db.update("trschedrule", values,
					"_id=" + rowId
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		}
		// Selection, values and arguments are ignored; the worker runs against the database and
		// context alone.
		case URICODE_FIND_AND_CLEAR_WATCHES:
			int idx = TransactionWorker.findAndResetExpiredWatches(db, getContext());
			count = idx;
			break;
		default:
			throw new RuntimeException("unimplemented uri or no match: " + uri);
		}
		// Observers of the exact request URI are notified even when the count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Rows are removed physically with SQLiteDatabase.delete, unlike queries, which only hide rows
	 * with the _deleted flag.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;
		SQLiteDatabase db = moneyOpenHelper.getWritableDatabase();

		// A null where becomes "1" so that SQLite returns a real row count for a whole-table
		// delete, and the id branches get "_id=5 AND (1)", which matches only row 5.
		if (where == null) where = "1";

		switch (uriMatcher.match(uri)) {
		case URICODE_ACCOUNT_ID: {
			// The path id is combined with the where clause; because where is no longer null, the
			// empty check fails only for an empty string.
			String rowId = uri.getPathSegments().get(1);

			where = "_id=" + rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			count = db.delete("account", where, whereArgs);
			break;
		}
		case URICODE_ACCOUNT: {
			count = db.delete("account", where, whereArgs);
			break;
		}
		case URICODE_TRANSACTION_ID: {
			String rowId = uri.getPathSegments().get(1);

			where = "_id=" + rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

			count = db.delete("transact", where, whereArgs);
			break;
		}
		case URICODE_TRANSACTION: {

			count = db.delete("transact", where, whereArgs);
			break;
		}
		case URICODE_WATCH_ID: {
			String rowId = uri.getPathSegments().get(1);

			where = "_id=" + rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

			count = db.delete("watch", where, whereArgs);
			break;
		}
		case URICODE_WATCH: {
			count = db.delete("watch", where, whereArgs);
			break;
		}
		case URICODE_WATCHED_ACCOUNT_ID: {
			String rowId = uri.getPathSegments().get(1);

			where = "_id=" + rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

			count = db.delete("watchedaccount", where, whereArgs);
			break;
		}
		case URICODE_WATCHED_ACCOUNT: {
			count = db.delete("watchedaccount", where, whereArgs);
			break;
		}
		case URICODE_WATCHLOG_ID: {
			String rowId = uri.getPathSegments().get(1);

			where = "_id=" + rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

			count = db.delete("watchlog", where, whereArgs);
			break;
		}
		case URICODE_WATCHLOG: {
			count = db.delete("watchlog", where, whereArgs);
			break;
		}
		case URICODE_TSR_ID: {
			String rowId = uri.getPathSegments().get(1);

			where = "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

			count = db.delete("trschedrule", where, whereArgs);
			break;
		}
		case URICODE_TSR: {
			count = db.delete("trschedrule", where, whereArgs);
			break;
		}
		// Derived and action URIs such as removetransaction are not handled by delete and throw
		// here.
		default:
			throw new RuntimeException("unimplemented uri or no match: " + uri);
		}
		// Notification uses the request URI, so observers of the table URI and of the row URI are
		// notified independently.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
