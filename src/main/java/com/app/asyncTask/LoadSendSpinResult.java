/*
 * Sends a spin outcome to the server with a GET carrying the given params. It reports the reply's
 * success flag and the updated wallet and win amounts to a SpinResultListener. onStart fires
 * before the request. onEnd gets "1" if all three were read and "0" after any exception.
 */
package com.app.asyncTask;

import android.os.AsyncTask;

import com.app.interfaces.SpinResultListener;
import com.app.utils.Constants;
import com.app.utils.JsonUtils;

import java.util.Map;

import org.json.JSONObject;

public class LoadSendSpinResult extends AsyncTask<String, String, String> {
    /**
     * No default, so onEnd gets null here if the request fails before the flag is read; the
     * amounts default to 0.
     */
    private Boolean success;
    private int winAmount = 0, walletAmount = 0;
    private SpinResultListener spinResultListener;
    private Map<String, String> params;

    public LoadSendSpinResult(SpinResultListener spinResultListener, Map<String, String> params) {
        this.spinResultListener = spinResultListener;
        this.params = params;
    }

    @Override
    protected void onPreExecute() {
        spinResultListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            String json = JsonUtils.okhttpGET(Constants.METHOD_SEND_SPIN_RESULT, params);
            JSONObject mainJson = new JSONObject(json);

            success = mainJson.getBoolean("sucess");
            winAmount = mainJson.getInt("win_amt");
            walletAmount = mainJson.getInt("wallet_amt");

            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        // The wallet amount is passed before the win amount, the reverse of the order they are
        // read in.
        spinResultListener.onEnd(s, success, walletAmount, winAmount);
        super.onPostExecute(s);
    }
}
