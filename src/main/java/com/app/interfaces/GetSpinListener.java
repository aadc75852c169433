package com.app.interfaces;

/**
 * Spin availability callback: registerSuccess is Boolean here, and walletAmount is an int.
 */
public interface GetSpinListener {

    void onStart();
    void onEnd(String success, Boolean registerSuccess , String message, Boolean isFirstSpin , Boolean canWin , int walletAmount);
}
