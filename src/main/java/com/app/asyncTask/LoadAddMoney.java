/*
 * Posts a wallet top-up to the server as a multipart form on a background thread and reports the
 * outcome to an AddMoneyListener. The listener's onStart runs before the request. doInBackground
 * builds the form from the params map plus the device IMEI constant, posts it, and copies three
 * fields from the JSON reply into instance fields. onPostExecute then hands them to onEnd. The
 * first argument of onEnd is "1" when the reply was read and "0" after any exception, separate
 * from the server's own success value.
 */
package com.app.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.app.interfaces.AddMoneyListener;
import com.app.utils.Constants;
import com.app.utils.JsonUtils;

import java.util.Map;

import okhttp3.MultipartBody;

import org.json.JSONObject;

public class LoadAddMoney extends AsyncTask<String, String, String> {
    /**
     * These defaults reach onEnd unchanged if the call fails before they are read; a failure
     * partway keeps whatever was read up to that point.
     */
    private String success = "0";
    private String message = "";
    private String walletAmt = "";
    private AddMoneyListener addMoneyListener;
    private Map<String, String> params;


    public LoadAddMoney(AddMoneyListener addMoneyListener, Map<String, String> params) {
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
            MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // The map must hold all four keys; OkHttp cannot build a form part from a null value,
            // and the resulting exception ends up as a "0" result.
            requestBody.addFormDataPart("uid", params.get("uid"));
            requestBody.addFormDataPart("orderAmt", params.get("orderAmt"));
            requestBody.addFormDataPart("orderId", params.get("orderId"));
            requestBody.addFormDataPart("tnxId", params.get("tnxId"));
            requestBody.addFormDataPart("imeiNo", Constants.IMEINumber);

            String json = JsonUtils.okhttpPost(Constants.METHOD_ADD_MONEY, requestBody.build());
            Log.e("json",json);
            JSONObject mainJson = new JSONObject(json);

            // The key is read exactly as "sucess"; a reply missing it, or either of the next two
            // keys, throws and the task reports "0".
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
