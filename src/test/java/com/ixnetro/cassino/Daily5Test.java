/*
 * Tests the Daily-5 screen against the locally running game server, putting other players' results
 * on it through direct POSTs. finishOnAnotherDevice starts a Daily-5 for an account and closes it
 * with matchOver.php under the returned matchId, so the server holds a finished result for that
 * day. The screen is reached through login and the main menu, and openDaily5 waits until Start or
 * the score line shows. One test plays all five games by advancing the device clock, checks each
 * dealt deck against the server's list and compares the uploaded match and the shown rank. The
 * others cover moving between days and a start that is refused.
 */
package com.ixnetro.cassino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnetro.cassino.model.Deck;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The Daily-5: the results of a day, Prev/Next, playing today's five decks, a refused second start. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixnetro.cassino.view")
public class Daily5Test {
    /**
     * One day in milliseconds; subtracting it from now gives a moment in yesterday for the date
     * strings.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
        AppHost.startServer();
    }

    @After
    public void tearDown() {
        // COMPUTER_PLAYER is static, so it is reset after each test and a later test in the same
        // JVM does not start with the computer playing.
        CassinoActivity.COMPUTER_PLAYER = false;
    }

    private static String day(String pattern, long millis) {
        // Uses the JVM's default zone and locale, so "EEEE" gives the full weekday name and "EE"
        // the short one.
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /** A finished Daily-5 of the given day for an account, sent as that account's device sends it. */
    private static void finishOnAnotherDevice(String account, String yyyyMMdd, int points, int computer) throws Exception {
        // playDaily5.php answers with JSON carrying the matchId that matchOver.php needs to close
        // that same match.
        long matchId = new JSONObject(AppHost.post("playDaily5.php", "account", account, "date", yyyyMMdd)).getLong("matchId");
        String now = day("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
        // The match field is pipe-separated: points, computer points, the literal 5, the start and
        // end times (both now), 0, and the match id.
        AppHost.post("matchOver.php", "account", account, "date", now, "txNum", "1",
                "match", points + "|" + computer + "|5|" + now + "|" + now + "|0|" + matchId);
    }

    private static Daily5Activity openDaily5(MainActivity main) throws Exception {
        Daily5Activity d5 = AppHost.open(main, R.id.mainDaily5);
        // Which of the two shows depends on whether the account has played today, so waiting for
        // either covers both cases.
        AppHost.waitUntil("today's Daily-5", () -> d5.findViewById(R.id.daily5Start).getVisibility() == View.VISIBLE
                || d5.findViewById(R.id.daily5Score).getVisibility() == View.VISIBLE);
        return d5;
    }

    private static List<String> row(ListView list, int i) {
        // Builds each row straight from the adapter with no view to reuse, independent of which
        // rows the ListView has laid out; every child of the row is read as a TextView.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
        List<String> texts = new ArrayList<>();
        for (int c = 0; c < row.getChildCount(); c++) {
            texts.add(((TextView) row.getChildAt(c)).getText().toString());
        }
        return texts;
    }

    @Test
    public void resultsShowTheDayAndItsRowsAndPrevNextMoveBetweenDays() throws Exception {
        long now = System.currentTimeMillis();
        // Asks for a fresh server id; the rename below passes "user" plus that id as the old name.
        String rival = AppHost.post("getUsername.php", "assign", "Y");
        String rivalName = AppHost.uniqueName("rival");
        AppHost.post("changeUsername.php", "server_id", rival, "old_username", "user" + rival,
                "new_username", rivalName, "old_hint", "", "new_hint", "rivalhint");
        // Only the rival finishes yesterday, so yesterday's list must have exactly one row.
        finishOnAnotherDevice(rival, day("yyyyMMdd", now - DAY), 30, 22);

        Daily5Activity d5 = openDaily5(AppHost.login(AppHost.uniqueName("today"), "todayhint"));
        assertEquals(day("EEEE", now), AppHost.text(d5, R.id.daily5Date));
        assertEquals("- Start -", AppHost.text(d5, R.id.daily5Start));
        // Today is the newest day, so Next is INVISIBLE rather than GONE and keeps its place in
        // the layout.
        assertEquals(View.INVISIBLE, d5.findViewById(R.id.daily5Next).getVisibility());
        assertEquals("< " + day("EE", now - DAY), AppHost.text(d5, R.id.daily5Prev));

        d5.findViewById(R.id.daily5Prev).performClick();
        AppHost.waitUntil("yesterday's results", () -> d5.findViewById(R.id.daily5Score).getVisibility() == View.VISIBLE);
        assertEquals(day("EEEE", now - DAY), AppHost.text(d5, R.id.daily5Date));
        // The logged-in user played nothing yesterday.
        assertEquals("Score: Did Not Play", AppHost.text(d5, R.id.daily5Score));
        assertEquals(day("EE", now) + " >", AppHost.text(d5, R.id.daily5Next));
        ListView list = d5.findViewById(R.id.daily5List);
        assertEquals(1, list.getAdapter().getCount());
        // Columns: rank 1, the rival's name, 30 and 22 as sent, then 8, which is 30 − 22.
        assertEquals(List.of("1", rivalName, "30", "22", "8"), row(list, 0));

        d5.findViewById(R.id.daily5Next).performClick();
        AppHost.waitUntil("today again", () -> d5.findViewById(R.id.daily5Start).getVisibility() == View.VISIBLE);
        assertEquals(day("EEEE", now), AppHost.text(d5, R.id.daily5Date));
        // Today's view hides the results list with GONE.
        assertEquals(View.GONE, list.getVisibility());
    }

    /** Runs the game screen, the computer playing the player's side, until it opens the score sheet. */
    private static GameOverActivity play(CassinoActivity game) throws Exception {
        // Allows 180 s of wall time per game.
        long end = System.currentTimeMillis() + 180000;
        while (shadowOf(game).peekNextStartedActivity() == null) {
            // Each pass sets the device clock 500 ms past its uptime before idling, so steps the
            // game posted with a delay can come due; the loop ends once the game screen has
            // started the score sheet.
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
            assertTrue("the game did not end", System.currentTimeMillis() < end);
        }
        return (GameOverActivity) AppHost.next(game);
    }

    @Test
    public void startPlaysTodaysFiveDecksInOrderUploadsTheMatchAndShowsTheRank() throws Exception {
        // Creates an empty "auto" file in the app's external files directory before login; play
        // never takes a player turn itself, so the games rely on the app playing that side.
        new File(CassinoApplication.getInstance().getExternalFilesDir(null), "auto").createNewFile();
        String today = day("yyyyMMdd", System.currentTimeMillis());
        // Today's five decks, fetched without an account, are the list that each game's deal is
        // checked against.
        JSONArray decks = new JSONObject(AppHost.post("playDaily5.php", "date", today)).getJSONArray("match");
        Daily5Activity d5 = openDaily5(AppHost.login(AppHost.uniqueName("five"), "fivehint"));

        d5.findViewById(R.id.daily5Start).performClick();
        // Waits until d5 has started an activity, then builds that activity.
        AppHost.waitUntil("the game screen", () -> shadowOf(d5).peekNextStartedActivity() != null);
        Activity game = AppHost.next(d5);
        GameOverActivity sheet = null;
        for (int g = 0; g < 5; g++) {
            Deck deck = ((CassinoActivity) game).getCassinoModel().getDeck();
            String[] entry = decks.getJSONObject(g).getString("deck").split("\\|");
            // Entry field 2 must equal the deck id, and the cards in field 3 are checked with
            // hasSameCards rather than an exact string match.
            assertEquals(Long.parseLong(entry[2]), deck.getDeckId());
            assertTrue(deck.hasSameCards(entry[3]));
            sheet = play((CassinoActivity) game);
            assertEquals("Game " + (g + 1), AppHost.text(sheet, R.id.totalOrScore));
            // Games 1 to 4 show "Continue Daily-5", which opens the next game; after game 5 the
            // same button reads "Check Rank".
            assertEquals(g < 4 ? "Continue Daily-5" : "Check Rank", AppHost.text(sheet, R.id.newMatchButton));
            if (g < 4) {
                game = AppHost.open(sheet, R.id.newMatchButton);
            }
        }
        String points = AppHost.text(sheet, R.id.you_match);
        String computer = AppHost.text(sheet, R.id.computer_match);
        // A one-element array lets the lambda keep the last reply, since captured locals must be
        // effectively final.
        JSONObject[] onServer = {null};
        // Polls getDaily5.php until the reply has a "user" entry; BooleanSupplier cannot throw
        // checked exceptions, so a failed POST becomes an AssertionError.
        AppHost.waitUntil("the uploaded match", () -> {
            try {
                onServer[0] = new JSONObject(AppHost.post("getDaily5.php", "account", MainActivity.acct, "date", today));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return onServer[0].has("user");
        });
        JSONObject user = onServer[0].getJSONObject("user");
        // The server's p and c must match the sheet's totals; they are compared as one joined
        // string.
        assertEquals(points + "|" + computer, user.getInt("p") + "|" + user.getInt("c"));

        Daily5Activity rank = AppHost.open(sheet, R.id.newMatchButton);
        AppHost.waitUntil("the rank", () -> rank.findViewById(R.id.daily5Score).getVisibility() == View.VISIBLE);
        // The score line shows points and computer points, then rank r out of the server's total.
        assertEquals("Score: " + points + " - " + computer + "  (" + user.getInt("r") + " / "
                + onServer[0].getInt("total") + ")", AppHost.text(rank, R.id.daily5Score));
        assertEquals(View.GONE, rank.findViewById(R.id.daily5Start).getVisibility());
    }

    @Test
    public void aSecondStartTheSameDayIsRefusedWithTheServersMessage() throws Exception {
        Daily5Activity d5 = openDaily5(AppHost.login(AppHost.uniqueName("again"), "againhint"));
        assertEquals("- Start -", AppHost.text(d5, R.id.daily5Start));
        // The same player has meanwhile finished today's Daily-5 on another device.
        finishOnAnotherDevice(MainActivity.acct, day("yyyyMMdd", System.currentTimeMillis()), 12, 9);

        // The screen still shows Start from before the other device finished, so any refusal must
        // come from the server when Start is clicked.
        d5.findViewById(R.id.daily5Start).performClick();
        AppHost.waitUntil("the refusal", () -> "Daily-5 already played today".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(d5).peekNextStartedActivity());
        // After the refusal no game is open and AppState keeps no Daily-5.
        assertNull(AppState.getState().getDaily5());
    }
}
