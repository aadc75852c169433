/*
 * Collects a withdrawal request for one of three payout methods (bank, UPI or Paytm), checks it
 * against the user's win balance and a minimum amount, and sends it through LoadWithdraw. Choosing
 * a method, from its radio button or its container, sets the shared `type` field, highlights that
 * container, shows only that method's inputs and unchecks the other radios. The submit button runs
 * validate and, only if it passes, loadWidthdraw. loadWidthdraw builds the request map and hands
 * LoadWithdraw a SuccessListener that shows the progress dialog and reports the result in a toast.
 */
package com.app.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.app.asyncTask.LoadWithdraw;
import com.app.interfaces.SuccessListener;
import com.app.utils.Constants;
import com.app.utils.Methods;
import com.play.spinnwin.R;

import java.util.HashMap;
import java.util.Map;

public class FragmentWithdraw extends Fragment {

    /**
     * Helper built in onCreateView; here it is used only for the network check before a request is
     * sent.
     */
    Methods methods;
    /**
     * Non-cancelable loading dialog, shown in the request's onStart and dismissed in its onEnd.
     */
    ProgressDialog progressDialog;

    /**
     * Clickable containers for the three methods; a click on one has the same effect as a click on
     * its radio button.
     */
    ConstraintLayout cl_bank , cl_upi , cl_paytm;
    AppCompatRadioButton rb_bank , rb_upi , rb_paytm;
    AppCompatButton button_submit;

    EditText et_ac_name , et_ac_no , et_ifsc , et_mobile_upi , et_mobile_no ,  et_amount;

    /**
     * Sent as "rqType"; it stays empty until one of the three select methods sets it to "Paytm",
     * "UPI" or "Bank".
     */
    String type = "";

    public FragmentWithdraw() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View root = inflater.inflate(R.layout.fragment_withdraw, container, false);

        methods = new Methods(getActivity());

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);

        cl_bank = root.findViewById(R.id.cil_bank);
        cl_upi = root.findViewById(R.id.cil_upi);
        cl_paytm = root.findViewById(R.id.cil_paytm);
        button_submit = root.findViewById(R.id.button_withdraw_submit);

        rb_paytm = root.findViewById(R.id.rb_withdraw_paytm);
        rb_upi = root.findViewById(R.id.rb_withdraw_upi);
        rb_bank = root.findViewById(R.id.rb_withdraw_bank);

        et_ac_name = root.findViewById(R.id.et_withdraw_ac_name);
        et_ac_no = root.findViewById(R.id.et_withdraw_ac_no);
        et_ifsc = root.findViewById(R.id.et_withdraw_ifsc);
        et_mobile_upi = root.findViewById(R.id.et_withdraw_upi);
        et_mobile_no = root.findViewById(R.id.et_withdraw_mobileno);
        et_amount = root.findViewById(R.id.et_withdraw_amount);

        // Radio buttons and containers route to the same three select methods, so a click anywhere
        // on a method's row selects that method.
        rb_paytm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPaytm();
            }
        });

        rb_upi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectUPI();
            }
        });

        rb_bank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBank();
            }
        });

        cl_paytm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPaytm();
            }
        });

        cl_upi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectUPI();
            }
        });

        cl_bank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBank();
            }
        });

        // The request goes out only when validate returns true; otherwise validate has already
        // shown the error.
        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (validate()){
                    loadWidthdraw();
                }
            }
        });

       return root;
    }

    /**
     * Runs the checks in order and stops at the first failure, so only one error shows at a time.
     * Bank fields are trimmed before the empty check, but the UPI and Paytm fields are not. For
     * example, with a win amount of 40, an entry of 50 fails as insufficient money. An entry of 5
     * against a minimum of 10 fails as below the minimum.
     */
    private Boolean validate(){

        Boolean result = true;

        // No payout method has been chosen yet.
        if (!rb_bank.isChecked() && !rb_upi.isChecked() && !rb_paytm.isChecked()){
            Toast.makeText(getActivity(), getString(R.string.select_payment_method), Toast.LENGTH_SHORT).show();
            result = false;
        } else if (rb_bank.isChecked() && et_ac_name.getText().toString().trim().isEmpty()){
            et_ac_name.setError(getString(R.string.enter_name));
            et_ac_name.requestFocus();
            result = false;
        } else if (rb_bank.isChecked() && et_ac_no.getText().toString().trim().isEmpty()){
            et_ac_no.setError(getString(R.string.enter_ac_no));
            et_ac_no.requestFocus();
            result = false;
        } else if (rb_bank.isChecked() && et_ifsc.getText().toString().trim().isEmpty()){
            et_ifsc.setError(getString(R.string.enter_ifsc));
            et_ifsc.requestFocus();
            result = false;
        } else if (rb_upi.isChecked() && et_mobile_upi.getText().toString().isEmpty()){
            et_mobile_upi.setError(getString(R.string.enter_mobile_upi));
            et_mobile_upi.requestFocus();
            result = false;
        } else if (rb_paytm.isChecked() && et_mobile_no.getText().toString().isEmpty()){
            et_mobile_no.setError(getString(R.string.enter_mobile_no));
            et_mobile_no.requestFocus();
            result = false;
        } else if (et_amount.getText().toString().equals("")){
            et_amount.setError(getString(R.string.enter_withdraw_amount));
            et_amount.requestFocus();
            result = false;
        } else if (Double.parseDouble(et_amount.getText().toString()) > Constants.itemUser.getWinAmount()){
            Toast.makeText(getActivity(), getString(R.string.insufficient_money), Toast.LENGTH_SHORT).show();
            result = false;
        } else if (Double.parseDouble(et_amount.getText().toString()) < Constants.min_withdraw_amount){
            Toast.makeText(getActivity(), getString(R.string.amount_less_min_withdraw), Toast.LENGTH_SHORT).show();
            result = false;
        }

        return result;
    }

    /**
     * Sends the request only when the network is available; otherwise it only shows a toast.
     */
    private void loadWidthdraw(){

        if (methods.isNetworkAvailable()){

            // Inputs the chosen method does not use keep "NA", so every request key is sent with a
            // value.
            String ac_name = "NA", ac_no = "NA", ifsc = "NA", mobil_upi = "NA";

            String withdrawAmount = et_amount.getText().toString();

            if (rb_bank.isChecked()){
                ac_name = et_ac_name.getText().toString();
                ac_no = et_ac_no.getText().toString();
                ifsc = et_ifsc.getText().toString();
            } else if (rb_upi.isChecked()){
                mobil_upi = et_mobile_upi.getText().toString();
            } else {
                mobil_upi = et_mobile_no.getText().toString();
            }

            // Request parameters: user id, method type, bank details, mobile or UPI, amount and
            // the stored IMEI number.
            Map<String, String> params = new HashMap<>();
            params.put("userid" , Constants.itemUser.getId());
            params.put("rqType" , type);
            params.put("accName" , ac_name);
            params.put("accNo" , ac_no);
            params.put("ifsc" , ifsc);
            params.put("mobileUPI" , mobil_upi);
            params.put("widAmt" , withdrawAmount);
            params.put("imeiNo" , Constants.IMEINumber);

            LoadWithdraw loadWithdraw = new LoadWithdraw(new SuccessListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, String registerSuccess, String message) {
                    progressDialog.dismiss();
                    if (getActivity() == null) return; // left the screen while the request ran
                    // "1" means the server answered; the server's message is then toasted whether
                    // or not the request was accepted. Any other value gets the generic
                    // server-connection error.
                    if (success.equals("1")){
                        // Only an accepted request ("true") clears the account and UPI inputs.
                        if (registerSuccess.equals("true")){
                            et_ac_name.setText("");
                            et_ac_no.setText("");
                            et_ifsc.setText("");
                            et_mobile_upi.setText("");
                        }
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.err_server_no_conn), Toast.LENGTH_SHORT).show();
                    }
                }
            } , params);
            // Starts the request; onStart and onEnd above run as LoadWithdraw calls them.
            loadWithdraw.execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks Paytm as the method: its container gets the highlighted background and the other two
     * the light-red one. Only the mobile-number input stays visible, and the other radios are
     * unchecked, so only one method is checked at a time.
     */
    private void selectPaytm(){
        type = "Paytm";
        cl_paytm.setBackgroundResource(R.drawable.bg_editext_corners);
        cl_upi.setBackgroundResource(R.drawable.bg_red_light_corners);
        cl_bank.setBackgroundResource(R.drawable.bg_red_light_corners);

        et_mobile_no.setVisibility(View.VISIBLE);
        rb_paytm.setChecked(true);

        et_ac_name.setVisibility(View.GONE);
        et_ac_no.setVisibility(View.GONE);
        et_ifsc.setVisibility(View.GONE);
        et_mobile_upi.setVisibility(View.GONE);
        rb_bank.setChecked(false);
        rb_upi.setChecked(false);
    }

    /**
     * Same pattern as selectPaytm for UPI; only the UPI input is shown.
     */
    private void selectUPI(){
        type = "UPI";
        cl_upi.setBackgroundResource(R.drawable.bg_editext_corners);
        cl_paytm.setBackgroundResource(R.drawable.bg_red_light_corners);
        cl_bank.setBackgroundResource(R.drawable.bg_red_light_corners);

        et_mobile_upi.setVisibility(View.VISIBLE);
        rb_upi.setChecked(true);

        et_ac_name.setVisibility(View.GONE);
        et_ac_no.setVisibility(View.GONE);
        et_ifsc.setVisibility(View.GONE);
        et_mobile_no.setVisibility(View.GONE);
        rb_paytm.setChecked(false);
        rb_bank.setChecked(false);
    }

    /**
     * Same pattern for bank; the account name, account number and IFSC inputs are shown together.
     */
    private void selectBank(){
        type = "Bank";
        cl_bank.setBackgroundResource(R.drawable.bg_editext_corners);
        cl_upi.setBackgroundResource(R.drawable.bg_red_light_corners);
        cl_paytm.setBackgroundResource(R.drawable.bg_red_light_corners);

        et_ac_name.setVisibility(View.VISIBLE);
        et_ac_no.setVisibility(View.VISIBLE);
        et_ifsc.setVisibility(View.VISIBLE);
        rb_bank.setChecked(true);

        et_mobile_upi.setVisibility(View.GONE);
        et_mobile_no.setVisibility(View.GONE);
        rb_paytm.setChecked(false);
        rb_upi.setChecked(false);
    }


}
