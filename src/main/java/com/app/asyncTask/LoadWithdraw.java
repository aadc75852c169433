/*
 * Sends a withdrawal request with the caller's parameters on a worker thread. The listener's
 * onStart runs on the main thread first, and onEnd runs afterwards with the task status, the
 * "sucess" value and the message.
 */
package com.app.asyncTask;

import android.os.AsyncTask;

import com.app.interfaces.SuccessListener;
import com.app.utils.Constants;
import com.app.utils.JsonUtils;

import java.util.Map;

import org.json.JSONObject;

public class LoadWithdraw extends AsyncTask<String, String, String> {
    private String success = "0";
    private String message = "";
    private SuccessListener successListener;
    private Map<String, String> params;

    public LoadWithdraw(SuccessListener successListener, Map<String, String> params) {
        this.successListener = successListener;
        this.params = params;
    }

    @Override
    protected void onPreExecute() {
        successListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        // The outcome has two layers. The returned "1" or "0" says whether the reply was read at
        // all, while success carries the server's own value, which is passed on unchanged.
        try {

            String json = JsonUtils.okhttpGET(Constants.METHOD_WITHDRAW, params);
            JSONObject mainJson = new JSONObject(json);

            success = mainJson.getString("sucess");
            message = mainJson.getString("message");
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        successListener.onEnd(s, success, message);
        super.onPostExecute(s);
    }
}
