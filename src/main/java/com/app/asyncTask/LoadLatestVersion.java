/*
 * Fetches the latest version from the server on a worker thread and hands it to a SuccessListener.
 * Here the third onEnd argument carries the version instead of a message.
 */
package com.app.asyncTask;

import android.os.AsyncTask;

import com.app.interfaces.SuccessListener;
import com.app.utils.Constants;
import com.app.utils.JsonUtils;

import java.util.Map;

import org.json.JSONObject;

public class LoadLatestVersion extends AsyncTask<String, String, String> {
    private String success = "0";
    private String latestVersion = "";
    private SuccessListener successListener;
    private Map<String, String> params;

    public LoadLatestVersion(SuccessListener successListener, Map<String, String> params) {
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
        try {

            // Both keys must be present. If the reply lacks "version", reading it throws and the
            // task returns "0"; latestVersion stays "" while success may already hold the parsed
            // value.
            String json = JsonUtils.okhttpGET(Constants.METHOD_LATEST_VERSION, params);
            JSONObject mainJson = new JSONObject(json);

            success = mainJson.getString("sucess");
            latestVersion = mainJson.getString("version");
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        successListener.onEnd(s, success, latestVersion);
        super.onPostExecute(s);
    }
}
