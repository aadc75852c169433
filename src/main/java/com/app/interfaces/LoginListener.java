package com.app.interfaces;

/**
 * Login result callback carrying user id, pin, bonus and add-money amounts, UPI id.
 */
public interface LoginListener {

    void onStart();
    void onEnd(String success, String registerSuccess, String message, String userId , String isUserNew , String uPin , int bonusAmount , int addMoney , String upiId);
}
