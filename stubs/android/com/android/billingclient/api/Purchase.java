/*
 * Stand-in for the billing service (Google Play Billing), not the real library. It answers unpaid:
 * it connects, gives details for the products asked, owns nothing, and every purchase flow ends
 * with the user-canceled code. All callbacks run on the main thread.
 */
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final ArrayList<String> skus;
    private final String originalJson;
    private final String signature;

    Purchase(String orderId, String purchaseToken, ArrayList<String> skus, String originalJson, String signature) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.skus = skus;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
