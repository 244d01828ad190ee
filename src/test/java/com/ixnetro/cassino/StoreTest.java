package com.ixnetro.cassino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.sql.InAppDataSource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The store, opened from the main menu: the server's offers, a refused guest, unpaid and paid purchases. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * newDevice must run first so no static left by another test leaks in. startServer keeps a
     * server that already answers, so users from earlier tests stay.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
        AppHost.startServer();
    }

    @Test
    public void guestIsAskedForAPersonalUsername() throws Exception {
        // Null username and hint log in as a guest, which the store turns away.
        MainActivity main = AppHost.login(null, null);
        main.findViewById(R.id.mainStore).performClick();
        assertEquals("Please exit and relaunch app and create a personalized username at login.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The refusal only shows a dialog; no store activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void storeShowsTheServersOffersAndAnUnpaidPurchaseIsCancelled() throws Exception {
        MainActivity main = AppHost.login(AppHost.uniqueName("shop"), "shophint");
        StoreActivity store = AppHost.open(main, R.id.mainStore);
        assertEquals(View.VISIBLE, store.findViewById(R.id.store_no_ads).getVisibility());
        assertEquals(Configure.getInstance().removeAdsDisplayPrice, AppHost.text(store, R.id.store_price_no_ads));
        // The stand-in's settings ask for the coin offers (testing2).
        assertEquals(View.VISIBLE, store.findViewById(R.id.store_10_coins).getVisibility());
        assertEquals(Configure.getInstance().coins10DisplayPrice, AppHost.text(store, R.id.store_price_10_coins));

        store.findViewById(R.id.store_buy_no_ads).performClick();
        AppHost.waitUntil("the purchase's end", () -> "In-App Purchase cancelled".equals(ShadowToast.getTextOfLatestToast()));
        // A cancelled purchase sets neither the in-memory flag nor the stored one.
        assertFalse(AdMob.inAppNoAds);
        assertFalse(InAppDataSource.getInAppNoAds());
    }

    /**
     * Listing the billing and view packages as instrumented lets Robolectric apply the PaidBilling
     * shadows to their classes.
     */
    @Test
    @Config(shadows = {PaidBilling.class, PaidBilling.Flow.class},
            instrumentedPackages = {"com.android.billingclient.api", "com.ixnetro.cassino.view"})
    public void paidPurchasesReachTheServerAndRemoveAdsTurnsAdsOff() throws Exception {
        MainActivity main = AppHost.login(AppHost.uniqueName("paid"), "paidhint");
        StoreActivity store = AppHost.open(main, R.id.mainStore);
        store.findViewById(R.id.store_buy_no_ads).performClick();
        applied();
        assertTrue(AdMob.inAppNoAds);
        assertTrue(InAppDataSource.getInAppNoAds());
        // The server's own record for this account shows no_ads set to 1, not just the app's
        // flags.
        assertEquals(1, new JSONObject(AppHost.post("getUsername.php", "server_id", MainActivity.acct)).getInt("no_ads"));

        // Coins are read before buying so the check is relative, e.g. 40 before gives 65 after.
        int coins = coins();
        store.findViewById(R.id.store_buy_25_coins).performClick();
        applied();
        assertEquals(coins + 25, coins());

        // Two games set an ad due; none shows, so the next game starts as the menu comes back.
        AppHost.resume(main);
        // Two games in a row: new game from the menu to its score sheet, then the sheet's new game
        // button to a second sheet.
        Activity second = AppHost.sheet(AppHost.open(AppHost.sheet(AppHost.open(main, R.id.mainNewGame)), R.id.newGameButton));
        // Two finished games set an ad due, but the ads-removed purchase keeps any from showing.
        assertTrue(AdMob.showAd);
        second.findViewById(R.id.newGameButton).performClick();
        AppHost.resume(main);
        // The next activity started is a game, not an ad screen.
        assertEquals(CassinoActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    private static void applied() {
        // Resetting toasts stops the next wait from matching this purchase's toast.
        AppHost.waitUntil("the purchase applied", () -> "In-App purchase applied".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private static int coins() throws Exception {
        // bonus_coins comes from the server's user record for the logged-in account.
        return new JSONObject(AppHost.post("hth_get_user.php", "account", MainActivity.acct)).getInt("bonus_coins");
    }
}
