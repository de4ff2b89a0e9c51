/*
 * A scheduling rule with display details for both ends: the name, icon, icon colour and account
 * type of the source and target accounts. All of these are plain fields set by the caller, not
 * looked up here. The three `is...` methods sort the rule into income, expense or transfer, using
 * the inherited `fromAccount` and the stored `toType`.
 */
package com.dalvenia.money.entity;

public class TsrWithDetails extends TransactionSchedulingRule {
	
	private String fromAccountName;
	private int fromIcon;
	private int fromIconColor;
	
	private String toAccountName;
	private int toIcon;
	private int toIconColor;

	private AccountType fromType;
	private AccountType toType;
	
	public TsrWithDetails() {
		super();
	}

	public String getFromAccountName() {
		return fromAccountName;
	}

	public void setFromAccountName(String fromAccountName) {
		this.fromAccountName = fromAccountName;
	}

	public int getFromIcon() {
		return fromIcon;
	}

	public void setFromIcon(int fromIcon) {
		this.fromIcon = fromIcon;
	}

	public int getFromIconColor() {
		return fromIconColor;
	}

	public void setFromIconColor(int fromIconColor) {
		this.fromIconColor = fromIconColor;
	}

	public String getToAccountName() {
		return toAccountName;
	}

	public void setToAccountName(String toAccountName) {
		this.toAccountName = toAccountName;
	}

	public int getToIcon() {
		return toIcon;
	}

	public void setToIcon(int toIcon) {
		this.toIcon = toIcon;
	}

	public int getToIconColor() {
		return toIconColor;
	}

	public void setToIconColor(int toIconColor) {
		this.toIconColor = toIconColor;
	}

	public AccountType getFromType() {
		return fromType;
	}

	public void setFromType(AccountType fromType) {
		this.fromType = fromType;
	}

	public AccountType getToType() {
		return toType;
	}

	public void setToType(AccountType toType) {
		this.toType = toType;
	}
	
	/**
	 * Evaluated only when a source account exists. In that case `toType` must already be set, or
	 * `equals` is called on null and throws NullPointerException.
	 */
	public boolean isExpense(){
		return getFromAccount() != null && toType.equals(AccountType.EXPENSE);
	}
	
	/**
	 * The complement of `isExpense` among rules that have a source account. For any rule with
	 * `toType` set, exactly one of `isIncome`, `isExpense` and `isTransaction` is true.
	 */
	public boolean isTransaction(){
		return getFromAccount() != null && !toType.equals(AccountType.EXPENSE);
	}
	
	/**
	 * Looks only at `fromAccount`, so an income rule needs neither `fromType` nor `toType` to
	 * classify. A rule with id 7 and no source account is INCOME whatever its target.
	 */
	public boolean isIncome(){
		return getFromAccount() == null;
	}

	/**
	 * Calls `isExpense` and `isTransaction`, so it throws if a source account is set but `toType`
	 * is null. When `maxTriggerCount` is TRIGGER_MAX_VALUE it prints "forever" instead of the
	 * number.
	 */
	@Override
	public String toString() {
		return "TsrWithDetails(#"+getId()+" "+(isActive()?"ACTIVE ":"INACT ")
				+fromAccountName+"(#"+getFromAccount()+", "+fromIcon+","+ fromIconColor + ","+ fromType+") -> "
				+toAccountName+"(#"+getToAccount()+", "+toIcon+","+ toIconColor + ","+ toType+") "
				+(isExpense()?"EXPENSE":"")
				+(isTransaction()?"TRANSACT":"")
				+(isIncome()?"INCOME":"")
				+" , "+getStart()
				+" to "+getEnd()
				+" every "+getFrequency()+"th "+getFrequencyMode()
				+" at "+getDayOfInterval()+", "+getNotificationMode()
				+", trigger: "+getTriggerCounter()+"/"+(getMaxTriggerCount()==TRIGGER_MAX_VALUE?"forever":getMaxTriggerCount())
				+" , "+(isWorkdayOnly()?"workdays":"allday")
				+", details: "+getDescription()+", "+getRating()+", "+getAmount()+""+getCurrency()
				+", last trigger="+getLastTrigger()
				+")";
	}

}
