/*
 * Stores the logged-in user's account fields, balances and auto-login flag in the private
 * preferences file "spinnwin", and reads back the account fields and the flag, with empty text or
 * false when a key was never written. The constructor makes one editor that every setter shares,
 * and each setter ends with apply, so the values are written in the background.
 */
package com.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.items.ItemUser;

public class SharedPref {

    private static final String PREF_NAME = "spinnwin";
    private static final String TAG_UID = "uid", TAG_EMAIL = "email", TAG_PASSWORD = "pass", TAG_DOB = "dob",
            TAG_AUTO_LOGIN = "autologin", TAG_WALLET = "wallet", TAG_WIN = "win";

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public SharedPref(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    // isRemember keeps the password for the next auto login.
    public void setLoginDetails(ItemUser itemUser, boolean isRemember, String password) {
        editor.putString(TAG_UID, itemUser.getId());
        editor.putString(TAG_EMAIL, itemUser.getEmail());
        editor.putString(TAG_DOB, itemUser.getDob());
        // Balances are stored as ints, and setWalletAmount and setWinAmount later change them
        // alone without touching the account fields.
        editor.putInt(TAG_WALLET, itemUser.getWalletAmount());
        editor.putInt(TAG_WIN, itemUser.getWinAmount());
        // Without remember, an empty string overwrites any stored password, so getPassword then
        // returns the same value as when none was ever saved.
        editor.putString(TAG_PASSWORD, isRemember ? password : "");
        editor.apply();
    }

    public String getUID() {
        return sharedPreferences.getString(TAG_UID, "");
    }

    public String getEmail() {
        return sharedPreferences.getString(TAG_EMAIL, "");
    }

    public String getPassword() {
        return sharedPreferences.getString(TAG_PASSWORD, "");
    }

    public String getDob() {
        return sharedPreferences.getString(TAG_DOB, "");
    }

    public boolean getIsAutoLogin() {
        return sharedPreferences.getBoolean(TAG_AUTO_LOGIN, false);
    }

    public void setIsAutoLogin(boolean isAutoLogin) {
        editor.putBoolean(TAG_AUTO_LOGIN, isAutoLogin);
        editor.apply();
    }

    public void setWalletAmount(int walletAmount) {
        editor.putInt(TAG_WALLET, walletAmount);
        editor.apply();
    }

    public void setWinAmount(int winAmount) {
        editor.putInt(TAG_WIN, winAmount);
        editor.apply();
    }
}
