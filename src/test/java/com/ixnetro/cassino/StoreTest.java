package com.ixnetro.cassino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.sql.InAppDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The store, opened from the main menu: the server's prices, and a purchase that stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
        AppHost.startServer();
    }

    @Test
    public void storeShowsThePricesAndAnUnpaidPurchaseIsCancelled() throws Exception {
        MainActivity main = AppHost.login(AppHost.uniqueName("shop"), "shophint");
        main.findViewById(R.id.mainStore).performClick();
        StoreActivity store = (StoreActivity) AppHost.next(main);
        assertEquals(Configure.getInstance().removeAdsDisplayPrice, AppHost.text(store, R.id.store_price_no_ads));
        assertEquals(Configure.getInstance().coins10DisplayPrice, AppHost.text(store, R.id.store_price_10_coins));

        store.findViewById(R.id.store_buy_no_ads).performClick();
        AppHost.waitUntil("the purchase's end", () -> "In-App Purchase cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AdMob.inAppNoAds);
        assertFalse(InAppDataSource.getInAppNoAds());
    }
}
