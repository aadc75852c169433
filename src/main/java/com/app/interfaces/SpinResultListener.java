package com.app.interfaces;

/**
 * Spin result callback returning the winning amount and the new win total.
 */
public interface SpinResultListener {

    void onStart();
    void onEnd(String success, Boolean registerSuccess , int winningAmount , int newWinAmount);
}
