/*
 * A serializable rule for a repeating transfer. It holds the date range, a frequency over weeks,
 * months or years, the day within each interval, the source and target account ids, the amount,
 * and a trigger count with an optional cap. The two nested enums carry stable int codes with
 * `valueOf(int)` lookups that mirror each other. Nothing here evaluates the rule; all fields are
 * plain state set and read through accessors.
 */
package com.dalvenia.money.entity;

import java.io.Serializable;
import java.util.Date;

public class TransactionSchedulingRule implements Serializable {
	
	/**
	 * Used as the default `maxTriggerCount`. `TsrWithDetails.toString` prints "forever" when the
	 * count equals this value.
	 */
	public static final int TRIGGER_MAX_VALUE = Integer.MAX_VALUE;
	/**
	 * A YEAR rule's dayOfInterval counts the days of this common year, so a month and day keep
	 * their number in every year; 29 February counts as 1 March.
	 */
	public static final int COMMON_YEAR = 2001;
	
	private static final long serialVersionUID = 1L;
	private Long id;
	private Date start;
	private Date end;
	/**
	 * Defaults to 1, meaning every interval. Which interval depends on `frequencyMode`.
	 */
	private int frequency = 1;
	/**
	 * Null until set, and no default mode is chosen.
	 */
	private FrequencyMode frequencyMode;
	/**
	 * Read according to `frequencyMode`: a day of the week, of the month, or of the year. For
	 * YEAR, the COMMON_YEAR day count described above applies.
	 */
	private int dayOfInterval;
	/**
	 * False by default, so a new rule starts inactive until `setActive(true)` is called.
	 */
	private boolean active;
	private TransactionSchedulingRule.Mode notificationMode;
	/**
	 * Defaults to Integer.MAX_VALUE.
	 */
	private int maxTriggerCount = TRIGGER_MAX_VALUE;
	private boolean workdayOnly;
	/**
	 * A nullable Integer. `TsrWithDetails` treats a null source account as an income rule.
	 */
	private Integer fromAccount;
	private Integer toAccount;
	private String description;
	private Integer rating;
	private float amount;
	private String currency;
	/**
	 * Starts at 0. `TsrWithDetails.toString` shows it as counter/maximum, for example 3/12.
	 */
	private int triggerCounter = 0;
	/**
	 * Starts at the epoch (0 ms) rather than null, so `getLastTrigger()` never returns null unless
	 * a caller sets null.
	 */
	private Date lastTrigger = new Date(0);
	private boolean oneTime;
		
	/**
	 * The length of one repeat interval. Codes 0, 1 and 2 round-trip through `getType()` and
	 * `valueOf(int)`.
	 */
	public enum FrequencyMode{
		WEEK(0),	//day of week
		MONTH(1),	//day of month
		YEAR(2);	//day of year
		
		int type;
		
		private FrequencyMode(int type) {
			this.type = type;
		}
		
		public int getType() {
			return this.type;
		}
		
		/**
		 * Overloads the generated `valueOf(String)`. Any code other than 0, 1 or 2 throws
		 * IllegalArgumentException.
		 */
		public static FrequencyMode valueOf(int value){
			FrequencyMode mode;
			switch(value){
			case 0:
				mode = WEEK;
				break;
			case 1:
				mode = MONTH;
				break;
			case 2:
				mode = YEAR;
				break;
			default:
				throw new IllegalArgumentException("unimplemented value in FrequencyMode: " + value);
			}
			return mode;
		}
	}
	
	/**
	 * Whether a matching rule performs the transfer, notifies, or both. Codes are 0 to 2.
	 */
	public enum Mode{
		DO_HIDDEN(0),			//if condition match - just do, don't notify
		DO_AND_NOTIFY(1),		//if condition match - do and notify
		NOTIFY_ONLY(2);			//if condition match - just notify and don't do

		int type;
		
		private Mode(int type) {
			this.type = type;
		}
		
		public int getType() {
			return this.type;
		}
		
		/**
		 * Same lookup pattern as `FrequencyMode.valueOf`. The exception text refers to this enum
		 * as NotificationMode.
		 */
		public static Mode valueOf(int value){
			Mode mode;
			switch(value){
			case 0:
				mode = DO_HIDDEN;
				break;
			case 1:
				mode = DO_AND_NOTIFY;
				break;
			case 2:
				mode = NOTIFY_ONLY;
				break;
			default:
				throw new IllegalArgumentException("unimplemented value in NotificationMode: " + value);
			}
			return mode;
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public FrequencyMode getFrequencyMode() {
		return frequencyMode;
	}

	public void setFrequencyMode(FrequencyMode frequencyMode) {
		this.frequencyMode = frequencyMode;
	}

	public int getDayOfInterval() {
		return dayOfInterval;
	}

	public void setDayOfInterval(int dayOfInterval) {
		this.dayOfInterval = dayOfInterval;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public TransactionSchedulingRule.Mode getNotificationMode() {
		return notificationMode;
	}

	public void setNotificationMode(TransactionSchedulingRule.Mode mode) {
		this.notificationMode = mode;
	}

	public int getMaxTriggerCount() {
		return maxTriggerCount;
	}

	public void setMaxTriggerCount(int maxTriggerCount) {
		this.maxTriggerCount = maxTriggerCount;
	}

	public boolean isWorkdayOnly() {
		return workdayOnly;
	}

	/**
	 * Sets `workdayOnly` from the parameter named `nextWorkday`.
	 */
	public void setWorkdayOnly(boolean nextWorkday) {
		this.workdayOnly = nextWorkday;
	}

	public Integer getFromAccount() {
		return fromAccount;
	}

	public void setFromAccount(Integer fromAccount) {
		this.fromAccount = fromAccount;
	}

	public Integer getToAccount() {
		return toAccount;
	}

	public void setToAccount(Integer toAccount) {
		this.toAccount = toAccount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getRating() {
		return rating;
	}

	public void setRating(Integer rating) {
		this.rating = rating;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public int getTriggerCounter() {
		return triggerCounter;
	}

	public void setTriggerCounter(int triggerCounter) {
		this.triggerCounter = triggerCounter;
	}

	public Date getLastTrigger() {
		return lastTrigger;
	}

	public void setLastTrigger(Date lastTrigger) {
		this.lastTrigger = lastTrigger;
	}

	public boolean isOneTime() {
		return oneTime;
	}

	public void setOneTime(boolean oneTime) {
		this.oneTime = oneTime;
	}

	/**
	 * Prints `notificationMode` under the label transactionMode and leaves `oneTime` out of the
	 * output.
	 */
	@Override
	public String toString() {
		return "TransactionSchedulingRule [id=" + id + ", start=" + start + ", end=" + end + ", frequency=" + frequency
				+ ", frequencyMode=" + frequencyMode + ", dayOfInterval=" + dayOfInterval + ", active=" + active
				+ ", transactionMode=" + notificationMode + ", maxTriggerCount=" + maxTriggerCount + ", workdayOnly="
				+ workdayOnly + ", fromAccount=" + fromAccount + ", toAccount=" + toAccount + ", description="
				+ description + ", rating=" + rating + ", amount=" + amount + ", currency=" + currency
				+ ", triggerCounter=" + triggerCounter + ", lastTrigger=" + lastTrigger + "]";
	}
	
	
}
