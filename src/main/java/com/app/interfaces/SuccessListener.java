/*
 * Start and end callbacks for a request that returns two status strings and a message.
 */
package com.app.interfaces;

public interface SuccessListener {

    void onStart();
    void onEnd(String success, String registerSuccess, String message);
}
