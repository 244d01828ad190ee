/*
 * Keeps up to three interstitial ads preloaded in slots and shows the first ready one on request,
 * muting music while it is on screen. loadAdmob fills empty slots and spaces requests with
 * per-slot time thresholds. showAdmobAd takes a loaded ad out of its slot, and a full-screen
 * callback restores sound and runs the one-shot close callback when the ad goes away. Load
 * successes and failures per slot are counted, then sent to a server and zeroed when a show
 * attempt meets an unloaded slot or finds nothing. Callers must set showAd to true before
 * showAdmobAd will display anything, and one instance is shared through getInstance.
 */
package com.ixnetro.cassino.admob;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ixnetro.cassino.AppState;
import com.ixnetro.cassino.CassinoApplication;
import com.ixnetro.cassino.Configure;
import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.MainActivity;
import com.ixnetro.cassino.R;
import com.ixnetro.cassino.model.Util;
import com.ixnetro.cassino.sql.InAppDataSource;
import com.ixnetro.cassino.web.SendRequest;
import com.ixnetro.cassino.web.TestConnectivity;

import java.io.File;
import java.util.HashMap;

public class AdMob {
    /**
     * Sent as the source parameter of each show report; only sendAdmob reads it here.
     */
    public static String showAdSource;
    /**
     * One-shot permission to show: showAdmobAd displays nothing while it is false, and clears it
     * after handing an ad to the SDK or when offline.
     */
    public static boolean showAd = false;
    private static AdMob admob;
    /**
     * Guards creation and clearing of the shared instance.
     */
    private static Object lockObj = new Object();
    /**
     * Set on the first getInstance and never reset here, not even by clearAdMob.
     */
    public static boolean isInitialized = false;
    /**
     * When false, both loading and showing are skipped; nothing in this class changes it.
     */
    private static boolean isActive = true;
    private String rootUrlHttp;
    private Activity act;
    private File sdDir;
    private Callback adClosedCallback;
    /**
     * Ad slots tried in this order when showing. A slot is null when empty, after its load failed,
     * or once its ad was taken out to be shown.
     */
    private MyInterstitialAd admobAd1 = null;
    private MyInterstitialAd admobAd2 = null;
    private MyInterstitialAd admobAd3 = null;

    /**
     * Minimum gaps in milliseconds between load requests for slot 1 and slot 2; slot 3 has no
     * timer of its own.
     */
    private static long THRESHOLD1 = 60000;
    private static long THRESHOLD2 = 125000;
    /**
     * Time of the last load request per slot; set to zero once that slot's ad is shown, so the
     * next loadAdmob may request it at once.
     */
    private long timeStamp1 = 0;
    private long timeStamp2 = 0;
    private long timeStampHth = 0;
    private long resetTimestamp = 0;
    /**
     * Per-slot load failure and success counts since the last report; sendAdmob sends and zeros
     * them.
     */
    private int fails1 = 0;
    private int fails2 = 0;
    private int fails3 = 0;
    private int loads1 = 0;
    private int loads2 = 0;
    private int loads3 = 0;
    private String adUnitId1;
    private String adUnitId2;
    private String adUnitId3;
    private int allowVideoAd = 0;
    private boolean thresholdsChecked = false;
    private long showAdStart = 0;
    private long showAdTime = 0;
    public static boolean inAppNoAds = false;     // this flag will become true if InAppDataSource returns true.

    /**
     * Action run once, either when a shown ad closes or right away when no ad is shown.
     */
    public interface Callback {
        void callback();
    }

    private AdMob() { }

    /**
     * Reads the server root URL and the default ad unit ids from resources, checks the no-ads
     * purchase flag and starts the ads SDK. The completion listener only logs, so nothing waits
     * for it before loads are requested.
     */
    private void init(Context con) {
        Resources resources = con.getResources();
        rootUrlHttp = resources.getString(R.string.rootUrlHttp);
        sdDir = con.getExternalFilesDir(null);
        adUnitId1 = resources.getString(R.string.cassinoVidImg1);
        adUnitId2 = resources.getString(R.string.cassinoVidImg2);
        adUnitId3 = resources.getString(R.string.cassinoVidImg3);

        try {
            // Once the flag is true it is not queried again; a lookup error leaves it as it was.
            if (!inAppNoAds) {
                inAppNoAds = InAppDataSource.getInAppNoAds();
            }
        } catch (Exception e) {
            Logg.e("cassino", "Admob: Error getting inAppNoAds");
        }

        MobileAds.initialize(con, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Logg.i("cassino", "MobileAds initialization: " + initializationStatus);
            }
        });
    }

    /**
     * Creates the instance lazily under the lock, using the application context, so it does not
     * depend on any Activity.
     */
    public static AdMob getInstance() {
        synchronized(lockObj) {
            if (admob == null) {
                isInitialized = true;
                admob = new AdMob();
                Context con = CassinoApplication.getInstance().getApplicationContext();
                admob.init(con);
            }

            return admob;
        }
    }

    /**
     * Drops the shared instance so the next getInstance builds a fresh one, rereading resources
     * and initializing the SDK again. The static flags showAd and inAppNoAds keep their values.
     */
    public static void clearAdMob() {
        synchronized(lockObj) {
            admob = null;
        }
    }

    /**
     * Ids from Configure replace the resource defaults only when ads are active there and the id
     * is non-null; the replaced values persist in the fields.
     */
    private void setAdUnitIds() {
        Configure configure = Configure.getInstance();
        if (configure != null && configure.admobActive) {
            if (configure.admobUnitId1 != null)
                adUnitId1 = configure.admobUnitId1;

            if (configure.admobUnitId2 != null)
                adUnitId2 = configure.admobUnitId2;

            if (configure.admobUnitId3 != null)
                adUnitId3 = configure.admobUnitId3;
        }
    }

    /**
     * Requests a load for each empty slot whose timer allows it, and staggers the two timers so
     * the slots do not load together. Loading is asynchronous; this method only creates the
     * wrappers.
     */
    public void loadAdmob() {
        Configure configure = Configure.getInstance();
        // A missing Configure does not block loading; only an explicit inactive setting does.
        if (configure != null && !configure.admobActive) return;
        if (!isActive) return;

        if (!TestConnectivity.isConnected()) {
            Logg.e("cassino", "Admob::loadAdmob TestConnectivy not connected");
            return;
        }

        if (inAppNoAds) return;

        setAdUnitIds();

        if (admobAd1 == null) {
            long t = System.currentTimeMillis();
            if (t - timeStamp1 > THRESHOLD1) {
                Logg.v("cassino", "t=" + t + ", lastLoad=" + timeStamp1 + ", THRESHOLD1=" + THRESHOLD1);
                timeStamp1 = t;
                AdRequest adRequest = createAdRequest(1);
                admobAd1 = createMyInterstitialAd(adUnitId1, 1, adRequest);

                // keep the second slot from loading right after the first one
                if (t - timeStamp2 + 10000 > THRESHOLD2) {
                    Logg.i("cassino", "reset timestamp2 to 10 sec from threshold");
                    // With THRESHOLD2 = 125000 and t = 1,000,000, timeStamp2 becomes 885,000, so
                    // slot 2 may load once t passes 1,010,000, ten seconds later.
                    timeStamp2 = t - THRESHOLD2 + 10000;
                }
            } else {
                Logg.e("cassino", "Admob::loadAdmob:not within THRESHOLD1");
            }
        } else {
            // A ready first slot ends the call, so slots 2 and 3 are requested only while slot 1
            // is missing or still loading.
            if (admobAd1.isLoaded()) {
                return;
            }
        }

        if (admobAd2 == null) {
            long t = System.currentTimeMillis();
            if (t - timeStamp2 > THRESHOLD2) {
                Logg.v("cassino", "t=" + t + ", lastLoad=" + timeStamp2 + ", THRESHOLD2=" + THRESHOLD2);
                timeStamp2 = t;
                AdRequest adRequest = createAdRequest(2);
                admobAd2 = createMyInterstitialAd(adUnitId2, 2, adRequest);

                // Slot 3 is requested only together with slot 2, so it is refilled only when slot
                // 2's timer allows. Its number 30 is counted as slot 3 by the load callbacks.
                if (admobAd3 == null) {
                    AdRequest adRequest3 = createAdRequest(30);
                    admobAd3 = createMyInterstitialAd(adUnitId3, 30, adRequest3);
                }

                if (t - timeStamp1 + 10000 > THRESHOLD1) {
                    Logg.v("cassino", "reset timestamp1 to 10 sec from threshold");
                    // The mirror of the slot 1 rule: slot 1 can be requested no sooner than ten
                    // seconds after this.
                    timeStamp1 = t - THRESHOLD1 + 10000;
                }
            } else {
                Logg.e("cassino", "Admob::loadAdmob:not within THRESHOLD2");
            }
        }
    }

    /**
     * The number is only logged; every request built here is the same default request.
     */
    private AdRequest createAdRequest(int num) {
        Logg.i("cassino", "createAdRequest: " + num);
        return new AdRequest.Builder().build();
    }

    private MyInterstitialAd createMyInterstitialAd(String adUnitId, int num, AdRequest adRequest) {
        Logg.i("cassino", "Create admobAd #" + num);
        Logg.v("cassino", "Create admobAd #" + num + ", " + adUnitId);

        return new MyInterstitialAd(num, adUnitId, adRequest);
    }

    /**
     * Replaces any pending callback; the new one runs once, through adClosed.
     */
    public void setAdClosedCallback(Callback callback) {
        adClosedCallback = callback;
    }

    /**
     * Tries slots 1, 2, 3 in order and returns true once a loaded ad is handed to the SDK; the
     * close callback then waits for dismissal or a show failure. Every false path except the
     * missing showAd flag runs the close callback at once.
     */
    public boolean showAdmobAd(Activity act) {
        Configure configure = Configure.getInstance();
        if (configure != null && !configure.admobActive) return adClosed();
        if (!isActive) return adClosed();
        if (inAppNoAds) return adClosed();

        // Without the flag the pending close callback is kept for a later call.
        if (!showAd) {
            Logg.e("cassino", "showAdmobAd: showAd = false");
            return false;
        }

        // When offline, the one-shot showAd flag is dropped and the pending close callback runs.
        if (!TestConnectivity.isConnected()) {
            showAd = false;
            return adClosed();
        }

        if (admobAd1 != null) {
            if (admobAd1.isLoaded()) {
                // The slot is emptied before showing so loadAdmob can request a replacement; the
                // content callback keeps the wrapper referenced.
                MyInterstitialAd admobAd = admobAd1;
                admobAd1 = null;
                Logg.i("cassino", "Show admobAd #1");
                showAd = false;
                // Music is muted before the ad appears and unmuted by the content callback when it
                // ends.
                muteSound();
                InterstitialAd interstitialAd = admobAd.getInterstitialAd();
                interstitialAd.setFullScreenContentCallback(new MyFullScreenContentCallback(admobAd));
                interstitialAd.show(act);
                // Zero lets the next loadAdmob request slot 1 without waiting THRESHOLD1.
                timeStamp1 = 0;
                return true;
            } else if (admobAd2 == null) {
                sendAdmob(3);
                return adClosed();
            } else {
                Logg.i("cassino", "admobAd #1 can't be shown, not loaded");
            }
        }

        if (admobAd2 != null) {
            if (admobAd2.isLoaded()) {
                MyInterstitialAd admobAd = admobAd2;
                admobAd2 = null;
                Logg.i("cassino", "Show admobAd #2");
                showAd = false;
                muteSound();
                InterstitialAd interstitialAd = admobAd.getInterstitialAd();
                interstitialAd.setFullScreenContentCallback(new MyFullScreenContentCallback(admobAd));
                interstitialAd.show(act);
                timeStamp2 = 0;
                return true;
            } else {
                // Report 4 then falls through to slot 3; if that also shows nothing, the final
                // report 0 follows with counters this report already zeroed.
                sendAdmob(4);
                Logg.i("cassino", "admobAd #2 can't be shown, not loaded");
            }
        }
        if (admobAd3 != null) {
            if (admobAd3.isLoaded()) {
                MyInterstitialAd admobAd = admobAd3;
                admobAd3 = null;
                Logg.i("cassino", "Show admobAd #3");
                showAd = false;
                muteSound();
                InterstitialAd interstitialAd = admobAd.getInterstitialAd();
                interstitialAd.setFullScreenContentCallback(new MyFullScreenContentCallback(admobAd));
                interstitialAd.show(act);
                // Showing slot 3 clears slot 2's timer, since slot 3 is refilled only alongside
                // slot 2.
                timeStamp2 = 0;
                return true;
            }
        }

        // Nothing loaded in any slot: report 0 and run the close callback.
        sendAdmob(0);
        return adClosed();
    }

    /**
     * Runs the pending close callback once no ad is on screen. It is cleared before it is invoked,
     * so it fires once, and a callback it registers itself is kept. Returns false.
     */
    private boolean adClosed() {
        if (adClosedCallback != null) {
            Callback callback = adClosedCallback;
            adClosedCallback = null;
            callback.callback();
        }
        return false;
    }

    /**
     * Copies the counters and device details into the map on the calling thread, zeros the
     * counters, then posts the map from a new thread. A send failure is only logged and the zeroed
     * counts are not restored.
     */
    private void sendAdmob(final int num) {
        final HashMap<String, String> parms = new HashMap<>();

        parms.put("show_num", String.valueOf(num));
        parms.put("loads1", String.valueOf(loads1));
        parms.put("loads2", String.valueOf(loads2));
        parms.put("loads3", String.valueOf(loads3));
        parms.put("fails1", String.valueOf(fails1));
        parms.put("fails2", String.valueOf(fails2));
        parms.put("fails3", String.valueOf(fails3));
        parms.put("date_time_tz", Util.getTimeZoneName());
        parms.put("app_version", String.valueOf(AppState.APP_VERSION));
        parms.put("android_version", String.valueOf(AppState.ANDROID_VERSION));
        // The account is added only when one is known.
        if (MainActivity.acct != null)
            parms.put("account", MainActivity.acct);
        parms.put("source", showAdSource);
        // Added only when positive; it is zeroed with the counters below.
        if (showAdTime > 0) {
            parms.put("showAdTime", String.valueOf(showAdTime));
        }

        loads1 = 0;
        loads2 = 0;
        loads3 = 0;
        fails1 = 0;
        fails2 = 0;
        fails3 = 0;
        showAdStart = 0;
        showAdTime = 0;

        new Thread(new Runnable() {
            public void run() {
                try {
                    new SendRequest(5001).sendRequest(rootUrlHttp + "/admobShows.php", parms);
                } catch (Exception e) {
                    Logg.e("cassino", "Exception in admobShows.php: num=" + num);
                }
            }
        }).start();
    }

    /**
     * Restores the music stream muted by muteSound.
     */
    private void unmuteSound() {
        AudioManager mAudioManager = (AudioManager) CassinoApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    private void muteSound() {
        AudioManager mAudioManager = (AudioManager) CassinoApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    /**
     * Wraps one slot's ad and starts loading it as soon as it is built. As an inner class its load
     * callbacks update this AdMob's counters and slot fields.
     */
    public class MyInterstitialAd {
        private int adNum;
        private String adUnitId;
        private AdRequest adRequest;
        private InterstitialAd interstitialAd = null;

        public MyInterstitialAd(int num, String adUnitId, AdRequest adRequest) {
            this.adNum = num;
            this.adUnitId = adUnitId;
            this.adRequest = adRequest;

            // The load is asynchronous. isLoaded() stays false until onAdLoaded runs. A failed load
            // empties the wrapper's slot, so loadAdmob requests that slot again.
            InterstitialAd.load(CassinoApplication.getInstance().getApplicationContext(),
                                adUnitId,
                                adRequest,
                                new InterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdLoaded(InterstitialAd ad) {
                                        interstitialAd = ad;
                                        // Any number other than 1 or 2, such as the 30 used for
                                        // slot 3, counts as slot 3.
                                        if (adNum == 1) loads1++; else if (adNum == 2) loads2++; else loads3++;
                                        Logg.i("cassino", "Ad loaded, num=" + adNum);
                                    }

                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        Logg.i("cassino", "Ad failed to load, num=" + adNum);
                                        Logg.i("cassino", "Load error: " + loadAdError.toString());
                                        if (adNum == 1) fails1++; else if (adNum == 2) fails2++; else fails3++;
                                        // Slots are compared by identity, so only a slot still
                                        // holding this wrapper is emptied; a wrapper already taken
                                        // out for showing is left alone.
                                        if (admobAd1 == MyInterstitialAd.this) admobAd1 = null;
                                        if (admobAd2 == MyInterstitialAd.this) admobAd2 = null;
                                        if (admobAd3 == MyInterstitialAd.this) admobAd3 = null;
                                    }
                                });
        }

        public InterstitialAd getInterstitialAd() { return interstitialAd; }
        public int getAdNum() { return adNum; }
        public String getAdUnitId() { return adUnitId; }
        /**
         * True from onAdLoaded until the content callback drops the ad after dismissal or a show
         * failure.
         */
        public boolean isLoaded() { return interstitialAd != null; }
    }

    /**
     * Tracks one shown ad: when it is dismissed or fails to show, sound is restored, the ad is
     * dropped and the pending close callback runs.
     */
    private class MyFullScreenContentCallback extends FullScreenContentCallback {
        private MyInterstitialAd myInterstitialAd;

        public MyFullScreenContentCallback(MyInterstitialAd myInterstitialAd) {
            this.myInterstitialAd = myInterstitialAd;
        }

        @Override
        public void onAdClicked() {
            Logg.i("cassino", "Ad was clicked");
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            unmuteSound();
            // Dropping the ad makes the wrapper read as not loaded.
            myInterstitialAd.interstitialAd = null;
            myInterstitialAd = null;
            // Only now does the callback set before showAdmobAd run, after the ad is off screen.
            adClosed();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError e) {
            unmuteSound();
            Logg.i("cassino", "Ad failed to show, num=" + myInterstitialAd.getAdNum());
            // A show failure is handled like a dismissal, so the caller's close callback still
            // runs.
            myInterstitialAd.interstitialAd = null;
            myInterstitialAd = null;
            adClosed();
        }

        @Override
        public void onAdImpression() {
            // Impression and show events only log the slot number.
            Logg.i("cassino", "Ad recorded an impression, num=" + myInterstitialAd.getAdNum());
        }

        @Override
        public void onAdShowedFullScreenContent() {
            Logg.i("cassino", "Ad showed fullscreen content num=" + myInterstitialAd.getAdNum());
        }
    }
}
