/*
 * Registers a new account by posting the name, password, email, date of birth, referral code and
 * device IMEI as a multipart form. It then reports the server's success and message strings to a
 * SuccessListener. onStart runs before the request. onEnd follows with "1" if the reply was read
 * and "0" after any exception.
 */
package com.app.asyncTask;

import android.os.AsyncTask;

import com.app.interfaces.SuccessListener;
import com.app.utils.Constants;
import com.app.utils.JsonUtils;

import java.util.Map;

import okhttp3.MultipartBody;

import org.json.JSONObject;

public class LoadRegister extends AsyncTask<String, String, String> {
    /**
     * Kept as "0" and empty if the call fails before reading them, and passed to onEnd as they
     * are.
     */
    private String success = "0";
    private String message = "";
    private SuccessListener successListener;
    private Map<String, String> params;

    public LoadRegister(SuccessListener successListener, Map<String, String> params) {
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

            MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // Every key must be present in the map, including referalCode; a null value makes
            // building the form part throw, which the catch turns into "0".
            requestBody.addFormDataPart("fullName", params.get("fullName"));
            requestBody.addFormDataPart("password", params.get("password"));
            requestBody.addFormDataPart("email", params.get("email"));
            requestBody.addFormDataPart("dob", params.get("dob"));
            requestBody.addFormDataPart("referalCode", params.get("referalCode"));
            requestBody.addFormDataPart("imeiNo", Constants.IMEINumber);

            String json = JsonUtils.okhttpPost(Constants.METHOD_REGISTER, requestBody.build());
            JSONObject mainJson = new JSONObject(json);

            // success is read as a string, so a JSON boolean arrives as "true" or "false".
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
