/*
 * A serializable spending watch: a named limit checked against `currentAmount` over the window
 * from `from` to `to`. The full constructor derives that window from `base`. ONETIME starts and
 * ends at the current time. Any other base asks `WatchUtils.calculateFirstLastMsFromPrefs` for the
 * first and last millisecond of the period containing now. The no-argument constructor leaves
 * every field null or zero, for callers that fill it with setters.
 */
package com.dalvenia.money.entity;

import android.content.Context;

import com.dalvenia.money.utils.WatchUtils;

import java.io.Serializable;
import java.util.Date;

public class Watch implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private Integer id;
	private String name;
	private Date from;
	private Date to;
	private WatchBase base;
	private float limit;
	private float currentAmount;
	private boolean expenseWatch;
	private int icon;
	private int iconColor;
	
	public Watch() {
	}
	
	/**
	 * The context is used only for the window calculation and is not kept in a field.
	 */
	public Watch(Context context, String name, WatchBase base, float limit, float currentAmount, boolean expenseWatch) {
		this.name = name;
		this.base = base;
		this.limit = limit;
		this.currentAmount = currentAmount;
		this.expenseWatch = expenseWatch;
		
		// The constant sits on the left of `equals`, so a null `base` goes to the else branch
		// instead of failing on this line.
		if(WatchBase.ONETIME.equals(base)){
			// Both ends are set to the current time, so a one-time watch starts with a zero-length
			// window until the caller moves its ends.
			setFrom(new Date());
			setTo(new Date());
		} else {
			// The returned array holds the window start in milliseconds at index 0 and the end at
			// index 1, computed for the period that contains `System.currentTimeMillis()`.
			Long[] firstLastMs = WatchUtils.calculateFirstLastMsFromPrefs(context, base, System.currentTimeMillis());
			setFrom(new Date(firstLastMs[0])); 
			setTo(new Date(firstLastMs[1]));
		}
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
	public Date getFrom() {
		return from;
	}
	/**
	 * Sets `from`, the window start, although the parameter is named `createTime`.
	 */
	public void setFrom(Date createTime) {
		this.from = createTime;
	}
	public void setName(String name) {
		this.name = name;
	}
	public WatchBase getBase() {
		return base;
	}
	public void setBase(WatchBase base) {
		this.base = base;
	}
	public float getLimit() {
		return limit;
	}
	public void setLimit(float limit) {
		this.limit = limit;
	}
	public float getCurrentAmount() {
		return currentAmount;
	}
	public void setCurrentAmount(float currentAmount) {
		this.currentAmount = currentAmount;
	}
	public boolean isExpenseWatch() {
		return expenseWatch;
	}
	public void setExpenseWatch(boolean expenseWatch) {
		this.expenseWatch = expenseWatch;
	}
	public Date getTo() {
		return to;
	}
	/**
	 * Sets `to`, the window end, although the parameter is named `lastInsertTime`.
	 */
	public void setTo(Date lastInsertTime) {
		this.to = lastInsertTime;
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
	 * Labels `from` and `to` as firstTransactionTime and lastTransactionTime.
	 */
	@Override
	public String toString() {
		return "Watch [id=" + id + ", name=" + name + ", firstTransactionTime=" + from
				+ ", lastTransactionTime=" + to + ", base=" + base + ", limit=" + limit + ", currentAmount="
				+ currentAmount + ", expenseWatch=" + expenseWatch + ", icon=" + icon + ", iconColor=" + iconColor
				+ "]";
	}
	
}
