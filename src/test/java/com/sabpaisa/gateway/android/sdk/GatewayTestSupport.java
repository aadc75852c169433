package com.sabpaisa.gateway.android.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.utils.Constants;
import com.sabpaisa.gateway.android.sdk.activity.CheckoutPaymentInformationActivity;
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity;
import com.sabpaisa.gateway.android.sdk.interfaces.IPaymentSuccessCallBack;
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel;
import com.sabpaisa.stub.GatewayServer;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared by the gateway's tests: the payment stand-in, the checkout opened as the app opens it, waits, the browser's part. */
public class GatewayTestSupport {

    /**
     * Filled by the callback given to init and cleared at each checkout(), so they hold only the
     * latest payment's results. They are static and shared by every test in the JVM.
     */
    public static final List<TransactionResponsesModel> succeeded = new ArrayList<>(), failed = new ArrayList<>();
    /**
     * Set only by payMode, so returnResult needs a payMode call first. The result is matched to
     * this request intent.
     */
    private static Intent modeIntent;
    /** The last checkout opened, to pause and resume it as a device does when another app comes and goes. */
    public static ActivityController<CheckoutPaymentInformationActivity> checkoutController;

    /** One payment stand-in per JVM, named by the setting that "Pay online" reads. */
    public static String base() throws IOException {
        // Started only while the property is unset, so every later call reuses one server and one
        // base URL.
        if (System.getProperty("sabpaisa.server") == null) System.setProperty("sabpaisa.server", new GatewayServer().start(0));
        return System.getProperty("sabpaisa.server");
    }

    /** Sets the gateway's three URLs to the stand-in, as a caller does before init. */
    public static void pointAtStandIn() throws IOException {
        // Paths are appended to base() with no separator, so it has to end with one.
        SabPaisaGateway.Companion.setInitUrlSabpaisa(base() + "SabPaisa/sabPaisaInit?v=1");
        SabPaisaGateway.Companion.setEndPointBaseUrlSabpaisa(base());
        SabPaisaGateway.Companion.setTxnEnquiryEndpointSabpaisa(base());
    }

    /** Starts a payment of 500 with the app's merchant values, as FragmentAddMoney does, and opens its checkout. */
    public static CheckoutPaymentInformationActivity checkout(String mobile) throws IOException {
        return checkout(mobile, 500);
    }

    public static CheckoutPaymentInformationActivity checkout(String mobile, double amount) throws IOException {
        return checkout(mobile, "ravi@test.in", amount);
    }

    public static CheckoutPaymentInformationActivity checkout(String mobile, String email, double amount) throws IOException {
        // Cleared before init, so results from an earlier payment cannot satisfy a wait on this
        // one.
        succeeded.clear();
        failed.clear();
        // A bare Activity hosts init. The checkout that init starts is read back from the host's
        // shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        pointAtStandIn();
        SabPaisaGateway.Companion.builder().setAmount(amount).setFirstName("Ravi").setLastName("Kumar").setMobileNumber(mobile)
                .setEmailId(email).setClientCode(Constants.KEY_CLIENTCODE).setAesApiIv(Constants.KEY_AUTHIV)
                .setAesApiKey(Constants.KEY_AUTHKEY).setTransUserName(Constants.KEY_USERNAME)
                .setTransUserPassword(Constants.KEY_PASSWORD).setIsProd(false).build()
                .init(host, new IPaymentSuccessCallBack<TransactionResponsesModel>() {
                    @Override
                    public void onPaymentSuccess(TransactionResponsesModel response) {
                        succeeded.add(response);
                    }

                    @Override
                    public void onPaymentFail(TransactionResponsesModel response) {
                        failed.add(response);
                    }
                });
        // Robolectric records the started intent without launching it.
        return open(shadowOf(host).getNextStartedActivity());
    }

    /** Creates the checkout that init started and waits for the payer's details. */
    public static CheckoutPaymentInformationActivity open(Intent started) {
        Robolectric.setupContentProvider(PicassoProvider.class); // the manifest's provider, which Robolectric does not start
        checkoutController = Robolectric.buildActivity(CheckoutPaymentInformationActivity.class, started).setup();
        CheckoutPaymentInformationActivity checkout = checkoutController.get();
        // The continue button appears only once the checkout's first screen is in.
        waitUntil(() -> checkout.findViewById(R.id.continue_button) != null);
        return checkout;
    }

    /** Continues to the pay modes, taps a row and opens the pay mode's page it starts. */
    public static FinalCheckOutPageActivity payMode(CheckoutPaymentInformationActivity checkout, int rowId) {
        // Continue is clicked only if the rows are not shown yet, so a checkout already past the
        // details can be passed in.
        if (checkout.findViewById(rowId) == null) {
            checkout.findViewById(R.id.continue_button).performClick();
            waitUntil(() -> checkout.findViewById(rowId) != null);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); // clicks closer than a second are dropped
        checkout.findViewById(rowId).performClick();
        // Pay modes are started for a result. Their intent is kept for returnResult.
        ShadowActivity.IntentForResult next = shadowOf(checkout).getNextStartedActivityForResult();
        modeIntent = next.intent;
        FinalCheckOutPageActivity page = Robolectric.buildActivity(FinalCheckOutPageActivity.class, next.intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return page;
    }

    /** Hands a finished pay-mode page's result back to the checkout, as the system does. */
    public static void returnResult(CheckoutPaymentInformationActivity checkout, FinalCheckOutPageActivity page) {
        // Only a page that finished has a result to hand back.
        assertTrue(page.isFinishing());
        shadowOf(checkout).receiveResult(modeIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    /** The bank page as loaded in the pay mode's WebView (under Robolectric it loads nothing). */
    public static String bankUrl(FinalCheckOutPageActivity page) {
        WebView web = page.findViewById(R.id.bank_page_webview);
        waitUntil(() -> web.getVisibility() == View.VISIBLE);
        // Under Robolectric this is the URL the page asked for, not one a browser reached.
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Plays the browser: fetches the bank page, follows it and hands the URL reached to the page's WebViewClient. */
    public static void followBankPage(FinalCheckOutPageActivity page) throws IOException {
        WebView web = page.findViewById(R.id.bank_page_webview);
        // The bank page forwards with a refresh whose url= runs to the closing quote. Its HTML
        // writes & as &amp;, which is undone before handing the URL on.
        Matcher refresh = Pattern.compile("url=([^\"]+)\"").matcher(fetch(bankUrl(page)));
        assertTrue(refresh.find());
        // Called by hand because the WebView never loads. The page's client sees the forwarded URL
        // as if the browser had reached it.
        shadowOf(web).getWebViewClient().onPageFinished(web, refresh.group(1).replace("&amp;", "&"));
        shadowOf(getMainLooper()).idle();
    }

    public static String fetch(String url) throws IOException {
        // Reads the whole body as UTF-8. An HTTP error status surfaces as an IOException.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Lays the list out and gives the item view at position. */
    public static View item(RecyclerView list, int position) {
        // An unmeasured RecyclerView lays out no rows. At 1080×4000 the positions asked for get
        // view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // findViewHolderForAdapterPosition gives null for a row not laid out, so a position beyond
        // the laid-out rows throws here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void clickItem(RecyclerView list, int position) {
        item(list, position).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper (moving the clock on) while background work finishes, until done holds. */
    public static void waitUntil(BooleanSupplier done) {
        // At most 300 rounds: 300 × 50 ms = 15 s of looper time, and at least 3 s of wall-clock
        // time from the sleeps.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // idleFor runs only the main looper. The sleep gives background threads real time
                // to answer.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checked once more after the loop, so a condition met in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
