/*
 * Shows strategy tips in a WebView and marks that an ad should be shown, with this screen as its
 * source. On each onStart it first requests the server's strategy tips page on a background
 * thread. If that request completes, the page is loaded into the WebView on the UI thread; if it
 * throws, a toast reports the connection error instead.
 */
package com.ixnetro.cassino;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.web.SendRequest;

import java.util.HashMap;

public class StrategyTipsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strategy_tips);

        // Sets shared AdMob fields that the ad code reads; the source string names this screen.
        AdMob.showAd = true;
        AdMob.showAdSource = "StrategyTips";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // use web view to display the page
        final WebView wv = (WebView) findViewById(R.id.strategyTipsWebView);
        WebSettings ws = wv.getSettings();
        // Wide viewport with overview mode makes the page fit the screen width, and JavaScript is
        // enabled for the loaded page.
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setJavaScriptEnabled(true);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SendRequest send = new SendRequest(5001);
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The reply is only logged; what decides whether the page gets loaded is
                    // whether this call returns without throwing.
                    String results = send.sendRequest(CassinoApplication.getInstance().getString(R.string.rootUrlHttp) + "/strategyTips.php", params);
                    Logg.i("cassino", "StrategyTipsActivity returns: " + results);
                    // Posting runs loadUrl on the UI thread, because WebView calls must happen
                    // there.
                    findViewById(R.id.strategyTipsWebView).post(new Runnable() {
                        @Override
                        public void run() {
                            loadUrl(wv);
                        }
                    });
                } catch (Exception e) {
                    Logg.e("cassino", "Exception getting StrategyTips");
                    findViewById(R.id.strategyTipsWebView).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(StrategyTipsActivity.this, "Error connecting to cardserver.example", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        t.start();
    }

    private void loadUrl(WebView wv) {
        // The check above used rootUrlHttp, but the page itself is loaded from rootUrl.
        String url = getString(R.string.rootUrl) + "/strategyTips.php";
        final WebView myWebView = (WebView) findViewById(R.id.strategyTipsWebView);
        myWebView.loadUrl(url);
    }
}
