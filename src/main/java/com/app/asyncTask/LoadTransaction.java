/*
 * Fetches the user's transaction history in the background and hands it to a TransactionListener,
 * split into six lists by source. onPreExecute calls onStart on the UI thread. doInBackground runs
 * a GET with the caller's params and parses the JSON reply into the lists and into the apiSuccess
 * and message fields. onPostExecute then passes the status string, those fields and all six lists
 * to onEnd. The fields are written on the worker thread and read only after doInBackground
 * returns, and the lists are never cleared, so each instance serves a single run.
 */
package com.app.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.app.interfaces.TransactionListener;
import com.app.items.ItemTransaction;
import com.app.utils.Constants;
import com.app.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadTransaction extends AsyncTask<String, String, String> {

    /**
     * One list per JSON array. Each starts empty and stays empty when the reply carries the
     * "sucess" key, or when parsing fails before its array is reached.
     */
    private ArrayList<ItemTransaction> arrayListSpin = new ArrayList<>();
    private ArrayList<ItemTransaction> arrayListAdmin = new ArrayList<>();
    private ArrayList<ItemTransaction> arrayListReferral = new ArrayList<>();
    private ArrayList<ItemTransaction> arrayListSignUp = new ArrayList<>();
    private ArrayList<ItemTransaction> arrayListPaytm = new ArrayList<>();
    private ArrayList<ItemTransaction> arrayListWinWallet = new ArrayList<>();

    /**
     * Defaults to "true" and is overwritten only when the reply includes the "sucess" key, so a
     * normal history reply reports success with an empty message.
     */
    private String apiSuccess = "true";
    private String message = "";
    private TransactionListener transactionListener;
    /**
     * Passed unchanged to JsonUtils.okhttpGET as the request parameters.
     */
    private Map<String, String> params;

    public LoadTransaction(TransactionListener transactionListener, Map<String, String> params) {
        this.transactionListener = transactionListener;
        this.params = params;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the request starts, so the listener can show progress
        // first.
        transactionListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // A blocking call is acceptable here because doInBackground runs off the UI thread.
            // The reply must be a JSON object, or the constructor below throws and the task
            // returns "0".
            String json = JsonUtils.okhttpGET(Constants.METHOD_TRANSACTION, params);

            JSONObject mainJson = new JSONObject(json);
            Log.e("TAG", "mainJson  " + mainJson);

            // A "sucess" key, spelled as the server sends it, marks a status-only reply: its two
            // strings are kept, no transaction array is read, and all six lists reach onEnd empty.
            if (mainJson.has("sucess")) {
                apiSuccess = mainJson.getString("sucess");
                message = mainJson.getString("message");
            } else {
                // Every array is required, because getJSONArray throws when one is absent. That
                // jumps to the catch with "0" and keeps whatever lists were already filled. They
                // are read in the order Spin, Admin, Referral, SignUp, WinWallet, Paytm.
                JSONArray mainArray = mainJson.getJSONArray("SpinTransactions");
                for (int i = 0; i < mainArray.length(); i++) {
                    JSONObject jObj = mainArray.getJSONObject(i);
                    // Only Spin entries use the spinAmt key. The other five arrays read winAmt
                    // into the same first constructor argument.
                    String spinAmt = jObj.getString("spinAmt");
                    String trName = jObj.getString("trName");
                    String trDate = jObj.getString("trDate");
                    String trType = jObj.getString("trType");

                    // The last argument is empty because only PaytmWallet entries carry a utrId.
                    ItemTransaction itemTransaction = new ItemTransaction(spinAmt, trName, trDate, trType,"");
                    arrayListSpin.add(itemTransaction);
                }

                JSONArray mainAdmin = mainJson.getJSONArray("AdminTransactions");
                for (int i = 0; i < mainAdmin.length(); i++) {
                    JSONObject jObj = mainAdmin.getJSONObject(i);
                    String spinAmt = jObj.getString("winAmt");
                    String trName = jObj.getString("trName");
                    String trDate = jObj.getString("trDate");
                    String trType = jObj.getString("trType");

                    ItemTransaction itemTransaction = new ItemTransaction(spinAmt, trName, trDate, trType,"");
                    arrayListAdmin.add(itemTransaction);
                }

                // The key is spelled "ReferalTransactions", exactly as the reply uses it.
                JSONArray mainReferral = mainJson.getJSONArray("ReferalTransactions");
                for (int i = 0; i < mainReferral.length(); i++) {
                    JSONObject jObj = mainReferral.getJSONObject(i);
                    String spinAmt = jObj.getString("winAmt");
                    String trName = jObj.getString("trName");
                    String trDate = jObj.getString("trDate");
                    String trType = jObj.getString("trType");

                    ItemTransaction itemTransaction = new ItemTransaction(spinAmt, trName, trDate, trType,"");
                    arrayListReferral.add(itemTransaction);
                }

                JSONArray mainSignUp = mainJson.getJSONArray("SignUpTransactions");
                for (int i = 0; i < mainSignUp.length(); i++) {
                    JSONObject jObj = mainSignUp.getJSONObject(i);
                    String spinAmt = jObj.getString("winAmt");
                    String trName = jObj.getString("trName");
                    String trDate = jObj.getString("trDate");
                    String trType = jObj.getString("trType");

                    ItemTransaction itemTransaction = new ItemTransaction(spinAmt, trName, trDate, trType,"");
                    arrayListSignUp.add(itemTransaction);
                }

                JSONArray mainWinWallet = mainJson.getJSONArray("WinWalletTransactions");
                for (int i = 0; i < mainWinWallet.length(); i++) {
                    JSONObject jObj = mainWinWallet.getJSONObject(i);
                    String spinAmt = jObj.getString("winAmt");
                    String trName = jObj.getString("trName");
                    String trDate = jObj.getString("trDate");
                    String trType = jObj.getString("trType");

                    ItemTransaction itemTransaction = new ItemTransaction(spinAmt, trName, trDate, trType,"");
                    arrayListWinWallet.add(itemTransaction);
                }
                
                JSONArray mainPaytmWallet = mainJson.getJSONArray("PaytmWalletTransactions");
                for (int i = 0; i < mainPaytmWallet.length(); i++) {
                    JSONObject jObj = mainPaytmWallet.getJSONObject(i);
                    String spinAmt = jObj.getString("winAmt");
                    String trName = jObj.getString("trName");
                    String trDate = jObj.getString("trDate");
                    String trType = jObj.getString("trType");
                    // Each Paytm entry must carry utrId; a missing one throws and turns the whole
                    // result into "0".
                    String utrId = jObj.getString("utrId");

                    ItemTransaction itemTransaction = new ItemTransaction(spinAmt, trName, trDate, trType,utrId);
                    arrayListPaytm.add(itemTransaction);
                    Log.e("TAG", "arrayListPaytm:  " + arrayListPaytm.size());
                }
            }

            // "1" means the request and parsing finished, even when apiSuccess came back other
            // than "true", so the listener has to check both values.
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            // Any network, JSON or missing-key failure collapses into "0". The stack trace is
            // printed but the exception is not passed on to the listener.
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        // The Paytm list is passed before the WinWallet list here, the reverse of the parse order,
        // so onEnd implementations must follow this argument order.
        transactionListener.onEnd(s, apiSuccess, message, arrayListSpin, arrayListAdmin, arrayListReferral, arrayListSignUp, arrayListPaytm,arrayListWinWallet);
        super.onPostExecute(s);
    }

}
