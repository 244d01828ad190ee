/*
 * Runs one head-to-head Cassino game against a remote opponent: each local move is sent to a
 * server, and the opponent's move is fetched by polling. onCreate either builds a fresh model from
 * the match's game data, for the first hand of the first game, or asks the server for the last
 * turn and pre-turn state, replays that turn, and resumes with a timer shortened by the time
 * already elapsed. Player moves go through trailCard, capture or build, which post the turn and
 * the pre-move model in HthSendTurnTask before changing the model. takeTurn starts
 * HthRecvTurnTask, which waits for that send, polls, and feeds the opponent's move back through
 * the same methods or retries every second. A per-turn countdown shows the time left and forfeits
 * whoever's turn it is on expiry; onPause saves the model and stops timer and polling, and a
 * paused instance finishes when resumed.
 */
package com.ixnetro.cassino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.model.Card;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.Deck;
import com.ixnetro.cassino.model.HthGame;
import com.ixnetro.cassino.model.HthMatch;
import com.ixnetro.cassino.model.Player;
import com.ixnetro.cassino.model.Turn;
import com.ixnetro.cassino.view.AnimatedView;
import com.ixnetro.cassino.view.CardImageView;
import com.ixnetro.cassino.web.SendRequest;
import com.ixnetro.cassino.web.TestConnectivity;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

// Head to Head (HTH) Cassino Activity
public class HthCassinoActivity extends Activity implements AnimatedView.ParentActivity {

    /**
     * Game state shared with AnimatedView through getCassinoModel; null until init or restart
     * builds it, and left null when the game data fails to load.
     */
    private CassinoModel model;
    /**
     * Taken from AppState in onCreate; its server URL, ids and usernames go into every request.
     */
    private HthMatch hthMatch;
    /**
     * The game being played: the first game of the match in which neither side has scored yet.
     */
    private HthGame hthGame;
    /**
     * Raw JSON of the last opponent move that was applied; an identical non-wait reply is treated
     * as a repeat and replaced by a wait.
     */
    private String lastOppTurn;

    /**
     * Current poll for the opponent's move; forfeit and onPause cancel it so a late reply is not
     * applied.
     */
    private HthRecvTurnTask task;

    private boolean backPressAllowed = true;
    /**
     * Cleared when a player turn is queued and set again when the post succeeds or when the player
     * deals; HthRecvTurnTask reads it from its background thread.
     */
    private boolean turnSentFinished = true;  // wait for turn to be sent before proceeding if last turn not sent yet
    /**
     * Once forfeit() sets it, trailCard, capture and build ignore further moves.
     */
    private boolean forfeit = false;

    /**
     * Public and static; onCreate replaces it with the configured head-to-head timeout when a
     * Configure instance exists, so every later timer and forfeit check uses that value.
     */
    public static long TIMEOUT_MILLIS = 90000; // timeout in msec
    private TurnCountDownTimer turnTimer;
    /**
     * Evaluated when the instance is created, before onCreate can change TIMEOUT_MILLIS; the cast
     * binds to TIMEOUT_MILLIS before the division, so the default 90000 gives 90. Each timer tick
     * updates it, and the onPause warning quotes it.
     */
    private int timeOutRemaining = (int) TIMEOUT_MILLIS /1000;
    /**
     * Static, so failures count across activity instances; only dismissing the finish dialog
     * clears it. Restart, send and receive failures each increment it and switch from
     * toast-and-finish to the dialog once it is high enough.
     */
    private static int webErrorCt;
    /**
     * True only from onCreate until the first onPause; late async results and startTimer check it,
     * and onResume finishes an instance that finds it false.
     */
    private boolean isActive = false;
    /**
     * Last notable event; onPause sends it to the server and uses the Forfeit and GameOver values
     * to skip the warning and the debug upload.
     */
    private String onPauseReason = "Unknown";

    /**
     * Incremented for each TurnCountDownTimer so log lines can tell timers apart.
     */
    private int timerIdCounter = 0;
    private int flashThresholdSec = 0; // seconds remaining at which to start flashing the in-game display

    /**
     * Polls for the opponent's move since the player last sent a turn; sendPlayerTurn resets it,
     * and each poll sends it as recv_ct.
     */
    private int recvCt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Configure.getInstance()!= null)
            TIMEOUT_MILLIS = Configure.getInstance().hthTimeout;

        onPauseReason = "HthCassinoActivity::onCreate";
        Logg.i("cassino","HthCassinoActivity::onCreate: id=" + System.identityHashCode(this));

        // Set before init or restart inflates any layout.
        AnimatedView.density = getDensity();

        // prevent screen from going to sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must be true before init and startTimer, because startTimer does nothing while inactive.
        isActive = true;

        AppState s = AppState.getState();
        Logg.i("cassino","HthCassinoActivity::onCreate now=" + System.currentTimeMillis());
        hthMatch = s.getHthMatch();
        // If every game already has a score, the loop ends with the last game selected.
        for (int idx = 0; idx < hthMatch.games.length; ++idx) {
            hthGame = hthMatch.games[idx];
            if (hthGame.opponentScore + hthGame.playerScore == 0) break;
        }

        // A stored restart flag, or any game after the first, means the server may already hold
        // state, so it is asked for it; only the very first hand starts locally.
        if (s.getHthRestart() || hthGame.gameNum > 1) {
            new HthRestartTask().execute("");
            onPauseReason = "HthRestartTask.execute()";
            Logg.i("cassino","HthCassinoActivity HthRestartTask.execute");
        } else {
            Logg.i("cassino","HthCassinoActivity::onCreate: first hand of first game of match");
            init();
            // Bad game data leaves no model: the screen closes instead of starting the turn timer.
            if (model == null) {
                finish();
                return;
            }
            // Marks the match as started so a re-created activity takes the server restart path
            // instead of dealing from the game data again.
            s.setHthRestart(true);
            // Full timeout; startTimer adds 12 s if the opponent moves first.
            startTimer(TIMEOUT_MILLIS);
            AdMob.getInstance();
            AdMob.showAd = false; // no ads for head to head games
        }

    }

    /**
     * Fetches the current turn state from hth_restart.php off the UI thread and hands the reply to
     * restart. A failed request yields an empty string, which restart treats as missing JSON and
     * finishes the activity.
     */
    private class HthRestartTask extends AsyncTask<String, Integer, String> {
        @Override
        public String doInBackground(String... params) {
            String json = "";
            try {
                SendRequest r = new SendRequest(15001);
                HashMap<String, String> postDataParams = new HashMap<>();
                postDataParams.put("username", hthMatch.username);
                postDataParams.put("account", MainActivity.acct);
                postDataParams.put("id", String.valueOf(hthMatch.matchId));
                postDataParams.put("game_num", String.valueOf(hthGame.gameNum));
                postDataParams.put("app_version", String.valueOf(AppState.APP_VERSION));

                json = r.sendRequest(hthMatch.hthTurnUrl + "/hth_restart.php", postDataParams);
                Logg.i("cassino", "Restart json: " + json);

            } catch (Exception e) {
                Logg.e("cassino","Error restarting game: " + e.getMessage());
            }

            return json;
        }

        @Override
        public void onPostExecute(String json) {
            restart(json);
        }
    }

    /**
     * Reports whether the side due to move has run out of time, given the seconds since the last
     * turn. The opponent gets the same 12 s allowance that startTimer adds to its clock: with
     * 90000 ms and 100 s elapsed, the opponent check gives 100000 - 12000 = 88000 < 90000 (no
     * forfeit), while the player check gives 100000 >= 90000 (forfeit).
     */
    private boolean checkForfeit(long secondsAgo, int player) {
        if (player == Player.OPPONENT.getId()) {
            if (secondsAgo * 1000 - 12000 >= TIMEOUT_MILLIS) return true;
        } else {
            if (secondsAgo * 1000 >= TIMEOUT_MILLIS) return true;
        }
        return false;
    }

    // set up the model for a new game from the match's game data
    private void init() {

        // Builds a fresh model from hthGame's serialized deck, sets the dealer, and gives both
        // sides the combined sweep setting. Any failure resets AppState and leaves model null for
        // the caller to check.
        try {
            Deck deck = new Deck();
            deck.setCards(Deck.deserializeCards(hthGame.cards));
            model = new CassinoModel(deck);
            if (Player.PLAYER.getId() == hthGame.dealer) {
                Logg.e("cassino", "HthCassinoActivity::init() setDealer(PLAYER)=" + hthGame.dealer);
                model.setDealer(Player.PLAYER);
            } else {
                Logg.e("cassino", "HthCassinoActivity::init() setDealer(OPPONENT)=" + hthGame.dealer);
                model.setDealer(Player.OPPONENT);
            }
            // getSweepSetting is true if either side enables sweeps, so both players follow the
            // same rule.
            model.setPlayerUseSweeps(getSweepSetting());
            model.setOppUseSweeps(getSweepSetting());

        } catch (Exception e) {
            Logg.e("cassino", "HthCassinoActivity::init() bad appState");
            AppState.initAppState();
            model = null;
        }

        // Inflated even when model is null; callers check model afterwards.
        setContentView(R.layout.activity_anim);
    }

    private void restart(String json) {
        // Replies that arrive after onPause are ignored.
        if (!isActive) {
            Logg.i("cassino", "HthCassinoActivity::restart isActive=false");
            return;
        }

        // An empty reply also covers a failed request in HthRestartTask.
        if (json == null || json.length() == 0) {
            Logg.e("cassino", "HthCassinoActivity::restart -- no JSON");
            onPauseReason = "Restart, but no JSON";
            finish();
            return;
        }

        onPauseReason = "Restart";
        try {
            Logg.i("cassino", "HthCassinoActivity::restart json=" + json);
            JSONObject jObject = new JSONObject(json);
            String status = jObject.getString("status");
            // A non-OK status goes to the catch block below and counts as a web error.
            if (!status.equals("OK")) {
                Logg.e("cassino", "HthRestart status: " + status);
                throw new RuntimeException("Bad HthRestartTask status: '" + status + "'");
            }

            // player who took the last turn (0 at the beginning of a game)
            int lastTurnPlayer = jObject.getInt("player_turn");
            // Both timestamps come from the server in seconds, so the elapsed time does not depend
            // on the device clock.
            long now               = jObject.getLong("now");
            long timestamp         = jObject.getLong("last_turn_timestamp");
            long timestampAgoSec = now - timestamp;
            Logg.i("cassino", "Restart - ServerTimeSec:" + now + ", lastTurnTimestampSec:" + timestamp + ", lastTurnAgoSec:" + timestampAgoSec);

            if (lastTurnPlayer != 0) {
                // The model as it stood before the last turn; that turn is replayed below to reach
                // the current position.
                String serializedModel = jObject.getString("pre_turn_state");
                model = CassinoModel.deserialize(serializedModel);

                // check if last player in the game forfeited (didn't move)
                int lastPlayerInGame = lastTurnPlayer == Player.PLAYER.getId() ? Player.OPPONENT.getId() : Player.PLAYER.getId();
                if (checkForfeit(timestampAgoSec, lastPlayerInGame)) {
                    Logg.e("cassino", "HthCassinoActivity::restart lastPlayerToPlay=" + lastTurnPlayer + ", lastTurnAgoSec=" + timestampAgoSec);
                    forfeit(lastPlayerInGame==Player.PLAYER.getId() ? Player.PLAYER : Player.OPPONENT);
                    return;
                }

                Player curPlayer = Player.PLAYER;
                String serializedTurn = jObject.getString("turn");
                Turn turn = Turn.deserialize(new JSONObject(serializedTurn));
                // When the opponent took the last turn, the model goes through reversePlayers
                // before the move is replayed as OPPONENT's, and the turn is kept as the
                // opponent's last turn.
                if (lastTurnPlayer == Player.OPPONENT.getId()) {
                    model.reversePlayers();
                    model.setLastOppTurn(turn);
                    curPlayer = Player.OPPONENT;
                }
                switch (turn.getTurnType()) {
                    case Turn.DISCARD: // trail
                        model.trailCard(curPlayer, turn.getHandCard());
                        break;
                    case Turn.CAPTURE: // capture
                        model.capture(curPlayer, turn.getHandCard(), turn.getBoardCards());
                        break;
                    case Turn.BUILD: // build
                        Turn.BuildTurn bt = (Turn.BuildTurn) turn;
                        model.build(curPlayer, bt.getHandCard(), bt.getRank(), bt.getBoardCards(), bt.getEqualRanks());
                        break;

                }
                // After the replayed move, the turn passes to the side that must now act.
                model.changeTurn();
                setContentView(R.layout.activity_anim);
                // The timer covers only the time left: 90000 ms with 30 s elapsed starts at 60000
                // ms, plus 12000 ms if it is the opponent's turn.
                startTimer(TIMEOUT_MILLIS - timestampAgoSec * 1000);
            } else { // lastTurnPlayer == 0, beginning of game
                Logg.i("cassino", "HthCassinoActivity::restart at beginning of game");

                // check if last player in the game forfeited (didn't move)
                int lastPlayerInGame = hthGame.dealer == Player.PLAYER.getId() ? Player.PLAYER.getId() : Player.OPPONENT.getId();
                lastPlayerInGame = lastPlayerInGame == Player.PLAYER.getId() ? Player.OPPONENT.getId() : Player.PLAYER.getId();

                if (checkForfeit(timestampAgoSec, lastPlayerInGame)) {
                    Player forfeitPlayer = lastPlayerInGame == Player.PLAYER.getId() ? Player.PLAYER : Player.OPPONENT;
                    Logg.e("cassino", "HthCassinoActivity::restart brand new game forfeitPlayer: " + forfeitPlayer.getName());
                    forfeit(forfeitPlayer);
                    return;
                }

                // init leaves model null on bad data; the exception below sends that case to the
                // error handling.
                init();
                if (model == null) throw new RuntimeException("Bad game data at the beginning of the game");
                Logg.i("cassino", "HthCassinoActivity::restart at beginning of game startTimer: " + (TIMEOUT_MILLIS - timestampAgoSec * 1000));
                startTimer(TIMEOUT_MILLIS - timestampAgoSec * 1000);
            }
        } catch (Exception e) {
            // Post-increment: from 0, the first two failures show a toast and close the screen so
            // it can be reopened; the third shows the dialog and clears the stored match and
            // restart flag.
            if (webErrorCt++ >= 2) {
                showFinishDialog("Error Resuming Play Others", "Sorry, your game has ended, please try again");
                AppState.logCassinoError(e, null, "HthCassinoActivity restart exception: " + e.getMessage());
                AppState s = AppState.getState();
                s.setHthRestart(false);
                s.setHthMatch(null);
                s.storeProperties();
            } else {
                Toast.makeText(this, "Error Resuming Play Others", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void forfeit(Player forfeitingPlayer) {
        // Records which side forfeited on the match, saves it, and opens the game-over screen. The
        // forfeit flag is set and the poll cancelled first so no more moves are applied meanwhile.
        // This activity is not finished here.
        onPauseReason = "Forfeit";
        forfeit = true;
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        Logg.e("cassino", "Forfeit: player=" + forfeitingPlayer.getId());
        hthMatch.forfeitPlayerId = forfeitingPlayer.getId();
        AppState.getState().setHthMatch(hthMatch);
        AppState.getState().storeProperties();
        startActivity(new Intent(this, HthGameOverActivity.class));
    }

    private void uploadDebugLog(final String change) {
        // Sends the local debug log to the server off the UI thread, headed by match, game, turn
        // number and current player, then starts a new log file. Nothing is read or sent unless
        // both match and model exist.
        final long matchId = hthMatch != null ? hthMatch.matchId: -1;
        final StringBuilder sb = new StringBuilder(change + "\n");
        if (hthMatch != null && model != null) {
            sb.append("\nmatchId:" + hthMatch.matchId + ", g:" + hthGame.gameNum + ", t:" + model.getTurnNum() + ", player:" + model.getTurn().getName() + "\n");
            final String dirPath = getExternalFilesDir(null).getAbsolutePath();
            FileReader fr = null;
            try {
                // Read in 4096-character chunks until end of file; if the file cannot be read this
                // is only logged, and the header is still sent.
                fr = new FileReader(dirPath + "/debugLog.txt");
                int bufSize = 4096;
                char[] buf = new char[bufSize];
                int n;
                while (true) {
                    n = fr.read(buf);
                    if (n == -1) break;
                    sb.append(buf, 0, n);
                }

            } catch (Exception e) {
                Logg.e("cassino", "Exception getting debug log");
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (Exception ee) {
                        // ignore
                    }
                }
            }

            // Upload in a separate thread (don't slow down gameplay)
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SendRequest r = new SendRequest(10001);
                        String url = getString(R.string.rootUrl) + "/hth_upload_debug_log.php";
                        HashMap<String, String> postDataParams = new HashMap<>();
                        postDataParams.put("account", MainActivity.acct);
                        postDataParams.put("id", String.valueOf(matchId));
                        postDataParams.put("app_version", String.valueOf(AppState.APP_VERSION));
                        postDataParams.put("android_version", String.valueOf(AppState.ANDROID_VERSION));
                        postDataParams.put("log", sb.toString());
                        r.sendRequest(url, postDataParams);
                    } catch (Exception ee) {
                        // ignore
                    }
                }
            })).start();
            // The old log text is already copied into sb, so starting a new file does not affect
            // the upload.
            Logg.initDebugWriter(); // start a new debug log file
        }
    }
    //-------------------------------------------------------------------------------------------------------------
    // AnimatedView.ParentActivity interface methods

    @Override
    public CassinoModel getCassinoModel() {
        return model;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logg.i("cassino","HthCassinoActivity::onStart()");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Logg.e("cassino","HthCassinoActivity::onRestart");
        onPauseReason = "onRestart()";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cassino, menu);
        return true;
    }

    private float getDensity() {
        DisplayMetrics metrics = getResources().getDisplayMetrics( );
        return metrics.density;
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logg.i("cassino", "HthCassinoActivity::onRestoreInstanceState");
    }

    @Override
    public void onPause() {
        // Marks the instance inactive, warns the player about the forfeit countdown, reports the
        // pause reason, saves the model, and stops timer and polling so nothing runs while paused.
        super.onPause();
        final long matchId = hthMatch != null ? hthMatch.matchId: -1;
        if (isActive) {
            isActive = false;
            // A last deal with both hands empty means the game ended normally, so the pause is
            // labelled GameOver and no warning or debug upload follows.
            if (hthMatch != null && model != null && model.isLastDeal() && model.getOpponentHand().size() == 0 && model.getPlayerHand().size() == 0) {
                onPauseReason = "GameOver";
            }

            if (!onPauseReason.equals("Forfeit") && !onPauseReason.equals("GameOver")) {
                // During the opponent's turn the player's own clock is not running, so the warning
                // quotes the full timeout in seconds rather than the opponent's remaining time.
                if (model != null && model.getTurn().getId() == Player.OPPONENT.getId())
                    timeOutRemaining = (int) TIMEOUT_MILLIS / 1000;
                Toast toast = Toast.makeText(this, "You will forfeit in " + timeOutRemaining + " seconds if you don't resume the game", Toast.LENGTH_SHORT);
                // On recent Android versions getView returns null for text toasts; the toast then
                // keeps its default look.
                ViewGroup group = (ViewGroup) toast.getView();
                if (group != null) {
                    TextView toastTv = (TextView) group.getChildAt(0);
                    int textSize = getResources().getDimensionPixelSize(R.dimen.on_pause_resume_toast_text_size);
                    toastTv.setTextSize(textSize);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    group.setBackgroundColor(0xbbffff00); // yellow background
                    toastTv.setTextColor(0xff000000);   // black text
                }
                toast.show();
            }
        }
        Logg.i("cassino", "HthCassinoActivity::onPause() reason=" + onPauseReason + ", id=" + System.identityHashCode(this));
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SendRequest r = new SendRequest(5001);
                    String url = getString(R.string.rootUrl) + "/hth_onPause.php";
                    HashMap<String, String> postDataParams = new HashMap<>();
                    postDataParams.put("account", MainActivity.acct);
                    postDataParams.put("id", String.valueOf(matchId));
                    postDataParams.put("app_version", String.valueOf(AppState.APP_VERSION));
                    postDataParams.put("android_version", String.valueOf(AppState.ANDROID_VERSION));
                    // The worker thread reads onPauseReason when it runs, not when it is started.
                    postDataParams.put("reason", "HthCassinoActivity onPause: " + onPauseReason);
                    r.sendRequest(url, postDataParams);
                } catch (Exception e) {
                    // ignore
                }
            }
        })).start();

        AppState s = AppState.getState();
        // Saved so the game state outlives the activity; a null model leaves the stored one
        // unchanged.
        if (model != null) s.setHthModel(model);
        s.storeProperties();

        // Cancelled so the countdown cannot forfeit the game while paused.
        if (turnTimer != null) {
            Logg.i("cassino", "HthCassinoActivity::onPause cancel turnTimer #" + turnTimer.timerId + ": " + turnTimer.initialTimerMsec);
            turnTimer.cancel();
            turnTimer = null;
        }

        // Cancelled so a late reply is not applied to a paused screen.
        if (task != null) {
            Logg.i("cassino", "HthCassinoActivity::onPause cancel HthRecvTurnTask");
            task.cancel(true);
            task = null;
        }
        if (!onPauseReason.equals("GameOver")) {
            Logg.e("cassino", "Uploading debugLog.txt from HthCassinoActivity");
            uploadDebugLog("HthCassinoActivity::onPause: " + (onPauseReason));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logg.i("cassino","HthCassinoActivity::onResume()");
        // isActive is set only in onCreate and cleared in onPause, so an instance resumed after a
        // pause closes itself instead of continuing with a stopped timer and poll.
        if (!isActive) {
            Logg.e("cassino", "HthCassinoActivity::onResume *** from onRestart(), call finish() again");
            finish(); // call if we've come from onPause()
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logg.i("cassino","HthCassinoActivity::onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logg.i("cassino","HthCassinoActivity::onDestroy()");

        Logg.v("cassino","HthCassinoActivity::disposeView begin");
        View rootView = findViewById(android.R.id.content);
        // Walks the whole view tree; the walk does not descend into a CardImageView, which is
        // disposed as a unit.
        disposeView(rootView); // dispose all CardImageView instances in the view tree
        Logg.v("cassino","HthCassinoActivity::disposeView end");

    }

    private void disposeView(View view) {
        if (view instanceof CardImageView) {
            CardImageView civ = (CardImageView) view;
            civ.dispose();
        } else if (view instanceof ViewGroup) {
            ViewGroup vgroup = (ViewGroup) view;
            for (int i = 0; i < vgroup.getChildCount(); ++i) {
                disposeView(vgroup.getChildAt(i));
            }
        }
    }

    @Override
    public boolean getBackPressAllowed() {
        return backPressAllowed;
    }

    @Override
    public void setBackPressAllowed(boolean allow) {
        backPressAllowed = allow;
    }

    @Override
    public void onBackPressed() {
        // Recorded before super so onPause reports it.
        onPauseReason = "BackButtonPressed";
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public Class getGameOverIntentClass() {
        return HthGameOverActivity.class;
    }

    @Override
    public void takeTurn(Player player) {
        // Starts polling for the opponent's move. card_num is 4 minus the player's hand size, so a
        // full hand of 4 sends 0 and a single card sends 3; the player argument is unused.
        task = new HthRecvTurnTask();
        // get the opponents turn from the server
        task.execute(String.valueOf(hthMatch.matchId), String.valueOf(hthGame.gameNum), String.valueOf(4 - model.getPlayerHand().size()));
        onPauseReason = "Receiving";
    }

    @Override
    public void trailCard(Player player, Card card) {
        if (forfeit) return; // stop game scene from playing out when player forfeits
        // Opponent moves come from HthRecvTurnTask and are only applied locally.
        if (player == Player.OPPONENT) {
            model.trailCard(player, card);
            return;
        }
        // send player's move to the server
        Turn turn = new Turn.DiscardTurn(card);
        String strTurn = turn.serialize();
        // sendPlayerTurn serializes the model as the pre-turn state, so it must run before the
        // model applies the move; capture and build follow the same order.
        sendPlayerTurn(strTurn);
        model.trailCard(player, card);
    }

    @Override
    public void capture(Player player, Card card, ArrayList<Card> cardsTaken) {
        if (forfeit) return; // stop game scene from playing out when player forfeits
        if (player == Player.OPPONENT) {
            model.capture(player, card, cardsTaken);
            return;
        }
        // send player's move to the server
        Turn turn = new Turn.CaptureTurn(card, cardsTaken);
        String strTurn = turn.serialize();
        sendPlayerTurn(strTurn);
        model.capture(player, card, cardsTaken);
    }

    @Override
    public void build(Player player, Card card, int score, ArrayList<Card> cardsTaken, boolean equalRanks) {
        if (forfeit) return; // stop game scene from playing out when player forfeits
        if (player == Player.OPPONENT) {
            model.build(player, card, score, cardsTaken, equalRanks);
            return;
        }
        // send player's move to the server
        Turn turn = new Turn.BuildTurn(card, cardsTaken, score, equalRanks);
        String strTurn = turn.serialize();
        sendPlayerTurn(strTurn);
        model.build(player, card, score, cardsTaken, equalRanks);
    }

    @Override
    public void deal() {
        // Both branches deal the same way; when the player deals, no turn is being sent, so the
        // flag is set and the next poll need not wait.
        if (model.getDealer() == Player.OPPONENT)
            model.deal(); // signal model to deal without sending player's state to opponent
        else {
            turnSentFinished = true;  // won't be sending a player turn
            model.deal();
        }
    }
    @Override
    public void loadAdmob() {
        AdMob.getInstance().loadAdmob();
    }

    @Override
    public Activity getActivity() {
        return HthCassinoActivity.this;
    }

    @Override
    public boolean getSweepSetting() {
        // True if either the local setting or the opponent's asks for sweeps.
        return AppState.getState().getSweepSetting() || hthMatch.oppUseSweeps;
    }

/*
        Send the player's turn to the server in an AsyncTask without blocking the UI
*/
    private void sendPlayerTurn(final String strTurn) {
        /* reset the timer */
        if (turnTimer != null) {
            // Only restarts an existing timer: the player's full timeout starts again when the
            // move is sent.
            startTimer(TIMEOUT_MILLIS);
        }

        Logg.i("cassino","send:" + model.getTurnNum() + " " + strTurn + ",id=" + hthMatch.matchId + ",g=" + hthGame.gameNum);
        // Cleared before the send task runs; HthRecvTurnTask waits on it so the opponent poll does
        // not overtake this turn.
        turnSentFinished = false;
        // The model is serialized here, before the caller applies the move; that copy is the state
        // sent with the turn.
        new HthSendTurnTask(strTurn, model.serialize(), model.getPlayerHand().size(), model.getDealNumber(), model.getTurnNum()).execute();
        recvCt = 0;
    }

    /**
     * Posts one player turn with its pre-turn state and position (game, card, deal and turn
     * numbers). Returns "OK" on success or the exception message; a non-OK result counts a web
     * error and ends the screen.
     */
    private class HthSendTurnTask extends AsyncTask<String, Integer, String> {
        private String turn;
        private String preTurnState;
        private int playerHandSize;
        private int dealNum;
        private int turnNum;

        public HthSendTurnTask(String turn, String preTurnState, int playerHandSize, int dealNum, int turnNum) {
            this.preTurnState = preTurnState;
            this.turn = turn;
            this.playerHandSize = playerHandSize;
            this.dealNum = dealNum;
            this.turnNum = turnNum;
        }

        @Override
        public String doInBackground(String... params) {
            String status = "OK";
            try {
                SendRequest r = new SendRequest(12001);
                HashMap<String, String> postDataParams = new HashMap<>();
                postDataParams.put("account", MainActivity.acct);
                postDataParams.put("turn", turn);
                postDataParams.put("id", String.valueOf(hthMatch.matchId));
                postDataParams.put("game_num", String.valueOf(hthGame.gameNum));
                // Same card numbering as takeTurn, using the hand size from before the move.
                postDataParams.put("card_num", String.valueOf(4 - playerHandSize));
                postDataParams.put("state", preTurnState); // copy of the model before the player moved
                postDataParams.put("deal_num", String.valueOf(dealNum));
                postDataParams.put("turn_num", String.valueOf(turnNum));
                postDataParams.put("username", String.valueOf(hthMatch.username));
                r.sendRequest(hthMatch.hthTurnUrl + "/hth_send_turn.php", postDataParams);
                // Set only after a successful post, from the background thread.
                turnSentFinished = true;

            } catch (Exception e) {
                status = e.getMessage();
                Logg.e("cassino", "sendPlayerTurn error:" + e.getMessage());
                SendRequest.logSendRequestError("sendPlayerTurn error", e.getMessage());
            } finally {
                // Returning from finally makes the task end with a status string in every case.
                return status;
            }
        }

        @Override
        public void onPostExecute(String status) {
            if (!"OK".equals(status)) {
                Logg.e("cassino", "Bad HthSendTurnTask status: " + status);
                onPauseReason = "SendTurnFailed: " + status;
                // Pre-increment: from 0, the first failure shows a toast and finishes, and the
                // second shows the finish dialog.
                if (++webErrorCt >= 2) {
                    showFinishDialog(getResources().getString(R.string.bad_internet_connection), getResources().getString(R.string.better_internet_connection));
                } else {
                    Toast.makeText(HthCassinoActivity.this, "Sending your turn failed try again", Toast.LENGTH_LONG).show();
                    HthCassinoActivity.this.finish();
                }
            } else {
                Logg.i("cassino", "sendPlayerTurn finished");
            }
        }
    }

    /**
     * Counts down one turn in one-second ticks, keeping timeOutRemaining and the on-screen
     * countdown current; on expiry the side whose turn the model shows forfeits.
     */
    private class TurnCountDownTimer extends android.os.CountDownTimer {

        private long initialTimerMsec;
        private int timerId;

        public TurnCountDownTimer(long msInFuture) {
            super(msInFuture, 1000L);
            this.initialTimerMsec = msInFuture;
            this.timerId = ++timerIdCounter;
        }

        @Override
        public void onFinish() {
            Logg.e("cassino", "HthCassinoActivity timer #" + timerId + " finished, initial=" + initialTimerMsec);
            timeOutRemaining = 0;
            updateInGameScore();
            forfeit(model.getTurn());
        }

        @Override
        public void onTick(long millis) {
            timeOutRemaining = (int) (millis / 1000);
            if (timeOutRemaining < 0) timeOutRemaining = 0;
            updateInGameScore();
        }
    }

    @Override
    public void updateInGameScore() {
        // Rebuilds the status line: whose turn it is, the deal number and the match score; under
        // one minute left, all of it is replaced by a forfeit countdown.
        TextView tv = (TextView) findViewById(R.id.inGameScoreTextView);
        if (tv == null) {
            Logg.i("cassino","*** No InGameScore TextView yet");
            return;
        }

        StringBuilder sb = new StringBuilder();
        tv.setTextColor(0xff000000);
        if (model.getTurn() == Player.OPPONENT) {
            tv.setBackgroundColor(0xff00ffff);
            sb.append("Wait for " + hthMatch.opponentUsername + ", ");
        } else {
            tv.setBackgroundColor(ContextCompat.getColor(this, R.color.yellow));
            sb.append("Your turn, ");
        }
        int dealNumber = model.getDealNumber();
        // Deal numbers below 6 are shown as numbers; 6 and above shows LAST DEAL.
        if (dealNumber < 6) {
            sb.append("Deal#" + dealNumber);
        } else {
            sb.append("LAST DEAL");
        }
        if (hthMatch.games.length > 0) {
            int[] gameScore = hthMatch.getCurrentScore();
            sb.append( ", Score:" + gameScore[0] + "-" + gameScore[1]);
        }
        // Example: 45 s left gives 0:45 and 7 s gives 0:07; minutes is always 0 here because the
        // value is under 60.
        if (timeOutRemaining < 60) {
            int minutes = timeOutRemaining / 60;
            int seconds = timeOutRemaining - minutes * 60;
            String time = "" + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
            if (model.getTurn().equals(Player.PLAYER)) {
                sb = new StringBuilder("You forfeit in: " + time);
                // Each flash lowers the threshold by 10 s: from 55, set by startTimer, it flashes
                // at 54, then at 44, 34, 24, 14 and 4 if every tick arrives.
                if (timeOutRemaining < flashThresholdSec) {
                    model.flashInGameScore(true);
                    flashThresholdSec -= 10;
                }
            } else {
                sb = new StringBuilder(hthMatch.opponentUsername + " forfeits in: " + time);
            }
        }
        tv.setText(sb.toString());

    }

    @Override
    public void changeTurn() {
        // The model changes turn first, so startTimer sees the new side and adds the opponent's 12
        // s when due.
        model.changeTurn();
        startTimer(TIMEOUT_MILLIS);
    }

    private void startTimer(long initialTime) {
        // Refused after onPause so a late async result cannot start a timer on a paused screen.
        if (!isActive) {
            Logg.e("cassino", "HthCassinoActivity: attempt to start timer after onPause");
            return;
        }
        // Reset for every new turn; lowered below if the turn starts with less than 55 s.
        flashThresholdSec = 55;
        Logg.i("cassino", "HthCassinoActivity::startTimer: initialTime=" + initialTime);
        if (turnTimer != null) {
            Logg.i("cassino", "HthCassinoActivity::startTimer Cancel previous timer #" + turnTimer.timerId + ": " + turnTimer.initialTimerMsec);
            turnTimer.cancel();
        }
        // the opponent gets extra time to allow for network delays
        if (model.getTurn() == Player.OPPONENT) {
            Logg.i("cassino", "HthCassinoActivity::startTimer opponent turn");
            initialTime += 12000L;
        }
        // Non-positive times become 1000 ms, so an overdue turn forfeits after one second.
        if (initialTime <= 0L) {
            initialTime = 1000L;
        }
        turnTimer = new TurnCountDownTimer(initialTime);
        Logg.i("cassino", "HthCassinoActivity::startTimer #" + turnTimer.timerId + " start: msec=" + initialTime);
        // Example: 30000 ms gives a first flash threshold of 30 - 5 = 25 s.
        if (initialTime < flashThresholdSec * 1000) {
            flashThresholdSec = (int) (initialTime / 1000L) - 5;
        }
        turnTimer.start();
    }

    /**
     * One poll of hth_recv_turn.php for the opponent's move. The params are match id, game number
     * and card number from takeTurn; the turn number is captured on the UI thread when the task is
     * created.
     */
    private class HthRecvTurnTask extends AsyncTask<String, Integer, String> {
        private int turnNum;

        public HthRecvTurnTask() {
            turnNum = model.getTurnNum();
        }

        @Override
        public String doInBackground(String... params) {
            String json = "";
            if (!isActive) {
                Logg.e("cassino","HthRecvTurnTask doInBackground isActive=false");
                Turn turn = new Turn.WaitTurn();
                return turn.toString();
            }
            // Waits for the player's own turn to finish sending, up to 11 one-second sleeps, then
            // returns a wait turn, which schedules another poll; an interrupted sleep is not
            // counted.
            int sleepCt = 0;
            while (!turnSentFinished) {
                if (sleepCt > 10) {
                    Logg.e("cassino", "turnSentFinished sleep ct exceeded 10");
                    Turn turn = new Turn.WaitTurn();
                    return turn.serialize();
                }
                Logg.i("cassino", "turnSentFinished = false");
                try {
                    Thread.currentThread().sleep(1000);
                    ++sleepCt;
                } catch (Exception e) {
                    Logg.e("cassino","Interrupted turnSentfinished sleep ct:" + sleepCt);
                }
            }
            try {
                SendRequest r = new SendRequest(20001);
                HashMap<String, String> postDataParams = new HashMap<>();
                if (MainActivity.acct != null)
                    postDataParams.put("account", MainActivity.acct);
                postDataParams.put("id", params[0]);
                postDataParams.put("game_num", params[1]);
                postDataParams.put("card_num", params[2]);
                postDataParams.put("turn_num", String.valueOf(turnNum));
                postDataParams.put("recv_ct", String.valueOf(recvCt));
                postDataParams.put("username", String.valueOf(hthMatch.username));

                json = r.sendRequest(hthMatch.hthTurnUrl + "/hth_recv_turn.php", postDataParams);

            } catch (Exception e) {
                Logg.e("cassino", "HthRecvTurnTask exception: " + e.getMessage());
                // A request failure becomes an error JSON that carries the message, with double
                // quotes swapped for single ones so the string stays valid JSON.
                json = "{\"t\":-1,\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
            }
            return json;
        }

        @Override
        protected void onPostExecute(final String strOppTurn ) {
            String json = strOppTurn;
            Logg.i("cassino", "recv:" + model.getTurnNum() + ", oppTurn: " + strOppTurn);
            // Replies after onPause or cancellation are dropped without another poll.
            if (!isActive) {
                Logg.e("cassino","HthCassinoActivity recv No longer active: " + strOppTurn);
                return;
            }
            if (isCancelled()) {
                Logg.e("cassino","HthCassinoActivity recv Is cancelled: " + strOppTurn);
                return;
            }
            // Lost connectivity is treated as unrecoverable and shows the finish dialog.
            if (!TestConnectivity.isConnected()) {
                Logg.e("cassino", "HthRecvTurnTask: no longer connected");
                onPauseReason = "LostConnectivity";
                showFinishDialog("No Internet Connection", "You lost your internet connection, try to regain it");
                return;
            }
            onPauseReason = "Received oppTurn: " + strOppTurn;
            try {
                // An empty reply is turned into an error turn and handled by the ERROR branch.
                if (strOppTurn == null || strOppTurn.length() == 0) {
                    Logg.e("cassino", "HthRecvTurnTask returned nothing");
                    json = new Turn.ErrorTurn("Nothing returned from HthRecvTurnTask").serialize();
                }

                Turn turn;
                AnimatedView view = (AnimatedView) findViewById(R.id.topView);
                // Drops the reply if the view's parent activity is a different instance.
                if (((HthCassinoActivity) view.getParentActivity()) != HthCassinoActivity.this) {
                    Logg.e("cassino", "HthCassinoActivity no longer active when hth_recv_turn.php returned");
                    return;
                }
                JSONObject jObject = new JSONObject(json);
                turn = Turn.deserialize(jObject);

                // A non-wait reply identical to the last applied opponent move is treated as a
                // wait, so the same move is not applied twice.
                if (turn.getTurnType() != Turn.WAIT && json.equals(lastOppTurn)) {
                    Logg.e("cassino","**** Repeat Turn detected" );
                    turn = new Turn.WaitTurn();
                }
                switch (turn.getTurnType()) {
                    case Turn.DISCARD: // trail
                        // The raw JSON is remembered before the move is applied.
                        lastOppTurn = json;
                        trailCard(Player.OPPONENT, turn.getHandCard());
                        break;
                    case Turn.CAPTURE: // capture
                        lastOppTurn = json;
                        capture(Player.OPPONENT, turn.getHandCard(), turn.getBoardCards());
                        break;
                    case Turn.BUILD: // build
                        lastOppTurn = json;
                        Turn.BuildTurn bt = (Turn.BuildTurn) turn;
                        build(Player.OPPONENT, turn.getHandCard(), turn.getRank(), turn.getBoardCards(), bt.getEqualRanks());
                        break;
                    case Turn.WAIT: // wait
                        // No move yet: poll again after 1 s, counting the retry in recvCt.
                        view.postDelayed(new Runnable() {
                            public void run() {
                                ++recvCt;
                                takeTurn(Player.PLAYER); // re-send turn
                            }
                        }, 1000);
                        break;
                    case Turn.ERROR: // error
                        Logg.e("cassino", "HthRecvTask returned an error");
                        // Pre-increment, as in HthSendTurnTask: the first error toasts and
                        // finishes, and the second shows the finish dialog.
                        if (++webErrorCt >= 2) {
                            showFinishDialog(getResources().getString(R.string.bad_internet_connection), getResources().getString(R.string.better_internet_connection));
                            onPauseReason = "HthRecvTask error: " + ((Turn.ErrorTurn) turn).getErrorString();
                        } else {
                            Toast.makeText(HthCassinoActivity.this, "Error waiting for opponent turn: " + jObject.getString("error"), Toast.LENGTH_LONG).show();
                            HthCassinoActivity.this.finish();
                        }
                        break;
                    default:
                        throw new Exception("Bad HthRecvTask turn: " + json);
                }
            } catch (Exception e) {
                // Parse errors and unknown turn types are logged and polled again after 1 s
                // without counting a web error.
                Logg.e("cassino", "hth_recv_turn error: " + e.getMessage());
                // Retry the hth_recv_turn query after a delay, once the current operation has returned
                ((AnimatedView) findViewById(R.id.topView)).postDelayed(new Runnable() {
                    public void run() {
                        ++recvCt;
                        takeTurn(Player.PLAYER); // re-send turn
                    }
                }, 1000);
            }
        }

        @Override
        public void onCancelled() {
            Logg.i("cassino","hth_recv_turn cancelled");
        }
    }

    /**
     * Nothing to do here; onPause stores the model in AppState.
     */
    @Override
    public void saveModel() {
    }

    // show an AlertDialog that finishes the activity. Used for unrecoverable failures.
    private void showFinishDialog(String title, String msg) {
        // Pressing Ok resets the shared error count before finishing; if the dialog cannot be
        // shown, the activity finishes at once.
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(title).setMessage(msg).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    HthCassinoActivity.webErrorCt = 0;
                    HthCassinoActivity.this.finish();
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        } catch (Exception e) {
            Logg.e("cassino","HthCassinoActivity::showFinishDialog error: " + e.getMessage());
            HthCassinoActivity.this.finish();
        }

    }
}
