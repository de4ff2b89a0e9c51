/*
 * Carries the display fields and check state of one CheckboxAdapter row together with an arbitrary
 * payload object; its fields are public, and the adapter changes checked directly when a box is
 * toggled.
 */
package com.dalvenia.money.adapter;

import java.io.Serializable;

public class CheckboxAdapterPayload<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public T payload;

    public String id;
	public String separator;
	public String value;
	public String details;
	public boolean checked;
	
    public int iconResId;
    /**
     * A value of 0 tells CheckboxAdapter to show no icon at all.
     */
    public int iconBgResId;
	

	public CheckboxAdapterPayload(String id, String separator, String value, String details, T payload, boolean checked, int iconResId, int iconBgResId) {
		super();
		this.id = id;
		this.separator = separator;
		this.value = value;
		this.details = details;
		this.payload = payload;
		this.checked = checked;
		this.iconResId = iconResId;
		this.iconBgResId = iconBgResId;
	}
	
	@Override
	public String toString() {
		// Identifies this instance and its payload by hash code only, so payload must be non-null
		// here.
		return 
			"CheckboxAdapterPayload [" + hashCode() + ", " + 
          id + ", " + separator + ", value=" + value + ", details=" + details + ", checked=" + 
          checked + ", payload=" + payload.hashCode() + "]";
	}
	
}
