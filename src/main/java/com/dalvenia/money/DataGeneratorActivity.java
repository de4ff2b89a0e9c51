/*
 * Fills or clears the content provider with sample accounts, watches, account-to-watch links and
 * transactions. Each button builds a Bundle holding a command code and a progress total, then
 * starts a new AsyncGeneratorWorker. The worker disables the input views, runs the matching
 * provider inserts or deletes on a background thread, reports step counts to the progress bar and
 * re-enables the views when done. Account generation leaves grouped accounts and name-to-id pairs
 * in activity fields, and watch generation links to those accounts when they exist. Otherwise it
 * links rows read back from the provider at random. Transaction generation needs both income and
 * expense accounts already stored.
 */
package com.dalvenia.money;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.WatchUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Screen that fills or clears the content provider with sample accounts, watches and transactions.
 */
public class DataGeneratorActivity extends ActivityBase {
	
	private static final String LOGTAG = DataGeneratorActivity.class.getSimpleName();
	
	/**
	 * Bundle keys shared by the click handlers, which write them, and doInBackground, which reads
	 * them back.
	 */
	private static final String KEY_COMMAND = "generator_type";
	private static final String KEY_PROGRESSSIZE = "progress_size";
	private static final String KEY_DAILY_TRANSACTIONS = "trans_per_day";
	private static final String KEY_DAYS = "days";
	
	/**
	 * Command codes: negative values clear a table, positive values fill one, and each pair shares
	 * an absolute value.
	 */
	private static final int CLEAR_ACCOUNTS = -1;
	private static final int CLEAR_WATCHES = -2;
	private static final int CLEAR_WATCHLOGS = -3;
	private static final int CLEAR_TRANSACTIONS = -4;
	private static final int GENERATE_ACCOUNTS = 1;
	private static final int GENERATE_WATCHES = 2;
	private static final int GENERATE_WATCHLOGS = 3;
	private static final int GENERATE_TRANSACTIONS = 4;
	
	private Button generateAccounts;
	private Button clearAccounts;
	private Button generateWatches;
	private Button clearWatches;
	private Button generateWatchLogs;
	private Button clearWatchLogs;
	private Button generateTransactions;
	private Button clearTransactions;
	private TextView dailyTransactionsEdit;
	private TextView daysEdit;
	private ProgressBar progressBar;
	private TextView progressText;
	
	/**
	 * Sample accounts grouped under the WATCH_ keys, filled by generateAccounts.
	 * watchGeneratorCore looks accounts up by watch name, so the watch names and these keys must
	 * stay equal.
	 */
	private Map<String, List<Account>> accountMap;
	
	/**
	 * Group keys for accountMap, which the direct watch generator also uses as the watch names.
	 */
	final String WATCH_DEBIT= "debit";
	final String WATCH_UTILITY = "utility";
	final String WATCH_FOOD = "food";
	final String WATCH_SPORT_HOBBY = "sport+hobby";
	final String WATCH_TRANSPORT = "transport";
	final String WATCH_CREDIT = "credit";
	final String WATCH_FINANCIAL_ASSET = "fasset";
	final String WATCH_INSURANCE = "insurance";
	final String WATCH_EXTRA = "extra";
	
	/**
	 * Account name to inserted row id, set by generateAccounts and reset to null by clearAccounts.
	 * Being null or not decides which path generateWatches takes.
	 */
	private HashMap<String,Long> nameIdPairs;
	
	/**
	 * Set by disableButtons and reused by enableButtons, so enabling only works after a disable in
	 * the same activity.
	 */
	private View[] views;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_generator);
		generateAccounts = (Button) findViewById(R.id.datagenerator_generate_accounts);
		clearAccounts = (Button) findViewById(R.id.datagenerator_clear_accounts);
		generateWatches = (Button) findViewById(R.id.datagenerator_generate_watches);
		clearWatches = (Button) findViewById(R.id.datagenerator_clear_watches);
		generateTransactions = (Button) findViewById(R.id.datagenerator_generate_transactions);
		clearTransactions = (Button) findViewById(R.id.datagenerator_clear_transactions);
		generateWatchLogs = (Button) findViewById(R.id.datagenerator_generate_watchlogs);
		clearWatchLogs = (Button) findViewById(R.id.datagenerator_clear_watchlogs);
		dailyTransactionsEdit = (TextView) findViewById(R.id.datagenerator_transactions_by_day);
		daysEdit = (TextView) findViewById(R.id.datagenerator_transactions_days);
		progressBar = (ProgressBar) findViewById(R.id.datagenerator_progressbar);
		progressText = (TextView) findViewById(R.id.datagenerator_progresstext);
		
		// Every handler builds a new worker, because an AsyncTask instance can be executed only
		// once.
		generateAccounts.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AsyncTask<Bundle, Integer, Integer> worker;
				worker = new AsyncGeneratorWorker();
				Bundle bundle = new Bundle();
				bundle.putInt(KEY_COMMAND,GENERATE_ACCOUNTS);
				// Two steps for this command; generateAccounts later replaces the total with its
				// group count.
				bundle.putInt(KEY_PROGRESSSIZE, 2);
				worker.execute(bundle);
			}
		});
		
		clearAccounts.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AsyncTask<Bundle, Integer, Integer> worker;
				worker = new AsyncGeneratorWorker();
				Bundle bundle = new Bundle();
				bundle.putInt(KEY_COMMAND,CLEAR_ACCOUNTS);
				bundle.putInt(KEY_PROGRESSSIZE, 2);
				worker.execute(bundle);
			}
		});
		generateWatches.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				AsyncTask<Bundle, Integer, Integer> worker;
				worker = new AsyncGeneratorWorker();
				Bundle bundle = new Bundle();
				bundle.putInt(KEY_COMMAND,GENERATE_WATCHES);
				bundle.putInt(KEY_PROGRESSSIZE, 2);
				worker.execute(bundle);
			}
		});
		clearWatches.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AsyncTask<Bundle, Integer, Integer> worker;
				worker = new AsyncGeneratorWorker();
				Bundle bundle = new Bundle();
				bundle.putInt(KEY_COMMAND,CLEAR_WATCHES);
				bundle.putInt(KEY_PROGRESSSIZE, 2);
				worker.execute(bundle);
			}
		});
		generateWatchLogs.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AsyncTask<Bundle, Integer, Integer> worker;
				worker = new AsyncGeneratorWorker();
				Bundle bundle = new Bundle();
				bundle.putInt(KEY_COMMAND,GENERATE_WATCHLOGS);
				bundle.putInt(KEY_PROGRESSSIZE, 2);
				worker.execute(bundle);
			}
		});
		clearWatchLogs.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AsyncTask<Bundle, Integer, Integer> worker;
				worker = new AsyncGeneratorWorker();
				Bundle bundle = new Bundle();
				bundle.putInt(KEY_COMMAND,CLEAR_WATCHLOGS);
				bundle.putInt(KEY_PROGRESSSIZE, 2);
				worker.execute(bundle);
			}
		});
		generateTransactions.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AsyncTask<Bundle, Integer, Integer> worker;
				worker = new AsyncGeneratorWorker();
				Bundle bundle = new Bundle();
				bundle.putInt(KEY_COMMAND,GENERATE_TRANSACTIONS);
				// Empty or non-numeric text throws NumberFormatException, so a toast is shown and
				// no worker starts.
				try{
					int transactionsByDay;
					int days;
					transactionsByDay = Integer.parseInt(dailyTransactionsEdit.getText().toString());
					days = Integer.parseInt(daysEdit.getText().toString());
					
					bundle.putInt(KEY_DAILY_TRANSACTIONS, transactionsByDay);
					bundle.putInt(KEY_DAYS, days);
					// One progress step per transaction, for example 10 per day over 30 days gives
					// a maximum of 300.
					bundle.putInt(KEY_PROGRESSSIZE, transactionsByDay * days);
					worker.execute(bundle);
				}catch(NumberFormatException nex){
					Toast.makeText(DataGeneratorActivity.this, R.string.error_numberformat,
							Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		clearTransactions.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AsyncTask<Bundle, Integer, Integer> worker;
				worker = new AsyncGeneratorWorker();
				Bundle bundle = new Bundle();
				bundle.putInt(KEY_COMMAND,CLEAR_TRANSACTIONS);
				// Clearing transactions is a single delete, so the bar counts one step.
				bundle.putInt(KEY_PROGRESSSIZE, 1);
				worker.execute(bundle);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		Intent resultIntent = new Intent();
		switch (item.getItemId()) {
			case android.R.id.home:
				// Going up also sets RESULT_OK with an empty Intent for the calling activity.
				NavUtils.navigateUpFromSameTask(this);
				setResult(RESULT_OK, resultIntent);
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
 
	/**
	 * Also disables the two number fields, so their values cannot change while a task uses them.
	 */
	private void disableButtons() {
		views = new View[]{generateAccounts, clearAccounts, generateWatches,
				clearWatches, generateTransactions, clearTransactions,
				daysEdit, dailyTransactionsEdit, generateWatchLogs, clearWatchLogs};
		for(View view : views){
			view.setEnabled(false);
		}
	}
	
	private void enableButtons(){
		for(View view : views){
			view.setEnabled(true);
		}
	}
	
	/**
	 * Runs one command per execution. onPreExecute and onPostExecute run on the UI thread around
	 * doInBackground, so the views stay disabled for the whole run.
	 */
	private final class AsyncGeneratorWorker extends AsyncTask<Bundle, Integer, Integer>{
		/**
		 * Maximum for the progress bar. onProgressUpdate reads it on every update, so a generator
		 * that changes it mid-run affects the next update.
		 */
		int progressSize = 0;
		@Override
		protected void onPreExecute() {
			disableButtons();
		}
		
		@Override
		protected Integer doInBackground(Bundle... params) {
			// Reset the bar to zero of the Bundle total before any provider work begins.
			progressSize = params[0].getInt(KEY_PROGRESSSIZE);
			publishProgress(0);
			int command = params[0].getInt(KEY_COMMAND);
			switch(command){
			case GENERATE_ACCOUNTS:
				generateAccounts();
				break;
			case CLEAR_ACCOUNTS:
				publishProgress(0);
				clearAccounts();
				break;
			case GENERATE_WATCHES:
				generateWatches();
				break;
			case CLEAR_WATCHES:
				clearWatches();
				break;
			case GENERATE_TRANSACTIONS:
				int transactionsByDay = params[0].getInt(KEY_DAILY_TRANSACTIONS);
				int days = params[0].getInt(KEY_DAYS);
				generateTransactions(transactionsByDay, days);
				break;
			case CLEAR_TRANSACTIONS:
				clearTransactions();
				break;
			}
			return null;
		}
		
		/**
		 * Deletes every account, then every account-to-watch link, and publishes one step per
		 * stage.
		 */
		private void clearAccounts(){
			ContentResolver cr = getContentResolver();
			publishProgress(0);
			cr.delete(MoneyContentProvider.URI_ACCOUNT, null, null);
			// With the ids gone, the next watch generation must take the random path, which reads
			// ids back from the provider.
			nameIdPairs = null;
			publishProgress(1);
			cr.delete(MoneyContentProvider.URI_WATCHEDACCOUNT, null, null);
			publishProgress(2);

		}
		
		/**
		 * Links are deleted along with the watches so that no link row keeps a removed watch id.
		 */
		private void clearWatches(){
			ContentResolver cr = getContentResolver();
			publishProgress(0);
			cr.delete(MoneyContentProvider.URI_WATCH, null, null);
			publishProgress(1);
			cr.delete(MoneyContentProvider.URI_WATCHEDACCOUNT, null, null);
			publishProgress(2);
		}
		
		private void clearTransactions(){
			ContentResolver cr = getContentResolver();
			publishProgress(0);
			cr.delete(MoneyContentProvider.URI_TRANSACTION, null, null);
			publishProgress(1);
		}
		
		/**
		 * Builds the fixed sample set in memory, inserts it group by group, and records each new
		 * row id by account name.
		 */
		private void generateAccounts(){
			ContentResolver cr = getContentResolver();
			
			accountMap = new HashMap<String, List<Account>>();
			
			// Every group gets an empty list first, so the get(...).add(...) calls below and later
			// lookups by key never meet a missing list.
			String[] groups = new String[]{WATCH_DEBIT, WATCH_UTILITY,
					WATCH_FOOD, WATCH_SPORT_HOBBY, WATCH_TRANSPORT,
					WATCH_CREDIT, WATCH_FINANCIAL_ASSET, WATCH_INSURANCE, WATCH_EXTRA};
			for(String group : groups){
				accountMap.put(group, new ArrayList<Account>());
			}
			
			accountMap.get(WATCH_DEBIT).add(new Account("OTP Klub", 127000, "HUF", false));
			accountMap.get(WATCH_DEBIT).add(new Account("Wallet", 127000, "HUF", false));
			accountMap.get(WATCH_DEBIT).add(new Account("Webcard", 1530, "HUF", false));
			accountMap.get(WATCH_DEBIT).add(new Account("Safe", 50000, "HUF", false));
			
			accountMap.get(WATCH_UTILITY).add(new Account("Gas", 0, "HUF", 2));
			accountMap.get(WATCH_UTILITY).add(new Account("Electricity", 0, "HUF", 2));
			accountMap.get(WATCH_UTILITY).add(new Account("Garbage", 0, "HUF", 2));
			accountMap.get(WATCH_UTILITY).add(new Account("Water", 0, "HUF", 2));
			accountMap.get(WATCH_UTILITY).add(new Account("Internet", 0, "HUF", 5));
			accountMap.get(WATCH_UTILITY).add(new Account("Phone", 0, "HUF", 2));
			accountMap.get(WATCH_UTILITY).add(new Account("Cable TV", 0, "HUF", 10));
			
			accountMap.get(WATCH_FOOD).add(new Account("Food", 0, "HUF", 1));
			accountMap.get(WATCH_FOOD).add(new Account("Restaurant", 0, "HUF", 8));
			
			accountMap.get(WATCH_SPORT_HOBBY).add(new Account("Sport", 0, "HUF", 4));
			accountMap.get(WATCH_SPORT_HOBBY).add(new Account("Hobby", 0, "HUF", 10));
			
			accountMap.get(WATCH_TRANSPORT).add(new Account("Transportation", 0, "HUF", 4));
			accountMap.get(WATCH_TRANSPORT).add(new Account("Car fuel", 0, "HUF", 6));
			accountMap.get(WATCH_TRANSPORT).add(new Account("Car maintenance", 0, "HUF", 8));
			
			accountMap.get(WATCH_INSURANCE).add(new Account("Insurance", 0, "HUF", 6));
			
			accountMap.get(WATCH_EXTRA).add(new Account("Gifts", 0, "HUF", 8));
			accountMap.get(WATCH_EXTRA).add(new Account("Other", 0, "HUF", 8));
			accountMap.get(WATCH_EXTRA).add(new Account("Coffee", 0, "HUF", 10));
			accountMap.get(WATCH_EXTRA).add(new Account("Pub", 0, "HUF", 10));
			
			accountMap.get(WATCH_CREDIT).add(new Account("American Express", 0, "HUF", 2500000, 13));

			// The asset accounts get dates one month and two months after today; cal is moved
			// forward in place between the pairs.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, 1);
			accountMap.get(WATCH_FINANCIAL_ASSET).add(new Account("OTP Kl\ufffdmav\ufffdltoz\ufffdsa 130/30A", 102500, "HUF", "HU0000706239", cal.getTime(), 100000));
			accountMap.get(WATCH_FINANCIAL_ASSET).add(new Account("OTP Fejlett Piaci Trend Fix II. Alap", 101666.664f, "HUF", "HU0000710751", cal.getTime(), 100000));
			cal.add(Calendar.MONTH, 1);
			accountMap.get(WATCH_FINANCIAL_ASSET).add(new Account("OTP Optima", 100583.336f, "HUF", "HU0000702873", cal.getTime(), 100000));
			accountMap.get(WATCH_FINANCIAL_ASSET).add(new Account("OTP Supra", 100666.664f, "HUF", "HU0000702873", cal.getTime(), 100000));
			
			// Nine groups, so the bar counts groups rather than accounts, and one step is
			// published after each group's inserts.
			progressSize = accountMap.keySet().size();
			
			// Each account name in the sample set occurs once, so every name maps to exactly one
			// inserted id.
			nameIdPairs = new HashMap<String, Long>();
			
			int count = 0;
			for(String key : accountMap.keySet()){
				List<Account> accounts = accountMap.get(key);
				
				for(Account account : accounts){
					// The id is parsed from the returned row Uri and stored under the account name
					// for the watch links.
					Uri uri = cr.insert(MoneyContentProvider.URI_ACCOUNT, MoneyContentProvider.AccountBuilder.build(account));
					long id = ContentUris.parseId(uri);
					nameIdPairs.put(account.getName(),id);
				}
				count++;
				publishProgress(count);
			}
		}
		
		/**
		 * A non-null nameIdPairs means generateAccounts ran in this activity since the last clear,
		 * so accountMap and the ids are both available.
		 */
		private void generateWatches(){
			
			if(nameIdPairs == null)
				generateRandomWatches();
			else
				generateDirectWatches();
		}
		
		/**
		 * Inserts expense watches for three periods through watchGeneratorCore, then three fixed
		 * saving watches. Each expense watch name is also an accountMap key, so its group's
		 * accounts get linked to it.
		 */
		private void generateDirectWatches() {
			String[] expenseWeeklyWatches = {WATCH_UTILITY, WATCH_FOOD, WATCH_SPORT_HOBBY, WATCH_TRANSPORT};
			String[] expenseMonthlyWatches = {WATCH_UTILITY, WATCH_FOOD, WATCH_TRANSPORT, WATCH_EXTRA};
			String[] expenseYearlyWatches = {WATCH_FOOD, WATCH_UTILITY, WATCH_EXTRA, WATCH_INSURANCE};
			
			Watch[] savingWatches = {
					new Watch(DataGeneratorActivity.this, "House", WatchBase.ONETIME, 30000000, 0, false),
					new Watch(DataGeneratorActivity.this, "Car", WatchBase.ONETIME, 5000000, 0, false),
					new Watch(DataGeneratorActivity.this, "Monthly saving", WatchBase.MONTH, 100000, 0, false),
			};
			// 4 + 4 + 4 + 3 gives 15 steps, matching one publish per inserted watch.
			progressSize = expenseWeeklyWatches.length + expenseMonthlyWatches.length
					+ expenseYearlyWatches.length + savingWatches.length;
			// Integer arguments are passed by value, so each call returns its advanced count and
			// the caller stores it before the next call.
			Integer counter = 0;
			
			//weekly expense watches and accounts
			counter = watchGeneratorCore(expenseWeeklyWatches, WatchBase.WEEK, counter);
			
			//monthly expense watches and accounts
			counter = watchGeneratorCore(expenseMonthlyWatches, WatchBase.MONTH, counter);
			
			//yearly expense watches and accounts
			counter = watchGeneratorCore(expenseYearlyWatches, WatchBase.YEAR, counter);
			
			//insert saving watches
			ContentResolver cr = getContentResolver();
			// Saving watches are inserted without account links.
			for(Watch watch:savingWatches){
				cr.insert(MoneyContentProvider.URI_WATCH, MoneyContentProvider.WatchBuilder.build(watch));
				publishProgress(++counter);
			}
		}

		/**
		 * Inserts one expense watch per name, with a random limit and the current period dates,
		 * then links every account in that name's group. It returns the counter advanced by the
		 * number of names.
		 */
		private int watchGeneratorCore(String[] watchNames, WatchBase base, Integer counter) {
			int baseMultiplier;
			switch(base){
			// A month limit is scaled by 4; week and year both use 1.
			case MONTH: baseMultiplier = 4; break;
			default: baseMultiplier = 1;
			}
			
			ContentResolver cr = getContentResolver();
			Random random = new Random();
			for(String key : watchNames){
				Watch watch = new Watch();
				watch.setBase(base);
				watch.setName(key);
				// nextInt(20) gives 0 to 19. With a draw of 5, a monthly limit is 1000 + 5 * 1000
				// * 4 = 21000 and a weekly one is 6000.
				watch.setLimit(1000 + random.nextInt(20) * 1000 * baseMultiplier);
				watch.setExpenseWatch(true);
				// Period start and end are taken from the stored preferences for the watch base at
				// the current time.
				Long[] firstLastMs = WatchUtils.calculateFirstLastMsFromPrefs(DataGeneratorActivity.this,
						watch.getBase(), System.currentTimeMillis());
				watch.setFrom(new Date(firstLastMs[0]));
				watch.setTo(new Date(firstLastMs[1]));
				List<Account> accounts = accountMap.get(key);
				// The new watch id is parsed from the insert Uri so the link rows can refer to it.
				long id = ContentUris.parseId( cr.insert(MoneyContentProvider.URI_WATCH, MoneyContentProvider.WatchBuilder.build(watch)) ) ;
				
				for(Account account : accounts){
					ContentValues cv = new ContentValues();
					// The account id is resolved by name through nameIdPairs, which was filled
					// when the accounts were inserted.
					cv.put("accountid", nameIdPairs.get(account.getName()) );
					cv.put("watchid", id);
					cr.insert(MoneyContentProvider.URI_WATCHEDACCOUNT, cv);
				}
				publishProgress(++counter);
			}
			return counter;
		}
		
		/**
		 * Replaces all watches and links with eight fixed watches. It then reads account and watch
		 * ids back from the provider and inserts random links between expense accounts and expense
		 * watches, or between saving accounts and saving watches.
		 */
		private void generateRandomWatches(){

			ContentResolver cr = getContentResolver();
			
			// Existing watches and links are removed first, so repeated runs do not pile up
			// watches.
			cr.delete(MoneyContentProvider.URI_WATCH, null, null);
			cr.delete(MoneyContentProvider.URI_WATCHEDACCOUNT, null, null);
			// One Watch object is reused; each insert builds its values from the fields set just
			// before it, so every field is reset each time.
			Watch watch = new Watch();
			watch.setBase(WatchBase.WEEK);
			watch.setFrom(new Date());
			watch.setTo(new Date());
			watch.setCurrentAmount(0);
			watch.setExpenseWatch(true);
			watch.setLimit(15000);
			watch.setName("weekly food");
			cr.insert(MoneyContentProvider.URI_WATCH, MoneyContentProvider.WatchBuilder.build(watch));
			watch.setBase(WatchBase.WEEK);
			watch.setFrom(new Date());
			watch.setTo(new Date());
			watch.setCurrentAmount(0);
			watch.setExpenseWatch(true);
			watch.setLimit(40000);
			watch.setName("weekly household");
			cr.insert(MoneyContentProvider.URI_WATCH, MoneyContentProvider.WatchBuilder.build(watch));
			watch.setBase(WatchBase.MONTH);
			watch.setFrom(new Date());
			watch.setTo(new Date());
			watch.setCurrentAmount(0);
			watch.setExpenseWatch(true);
			watch.setLimit(40000);
			watch.setName("car fuel");
			cr.insert(MoneyContentProvider.URI_WATCH, MoneyContentProvider.WatchBuilder.build(watch));
			watch.setBase(WatchBase.MONTH);
			watch.setFrom(new Date());
			watch.setTo(new Date());
			watch.setCurrentAmount(0);
			watch.setExpenseWatch(true);
			watch.setLimit(40000);
			watch.setName("household");
			cr.insert(MoneyContentProvider.URI_WATCH, MoneyContentProvider.WatchBuilder.build(watch));
			watch.setBase(WatchBase.MONTH);
			watch.setFrom(new Date());
			watch.setTo(new Date());
			watch.setCurrentAmount(0);
			watch.setExpenseWatch(true);
			watch.setLimit(40000);
			watch.setName("food");
			cr.insert(MoneyContentProvider.URI_WATCH, MoneyContentProvider.WatchBuilder.build(watch));
			watch.setBase(WatchBase.YEAR);
			watch.setFrom(new Date());
			watch.setTo(new Date());
			watch.setCurrentAmount(0);
			watch.setExpenseWatch(true);
			watch.setLimit(60000);
			watch.setName("insurances");
			cr.insert(MoneyContentProvider.URI_WATCH, MoneyContentProvider.WatchBuilder.build(watch));
			watch.setBase(WatchBase.ONETIME);
			watch.setFrom(new Date());
			watch.setTo(new Date());
			watch.setCurrentAmount(0);
			watch.setExpenseWatch(false);
			watch.setLimit(3500000);
			watch.setName("new car");
			cr.insert(MoneyContentProvider.URI_WATCH, MoneyContentProvider.WatchBuilder.build(watch));
			watch.setBase(WatchBase.ONETIME);
			watch.setFrom(new Date());
			watch.setTo(new Date());
			watch.setCurrentAmount(0);
			watch.setExpenseWatch(false);
			watch.setLimit(35000000);
			watch.setName("new house");
			// The first of the two steps that the Bundle total of 2 expects.
			publishProgress(1);
			cr.insert(MoneyContentProvider.URI_WATCH, MoneyContentProvider.WatchBuilder.build(watch));
			
			//expense accounts
			Cursor cursor = cr.query(MoneyContentProvider.URI_ACCOUNT, MoneyContentProvider.QueryArgs.PROJECTION_ID,
					MoneyContentProvider.QueryArgs.ACCOUNT_EXPENSE_WHEREARGS, null, null);
			// All four queries use the same id projection, so this index is reused for every
			// cursor below.
			int IDX_ID = cursor.getColumnIndex("_id");
			List<Integer> expenseAccountIds = new ArrayList<Integer>();
			cursor.moveToFirst();
			for(int i=0;i<cursor.getCount();i++){
				expenseAccountIds.add(cursor.getInt(IDX_ID));
				cursor.moveToNext();
			}
			cursor.close();
			
			//saving accounts
			cursor = cr.query(MoneyContentProvider.URI_ACCOUNT, MoneyContentProvider.QueryArgs.PROJECTION_ID,
					MoneyContentProvider.QueryArgs.ACCOUNT_SAVING_WHEREARGS, null, null);
			List<Integer> savingAccountIds = new ArrayList<Integer>();
			cursor.moveToFirst();
			for(int i=0;i<cursor.getCount();i++){
				savingAccountIds.add(cursor.getInt(IDX_ID));
				cursor.moveToNext();
			}
			cursor.close();
			
			//expense watches
			cursor = cr.query(MoneyContentProvider.URI_WATCH, MoneyContentProvider.QueryArgs.PROJECTION_ID,
					"isexpensewatch=1", null, null);
			List<Integer> expenseWatchIds = new ArrayList<Integer>();
			cursor.moveToFirst();
			for(int i=0;i<cursor.getCount();i++){
				expenseWatchIds.add(cursor.getInt(IDX_ID));
				cursor.moveToNext();
			}
			cursor.close();
			
			//saving watches
			cursor = cr.query(MoneyContentProvider.URI_WATCH, MoneyContentProvider.QueryArgs.PROJECTION_ID,
					"isexpensewatch=0", null, null);
			List<Integer> savingWatchIds = new ArrayList<Integer>();
			cursor.moveToFirst();
			for(int i=0;i<cursor.getCount();i++){
				savingWatchIds.add(cursor.getInt(IDX_ID));
				cursor.moveToNext();
			}
			cursor.close();
			
			//connect accounts and watches
			Random random = new Random();
			// Fifty links are drawn at random, so the same account and watch pair can be inserted
			// more than once. Draws from an empty account list are skipped, because nextInt(0) throws.
			for(int i=0;i<50;i++){
				boolean isExpense = random.nextBoolean();
				if(isExpense ? expenseAccountIds.isEmpty() : savingAccountIds.isEmpty()) continue;
				int currentAccountId = (isExpense ? expenseAccountIds.get(random.nextInt(expenseAccountIds.size()))
						: savingAccountIds.get(random.nextInt(savingAccountIds.size())));
				int currentWatchId = (isExpense ? expenseWatchIds.get(random.nextInt(expenseWatchIds.size()))
						: savingWatchIds.get(random.nextInt(savingWatchIds.size())));
				ContentValues values = new ContentValues();
				values.put("accountid", currentAccountId);
				values.put("watchid", currentWatchId);
				
				cr.insert(MoneyContentProvider.URI_WATCHEDACCOUNT, values);
				Log.i(LOGTAG, "inserted watchedaccount " + values.toString());
				
			}
			// Second and final step of this path.
			publishProgress(2);
		}
		
		/**
		 * Walks day by day from days ago toward today, inserting transactionsByDay rows per day.
		 * On the 5th of a month the first row is an income into an income account; the other rows
		 * move money out of an income account.
		 */
		private void generateTransactions(int transactionsByDay, int days){
			
			ContentResolver cr = getContentResolver();
			// Source accounts come from the default income filter and targets mostly from the
			// expense filter.
			Cursor cursor = cr.query(MoneyContentProvider.URI_ACCOUNT, MoneyContentProvider.QueryArgs.PROJECTION_ID,
					MoneyContentProvider.QueryArgs.DEFAULT_ACCOUNT_INCOME_WHEREARGS, null, null);

			int[] creditDebitAccounts = new int[cursor.getCount()];
			int IDX_ID = cursor.getColumnIndex("_id");
			cursor.moveToFirst();
			for(int i=0;i<cursor.getCount();i++){
				creditDebitAccounts[i] = cursor.getInt(IDX_ID);
				cursor.moveToNext();
			}
			cursor.close();
			Log.i(LOGTAG, "creditdebitaccounts: " + Arrays.toString(creditDebitAccounts));
			
			cursor = cr.query(MoneyContentProvider.URI_ACCOUNT, MoneyContentProvider.QueryArgs.PROJECTION_ID,
					MoneyContentProvider.QueryArgs.ACCOUNT_EXPENSE_WHEREARGS, null, null);
			int[] expenseAccounts = new int[cursor.getCount()];
			IDX_ID = cursor.getColumnIndex("_id");
			cursor.moveToFirst();
			for(int i=0;i<cursor.getCount();i++){
				expenseAccounts[i] = cursor.getInt(IDX_ID);
				cursor.moveToNext();
			}
			cursor.close();
			Log.i(LOGTAG, "expenseAccounts: " + Arrays.toString(expenseAccounts));
			// Both lists must be non-empty, because nextInt(0) on an empty list would throw.
			if(creditDebitAccounts.length == 0 || expenseAccounts.length == 0) return;
			
			Random random = new Random();
			Calendar nowCal = Calendar.getInstance();
			Calendar cal = Calendar.getInstance();
			// Start days back from now; the loop moves forward one day at a time.
			cal.add(Calendar.DAY_OF_YEAR, -days);
			// One ContentValues is reused for every row; each insert sets all of the same keys,
			// including a null fromid for income, so no value is left over from the previous row.
			ContentValues values = new ContentValues();
			// Both amount sides use the stored default currency, or the resource default when none
			// is stored.
			String currency = PreferenceManager.getDefaultSharedPreferences(DataGeneratorActivity.this)
					.getString("default_currency", getString(R.string.pref_default_currency));
			for(int i=0;i<days;i++){
				boolean hasIncome = false;
				// Checked once per day, so only the day's first transaction becomes income.
				if(5 == cal.get(Calendar.DATE)){
					hasIncome = true;
				}
				for(int j=0;j<transactionsByDay;j++){
					int [] dest;
					Integer fromAccount;
					int toAccount;
					//expense
					if(random.nextFloat() < 0.9) dest = expenseAccounts;
					else dest = creditDebitAccounts;
					// Only hour and minute are random; seconds and milliseconds are zeroed.
					cal.set(Calendar.HOUR_OF_DAY, random.nextInt(24));
					cal.set(Calendar.MINUTE, random.nextInt(60));
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					// Keeps a timestamp from ever being later than the moment the task started.
					if(cal.after(nowCal)){
						cal.setTimeInMillis(nowCal.getTimeInMillis());
					}
					
					if(hasIncome){
						fromAccount = null;
						toAccount = creditDebitAccounts[random.nextInt(creditDebitAccounts.length)];
						values.put("fromid", fromAccount);
						values.put("toid", toAccount);
						// Math.round of a 0 to 100 draw gives an income between 200000 and 300000
						// in steps of 1000.
						values.put("amount", 200000 + 1000 * Math.round(random.nextFloat() * 100));
						values.put("timestamp", cal.getTimeInMillis());
						values.put("comment", "AUTOGENERATED TRANSACTION");
						putSides(values, currency);
						cr.insert(MoneyContentProvider.URI_TRANSACTION, values);
						// Cleared so the remaining rows of the same day take the spending branch.
						hasIncome = false;
					}else{
					// With probability 0.9 the target is an expense account; otherwise it is
					// another income account, which may be the source itself.
					fromAccount = creditDebitAccounts[random.nextInt(creditDebitAccounts.length)];
					toAccount = dest[random.nextInt(dest.length)];
					values.put("fromid", fromAccount);
					values.put("toid", toAccount);
					// Spending amounts run from 0 to 1000 in steps of 10.
					values.put("amount", 10*Math.round(random.nextFloat() * 100));
					values.put("timestamp", cal.getTimeInMillis());
					values.put("comment", "AUTOGENERATED TRANSACTION");
					putSides(values, currency);
					cr.insert(MoneyContentProvider.URI_TRANSACTION, values);
					}
					// Running count across all days; for 10 per day, day index 1 and row index 4
					// give 15.
					publishProgress((i * transactionsByDay) + j + 1);
					// %d on the null source of an income row prints "null".
					Log.i(LOGTAG, String.format("Transaction from %d to %d at %s, value: %f",
							fromAccount, toAccount, cal.getTime().toString(),
							values.getAsFloat("amount")));
				}
				// The day advances from its current value, which also keeps any hour set by the
				// random draw above.
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		
		/**
		 * Fills the source and destination columns, which are not null without a default in a
		 * new database, so a transaction without them is refused. Both get the amount in one
		 * currency.
		 */
		private void putSides(ContentValues values, String currency) {
			values.put("amount_src", values.getAsDouble("amount"));
			values.put("amount_src_curr", currency);
			values.put("amount_dst", values.getAsDouble("amount"));
			values.put("amount_dst_curr", currency);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Uses the array that disableButtons stored when this task started.
			enableButtons();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
			// The maximum is set on every update, so a total changed mid-run by a generator takes
			// effect from the next update on.
			progressBar.setMax(progressSize);
			progressText.setText(String.format("%d/%d", values[0], progressSize));
		}
	}
	
}
