/*
 * Password-reset screen. The submit button runs attemptLogin, which checks the email field
 * locally. Only an address that passes reaches loadForgotPassword, which posts it with the device
 * id from Constants.IMEINumber. The server's reply then shows either a success dialog with its
 * message or a toast.
 */
package com.app.spinandwin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.asyncTask.LoadForgotPassword;
import com.app.interfaces.SuccessListener;
import com.app.utils.Constants;
import com.app.utils.Methods;

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordActivity extends AppCompatActivity {

    private Button button_submit;
    private EditText editText_email;

    private Methods methods;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassword);

        methods = new Methods(this);
        methods.setStatusColor(getWindow());

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);

        editText_email = findViewById(R.id.et_forgot_email);

        button_submit = findViewById(R.id.button_forgot_submit);
        // Bold is applied in code on top of whatever typeface the button already has.
        button_submit.setTypeface(button_submit.getTypeface(), Typeface.BOLD);
        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    /**
     * Validates only the email field. On a failure the error shows on the field, focus moves
     * there, and nothing is sent.
     */
    private void attemptLogin() {
        // Reset errors.
        editText_email.setError(null);

        String messageEmail = editText_email.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // The empty check runs first, so a blank field gets the cannot-be-empty message rather
        // than the invalid-email one.
        if (TextUtils.isEmpty(messageEmail)) {
            editText_email.setError(getString(R.string.cannot_empty));
            focusView = editText_email;
            cancel = true;
        } else if (!isEmailValid(messageEmail)) {
            editText_email.setError(getString(R.string.error_invalid_email));
            focusView = editText_email;
            cancel = true;
        }

        if (cancel) {
            // focusView is non-null here because every branch that sets cancel also sets it.
            focusView.requestFocus();
        } else {
            loadForgotPassword();
        }
    }

    private void loadForgotPassword() {

        if (methods.isNetworkAvailable()) {

            Map<String, String> params = new HashMap<>();
            params.put("email", editText_email.getText().toString());
            // This is the ANDROID_ID value that SplashActivity stores in Constants.IMEINumber at
            // startup.
            params.put("imeiNo", Constants.IMEINumber);

            LoadForgotPassword loadForgotPassword = new LoadForgotPassword(new SuccessListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, String registerSuccess, String message) {
                    progressDialog.dismiss();
                    // "1" means the server answered. registerSuccess "true" selects the dialog,
                    // and any other value shows the server message as a toast.
                    if (success.equals("1")) {
                        if (registerSuccess.equals("true")) {
                            showCustomDialog(message);
                        } else
                            Toast.makeText(ForgotPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(ForgotPasswordActivity.this, getString(R.string.err_server_no_conn), Toast.LENGTH_SHORT).show();
                }
            }, params);
            loadForgotPassword.execute();

        } else {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    private void showCustomDialog(String message) {
        // Nothing here sets it non-cancelable, so back or an outside tap closes it and the screen
        // stays open.
        Dialog dialog_request = new Dialog(this);
        dialog_request.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_request.setContentView(R.layout.layout_dialog);
        dialog_request.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog_request.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        RelativeLayout rv_dialog = dialog_request.findViewById(R.id.rv_dialog);
        TextView tv_1 = dialog_request.findViewById(R.id.tv_dialog_1);
        TextView tv_2 = dialog_request.findViewById(R.id.tv_dialog_2);

        // The body is full width and as tall as the screen is wide, matching the other dialogs
        // built on these layouts.
        rv_dialog.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, methods.getScreenWidth()));
        tv_1.setText("Success");
        tv_2.setText(message);
        dialog_request.show();
    }

    /**
     * A loose shape check only: "a@b" passes, "name@mail com" fails on the space, and
     * "namemail.com" fails for lacking an @.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@") && !email.contains(" ");
    }
}
