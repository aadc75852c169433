/*
 * Signs a user in with email and password. attemptLogin checks the fields locally, and only when
 * both pass does loadLogin send them, together with Constants.IMEINumber, through LoadLogin. A
 * successful reply fills Constants.itemUser, stores the login in SharedPref with auto-login on,
 * and replaces this screen with MainActivity. Any other reply only shows a toast.
 */
package com.app.spinandwin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.asyncTask.LoadLogin;
import com.app.interfaces.LoginListener;
import com.app.items.ItemUser;
import com.app.utils.Constants;
import com.app.utils.Methods;
import com.app.utils.SharedPref;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {

    private Button button_login;
    private EditText editText_email, editText_password;
    private TextView textView_forgot, textView_signUp;

    private SharedPref sharedPref;
    private Methods methods;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        sharedPref = new SharedPref(this);
        methods = new Methods(this);
        methods.setStatusColor(getWindow());

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // The dialog is not cancelable, so back cannot dismiss it while the request runs; onEnd is
        // what closes it.
        progressDialog.setCancelable(false);

        editText_email = findViewById(R.id.et_login_email);
        editText_password = findViewById(R.id.et_login_password);
        textView_forgot = findViewById(R.id.tv_login_forgot);
        textView_signUp = findViewById(R.id.tv_login_sign_up);

        button_login = findViewById(R.id.button_login);
        button_login.setTypeface(button_login.getTypeface(), Typeface.BOLD);
        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        textView_forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });

        textView_signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
    }

    private void attemptLogin() {
        // Reset errors.
        editText_email.setError(null);
        editText_password.setError(null);

        String email = editText_email.getText().toString();
        String password = editText_password.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Password is checked before email so that focusView ends on the topmost invalid field.
        // For example, an empty password plus an email without "@" marks both fields, and focus
        // lands on email.
        if (TextUtils.isEmpty(password)) {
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

        // focusView is non-null here, since every branch that sets cancel also sets it.
        if (cancel) {
            focusView.requestFocus();
        } else {
            loadLogin(email, password);
        }
    }

    /**
     * Runs only when there is a network. The email and password passed in are captured for onEnd,
     * which builds the user and stores the password.
     */
    private void loadLogin(final String email, final String password) {
        if (methods.isNetworkAvailable()) {

            Map<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("password", password);
            params.put("imeiNo", Constants.IMEINumber);

            LoadLogin loadLogin = new LoadLogin(new LoginListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, String loginSuccess, String message, String user_id, String user_name,
                                  String referral, int winAmount, int walletAmount, String dob) {
                    progressDialog.dismiss();
                    // "1" means LoadLogin read a reply, and loginSuccess "true" is the server's
                    // approval. A refusal keeps the user on this screen and shows the server's
                    // message.
                    if (success.equals("1")) {
                        if (loginSuccess.equals("true")) {
                            // The locally typed email goes into ItemUser, not one from the reply,
                            // and the plain password is saved with the login details through
                            // SharedPref.
                            Constants.itemUser = new ItemUser(user_id, user_name, email, referral, winAmount,
                                    walletAmount, dob);
                            sharedPref.setLoginDetails(Constants.itemUser, true, password);
                            sharedPref.setIsAutoLogin(true);
                            Constants.isLogged = true;

                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            // finish removes the login screen, so going back from MainActivity
                            // does not return here.
                            finish();
                        }
                        // This toast runs for both outcomes of a read reply, so a successful login
                        // also shows the server message.
                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(LoginActivity.this, getString(R.string.err_server_no_conn), Toast.LENGTH_SHORT).show();
                }
            }, params);
            loadLogin.execute();

        } else {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs an "@" and no space, and nothing else: "a@b" passes, while "ab" and "a b@c" fail.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@") && !email.contains(" ");
    }
}
