package com.dalvenia.money.utils;

/**
 * Monthly means and standard deviations over the prediction buckets.
 */
public class Summary {
    public double avgIncome;
    public double avgExpense;
    public double avgExpenseNoWaste;
    public double avgBalance;
    public double devIncome;
    public double devExpense;
    public double devExpenseNoWaste;
    public double devBalance;
}
