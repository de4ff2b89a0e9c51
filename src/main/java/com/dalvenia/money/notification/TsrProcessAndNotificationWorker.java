/*
 * Runs scheduled transaction rules at most once per daily window and reports the outcome.
 * processAndShowNotification decides whether the window is due, records the check time and calls
 * doProcessing. doProcessing loads active rules through getTsrList and evaluates each against one
 * shared date. It then books transactions for rules whose mode asks for it, posts one notification
 * through doNotification, and stores a raised trigger counter and new last-trigger time for every
 * fired rule. Each step writes to a text log, which is kept in shared preferences only when
 * notification debugging is enabled.
 */
package com.dalvenia.money.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.LoginActivity;
import com.dalvenia.money.MainActivity;
import com.dalvenia.money.R;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.entity.TsrWithDetails;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.AppState;
import com.dalvenia.money.utils.EvaluateTsr;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TsrProcessAndNotificationWorker {

    /**
     * This is the notification id, distinct from the reminder's 0, so a rule notification and a
     * reminder can be on screen together and each replaces only its own earlier post.
     */
    public final static int NOTIFICATION_REQUEST_CODE = 1;

    private static final String LOGTAG = TsrProcessAndNotificationWorker.class.getSimpleName();
    private Context context;

    public TsrProcessAndNotificationWorker(Context context) {
        this.context = context;
    }

    public synchronized void processAndShowNotification() {
        processAndShowNotification(false);
    }

    /**
     * synchronized locks this worker instance, so overlapping calls on one instance run one after
     * another. Separate instances are not serialized against each other.
     */
    public synchronized void processAndShowNotification(boolean forceCheck) {
        StringBuilder customLog = new StringBuilder();
        final String logHead = "\n" + StringUtils.formatDate(new Date()) + " " + StringUtils.formatTime(new Date()) + ", [TSR]: ";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // last check rounded down to the start of its day
        long lastCheck = sharedPreferences.getLong("last_tsr_check", 0);
        // Example: a lastCheck of 2.7 MS_IN_DAY floors to 2 MS_IN_DAY, counted from the epoch.
        lastCheck = (lastCheck / Constants.MS_IN_DAY) * (Constants.MS_IN_DAY);
        long twelve_thirty_offset_5_hours = 5 * (Constants.MS_IN_HOUR);


        customLog.append(logHead);
        customLog.append("lastCheck+offset: " + (new Date(lastCheck + Constants.MS_IN_DAY + twelve_thirty_offset_5_hours)));

        // forceCheck skips the window. Otherwise the run is due from the floored day plus one
        // MS_IN_DAY plus five MS_IN_HOUR. In the 2-day example that is from 3 days plus 5 hours,
        // so a check at 3 days plus 4 hours is a miss.
        if (forceCheck
                || lastCheck + Constants.MS_IN_DAY + twelve_thirty_offset_5_hours <= System.currentTimeMillis()) {
            customLog.append("1230 HIT. Time is " + new Date());
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // The check time is stored and committed before processing, so a run that throws still
            // counts and the rules are not retried until the next window.
            edit.putLong("last_tsr_check", System.currentTimeMillis());
            edit.commit();
            try {
                doProcessing(customLog);
            } catch (Throwable t) {
                // Any failure is caught so the debug log below is still saved. Only the message
                // and the top stack frame go into that log.
                customLog.append("error: " + t.getMessage() + "( " + t.getStackTrace()[0].getLineNumber() + " )" + t.getStackTrace()[0].getMethodName());
                t.printStackTrace();
            }
        } else {
            customLog.append("1230 MISSED. Time is " + new Date());
            customLog.append(String.format("***end***\n"));
        }

        String backLog = sharedPreferences.getString("debugNotificationLog", "");
        SharedPreferences.Editor edit = sharedPreferences.edit();

        if ((new AppState(context)).isNotificationDebugEnabled()) {
            edit.putString("debugNotificationLog", backLog + customLog.toString());
        }
        edit.commit();
    }

    private void doProcessing(StringBuilder customLog) throws UnsupportedEncodingException {
        // One date is used for every rule's evaluation, so all rules are judged against the same
        // moment.
        Date date = new Date();

// ### 1. Get list of TSR        
        List<TsrWithDetails> tsrList = getTsrList();

// ### 2. Evaluate list of TSR
        EvaluateTsr evaluator = new EvaluateTsr();

        List<TsrWithDetails> tsrToNotifyList = new ArrayList<>();
        List<TsrWithDetails> tsrToTransactionsList = new ArrayList<>();
        List<TsrWithDetails> tsrList4Update = new ArrayList<>();

        for (TsrWithDetails tsr : tsrList) {
            // A fresh buffer per rule captures just that rule's evaluator output, which goes to
            // logcat and to the debug log.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            evaluator.setLogStream(ps);
            boolean result = evaluator.evaluate(tsr, date);
            String evaluatorLog = baos.toString("UTF-8");
            Log.i(LOGTAG, evaluatorLog);
            customLog.append("\n");
            customLog.append(evaluatorLog);
            if (result) {
                // Every fired rule is updated later, whatever its mode. The mode only decides
                // whether the rule is booked, announced, or both.
                tsrList4Update.add(tsr);

                switch (tsr.getNotificationMode()) {
                    case DO_AND_NOTIFY:
                        tsrToNotifyList.add(tsr);
                        tsrToTransactionsList.add(tsr);
                        break;
                    case DO_HIDDEN:
                        tsrToTransactionsList.add(tsr);
                        break;
                    case NOTIFY_ONLY:
                        tsrToNotifyList.add(tsr);
                        break;
                    default:
                        // An unknown mode throws here, before any notification, booking or update.
                        // The exception reaches the catch in processAndShowNotification, so no
                        // fired rule of this run is processed.
                        throw new IllegalArgumentException("No such case: " + tsr.getNotificationMode());
                }
            }
        }

        // execute notification

        if (0 != tsrToNotifyList.size()) {
            // The notification is posted before booking, so it appears even if an insert below
            // fails. It is skipped entirely when no fired rule asks to notify.
            doNotification(context, tsrToNotifyList);
        }

        ContentResolver cr = context.getContentResolver();
        Date transactionTime = new Date();
// ### 3. Do book transactions
        for (TsrWithDetails tsr : tsrToTransactionsList) {
            Transaction t = new Transaction();
            t.setFromId(tsr.getFromAccount());
            t.setToId(tsr.getToAccount());
            t.setAmount(tsr.getAmount());
            t.setComment(tsr.getDescription());
            t.setTime(transactionTime);
            // Source and destination both use the rule's currency and amount unchanged, so no
            // conversion takes place. setRelatedTsrId links the booking to its rule.
            t.setSrcCurrency(tsr.getCurrency());
            t.setDstCurrency(tsr.getCurrency());
            t.setValueInSrcCurr(tsr.getAmount());
            t.setValueInDstCurr(tsr.getAmount());
            t.setRelatedTsrId(tsr.getId());
            cr.insert(Db.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(t));
            customLog.append("Saving transaction " + t);
        }
// ### 4. update fired TSR
        Date newLastTrigger = new Date();
        for (TsrWithDetails tsr : tsrList4Update) {
            tsr.setLastTrigger(newLastTrigger);
            tsr.setTriggerCounter(tsr.getTriggerCounter() + 1);
            ContentValues cv = MoneyContentProvider.TransactionSchedulingRuleBuilder.build(tsr);
            // Each fired rule is written back by id under URI_TSR with its counter raised by one,
            // for example 2 becomes 3.
            cr.update(ContentUris.withAppendedId(Db.URI_TSR, tsr.getId()), cv, null, null);
            customLog.append("TSR updated: " + tsr);
        }
    }

    /**
     * Builds one notification for all announced rules. With exactly one rule, the title and text
     * depend on its type and the to-account icon becomes the large icon. With several rules, the
     * title carries their count and the text lists one line per rule.
     */
    private void doNotification(Context context, List<TsrWithDetails> tsrToNotifyList) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context);

        // These stay as they are when the single rule reports none of isExpense, isTransaction or
        // isIncome. With several rules, both are replaced below.
        String headline = "TSR notification test";
        String longtext = tsrToNotifyList.toString();
        Resources res = context.getResources();
        if (1 == tsrToNotifyList.size()) {
            TsrWithDetails tsr = tsrToNotifyList.get(0);
            // The three type checks run in sequence without else, so if more than one were true
            // the last matching one would win.
            if (tsr.isExpense()) {
                headline = res.getString(R.string.tsr_notifiction_headline_expense);
                longtext = res.getString(R.string.tsr_notifiction_expense,
                        tsr.getCurrency(), StringUtils.format(tsr.getAmount()), tsr.getFromAccountName(), tsr.getToAccountName());
            }
            if (tsr.isTransaction()) {
                headline = res.getString(R.string.tsr_notifiction_headline_transact);
                longtext = res.getString(R.string.tsr_notifiction_transact,
                        tsr.getCurrency(), StringUtils.format(tsr.getAmount()), tsr.getFromAccountName(), tsr.getToAccountName());
            }

            if (tsr.isIncome()) {
                headline = res.getString(R.string.tsr_notifiction_headline_income);
                longtext = res.getString(R.string.tsr_notifiction_income,
                        tsr.getCurrency(), StringUtils.format(tsr.getAmount()), tsr.getToAccountName());
            }

            // icon with padding laid over the colored shape
            int iconIdx = tsr.getToIcon();
            int iconColorIdx = tsr.getToIconColor();
            TypedArray iconColors = res.obtainTypedArray(R.array.icon_color_shapes);
            TypedArray icons = res.obtainTypedArray(R.array.icons);

            // The casts need the icons array to hold bitmap drawables and icon_color_shapes to
            // hold gradient shapes; any other type throws ClassCastException. Recycling after
            // getDrawable is fine because the drawables are already loaded.
            BitmapDrawable iconDrawable = (BitmapDrawable) icons.getDrawable(iconIdx);
            GradientDrawable iconColorShape = (GradientDrawable) iconColors.getDrawable(iconColorIdx);
            iconColors.recycle();
            icons.recycle();

            Bitmap bitmap = iconDrawable.getBitmap();

            // A quarter of each side is added as padding on every edge. For example, a 48×48 icon
            // is copied into a 72×72 bitmap at offset 12,12, leaving a margin where the colored
            // shape underneath shows.
            int xPadding = bitmap.getWidth() / 4, yPadding = bitmap.getHeight() / 4;

            Bitmap bmOffsets =
                    Bitmap.createBitmap(bitmap.getWidth() + xPadding * 2, bitmap.getHeight() + yPadding * 2, bitmap.getConfig());
            Canvas canvas = new Canvas(bmOffsets);
            canvas.drawBitmap(bitmap, xPadding, yPadding, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));

            Drawable iconShape = new BitmapDrawable(res, bmOffsets);

            Drawable[] layers = new Drawable[]{iconColorShape, iconShape};
            LayerDrawable drawable = new LayerDrawable(layers);

            drawable.setFilterBitmap(true);

            // A LayerDrawable is not a BitmapDrawable, so drawableToBitmap renders it onto a new
            // bitmap.
            Bitmap bm = drawableToBitmap(drawable);
//end icon generating

            builder.setLargeIcon(bm);
        } else {
            headline = res.getString(R.string.tsr_notifiction_headline, tsrToNotifyList.size());
            longtext = "";
            for (TsrWithDetails tsr : tsrToNotifyList) {
                // A rule with none of the three types yields this placeholder line.
                String current = "<missing>";
                if (tsr.isExpense()) {
                    current = res.getString(R.string.tsr_notifiction_expense,
                            tsr.getCurrency(), StringUtils.format(
                                    tsr.getAmount()), tsr.getFromAccountName(), tsr.getToAccountName());
                }
                if (tsr.isTransaction()) {
                    current = res.getString(R.string.tsr_notifiction_transact,
                            tsr.getCurrency(), StringUtils.format(
                                    tsr.getAmount()), tsr.getFromAccountName(), tsr.getToAccountName());
                }
                if (tsr.isIncome()) {
                    current = res.getString(R.string.tsr_notifiction_income,
                            tsr.getCurrency(), StringUtils.format(
                                    tsr.getAmount()), tsr.getToAccountName());
                }
                longtext = longtext + current + "\n";
            }
        }


        builder.setColor(res.getColor(R.color.red));
        builder.setContentTitle(headline);
        builder.setSmallIcon(R.drawable.ic_launcher_nocircle);
        builder.setContentText(longtext);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(longtext));
        // Creates an intent for the notification and stack
        Intent resultIntent = new Intent(context, LoginActivity.class);

        // Sets the activity as the parent for the task and adds the intent to the top of the stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Creates a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_REQUEST_CODE, builder.build());

    }

    private List<TsrWithDetails> getTsrList() {
        List<TsrWithDetails> result = new ArrayList<TsrWithDetails>();
        ContentResolver cr = context.getContentResolver();
        // Only rules with active = 1 are read. The rows also carry account names, icon indexes,
        // icon colors and types under the short column names used below.
        Cursor cursor = cr.query(Db.URI_TSR_WITH_DETAILS, null, "active" + " = 1", null, null);
        Db.dumpCursor(cursor);
        cursor.moveToFirst();
        // isAfterLast is true at once on an empty cursor, so the loop is skipped and an empty list
        // is returned.
        while (!cursor.isAfterLast()) {
            TsrWithDetails tsrWithDetails = new TsrWithDetails();
            // Base rule fields come from the shared builder; the account details that follow are
            // set from the extra columns.
            MoneyContentProvider.TransactionSchedulingRuleBuilder.build(cursor, tsrWithDetails);
            tsrWithDetails.setFromAccountName(cursor.getString(cursor.getColumnIndex("fromname")));
            tsrWithDetails.setFromIcon(cursor.getInt(cursor.getColumnIndex("fic")));
            tsrWithDetails.setFromIconColor(cursor.getInt(cursor.getColumnIndex("ficc")));
            // Account types are stored as integers and mapped back with AccountType.valueOf(int).
            tsrWithDetails.setFromType(AccountType.valueOf(cursor.getInt(cursor.getColumnIndex("fromtype"))));
            tsrWithDetails.setToAccountName(cursor.getString(cursor.getColumnIndex("toname")));
            tsrWithDetails.setToIcon(cursor.getInt(cursor.getColumnIndex("tic")));
            tsrWithDetails.setToIconColor(cursor.getInt(cursor.getColumnIndex("ticc")));
            tsrWithDetails.setToType(AccountType.valueOf(cursor.getInt(cursor.getColumnIndex("totype"))));

            result.add(tsrWithDetails);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the drawable's own bitmap when it already wraps one. Otherwise it draws the drawable
     * onto a new ARGB_8888 bitmap of its intrinsic size, or 1×1 when either intrinsic dimension is
     * zero or negative, as for a drawable with no fixed size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        final Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set to the canvas size before draw, or the drawable paints into its
        // previous bounds, which may be empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

}
