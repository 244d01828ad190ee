/*
 * Tests Play Others end to end: the lobby, matchmaking, a two-game match, resuming a match and
 * Notify Me. The other side is a Rival, a second server account that the test drives through plain
 * HTTP calls while keeping its own CassinoModel of the game. Activities are built by hand from the
 * intents their predecessors started (open and moveOn), and run() advances the main looper's clock
 * while letting the rival poll and move. State is shared through MainActivity.acct, AppState's
 * stored match, the static CassinoActivity.COMPUTER_PLAYER and the paused choreographer set in
 * startMatch. The rival must place its waiting request before Play Now is clicked, and startGame
 * must come before step.
 */
package com.ixnetro.cassino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.ixnetro.cassino.model.Capture;
import com.ixnetro.cassino.model.Card;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.Deck;
import com.ixnetro.cassino.model.HthGame;
import com.ixnetro.cassino.model.HthMatch;
import com.ixnetro.cassino.model.Player;
import com.ixnetro.cassino.model.Turn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** Play Others: the lobby, matchmaking, a match, resume and Notify Me, against another device. */
@RunWith(RobolectricTestRunner.class)
public class PlayOthersTest {
    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
        AppHost.startServer();
    }

    /** Logs in with a personal name and opens Play Others from the main menu. */
    private static Activity openLobby(String prefix) throws Exception {
        // Play Others needs a personal login, so the helper logs in with a unique name and then
        // opens the lobby from the main menu.
        MainActivity main = AppHost.login(AppHost.uniqueName(prefix), "somehint");
        Activity lobby = AppHost.open(main, R.id.mainHead2Head);
        // Play Now stays disabled until the lobby has loaded the user's data, so clicks before
        // this wait would do nothing.
        AppHost.waitUntil("the user's data", () -> lobby.findViewById(R.id.head2headPlayNowButton).isEnabled());
        return lobby;
    }

    /**
     * Waits for the latest alert dialog to be showing with exactly this title, so an older dialog
     * with another title does not satisfy the wait.
     */
    private static AlertDialog dialog(String title) {
        AppHost.waitUntil(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * String.valueOf turns a missing message into "null" rather than throwing inside an assertion.
     */
    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Builds, as the system would, the activity that {@code from} started last. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent, so each started activity can be opened only
        // once through this helper.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() carries the new activity through creation to a resumed, visible state.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** As the system moves on from a screen: it pauses, the next one opens, it stops (and ends if finished). */
    private static <T extends Activity> ActivityController<T> moveOn(ActivityController<?> from, Class<T> cls) {
        // The steps follow the system's order: pause the old screen, open the next, then stop the
        // old one. It is destroyed only if it finished; otherwise it stays stopped behind the new
        // one.
        from.pause();
        ActivityController<T> next = open(from.get(), cls);
        from.stop();
        if (from.get().isFinishing()) {
            from.destroy();
        }
        return next;
    }

    /**
     * Runs the main looper, its clock 100 ms on per pass, while the rival plays its part. The game's
     * animations run in real time, its delays, frames and turn timers (90 s) on the looper's clock.
     */
    private static void run(String what, Rival rival, BooleanSupplier done) throws Exception {
        // A wall-clock cap of 120 s. Each pass sleeps 1 ms of real time and moves the looper's
        // clock on by 100 ms, so a 90 s turn timer expires after 900 passes.
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // rival is null when only the app side has to progress.
            if (rival != null) {
                rival.step();
            }
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Play Now on the lobby while the rival waits; Yes on both sides; returns the game screen. */
    private static ActivityController<HthCassinoActivity> startMatch(Activity lobby, Rival rival) throws Exception {
        // The rival must already be waiting, or Play Now would find no one to offer.
        assertEquals("WAIT", rival.request("hth_make_request.php").getString("status"));
        lobby.findViewById(R.id.head2headPlayNowButton).performClick();
        AlertDialog offer = dialog("Accept Game?");
        assertTrue(message(offer), message(offer).startsWith("Play " + rival.name + " ?"));
        assertEquals("ACCEPTED", rival.request("hth_wait_accept.php").getString("status"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rival polls validation until it is validated, and the lobby must have started the
        // game screen before that screen can be built.
        AppHost.waitUntil("the match", () -> rival.validated() && shadowOf(lobby).peekNextStartedActivity() != null);
        ShadowChoreographer.setPaused(true); // from here on frames come with the looper's clock, not ahead of it
        // With the choreographer paused, frames follow the looper's clock at one every 50 ms,
        // which is two per 100 ms pass of run().
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(50));
        return open(lobby, HthCassinoActivity.class);
    }

    @Test
    public void lobbyShowsCoinsAndRankAndKeepsTheFriendsList() throws Exception {
        Rival friend = new Rival("pal");
        MainActivity main = AppHost.login(AppHost.uniqueName("lobby"), "somehint");
        // A coin pack bought earlier (the store's server call).
        AppHost.post("inapp_coins.php", "account", MainActivity.acct, "order_id", AppHost.uniqueName("order"), "quantity", "10");
        // The lobby is opened after the coin purchase so that it loads the extra coins.
        Activity lobby = AppHost.open(main, R.id.mainHead2Head);
        AppHost.waitUntil("the user's data", () -> lobby.findViewById(R.id.head2headPlayNowButton).isEnabled());

        JSONObject user = new JSONObject(AppHost.post("hth_get_user.php", "account", MainActivity.acct));
        // Five daily coins; the extra count is the 10 from the pack posted above.
        assertEquals("5", AppHost.text(lobby, R.id.coins_daily));
        assertEquals("10", AppHost.text(lobby, R.id.coins_extra));
        // The rank shown comes from the server's record, with the winnings in parentheses after
        // two spaces.
        assertEquals(user.getInt("rank") + "  ($0)", AppHost.text(lobby, R.id.head2head_winningsamt));

        EditText friends = lobby.findViewById(R.id.head2headFriendUsernames);
        // The typed name is upper case; after saving, the field must show the name as the server
        // stores it.
        friends.setText(friend.name.toUpperCase());
        lobby.findViewById(R.id.head2headFriendsUpdateButton).performClick();
        AppHost.waitUntil("the saved list", () -> friend.name.equals(friends.getText().toString()));
        String saved = AppHost.post("hth_get_user.php", "account", MainActivity.acct);
        assertEquals(friend.name, new JSONObject(saved).getJSONArray("friends").getJSONObject(0).getString("username"));

        String unknown = AppHost.uniqueName("nobody");
        friends.setText(friend.name + "\n" + unknown);
        lobby.findViewById(R.id.head2headFriendsUpdateButton).performClick();
        // An unknown name is listed in a dialog, and the server's record is unchanged byte for
        // byte, so the known friend in the same list is not saved either.
        assertEquals(unknown, message(dialog("Unknown Friends")));
        assertEquals(saved, AppHost.post("hth_get_user.php", "account", MainActivity.acct));
    }

    @Test
    public void playNowPairsWithAWaitingUserAndNoOrYesDecides() throws Exception {
        Activity lobby = openLobby("match");
        Rival rival = new Rival("rival");
        assertEquals("WAIT", rival.request("hth_make_request.php").getString("status"));
        lobby.findViewById(R.id.head2headPlayNowButton).performClick();
        AlertDialog offer = dialog("Accept Game?");
        // The offer names the waiting rival and its rank.
        assertTrue(message(offer), message(offer).startsWith("Play " + rival.name + " ?\nRank: "));
        JSONObject accepted = rival.request("hth_wait_accept.php");
        assertEquals("ACCEPTED", accepted.getString("status"));
        // The rival's accept reply names this device's user as its opponent.
        assertEquals(MainActivity.usernameData.username, accepted.getString("opp_username"));

        // No on the offer: the rival's validation poll then reports CANCEL.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitUntil("the refusal", () -> "CANCEL".equals(rival.status("hth_wait_validation.php")));

        rival.loseLevel = "100"; // the waiting side's terms make the match
        ActivityController<HthCassinoActivity> game = startMatch(lobby, rival);
        // The stored match carries the rival's match id and name, and the lose level of 100 set on
        // the rival's side.
        HthMatch stored = AppState.getState().getHthMatch();
        assertEquals(rival.match.getLong("id"), stored.matchId);
        assertEquals(rival.name, stored.opponentUsername);
        assertEquals(100, stored.loseLevel);
        // In this match the app's player moves first in deal 1.
        run("the first deal", null, () -> AppHost.text(game.get(), R.id.inGameScoreTextView).startsWith("Your turn, Deal#1"));
    }

    @Test
    public void aMatchRelaysTheMovesGameByGameUntilItsEndIsReported() throws Exception {
        CassinoActivity.COMPUTER_PLAYER = true; // the app's auto mode: the computer taps the user's cards
        // The speed setting is stored so that the game screen reads it when it opens.
        AppState.getState().setAnimationSpeed(3); // the fastest of the settings
        AppState.getState().storeProperties();
        Activity lobby = openLobby("player");
        Rival rival = new Rival("rival");
        ActivityController<HthCassinoActivity> game = startMatch(lobby, rival);
        // total[0] holds the app user's points and total[1] the rival's, summed over both games.
        int[] total = {0, 0};
        rival.startGame(1);
        for (int n = 1; n <= 2; n++) {
            HthCassinoActivity screen = game.get();
            // A game screen finishes once its game is over; the rival keeps playing its side in
            // the meantime.
            run("game " + n + " played out", rival, screen::isFinishing);
            // Both hands on the rival's model are empty, so the game was played out on both sides.
            assertTrue(rival.model.getPlayerHand().isEmpty() && rival.model.getOpponentHand().isEmpty());
            ActivityController<HthGameOverActivity> over = moveOn(game, HthGameOverActivity.class);
            Activity sheet = over.get();
            // The rival's model counts itself as PLAYER, so points[1] belongs to the app user.
            // With points {7, 4}, the sheet shows 4 for you and 7 for the computer.
            int[] points = rival.model.getPoints();
            assertEquals(String.valueOf(points[1]), AppHost.text(sheet, R.id.you_total));
            assertEquals(String.valueOf(points[0]), AppHost.text(sheet, R.id.computer_total));
            total[0] += points[1];
            total[1] += points[0];
            assertEquals(total[0] + "", AppHost.text(sheet, R.id.you_match));
            if (n == 1) {
                // The sheet re-created, as when the device turns: game 1 is not scored again.
                Bundle saved = new Bundle();
                // Save, destroy and rebuild the sheet from the same intent and bundle.
                over.pause().stop().saveInstanceState(saved).destroy();
                over = Robolectric.buildActivity(HthGameOverActivity.class, over.getIntent()).setup(saved);
                sheet = over.get();
                // After re-creation the match total is unchanged, and game 2 still scores 0, so
                // game 1's points were not added again.
                assertEquals(total[0] + "", AppHost.text(sheet, R.id.you_match));
                HthGame second = AppState.getState().getHthMatch().games[1];
                assertEquals(0, second.playerScore + second.opponentScore);
                sheet.findViewById(R.id.hthContinueButton).performClick();
                game = moveOn(over, HthCassinoActivity.class);
                HthCassinoActivity next = game.get();
                rival.startGame(2);
                // The rival deals game 2 from the match data; the wait ends once the new screen
                // has a model and shows a deal.
                run("game 2", rival, () -> next.getCassinoModel() != null
                        && AppHost.text(next, R.id.inGameScoreTextView).contains("Deal#"));
                // The running match score ends the status text, for example "Score:7-4".
                assertTrue(AppHost.text(next, R.id.inGameScoreTextView).endsWith("Score:" + total[0] + "-" + total[1]));
            } else {
                assertEquals(total[0] > total[1] ? "You Win" : total[0] < total[1] ? "You Lose" : "Tie",
                        AppHost.text(sheet, R.id.who_wins).trim());
                // After the last game the stored match is cleared.
                assertNull(AppState.getState().getHthMatch());
                String winner = total[0] > total[1] ? MainActivity.acct : rival.id;
                // A tie skips the server check; otherwise the winner's current_winnings on the
                // server must read 1000.
                AppHost.waitUntil("the reported end", () -> total[0] == total[1] || winnings(winner) == 1000);
            }
        }
    }

    /**
     * Checked exceptions are wrapped in an AssertionError so that this can be called inside a
     * BooleanSupplier lambda.
     */
    private static int winnings(String account) {
        try {
            return new JSONObject(AppHost.post("hth_get_user.php", "account", account)).getInt("current_winnings");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void resumePlayOthersContinuesTheMatchWhereItStood() throws Exception {
        CassinoActivity.COMPUTER_PLAYER = true;
        Activity lobby = openLobby("resume");
        Rival rival = new Rival("rival");
        ActivityController<HthCassinoActivity> game = startMatch(lobby, rival);
        rival.startGame(1);
        // On the rival's model, turn 4 with the rival to move means that the app's second move has
        // arrived.
        run("the player's second move at the rival", rival,
                () -> rival.model.getTurnNum() == 4 && rival.model.getTurn() == Player.PLAYER);
        // Back leaves the match, and the game screen is destroyed entirely.
        game.get().onBackPressed();
        game.pause().stop().destroy();
        // One step while the app is gone: the rival is on turn, so it sends its move.
        rival.step(); // the rival moves while the player is away

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new main menu offers to resume, which shows that the match survived the destroyed
        // screen.
        assertEquals("Resume Play Others", AppHost.text(main, R.id.mainHead2Head));
        main.findViewById(R.id.mainHead2Head).performClick();
        HthCassinoActivity resumed = open(main, HthCassinoActivity.class).get();
        run("the restored game", null, () -> resumed.getCassinoModel() != null
                && AppHost.text(resumed, R.id.inGameScoreTextView).contains("Deal#"));
        // The rival's position, seen from the app's side, must equal the app's restored position,
        // including the rival's move made while the app was away.
        assertEquals(where(rival.model, true), where(resumed.getCassinoModel(), false));
        assertTrue(AppHost.text(resumed, R.id.inGameScoreTextView).startsWith("Your turn, Deal#1"));
        // The app's computer player takes its turn after the resume, and the rival receives it.
        run("the player's next move at the rival", rival, () -> rival.model.getTurnNum() == 6);
    }

    /** Where a game stands, as its player sees it (or as the opponent does): hands, board, piles, turn. */
    private static String where(CassinoModel m, boolean opponentsView) {
        // Cards are serialized and sorted, so two positions compare equal whatever order each
        // model holds its cards in.
        String mine = cards(m.getPlayerHand()) + "/" + cards(m.getPlayerPile());
        String theirs = cards(m.getOpponentHand()) + "/" + cards(m.getOpponentPile());
        // For the opponent's view, the two sides swap places and the turn flag flips. When the
        // rival is on turn in its own model, PLAYER ^ true gives false, meaning it is not the
        // viewer's turn.
        return (opponentsView ? theirs + " " + mine : mine + " " + theirs) + " " + cards(m.getBoardCards())
                + " " + m.getTurnNum() + " " + (m.getTurn() == Player.PLAYER ^ opponentsView);
    }

    private static String cards(List<Card> cards) {
        // An empty list gives the empty string.
        return cards.stream().map(Card::serialize).sorted().collect(Collectors.joining());
    }

    @Test
    public void notifyMeNotifiesWhenSomeoneWaitsAndTheTapOpensPlayOthers() throws Exception {
        Activity lobby = openLobby("notify");
        lobby.findViewById(R.id.head2headNotifyMeButton).performClick();
        // Notify Me starts a service, not an activity.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HthNotificationJobService.class.getName(), start.getComponent().getClassName());
        // The system: the service starts and schedules its job, which then runs.
        ServiceController<HthNotificationJobService> service =
                Robolectric.buildService(HthNotificationJobService.class, start).create().startCommand(0, 1);
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // Runs the pending job that the service scheduled.
        service.get().onStartJob(job(scheduler.getAllPendingJobs().get(0)));

        Rival rival = new Rival("waiter");
        assertEquals("WAIT", rival.request("hth_make_request.php").getString("status"));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // A rival that waits for a match makes the job post a notification.
        AppHost.waitUntil("the notification", () -> shadowOf(manager).getAllNotifications().size() > 0);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Cassino Player Waiting To Play", shown.extras.getString(Notification.EXTRA_TITLE));

        // Cleared so that the next started activity read below is the one from the notification
        // tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The rival's accept call comes before the lobby is built, and the lobby opened by the tap
        // then shows the offer without Play Now being clicked.
        rival.request("hth_wait_accept.php");
        shown.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Head2HeadActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(Head2HeadActivity.class, tap).setup();
        AlertDialog offer = dialog("Accept Game?");
        assertTrue(message(offer), message(offer).startsWith("Play " + rival.name + " ?"));
    }

    /** The parameters the system hands a job when it runs it. */
    private static JobParameters job(JobInfo info) {
        // Only the job id comes from info; every other argument is null, zero or false.
        return new JobParameters(null, null, info.getId(), null, null, null, 0, false, false, false, null, null, null);
    }

    @Test
    public void notifyMeGivesAnErrorNoticeOnlyAfterTwoFailedPolls() throws Exception {
        // Opening the lobby performs the login; the lobby itself is not used.
        openLobby("unheard");
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        AppHost.stopServer();
        try {
            // Android 8 and later: each job polls once; a failed first poll schedules the next job.
            HthNotificationJobService jobs = Robolectric.buildService(HthNotificationJobService.class).create().startCommand(0, 1).get();
            jobs.onStartJob(job(scheduler.getAllPendingJobs().get(0)));
            // A failed first poll schedules a second job, making two pending jobs, and no notice
            // is shown yet.
            AppHost.waitUntil("the next poll", () -> scheduler.getAllPendingJobs().size() == 2);
            assertEquals(0, shadowOf(manager).getAllNotifications().size());
            jobs.onStartJob(job(scheduler.getAllPendingJobs().get(1)));
            // The second failed poll gives the single error notice.
            AppHost.waitUntil("the error notice", () -> shadowOf(manager).getAllNotifications().size() == 1);
            assertEquals("Error waiting for notification",
                    shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

            // Before Android 8: the long-polling service polls again after one failure, then gives the notice.
            manager.cancelAll();
            // The long-polling service, started on its own, retries once and then posts the same
            // notice.
            Robolectric.buildService(HthNotificationService.class).create().startCommand(0, 1);
            AppHost.waitUntil("the old service's notice", () -> shadowOf(manager).getAllNotifications().size() == 1);
            Notification notice = shadowOf(manager).getAllNotifications().get(0);
            assertEquals("Error waiting for notification", notice.extras.getString(Notification.EXTRA_TITLE));
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            // Tapping the error notice also opens the lobby.
            notice.contentIntent.send();
            Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Head2HeadActivity.class.getName(), tap.getComponent().getClassName());
        } finally {
            AppHost.startServer();
        }
    }

    /**
     * One client shared by every Rival, used only for its non-blocking receive poll; HTTP/1.1 is
     * set explicitly.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /** The other player: another device, which the test plays through plain HTTP calls. */
    static final class Rival {
        /**
         * A field initializer, so the server assigns the id before the constructor renames the
         * account.
         */
        final String id = AppHost.post("getUsername.php", "assign", "Y");
        final String name;
        /**
         * Sent with every matchmaking request; one test sets it before matching.
         */
        String loseLevel = "0";
        /**
         * -1 until the server returns a request id; afterwards each call sends back the last one
         * received.
         */
        int requestId = -1;
        JSONObject match;
        CassinoModel model;
        /**
         * 1-based game number, sent with each turn.
         */
        int game;
        /**
         * The pending receive call, or null when none is in flight.
         */
        CompletableFuture<HttpResponse<String>> poll;

        Rival(String prefix) throws Exception {
            name = AppHost.uniqueName(prefix);
            // Renames the account from its assigned "user" name, with an empty old hint, as a
            // personal login requires.
            AppHost.post("changeUsername.php", "server_id", id, "old_username", "user" + id,
                    "new_username", name, "old_hint", "", "new_hint", "rivalhint");
        }

        /** A matchmaking call with the parameters the app sends; this device asks for a match of 2 games. */
        JSONObject request(String endpoint) throws Exception {
            JSONObject answer = new JSONObject(AppHost.post(endpoint, "account", id, "dollar_level", "1000",
                    "num_games", "2", "cost", "1", "lose_level", loseLevel, "hth_request_id", String.valueOf(requestId),
                    "app_version", "1", "android_version", "35", "friends_only", "0", "use_sweeps", "1"));
            // Kept so that the next call continues the same request.
            if (answer.has("hth_request_id")) {
                requestId = answer.getInt("hth_request_id");
            }
            if (answer.has("hth_match")) {
                match = answer.getJSONObject("hth_match");
            }
            return answer;
        }

        String status(String endpoint) {
            try {
                return request(endpoint).getString("status");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        boolean validated() {
            // Once match data has arrived, no further validation calls are made.
            return match != null || "VALIDATED".equals(status("hth_wait_validation.php"));
        }

        /** Deals game n of the match on this device, from its own view of the match. */
        void startGame(int n) throws Exception {
            // Game n is at index n - 1; a "d" of 1 makes this device the dealer.
            JSONObject g = match.getJSONArray("hth_games").getJSONObject(n - 1);
            Deck deck = new Deck();
            deck.setCards(Deck.deserializeCards(g.getString("c")));
            model = new CassinoModel(deck);
            model.setDealer(g.getInt("d") == 1 ? Player.PLAYER : Player.OPPONENT);
            model.deal();
            game = n;
            // Drops any poll from the previous game so that its reply is not applied to the new
            // one.
            poll = null;
        }

        /** Its own move when it is on turn (the first capture, else a trail), else the app's move if it came. */
        void step() throws Exception {
            // Does nothing before the first deal or once the game has been played out.
            if (model == null || model.getPlayerHand().isEmpty() && model.getOpponentHand().isEmpty()) {
                return;
            }
            // Captured before play() changes the turn.
            String turnNum = String.valueOf(model.getTurnNum());
            if (model.getTurn() == Player.PLAYER) {
                // Takes the capture that removes the most cards; with none, it trails its
                // highest-ranked card.
                Capture most = model.findCaptures().stream().max(Comparator.comparing(c -> c.getCards().size())).orElse(null);
                Turn turn = most != null ? new Turn.CaptureTurn(most.getWithCard(), most.getCards())
                        : new Turn.DiscardTurn(model.getPlayerHand().stream().max(Comparator.comparing(Card::getRank)).get());
                // card_num counts cards already played this deal: 4 cards in hand give 0, 1 card
                // gives 3. state is the model before the move, because play() runs afterwards.
                AppHost.post("hth_send_turn.php", "account", id, "turn", turn.serialize(), "id", match.getString("id"),
                        "game_num", String.valueOf(game), "card_num", String.valueOf(4 - model.getPlayerHand().size()),
                        "state", model.serialize(), "deal_num", String.valueOf(model.getDealNumber()),
                        "turn_num", turnNum, "username", name);
                play(Player.PLAYER, turn);
            } else if (poll == null) {
                // Starts a receive call without waiting for it, so the looper keeps running while
                // the server holds the request.
                poll = HTTP.sendAsync(HttpRequest.newBuilder(URI.create("http://localhost:" + AppHost.PORT + "/hth_recv_turn.php"))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString("account=" + id + "&id=" + match.getString("id") + "&game_num=" + game
                                + "&card_num=0&turn_num=" + turnNum + "&recv_ct=0&username=" + name)).build(),
                        HttpResponse.BodyHandlers.ofString());
            } else if (poll.isDone()) {
                Turn turn = Turn.deserialize(new JSONObject(poll.get().body()));
                // A WAIT reply only means that no move has come yet; with poll cleared, the next
                // step asks again.
                poll = null;
                if (turn.getTurnType() != Turn.WAIT) {
                    play(Player.OPPONENT, turn);
                }
            }
        }

        private void play(Player who, Turn turn) {
            ArrayList<Card> board = turn.getBoardCards();
            if (turn.getTurnType() == Turn.DISCARD) {
                model.trailCard(who, turn.getHandCard());
            } else if (turn.getTurnType() == Turn.CAPTURE) {
                model.capture(who, turn.getHandCard(), board);
            } else {
                // Any turn that is neither a trail nor a capture is handled as a build.
                model.build(who, turn.getHandCard(), turn.getRank(), board, ((Turn.BuildTurn) turn).getEqualRanks());
            }
            model.changeTurn();
            // Redeals when both hands are empty, except after the last deal, which leaves the
            // hands empty so that step() stops.
            if (model.getPlayerHand().isEmpty() && model.getOpponentHand().isEmpty() && !model.isLastDeal()) {
                model.deal();
            }
        }
    }
}
