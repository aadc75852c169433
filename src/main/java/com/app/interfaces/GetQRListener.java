package com.app.interfaces;

/**
 * Result callback for a QR request; the image arrives as base64 text.
 */
public interface GetQRListener {

    void onStart();
    void onEnd(String success, String message, String qrBase64);
}
