/*
 * Shows the how-to-play page in a WebView with JavaScript and wide-viewport layout enabled. Each
 * onStart sends a request to the rootUrlHttp page on a background thread. If it returns without an
 * exception, the rootUrl page tagged with the app's Android version is loaded on the UI thread;
 * otherwise an error toast is shown.
 */
package com.ixnetro.cassino;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.ixnetro.cassino.web.SendRequest;

import java.util.HashMap;

public class HowToPlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_play);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final WebView wv = (WebView) findViewById(R.id.howToPlayWebView);
        final WebSettings websettings = wv.getSettings();
        websettings.setLoadWithOverviewMode(true);
        websettings.setUseWideViewPort(true);
        websettings.setJavaScriptEnabled(true);
        // The reply is only logged, and the page is loaded only after the request returns without
        // throwing. Both outcomes are posted back to the view because this worker thread must not
        // touch the UI.
        new Thread(new Runnable() {
            public void run() {
                try {
                    SendRequest sr = new SendRequest(5001);
                    HashMap<String, String> parms = new HashMap<String, String>();
                    String protocolAndUrlExtension = CassinoApplication.getInstance().getString(R.string.rootUrlHttp) + "/howToPlay.html";
                    String result = sr.sendRequest(protocolAndUrlExtension, parms);
                    Logg.i("cassino", "HowToPlayActivity returns: " + result);
                    findViewById(R.id.howToPlayWebView).post(new Runnable() {
                        public void run() {
                            loadUrl(wv);
                        }
                    });
                } catch (Exception e) {
                    Logg.e("cassino", "Exception getting StrategyTips");
                    findViewById(R.id.howToPlayWebView).post(new Runnable() {
                        public void run() {
                            Toast.makeText(HowToPlayActivity.this, "Error connecting to apps.example", Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        }).start();

    }

    private void loadUrl(WebView wv) {
        // The app's Android version is appended as the androidVersion query parameter on the
        // rootUrl page.
        wv.loadUrl(getString(R.string.rootUrl) + "/howToPlay.html?androidVersion=" + AppState.ANDROID_VERSION);
    }

}
