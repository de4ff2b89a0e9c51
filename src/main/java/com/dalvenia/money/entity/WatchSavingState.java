/*
 * Saving states with codes rising from ON_EXTRA_SAVING (0) to ON_EXTRA_OVERSPEND (4), followed by
 * NO_DATA (5).
 */
package com.dalvenia.money.entity;

public enum WatchSavingState {
	ON_EXTRA_SAVING(0),
	ON_SAVING(1),
	ON_TRACK(2),
	ON_OVERSPEND(3),
	ON_EXTRA_OVERSPEND(4),
	NO_DATA(5);
	
	private final int type;
	
	private WatchSavingState(int type) {
		this.type = type;
	}
	
	public int getType() {
		return this.type;
	}
}
