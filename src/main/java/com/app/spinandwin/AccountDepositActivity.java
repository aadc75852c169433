/*
 * Screen for topping up the wallet by hand. It shows a QR image and UPI id passed in the launching
 * intent, lets the user copy the id or save the QR, and sends the typed UTR with the amount to the
 * server. The submit button leads to loadDeposit, whose callback writes the new balance to both
 * SharedPref and Constants.itemUser, then opens a dialog that returns to MainActivity. Saving the
 * QR runs on a worker thread and posts its Snackbar back to the UI thread.
 */
package com.app.spinandwin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.app.asyncTask.LoadAddMoneyUtr;
import com.app.interfaces.AddMoneyListener;
import com.app.utils.Constants;
import com.app.utils.Methods;
import com.app.utils.SharedPref;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AccountDepositActivity extends AppCompatActivity {

    Toolbar toolbar;
    ImageView img_qr;
    EditText et_utr;
    TextView tvDownload;
    TextView tvUpi, tvAmount;

    MaterialButton button_submit;
    /**
     * These empty defaults are replaced by the intent extras, which are null when an extra is
     * absent. Every later check uses TextUtils.isEmpty, which treats null and empty alike.
     */
    String qrpath = "";
    String upiurl = "";
    String amount = "";
    SharedPref sharedPref;
    private ProgressDialog progressDialog;
    Methods methods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_deposit);

        methods = new Methods(this);
        sharedPref = new SharedPref(this);

        // Not cancelable, so the user can't dismiss it while a deposit request is running; onEnd
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);

        try {
            qrpath = getIntent().getStringExtra("qrpath");
            upiurl = getIntent().getStringExtra("upiurl");
            amount = getIntent().getStringExtra("amount");
        } catch (Exception e) {
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because the toolbar was just installed as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        img_qr = findViewById(R.id.img_qr);
        tvDownload = findViewById(R.id.tvDownload);
        tvUpi = findViewById(R.id.tvUpi);
        tvAmount = findViewById(R.id.tvAmount);
        et_utr = findViewById(R.id.et_utr);

        button_submit = findViewById(R.id.button_submit);

        // With no QR path the image stays blank and the download link gets no listener, so tapping
        // it does nothing.
        if (!TextUtils.isEmpty(qrpath)) {
            Picasso.get().load(qrpath).into(img_qr);
            tvDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadAndSaveImage(qrpath);
                }
            });
        }

        // The amount is shown only together with the UPI id; with no id, copying is not wired
        // either.
        if (!TextUtils.isEmpty(upiurl)) {
            tvUpi.setText(upiurl);
            tvAmount.setText(getString(R.string.rs) + " " + amount);
            tvUpi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(tvUpi.getText());
                    Toast.makeText(AccountDepositActivity.this, "UPI Id Copied ", Toast.LENGTH_SHORT).show();
                }
            });
        }


        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three values are required. For example, a UPI id and amount from the intent
                // but an empty UTR field shows this toast and sends nothing.
                if (TextUtils.isEmpty(upiurl) || TextUtils.isEmpty(amount) || TextUtils.isEmpty(et_utr.getText().toString())) {
                    Toast.makeText(AccountDepositActivity.this, "Enter valid UTR number", Toast.LENGTH_SHORT).show();

                } else
                    loadDeposit();
            }
        });
    }

    private void loadDeposit() {
        if (methods.isNetworkAvailable()) {

            Map<String, String> params = new HashMap<>();
            // Constants.itemUser must already be set, as SplashActivity's loadLogin does, because
            // its id is read here.
            params.put("uid", Constants.itemUser.getId());
            params.put("orderAmt", amount);
            // The order id is the current time in milliseconds, a fresh value per submission
            // unless two land in the same millisecond.
            params.put("orderId", String.valueOf(System.currentTimeMillis()));
            params.put("tnxId", et_utr.getText().toString());

            LoadAddMoneyUtr loadAddMoney = new LoadAddMoneyUtr(new AddMoneyListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, String registerSuccess, String message, String walletAmt) {
                    progressDialog.dismiss();
                    // A success of "1" means the server answered. registerSuccess then decides
                    // whether the balance is updated, and the server message is toasted either
                    // way.
                    if (success.equals("1")) {
                        if (registerSuccess.equals("true")) {
                            // The balance arrives as text that may carry decimals. Parsing it as a
                            // float and casting truncates it, so "150.75" becomes 150. Updating
                            // both the preference and the live user object keeps other screens on
                            // the same figure.
                            sharedPref.setWalletAmount((int) Float.parseFloat(walletAmt));
                            Constants.itemUser.setWalletAmount((int) Float.parseFloat(walletAmt));
                            openDialogAddMoney();
                        }
                        Toast.makeText(AccountDepositActivity.this, message, Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(AccountDepositActivity.this, getString(R.string.err_server_no_conn), Toast.LENGTH_SHORT).show();
                }
            }, params);
            loadAddMoney.execute();

        } else {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    private void openDialogAddMoney() {
        final Dialog dialog_request = new Dialog(this);
        dialog_request.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_request.setContentView(R.layout.layout_dialog_1);
        dialog_request.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog_request.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        RelativeLayout rv_dialog = dialog_request.findViewById(R.id.rv_dialog);
        TextView tv_1 = dialog_request.findViewById(R.id.tv_dialog_1);
        TextView tv_2 = dialog_request.findViewById(R.id.tv_dialog_2);
        Button button_close = dialog_request.findViewById(R.id.button_close);

        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_request.dismiss();
                // Finishing here keeps back navigation from returning to the deposit form.
                startActivity(new Intent(AccountDepositActivity.this, MainActivity.class));
                finish();
            }
        });

        // The height is set to the screen width, so if getScreenWidth returns 1080 the body is
        // full width and 1080 tall.
        rv_dialog.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, methods.getScreenWidth()));
        tv_1.setText("Your money will be added into your wallet within 60 minutes.");
        tv_2.setText("Enjoy, Spin and Earn Money");

        dialog_request.show();
    }


    /**
     * Network and file work run on a new thread because Android forbids network calls on the main
     * thread. Results reach the views through runOnUiThread.
     */
    private void downloadAndSaveImage(String imageUrl) {
        new Thread(() -> {
            try {
                // Generate a unique file name
                String fileName = "qr_image_" + System.currentTimeMillis() + ".png";
                // The file goes in the app's private files directory under images/, which
                // viewSavedImage's FileProvider must be able to serve. The millisecond timestamp
                // keeps a new download from overwriting an earlier one.
                File file = new File(new File(getFilesDir(), "images"), fileName);

                // Create directory if it doesn't exist
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                // Download the image
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                Bitmap bitmap;
                try (InputStream inputStream = connection.getInputStream()) {
                    // decodeStream returns null for data it can't decode. compress below then
                    // throws, and the catch shows the failure Snackbar.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } finally {
                    connection.disconnect();
                }

                // Save the image
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                }

                runOnUiThread(() -> {
                    Snackbar snackbar = Snackbar.make(tvDownload, "QR Saved Successfully!", Snackbar.LENGTH_LONG)
                            .setAction("View QR", v -> viewSavedImage(file));
                    snackbar.show();
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Snackbar.make(tvDownload, "Failed to save image", Snackbar.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void viewSavedImage(File file) {
        // This wraps the private file in a content URI. The authority, package name plus
        // ".provider", must match a FileProvider declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        // Grants the viewer app read access to the URI; without it the viewer can't open the
        // private file.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and is treated as a back press.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
