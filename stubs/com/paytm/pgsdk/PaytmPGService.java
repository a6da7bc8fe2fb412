/*
 * Stand-in for the Paytm payment SDK (a payment service that is not served here): no money moves,
 * and every transaction comes back unpaid, as a failed transaction response. Only the members that
 * the app calls.
 */
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class PaytmPGService {

    private PaytmOrder order;

    public static PaytmPGService getStagingService() {
        return new PaytmPGService();
    }

    public void initialize(PaytmOrder order, Object clientCertificate) {
        this.order = order;
    }

    /** Answers, on the main thread, with a failed transaction for the order's id and amount. */
    public void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParametersToPGServer,
                                        final PaytmPaymentTransactionCallback callback) {
        final Bundle response = new Bundle();
        response.putString("ORDERID", order.params.get("ORDER_ID"));
        response.putString("TXNAMOUNT", order.params.get("TXN_AMOUNT"));
        response.putString("STATUS", "TXN_FAILURE");
        response.putString("TXNID", "");
        response.putString("BANKNAME", "");
        response.putString("RESPCODE", "227");
        response.putString("BANKTXNID", "");
        response.putString("PAYMENTMODE", "");
        response.putString("CURRENCY", "INR");
        response.putString("GATEWAYNAME", "");
        response.putString("RESPMSG", "Payment not made: no payment service here");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                callback.onTransactionResponse(response);
            }
        });
    }
}
