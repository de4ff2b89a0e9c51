/*
 * The period a watch covers, with codes 0–3. ONETIME is the one base for which `Watch` skips the
 * preference-based window calculation. `valueOf(int)` throws IllegalArgumentException for other
 * codes.
 */
package com.dalvenia.money.entity;

public enum WatchBase {
	WEEK(0),
	MONTH(1),
	YEAR(2),
	ONETIME(3);
	
	private final int type;
	
	private WatchBase(int type) {
		this.type = type;
	}
	
	public int getType() {
		return this.type;
	}
	
	public static WatchBase valueOf(int value){
		WatchBase base;
		switch(value){
		case 0:
			base = WEEK;
			break;
		case 1:
			base = MONTH;
			break;
		case 2:
			base = YEAR;
			break;
		case 3:
			base = ONETIME;
			break;
		default:
			throw new IllegalArgumentException("unimplemented value in WatchBase: " + value);
		}
		return base;
	}
}
