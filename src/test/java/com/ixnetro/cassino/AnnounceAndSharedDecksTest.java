/*
 * Drives the main menu under Robolectric against the game server running locally, to check two
 * features fed by the server. Each test starts on a fresh device, sets the two static announcement
 * flags of MainActivity to true through reflection, and logs in as a guest. The announcement test
 * compares what the WebView was last given with what announcement.php returns. It then checks that
 * a full pause-to-resume cycle neither shows the frame again nor loads it again. The deck tests
 * wait for the shared slots to fill, read the next dealer's slot, open a game and match the dealt
 * deck against the slot's pipe-separated fields.
 */
package com.ixnetro.cassino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.view.View;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixnetro.cassino.model.CassinoModel;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The main menu's server parts: the announcement, and the shared decks that the next games are dealt from. */
@RunWith(RobolectricTestRunner.class)
public class AnnounceAndSharedDecksTest {
    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
        AppHost.startServer();
        // A fresh app: the announcement is still to be fetched and shown.
        for (String flag : new String[] {"showAnnouncement", "getAnnouncement"}) {
            // The fields are static, so setBoolean takes null as its target, and setAccessible
            // lets the test write them whatever their access.
            Field f = MainActivity.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(null, true);
        }
    }

    @Test
    public void announcementShowsAfterLoginOkHidesItAndAReturnDoesNotBringItBack() throws Exception {
        MainActivity main = AppHost.login(null, null);
        View frame = main.findViewById(R.id.announceFrame);
        // waitUntil idles the main looper every 50 ms until the frame is visible, for at most 30
        // seconds.
        AppHost.waitUntil("the announcement", () -> frame.getVisibility() == View.VISIBLE);
        ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.announceWebView));
        ShadowWebView.LoadData shown = web.getLastLoadData();
        // post trims the reply, so this equality holds only if the HTML the app loaded has no
        // leading or trailing whitespace either.
        assertEquals(AppHost.post("announcement.php"), shown.data);

        main.findViewById(R.id.announceOk).performClick();
        assertNotEquals(View.VISIBLE, frame.getVisibility());

        // Away to another screen and back: onRestart clears the flags.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // The same lifecycle order as AppHost.resume, written out here.
        in.callActivityOnPause(main);
        in.callActivityOnStop(main);
        in.callActivityOnRestart(main);
        in.callActivityOnStart(main);
        in.callActivityOnResume(main);
        // settle waits until the screen's text has stayed unchanged for 1.5 s, for at most 10 s,
        // which gives a late fetch time to show the frame before the checks.
        AppHost.settle(main, 1500, 10000);
        assertNotEquals(View.VISIBLE, frame.getVisibility());
        // assertSame, not assertEquals: the last load must be the very same LoadData object, so
        // even a second load with identical HTML would fail.
        assertSame(shown, web.getLastLoadData());
    }

    /**
     * Match 2 is the last of the four fetches, so once its slot holds a non-empty string all four
     * slots are filled; null or empty means it is not fetched yet.
     */
    private static MainActivity loginAndWaitForSharedDecks() throws Exception {
        MainActivity main = AppHost.login(null, null);
        // GetDecksThread fetches deck 1, deck 2, match 1, match 2, in that order.
        AppHost.waitUntil("the shared decks", () -> {
            String last = AppState.getState().getSharedMatch(2);
            return last != null && last.length() > 0;
        });
        return main;
    }

    @Test
    public void nextSingleGameIsDealtFromTheSharedDeck() throws Exception {
        MainActivity main = loginAndWaitForSharedDecks();
        int dealer = AppState.getState().getNextDealer().getId();
        // The slot is keyed by the next dealer's id; split takes a regex, so the pipe is escaped,
        // and field 0 is the deck id and field 1 the card string.
        String[] served = AppState.getState().getSharedDeck(dealer).split("\\|");

        CassinoActivity game = AppHost.open(main, R.id.mainNewGame);
        CassinoModel model = game.getCassinoModel();
        assertEquals(Long.parseLong(served[0]), model.getDeck().getDeckId());
        assertEquals(served[1], model.getDeck().getStatsFormat());
        // Dealing empties the slot to "" rather than null, which is why the wait below can poll it
        // with length().
        assertEquals("", AppState.getState().getSharedDeck(dealer));

        // Back on the menu, the emptied slot is filled with the next deck, not the one dealt.
        game.onBackPressed();
        AppHost.resume(main);
        AppHost.waitUntil("the next deck", () -> AppState.getState().getSharedDeck(dealer).length() > 0);
        // Ids are compared as strings, so a refill that carries the same deck id fails here.
        assertNotEquals(served[0], AppState.getState().getSharedDeck(dealer).split("\\|")[0]);
    }

    @Test
    public void newMatchsFirstGameIsDealtFromTheSharedMatch() throws Exception {
        MainActivity main = loginAndWaitForSharedDecks();
        int slot = AppState.getState().getNextDealer().getId();
        // The shared match is JSON whose "match" array holds one entry per game; in the first
        // entry's deck string, field 0 is read as the match id, 2 as the deck id, 3 as the cards
        // and 4 as the dealer id.
        String[] first = new JSONObject(AppState.getState().getSharedMatch(slot))
                .getJSONArray("match").getJSONObject(0).getString("deck").split("\\|");

        CassinoModel model = AppHost.<CassinoActivity>open(main, R.id.mainNewMatch).getCassinoModel();
        assertEquals(Long.parseLong(first[0]), model.getMatch().getMatchId());
        assertEquals(Long.parseLong(first[2]), model.getDeck().getDeckId());
        assertEquals(first[3], model.getDeck().getStatsFormat());
        assertEquals(Integer.parseInt(first[4]), model.getDealer().getId());
    }

    @Test
    public void aSharedMatchWithNoDecksIsDealtAShuffledDeck() throws Exception {
        MainActivity main = loginAndWaitForSharedDecks();
        int slot = AppState.getState().getNextDealer().getId();
        // An empty "match" array leaves no deck to deal, so the match must fall back to one of its
        // own.
        AppState.getState().setSharedMatch(slot, "{\"match\":[]}");

        CassinoModel model = AppHost.<CassinoActivity>open(main, R.id.mainNewMatch).getCassinoModel();
        assertEquals(0, model.getDeck().getDeckId());
        // The test expects deck id 0 here, and two characters per card in the stats format: 104
        // characters give 52 cards.
        assertEquals(52, model.getDeck().getStatsFormat().length() / 2);
    }
}
