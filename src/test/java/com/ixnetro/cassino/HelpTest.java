/*
 * Opens Help from the main menu after a guest login and checks where each entry leads. openPage
 * resets the toast record, opens a page and waits until its WebView has loaded a URL or a toast
 * appears; it returns the URL, or null. The two web pages are checked with the local game server
 * up and with it stopped, when each is expected to load nothing and show a connection toast.
 * Privacy and Terms must start ACTION_VIEW intents. Feedback must start a chooser around a mail
 * intent, after installMailApp has registered an activity that takes plain-text ACTION_SEND. Main
 * menu finishes Help.
 */
package com.ixnetro.cassino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Help's pages and entries: How to play, Strategy tips, Privacy, Terms, Feedback, Main menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Every expected URL starts with this, so the app must point at the local server on
     * AppHost.PORT.
     */
    private static final String ROOT = "http://localhost:" + AppHost.PORT;

    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
        AppHost.startServer();
    }

    private static Activity openHelp() throws Exception {
        MainActivity main = AppHost.login(null, null);
        return AppHost.open(main, R.id.mainMore);
    }

    /** Opens a Help page and waits until its WebView loads a URL or the app shows a toast. */
    private static String openPage(Activity help, int button, int webView) throws Exception {
        // Cleared first, so a toast from an earlier page can neither end the wait at once nor pass
        // for this page's toast.
        ShadowToast.reset();
        Activity page = AppHost.open(help, button);
        WebView wv = page.findViewById(webView);
        AppHost.waitUntil("the page or a toast", () -> shadowOf(wv).getLastLoadedUrl() != null
                || ShadowToast.getTextOfLatestToast() != null);
        // null when the wait ended on a toast and nothing was loaded.
        return shadowOf(wv).getLastLoadedUrl();
    }

    @Test
    public void howToPlayAndStrategyTipsLoadTheirPagesFromTheServer() throws Exception {
        Activity help = openHelp();
        // The How to play URL carries the device's SDK level as a query parameter; the Strategy
        // tips URL has none.
        String howToPlay = "/howToPlay.html?androidVersion=" + Build.VERSION.SDK_INT;
        assertEquals(ROOT + howToPlay, openPage(help, R.id.helpHowToPlay, R.id.howToPlayWebView));
        // POSTs the same path and query to confirm the server serves that page; substring(1) drops
        // the leading slash, because post adds one.
        assertTrue(AppHost.post(howToPlay.substring(1)).contains("<title>How To Play</title>"));
        assertEquals(ROOT + "/strategyTips.php", openPage(help, R.id.strategyTipsButton, R.id.strategyTipsWebView));
        assertTrue(AppHost.post("strategyTips.php").contains("<title>Strategy Tips</title>"));
        // No page toasted, since each openPage call reset the record.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheServerDownThePagesToastAndLoadNothing() throws Exception {
        Activity help = openHelp();
        // Stopped only after Help is open, so the failures happen when each page opens; the
        // finally restarts the server so later tests find it running.
        AppHost.stopServer();
        try {
            assertNull(openPage(help, R.id.helpHowToPlay, R.id.howToPlayWebView));
            // The two pages name different hosts in their toasts, so each toast is checked right
            // after its own openPage.
            assertEquals("Error connecting to apps.example", ShadowToast.getTextOfLatestToast());
            assertNull(openPage(help, R.id.strategyTipsButton, R.id.strategyTipsWebView));
            assertEquals("Error connecting to cardserver.example", ShadowToast.getTextOfLatestToast());
        } finally {
            AppHost.startServer();
        }
    }

    @Test
    public void privacyTermsFeedbackAndMainMenu() throws Exception {
        Activity help = openHelp();
        help.findViewById(R.id.helpPrivacy).performClick();
        // getNextStartedActivity consumes the intent, so each click's intent is read before the
        // next click.
        Intent privacy = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(ROOT + "/privacy.html", privacy.getDataString());
        help.findViewById(R.id.helpTerms).performClick();
        Intent terms = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(ROOT + "/terms.html", terms.getDataString());

        // Registered before the click, so the mail intent has an activity to resolve to.
        installMailApp();
        help.findViewById(R.id.helpEmailAddress).performClick();
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"info@apps.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        help.findViewById(R.id.helpMainMenu).performClick();
        // Main menu closes Help rather than starting another activity.
        assertTrue(help.isFinishing());
    }

    /** A mail app on the device, one that takes plain-text ACTION_SEND. */
    static void installMailApp() throws Exception {
        ComponentName mailApp = new ComponentName("example.mail", "example.mail.Compose");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        // The activity is added first because the filter is attached to an activity the package
        // manager must already know; the "if not present" form lets several tests call this
        // without adding it twice.
        shadowOf(CassinoApplication.getInstance().getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(CassinoApplication.getInstance().getPackageManager()).addIntentFilterForActivity(mailApp, send);
    }
}
