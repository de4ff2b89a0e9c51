package com.dalvenia.money.utils;

import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;

import java.util.Calendar;
import java.util.Comparator;

/**
 * The income and expense of one month of the prediction report. Months are counted back from the
 * latest transaction: bucket "0" holds the month up to it, "1" the month before, and so on.
 * Transactions need their account types (getFromType is null for an income with no source).
 */
public class Bucket {
    public double income;
    public double expense;
    /** No waste rule is known, so every expense counts here too. */
    public double expenseNoWaste;
    public double balance;

    private final long firstTime;

    public Bucket(Transaction first) {
        firstTime = first.getTime().getTime();
    }

    /**
     * An expense is a transfer into an expense account; an income comes from no account or from
     * an income category. Transfers between own accounts count as neither.
     */
    public void add(Transaction t) {
        if (AccountType.EXPENSE.equals(t.getToType())) {
            expense += t.getAmount();
            expenseNoWaste += t.getAmount();
        } else if (t.getFromType() == null || AccountType.INCOME_CATEGORY.equals(t.getFromType())) {
            income += t.getAmount();
        }
        balance = income - expense;
    }

    /**
     * The number of whole months between t and the latest transaction, as text.
     */
    public static String keyOf(Transaction latest, Transaction t) {
        Calendar edge = Calendar.getInstance();
        edge.setTime(latest.getTime());
        edge.add(Calendar.MONTH, -1);
        int months = 0;
        while (t.getTime().getTime() <= edge.getTimeInMillis()) {
            months++;
            edge.add(Calendar.MONTH, -1);
        }
        return "" + months;
    }

    /**
     * Orders keys from the oldest month to the latest.
     */
    public static Comparator<String> comparator() {
        return new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return Integer.parseInt(rhs) - Integer.parseInt(lhs);
            }
        };
    }

    @Override
    public String toString() {
        return "income: " + income + ", expense: " + expense + ", balance: " + balance + " (from " + firstTime + ")";
    }
}
