/*
 * Lets the user add money to the wallet: an amount is typed or picked from preset buttons, and
 * validate() checks it against Constants.min_deposit_amount. Submit fetches QR and UPI details and
 * opens AccountDepositActivity. Pay online opens the SabPaisa gateway, and its success callback
 * fills orderID and transactionID before calling loadDeposit. loadDeposit sends these ids with the
 * amount to the server, then writes the returned balance to SharedPref, Constants.itemUser and
 * MainActivity's header. The Paytm path (loadCheckSum, then startPaytm, then loadDeposit) uses the
 * same orderID, checksum and transactionID fields, which carry state between the asynchronous
 * steps.
 */
package com.app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.app.asyncTask.LoadAddMoney;
import com.app.asyncTask.LoadCheckSum;
import com.app.asyncTask.LoadQRDetails;
import com.app.interfaces.AddMoneyListener;
import com.app.interfaces.CheckSumListener;
import com.app.interfaces.GetQRListener;
import com.app.spinandwin.AccountDepositActivity;
import com.app.spinandwin.MainActivity;
import com.app.utils.Constants;
import com.app.utils.Methods;
import com.app.utils.SharedPref;
import com.google.android.material.button.MaterialButton;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.play.spinnwin.R;
import com.sabpaisa.gateway.android.sdk.SabPaisaGateway;
import com.sabpaisa.gateway.android.sdk.interfaces.IPaymentSuccessCallBack;
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel;

import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is its own SabPaisa callback, so openSubPaisa can pass this to init and the outcome
 * arrives in onPaymentSuccess or onPaymentFail.
 */
public class FragmentAddMoney extends Fragment implements IPaymentSuccessCallBack<TransactionResponsesModel> {

    AppCompatButton button_submit;
    MaterialButton button_1000, button_100, button_500;
    EditText et_amount, et_withdraw_mobileno;

    /**
     * orderID, transactionID and checksum are set by one asynchronous step and read by a later
     * one, so they must be fields rather than locals.
     */
    String TAG = "FragmentAddMoney", transactionID = "", responseMessage = "", responseCode = "", orderID = "", checksum = "";
    String type = "";

    Methods methods;
    SharedPref sharedPref;
    ProgressDialog progressDialog;
    /**
     * The same constants fill both the checksum request map and the Paytm order map, so the values
     * sent for signing match the values sent with the order.
     */
    public static final String WEBSITE = "DEFAULT", INDUSTRY_TYPE_ID = "RETAIL", CHANNEL_ID = "WAP", CALLBACK_URL = "https://securegw.paytm.in/theia/paytmCallback?ORDER_ID=";

    private static final int REQUEST_CODE_PHONEPE = 1234;
    /**
     * Only results carrying this request code are examined in onActivityResult.
     */
    private static int B2B_PG_REQUEST_CODE = 777;


    public FragmentAddMoney() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_money, container, false);
        // Helpers and the progress dialog need the activity context, so they are created whenever
        // the view is created.
        methods = new Methods(getActivity());
        sharedPref = new SharedPref(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        // Not cancelable, so the user cannot dismiss it mid-request; each listener's onEnd
        // dismisses it.
        progressDialog.setCancelable(false);

        button_submit = rootView.findViewById(R.id.button_add_submit);
        button_1000 = rootView.findViewById(R.id.button_add_1000);
        button_100 = rootView.findViewById(R.id.button_add_100);
        button_500 = rootView.findViewById(R.id.button_add_500);
        et_amount = rootView.findViewById(R.id.et_add_amount);
        et_withdraw_mobileno = rootView.findViewById(R.id.et_withdraw_mobileno);

        // Each preset button copies its own label into the amount field. The label text must
        // therefore be a plain number, or validate() and later Double.parseDouble calls reject or
        // fail on it.
        button_1000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_amount.setText(button_1000.getText().toString());
            }
        });

        button_100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_amount.setText(button_100.getText().toString());
            }
        });

        button_500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_amount.setText(button_500.getText().toString());
            }
        });

        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submit takes the QR route; nothing is sent unless validate() passes.
                if (validate()) {
                    loadQRDetails();
                }
            }
        });

        rootView.findViewById(R.id.button_pay_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The online route also runs validate() first, which openSubPaisa relies on before
                // it parses the amount.
                if (validate()) {
                    openSubPaisa();
                }
            }
        });

        return rootView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check if the request code matches
        if (requestCode == B2B_PG_REQUEST_CODE) {
            // All three branches below only write to the log, and the wallet is updated solely
            // through loadDeposit.
            Log.e("TAG", "resultCode  " + resultCode);
            Log.e("TAG", "data  " + data);

            // Handle the transaction result based on the response
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Retrieve any required params from the data object
                String transactionId = data.getStringExtra("transactionId");
                String status = data.getStringExtra("status");
                String message = data.getStringExtra("message");

                Log.e("TAG", "Transaction ID: " + transactionId);
                Log.e("TAG", "Status: " + status);
                Log.e("TAG", "Message: " + message);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Transaction was canceled by the user
                Log.e("TAG", "Transaction flow canceled by user.");

                // Log additional details for debugging
                if (data != null) {
                    Log.e(TAG, "Data: " + data.toString());
                    // On cancel, every extra is logged by key so the returned bundle can be
                    // inspected.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        for (String key : extras.keySet()) {
                            Log.e("TAG", "Extra: " + key + " = " + extras.get(key));
                        }
                    }
                }
            } else {
                // Handle the failure scenario
                Log.e("TAG", "Transaction failed. Result code: " + resultCode);
            }

        }
    }
    // Subpaisa
    private void openSubPaisa() {

        Log.e(TAG, "mobbb  " + sharedPref.getDob());

        // Builds the gateway request from the entered amount and the signed-in user in
        // Constants.itemUser. The mobile number passed is the value returned by
        // sharedPref.getDob(). parseDouble depends on validate() having rejected empty text first.
        SabPaisaGateway sabPaisaGateway = SabPaisaGateway.Companion.builder()
                .setAmount(Double.parseDouble(et_amount.getText().toString()))
                .setFirstName(Constants.itemUser.getName())
                .setLastName("")
                .setMobileNumber(sharedPref.getDob())
                .setEmailId(Constants.itemUser.getEmail())
                .setClientCode(Constants.KEY_CLIENTCODE)
                .setAesApiIv(Constants.KEY_AUTHIV)
                .setAesApiKey(Constants.KEY_AUTHKEY)
                .setTransUserName(Constants.KEY_USERNAME)
                .setTransUserPassword(Constants.KEY_PASSWORD)
                .setIsProd(false)
                .build();
        // The gateway's server: the JVM system property "sabpaisa.server" (a base URL ending with "/") points it elsewhere.
        String gatewayServer = System.getProperty("sabpaisa.server");
        // With the property unset, each of the three endpoints uses its fixed default host. With a
        // base B set, init uses B followed by "SabPaisa/sabPaisaInit?v=1", and the other two
        // endpoints use B itself. They are set before init below starts the payment flow.
        SabPaisaGateway.Companion.setInitUrlSabpaisa(gatewayServer == null ? "https://securepay.sabpaisa.in/SabPaisa/sabPaisaInit?v=1" : gatewayServer + "SabPaisa/sabPaisaInit?v=1");
        SabPaisaGateway.Companion.setEndPointBaseUrlSabpaisa(gatewayServer == null ? "https://securepay.sabpaisa.in" : gatewayServer);
        SabPaisaGateway.Companion.setTxnEnquiryEndpointSabpaisa(gatewayServer == null ? "https://txnenquiry.sabpaisa.in" : gatewayServer);
        sabPaisaGateway.init(getActivity(), this);

    }

    @Override
    public void onPaymentFail(TransactionResponsesModel transactionResponsesModel) {

        // Failure only shows the gateway's message; no field changes and the server is not
        // contacted.
        Log.e(TAG, "getSabpaisaMessage " + transactionResponsesModel.getSabpaisaMessage());
        Toast.makeText(getActivity(), transactionResponsesModel.getSabpaisaMessage(), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onPaymentSuccess(TransactionResponsesModel transactionResponsesModel) {
        Log.e(TAG, "transactionResponsesModel  " + transactionResponsesModel.getStatus());
        Log.e(TAG, "transactionResponsesModel  " + transactionResponsesModel.getBankTxnId());

        // Only a status of SUCCESS, compared ignoring case, credits the wallet. The client
        // transaction id becomes orderID and the gateway id becomes transactionID, the two values
        // loadDeposit sends.
        if (transactionResponsesModel.getStatus().equalsIgnoreCase("SUCCESS")) {

            orderID = transactionResponsesModel.getClientTxnId();
            transactionID = transactionResponsesModel.getSabpaisaTxnId();
            responseMessage = getString(R.string.transaction_successful);
            loadDeposit();

        } else {
            // Any other status shows the gateway message and leaves orderID and transactionID
            // unchanged.
            responseMessage = transactionResponsesModel.getSabpaisaMessage();
            Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Empty text is caught first, so parseDouble never sees an empty string. Text that is not a
     * number makes parseDouble throw instead of returning false. For example, with a minimum of
     * 100, "50" shows the toast and returns false, while "100" passes.
     */
    private Boolean validate() {
        if (et_amount.getText().toString().equals("")) {
            et_amount.setError(getString(R.string.enter_deposit_amount));
            et_amount.requestFocus();
            return false;
        } else if (Double.parseDouble(et_amount.getText().toString()) < Constants.min_deposit_amount) {
            Toast.makeText(getActivity(), getString(R.string.amount_less_min_deposit), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void loadCheckSum() {
        if (methods.isNetworkAvailable()) {

            Map<String, String> params = new HashMap<>();
            // The order id is the current time in milliseconds. The same id goes into the checksum
            // request, is appended to CALLBACK_URL, is reused by startPaytm and is sent later by
            // loadDeposit.
            orderID = String.valueOf(System.currentTimeMillis());
            params.put("mId", Constants.MID);
            params.put("orderId", orderID);
            params.put("CUST_ID", Constants.itemUser.getId());
            params.put("INDUSTRY_TYPE_ID", INDUSTRY_TYPE_ID);
            params.put("TXN_AMOUNT", et_amount.getText().toString());
            params.put("CHANNEL_ID", CHANNEL_ID);
            params.put("WEBSITE", WEBSITE);
            params.put("EMAIL", Constants.itemUser.getEmail());
            params.put("CALLBACK_URL", CALLBACK_URL + orderID);

            LoadCheckSum loadCheckSum = new LoadCheckSum(new CheckSumListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, String verifySignature, String check_sum) {
                    progressDialog.dismiss();

                    // Paytm starts only when the request succeeded and verifySignature is "true".
                    // A successful request with any other value just closes the dialog without a
                    // message.
                    if (success.equals("1")) {
                        if (verifySignature.equals("true")) {
                            // Stored so startPaytm can put it in the order as CHECKSUMHASH.
                            checksum = check_sum;
                            startPaytm();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.err_server_no_conn), Toast.LENGTH_SHORT).show();
                    }
                }
            }, params);
            loadCheckSum.execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadQRDetails() {
        if (methods.isNetworkAvailable()) {
            LoadQRDetails loadQRDetails = new LoadQRDetails(new GetQRListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, String qrimage, String upiurl) {
                    progressDialog.dismiss();

                    if (success.equals("1")) {
                        // orderID is not assigned on this path, so it holds the value from an
                        // earlier payment in this fragment, or "" if there was none.
                        startActivity(new Intent(getActivity(), AccountDepositActivity.class)
                                .putExtra("qrpath", qrimage)
                                .putExtra("upiurl", upiurl)
                                .putExtra("orderID", orderID)
                                .putExtra("amount", et_amount.getText().toString()));
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.err_server_no_conn), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            loadQRDetails.execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }


    private void startPaytm() {

        // Uses the SDK's production service; the order below is built from the same constants and
        // orderID that went into the checksum request.
        PaytmPGService Service = PaytmPGService.getProductionService();

        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("CALLBACK_URL", CALLBACK_URL + orderID);
        paramMap.put("CHANNEL_ID", CHANNEL_ID);
        paramMap.put("CHECKSUMHASH", checksum);
        paramMap.put("CUST_ID", Constants.itemUser.getId());
        paramMap.put("INDUSTRY_TYPE_ID", INDUSTRY_TYPE_ID);
        paramMap.put("MID", Constants.MID);
        paramMap.put("ORDER_ID", orderID);
        paramMap.put("TXN_AMOUNT", et_amount.getText().toString());
        paramMap.put("WEBSITE", WEBSITE);
        paramMap.put("EMAIL", Constants.itemUser.getEmail());
        Log.e("TAG", "Request Payment: " + paramMap);

        PaytmOrder Order = new PaytmOrder(paramMap);

        Service.initialize(Order, null);

        // Only onTransactionResponse with STATUS equal to TXN_SUCCESS goes on to loadDeposit.
        // Every other callback either shows a message or does nothing.
        Service.startPaymentTransaction(getActivity(), true, true, new PaytmPaymentTransactionCallback() {
            @Override
            public void someUIErrorOccurred(String inErrorMessage) {
            }

            @Override
            public void onTransactionResponse(Bundle inResponse) {
                responseCode = inResponse.getString("RESPCODE");
                // Calling equals on the literal means a missing STATUS counts as not successful
                // instead of throwing.
                if (!"TXN_SUCCESS".equals(inResponse.get("STATUS"))) {
                    transactionID = inResponse.getString("TXNID");
                    responseMessage = inResponse.getString("RESPMSG"); //TXN has been Failed or Pending
                    Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_SHORT).show();
                } else {
                    //Transaction TXN Successful
                    transactionID = inResponse.getString("TXNID");
                    responseMessage = getString(R.string.transaction_successful);
                    loadDeposit();
                }
            }

            @Override
            public void networkNotAvailable() {
                Toast.makeText(getActivity(), getString(R.string.err_server_no_conn), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onErrorProceed(String s) {
            }

            @Override
            public void clientAuthenticationFailed(String inErrorMessage) {
                responseMessage = inErrorMessage;
                Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
                // The numeric error code is kept as text in responseCode alongside the message.
                responseCode = String.valueOf(iniErrorCode);
                responseMessage = inErrorMessage;
                Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBackPressedCancelTransaction() {
                responseMessage = getString(R.string.cancelled_trans);
                Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                responseMessage = inErrorMessage;
                Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadDeposit() {
        if (methods.isNetworkAvailable()) {
            Map<String, String> params = new HashMap<>();
            // The credit is identified by the user id, the amount currently in et_amount, and the
            // order and transaction ids left by the payment callback. The amount is read again
            // here, so editing the field during payment changes what is sent.
            params.put("uid", Constants.itemUser.getId());
            params.put("orderAmt", et_amount.getText().toString());
            params.put("orderId", orderID);
            params.put("tnxId", transactionID);

            LoadAddMoney loadAddMoney = new LoadAddMoney(new AddMoneyListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, String registerSuccess, String message, String walletAmt) {
                    progressDialog.dismiss();
                    if (getActivity() == null) return; // left the screen while the request ran

                    if (success.equals("1")) {
                        if (registerSuccess.equals("true")) {
                            // walletAmt is parsed as a float and then cut to an int, so "250.75"
                            // stores 250. The header update casts the host to MainActivity, so
                            // this fragment must be shown inside it.
                            sharedPref.setWalletAmount((int) Float.parseFloat(walletAmt));
                            Constants.itemUser.setWalletAmount((int) Float.parseFloat(walletAmt));
                            ((MainActivity) getActivity()).tv_wallet.setText("₹ " + Constants.itemUser.getWalletAmount());
                            openDialogAddMoney();
                        }
                        // The server message is shown whether or not registerSuccess was "true";
                        // only the "true" case updates the balance and opens the dialog.
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        // "0" from the task means the request or parsing failed, shown as a
                        // generic server error.
                        Toast.makeText(getActivity(), getString(R.string.err_server_no_conn), Toast.LENGTH_SHORT).show();
                    }
                }

            }, params);
            loadAddMoney.execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    private void openDialogAddMoney() {
        final Dialog dialog_request = new Dialog(getActivity());
        dialog_request.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_request.setContentView(R.layout.layout_dialog);
        // The window is stretched to full width with a transparent background, so only the custom
        // layout is visible.
        dialog_request.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog_request.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        RelativeLayout rv_dialog = dialog_request.findViewById(R.id.rv_dialog);
        TextView tv_1 = dialog_request.findViewById(R.id.tv_dialog_1);
        TextView tv_2 = dialog_request.findViewById(R.id.tv_dialog_2);

        // Width matches the parent, and the height is set to methods.getScreenWidth().
        rv_dialog.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, methods.getScreenWidth()));
        tv_1.setText("Money Added Successfully");
        tv_2.setText("Enjoy, Spin and Earn Money");

        dialog_request.show();
    }

}
