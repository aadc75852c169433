/*
 * Fetches a payment checksum from the server with a GET carrying the given params, and passes it
 * with a verification signature to a CheckSumListener. onStart runs before the request. onEnd gets
 * "1" if both fields were read and "0" after any exception. It also receives whatever values were
 * read before the failure, or empty strings.
 */
package com.app.asyncTask;

import android.os.AsyncTask;

import com.app.interfaces.CheckSumListener;
import com.app.utils.Constants;
import com.app.utils.JsonUtils;

import java.util.Map;

import org.json.JSONObject;

public class LoadCheckSum extends AsyncTask<String, String, String> {
    private String verifySignature = "";
    private String checkSum = "";
    private CheckSumListener checkSumListener;
    private Map<String, String> params;

    public LoadCheckSum(CheckSumListener checkSumListener, Map<String, String> params) {
        this.checkSumListener = checkSumListener;
        this.params = params;
    }

    @Override
    protected void onPreExecute() {
        checkSumListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            String json = JsonUtils.okhttpGET(Constants.METHOD_CHECKSUM, params);
            JSONObject mainJson = new JSONObject(json);

            // Both keys are required; if "paytmChecksum" is missing, verifySignature keeps the
            // value already read while the result is "0".
            verifySignature = mainJson.getString("verifySignature");
            checkSum = mainJson.getString("paytmChecksum");

            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        checkSumListener.onEnd(s, verifySignature, checkSum);
        super.onPostExecute(s);
    }
}
