/*
 * Account kinds, each with a fixed int code from 0 to 4. `getType()` yields the code, and
 * `valueOf(int)` turns a code back into the constant.
 */
package com.dalvenia.money.entity;

public enum AccountType {
	CREDIT(0),
	DEBIT(1),
	FINANCIAL_ASSET(2),
	EXPENSE(3),
	INCOME_CATEGORY(4);
	
	private final int type;
	
	private AccountType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return this.type;
	}
	
	/**
	 * Overloads the built-in `valueOf(String)`. A code outside 0–4, for example 5, throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static AccountType valueOf(int value){
		AccountType type;
		switch(value){
		case 0:
			type = CREDIT;
			break;
		case 1:
			type = DEBIT;
			break;
		case 2:
			type = FINANCIAL_ASSET;
			break;
		case 3:
			type = EXPENSE;
			break;
		case 4:
			type = INCOME_CATEGORY;
			break;
		default:
			throw new IllegalArgumentException("unimplemented value in AccountType: " + value);
		}
		return type;
	}
}
