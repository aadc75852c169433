// A stand-in for the Paytm payment SDK (com.paytm.pgsdk), which no registry here serves: written from its
// caller (FragmentAddMoney). No money moves: a transaction answers unpaid (STATUS TXN_FAILURE) unless a
// test's own call to setPaid(true) marks the next ones paid. The answer comes on the main thread.
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class PaytmPGService {

    private static boolean paid = false;
    private PaytmOrder order;

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public void initialize(PaytmOrder order, Object certificate) {
        this.order = order;
    }

    public void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllCheckSumResponseParametersToPGServer,
                                        final PaytmPaymentTransactionCallback callback) {
        final Bundle response = new Bundle();
        response.putString("ORDERID", order.params.get("ORDER_ID"));
        response.putString("TXNAMOUNT", order.params.get("TXN_AMOUNT"));
        response.putString("TXNID", "TXN" + System.currentTimeMillis());
        response.putString("STATUS", paid ? "TXN_SUCCESS" : "TXN_FAILURE");
        response.putString("RESPCODE", paid ? "01" : "227");
        response.putString("RESPMSG", paid ? "Txn Success" : "Payment not completed");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onTransactionResponse(response);
            }
        });
    }
}
