/*
 * Checks how the gateway's dialog fragments behave on a pay-mode page. One test shows eight
 * dialogs at once and recreates the activity as a rotation does. It expects only the net banking
 * redirect to return, with the same title and amount. The other opens the redirect for an amount
 * no fee slab covers and checks that its progress bar stops once the dialog is dismissed.
 */
package com.sabpaisa.gateway.android.sdk;

import static android.os.Looper.getMainLooper;
import static com.sabpaisa.gateway.android.sdk.GatewayTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.callback.SelectionCallback;

import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity;
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping;
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel;

import dialog.CancelDialogFragment;
import dialog.CardTypeDialogFragment;
import dialog.ExternalWebViewDialogFragment;
import dialog.InfoDialogFragment;
import dialog.NetBankingRedirectDialogFragment;
import dialog.PaymentErrorDialogFragment;
import dialog.PaymentSuccessDialogFragment;
import dialog.QrScanDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The gateway's dialogs on a pay mode's page: a rotation while they show, and the net banking redirect. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {

    /**
     * A callback that ignores every event, for dialogs whose answers these tests never read.
     */
    private static final SelectionCallback NOTHING = new SelectionCallback() {
        @Override
        public void onConfirm() {
        }

        @Override
        public void onSelected() {
        }

        @Override
        public void onCancelled() {
        }
    };

    private static PaymentDetailsModel details(FinalCheckOutPageActivity page) {
        // Pay-mode pages carry the payment details as a parcelable extra; the redirect dialog is
        // built from the same object.
        return page.getIntent().getParcelableExtra(FinalCheckOutPageActivity.EXTRA_PAYMENT_DETAILS);
    }

    private static ActiveMapping netBanking(PaymentDetailsModel details) {
        // Picks the first mapping whose paymode id is 3; get throws if the details hold none.
        return details.getActiveMapping().stream().filter(m -> m.getPaymode().getPaymodeId() == 3).findFirst().get();
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void rotationWhileADialogShows() throws Exception {
        // Built through its own controller so the page can be recreated later, from the intent
        // that tapping the net banking row starts.
        ActivityController<FinalCheckOutPageActivity> controller = Robolectric.buildActivity(FinalCheckOutPageActivity.class,
                payMode(checkout("9876543210"), R.id.others1_payment_type).getIntent()).setup();
        PaymentDetailsModel details = details(controller.get());
        FragmentManager manager = controller.get().getSupportFragmentManager();
        CancelDialogFragment.newInstance(NOTHING).show(manager, "cancel");
        InfoDialogFragment.newInstance(NOTHING, "Error", "Please try again.", true).show(manager, "info");
        PaymentSuccessDialogFragment.newInstance(null, NOTHING).show(manager, "payment_success");
        PaymentErrorDialogFragment.newInstance(NOTHING).show(manager, "payment_error");
        CardTypeDialogFragment.newInstance("6011000990139424", response -> { }).show(manager, "card_type");
        QrScanDialogFragment.newInstance("", 5, 0, NOTHING).show(manager, "qr");
        ExternalWebViewDialogFragment.newInstance("about:blank", NOTHING).show(manager, "web");
        NetBankingRedirectDialogFragment.newInstance(details, netBanking(details)).show(manager, "netbanking_redirect");
        // Lets every show commit first, so each dialog is in the fragment manager when the
        // activity's state is saved.
        shadowOf(getMainLooper()).idle();
        // recreate destroys and rebuilds the activity, restoring fragments from saved state as a
        // rotation does.
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        FragmentManager restored = controller.get().getSupportFragmentManager();
        // A dialog that answers to its caller closes, as the caller is gone; the redirect shows the same again.
        for (String tag : new String[] {"cancel", "info", "payment_success", "payment_error", "card_type", "qr", "web"})
            assertNull(tag, restored.findFragmentByTag(tag));
        DialogFragment redirect = (DialogFragment) restored.findFragmentByTag("netbanking_redirect");
        assertEquals(details.getClientName(), text(redirect, R.id.title_text));
        // 505.90 is the 500 payment plus the net banking fee and GST, the same total the Pay
        // button shows on that page.
        assertEquals("505.90", text(redirect, R.id.pay_amount));
    }

    @Test
    public void netBankingRedirectWithoutAFeeSlabThenClosed() throws Exception {
        // 150000 lies outside every net banking fee slab the server returns.
        FinalCheckOutPageActivity page = payMode(checkout("9876543210", 150000), R.id.others1_payment_type);
        PaymentDetailsModel details = details(page);
        DialogFragment redirect = NetBankingRedirectDialogFragment.newInstance(details, netBanking(details));
        redirect.show(page.getSupportFragmentManager(), "netbanking_redirect");
        shadowOf(getMainLooper()).idle();
        assertEquals("150000.00", text(redirect, R.id.pay_amount)); // no slab covers 150000: no fee
        // The bar itself is kept so it can still be read after the dialog is gone.
        ProgressBar progress = redirect.requireView().findViewById(R.id.progress_bar2);
        redirect.dismiss();
        shadowOf(getMainLooper()).idle();
        // Two reads 500 ms apart in real time; equal values show nothing advances the bar after
        // the dismiss.
        Thread.sleep(500);
        int closedAt = progress.getProgress();
        Thread.sleep(500);
        assertEquals("the bar stops with the dialog", closedAt, progress.getProgress());
    }
}
