/*
 * Serializable user profile holding identity strings and two integer balances, all set by the
 * constructor. Only the win and wallet amounts can change afterwards, through their setters.
 * AccountDepositActivity calls setWalletAmount with the server's figure after a deposit, keeping
 * the in-memory user in step.
 */
package com.app.items;

import java.io.Serializable;

public class ItemUser implements Serializable {

    private String id;
    private String name;
    private String email;
    private String referral;
    /**
     * The zero defaults are always overwritten, since the only constructor assigns both amounts.
     */
    private int winAmount = 0;
    private int walletAmount = 0;
    /**
     * Stored as raw text and never parsed into a date here.
     */
    private String dob;

    public ItemUser(String id, String name, String email, String referral, int winAmount, int walletAmount,String dob) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.referral = referral;
        this.winAmount = winAmount;
        this.walletAmount = walletAmount;
        this.dob = dob;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getReferral() {
        return referral;
    }

    public int getWinAmount() {
        return winAmount;
    }

    public int getWalletAmount() {
        return walletAmount;
    }

    public void setWinAmount(int winAmount) {
        this.winAmount = winAmount;
    }

    public void setWalletAmount(int walletAmount) {
        this.walletAmount = walletAmount;
    }


    public String getDob() {
        return dob;
    }
}
