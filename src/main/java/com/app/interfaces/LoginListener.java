package com.app.interfaces;

/**
 * Login result callback carrying user id and name, referral code, win and wallet amounts, date of birth.
 */
public interface LoginListener {

    void onStart();
    void onEnd(String success, String loginSuccess, String message, String userId , String userName , String referral , int winAmount , int walletAmount , String dob);
}
