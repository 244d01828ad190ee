/*
 * Makes BillingClient behave as a paid store. The nested Flow records the product id when the app
 * calls setSkuDetails on the flow builder, and launchBillingFlow then reports a purchase of that
 * product to the client's own update listener. consumeAsync answers OK with the purchase token it
 * was given. The app must therefore build its flow parameters before launching the flow; otherwise
 * the purchase carries whatever product was recorded last, or null.
 */
package com.ixnetro.cassino;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Tests only: the billing stand-in set to paid. Its purchase flow buys the product that the app put
 * into the flow's parameters, and consuming a purchase succeeds; the rest is the stand-in's.
 */
@Implements(BillingClient.class)
public class PaidBilling {
    /**
     * Static because the builder and the client are separate objects, each with its own
     * replacement; this field is the only link between them and keeps its last value across flows.
     */
    private static String product;

    @RealObject
    private BillingClient client;

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // A random UUID gives each purchase its own order id and token, for example "order-<uuid>"
        // and "token-<uuid>", so consuming one purchase never matches another.
        String id = UUID.randomUUID().toString();
        Purchase purchase = ReflectionHelpers.callConstructor(Purchase.class,
                ClassParameter.from(String.class, "order-" + id),
                ClassParameter.from(String.class, "token-" + id),
                ClassParameter.from(ArrayList.class, new ArrayList<>(Collections.singletonList(product))),
                ClassParameter.from(String.class, "{}"),
                ClassParameter.from(String.class, ""));
        // Reads the listener that the real client holds, by its field name, so the purchase goes
        // where the app registered to receive it.
        PurchasesUpdatedListener listener = ReflectionHelpers.getField(client, "purchasesUpdatedListener");
        // Posted to the main looper, so the purchase update arrives after launchBillingFlow has
        // already returned OK.
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onPurchasesUpdated(ok(), new ArrayList<>(Collections.singletonList(purchase))));
        return ok();
    }

    @Implementation
    protected void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        // Echoes back the token from the consume parameters, as the app expects for the purchase
        // it asked to consume.
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsumeResponse(ok(), params.getPurchaseToken()));
    }

    /**
     * BillingResult is built by reflection with only the OK response code.
     */
    private static BillingResult ok() {
        return ReflectionHelpers.callConstructor(BillingResult.class,
                ClassParameter.from(int.class, BillingClient.BillingResponseCode.OK));
    }

    /** Keeps the product that the app puts into the purchase flow's parameters. */
    @Implements(BillingFlowParams.Builder.class)
    public static class Flow {
        @RealObject
        private BillingFlowParams.Builder builder;

        @Implementation
        protected BillingFlowParams.Builder setSkuDetails(SkuDetails skuDetails) {
            // Only the product id is kept; the builder itself is returned so the app's chained
            // calls continue.
            product = skuDetails.getSku();
            return builder;
        }
    }
}
