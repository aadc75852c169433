/*
 * Logs a user in with a GET to the login endpoint. It always reads the server's success and
 * message strings. Only when success equals "true" does it also read the user's id, name, referral
 * code, win and wallet amounts, and date of birth. All values then go to LoginListener.onEnd, with
 * "1" if parsing finished and "0" after any exception.
 */
package com.app.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.app.interfaces.LoginListener;
import com.app.utils.Constants;
import com.app.utils.JsonUtils;

import java.util.Map;

import org.json.JSONObject;

public class LoadLogin extends AsyncTask<String, String, String> {

    /**
     * Fields not read keep these defaults, so a rejected login reaches onEnd with empty user
     * fields and zero amounts.
     */
    private String user_id = "", user_name ="", success = "0", message = "", referral = "", dob = "";
    private int winAmount = 0, walletAmount = 0;
    private LoginListener loginListener;
    private Map<String, String> params;

    public LoadLogin(LoginListener loginListener, Map<String, String> params) {
        this.loginListener = loginListener;
        this.params = params;
    }

    @Override
    protected void onPreExecute() {
        loginListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            String json = JsonUtils.okhttpGET(Constants.METHOD_LOGIN, params);
            JSONObject mainJson = new JSONObject(json);
            Log.e("TAG", "mainJson111  "+ mainJson);

            success = mainJson.getString("sucess");
            message = mainJson.getString("message");
            // The comparison is exact and case-sensitive; a JSON boolean true is read by getString
            // as "true" and also passes.
            if (success.equals("true")) {
                user_id = mainJson.getString("userid");
                user_name = mainJson.getString("username");
                referral = mainJson.getString("refferal");
                // getInt accepts numeric strings and truncates decimals, so a win_amt of 12.7
                // becomes 12.
                winAmount = mainJson.getInt("win_amt");
                walletAmount = mainJson.getInt("wallet_amt");
                dob = mainJson.getString("dob");
            }

            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        loginListener.onEnd(s, success, message, user_id, user_name, referral, winAmount, walletAmount, dob);
        super.onPostExecute(s);
    }
}
