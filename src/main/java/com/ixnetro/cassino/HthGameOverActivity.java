/*
 * Game-over screen for a head-to-head match. On creation it writes the finished game's points into
 * the match held by AppState, or applies a 21-0 forfeit result. It then persists state, reports a
 * finished match to the server and draws the score breakdown. Mid-match, a countdown returns to
 * the next game unless the player continues first. A finished match is cleared from AppState, and
 * a forfeit may open a dialog. Each exit sets pauseReason first; onPause reports that reason and
 * shows a forfeit warning only when no reason was set.
 */
package com.ixnetro.cassino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.model.Card;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.HthGame;
import com.ixnetro.cassino.model.HthMatch;
import com.ixnetro.cassino.model.Player;
import com.ixnetro.cassino.model.Util;
import com.ixnetro.cassino.web.SendRequest;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class HthGameOverActivity extends Activity {
	/**
	 * Head-to-head model taken from AppState in onCreate; showGameScore reads the card piles,
	 * sweeps and points from it.
	 */
	private CassinoModel	model;
	/**
	 * Stays "Unknown" unless an intentional exit path sets it, so onPause can tell a deliberate
	 * departure from leaving the screen some other way.
	 */
	private String pauseReason = "Unknown";
	/**
	 * Created only while the match is still going, so it stays null after a finished match and
	 * onPause must check it.
	 */
	private GameOverCountDownTimer timer;
	/**
	 * Cleared in onPause so that a pending timer finish or button flash cannot start a game or
	 * touch views after the screen is left.
	 */
	private boolean flashOk = true;

	/**
	 * Counts down timeUntilForceContinue in one-second ticks and starts the next game on finish,
	 * unless flashOk has been cleared.
	 */
	private class GameOverCountDownTimer extends CountDownTimer {
		/**
		 * Remaining-time threshold; each time the remaining time drops below it, the button
		 * flashes and the threshold moves down 10 s. With the 30 s countdown, flashes occur near
		 * 20 s and 10 s remaining.
		 */
		private long nextMillis = 21000L;
		public GameOverCountDownTimer() {
			super(timeUntilForceContinue, 1000L);
		}

		public void onFinish() {
			if( ! flashOk )
			 return;
			Logg.e("cassino", "HthGameOverActivity timer finished, back to the game");
			pauseReason="TimerStartGame";
			startGame();
		}

		public void onTick(long millisUntilFinished) {
			// Example: 18000 ms remaining gives (30000 - 18000) / 1000 = 12 elapsed seconds, which
			// onPause uses for its forfeit countdown.
			elapsedSeconds = (timeUntilForceContinue - millisUntilFinished)/1000;
			if( millisUntilFinished < nextMillis && flashOk) {
				nextMillis -= 10000L;
				flashHthContinueButton(true);
			}
		}
	}
	/**
	 * Thrown at the end of the try block in onCreate so that a forfeit skips nothing but the
	 * generic catch, which would otherwise discard the match.
	 */
	private class ForfeitException extends Exception {
		private long matchId;

		public ForfeitException(long matchId) {
			this.matchId = matchId;
		}

		public String getMessage() {
			return "ForfeitException: matchId="+matchId;
		}
	}
	/**
	 * Any exception other than a forfeit, such as a null model, clears the match, stores state and
	 * closes the screen before any view is built.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logg.i("cassino", "HthGameOverActivity::onCreate");
		final AppState appState = AppState.getState();
		final HthMatch hm = appState.getHthMatch();
		try {
			model = appState.getHthModel();
			// A null model is only logged; the next line then throws, which sends control to the
			// generic catch.
			if( model == null )
				Logg.e("cassino", "model is null");
			model.setDate(Util.getFormattedNow());

			// A forfeit overwrites any accumulated match totals with 21-0 in favour of the side
			// that did not forfeit.
			if( hm.forfeitPlayerId > 0 ) {
				if( hm.forfeitPlayerId == Player.PLAYER.getId() ) {
					hm.playerScore = 0;
					hm.opponentScore = 21;
				} else {
					hm.playerScore = 21;
					hm.opponentScore = 0;					
				}
				appState.setHthMatch(hm);
			} else if (savedInstanceState == null) {
				// fill in the score of the first unscored game; a re-created sheet has it already
				for(int i=0; i<hm.games.length; i++) {
					HthGame game = hm.games[i];
					// A game whose two scores sum to zero counts as unscored; only the first such
					// game gets the model's points. Example: points {5,3} added to match totals of
					// 10-8 give 15-11.
					if( game.opponentScore + game.playerScore == 0 ) {
						int[] points = model.getPoints();
						game.playerScore = points[0];
						game.opponentScore = points[1];
						hm.playerScore += game.playerScore;
						hm.opponentScore += game.opponentScore;
						// update appState with the above
						appState.setHthMatch(hm);
						break ;
					}			
				}
			}

			appState.setHthRestart(false);
			// The final result is sent on a background thread so the UI is not blocked; a failure
			// is only logged.
			if( hm.isHthMatchOver() ) {
				// send final match results to server
				new Thread(new Runnable() {
					public void run() {
						try {
							SendRequest sendr = new SendRequest(10000);
							String url = getString(R.string.rootUrl)+ "/hth_match_over.php";
							HashMap<String,String> params = new HashMap<String,String>();
							params.put("account", MainActivity.acct);
							params.put("id", String.valueOf(hm.matchId));
							params.put("hthMatch", hm.serialize());
							params.put("app_version", String.valueOf(AppState.APP_VERSION));
							sendr.sendRequest(url, params);
						}catch(Exception e) {
							Logg.e("cassino", "HthGameOverActivity exception in hth_match_over.php: "+e.getMessage());
						}
					}
				}).start();
			}
			// Persisted before the forfeit exception is thrown, so the forfeit score is already
			// saved when control jumps to the catch.
			appState.storeProperties();
			MainActivity.tutorialCt++;		
			// This is thrown only after the state is stored, so the saved forfeit score persists.
			// The catch just logs it.
			if( hm.forfeitPlayerId > 0 )
				throw new ForfeitException( hm.matchId );

		} catch(ForfeitException fe) {
			Logg.e("cassino",fe.getMessage());
		}catch(Exception ex) {
			Logg.e("cassino", "HthGameOverActivity::onCreate bad appState model");
			AppState.getState().setHthMatch(null);
			AppState.getState().storeProperties();
			finish();
			return;
		}

		setContentView(R.layout.activity_hth_game_over);
		showGameScore( (LinearLayout) findViewById(R.id.game_score_view) );
		// The JSON is built and the list replaced on the UI thread before the thread starts, so
		// think times added later go into the next batch. Send failures are ignored.
		if( storeThinkTimes > 0 && thinkTimes.size() > 0 ) {
			final String times = getThinkTimes();
			clearThinkTimes();

			new Thread(new Runnable() {
				public void run() {
					try {
					  SendRequest sendr = new SendRequest(3001);
					  String url = getString(R.string.rootUrl)+ "/thinkTimes.php";
					  HashMap<String,String> params = new HashMap<String,String>();
					  params.put("account",MainActivity.acct);
					  params.put("thinkTimes", times);
					  sendr.sendRequest(url, params);
					}catch(Exception ex) {}
				}
			}).start();
		}

		// forfeitwinner is 1 when the local player forfeited and -1 when the opponent did; 0 means
		// no forfeit, so no dialog is shown.
		if( hm.isHthMatchOver() ) {
			AdMob.showAd = true;
			AdMob.showAdSource="end hth";

			String playerName = hm.opponentUsername;
			int forfeitwinner = 0;
			if( hm.forfeitPlayerId == Player.PLAYER.getId() )
				forfeitwinner = 1;
			else if( hm.forfeitPlayerId == Player.OPPONENT.getId() )
				forfeitwinner = -1;

			// The match is removed from AppState here, but the local hm is still used by the
			// dialog's listener for the match id and dollar level.
			appState.setHthMatch(null);
			appState.storeProperties();
			if( forfeitwinner != 0 ) {
				// alert dialog
				String title;
				final View view;
				String msg;
				if( forfeitwinner == 1  ) {
					// Only the local player's own forfeit inflates a view with a reason field; for
					// an opponent's forfeit view stays null and OK just closes the dialog.
					view = getLayoutInflater().inflate(R.layout.forfeit_dialog,null);
					title = "You Forfeit, Lose $" + NumberFormat.getNumberInstance(Locale.US).format(hm.dollarLevel);
					msg = " ***** PLEASE LET ME KNOW  ***** if there were problems with the app that caused the forfeit. Thanks, Kip.";
				} else {
					view = null;
					title = playerName + " Forfeit";
					msg = "You win $1,000 and Daily Coin refund";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if( view == null )
							return;
						EditText fet = (EditText) view.findViewById(R.id.forfeit_reason);
						Editable et = fet.getText();
						String forfeitreason = null;
						if( et != null )
							forfeitreason = et.toString();
						final String reason = fet.getText().toString();
						final long matchId = hm != null? hm.matchId: -1;
						// The reason is sent only when it is non-empty and the captured match id
						// is not negative.
						if( forfeitreason != null && forfeitreason.length() > 0
								&& matchId > -1 ) {
							// send forfeit reason to server
							new Thread(new Runnable() {
								public void run() {
									try {
										SendRequest sendr = new SendRequest(5001);
										String url = getString(R.string.rootUrl)+ "/hth_forfeit_reason.php";
										HashMap<String,String> params = new HashMap<String,String>();
										params.put("account",MainActivity.acct);
										params.put("id", String.valueOf(matchId));
										params.put("app_version",String.valueOf(AppState.APP_VERSION));
										params.put("android_version", String.valueOf(AppState.ANDROID_VERSION));
										params.put("reason", reason);
										sendr.sendRequest(url, params);
								  }catch(Exception exsend) {
									  Logg.e("cassino", "Exception in forfeit_reason.php: "+exsend.getMessage());
								  }
								}
							}).start();
							
						}					
					}
				});
				if( view != null )
					builder.setView(view);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		} else {
			// The match continues, so the countdown runs and eventually starts the next game on
			// its own.
			timer = new GameOverCountDownTimer();
			timer.start();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cassino, menu);
		return true;
	}

	/**
	 * In a forfeit, only the match score and the result are shown. Otherwise each scoring row is
	 * filled from the model: 3 for more cards (nothing on a tie), 1 for more spades, the ace
	 * counts, 2 for big cassino, 1 for little cassino, and sweep counts when above zero.
	 */
	public void showGameScore(LinearLayout view) {
		AppState appState = AppState.getState();
		HthMatch hthMatch = appState.getHthMatch();
		ArrayList<Card> scoops = model.getPlayerPile();
		ArrayList<Card> oppScoops = model.getOpponentPile();
		if( hthMatch.forfeitPlayerId != 0 ) {
			TextView matchScore = (TextView) findViewById(R.id.matchScore);
			matchScore.setText("Forfeit");
			int color = getScoreColor(new int[] {hthMatch.playerScore, hthMatch.opponentScore});
			matchScore.setTextColor(color);
			matchScore.setVisibility(View.VISIBLE);

			TextView computerTv = (TextView) findViewById(R.id.computer_match);
			computerTv.setText(String.valueOf(hthMatch.opponentScore));
			computerTv.setTextColor(color);
			computerTv.setVisibility(View.VISIBLE);

			TextView youTv = (TextView) findViewById(R.id.you_match);
			youTv.setText(String.valueOf(hthMatch.playerScore));
			youTv.setTextColor(color);
			youTv.setVisibility(View.VISIBLE);

			String msg;
			if( hthMatch.playerScore > hthMatch.opponentScore )  
				msg = "   You Win   ";
			else
				msg = "You Lose";
			TextView tv = (TextView) findViewById(R.id.who_wins);
			tv.setText(msg);
			tv.setTextColor(color);
			tv.setVisibility(View.VISIBLE);
			
			return;
		}
		TextView tv = (TextView) findViewById(R.id.mostCards);
		int playerCards = scoops.size();
		int oppCards = oppScoops.size();
		tv.setText("Cards: "+playerCards+"-"+oppCards);
		if( playerCards > oppCards ) 
			( (TextView) findViewById(R.id.you_cards) ).setText("3");
		else if( oppCards > playerCards )
			((TextView) findViewById(R.id.computer_cards) ).setText("3");

		int playerSpades = model.getPlayerSpades();
		int oppSpades = model.getOpponentSpades();
		((TextView) findViewById(R.id.mostSpades)).setText("Spades: "+playerSpades+"-"+oppSpades);

		TextView textView = playerSpades > oppSpades? 
				((TextView) findViewById(R.id.you_spades)): ((TextView) findViewById(R.id.computer_spades));
		textView.setText("1");

		tv = (TextView) findViewById(R.id.you_aces);
		tv.setText(String.valueOf(Util.getAces(scoops)));
		tv = (TextView) findViewById(R.id.computer_aces);
		tv.setText(String.valueOf(Util.getAces(oppScoops)));

		textView = model.containsBigCassino(scoops) ?
				((TextView) findViewById(R.id.you_big)) : ((TextView) findViewById(R.id.computer_big));
		textView.setText("2");

		textView = model.containsLittleCassino(scoops) ?
				((TextView) findViewById(R.id.you_little)) : ((TextView) findViewById(R.id.computer_little));
		textView.setText("1");

		if( model.getPlayerSweeps() > 0 ) {
			tv = ((TextView) findViewById(R.id.you_sweeps));
			tv.setText(String.valueOf(model.getPlayerSweeps()) );
		}
		if( model.getOpponentSweeps() > 0 ) {
			tv = ((TextView) findViewById(R.id.computer_sweeps));
			tv.setText(String.valueOf(model.getOpponentSweeps()) );
		}

		// Game points, with the player at index 0 and the opponent at index 1; getScoreColor
		// colours the totals by who leads.
		int[] points = model.getPoints();
		int color = getScoreColor(points);
		((TextView) findViewById(R.id.totalOrScore)).setTextColor(color);

		tv = (TextView) findViewById(R.id.you_total);
		tv.setText(String.valueOf(points[0]));
		tv.setTextColor(color);

		tv = (TextView) findViewById(R.id.computer_total);
		tv.setText(String.valueOf(points[1]));
		tv.setTextColor(color);

		TextView tvmatchScore;
		String msg;
		// In a multi-game match the same points array is overwritten with the match totals, so the
		// win/lose text below compares match totals rather than this game's points.
		if( hthMatch.games.length > 1 ) {
			points[0] = hthMatch.playerScore;
			points[1] = hthMatch.opponentScore;
			color = getScoreColor(points);
			tvmatchScore = (TextView) findViewById(R.id.matchScore);
			tvmatchScore.setVisibility(View.VISIBLE);
			tvmatchScore.setTextColor(color);

			TextView youTv = (TextView) findViewById(R.id.you_match);
			youTv.setVisibility(View.VISIBLE);
			youTv.setText(String.valueOf(points[0]));
			youTv.setTextColor(color);

			TextView computerTv = (TextView) findViewById(R.id.computer_match);
			computerTv.setText(String.valueOf(points[1]));
			computerTv.setTextColor(color);
			computerTv.setVisibility(View.VISIBLE);

		} else {
			tvmatchScore = (TextView) findViewById(R.id.matchScore);
			tvmatchScore.setVisibility(View.GONE);
			TextView youTv = (TextView) findViewById(R.id.you_match);
			youTv.setVisibility(View.GONE);
			TextView compTv = (TextView) findViewById(R.id.computer_match);
			compTv.setVisibility(View.GONE);
		}
		
		tv = (TextView) findViewById(R.id.who_wins);
		// The result line is shown for a single-game match or a finished match; mid-match it is
		// hidden.
		if( hthMatch.games.length == 1 || hthMatch.isHthMatchOver() ) {
			color = getScoreColor(points);

			int pl  = points[0];
			int opp = points[1];
			if( pl > opp )  
				msg = "   You Win   ";
			else if( pl == opp )
				msg = "Tie";
			else
				msg = "You Lose";

			tv.setText(msg);
			tv.setTextColor(color);
			tv.setVisibility(View.VISIBLE);
		} else
			tv.setVisibility(View.GONE);

		// The button style is reset every time; the button is shown and wired only mid-match. The
		// click sets pauseReason before leaving, so onPause shows no forfeit warning.
		Button hthContinueButton = (Button) findViewById(R.id.hthContinueButton);
		setTextAppearance(hthContinueButton,this, R.style.buttonInitial);
		if( hthMatch.games.length > 1 && ! hthMatch.isHthMatchOver() ) {
			hthContinueButton.setVisibility(View.VISIBLE);
			hthContinueButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					setTextAppearance(hthContinueButton,HthGameOverActivity.this, R.style.buttonPressed);
					pauseReason="HthGameOverContinue";
					if( hthMatch.isHthMatchOver() ) {
						Logg.e("cassino", "******** How did it get here");
						pauseReason="HthMatchOver";
						AppState.getState().setHthMatch(null);
						AppState.getState().storeProperties();
						Intent intent = new Intent(HthGameOverActivity.this, Head2HeadActivity.class);
						startActivity(intent);
					} else {
						startGame();
					}
				}
			});
		}
	}

	/**
	 * Cyan when the opponent leads, the tie colour when equal, yellow when the player leads; for
	 * example {21,0} gives yellow.
	 */
	private int getScoreColor(int[] points) {

		int color;
		if( points[1] > points[0] ) 
			color = Color.CYAN;
		else if( points[0] == points[1] )
			color = ContextCompat.getColor(this, R.color.tie);
		else
			color = Color.YELLOW;
		return color;
	}

	/**
	 * finish() keeps this screen off the back stack once the next game starts.
	 */
	private void startGame() {
		Intent intent = new Intent(this, HthCassinoActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * With again true, the button is hidden for 500 ms, shown, and after another 500 ms the
	 * sequence runs once more with again false, giving two blinks. Each pass first checks flashOk.
	 */
	private void flashHthContinueButton(final boolean again) {
		if( ! flashOk )
			return ;
		final View view = findViewById(R.id.hthContinueButton);
		view.setVisibility(View.INVISIBLE);
		view.postDelayed(new Runnable() {
			public void run() {
				view.setVisibility(View.VISIBLE);
				if( again ) {
					view.postDelayed(new Runnable() {
						public void run() {
							flashHthContinueButton(false);
						}
					}, 500L);
				}
			}
		}, 500L);
	}

	/**
	 * While the match continues, Back moves on to the next game instead of leaving; with no match
	 * or a finished match, the default back behaviour applies.
	 */
	@Override
	public void onBackPressed() {
		 pauseReason = "BackButtonPressedMatchOver";
		 HthMatch hm = AppState.getState().getHthMatch();
		 if( hm == null || hm.isHthMatchOver() )
			 super.onBackPressed();
		 else {
			 pauseReason="BackButtonPressedContinue";
			 startGame();
		 }
	}
	/**
	 * Seconds the countdown has run, updated on each tick; it stays 0 when no timer exists.
	 */
	private long elapsedSeconds = 0L;
	@Override
	public void onPause() {
		super.onPause();
		Logg.i("cassino", "HthGameOverActivity::onPause() reason:"+pauseReason);
		if( timer != null )
		  timer.cancel();
		flashOk = false;
		HthMatch hm = AppState.getState().getHthMatch();
		if( hm != null && !hm.isHthMatchOver() ) {
			if( pauseReason.equals("Unknown") ) {
				// The forfeit deadline is HthCassinoActivity.TIMEOUT_MILLIS in whole seconds, less
				// the seconds already spent on this screen.
				long secUntilForfeit = HthCassinoActivity.TIMEOUT_MILLIS/1000 - elapsedSeconds;
				Logg.e("cassino", "HthGameOverActivity::onPause show secUntilForfeit: "+secUntilForfeit);
				Toast t = Toast.makeText(this, "You will forfeit in "+secUntilForfeit+" seconds if you don't resume the game", Toast.LENGTH_SHORT);
	
				ViewGroup group = (ViewGroup) t.getView();
				// When the toast has no default view, onPause returns here and skips the
				// elapsed-time log and the server report below.
				if( group == null ) {
					Logg.e("cassino", "HthGameOverActivity::onPause ViewGroup from toast is null");
					return;
				}
				TextView tv = (TextView) group.getChildAt(0);
				tv.setTextSize(getResources().getDimensionPixelSize(R.dimen.on_pause_resume_toast_text_size));
				t.setGravity(Gravity.CENTER,0,0);
				int toastColor = 0xbbffff00; // translucent yellow
				group.setBackgroundColor(toastColor);
				tv.setTextColor(Color.BLACK);
				t.show();
			}
			Logg.e("cassino", "HthGameOverActivity::onPause elapsedSec="+elapsedSeconds );
		}
		// A report is sent on every pause that reaches this point, with id -1 when no match is
		// stored; send errors are ignored.
		final long matchId = hm != null ? hm.matchId : -1 ;
		new Thread(new Runnable() {
				public void run() {
					try {
						SendRequest sendr = new SendRequest(5001);
						String url = getString(R.string.rootUrl)+ "/hth_onPause.php";
						HashMap<String,String> params = new HashMap<String,String>();
						params.put("account",MainActivity.acct);
						params.put("id", String.valueOf(matchId));
						params.put("app_version",String.valueOf(AppState.APP_VERSION));
						params.put("android_version", String.valueOf(AppState.ANDROID_VERSION));
						params.put("reason", "HthGameOverActivity onPause: "+pauseReason);
						sendr.sendRequest(url, params);
					} catch(Exception exsend) {}
			}
		}).start();
	}

	public void onStart() {
		super.onStart();
		Logg.i("cassino", "HthGameOverActivity::onStart()");
	}

	public void onResume() {
		super.onResume();
		Logg.i("cassino", "HthGameOverActivity::onResume()");
	}

	public void onStop() {
		super.onStop();
		Logg.i("cassino", "HthGameOverActivity::onStop()");
	}

	public void onDestroy() {
		super.onDestroy();
		Logg.i("cassino", "HthGameOverActivity::onDestroy()");
	}

	/**
	 * Think times collected during play, posted to the server from this activity.
	 */

	private static ArrayList<Integer[]> thinkTimes = new ArrayList<>();

	/**
	 * Builds JSON such as {"times":[{"n":1,"v":250},{"n":2,"v":400}]} from the stored [n, v] pairs
	 * in insertion order; an empty list gives {"times":[]}.
	 */
	private static String getThinkTimes() {
		StringBuffer tsb = new StringBuffer("{\"times\":[");
		for (int i = 0; i < thinkTimes.size(); i++) {
			Integer[] n_v = thinkTimes.get(i);
			if( i > 0 ) 
				tsb.append(",");
			tsb.append("{\"n\":").append(n_v[0]).append(",\"v\":").append(n_v[1]).append("}");
		}
		tsb.append("]}");
		return tsb.toString();
	}
	/**
	 * Replaces the list rather than emptying it, so a string already built from the old list is
	 * unaffected.
	 */
	private static void clearThinkTimes() {
		thinkTimes = new ArrayList<>();
	}

	/**
	 * Static, so entries collect across activity instances until the next game-over screen that
	 * has storeThinkTimes above zero sends them.
	 */
	public static void addThinkTime(int nthTime, int v) {
		thinkTimes.add(new Integer[] {nthTime, v});
		Logg.v("cassino", "timer#"+nthTime+","+v);
	}

	/**
	 * Gate for sending think times; when it is 0 or less, entries keep accumulating and nothing is
	 * posted.
	 */
	public static int storeThinkTimes = 0;
	/**
	 * Length of the countdown before the next game starts on its own; onTick derives
	 * elapsedSeconds from it.
	 */
	private static long timeUntilForceContinue = 30000L;

	/**
	 * API 23 and later use the single-argument setTextAppearance; older versions need the Context
	 * overload.
	 */
	private static void setTextAppearance(TextView v, Context ctxt, int resId) {
		if( Build.VERSION.SDK_INT >= 23 )
			v.setTextAppearance(resId);
		else
			v.setTextAppearance(ctxt, resId);
	}
}
