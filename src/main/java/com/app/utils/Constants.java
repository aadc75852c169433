package com.app.utils;

import com.app.items.ItemUser;

public class Constants {

    // The game server's base URL (ends with "/"). A setting read when the app starts: the JVM system
    // property "spinnwin.server" points it elsewhere; by default the stand-in server on this machine.
    public static final String SERVER_URL = System.getProperty("spinnwin.server", "http://127.0.0.1:8089/");

    /**
     * Each endpoint is SERVER_URL plus a path, so without the trailing "/" the path would run into
     * the host or port.
     */
    public static final String METHOD_LOGIN = SERVER_URL + "login";
    public static final String METHOD_REGISTER = SERVER_URL + "register";
    public static final String METHOD_FORGOT_PASSWORD = SERVER_URL + "forgot_password";
    public static final String METHOD_LATEST_VERSION = SERVER_URL + "latest_version";
    public static final String METHOD_GET_SPIN = SERVER_URL + "get_spin";
    public static final String METHOD_SEND_SPIN_RESULT = SERVER_URL + "spin_result";
    public static final String METHOD_WITHDRAW = SERVER_URL + "withdraw";
    public static final String METHOD_QR_DETAILS = SERVER_URL + "qr_details";
    public static final String METHOD_ADD_MONEY = SERVER_URL + "add_money";
    public static final String METHOD_ADD_MONEY_UTR = SERVER_URL + "add_money_utr";
    public static final String METHOD_TRANSACTION = SERVER_URL + "transactions";
    public static final String METHOD_CHECKSUM = SERVER_URL + "checksum";

    // Merchant values handed to the payment gateway and Paytm (placeholders; the gateway's AES key and IV are 16 bytes).
    public static final String MID = "TESTMERCHANT0001";
    public static final String KEY_CLIENTCODE = "TESTCLIENT";
    public static final String KEY_AUTHKEY = "0123456789abcdef";
    public static final String KEY_AUTHIV = "fedcba9876543210";
    public static final String KEY_USERNAME = "testuser";
    public static final String KEY_PASSWORD = "testpass";

    /**
     * Not final, so these minimums can be changed at runtime.
     */
    public static int min_deposit_amount = 100;
    public static int min_withdraw_amount = 100;

    /**
     * Null until a login sets it. Screens that read it assume a user is logged in.
     */
    public static ItemUser itemUser;
    /**
     * Sent as imeiNo by the login, deposit UTR and transaction requests; while empty, it is sent
     * empty.
     */
    public static String IMEINumber = "";
    public static boolean isLogged = false;
}
