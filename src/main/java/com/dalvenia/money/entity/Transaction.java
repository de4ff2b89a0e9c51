/*
 * Holds one money transfer as the app passes it around: the transfer's own fields (ids, time,
 * amounts in three currencies, comment, link to a related transaction, flag) and the display
 * fields that describe both ends. Every field has a plain getter and setter that store and return
 * values as given, so a Date handed in or out stays shared with the caller. clone2 is the way to
 * get a copy whose time can change without touching the original, and toString prints only the
 * transfer's own fields.
 */
package com.dalvenia.money.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A transfer of an amount from one account to another at a time. A null (or 0) source means an
 * income. The amount is in the default currency; valueInSrcCurr and valueInDstCurr hold it in the
 * accounts' own currencies. The name, icon and type fields are filled only for display.
 */
public class Transaction implements Serializable {

    /**
     * An explicit serialVersionUID keeps Java serialization from deriving one from the class
     * shape, so recompiling alone does not make serialized instances unreadable; changing it makes
     * older serialized forms fail to load.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The boxed ids can be null, unlike the primitive amounts, which read 0.0 until they are set.
     */
    private Integer id;
    private Integer fromId;
    private Integer toId;
    private Date time;
    private double amount;
    private String comment;
    private String srcCurrency;
    private String dstCurrency;
    private double valueInSrcCurr;
    private double valueInDstCurr;
    private Long relatedTsrId;
    private int checkflag;

    /**
     * The display fields are copied by clone2 but left out of toString.
     */
    private String fromName;
    private String toName;
    private int fromIcon;
    private int fromIconColor;
    private int toIcon;
    private int toIconColor;
    private AccountType fromType;
    private AccountType toType;

    public Transaction() {
    }

    /**
     * Returns an independent copy.
     */
    public Transaction clone2() {
        Transaction t = new Transaction();
        t.id = id;
        t.fromId = fromId;
        t.toId = toId;
        // Date is mutable, so the copy gets its own instance; a null time stays null instead of
        // failing on getTime().
        t.time = time == null ? null : new Date(time.getTime());
        t.amount = amount;
        // Strings are immutable, so sharing them lets no change pass between the copy and the
        // original.
        t.comment = comment;
        t.srcCurrency = srcCurrency;
        t.dstCurrency = dstCurrency;
        t.valueInSrcCurr = valueInSrcCurr;
        t.valueInDstCurr = valueInDstCurr;
        t.relatedTsrId = relatedTsrId;
        t.checkflag = checkflag;
        t.fromName = fromName;
        t.toName = toName;
        t.fromIcon = fromIcon;
        t.fromIconColor = fromIconColor;
        t.toIcon = toIcon;
        t.toIconColor = toIconColor;
        // The type references are shared, not copied.
        t.fromType = fromType;
        t.toType = toType;
        return t;
    }

    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }
    public Integer getFromId() {
        return fromId;
    }
    public void setFromId(Integer fromId) {
        this.fromId = fromId;
    }
    public Integer getToId() {
        return toId;
    }
    public void setToId(Integer toId) {
        this.toId = toId;
    }
    /**
     * Returns the held Date itself, so mutating it changes this transaction; copies made earlier
     * by clone2 keep their own time.
     */
    public Date getTime() {
        return time;
    }
    /**
     * Stores the caller's Date without copying, so later changes to that object show up here.
     */
    public void setTime(Date time) {
        this.time = time;
    }
    public double getAmount() {
        return amount;
    }
    public void setAmount(double amount) {
        this.amount = amount;
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
    public String getSrcCurrency() {
        return srcCurrency;
    }
    public void setSrcCurrency(String srcCurrency) {
        this.srcCurrency = srcCurrency;
    }
    public String getDstCurrency() {
        return dstCurrency;
    }
    public void setDstCurrency(String dstCurrency) {
        this.dstCurrency = dstCurrency;
    }
    public double getValueInSrcCurr() {
        return valueInSrcCurr;
    }
    public void setValueInSrcCurr(double valueInSrcCurr) {
        this.valueInSrcCurr = valueInSrcCurr;
    }
    public double getValueInDstCurr() {
        return valueInDstCurr;
    }
    public void setValueInDstCurr(double valueInDstCurr) {
        this.valueInDstCurr = valueInDstCurr;
    }
    public Long getRelatedTsrId() {
        return relatedTsrId;
    }
    public void setRelatedTsrId(Long relatedTsrId) {
        this.relatedTsrId = relatedTsrId;
    }
    public int getCheckflag() {
        return checkflag;
    }
    public void setCheckflag(int checkflag) {
        this.checkflag = checkflag;
    }
    public String getFromName() {
        return fromName;
    }
    public void setFromName(String fromName) {
        this.fromName = fromName;
    }
    public String getToName() {
        return toName;
    }
    public void setToName(String toName) {
        this.toName = toName;
    }
    public int getFromIcon() {
        return fromIcon;
    }
    public void setFromIcon(int fromIcon) {
        this.fromIcon = fromIcon;
    }
    public int getFromIconColor() {
        return fromIconColor;
    }
    public void setFromIconColor(int fromIconColor) {
        this.fromIconColor = fromIconColor;
    }
    public int getToIcon() {
        return toIcon;
    }
    public void setToIcon(int toIcon) {
        this.toIcon = toIcon;
    }
    public int getToIconColor() {
        return toIconColor;
    }
    public void setToIconColor(int toIconColor) {
        this.toIconColor = toIconColor;
    }
    public AccountType getFromType() {
        return fromType;
    }
    public void setFromType(AccountType fromType) {
        this.fromType = fromType;
    }
    public AccountType getToType() {
        return toType;
    }
    public void setToType(AccountType toType) {
        this.toType = toType;
    }

    @Override
    public String toString() {
        // Names, icons and types are not printed, and dstCurrency comes after valueInSrcCurr in
        // this order.
        return "Transaction [id=" + id + ", fromId=" + fromId + ", toId=" + toId + ", time=" + time
                + ", amount=" + amount + ", comment=" + comment + ", srcCurrency=" + srcCurrency
                + ", valueInSrcCurr=" + valueInSrcCurr + ", dstCurrency=" + dstCurrency
                + ", valueInDstCurr=" + valueInDstCurr + ", relatedTsrId=" + relatedTsrId
                + ", checkflag=" + checkflag + "]";
    }
}
