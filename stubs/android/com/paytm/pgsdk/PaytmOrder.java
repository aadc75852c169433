// A stand-in for the Paytm payment SDK (com.paytm.pgsdk), which no registry here serves: written from its
// caller (FragmentAddMoney), the order is the map of request parameters.
package com.paytm.pgsdk;

import java.util.HashMap;
import java.util.Map;

public class PaytmOrder {

    final Map<String, String> params;

    public PaytmOrder(Map<String, String> params) {
        this.params = new HashMap<>(params);
    }
}
