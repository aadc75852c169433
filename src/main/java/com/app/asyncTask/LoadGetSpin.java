/*
 * Sends a GET with the given params to the spin endpoint and reports the result to a
 * GetSpinListener. The reply supplies a success flag, a message, a first-spin flag, a win flag and
 * an optional wallet amount. onStart fires before the request, and onEnd receives "1" or "0" along
 * with whatever was read before any failure.
 */
package com.app.asyncTask;

import android.os.AsyncTask;

import com.app.interfaces.GetSpinListener;
import com.app.utils.Constants;
import com.app.utils.JsonUtils;

import java.util.Map;

import org.json.JSONObject;

public class LoadGetSpin extends AsyncTask<String, String, String> {
    /**
     * success has no default, so onEnd receives null for it when the request fails before it is
     * read; canWin and isFirst are set false in the constructor.
     */
    private Boolean success;
    private Boolean canWin, isFirst;
    private String message = "";
    /**
     * -1 means the reply had no wallet_amt field or the request failed before reaching it.
     */
    private int wallet_amount = -1;
    private GetSpinListener getSpinListener;
    private Map<String, String> params;

    public LoadGetSpin(GetSpinListener getSpinListener, Map<String, String> params) {
        canWin = false;
        isFirst = false;
        this.getSpinListener = getSpinListener;
        this.params = params;
    }

    @Override
    protected void onPreExecute() {
        getSpinListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            String json = JsonUtils.okhttpGET(Constants.METHOD_GET_SPIN, params);
            JSONObject mainJson = new JSONObject(json);

            // getBoolean also accepts the strings "true" and "false", so the server may send
            // either form.
            success = mainJson.getBoolean("sucess");
            message = mainJson.getString("message");
            canWin = mainJson.getBoolean("canWin");
            isFirst = mainJson.getBoolean("isFirstSpin");
            if (mainJson.has("wallet_amt")) {
                wallet_amount = mainJson.getInt("wallet_amt");
            }

            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        // isFirst is passed before canWin, the reverse of the order the fields are read in.
        getSpinListener.onEnd(s, success, message, isFirst, canWin, wallet_amount);
        super.onPostExecute(s);
    }
}
