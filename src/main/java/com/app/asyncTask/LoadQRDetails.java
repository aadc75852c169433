/*
 * Loads a QR image value and a UPI id from the server on a worker thread and passes them to a
 * GetQRListener, calling its onStart before the request and its onEnd after it.
 */
package com.app.asyncTask;

import android.os.AsyncTask;

import com.app.interfaces.GetQRListener;
import com.app.utils.Constants;
import com.app.utils.JsonUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class LoadQRDetails extends AsyncTask<String, String, String> {
    private String qrImage = "";
    private String upiId = "";
    private GetQRListener getQRListener;

    public LoadQRDetails(GetQRListener getQRListener) {
        this.getQRListener = getQRListener;
    }

    @Override
    protected void onPreExecute() {
        getQRListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            // The request takes no parameters, so an empty map is sent. On any failure the task
            // returns "0", and each field stays "" unless it was read before the exception.
            String json = JsonUtils.okhttpGET(Constants.METHOD_QR_DETAILS, new HashMap<String, String>());
            JSONObject mainJson = new JSONObject(json);

            qrImage = mainJson.getString("qr_image");
            upiId = mainJson.getString("upi_id");
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        getQRListener.onEnd(s, qrImage, upiId);
        super.onPostExecute(s);
    }
}
