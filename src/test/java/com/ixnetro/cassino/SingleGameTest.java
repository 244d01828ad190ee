/*
 * Drives whole games and matches against the computer through the app's own screens, from login on
 * the main menu to the score sheet. It then checks what the screens, the stored state and the
 * server's counts show. Each test gets a new device and a running game server from AppHost and
 * logs in under a unique name. From there it opens screens with open, waits with run or waitUntil,
 * and reaches the score sheet with sheet. Moves are made by clicking card views and a button-bar
 * button. Results come from the sheet's text views and from stats3.php, read only after
 * UploadStatsThread.current has gone null.
 */
package com.ixnetro.cassino;

import static com.ixnetro.cassino.AppHost.open;
import static com.ixnetro.cassino.AppHost.resume;
import static com.ixnetro.cassino.AppHost.run;
import static com.ixnetro.cassino.AppHost.sheet;
import static com.ixnetro.cassino.AppHost.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;

import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.model.Card;
import com.ixnetro.cassino.model.Player;
import com.ixnetro.cassino.view.AnimatedView;
import com.ixnetro.cassino.view.CardContainerView;
import com.ixnetro.cassino.web.UploadStatsThread;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Games against the computer from the main menu to the score sheet. The game screen's animations
 * (view package) read the host's clock, so a whole game runs in seconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixnetro.cassino.view")
public class SingleGameTest {
    @Before
    public void setUp() throws Exception {
        // Every test logs in and most read their uploads back from the server, so both the device
        // and the server must be ready before each one.
        AppHost.newDevice();
        AppHost.startServer();
    }

    @Test
    public void playerTrailsCapturesAndBuildsToTheScoreSheetWhichIsUploaded() throws Exception {
        MainActivity main = login();
        // The deal the opponent, dealer of a first game, hands out: player 2h 7d js 4c,
        // computer 9s 9h 8c 6d, board 5c 3h qd kc; then the rest of the pack in order.
        String deal = "2h7d9s9h5c3hjs4c8c6dqdkc";
        // Once the menu's download of the shared decks is done, the deal takes the dealer's slot.
        AppHost.waitUntil("the shared decks", () -> AppState.getState().getSharedMatch(2) != null);
        // Stores the opponent's shared deck only after the menu's download has filled the slots,
        // since that download would otherwise replace it. rest() appends every card that the deal
        // does not name, so the string lists all 52 cards once.
        AppState.getState().setSharedDeck(Player.OPPONENT.getId(), "7|" + deal + rest(deal));
        CassinoActivity game = open(main, R.id.mainNewGame);

        // 2h on 5c builds 7, and 7d then captures that build, which is found on the board through
        // its 2h. The player's pile must then hold all three cards.
        move(game, "Build 7's", "2h", "5c");
        move(game, "Capture", "7d", "2h");
        assertTrue(game.getCassinoModel().getPlayerPile().containsAll(cards("2h5c7d")));
        move(game, "Trail", "js");
        assertTrue(game.getCassinoModel().getBoardCards().contains(Card.deserialize("js")));

        Activity sheet = sheet(game);
        // The sheet's Cards line holds two counts joined by a dash, and together they must cover
        // the 52-card pack.
        String[] cards = AppHost.text(sheet, R.id.mostCards).replace("Cards: ", "").split("-");
        assertEquals(52, Integer.parseInt(cards[0]) + Integer.parseInt(cards[1]));
        int you = number(sheet, R.id.you_total);
        int computer = number(sheet, R.id.computer_total);
        // Each side's total must equal the sum of its six category fields, which number() adds
        // after trimming each one.
        assertEquals(you, number(sheet, R.id.you_cards, R.id.you_spades, R.id.you_aces, R.id.you_big, R.id.you_little, R.id.you_sweeps));
        assertEquals(computer, number(sheet, R.id.computer_cards, R.id.computer_spades, R.id.computer_aces, R.id.computer_big, R.id.computer_little, R.id.computer_sweeps));
        // Stored with its stats, then uploaded from there to gameOver.php.
        JSONObject onServer = uploaded("games");
        // The server's year-to-date game counts for this account must show a win only if the
        // player's total is higher and a loss only if it is lower. A tie gives 0 and 0.
        assertEquals(you > computer ? 1 : 0, onServer.getInt("w"));
        assertEquals(you < computer ? 1 : 0, onServer.getInt("l"));
    }

    @Test
    public void matchTo21ContinuesUntilOneSidePasses20() throws Exception {
        MainActivity main = login();
        // Creates the auto file in the app's external files directory before the match opens.
        // After that the test makes no moves of its own, and the games reach their sheets anyway.
        computerPlaysThePlayer();
        Activity sheet = sheet(open(main, R.id.mainNewMatch));
        int you = number(sheet, R.id.you_total);
        int computer = number(sheet, R.id.computer_total);
        // While the button reads Continue Match, the match line must show the running sums of all
        // game totals so far, and New Game must stay hidden. you and computer add each new sheet's
        // totals.
        while (AppHost.text(sheet, R.id.newMatchButton).equals("Continue Match")) {
            assertEquals(you + "-" + computer, AppHost.text(sheet, R.id.you_match) + "-" + AppHost.text(sheet, R.id.computer_match));
            assertEquals(View.GONE, sheet.findViewById(R.id.newGameButton).getVisibility());
            sheet = sheet(open(sheet, R.id.newMatchButton));
            you += number(sheet, R.id.you_total);
            computer += number(sheet, R.id.computer_total);
        }
        assertEquals(you + "-" + computer, AppHost.text(sheet, R.id.you_match) + "-" + AppHost.text(sheet, R.id.computer_match));
        // The loop ends when the button's label changes, and by then one side's running sum must
        // be above 20. For example, 19 plus a game's 4 gives 23.
        assertTrue(Math.max(you, computer) > 20);
        assertEquals(you > computer ? "You Win" : you < computer ? "You Lose" : "Tie", AppHost.text(sheet, R.id.who_wins).trim());
        assertEquals("New Match to 21", AppHost.text(sheet, R.id.newMatchButton));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.newGameButton).getVisibility());
        // A finished match is uploaded as one match, counted as a win or a loss by the same
        // comparison used for games.
        JSONObject onServer = uploaded("matches");
        assertEquals(you > computer ? 1 : 0, onServer.getInt("w"));
        assertEquals(you < computer ? 1 : 0, onServer.getInt("l"));
    }

    @Test
    public void leftGameIsResumedThenQuitAsCanceled() throws Exception {
        MainActivity main = login();
        CassinoActivity game = open(main, R.id.mainNewGame);
        // Waits until the game waits for the player, so the saved model is taken between turns and
        // not during an animation.
        run("the player's turn", () -> waiting(game));
        String left = game.getCassinoModel().serialize();
        game.onBackPressed();
        // Brings the main menu back so that its buttons relabel for the stored game.
        resume(main);
        assertEquals("Resume Game", AppHost.text(main, R.id.mainNewGame));
        assertEquals("Quit Game", AppHost.text(main, R.id.mainNewMatch));

        CassinoActivity again = open(main, R.id.mainNewGame);
        // Compares only after the four hand cards are on screen; the resumed model must then
        // serialize exactly like the one that was left.
        run("the hand on the screen", () -> handShown(again) == 4);
        assertEquals(left, again.getCassinoModel().serialize());
        again.onBackPressed();
        resume(main);

        // With a game stored, the second menu button quits it, but only after a confirmation
        // dialog.
        main.findViewById(R.id.mainNewMatch).performClick();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Quit Game?", shadowOf(quit).getTitle().toString());
        assertEquals("Are you sure?", shadowOf(quit).getMessage().toString());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls because the menu relabels only after the quit takes effect, and not at the moment
        // of the click.
        AppHost.waitUntil("the menu", () -> AppHost.text(main, R.id.mainNewGame).equals("New Single Game"));
        assertEquals("New Match to 21", AppHost.text(main, R.id.mainNewMatch));
        // The stand-in counts a game uploaded as canceled as a loss.
        assertEquals(1, uploaded("games").getInt("l"));
    }

    @Test
    public void leftMatchIsQuitAsACanceledMatch() throws Exception {
        MainActivity main = login();
        CassinoActivity game = open(main, R.id.mainNewMatch);
        // The match is left at the player's turn, just as the single game is, so that a stored
        // match exists to quit.
        run("the player's turn", () -> waiting(game));
        game.onBackPressed();
        resume(main);
        assertEquals("Resume Match", AppHost.text(main, R.id.mainNewGame));
        main.findViewById(R.id.mainNewMatch).performClick();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Quit Match?", shadowOf(quit).getTitle().toString());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil("the menu", () -> AppHost.text(main, R.id.mainNewMatch).equals("New Match to 21"));
        // The quit match must reach the server as one match counted as a loss.
        assertEquals(1, uploaded("matches").getInt("l"));
    }

    @Test
    public void secondGamesSheetLeadsThroughTheAdIntoTheNextGame() throws Exception {
        MainActivity main = login();
        Activity first = sheet(open(main, R.id.mainNewGame));
        // The first game's sheet leaves no ad due, and the second game's sheet sets AdMob.showAd.
        assertFalse(AdMob.showAd);
        Activity second = sheet(open(first, R.id.newGameButton));
        assertTrue(AdMob.showAd);

        second.findViewById(R.id.newGameButton).performClick();
        // New Game on the second sheet only finishes the sheet. The next game starts later from
        // that sheet, as the check below shows.
        assertTrue(second.isFinishing());
        resume(main);
        // The ad shows on the main menu, the music muted; the next game starts when it is dismissed.
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Nothing is started while the ad is up. run then advances until the sheet starts
        // CassinoActivity, and by that point the music must be unmuted and the flag cleared.
        assertNull(shadowOf(second).peekNextStartedActivity());
        run("the next game", () -> shadowOf(second).peekNextStartedActivity() != null);
        assertEquals(CassinoActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertFalse(AdMob.showAd);
    }

    @Test
    public void adDueWithNoAdLoadedIsReportedToTheServer() throws Exception {
        MainActivity main = login();
        // The strategy tips set an ad due; no game has loaded one.
        open(open(main, R.id.mainMore), R.id.strategyTipsButton);
        resume(main);
        // Polls the server's list of ad reports for this account until at least one is listed.
        AppHost.waitUntil("the report", () -> adReports().length() > 0);
        JSONObject report = adReports().getJSONObject(0);
        // The report must carry show_num 0 and the strategy tips as its source, and the due flag
        // must then be cleared.
        assertEquals("0", report.getString("show_num"));
        assertEquals("StrategyTips", report.getString("source"));
        assertFalse(AdMob.showAd);
    }

    @Test
    @Config(shadows = NoFillAds.class, instrumentedPackages = {"com.ixnetro.cassino.view", "com.ixnetro.cassino.admob",
            "com.google.android.gms.ads.interstitial"})
    public void anAdSlotWithNoFillIsAskedAgainForItsOwnUnit() throws Exception {
        // requested is a static list on the shadow class, so it is cleared first to drop requests
        // left by earlier tests.
        NoFillAds.requested.clear();
        MainActivity main = login();
        CassinoActivity game = open(main, R.id.mainNewGame);
        String unit1 = main.getString(R.string.cassinoVidImg1);
        AppHost.waitUntil("the first ad request", () -> !NoFillAds.requested.isEmpty());
        // The first request must be for the unit named by cassinoVidImg1.
        assertEquals(unit1, NoFillAds.requested.get(0));
        // A minute on, past the slot's wait between requests, the game's next turns ask again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Playing the game out to its sheet gives the later turns their chance to ask again. At
        // least two requests for the same unit must be recorded, and the list is printed if the
        // check fails.
        sheet(game);
        assertTrue(NoFillAds.requested.toString(), Collections.frequency(NoFillAds.requested, unit1) >= 2);
    }

    @Test
    public void exampleGameIsPlayedByTheComputerOnBothSides() throws Exception {
        MainActivity main = login();
        Activity help = open(main, R.id.mainMore);
        CassinoActivity game = open(help, R.id.helpExample);
        // The flag is set while the example runs and must be cleared again by the time the sheet
        // shows.
        assertTrue(CassinoActivity.COMPUTER_PLAYER);
        Activity sheet = sheet(game);
        // Both follow-on buttons are hidden, so the example sheet leads neither to a game nor to a
        // match.
        assertEquals(View.GONE, sheet.findViewById(R.id.newGameButton).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.newMatchButton).getVisibility());
        assertFalse(CassinoActivity.COMPUTER_PLAYER);
        JSONObject onServer = uploaded("games");
        // The example must upload neither a win nor a loss for this account.
        assertEquals(0, onServer.getInt("w") + onServer.getInt("l"));

        // With a game stored, the example is refused and the stored game kept.
        resume(help);
        resume(main);
        CassinoActivity stored = open(main, R.id.mainNewGame);
        // A game is first stored at the player's turn, so that the example has something to be
        // refused for.
        run("the player's turn", () -> waiting(stored));
        String left = stored.getCassinoModel().serialize();
        stored.onBackPressed();
        resume(main);
        Activity helpAgain = open(main, R.id.mainMore);
        helpAgain.findViewById(R.id.helpExample).performClick();
        // The refusal shows only a toast and starts no activity.
        assertEquals("Quit game or match first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(helpAgain).getNextStartedActivity());
        AppState.clearAppState();
        // Even after clearAppState, getState must give a model whose serialized form equals the
        // one that was left.
        assertEquals(left, AppState.getState().getModel().serialize());
    }

    @Test
    public void settingsAreStoredAndTheNextGameFollowsThem() throws Exception {
        MainActivity main = login();
        Activity help = open(main, R.id.mainMore);
        Activity settings = open(help, R.id.helpSettings);
        // Turns sweeps and flash off and selects 3x speed. Clearing AppState before reading proves
        // the values were kept beyond the in-memory state.
        settings.findViewById(R.id.sweepsBox).performClick();
        settings.findViewById(R.id.flashPlayerBox).performClick();
        settings.findViewById(R.id.animation_speed_3x).performClick();
        AppState.clearAppState();
        assertFalse(AppState.getState().getSweepSetting());
        assertFalse(AppState.getState().getFlashPlayerSetting());
        assertEquals(3, AppState.getState().getAnimationSpeed());

        resume(main);
        CassinoActivity game = open(main, R.id.mainNewGame);
        AnimatedView view = game.findViewById(R.id.topView);
        AppHost.waitUntil("the deal", () -> handShown(game) == 4);
        // The next game must follow every setting: its first hand card must have a dark green
        // background, the model must have sweeps off, and nonTurnDelay must be 750 at 3x.
        assertEquals(ContextCompat.getColor(game, R.color.dark_green),
                ((ColorDrawable) view.getHandCards().getChildAt(0).getBackground()).getColor());
        assertFalse(game.getCassinoModel().getPlayerUseSweeps());
        assertEquals(750, AnimatedView.nonTurnDelay);

        run("the player's turn", () -> waiting(game));
        game.onBackPressed();
        CheckBox sweeps = open(help, R.id.helpSettings).findViewById(R.id.sweepsBox);
        // With a game under way, a click on the sweeps box is refused with a toast. The box stays
        // unchecked, and the setting read after clearAppState stays off.
        sweeps.performClick();
        assertEquals("Can't change setting in the middle of a game or match", ShadowToast.getTextOfLatestToast());
        assertFalse(sweeps.isChecked());
        AppState.clearAppState();
        assertFalse(AppState.getState().getSweepSetting());
    }

    private static MainActivity login() throws Exception {
        // Each test gets a fresh name, so its server counts begin at zero and a single upload
        // reads as 1.
        return AppHost.login(AppHost.uniqueName("solo"), "solohint");
    }

    private static void computerPlaysThePlayer() throws Exception {
        new File(CassinoApplication.getInstance().getExternalFilesDir(null), "auto").createNewFile();
    }

    private static int handShown(CassinoActivity game) {
        AnimatedView view = game.findViewById(R.id.topView);
        // Gives 0 until the hand view exists, so callers can poll before the deal.
        return view.getHandCards() == null ? 0 : view.getHandCards().getChildCount();
    }

    /** Picks the board cards and the hand card on the screen and taps the named button. */
    private static void move(CassinoActivity game, String button, String handCard, String... boardCards) throws Exception {
        // Clicks the board cards first, then every hand card whose first card serializes to
        // handCard. It finally clicks the first visible button whose text matches exactly.
        run("the player's turn", () -> waiting(game));
        AnimatedView view = game.findViewById(R.id.topView);
        for (String card : boardCards) {
            // Uses the first board view that holds the named card; for a build this is the view of
            // the build containing it.
            view.getBoardCardContainerViews(cards(card)).get(0).performClick();
        }
        for (int i = 0; i < view.getHandCards().getChildCount(); i++) {
            CardContainerView card = (CardContainerView) view.getHandCards().getChildAt(i);
            if (card.getCard(0).serialize().equals(handCard)) {
                card.performClick();
            }
        }
        ViewGroup bar = game.findViewById(R.id.button_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            Button b = (Button) bar.getChildAt(i);
            if (b.getVisibility() == View.VISIBLE && b.getText().toString().equals(button)) {
                b.performClick();
                return;
            }
        }
        // When no visible button matches, the error includes the screen so the failure shows what
        // was offered.
        throw new AssertionError("no " + button + " button: " + AppHost.screen(game));
    }

    /** The ad reports (admobShows.php) that the stand-in has from this user. */
    private static JSONArray adReports() {
        try {
            return new JSONArray(AppHost.post("admobShows.json", "account", MainActivity.acct));
        } catch (Exception e) {
            // Turns checked failures into an AssertionError, so callers such as the waitUntil
            // condition need not handle checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** What the stand-in counts for this user this year ("games" or "matches") once the upload is done. */
    private static JSONObject uploaded(String what) throws Exception {
        // Waits until the upload thread is gone before asking stats3.php, so the counts include
        // this game. The reply is then read down through stats, YTD and the kind to the account's
        // own figures.
        AppHost.waitUntil("the upload", () -> UploadStatsThread.current == null);
        return new JSONObject(AppHost.post("stats3.php", "account", MainActivity.acct))
                .getJSONObject("stats").getJSONObject("YTD").getJSONObject(what).getJSONObject("you");
    }

    private static int number(Activity sheet, int... ids) {
        int sum = 0;
        for (int id : ids) {
            // Sums the trimmed integer text of each view; a single id just reads one number.
            sum += Integer.parseInt(AppHost.text(sheet, id).trim());
        }
        return sum;
    }

    private static ArrayList<Card> cards(String cards) {
        ArrayList<Card> list = new ArrayList<>();
        // Splits the string into two-character card codes, so "2h5c7d" gives 2h, 5c and 7d. The
        // length must be even, or substring overruns.
        for (int i = 0; i < cards.length(); i += 2) {
            list.add(Card.deserialize(cards.substring(i, i + 2)));
        }
        return list;
    }

    /** The cards of a full pack not named, in rank then suit order (a suit letter is no rank). */
    private static String rest(String named) {
        StringBuilder rest = new StringBuilder();
        // For the first game's deal, 2h and the other eleven named cards are skipped. The
        // remaining 40 codes are then appended once each, in rank then suit order.
        for (char rank : "123456789tjqk".toCharArray()) {
            for (char suit : "shdc".toCharArray()) {
                if (!named.contains("" + rank + suit)) {
                    rest.append(rank).append(suit);
                }
            }
        }
        return rest.toString();
    }
}
