/*
 * Replaces InterstitialAd.load so that the first load for each ad unit id fails and every later
 * load for that id succeeds. Every requested id is appended to a static list, which tests can
 * inspect. The result callback is posted to the main looper, so it runs on a later looper pass and
 * not inside the load call.
 */
package com.ixnetro.cassino;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Tests only: the ad stand-in with no fill for the first request of each ad unit. It keeps the unit ids asked for. */
@Implements(InterstitialAd.class)
public class NoFillAds {
    /**
     * Static, so it is shared by every load call; nothing here clears it. Repeated ids are
     * appended again, one entry per request.
     */
    static final List<String> requested = new ArrayList<>();

    @Implementation
    protected static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // Computed before the id is added, so the very first request for an id sees it missing and
        // fails.
        boolean first = !requested.contains(adUnitId);
        requested.add(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (first) {
                callback.onAdFailedToLoad(new LoadAdError());
            } else {
                // The loaded ad is built by reflection with no arguments and has no content of its
                // own.
                callback.onAdLoaded(ReflectionHelpers.callConstructor(InterstitialAd.class));
            }
        });
    }
}
