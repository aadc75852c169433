package com.app.interfaces;

/**
 * Result callback for adding money; onEnd also carries newTotalOrders as a string.
 */
public interface AddMoneyListener {

    void onStart();
    void onEnd(String success, String registerSuccess, String message, String newTotalOrders);
}
