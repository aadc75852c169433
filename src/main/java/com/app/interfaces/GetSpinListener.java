package com.app.interfaces;

/**
 * Spin availability callback: registerSuccess is Boolean here, and freeSpin is an int count.
 */
public interface GetSpinListener {

    void onStart();
    void onEnd(String success, Boolean registerSuccess , String message, Boolean isSpinAvailable , Boolean isFree , int freeSpin);
}
