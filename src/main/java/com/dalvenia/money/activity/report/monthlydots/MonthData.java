/*
 * Holds one month's income and expense per day in two arrays indexed by day minus one, and tracks
 * the highest daily value of each as entries are set or added. It is Serializable so that the
 * calendar adapter can read it back from a cursor blob.
 */
package com.dalvenia.money.activity.report.monthlydots;

import java.io.Serializable;
import java.util.Arrays;

public class MonthData implements Serializable {

	private static final long serialVersionUID = 1L;
	private double[] expenses;
	private double[] incomes;
	private double maxIncome;
	private double maxExpense;

	/**
	 * Days run from 1 to nrOfDays; any other day throws ArrayIndexOutOfBoundsException.
	 */
	public MonthData( int nrOfDays ) {
		incomes = new double[nrOfDays];
		expenses = new double[nrOfDays];
	}

	public double getIncomesByDay( int day ) {
		return incomes[day - 1];
	}

	public double getExpenseByDay( int day ) {
		return expenses[day - 1];
	}

	public void setIncomesByDay( int day, double v ) {
		incomes[day - 1] = v;
		// The maximum only rises; lowering a day's value keeps the old maximum until resetMax.
		maxIncome = ( maxIncome < v ? v : maxIncome );
	}

	public void addIncomesByDay( int day, double v ) {
		incomes[day - 1] += v;
		// Compares the day's running total, so adding 40 and then 70 to one day gives a maximum of
		// at least 110.
		maxIncome = ( maxIncome < incomes[day - 1] ? incomes[day - 1] : maxIncome );
	}

	public void setExpenseByDay( int day, double v ) {
		expenses[day - 1] = v;
		maxExpense = ( maxExpense < v ? v : maxExpense );
	}

	public void addExpenseByDay( int day, double v ) {
		expenses[day - 1] += v;
		maxExpense = ( maxExpense < expenses[day - 1] ? expenses[day - 1] : maxExpense );
	}

	public void resetMax() {
		maxIncome = 0.00d;
		maxExpense = 0.00d;
	}

	public double getMaxExpense() {
		return maxExpense;
	}

	public double getMaxIncome() {
		return maxIncome;
	}

	/**
	 * The larger of the two maxima; the calendar uses it to scale both circles.
	 */
	public double getMax() {
		return ( maxIncome > maxExpense ? maxIncome : maxExpense );
	}

	@Override
	public String toString() {
		return "incomes:\t" + Arrays.toString( incomes ) + "\nexpenses:\t" + Arrays.toString( expenses );
	}
}
