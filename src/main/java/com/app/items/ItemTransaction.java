/*
 * Immutable, serializable record of one wallet transaction. The constructor fills five private
 * string fields and only getters read them, so nothing changes after construction. Amounts and
 * dates stay in whatever text form the caller passed in.
 */
package com.app.items;

import java.io.Serializable;

public class ItemTransaction implements Serializable {

    private String spinAmount;
    private String transName;
    private String transDate;
    private String transType;
    /**
     * Kept as plain text like the other fields; nothing here parses or checks it.
     */
    private String utrId;

    public ItemTransaction( String spinAmount, String transName, String transDate, String transType,String utrId) {
        this.spinAmount = spinAmount;
        this.transName = transName;
        this.transDate = transDate;
        this.transType = transType;
        this.utrId = utrId;
    }

    public String getSpinAmount() {
        return spinAmount;
    }

    public String getTransName() {
        return transName;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getTransType() {
        return transType;
    }

    public String getUtrId() {
        return utrId;
    }
}
