/*
 * Shows a store screen with buttons for buying ad removal and 10, 25 or 50 coin packs, and starts
 * each purchase through a BillingManager after checking that billing is reachable. BillingManager
 * reports results back through notifyPurchasesUpdated, which routes each returned SKU to
 * updateCoinPurchase or updateNoAdsPurchase. Each of those posts the order to the game server on a
 * background thread. Only when the server answers "OK" is the purchase consumed on the UI thread,
 * and the outcome then arrives in notifyConsumeFinished. The activity shares ad-free state with
 * AdMob.inAppNoAds and InAppDataSource, and it reads the account and username from static fields
 * of MainActivity.
 */
package com.ixnetro.cassino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.billing.BillingManager;
import com.ixnetro.cassino.model.UsernameData;
import com.ixnetro.cassino.sql.InAppDataSource;
import com.ixnetro.cassino.web.SendRequest;

import java.util.HashMap;
import java.util.List;

public class StoreActivity extends Activity implements BillingManager.BillingUpdatesListener {
    /**
     * Set in onPause and never cleared, so onResume runs its username check only on the first
     * resume after creation.
     */
    private boolean paused = false;
    public static String TAG = "cassino";

    /**
     * Created in onCreate only when configuration exists, so it stays null if the activity bails
     * out early; onDestroy releases it and sets it to null, and the background posts check for
     * that before consuming.
     */
    private BillingManager billingManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logg.i(TAG, "StoreActivity::onCreate");
        setContentView(R.layout.activity_store);

        Configure configure = Configure.getInstance();
        // A null configuration means store data could not be loaded; the dialog ends the activity,
        // and the return skips creating billingManager and wiring the buttons.
        if (configure == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Can't connect to cardserver.example")
                    .setCancelable(false)
                    .setTitle("In-App Purchase Unavailable")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            StoreActivity.this.finish();
                        }
                    }).show();
            return;
        }
        billingManager = new BillingManager(this, this);

        Button buyNoAds = (Button) findViewById(R.id.store_buy_no_ads);
        // When the no-ads flag is already set in memory, the whole no-ads row is hidden and its
        // button gets no listener.
        if (AdMob.inAppNoAds) {
            findViewById(R.id.store_no_ads).setVisibility(View.GONE);
        } else {
            buyNoAds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each buy handler checks the current billing client response code first, so
                    // an unavailable billing service shows a dialog instead of launching the
                    // purchase flow.
                    String error = checkResponseCode(billingManager.getBillingClientResponseCode());
                    if (error != null) {
                        showErrorDialog(error);
                    } else {
                        // The SKU is read from the configuration at click time, and
                        // notifyPurchasesUpdated matches the same value to recognise the result.
                        billingManager.initiatePurchaseFlow(Configure.getInstance().removeAdsSKU, BillingClient.SkuType.INAPP, StoreActivity.this);
                    }
                }
            });
        }
        TextView priceNoAds = (TextView) findViewById(R.id.store_price_no_ads);
        priceNoAds.setText(configure.removeAdsDisplayPrice);

        TextView price10Coins = (TextView) findViewById(R.id.store_price_10_coins);
        price10Coins.setText(configure.coins10DisplayPrice);
        TextView price25Coins = (TextView) findViewById(R.id.store_price_25_coins);
        price25Coins.setText(configure.coins25DisplayPrice);
        TextView price50Coins = (TextView) findViewById(R.id.store_price_50_coins);
        price50Coins.setText(configure.coins50DisplayPrice);
        // Coin rows are shown only when configure.testing2 is true; their buttons are still wired
        // below, but hidden rows can't be tapped.
        if (!configure.testing2) {
            findViewById(R.id.store_10_coins).setVisibility(View.GONE);
            findViewById(R.id.store_25_coins).setVisibility(View.GONE);
            findViewById(R.id.store_50_coins).setVisibility(View.GONE);
        }

        Button buy10Coins = (Button) findViewById(R.id.store_buy_10_coins);
        buy10Coins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String error = checkResponseCode(billingManager.getBillingClientResponseCode());
                if (error != null) {
                    showErrorDialog(error);
                } else {
                    // All coin SKUs share the "cassino.coins_" prefix that notifyPurchasesUpdated
                    // uses to route them to updateCoinPurchase. Each also contains "coins_10",
                    // "coins_25" or "coins_50", which sets the quantity sent to the server.
                    billingManager.initiatePurchaseFlow("cassino.coins_10.1", BillingClient.SkuType.INAPP, StoreActivity.this);
                }
            }
        });

        Button buy25Coins = (Button) findViewById(R.id.store_buy_25_coins);
        buy25Coins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String error = checkResponseCode(billingManager.getBillingClientResponseCode());
                if (error != null) {
                    showErrorDialog(error);
                } else {
                    billingManager.initiatePurchaseFlow("cassino.coins_25.1", BillingClient.SkuType.INAPP, StoreActivity.this);
                }
            }
        });

        Button buy50Coins = (Button) findViewById(R.id.store_buy_50_coins);
        buy50Coins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String error = checkResponseCode(billingManager.getBillingClientResponseCode());
                if (error != null) {
                    showErrorDialog(error);
                } else {
                    billingManager.initiatePurchaseFlow("cassino.coins_50.1", BillingClient.SkuType.INAPP, StoreActivity.this);
                }
            }
        });

        // option to reset the ad-free state, only on servers 30 and 46
        int server = Configure.getInstance().serverId;
        if (server == 30 || server == 46) {
            Button resetAdFree = (Button) findViewById(R.id.reset_ad_free);
            resetAdFree.setVisibility(View.VISIBLE);
            resetAdFree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the stored no-ads flag through InAppDataSource and then closes the
                    // store.
                    InAppDataSource.setInAppNoAds(false);
                    finish();
                }
            });
        }
    }

    /**
     * Shows a non-cancelable dialog whose OK button only dismisses it, leaving the user on the
     * store screen.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setTitle("In-App Purchase Error")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                }).show();
    }

    // report back the error if billing is not available
    private String checkResponseCode(int responseCode) {
        // Returns null for any code other than the two unavailable codes, so OK and every other
        // error let the purchase flow start; for example, SERVICE_UNAVAILABLE yields the retry
        // message and blocks the click.
        String error = null;
        if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            Logg.e(TAG, "Billing is unavailable");
            error = "Google Billing is unavailable at the moment. Please try later.";
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            Logg.e(TAG, "Service is unavailable");
            error = "Google Billing is unavailable at the moment. Please try later.";
        }
        return error;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logg.i(TAG, "StoreActivity::onResume");
        if (Configure.getInstance() == null)
            return; // already posted dialog in onCreate
        // After any pause the username check is skipped, so it runs once per activity instance.
        if (paused) {
            Logg.i(TAG, "Resuming after an onPause, finish activity");
            return;
        } else {
            String username = MainActivity.usernameData == null ? null : MainActivity.usernameData.username;
            // A username that is null, empty or begins with "user" in any letter case (for example
            // "User123") counts as not personalized, and the dialog closes the store.
            if (username == null || username.length() == 0 || username.toLowerCase().startsWith("user")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        StoreActivity.this.finish();
                    }
                });
                builder.setCancelable(false);
                builder.setMessage("Please exit and relaunch app and create a personalized username at login.");
                builder.setTitle("Username Required");
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logg.i(TAG, "StoreActivity::onStart");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logg.i(TAG, "StoreActivity::onPause");
        // Marks that the activity has left the foreground, so later onResume calls skip the
        // username dialog.
        paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        Logg.i(TAG, "StoreActivity::onStop");
    }

    @Override
    public void onDestroy() {
        Logg.v(TAG, "StoreActivity::onDestroy");
        // billingManager is null when onCreate returned early, so the check avoids destroying
        // something that was never made; setting it to null lets pending background posts skip
        // consuming.
        if (billingManager != null) {
            billingManager.destroy();
            billingManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void notifyConsumeFinished(String purchaseToken, BillingResult result) {
        int status = result.getResponseCode();
        Logg.i(TAG, "notifyConsumeFinished: " + status);
        if (status != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(this, "Error updating In-App purchase", Toast.LENGTH_LONG).show();
        } else {
            Logg.i("cassino", "StoreActivity::onConsumeFinished for purchase token=" + purchaseToken);
            Toast.makeText(this, "In-App purchase applied", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void notifyPurchasesUpdated(List<Purchase> purchases, int resultCode) {
        Logg.i(TAG, "notify:PurchasesUpdated: " + resultCode);

        if (resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Toast.makeText(this, "In-App product already purchased", Toast.LENGTH_LONG).show();
            return;
        }
        if (resultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, "In-App Purchase cancelled", Toast.LENGTH_LONG).show();
            return;
        }
        if (resultCode != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(this, "Error querying In-App purchases", Toast.LENGTH_LONG).show();
            return;
        }

        if (purchases == null) {
            return;
        }

        for (final Purchase purchase : purchases) {
            // A purchase can carry several SKUs, and each is routed separately: coin SKUs by
            // prefix, the configured no-ads SKU by equality, and the older no-ads SKU is only
            // logged.
            for (final String sku : purchase.getSkus()) {
                if (sku.startsWith("cassino.coins_")) {
                    updateCoinPurchase(purchase, sku);
                } else if (sku.equals(Configure.getInstance().removeAdsSKU)) {
                    // The in-memory flag is set right away, before the server confirms, while the
                    // stored flag is written only after the server answers OK.
                    if (!InAppDataSource.getInAppNoAds()) {
                        AdMob.inAppNoAds = true;
                        updateNoAdsPurchase(purchase, sku);
                    } else {
                        // The device is already stored as ad-free, so the purchase is neither
                        // reported to the server nor consumed; the return ends the whole method,
                        // so later SKUs or purchases in the list are not handled.
                        Logg.i(TAG, "This already has been purchased, so do not acknowledge(consume) and wait for refund");
                        Toast.makeText(this, "Remove Ads already purchased. Should get refund email in a few minutes", Toast.LENGTH_LONG).show();
                        return;
                    }
                } else if (sku.equals("cassino.remove_ads.3")) {
                    // already bought, nothing to do
                    Logg.i(TAG, "Old Remove_ads already bought: cassino.remove_ads.3");
                }
            }
        }
    }

    /**
     * Reports a no-ads purchase to the server off the UI thread, sending the account, order id,
     * SKU and purchase token.
     */
    private void updateNoAdsPurchase(final Purchase purchase, final String sku) {
        Logg.i("cassino", "StoreActivity::updateNoAdsPurchase: sku=" + sku + ", orderId=" + purchase.getOrderId() + ", token=" + purchase.getPurchaseToken());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SendRequest send = new SendRequest(30001);
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("account", MainActivity.acct);
                    params.put("order_id", purchase.getOrderId());
                    params.put("sku_id", sku);
                    params.put("token", purchase.getPurchaseToken());
                    // Any answer other than exactly "OK" is turned into an exception, so every
                    // failure reaches the same catch and error dialog.
                    String result = send.sendRequest(getResources().getString(R.string.rootUrl) + "/inapp_no_ads.php", params);
                    if (result.equals("OK")) {
                        // Posting to a view of the activity moves the follow-up work onto the UI
                        // thread, where billingManager and the dialogs are used.
                        findViewById(R.id.activity_store_view).post(new Runnable() {
                            @Override
                            public void run() {
                                // server accepted the purchase: store the no-ads state and consume it
                                InAppDataSource.setInAppNoAds(true);
                                AdMob.inAppNoAds = true;

                                // billingManager is null once onDestroy has run, so if the
                                // activity is gone before the server replies, the purchase is left
                                // unconsumed.
                                if (billingManager != null) {
                                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                                    billingManager.consumePurchase(consumeParams);
                                }
                            }
                        });
                    } else {
                        throw new Exception("inapp_no_ads.php error");
                    }
                } catch (Exception e) {
                    Logg.e("cassino", "StoreActivity::inapp_no_ads.php error: " + e.getMessage());

                    // Request failures and non-OK answers are shown on the UI thread through
                    // showErrorDialog, and the purchase is not consumed.
                    findViewById(R.id.activity_store_view).post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog("Error updating In-app purchase");
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Follows the same server-then-consume sequence as updateNoAdsPurchase, but posts to the coins
     * endpoint with a quantity and changes no local ad state.
     */
    private void updateCoinPurchase(final Purchase purchase, final String sku) {
        Logg.i("cassino",
                "StoreActivity::updateCoinPurchase: sku=" + sku + ", orderId=" + purchase.getOrderId() + ", token=" + purchase.getPurchaseToken());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SendRequest send = new SendRequest(30001);
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("account", MainActivity.acct);
                    params.put("order_id", purchase.getOrderId());
                    params.put("sku_id", sku);
                    params.put("token", purchase.getPurchaseToken());

                    // determine the quantity based on the SKU
                    if (sku.contains("coins_10")) {
                        // For example, "cassino.coins_25.1" contains "coins_25" and sends quantity
                        // 25; a coin SKU that matches none of the three sends no quantity
                        // parameter.
                        params.put("quantity", "10");
                    } else if (sku.contains("coins_25")) {
                        params.put("quantity", "25");
                    } else if (sku.contains("coins_50")) {
                        params.put("quantity", "50");
                    }

                    String result = send.sendRequest(getResources().getString(R.string.rootUrl) + "/inapp_coins.php", params);
                    // Only an "OK" answer leads to consumption; otherwise the thrown exception
                    // goes to the catch below.
                    if (result.equals("OK")) {
                        findViewById(R.id.activity_store_view).post(new Runnable() {
                            @Override
                            public void run() {
                                // coins were credited on the server, now consume the purchase
                                if (billingManager != null) {
                                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                                    billingManager.consumePurchase(consumeParams);
                                }
                            }
                        });
                    } else {
                        throw new Exception("inapp_coins.php error");
                    }

                } catch (Exception e) {
                    Logg.e("cassino", "StoreActivity::consumeCoinPurchase error: " + e.getMessage());
                    findViewById(R.id.activity_store_view).post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog("Error updating In-app purchase");
                        }
                    });
                }
            }
        });
        t.start();
    }
}
