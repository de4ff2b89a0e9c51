/*
 * Moves every monthly budget watch to a new first day of the month. doChange opens a
 * ProgressDialog and starts an AsyncTask that queries the monthly watches. For each watch whose
 * start day differs from the new value, it computes the current period's bounds for that start day
 * and sums the watch's related expense transactions within those bounds. It then writes the new
 * from, to and current amount back through the content resolver. Progress is reported per watch,
 * and once all are done the dialog is dismissed and the listener receives the new day.
 */
package com.dalvenia.money.dialog;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.WatchUtils;

import java.util.Calendar;
import java.util.Date;

public class ChangeFirstDayOfMonthDialogProvider {


  String LOGTAG = ChangeFirstDayOfMonthDialogProvider.class.getSimpleName();
  /**
   * The dialog is shared between doChange and the task callbacks, so a second doChange replaces
   * the reference held by the first.
   */
  private ProgressDialog progress;

  /**
   * oldValue is only logged; the decision to skip a watch comes from each watch's own start date.
   */
  public void doChange(final Context context, int oldValue, final int newValue, final OnChangeReadyListener callback) {

        Log.i(LOGTAG, "First day of month: " + oldValue+ " to " +newValue);

       progress = ProgressDialog.show(context, "Change in progress",
                "Converting budget watches", false);
       progress.setProgress(0);
       progress.setMax(100);


        new AsyncTask<Void, Integer, Void>() {

          @Override protected Void doInBackground(Void... strings) {


              ContentResolver cr = context.getContentResolver();

            // Only watches whose "wbase" column equals the MONTH type are loaded; other watch
            // bases are left alone.
            Cursor cursor = cr.query(Db.URI_WATCH, null, "wbase"
                    + "=" + WatchBase.MONTH.getType(), null, null);

            // Sending two values makes onProgressUpdate set the dialog maximum to the watch count
            // before any watch is handled.
            publishProgress(0, cursor.getCount());

            int i = 0;
            Calendar cal = Calendar.getInstance();

            Log.i(LOGTAG, "Query returns "+cursor.getCount() );

            while(cursor.moveToNext()) {
                Watch watch = MoneyContentProvider.WatchBuilder.build(cursor);
                Log.i(LOGTAG, watch.toString());

                // The day of month of the watch's start date decides whether it needs moving.
                cal.setTime(watch.getFrom());

                int oldDay = cal.get(Calendar.DAY_OF_MONTH);

                Log.i(LOGTAG, "oldDay: " + oldDay + " newDay: " + newValue);

                // A watch that already starts on the new day is skipped, but still counts towards
                // the progress.
                if(oldDay!=newValue) {

                    final String COL_SUM = "COL_SUM";

                    // The bounds are derived from the current time, not from the watch's old
                    // dates, so every moved watch ends up on the period that contains now.
                    Long[] firstLastMs = WatchUtils.calculateFirstLastMs( context
                            , WatchBase.MONTH, System.currentTimeMillis(), newValue);

                    // The sum is restricted to transactions whose "timestamp" lies between the new
                    // bounds, inclusive on both ends.
                    Cursor cSumTransactions = cr.query(
                            Uri.withAppendedPath(Db.URI_WATCH_RELATED_EXPENSE_TRANSACTIONS, watch.getId().toString())
                            , new String[]{"SUM(" + "amount" + ") as " + COL_SUM}
                            , String.format("%d <= %s and %s <= %d", firstLastMs[0], "timestamp", "timestamp", firstLastMs[1])
                            , null
                            , null);

                    cSumTransactions.moveToFirst();

                    double sumTransactions=0;
                    // A row count of 0 leaves the sum at 0; an aggregate without matching rows
                    // still returns one row, and its value is then read as a double.
                    if(cSumTransactions.getCount()!=0) {
                        sumTransactions = cSumTransactions.getDouble(cSumTransactions.getColumnIndex(COL_SUM));
                    }

                    Log.i(LOGTAG, "sum of transactions in new interval" + sumTransactions);

                    watch.setFrom(new Date(firstLastMs[0]));
                    watch.setTo(new Date(firstLastMs[1]));

                    // The current amount is reset to the expense total of the new period,
                    // replacing the previously stored value.
                    watch.setCurrentAmount((float) sumTransactions);

                    cr.update(ContentUris.withAppendedId(Db.URI_WATCH, watch.getId()), MoneyContentProvider.WatchBuilder.build(watch), null, null);

                    cSumTransactions.close();

                    try {
                        // Each moved watch adds a half-second pause, so a run over many watches
                        // takes at least that long per watch.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Progress counts handled watches against the total set at the start.
                    publishProgress(++i);
                }else{
                    publishProgress(++i);
                }
            }

              cursor.close();

            return null;
          }


          @Override protected void onProgressUpdate(Integer... progressArgs) {
            super.onProgressUpdate(progressArgs);

            // Only the first call passes a maximum; later calls pass the count handled so far,
            // shown as "handled/max" in the message.
            if(progressArgs.length>1) {
                progress.setMax(progressArgs[1]);
            }
            progress.setProgress(progressArgs[0]);
            progress.setMessage("Converting budget watches" + " "+progressArgs[0]+"/"+progress.getMax() );

          }

          @Override protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
              progress.dismiss();
              Log.i(LOGTAG, "onpostexec");
              Toast.makeText(context, "Update ready", Toast.LENGTH_SHORT).show();
              // The listener runs on the UI thread after the dialog has closed and the toast is
              // shown.
              callback.onChangeReady(newValue);
          }
        }.execute();
    }

    public interface OnChangeReadyListener {
        void onChangeReady(int newValue);
    }


}
