/*
 * Shows the end-of-game score screen after recording the finished game. onCreate takes the
 * finished model from AppState and, if the game belongs to a match, adds its points to the match
 * totals. It then clears the saved in-progress game, saves stats, and sets the static AdMob flags
 * that decide whether an ad comes before the next game. showGameScore fills the score table and
 * sets up the New Game and New/Continue Match buttons, which either start CassinoActivity at once
 * or register an ad-closed callback and finish. Think times collected during play through
 * addThinkTime are turned into one JSON string, posted on a background thread and cleared.
 */
package com.ixnetro.cassino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.model.Card;
import com.ixnetro.cassino.model.CassinoMatch;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.Util;
import com.ixnetro.cassino.sql.SaveStats;
import com.ixnetro.cassino.web.SendRequest;
import com.ixnetro.cassino.web.UploadStatsThread;

import java.util.ArrayList;
import java.util.HashMap;

public class GameOverActivity extends Activity {
    /**
     * Counts finished standalone games. Once it passes 1, an ad is flagged and the count returns
     * to 0. Because it is static it lasts across instances of this activity, and finishing a match
     * game also resets it to 0.
     */
    public static int gamesCompleted;
    private CassinoModel model;
    /**
     * True when the finished game was the tutorial sample. It stops stats from being saved and
     * hides both follow-up buttons.
     */
    private boolean isSampleGame = false;
    /**
     * Each entry is a {turn, seconds} pair added through addThinkTime. The list is shared static
     * state that is replaced with an empty one once its contents have been turned into the upload
     * string.
     */
    private static ArrayList<Integer[]> thinkTimes = new ArrayList<Integer[]>();
    /**
     * Nothing in this class assigns it. The think-time upload in onCreate runs only when it is
     * positive.
     */
    public static int storeThinkTimes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logg.i("cassino", "GameOverActivity::onCreate");
        try {
            AppState appState = AppState.getState();
            isSampleGame = appState.getTutorialMode();
            model = appState.getModel();
            // A null model means there is no finished game to score, so the screen closes before
            // any layout is set.
            if (model == null) {
                Logg.e("cassino", "model is null");
                finish();
                return;
            }
            // The finish time is stamped first so that both the serialized game string and the
            // saved stats carry it.
            model.setDate(Util.getFormattedNow());

            // remember who's to deal next
            appState.setNextDealer(model.getDealer().getOppositePlayer());

            if (model.getMatch() != null) {
                // this was a game in a match
                gamesCompleted = 0;
                CassinoMatch match = model.getMatch();
                // points[0] is the player's game score and points[1] the opponent's. For example,
                // a match at 12-9 plus a 7-4 game becomes 19-13.
                int[] points = model.getPoints();
                match.setPlayerScore(match.getPlayerScore() + points[0]);
                match.setOpponentScore(match.getOpponentScore() + points[1]);
                model.setMatch(null);  // to avoid save of match score within each game in match

                // The game is serialized while its match reference is null, so the stored game
                // string does not embed the match. The reference is put back just below.
                match.addGameString(model.serialize());
                appState.setMatch(match);
                // The model is cleared before storing, so the stored state keeps the match but no
                // in-progress game.
                appState.setModel(null);
                appState.storeProperties();
                // Reattached so that showGameScore, which reads model.getMatch(), shows match
                // totals and the match buttons.
                model.setMatch(match);

                // did someone win the match?
                if (match.isMatchOver()) {
                    // Every match end flags an ad. The source label tells a daily-5 match, which
                    // has a daily-5 date, apart from a normal match.
                    AdMob.showAd = true;
                    if (match.getDaily5Date() == null) {
                        AdMob.showAdSource = "end match";
                    } else {
                        AdMob.showAdSource = "end daily5";
                    }
                    match.setEndDate(Util.getFormattedNow());
                    // Both the match and daily-5 state are cleared and stored. The finished match
                    // object is still held locally for stats and for the display below.
                    appState.setMatch(null);
                    appState.setDaily5(null);
                    appState.storeProperties();
                    new SaveStats(this).saveMatchStats(match);
                }
            } else {
                // this wasn't a game in a Match
                appState.setModel(null);
                appState.storeProperties();
                // Tutorial games are neither saved to stats nor counted toward the
                // every-other-game ad.
                if (!isSampleGame) {
                    new SaveStats(this)
                            .saveGameStats(model);

                    gamesCompleted++;
                    // Starting from 0, the second finished standalone game brings the count to 2,
                    // flags an ad and resets it. An ad is therefore due after every other game.
                    if (gamesCompleted > 1) {
                        AdMob.getInstance();
                        AdMob.showAd = true;
                        AdMob.showAdSource = "2 games";
                        gamesCompleted = 0;
                    }
                } else {
                    CassinoActivity.COMPUTER_PLAYER = false;
                }
            }
            MainActivity.tutorialCt++;

        } catch (Exception e) {
            // If reading or updating state fails anywhere above, the saved model is dropped and
            // stored so the same state is not read again, and the screen closes without a score.
            Logg.e("cassino", "GameOverActivity::onCreate bad appState model");
            AppState.getState().setModel(null);
            AppState.getState().storeProperties();
            finish();
            return;
        }
        setContentView(R.layout.activity_game_over);
        final LinearLayout gameScoreView = findViewById(R.id.game_score_view);
        showGameScore(gameScoreView);

        // The JSON is built and the list replaced on the UI thread before the thread starts. Times
        // added afterwards go into the fresh list rather than into the one being sent.
        if (storeThinkTimes > 0 && thinkTimes.size() > 0) {
            final String times = getThinkTimes();
            clearThinkTimes();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        SendRequest sr = new SendRequest(5001);
                        String url = GameOverActivity.this.getString(R.string.rootUrl) + "/thinkTimes.php";
                        HashMap<String, String> parms = new HashMap<String, String>();
                        parms.put("account", MainActivity.acct);
                        parms.put("thinkTimes", times);
                        // Errors are ignored here. Since the list was already cleared, a failed
                        // upload is not retried.
                        sr.sendRequest(url, parms);
                    } catch (Exception e) {
                    }
                }
            }).start();
        }

        UploadStatsThread.upload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cassino, menu);
        return true;
    }

    /**
     * Fills the score table from the finished model. Each category shows its points beside the
     * side that won it, followed by game totals, match totals when a match exists, and the winner
     * line. It then sets up the two buttons depending on whether the match continues, has ended or
     * is a daily-5, and in continuous computer play it clicks the right one after a delay.
     */
    private void showGameScore(final LinearLayout gameScoreView) {
        final CassinoMatch match = model.getMatch();
        ArrayList<Card> playerPile = model.getPlayerPile();
        ArrayList<Card> opponentPile = model.getOpponentPile();

        TextView tv = (TextView) findViewById(R.id.mostCards);
        int playerCards = playerPile.size();
        int opponentCards = opponentPile.size();
        tv.setText("Cards: " + playerCards + "-" + opponentCards);
        // Most cards is worth 3. When the counts are equal, neither side's cell is written.
        if (playerCards > opponentCards) {
            tv = (TextView) findViewById(R.id.you_cards);
            tv.setText("3");
        } else if (opponentCards > playerCards) {
            tv = (TextView) findViewById(R.id.computer_cards);
            tv.setText("3");
        }

        // Most spades is worth 1.
        int playerSpades = model.getPlayerSpades();
        int opponentSpades = model.getOpponentSpades();
        tv = (TextView) findViewById(R.id.mostSpades);
        tv.setText("Spades: " + playerSpades + "-" + opponentSpades);
        if (playerSpades > opponentSpades) {
            tv = (TextView) findViewById(R.id.you_spades);
            tv.setText("1");
        } else {
            tv = (TextView) findViewById(R.id.computer_spades);
            tv.setText("1");
        }

        // Each ace is worth one point, so these cells show a count rather than a fixed value.
        tv = (TextView) findViewById(R.id.you_aces);
        tv.setText(String.valueOf(Util.getAces(playerPile)));

        tv = (TextView) findViewById(R.id.computer_aces);
        tv.setText(String.valueOf(Util.getAces(opponentPile)));

        // Big cassino is worth 2 and little cassino 1. When the player's pile lacks the card, the
        // point is shown on the computer's side.
        if (model.containsBigCassino(playerPile)) {
            tv = (TextView) findViewById(R.id.you_big);
        } else {
            tv = (TextView) findViewById(R.id.computer_big);
        }
        tv.setText("2");

        if (model.containsLittleCassino(playerPile)) {
            tv = (TextView) findViewById(R.id.you_little);
        } else {
            tv = (TextView) findViewById(R.id.computer_little);
        }
        tv.setText("1");

        // Sweep cells are written only when the count is nonzero; otherwise they stay as the
        // layout has them.
        int playerSweeps = model.getPlayerSweeps();
        if (playerSweeps > 0) {
            tv = (TextView) findViewById(R.id.you_sweeps);
            tv.setText(String.valueOf(playerSweeps));
        }

        int opponentSweeps = model.getOpponentSweeps();
        if (opponentSweeps > 0) {
            tv = (TextView) findViewById(R.id.computer_sweeps);
            tv.setText(String.valueOf(opponentSweeps));
        }

        int[] points = model.getPoints();
        // One color, chosen by who leads on game points, is shared by the total label and both
        // total cells.
        int color = getScoreColor(points);
        tv = (TextView) findViewById(R.id.totalOrScore);
        tv.setTextColor(color);
        tv = (TextView) findViewById(R.id.you_total);
        tv.setText(String.valueOf(points[0]));
        tv.setTextColor(color);

        tv = (TextView) findViewById(R.id.computer_total);
        tv.setText(String.valueOf(points[1]));
        tv.setTextColor(color);

        if (match != null) {
            // From here on points holds the match totals. When a match is present, the winner
            // line below uses match totals; otherwise it uses game points.
            points[0] = match.getPlayerScore();
            points[1] = match.getOpponentScore();
            color = getScoreColor(points);
            tv = (TextView) findViewById(R.id.matchScore);
            tv.setVisibility(View.VISIBLE);
            tv.setTextColor(color);
            tv = (TextView) findViewById(R.id.you_match);
            tv.setVisibility(View.VISIBLE);
            tv.setText(String.valueOf(points[0]));
            tv.setTextColor(color);
            tv = (TextView) findViewById(R.id.computer_match);
            tv.setText(String.valueOf(points[1]));
            tv.setTextColor(color);
            tv.setVisibility(View.VISIBLE);
            // A daily-5 match relabels the rows: the match row reads Daily-5 and the game row
            // shows the game number.
            if (match.getDaily5Date() != null) {
                TextView ms = (TextView) findViewById(R.id.matchScore);
                ms.setText("Daily-5");
                ms = (TextView) findViewById(R.id.totalOrScore);
                ms.setText("Game " + match.getGamesCt());
            }
        } else {
            tv = (TextView) findViewById(R.id.matchScore);
            tv.setVisibility(View.GONE);
            tv = (TextView) findViewById(R.id.you_match);
            tv.setVisibility(View.GONE);
            tv = (TextView) findViewById(R.id.computer_match);
            tv.setVisibility(View.GONE);
        }

        TextView youWin = (TextView) findViewById(R.id.who_wins);
        // The winner line shows for a standalone game or once the match is decided. For example, a
        // finished match at 21-15 shows You Win in yellow, while an unfinished match hides the
        // line.
        if (match == null || match.isMatchOver()) {
            color = getScoreColor(points);
            youWin.setText(points[0] > points[1] ? "   You Win   " :
                    points[0] == points[1] ? "Tie" : "You Lose");
            youWin.setTextColor(color);
            youWin.setVisibility(View.VISIBLE);
        } else {
            youWin.setVisibility(View.GONE);
        }

        final Button newGameButton = (Button) findViewById(R.id.newGameButton);
        final Button newMatchButton = (Button) findViewById(R.id.newMatchButton);
        // A sample game has no follow-up, so both buttons are hidden.
        if (isSampleGame) {
            newGameButton.setVisibility(View.GONE);
            newMatchButton.setVisibility(View.GONE);
        } else {
            final AdMob admob = AdMob.getInstance();
            setTextAppearance(newGameButton, this, R.style.buttonInitial);
            // New Game is hidden in the middle of a match and for any daily-5 match, finished or
            // not, so those paths go only through the match button.
            if (match != null && (!match.isMatchOver() || match.getDaily5Date() != null)) {
                newGameButton.setVisibility(View.GONE);
            } else {
                newGameButton.setVisibility(View.VISIBLE);
                newGameButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        setTextAppearance(newGameButton, GameOverActivity.this, R.style.buttonPressed);
                        // A finished match always forces an ad. startGame is deferred to the
                        // ad-closed callback and this screen finishes.
                        if (match != null && match.isMatchOver()) {
                            AdMob.showAd = true;
                            AdMob.showAdSource = "end match";
                            admob.setAdClosedCallback(new AdMob.Callback() {
                                public void callback() {
                                    startGame();
                                }
                            });
                            finish();
                        } else {
                            // Otherwise an ad already flagged in onCreate is deferred to in the
                            // same way, unless continuous computer play is on, in which case the
                            // next game starts directly.
                            if (AdMob.showAd && !CassinoActivity.COMPUTER_PLAYER_CONTINUOUS) {
                                admob.setAdClosedCallback(new AdMob.Callback() {
                                    public void callback() {
                                        startGame();
                                    }
                                });
                                finish();
                            } else {
                                startGame();
                            }
                        }
                    }
                });
            }

            setTextAppearance(newMatchButton, this, R.style.buttonInitial);
            newMatchButton.setVisibility(View.VISIBLE);
            // The label follows match state. No match or a finished normal match offers a new
            // match, a finished daily-5 offers a rank check, and an unfinished match offers to
            // continue.
            if (match == null || match.isMatchOver()) {
                if (match != null && match.getDaily5Date() != null) {
                    newMatchButton.setText("Check Rank");
                } else {
                    newMatchButton.setText("New Match to 21");
                }
            } else {
                newMatchButton.setText(match.getDaily5Date() != null ? "Continue Daily-5" : "Continue Match");
            }

            newMatchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setTextAppearance(newMatchButton, GameOverActivity.this, R.style.buttonPressed);
                    // A finished daily-5 opens the rank view instead of starting a game.
                    if (match != null && match.getDaily5Date() != null && match.isMatchOver()) {
                        Intent intent = new Intent(GameOverActivity.this, Daily5Activity.class);
                        intent.putExtra("checkRank", true);
                        startActivity(intent);
                    } else {
                        // A new match is created and stored only when there is none to continue.
                        // An unfinished match stays in AppState as onCreate stored it.
                        if (match == null || match.isMatchOver()) {
                            CassinoMatch newMatch = new CassinoMatch();
                            newMatch.setStartDate(Util.getFormattedNow());
                            AppState.getState().setMatch(newMatch);
                            AppState.getState().storeProperties();
                        }
                        // Unlike New Game, this path checks inAppNoAds rather than continuous play
                        // before deferring to the ad.
                        if (AdMob.showAd && (!AdMob.inAppNoAds)) {
                            admob.setAdClosedCallback(new AdMob.Callback() {
                                public void callback() {
                                    startGame();
                                }
                            });
                            finish();
                        } else {
                            startGame();
                        }
                    }
                }
            });

            // In continuous computer play the matching button is clicked after 1000 ms.
            // model.getMatch() is non-null for a match game because onCreate reattached the match.
            if (CassinoActivity.COMPUTER_PLAYER && CassinoActivity.COMPUTER_PLAYER_CONTINUOUS) {
                gameScoreView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (model.getMatch() != null) {
                            newMatchButton.performClick();
                        } else {
                            newGameButton.performClick();
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Returns cyan when the opponent leads, the tie color when the scores are level, and yellow
     * when the player leads. For example, {5, 8} gives cyan.
     */
    private int getScoreColor(int[] points) {
        return points[1] > points[0] ? Color.CYAN :
                points[0] == points[1] ? ContextCompat.getColor(this, R.color.tie) :
                        Color.YELLOW;
    }

    /**
     * Called either directly from a button or from an ad-closed callback after this screen has
     * finished.
     */
    private void startGame() {
        Intent intent = new Intent(GameOverActivity.this, CassinoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logg.i("cassino", "GameOverActivity::onPause()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logg.i("cassino", "GameOverActivity::onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logg.i("cassino", "GameOverActivity::onResume()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logg.i("cassino", "GameOverActivity::onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logg.i("cassino", "GameOverActivity::onDestroy()");
    }

    /**
     * Builds the JSON by hand. For example, entries {3,12} and {4,7} give
     * {"times":[{"n":3,"v":12},{"n":4,"v":7}]}, and an empty list gives {"times":[]}.
     */
    private static String getThinkTimes() {
        StringBuffer sb = new StringBuffer();
        sb.append("{\"times\":[");
        for (int i = 0; i < thinkTimes.size(); i++) {
            Integer[] timer = thinkTimes.get(i);
            if (i > 0) {
                sb.append(",");
            }
            sb.append("{\"n\":").append(timer[0]).append(",\"v\":").append(timer[1]).append("}");
        }
        sb.append("]}");
        return sb.toString();
    }

    /**
     * Swaps in a new list instead of emptying the old one in place.
     */
    private static void clearThinkTimes() {
        thinkTimes = new ArrayList<Integer[]>();
    }

    /**
     * Entries build up across games until onCreate finds storeThinkTimes positive and uploads
     * them.
     */
    public static void addThinkTime(int turn, int seconds) {
        thinkTimes.add(new Integer[]{turn, seconds});
        Logg.v("cassino", "timer#" + turn + "," + seconds);
    }

    /**
     * The single-argument setTextAppearance exists from API 23; older versions need the overload
     * that takes a context.
     */
    private static void setTextAppearance(TextView tv, Context ctx, int id) {
        if (Build.VERSION.SDK_INT >= 23) {
            tv.setTextAppearance(id);
        } else {
            tv.setTextAppearance(ctx, id);
        }
    }

}
