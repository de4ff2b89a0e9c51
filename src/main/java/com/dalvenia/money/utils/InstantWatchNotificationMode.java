/*
 * Notification levels for instant watches, each stored as an int code from 0 to 3; create turns a
 * code back into its constant, and getValue returns the code.
 */
package com.dalvenia.money.utils;

public enum InstantWatchNotificationMode {
    NEVER(0),
    ON_CRITICAL(1),
    ON_WARNING(2),
    ALWAYS(3);

    private int type;

    private InstantWatchNotificationMode(int type) {
        this.type = type;
    }

    public static InstantWatchNotificationMode create(int value) {
        switch (value) {
            case 0: return NEVER;
            case 1: return ON_CRITICAL;
            case 2: return ON_WARNING;
            case 3: return ALWAYS;
            default: {
                throw new IllegalArgumentException("No such notification mode: " + value);
            }
        }
    }

    public int getValue() {
        return type;
    }
}
