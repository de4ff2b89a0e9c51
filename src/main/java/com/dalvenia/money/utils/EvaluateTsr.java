/*
 * Decides whether a transaction scheduling rule fires on a given date. evaluate runs a fixed
 * sequence of rejections: null date, inactive rule, trigger limit, already fired that day, outside
 * the start/end range, invalid frequency, and period not due. It then matches the rule's day
 * within the week, month or year, optionally shifting weekend dates to Monday. The working
 * calendars are static fields reused across calls, and rejections are reported through the
 * optional log stream.
 */
package com.dalvenia.money.utils;

import com.dalvenia.money.entity.TransactionSchedulingRule;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class EvaluateTsr {
    /**
     * Scratch calendars shared by all instances and overwritten on every call; evaluate is
     * synchronized on the instance, and clearDay(Date) locks CALENDAR while using it.
     */
    private static final Calendar CALENDAR = Calendar.getInstance();
    private static final Calendar CALENDAR_START = Calendar.getInstance();
    private static final Calendar CALENDAR_END = Calendar.getInstance();
    private static final Calendar CALENDAR_NOW = Calendar.getInstance();
    private static final Calendar CALENDAR_ELAPSED = Calendar.getInstance();
    private static final Calendar CALENDAR_RULE_DAY_OF_WEEK = Calendar.getInstance();
    /**
     * Fixed at the first day of the rule entity's common year and used to turn a day-of-year
     * number into a month and day.
     */
    private static final Calendar CALENDAR_COMMON_YEAR = new GregorianCalendar(TransactionSchedulingRule.COMMON_YEAR, Calendar.JANUARY, 1);

    private long DAY = 1000 * 60 * 60 * 24;
    private long WEEK = DAY * 7;

    private PrintStream out;

    /**
     * Formats with printf and ends the line; it does nothing until setLogStream supplies a stream.
     */
    private void log(String s, Object... args) {
        if (out != null) {
            out.printf(s, args);
            out.println();
        }
    }

    /**
     * Switches the calendar to the default time zone and moves it in place to midnight of its day,
     * so day comparisons can use raw millisecond values.
     */
    private Calendar clearDay(Calendar cal) {
        cal.setTimeZone(TimeZone.getDefault());
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        return cal;
    }

    /**
     * Returns a new Date at local midnight of the given date, using the shared CALENDAR under its
     * lock.
     */
    private Date clearDay(Date date) {
        synchronized (CALENDAR) {
            final Calendar cal = CALENDAR;
            cal.setTime(date);
            return clearDay(cal).getTime();
        }
    }

    /**
     * Evaluate rule and return true if rule has been matched;
     *
     * @throws IllegalArgumentException if {@link FrequencyMode} is not mapped.
     */
    public synchronized boolean evaluate(TransactionSchedulingRule rule, Date date) {
        if (date == null) {
            log("DATE IS NULL");
            return false;
        }

        if (!rule.isActive()) {
            log("NOT ACTIVE");
            return false;
        }

        // A counter that has reached the maximum stops the rule, so a limit of N fires N times.
        if (rule.getTriggerCounter() >= rule.getMaxTriggerCount()) {
            log("TRIGGER COUNT IS GREATER THEN MAXIMUM: %d > %d", rule.getTriggerCounter(), rule.getMaxTriggerCount());
            return false;
        }

        // Comparing the two midnights treats any two moments of the same local day as equal.
        if (rule.getLastTrigger() != null && clearDay(rule.getLastTrigger()).getTime() == clearDay(date).getTime()) {
            // already got triggered this day.
            log("RULE HAS BEEN TRIGGERED the same day: last trigger: %s, day: %s", rule.getLastTrigger(), date);
            return false;
        }

        final Calendar start = CALENDAR_START;
        final Calendar end = CALENDAR_END;
        final Calendar now = CALENDAR_NOW;
        final Calendar elapsed = CALENDAR_ELAPSED;

        // A missing start counts from the epoch, and a missing end never closes the range. Start
        // is moved to midnight but end keeps its time, so a date on the end day still matches.
        start.setTime(rule.getStart() == null ? new Date(0) : rule.getStart());
        clearDay(start);
        end.setTime(rule.getEnd() == null ? new Date(Long.MAX_VALUE) : rule.getEnd());
        now.setTime(date);

        clearDay(now);

        elapsed.setTimeInMillis(now.getTimeInMillis() - start.getTimeInMillis());

        if (now.before(start) || now.after(end)) {
            // range didn't match. ignore.
            log("DATE %s NOT BETWEEN %s AND %s", date.toString(), rule.getStart(), rule.getEnd());
            return false;
        }

        // Half a day is added before dividing, so a span slightly short of whole weeks still
        // counts them: 14 days minus one hour, plus 12 hours, still divides to 2.
        final int elapseCount_week = (int) ((now.getTimeInMillis() - start.getTimeInMillis() + DAY / 2) / WEEK);
        // Counts calendar boundaries, not full periods: a start in December and a now in the
        // following January give 1 year and 1 month.
        final int elapseCount_year = (now.get(Calendar.YEAR) - start.get(Calendar.YEAR));
        final int elapseCount_month = elapseCount_year * 12 + (now.get(Calendar.MONTH) - start.get(Calendar.MONTH));

        // Rejecting frequencies below 1 also keeps the modulus below from dividing by zero.
        if (rule.getFrequency() < 1) {
            log("INVALID FREQUENCY: %d", rule.getFrequency());
            return false;
        }

        final int elapseCount;
        switch (rule.getFrequencyMode()) {
            case WEEK:
                elapseCount = elapseCount_week;
                break;
            case MONTH:
                elapseCount = elapseCount_month;
                break;
            case YEAR:
                elapseCount = elapseCount_year;
                break;
            default:
                throw new IllegalArgumentException("FrequencyMode not implemented: " + rule.getFrequencyMode());
        }

        // Only every n-th period is due: with frequency 3 in MONTH mode, months 0, 3 and 6 after
        // start pass, while month 4 gives modulus 1.
        final int modulus = elapseCount % rule.getFrequency();
        if (modulus != 0) {
            // not employed in this rule
            log("FREQUENCY MISMATCH: %s, " +
                            "elapseCount: %d, count: %d, " +
                            "current modulus: %d",
                    rule.getFrequencyMode().toString(),
                    elapseCount, elapseCount / rule.getFrequency(),
                    modulus
            );
            return false;
        }

        // count elapsed days and match it with day of interval. day offset starts with 1
        clearDay(now);

        // The target calendar starts at today's midnight and then gets the rule's day, so the
        // workday check can compare it with now.
        final Calendar ruleDayOfWeekCal = CALENDAR_RULE_DAY_OF_WEEK;
        ruleDayOfWeekCal.setTimeInMillis(now.getTimeInMillis());
        clearDay(ruleDayOfWeekCal);

        int calDayOfInterval;
        switch (rule.getFrequencyMode()) {
            case MONTH:
                calDayOfInterval = now.get(Calendar.DAY_OF_MONTH);
                ruleDayOfWeekCal.set(Calendar.DAY_OF_MONTH, rule.getDayOfInterval());
                break;
            case WEEK:
                // Uses Calendar's DAY_OF_WEEK numbering, Sunday 1 to Saturday 7, so the rule's day
                // must use the same numbering.
                calDayOfInterval = now.get(Calendar.DAY_OF_WEEK);
                ruleDayOfWeekCal.set(Calendar.DAY_OF_WEEK, rule.getDayOfInterval());

                // Moves a target that lands after the current day back one week, whatever day the
                // locale starts its weeks on.
                if (ruleDayOfWeekCal.after(now)) {
                    ruleDayOfWeekCal.add(Calendar.WEEK_OF_YEAR, -1);
                }

                break;
            case YEAR:
                // The rule's day is counted in the common year; its month and day are placed in
                // this year, and only that date matches.
                CALENDAR_COMMON_YEAR.set(Calendar.DAY_OF_YEAR, rule.getDayOfInterval());
                ruleDayOfWeekCal.set(Calendar.MONTH, CALENDAR_COMMON_YEAR.get(Calendar.MONTH));
                ruleDayOfWeekCal.set(Calendar.DAY_OF_MONTH, CALENDAR_COMMON_YEAR.get(Calendar.DAY_OF_MONTH));
                // Yields the rule's own day only when the placed date is today, otherwise 0, which
                // fails the final comparison for any non-zero rule day.
                calDayOfInterval = ruleDayOfWeekCal.getTimeInMillis() == now.getTimeInMillis() ? rule.getDayOfInterval() : 0;
                break;
            default:
                throw new IllegalArgumentException("FrequencyMode not implemented: " + rule.getFrequencyMode());
        }


        // Workday rules never fire on Saturday or Sunday. On a Monday they also fire when the
        // target fell on the Sunday or Saturday just before, found by stepping the target forward
        // one day and then two.
        if (rule.isWorkdayOnly()) {
            if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                log("NEXT WORKDAY IS ACTIVE, DAY IS %s", now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? "SATURDAY" : "SUNDAY");
                return false;
            }
            if (now.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    if (ruleDayOfWeekCal.getTimeInMillis() == now.getTimeInMillis()) {
                        log("MONDAY AND TRUE, RULE OFFSET is 0");
                        return true;
                    } else {
                        log("MONDAY BUT FALSE %s not equeals %s", ruleDayOfWeekCal.getTime(), now.getTime());
                        ruleDayOfWeekCal.add(Calendar.DAY_OF_YEAR, 1);
                    }

                    if (ruleDayOfWeekCal.getTimeInMillis() == now.getTimeInMillis()) {
                        log("MONDAY AND TRUE, RULE OFFSET is 1");
                        return true;
                    } else {
                        log("MONDAY BUT FALSE %s not equeals %s", ruleDayOfWeekCal.getTime(), now.getTime());
                        ruleDayOfWeekCal.add(Calendar.DAY_OF_YEAR, 1);
                    }

                    if (ruleDayOfWeekCal.getTimeInMillis() == now.getTimeInMillis()) {
                        log("TRUE, RULE OFFSET is 2");
                        return true;
                    } else {
                        log("MONDAY BUT FALSE %s not equeals %s", ruleDayOfWeekCal.getTime(), now.getTime());
                    }
            }
        }

        // Reached on weekdays, and on a Monday whose target was not shifted onto it, for the plain
        // day-of-interval match.
        if (rule.getDayOfInterval() == calDayOfInterval) {
            return true;
        }

        log("DAY OF INTERVAL NOT MATCH: rule.dayOfInterval: %d, date: %d", rule.getDayOfInterval(), calDayOfInterval);

        return false;
    }

    /**
     * Set log {@link PrintStream} otherwise not set or set to null if logging should be disabled.
     *
     */
    public void setLogStream(PrintStream out) {
        // Passing null turns logging off again.
        this.out = out;
    }
}
