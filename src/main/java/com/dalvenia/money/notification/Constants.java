package com.dalvenia.money.notification;

/**
 * Time spans in milliseconds used by the notification workers.
 */
public final class Constants {
    public static final long MS_IN_SECOND = 1000L;
    public static final long MS_IN_HOUR = 60L * 60L * MS_IN_SECOND;
    public static final long MS_IN_DAY = 24L * MS_IN_HOUR;

    private Constants() {
    }
}
