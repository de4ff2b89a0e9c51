package com.dalvenia.money;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Looper;

import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.provider.MoneyContentProvider;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Transactions at given times for the report tests, and waiting for the screens' loaders.
 */
final class ReportTestSupport {

    private ReportTestSupport() {
    }

    /** Runs the main looper while loaders and async tasks work, until the condition holds. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue("timed out", condition.getAsBoolean());
    }

    static long at(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 12, 0);
        return c.getTimeInMillis();
    }

    /** Stores a transaction (from null: an income), with an optional payer and rating. */
    static void tx(ContentResolver cr, Long from, long to, double amount, long time, String payer, Integer rating) {
        Transaction t = ProviderTest.transaction(from == null ? null : from.intValue(), to, amount);
        t.setTime(new Date(time));
        ContentValues cv = MoneyContentProvider.TransactionBuilder.build(t);
        cv.put("payer", payer);
        cv.put("rating", rating);
        cr.insert(MoneyContentProvider.URI_TRANSACTION, cv);
    }

    static void tx(ContentResolver cr, Long from, long to, double amount, long time) {
        tx(cr, from, to, amount, time, null, null);
    }
}
