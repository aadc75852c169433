package com.app;

import android.app.Dialog;

import com.app.items.ItemUser;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** Beside SpinTestSupport: a player made on the stand-in, and the dialog a screen showed. */
public final class AppTests {

    /** Registers a new player (password "secret"), deposits and wins a first spin if asked; as the log-in answers. */
    public static ItemUser newPlayer(int deposit, int win) throws Exception {
        String email = SpinTestSupport.newEmail();
        SpinTestSupport.get("register?fullName=Test+Player&password=secret&dob=01-01-2000&email=" + email);
        String login = "login?password=secret&email=" + email;
        String id = new JSONObject(SpinTestSupport.get(login)).getString("userid");
        if (deposit > 0) SpinTestSupport.get("add_money?tnxId=T1&uid=" + id + "&orderAmt=" + deposit);
        if (win > 0) {
            SpinTestSupport.get("get_spin?userid=" + id);
            SpinTestSupport.get("spin_result?isWin=true&userid=" + id + "&winamt=" + win);
        }
        JSONObject user = new JSONObject(SpinTestSupport.get(login));
        return new ItemUser(id, user.getString("username"), email, user.getString("refferal"),
                user.getInt("win_amt"), user.getInt("wallet_amt"), user.getString("dob"));
    }

    /** The showing dialog that holds the given view (not the progress dialog), or null. */
    public static Dialog shownDialogWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) return dialog;
        }
        return null;
    }
}
