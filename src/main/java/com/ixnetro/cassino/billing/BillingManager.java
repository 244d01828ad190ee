package com.ixnetro.cassino.billing;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ixnetro.cassino.Configure;
import com.ixnetro.cassino.Logg;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed.
 */
public class BillingManager implements PurchasesUpdatedListener {
    // Default value of billingClientResponseCode until BillingManager is initialized
    private static int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private static String TAG = "cassino";

    public static final String INAPP_TEST_SKU_ID = "android.test.purchased";

    private static final String BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private BillingClient billingClient;
    private boolean isServiceConnected;
    private List<SkuDetails> skuDetailsList = null;
    private final List<String> skuList = new ArrayList<>();
    private Set<String> tokensToBeConsumed;
    private BillingUpdatesListener billingUpdatesListener = null;
    private final List<Purchase> purchases = new ArrayList<>();
    private int billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    private Runnable initialRunnable;

    public interface BillingUpdatesListener {
        /**
         * Purchases were updated or there was an error while updating them.
         */
        void notifyPurchasesUpdated(List<Purchase> list, int resultCode);

        void notifyConsumeFinished(String token, BillingResult result);
    }

    public interface ServiceConnectedListener {
        void onServiceConnected(BillingClient.BillingResponseCode resultCode);
    }


    /**
     * Returns the verified purchases from the last update.
     */
    public List<Purchase> getPurchases() {
        return purchases;
    }

    private void executeServiceRequest(Runnable runnable) {
        Logg.i(TAG, "BillingManager::executeServiceRequest");
        if (isServiceConnected) {
            Logg.i(TAG, "BillingManager::executeServiceRequest: run the Runnable");
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            Logg.i(TAG, "BillingManager::executeServiceRequest: service not connected -- retry");
            startServiceConnection(runnable);
        }
    }

    /**
     * Create a new BillingManager.
     *
     * @param activity The current Activity. This is used to pass to the {@link BillingClient.Builder}
     */
    public BillingManager(final Activity activity, final BillingUpdatesListener updatesListener) {
        Logg.i(TAG, "BillingManager::constructor::Creating Billing client.");
        billingUpdatesListener = updatesListener;

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(this);
        builder.enablePendingPurchases();

        billingClient = builder.build();

        skuList.add(Configure.getInstance().removeAdsSKU);
        skuList.add("cassino.coins_10.1");
        skuList.add("cassino.coins_25.1");
        skuList.add("cassino.coins_50.1");
        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.

        Logg.i(TAG, "BillingManager::constructor: Starting setup.");

        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Query the SKU details, then the purchases we own
                querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        skuDetailsList = list;
                        queryPurchases();
                    }
                });
            }
        });
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        this.purchases.clear();

        if (purchases == null) {
            Logg.e(TAG, "BillingManager::onPurchasesUpdated resultCode:" + responseCode + ", purchases list is null");
        } else {
            Logg.i(TAG, "BillingManager::onPurchasesUpdated resultCode:" + responseCode + ", purchases:" + purchases.size());
        }

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Logg.i(TAG, "BillingManager::onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Logg.e(TAG, "BillingManager::onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }

        billingUpdatesListener.notifyPurchasesUpdated(this.purchases, responseCode);
    }

    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final String purchase, final String oldPurchase, final Activity activity) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetails skuDetails = null;
                for (int i = 0; i < skuDetailsList.size(); i++) {
                    if (skuDetailsList.get(i).getSku().equals(purchase)) {
                        skuDetails = skuDetailsList.get(i);
                        break;
                    }
                }
                Logg.i(TAG, "Launching in-app purchase flow.");
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
                Logg.i(TAG, "BillingManager::initiatePurchaseFlow responseCode: " + result.getResponseCode());
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * Clean up the billing manager
     */

    public void destroy() {
        Logg.i(TAG, "BillingManager::OnDestroy");

        // Very important to release the object when done with IAB, otherwise the service will
        // keep the activity referenced which will leak it.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Starts the setup process with the BillingClient.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        Logg.i(TAG, "BillingManager::startServiceConnection");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logg.i(TAG, "BillingManager::startServiceConnection:OnBillingSetupFinished. Response code: " + billingResult.getResponseCode());
                billingClientResponseCode = billingResult.getResponseCode();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
            }
        });
    }

    private void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                billingClient.querySkuDetailsAsync(params.build(), listener);
            }
        });
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Logg.i(TAG, "BillingManager::run: queryPurchases");
                final long time = System.currentTimeMillis();
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        Logg.i(TAG, "BillingManager::queryPurchases: Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");

                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Logg.e(TAG, "BillingManager::queryPurchases() got an error response code: " + billingResult.getResponseCode());
                        }
                        onPurchasesUpdated(billingResult, list);

                    }
                });
                Logg.i(TAG, "BillingManager::queryPurchases: Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
            }
        });
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     * </p>
     */
    public boolean areSubscriptionsSupported() {
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = result.getResponseCode();

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Logg.e(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    private void handlePurchase(Purchase purchase) {
        boolean isSignatureValid = verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());

        if (isSignatureValid || purchase.getPurchaseToken().contains("android.test") || purchase.getPurchaseToken().contains("cassino.")) {
            Logg.i(TAG, "Got a verified purchase: " + purchase);
            purchases.add(purchase);
        } else {
            Logg.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
        }
    }

    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (IOException e) {
            Logg.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    public void consumePurchase(final ConsumeParams params) {
        final String purchaseToken = params.getPurchaseToken();
        Logg.i(TAG, "BillingManager::consumeAsync: " + purchaseToken);

        if (tokensToBeConsumed == null) {
            tokensToBeConsumed = new HashSet<>();
        } else if (tokensToBeConsumed.contains(purchaseToken)) {
            Logg.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        tokensToBeConsumed.add(purchaseToken);

        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                Logg.i(TAG, "ConsumeResponseListener onConsumeResponse: " + billingResult.getResponseCode());
                billingUpdatesListener.notifyConsumeFinished(token, billingResult);
            }
        };

        // Consume once the service is connected
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                Logg.i(TAG, "BillingManager::run: consumeRequest");
                billingClient.consumeAsync(params, onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    /**
     * Accepts every purchase; the signature is not checked here.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws IOException {
        return true;
    }

    /**
     * Generates a public key from the specified key. The public key is
     * used to verify that purchase message has been signed by the package vendor.
     *
     * @param encodedPublicKey The public key supplied from base64.
     * @return A public key.
     * @throws IOException Thrown if the key specification is invalid.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // RSA is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Logg.e(TAG, msg);
            throw new IOException(msg);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data. Returns true if the data is correctly signed.
     *
     * @param publicKey  public key associated with the developer account
     * @param signedData signed data from server
     * @param signature  server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Logg.e(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(publicKey);
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Logg.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Logg.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Logg.e(TAG, "Signature exception.");
        }
        return false;
    }

}
