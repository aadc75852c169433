package com.app.interfaces;

/**
 * Spin result callback returning the new wallet and win totals.
 */
public interface SpinResultListener {

    void onStart();
    void onEnd(String success, Boolean registerSuccess , int walletAmount , int winAmount);
}
