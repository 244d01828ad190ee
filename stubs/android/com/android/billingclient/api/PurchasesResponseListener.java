/*
 * Stand-in for the billing service (Google Play Billing), not the real library. It answers unpaid:
 * it connects, gives details for the products asked, owns nothing, and every purchase flow ends
 * with the user-canceled code. All callbacks run on the main thread.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
