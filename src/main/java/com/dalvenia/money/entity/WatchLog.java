/*
 * Serializable record of one watch period: its start and end dates, the balance reached, the limit
 * it was measured against and the id of the watch it belongs to, each with a plain accessor.
 */
package com.dalvenia.money.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * One closed period of a watch: the balance it reached against its limit between started and ended.
 */
public class WatchLog implements Serializable {

    private static final long serialVersionUID = 1L;
    private Integer id;
    private Date started;
    private Date ended;
    /**
     * Floats here, while Transaction amounts are doubles, so a value copied from one to the other
     * loses precision.
     */
    private float balance;
    private float limit;
    /**
     * Primitive, so an unset log reads watch id 0 rather than null.
     */
    private int relatedWatchId;

    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }
    /**
     * The dates are stored and returned by reference, without copying.
     */
    public Date getStarted() {
        return started;
    }
    public void setStarted(Date started) {
        this.started = started;
    }
    public Date getEnded() {
        return ended;
    }
    public void setEnded(Date ended) {
        this.ended = ended;
    }
    public float getBalance() {
        return balance;
    }
    public void setBalance(float balance) {
        this.balance = balance;
    }
    public float getLimit() {
        return limit;
    }
    public void setLimit(float limit) {
        this.limit = limit;
    }
    public int getRelatedWatchId() {
        return relatedWatchId;
    }
    public void setRelatedWatchId(int relatedWatchId) {
        this.relatedWatchId = relatedWatchId;
    }

    @Override
    public String toString() {
        return "WatchLog [id=" + id + ", started=" + started + ", ended=" + ended + ", balance=" + balance
                + ", limit=" + limit + ", relatedWatchId=" + relatedWatchId + "]";
    }
}
