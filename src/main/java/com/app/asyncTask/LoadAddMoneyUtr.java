/*
 * Submits a top-up by transaction reference as a JSON body rather than a form. Otherwise it
 * follows the same path as the multipart top-up task: onStart before the request, parsing in the
 * background, and onEnd through the same AddMoneyListener with "1" or "0". The JSON keys differ
 * from the params keys. The caller's "tnxId" is sent as "utrId", "uid" as "userId" and "orderAmt"
 * as "amount".
 */
package com.app.asyncTask;

import android.os.AsyncTask;

import com.app.interfaces.AddMoneyListener;
import com.app.utils.Constants;
import com.app.utils.JsonUtils;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class LoadAddMoneyUtr extends AsyncTask<String, String, String> {
    private String success = "0";
    private String message = "";
    private String walletAmt = "";
    private AddMoneyListener addMoneyListener;
    private Map<String, String> params;


    public LoadAddMoneyUtr(AddMoneyListener addMoneyListener, Map<String, String> params) {
        this.addMoneyListener = addMoneyListener;
        this.params = params;
    }


    @Override
    protected void onPreExecute() {
        addMoneyListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            JSONObject jsonObject = new JSONObject();

            // org.json drops a key whose value is null, so an entry missing from the map is left
            // out of the body rather than sent as null.
            jsonObject.put("utrId", params.get("tnxId"));
            jsonObject.put("transcId", params.get("transcId"));
            jsonObject.put("userId", params.get("uid"));
            jsonObject.put("amount", params.get("orderAmt"));
            jsonObject.put("imeiNo", Constants.IMEINumber);

            // The body is labelled application/json so the server reads it as JSON, not as form
            // fields.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());

            String json = JsonUtils.okhttpPost(Constants.METHOD_ADD_MONEY_UTR, requestBody);
            JSONObject mainJson = new JSONObject(json);

            // Same reply contract as the form-based top-up: all three keys must be present, or the
            // task reports "0" with the fields read so far.
            success = mainJson.getString("sucess");
            message = mainJson.getString("message");
            walletAmt = mainJson.getString("walletAmt");

            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        addMoneyListener.onEnd(s, success, message, walletAmt);
        super.onPostExecute(s);
    }
}
