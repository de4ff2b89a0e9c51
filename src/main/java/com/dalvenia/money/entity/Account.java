/*
 * A serializable account record covering several kinds of account in one class, with the kind held
 * in `type`. Each typed constructor fixes `type` and fills only the fields that kind uses. Every
 * other field keeps its initializer: empty strings, creation-time dates, or numeric zero. No field
 * is validated or cross-checked against `type`, so callers decide which fields matter by reading
 * `getType()` first.
 */
package com.dalvenia.money.entity;

import java.io.Serializable;
import java.util.Date;

public class Account implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until `setId` is called, both with the no-argument constructor and with the typed
	 * constructors.
	 */
	private Integer id;
	private String name = "";
	/**
	 * Defaults to the moment the object is built, in every constructor.
	 */
	private Date lastUsed = new Date();
	/**
	 * Defaults to CREDIT, so an object from the no-argument constructor reports CREDIT until
	 * `setType` changes it. No constructor here produces INCOME_CATEGORY.
	 */
	private AccountType type = AccountType.CREDIT;
	private float currentValue;
	/**
	 * No constructor sets this, so it starts at 0 and changes only through `setAssetCount`.
	 */
	private int assetCount;
	private String currency = "";
	private int necessity;										//for expenses
	private String code = "";									//for financial assets
	private float limit;										//for credit accounts
	private int reportDay;										//for credit accounts
	private boolean negativeEnabled;							//for debits
	private Date purchaseDate = new Date();						//for financial assets
	private float purchaseValue;								//for financial assets
	private int icon;
	private int iconColor;
	
	public Account() {}
	
	/**
	 * Builds a CREDIT account. `negativeEnabled`, `necessity`, `code` and the purchase fields keep
	 * their defaults.
	 */
	public Account(String name, float currentValue, String currency, float limit, int reportDay){
		this.type = AccountType.CREDIT;
		this.name = name;
		this.currentValue = currentValue;
		this.currency = currency;
		this.limit = limit;
		this.reportDay = reportDay;
	}
	
	/**
	 * Builds a DEBIT account. Overload choice depends on the fourth argument: a boolean picks this
	 * constructor, while an int picks the EXPENSE one.
	 */
	public Account(String name, float currentValue, String currency, boolean negativeEnabled){
		this.type = AccountType.DEBIT;
		this.name = name;
		this.currentValue = currentValue;
		this.currency = currency;
		this.negativeEnabled = negativeEnabled;
	}
	
	/**
	 * Builds an EXPENSE account. Passing a literal such as 2 as the fourth argument selects this
	 * constructor, not the CREDIT one, because CREDIT takes five parameters.
	 */
	public Account(String name, float currentValue, String currency, int necessity){
		this.type = AccountType.EXPENSE;
		this.name = name;
		this.currentValue = currentValue;
		this.currency = currency;
		this.necessity = necessity;
	}
	
	/**
	 * Builds a FINANCIAL_ASSET account. The given `purchaseDate` reference is stored as-is and
	 * replaces the creation-time default.
	 */
	public Account(String name, float currentValue, String currency, String code, Date purchaseDate, float purchaseValue){
		this.type = AccountType.FINANCIAL_ASSET;
		this.name = name;
		this.currentValue = currentValue;
		this.currency = currency;
		this.code = code;
		this.purchaseDate = purchaseDate;
		this.purchaseValue = purchaseValue;
	}
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Date getLastUsed() {
		return lastUsed;
	}
	public void setLastUsed(Date lastUsed) {
		this.lastUsed = lastUsed;
	}
	public AccountType getType() {
		return type;
	}
	public void setType(AccountType type) {
		this.type = type;
	}
	public float getCurrentValue() {
		return currentValue;
	}
	public void setCurrentValue(float currentValue) {
		this.currentValue = currentValue;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public int getNecessity() {
		return necessity;
	}
	public void setNecessity(int necessity) {
		this.necessity = necessity;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public float getLimit() {
		return limit;
	}
	public void setLimit(float limit) {
		this.limit = limit;
	}
	public int getReportDay() {
		return reportDay;
	}
	public void setReportDay(int reportDay) {
		this.reportDay = reportDay;
	}
	public boolean isNegativeEnabled() {
		return negativeEnabled;
	}
	public void setNegativeEnabled(boolean negativeEnabled) {
		this.negativeEnabled = negativeEnabled;
	}
	public Date getPurchaseDate() {
		return purchaseDate;
	}
	public void setPurchaseDate(Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}
	public float getPurchaseValue() {
		return purchaseValue;
	}
	public void setPurchaseValue(float purchaseValue) {
		this.purchaseValue = purchaseValue;
	}
	public int getAssetCount() {
		return assetCount;
	}
	public void setAssetCount(int assetCount) {
		this.assetCount = assetCount;
	}
	public int getIcon() {
		return icon;
	}
	public void setIcon(int icon) {
		this.icon = icon;
	}
	public int getIconColor() {
		return iconColor;
	}
	public void setIconColor(int iconColor) {
		this.iconColor = iconColor;
	}
	/**
	 * Prints every field, including ones that do not apply to the current `type`, so unused fields
	 * appear with their default values.
	 */
	@Override
	public String toString() {
		return "Account [id=" + id + ", name=" + name + ", lastUsed=" + lastUsed + ", type=" + type + ", currentValue="
				+ currentValue + ", currency=" + currency + ", necessity=" + necessity + ", code=" + code + ", limit="
				+ limit + ", reportDay=" + reportDay + ", negativeEnabled=" + negativeEnabled + ", purchaseDate="
				+ purchaseDate + ", purchaseValue=" + purchaseValue + ", assetCount=" + assetCount + ", icon=" + icon
				+ ", iconColor=" + iconColor + "]";
	}
	
}
