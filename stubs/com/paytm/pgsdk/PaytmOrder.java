/*
 * Stand-in for the Paytm payment SDK (a payment service that is not served here): no money moves,
 * and every transaction comes back unpaid, as a failed transaction response. Only the members that
 * the app calls.
 */
package com.paytm.pgsdk;

import java.util.HashMap;
import java.util.Map;

public class PaytmOrder {

    final Map<String, String> params;

    public PaytmOrder(Map<String, String> params) {
        this.params = new HashMap<>(params);
    }
}
