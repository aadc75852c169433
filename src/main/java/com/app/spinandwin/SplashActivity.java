/*
 * Startup gate. It stores the device's ANDROID_ID in Constants.IMEINumber, then asks the server
 * for the latest app version. If the versions match, it waits 1.5 seconds and either auto-logs in
 * with the saved email and password or opens LoginActivity; a different version shows an update
 * dialog that can't be dismissed. A successful auto-login builds Constants.itemUser, saves it
 * through SharedPref and opens MainActivity. A rejected login clears the auto-login flag and falls
 * back to LoginActivity.
 */
package com.app.spinandwin;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.asyncTask.LoadLatestVersion;
import com.app.asyncTask.LoadLogin;
import com.app.interfaces.LoginListener;
import com.app.interfaces.SuccessListener;
import com.app.items.ItemUser;
import com.app.utils.Constants;
import com.app.utils.Methods;
import com.app.utils.SharedPref;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends AppCompatActivity {

    SharedPref sharedPref;
    Methods methods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        sharedPref = new SharedPref(this);
        methods = new Methods(this);

        try {
            // This must run before the version check, because loadLogin later sends the value as
            // imeiNo, as does ForgotPasswordActivity. A failure is only logged, and the field
            // keeps its previous value.
            Constants.IMEINumber = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadLatestVersion();
    }

    private void loadLatestVersion() {
        if (methods.isNetworkAvailable()) {

            // The version request sends no parameters.
            Map<String, String> params = new HashMap<>();

            LoadLatestVersion loadLatestVersion = new LoadLatestVersion(new SuccessListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onEnd(String success, String registerSuccess, String latestVersion) {
                    // Any other reply shows a toast and leaves the splash screen up, with no
                    // further navigation.
                    if (success.equals("1")) {
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            String version = pInfo.versionName;

                            Log.e("TAG","latestVersion "+latestVersion);

                            // This is a case-insensitive exact string match. An installed "1.2"
                            // against a latest "1.2" proceeds, while "1.2" against "1.3", or a
                            // local "1.4" against "1.3", shows the update dialog.
                            if (version.equalsIgnoreCase(latestVersion)) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        Log.e("TAG","getIsAutoLogin "+sharedPref.getIsAutoLogin());
                                        Log.e("TAG","getUID "+sharedPref.getUID());

                                        // Auto-login needs both the flag and a non-empty stored
                                        // user id; otherwise the user goes to LoginActivity.
                                        if (sharedPref.getIsAutoLogin() && !sharedPref.getUID().equals("")) {
                                            loadLogin();
                                        } else {
                                            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                }, 1500L);
                            } else {
                                showCustomDialog();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(SplashActivity.this, getString(R.string.err_server_no_conn), Toast.LENGTH_SHORT).show();
                    }
                }
            }, params);
            loadLatestVersion.execute();

        } else {
            // With no network the screen shows a toast and does not advance.
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadLogin() {
        if (methods.isNetworkAvailable()) {

            Map<String, String> params = new HashMap<>();
            // The credentials come from SharedPref, and the same stored password is saved again
            // below on success.
            params.put("email", sharedPref.getEmail());
            params.put("password", sharedPref.getPassword());
            params.put("imeiNo", Constants.IMEINumber);

            LoadLogin loadLogin = new LoadLogin(new LoginListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onEnd(String success, String loginSuccess, String message, String user_id, String user_name,
                                  String referral, int winAmount, int walletAmount,String dob) {
                    if (success.equals("1")) {
                        if (loginSuccess.equals("true")) {

                            Log.e("TAG","dd"+dob);

                            // The email comes from SharedPref rather than the reply, so the user
                            // object matches the credentials just sent.
                            Constants.itemUser = new ItemUser(user_id, user_name, sharedPref.getEmail(), referral, winAmount,
                                    walletAmount,dob);
                            sharedPref.setLoginDetails(Constants.itemUser, true, sharedPref.getPassword());
                            sharedPref.setIsAutoLogin(true);
                            Constants.isLogged = true;

                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // Turning auto-login off means the next start goes straight to
                            // LoginActivity instead of retrying the stored credentials.
                            Constants.isLogged = false;
                            sharedPref.setIsAutoLogin(false);
                            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                            intent.putExtra("from", "");
                            startActivity(intent);
                            finish();
                        }
                        // Shown after either branch, so the server message appears over whichever
                        // screen opens next.
                        Toast.makeText(SplashActivity.this, message, Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(SplashActivity.this, getString(R.string.err_server_no_conn), Toast.LENGTH_SHORT).show();
                }
            }, params);
            loadLogin.execute();

        } else {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Update prompt. setCancelable(false) blocks back and outside taps, so the update button is
     * the only control offered.
     */
    private void showCustomDialog() {

        Dialog dialog_request = new Dialog(this);
        dialog_request.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_request.setContentView(R.layout.layout_dialog);
        dialog_request.setCancelable(false);
        // The window height equals the screen width, as does the inner layout set below.
        dialog_request.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, methods.getScreenWidth());
        dialog_request.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        RelativeLayout rv_dialog = dialog_request.findViewById(R.id.rv_dialog);
        MaterialButton button = dialog_request.findViewById(R.id.button_update);
        TextView tv_1 = dialog_request.findViewById(R.id.tv_dialog_1);
        TextView tv_2 = dialog_request.findViewById(R.id.tv_dialog_2);

        // The second text line is hidden and the update button shown, because layout_dialog is
        // shared with ForgotPasswordActivity's success dialog.
        tv_2.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);

        rv_dialog.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, methods.getScreenWidth()));
        tv_1.setText("Your app version is old, please update to latest");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPackageName();
                try {
                    // Opens the update page in whichever app handles ACTION_VIEW for that URI; the
                    // blocking dialog stays behind it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-update.example/login")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-update.example/login")));
                }
            }
        });
        dialog_request.show();
    }
}
