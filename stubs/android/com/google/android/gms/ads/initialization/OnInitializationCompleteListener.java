/*
 * Stand-in for the ad service (Google Mobile Ads), not the real SDK: it shows no ads.
 * Every ad unit id loads at once; show() reports shown, impression and dismissed.
 * All callbacks run on the main thread.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
