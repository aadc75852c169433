/*
 * Creates an account from name, email, password, date of birth and referral code. attemptRegister
 * validates the first four on the device. loadRegister then sends all five through LoadRegister,
 * shows the server message, and closes this screen when registration is accepted.
 */
package com.app.spinandwin;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.asyncTask.LoadRegister;
import com.app.interfaces.SuccessListener;
import com.app.utils.Methods;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends AppCompatActivity {

    private Button button_register;
    private EditText editText_name, editText_email, editText_password, editText_dob, editText_referral;

    private Methods methods;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        methods = new Methods(this);
        methods.setStatusColor(getWindow());

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // Back cannot close the dialog mid-request; onEnd dismisses it.
        progressDialog.setCancelable(false);

        editText_name = findViewById(R.id.et_register_name);
        editText_email = findViewById(R.id.et_register_email);
        editText_password = findViewById(R.id.et_register_password);
        editText_dob = findViewById(R.id.et_register_dob);
        editText_referral = findViewById(R.id.et_register_referral);

        button_register = findViewById(R.id.button_register);
        button_register.setTypeface(button_register.getTypeface(), Typeface.BOLD);
        button_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });
    }

    /**
     * Checks run from the bottom field up, so the field set last as focusView, the topmost invalid
     * one, gets focus. For example, with an empty name and an empty date of birth, both fields
     * show errors and the name field is focused.
     */
    private void attemptRegister() {
        // Reset errors.
        editText_name.setError(null);
        editText_email.setError(null);
        editText_password.setError(null);
        editText_dob.setError(null);

        String email = editText_email.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // The date of birth is only tested for emptiness, not for any format.
        if (TextUtils.isEmpty(editText_dob.getText().toString())) {
            editText_dob.setError(getString(R.string.cannot_empty));
            focusView = editText_dob;
            cancel = true;
        }

        if (TextUtils.isEmpty(editText_password.getText().toString())) {
            editText_password.setError(getString(R.string.cannot_empty));
            focusView = editText_password;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            editText_email.setError(getString(R.string.cannot_empty));
            focusView = editText_email;
            cancel = true;
        } else if (!isEmailValid(email)) {
            editText_email.setError(getString(R.string.error_invalid_email));
            focusView = editText_email;
            cancel = true;
        }

        if (TextUtils.isEmpty(editText_name.getText().toString())) {
            editText_name.setError(getString(R.string.cannot_empty));
            focusView = editText_name;
            cancel = true;
        }

        // Every check that sets cancel also sets focusView, so it is non-null here.
        if (cancel) {
            focusView.requestFocus();
        } else {
            loadRegister();
        }
    }

    /**
     * Field values are read again at send time instead of reused from attemptRegister. The
     * referral code is never validated and is sent even when empty.
     */
    private void loadRegister() {
        if (methods.isNetworkAvailable()) {

            Map<String, String> params = new HashMap<>();
            params.put("fullName", editText_name.getText().toString());
            params.put("email", editText_email.getText().toString());
            params.put("password", editText_password.getText().toString());
            params.put("dob", editText_dob.getText().toString());
            params.put("referalCode", editText_referral.getText().toString());

            LoadRegister loadRegister = new LoadRegister(new SuccessListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, String registerSuccess, String message) {
                    progressDialog.dismiss();
                    // "1" means the reply was read, and the server message is shown either way.
                    // Only registerSuccess "true" closes the screen.
                    if (success.equals("1")) {
                        Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                        if (registerSuccess.equals("true")) {
                            // This flow does not sign the user in: no user is stored, and finish
                            // returns to the screen that opened this one.
                            finish();
                        }
                    } else
                        Toast.makeText(RegisterActivity.this, getString(R.string.err_server_no_conn), Toast.LENGTH_SHORT).show();
                }
            }, params);
            loadRegister.execute();

        } else {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same rule as the login screen: it needs an "@" and no space, so "x@y" passes and "x y@z"
     * fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@") && !email.contains(" ");
    }
}
