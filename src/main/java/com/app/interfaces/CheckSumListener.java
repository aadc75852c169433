/*
 * Start and end callbacks for a request that returns success, signature check and checksum.
 */
package com.app.interfaces;

public interface CheckSumListener {

    void onStart();
    void onEnd(String success, String verifySignature, String checkSum);
}
