package com.app.interfaces;

/**
 * Result callback for adding money; onEnd also carries the new wallet amount as a string.
 */
public interface AddMoneyListener {

    void onStart();
    void onEnd(String success, String registerSuccess, String message, String walletAmt);
}
