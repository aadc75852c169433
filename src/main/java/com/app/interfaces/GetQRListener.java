package com.app.interfaces;

/**
 * Result callback for a QR request: the QR image's URL and the UPI id to pay to.
 */
public interface GetQRListener {

    void onStart();
    void onEnd(String success, String qrImage, String upiId);
}
