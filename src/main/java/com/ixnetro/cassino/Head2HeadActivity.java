package com.ixnetro.cassino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnetro.cassino.model.HthMatch;
import com.ixnetro.cassino.model.HthUser;
import com.ixnetro.cassino.model.HthUser.HthFriend;
import com.ixnetro.cassino.web.SendRequest;
import com.ixnetro.cassino.web.TestConnectivity;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Head2HeadActivity extends Activity {
	private static final String WAIT_VALIDATION = "WAIT_VALIDATION";
	private static final String VALIDATED = "VALIDATED";
	private static final String ERROR = "ERROR";
	private static final String CANCEL = "CANCEL";
	private static final String WAIT = "WAIT";
	private static final String ACCEPTED = "ACCEPTED";
	private static final String ACCEPT = "ACCEPT";
	private static final String START = "START";
	private AlertDialog reqDlg;
	private AlertDialog waitValDlg;
	private AlertDialog acceptDlg;
	private Head2HeadRequestTask hthRequestTask;
	private Head2HeadValidateTask hthValTask;
	private HthRequest hthRequest;
	private HthUser hthUser;
	private CoinTimer coinTimer;
	/**
	 * This is set true only at the end of onCreate and cleared by the first onPause. onResume and
	 * onPause finish the activity whenever it is false, so a paused screen is never resumed. A
	 * screen that returned early from onCreate closes right away.
	 */
	private boolean isActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logg.i("cassino","Head2HeadActivity::onCreate()");

		setContentView(R.layout.activity_head2head);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (!TestConnectivity.isConnected()) {
			Toast.makeText(this, "You are not connected to cardgames.example",
					Toast.LENGTH_LONG).show();
			// Returning before isActive is set means onResume finishes this activity.
			return;
		}

		// when user touches the username EditText, let's listen for that to make it editable
		EditText editText = (EditText) findViewById(R.id.head2headFriendUsernames);
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Focus is granted on the first touch. Returning false lets the EditText handle
				// the touch as usual.
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});

		// when user clicks Play Now
		//
		Button btn = (Button) findViewById(R.id.head2headPlayNowButton);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playNow();
			}
		});
		// The buttons stay disabled until showData succeeds, because their handlers read hthUser.
		btn.setEnabled(false);

		// when user clicks Notify Me
		//
		btn = (Button) findViewById(R.id.head2headNotifyMeButton);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// notification may be turned off on the server
				if (hthUser.disableNotification) {
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
							Head2HeadActivity.this);
					dlgAlert.setTitle("Notification is Disabled")
							.setMessage(
									"Notification is down for repairs right now, check back later.")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
										}
									});
					dlgAlert.create().show();
					return;
				}

				// turn off button
				((Button) findViewById(R.id.head2headNotifyMeButton))
						.setEnabled(false);

				// tell server to notify us
				//
				new Thread(new Runnable() {
					public void run() {
						try {
							SendRequest req = new SendRequest(30001);
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("account", MainActivity.acct);
							// "friends_only" == 1 means only notify when pref opponent available
							if (isFriendsOnly())
								params.put("friends_only", "1");
							req.sendRequest(getResources().getString(R.string.rootUrl)
									+ "/hth_wait_notification.php", params);
						} catch (Exception e) {
							Logg.e("cassino",
									"Head2HeadActivity::hth_wait_notification.php error: "
											+ e.getMessage() + "\n"
											+ Logg.getStackTrace(e));
						}
					}
				}).start();

				Toast.makeText(Head2HeadActivity.this,
						"You will be notified when player is available",
						Toast.LENGTH_LONG).show();
				backToMainMenu();

				// start service in case user moves away from this activity
				//
				if (AppState.ANDROID_VERSION >= 26) {
					scheduleNotifyMe();
				} else {
					// use old notification service to wait
					Intent svc = new Intent(Head2HeadActivity.this, HthNotificationService.class);
					startService(svc);
				}
			}
		});
		btn.setEnabled(false);

		// when user clicks Update button
		//
		btn = (Button) findViewById(R.id.head2headFriendsUpdateButton);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hthUser == null || hthUser.hthFriends == null) return;
				// call updateFriends
				updateFriends();
			}
		});
		btn.setEnabled(false);

		// when user checks preference button
		//
		CheckBox chk = (CheckBox) findViewById(R.id.head2headFriendsCheckBox);
		chk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The saved preference is restored into the box by showData.
				AppState.getState().setHthPreferredPlayerOnly(chk.isChecked());
			}
		});

		// when user clicks Coin Buy button
		//
		btn = (Button) findViewById(R.id.head2head_coins_buy);
		btn.setEnabled(false);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// temporary free coin
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(Head2HeadActivity.this);
				dlgAlert.setTitle("Free Extra Coin").setMessage("For now, here's a free Extra Coin.\nLater, you'll have the option to buy some at a small price.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								v.setEnabled(false);

								// ask the server for a free coin
								HthUserTask freeCoinTask = new HthUserTask();
								// The flag must be set before execute, since doInBackground reads
								// it.
								freeCoinTask.getFreeCoin = true;
								freeCoinTask.execute(MainActivity.acct);
							}
						});
				dlgAlert.create().show();
			}
		});

		isActive = true;

		// get hth user data
		Logg.i("cassino", "Head2HeadActivity::oncreate: HthUserTask");
		new HthUserTask().execute(MainActivity.acct);
	}

	private void scheduleNotifyMe() {
		try {
			// The start time is stamped before the service starts, so the service measures from
			// this click.
			HthNotificationJobService.startMsec = System.currentTimeMillis();
			// start the job service to wait
			Intent intent = new Intent(Head2HeadActivity.this, HthNotificationJobService.class);
			startService(intent);
		} catch (Exception e) {
			Logg.e("cassino", "Head2HeadActivity::scheduleNotifyMe exception: " + e.getMessage());
		}
	}

	//
	// user clicked Play Now button
	//
	private void playNow() {
		// Playing needs a coin of either kind. The "Get Extra coins" hint appears only when daily
		// coins are exactly zero.
		if (hthUser.dailyCoins <= 0 && hthUser.bonusCoins == 0) {
			// user has no coins
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(Head2HeadActivity.this);
			dlgAlert.setTitle("No Coins").setMessage("You have no coins to play.\nWait for next Daily coin" +
					(hthUser.dailyCoins == 0 ? ",\nor Get Extra coins." : "."))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
			dlgAlert.create().show();
			return;
		}

		// offer the option (right now only one: win 1000, lose 0, cost 1 coin)
		//  sweeps vs non-sweeps option is done in AppState
		HthGameOption hthGameOption = new HthGameOption();
		hthGameOption.win = 1000;
		hthGameOption.lose = 0;
		hthGameOption.cost = 1; // 1 coin
		hthGameOption.numGames = 5;

		// see if user wants to play friends only
		if (isFriendsOnly())
			hthGameOption.friendsOnly = true;

		// start requesting an opponent
		hthRequestTask = new Head2HeadRequestTask(hthGameOption);
		// The task constructor has just replaced hthRequest and copied the option's win into
		// dollarLevel, so this passes 1000. The constructor must run before this argument is read.
		hthRequestTask.execute(hthRequest.dollarLevel);
	}

	//
	// "prefer" checkbox is checked and friends exist?
	private boolean isFriendsOnly() {
		CheckBox chk = (CheckBox)findViewById(R.id.head2headFriendsCheckBox);
		if (!chk.isChecked())
			return false;
		// Friends-only counts only when at least one friend is listed.
		if (hthUser == null || hthUser.hthFriends.length <= 0)
			return false;
		return true;
	}

	private void askAccept(final HthRequest hthRequest) {
		beep();

		if (hthRequest == null) {
			Logg.e("cassino","askAccept returned null");
			return;
		}
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		// Locale.US fixes the separators, so 12345 shows as "$12,345".
		String info = "$" + NumberFormat.getNumberInstance(Locale.US).format(hthRequest.oppCurrentWinnings);
		dlgAlert.setTitle("Accept Game?")
				.setMessage(
						"Play " + hthRequest.oppUsername + " ?\n"
								+ "Rank: " + hthRequest.oppRank + "  (" + info
								+ ")\n\n" + "Match to 21, win $1,000\nCost: 1-Coin")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// validate the accepted opponent
						hthValTask = new Head2HeadValidateTask();
						hthValTask.execute(hthRequest);

						// Clearing the field stops onPause from cancelling a request the user has
						// already answered.
						acceptDlg = null;
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// notify server we refused
						refuseRequest(hthRequest);

						acceptDlg = null;
					}
				})
				.setCancelable(false);
		// The dialog is not cancelable, so only Yes or No closes it and each of them reports to
		// the server.
		acceptDlg = dlgAlert.create();
		acceptDlg.show();
	}

	/**
	 * This runs after both the initial load and each coin refresh. It finishes the activity and
	 * returns false when user data is missing, the name is still a default "user..." name in any
	 * case, or the app is older than the server's minimum. Otherwise it enables the controls.
	 */
	private boolean showData() {
		if (hthUser == null) {
			Toast.makeText(this, "Play Others user data not found",
					Toast.LENGTH_LONG).show();
			finish();
			return false;
		}

		// check the username
		if (hthUser.username == null || hthUser.username.toLowerCase().startsWith("user")) {
			Toast.makeText(this, "Create a username (see Settings or App startup)",
					Toast.LENGTH_LONG).show();
			finish();
			return false;
		}

		// ensure correct app version
		if (AppState.APP_VERSION < hthUser.minAppVersion) {
			Toast.makeText(this, "Please upgrade to latest app version",
					Toast.LENGTH_LONG).show();
			finish();
			return false;
		}

		// populate friends list
		showFriends();

		// winnings information
		TextView txt = (TextView) findViewById(R.id.head2head_winningsamt);
		String amt = "$" + NumberFormat.getNumberInstance(Locale.US).format(hthUser.currentWinnings);
		txt.setText(hthUser.rank + "  (" + amt + ")");
		
		// show coins
		txt = (TextView) findViewById(R.id.coins_daily);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getCoinDimension(hthUser.dailyCoins));
		txt.setText(String.valueOf(hthUser.dailyCoins));
		txt = (TextView) findViewById(R.id.coins_extra);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getCoinDimension(hthUser.bonusCoins));
		txt.setText(String.valueOf(hthUser.bonusCoins));

		// enable Play Now button
		Button btn = (Button) findViewById(R.id.head2headPlayNowButton);
		btn.setEnabled(true);
		btn = (Button) findViewById(R.id.head2headNotifyMeButton);
		btn.setEnabled(true);
		btn = (Button) findViewById(R.id.head2headFriendsUpdateButton);
		btn.setEnabled(true);
		btn = (Button) findViewById(R.id.head2head_coins_buy);
		btn.setEnabled(true);

		// preference button
		CheckBox chk = (CheckBox) findViewById(R.id.head2headFriendsCheckBox);
		chk.setChecked(AppState.getState().getHthPreferredPlayerOnly());

		// set up listener for next free coin
		if (hthUser.dailyCoins < hthUser.dailyMaxCoins)
			startCoinTimer(hthUser.nextDailySeconds);

		btn = (Button) findViewById(R.id.head2head_coins_buy);
		// The buy button shows only when both coin counts are zero or below.
		if (hthUser.dailyCoins <= 0 && hthUser.bonusCoins <= 0)
			btn.setVisibility(View.VISIBLE);
		else
			btn.setVisibility(View.INVISIBLE);

		return true;
	}

	//
	// show timer if less than max coins
	//
	private void showTimer(int dailySeconds) {
		TextView txt = (TextView) findViewById(R.id.coins_next);
		if (dailySeconds == 0) {
			// nothing to show
			txt.setText("");
			return;
		}
		// show minutes
		int hours = dailySeconds / 3600;
		int remainder = dailySeconds - hours * 3600;
		int mins = remainder / 60;
		StringBuilder text = new StringBuilder("New Coin:\n");
		if (hours > 0)
			text.append(hours + " hr ");
		// Minutes are rounded up, so 59 s shows "1 min" and 3600 s shows "1 hr 1 min".
		text.append((mins + 1) + " min"); // keep from saying 0 minutes
		txt.setText(text.toString());
	}

	//
	// start coin timer to update coin status
	//
	private void startCoinTimer(int dailySeconds) {
		// Cancelling first keeps a single timer ticking, since showData runs again after each coin
		// refresh.
		if (coinTimer != null)
			coinTimer.cancel();
		// The product is an int, so dailySeconds must stay below 2,147,484 for the millisecond
		// value to fit.
		coinTimer = new CoinTimer(dailySeconds * 1000); // milliseconds
		coinTimer.start();
		// show minutes
		showTimer(dailySeconds);
	}

	//
	// show the friend names in the edittext box
	//
	private void showFriends() {
		EditText et = (EditText) findViewById(R.id.head2headFriendUsernames);
		StringBuilder sb = new StringBuilder();
		String notValidated = null;
		// One name per line, the layout updateFriends parses back.
		for (int i = 0; i < hthUser.hthFriends.length; i++) {
			HthFriend hthFriend = hthUser.hthFriends[i];
			if (i > 0)
				sb.append("\n");
			if (!hthFriend.validated) {
				// collect friends who have not marked this user as preferred
				if (notValidated != null)
					notValidated += ", " + hthFriend.username;
				else
					notValidated = hthFriend.username;
			}
			sb.append(hthFriend.username);
		}
		et.setText(sb.toString());
		if (notValidated != null) {
			Toast.makeText(this, "These players have not marked you as preferred: " + notValidated, Toast.LENGTH_LONG).show();
		}
	}

	//
	// update friends: assemble username list and start an async task to update
	//
	private void updateFriends() {
		EditText et = (EditText) findViewById(R.id.head2headFriendUsernames);
		String t = et.getText().toString();
		// The list has one name per line, the same layout showFriends writes. Blank lines are
		// skipped.
		String[] names = t.split("\n");
		String unameList = "";
		for (int i = 0; i < names.length; i++) {
			String u = names[i];
			if (u == null || u.length() == 0)
				continue;
			// check validity for underscore and length
			boolean isDudName = u.length() > 15;
			for (int j = 0; j < u.length(); j++) {
				Character ch = u.charAt(j);
				if (!Character.isLetterOrDigit(ch) && !ch.equals('_'))
					isDudName = true;
				if (isDudName)
					break;
			}     
			if (isDudName) {
				// invalid username
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(Head2HeadActivity.this);
				dlgAlert.setTitle("Illegal username: " + u)
				   .setMessage("Must be max of 15 alphanumerics or underscore")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setCancelable(false);
				dlgAlert.create().show();
				return; // get me outta here!
			}

			// Names are joined with commas, so "ann\nbob" sends "ann,bob". An empty box sends an
			// empty string.
			if (unameList != null && unameList.length() > 0)
				unameList += "," + u;
			else
				unameList = u;
		}

		// send names to server to update
		new HthUpdateFriendsTask().execute(unameList);
	}

	//
	// opponent has been validated, start the match
	//
	private void startMatch(HthRequest hthRequest) {
		try {
			Logg.i("cassino","Head2HeadActivity::startMatch()");
			// A bad match payload is caught below and logged, and no match starts.
			HthMatch hthMatch = HthMatch.deserialize(hthRequest.hthMatch);
			hthMatch.opponentUsername = hthRequest.oppUsername;
			hthMatch.oppUseSweeps = hthRequest.oppUseSweeps; // will my opponent use sweeps
			AppState appState = AppState.getState();
			appState.setHthMatch(hthMatch);
			appState.setHthRestart(false);
			// The match is stored before HthCassinoActivity starts so it can read it.
			appState.storeProperties();

			Intent intent = new Intent(this, HthCassinoActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			Logg.e("cassino","startMatch Exception: " + e.getMessage());
		}
	}

	private class HthGameOption {
		public int cost;
		public int win;
		public int lose;
		public boolean friendsOnly = false;
		public int numGames;

		public void init(JSONObject jsonHthOption) {
			try {
				win = jsonHthOption.getInt("w");
				cost = jsonHthOption.getInt("c");
				lose = jsonHthOption.getInt("l");
				numGames = jsonHthOption.getInt("n");
			} catch (JSONException e) {
				Logg.e("cassino","HthGameOption error: " + e.getMessage());
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		Logg.i("cassino","Head2HeadActivity::onStart()");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Logg.e("cassino","Head2HeadActivity::onRestart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logg.i("cassino","Head2HeadActivity::onResume()");
		if (!isActive) {
			Logg.e("cassino","Head2HeadActivity::onResume() already inactive, probably from onRestart()");
			// end the activity
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logg.i("cassino","Head2HeadActivity::onStop()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logg.i("cassino","Head2HeadActivity::onDestroy()");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Logg.i("cassino","Head2HeadActivity::onPause()");
		if (!isActive) {
			Logg.e("cassino","Head2HeadActivity::onPause() already inactive, probably from onRestart()");
			// end the activity
			finish();
			return;
		}
		isActive = false;

		// if user leaves while we're waiting for an opponent,
		//  dismiss dialogs and notify server user is no longer around

		// dispose of any waiting dialog boxes
		if (reqDlg != null) {
			try {
				reqDlg.dismiss();
			} catch (Exception e) {
				Logg.e("cassino","Head2HeadActivity::onPause Exception dismissing reqDlg: " + e.getMessage());
			}
			reqDlg = null;
		}
		if (waitValDlg != null) {
			try {
				waitValDlg.dismiss();
			} catch (Exception e) {
				Logg.e("cassino","Head2HeadActivity::onPause Exception dismissing waitValDlg: " + e.getMessage());
			}
			waitValDlg = null;
		}
		// A pending accept dialog means the server holds an offer for this user, so only that case
		// reports the cancel here.
		if (acceptDlg != null) {
			try {
				acceptDlg.dismiss();
			} catch (Exception e) {
				Logg.e("cassino","Head2HeadActivity::onPause Exception dismissing acceptDlg: " + e.getMessage());
			}
			acceptDlg = null;

			// notify server we're not home
			cancelRequest();
		}

		// cleanup
		if (hthRequestTask != null) {
			// cancel(true) interrupts the polling sleep, and the task's onCancelled also calls
			// cancelRequest.
			hthRequestTask.cancel(true);
			hthRequestTask = null;
		}
		if (hthValTask != null) {
			hthValTask.cancel(true);
			hthValTask = null;
		}
		if (coinTimer != null) {
			coinTimer.cancel();
			coinTimer = null;
		}
	}

	//
	// poll the server with the request until we're told about an opponent
	//
	private class Head2HeadRequestTask extends
			AsyncTask<Integer, Integer, HthRequest> {

		/**
		 * This replaces the activity's shared hthRequest, which checkResponse callers and
		 * cancelRequest use for the server request id.
		 */
		public Head2HeadRequestTask(HthGameOption hthOption) {
			// store request data locally
			hthRequest = new HthRequest();
			hthRequest.dollarLevel = hthOption.win;
			hthRequest.numGames = hthOption.numGames;
			hthRequest.cost = hthOption.cost;
			hthRequest.loseLevel = hthOption.lose;
			hthRequest.friendsOnly = hthOption.friendsOnly;
		}

		//
		// waiting for opponent dialog
		//
		@Override
		protected void onPreExecute() {
			// let user cancel
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(Head2HeadActivity.this);
			dlgAlert.setTitle("Notifying Available Players")
					.setMessage("Wait for available player ... ")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						// The dialog dismisses itself on this click, so only the field is cleared.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// dlg was already canceled for us
							reqDlg = null;

							// cancel the async task
							hthRequestTask.cancel(true);
							return;
						}
					}).setCancelable(false);
			reqDlg = dlgAlert.create();
			reqDlg.show();
		}

		@Override
		protected HthRequest doInBackground(Integer... dollarLevel) {
			// The execute argument overrides the level copied in the constructor.
			hthRequest.dollarLevel = dollarLevel[0];
			long startTs = System.currentTimeMillis();

			// send the request and return with HthRequest from server in onPostExecute
			// the server will tell us when an opponent is available
			//
			JSONObject jsonResp = null;

			try {
				jsonResp = checkResponse("/hth_make_request.php", hthRequest);
				// The loop ends only by returning. A null response from checkResponse (network or
				// parse failure) returns null. CANCEL, ERROR, ACCEPTED and ACCEPT return the
				// request. WAIT long-polls hth_wait_accept. Any other status re-reads the same
				// response on each pass, so only cancellation or the one-minute limit ends it.
				while (jsonResp != null) {
					hthRequest.initFromJSON(jsonResp);

					if (hthRequest.status.equals(CANCEL)
							|| hthRequest.status.equals(ERROR)) {
						return hthRequest;
					} else if (hthRequest.status.equals(ACCEPTED)) {
						return hthRequest;
					} else if (hthRequest.status.equals(ACCEPT)) {
						return hthRequest;
					} else if (hthRequest.status.equals(WAIT)) {
						// The id is needed by the wait, refuse and cancel calls. cancelRequest
						// does nothing while it is still the initial -1.
						hthRequest.hthRequestId = jsonResp.getInt("hth_request_id");

						// then we wait on response from /hth_wait_accept.php
						jsonResp = checkResponse("/hth_wait_accept.php", hthRequest);
					}

					// Cancellation is checked after each poll. The server's answer to the cancel
					// call is not used.
					if (isCancelled()) {
						// cancelled while waiting, cancel server side
						checkResponse("/hth_cancel_request.php", hthRequest);
						return null;
					}
					// give up after a minute of waiting
					if (System.currentTimeMillis() - startTs > 60000) {
						Logg.e("cassino", "Waiting for Accept for over a minute. Cancel task");
						cancel(true);
					}
					Thread.currentThread().sleep(1000);
				}
				return null;
			} catch (Exception e) {
				Logg.e("cassino","Head2HeadRequestTask exception: " + e.getMessage());
			}
			return hthRequest;
		}

		@Override
		protected void onProgressUpdate(Integer... item) {
			// no updates
		}

		//
		// ask if opponent is ok
		//
		@Override
		protected void onPostExecute(HthRequest hthRequest) {
			if (reqDlg != null) {
				// close wait dialog
				try {
					reqDlg.dismiss();
				} catch (Exception e) {
					Logg.e("cassino","Head2HeadRequestTask::onPostExecute Exception dismissing reqDlg: " + e.getMessage());
					reqDlg = null;
					return;
				}
				reqDlg = null;
			}
			hthRequestTask = null;
			// A null result, CANCEL or ERROR returns to the main menu. Every other status goes on to
			// the accept dialog.
			if (hthRequest == null || hthRequest.status.equals(CANCEL) || hthRequest.status.equals(ERROR)) {
				Logg.e("cassino", "Head2HeadRequestTask background returned "
						+ (hthRequest == null ? "null" : "cancelled"));
				Toast.makeText(Head2HeadActivity.this,
						"Error requesting games, please try again later",
						Toast.LENGTH_LONG).show();
				backToMainMenu();
				return;
			}
			askAccept(hthRequest);
		}

		//
		// caught while waiting for opponent, probably user canceled
		//
		@Override
		protected void onCancelled() {
			// dialog may have been closed externally, if onPause was called
			if (reqDlg != null) {
				try {
					reqDlg.dismiss();
				} catch (Exception e) {
					Logg.e("cassino","Head2HeadRequestTask::onCancelled: Exception dismissing reqDlg dialog: " + e.getMessage());
				}
				reqDlg = null;
			}
			Logg.e("cassino","Head2HeadRequestTask cancelled");
			// This runs instead of onPostExecute. cancelRequest does nothing if no server id was
			// assigned.
			cancelRequest();
		}
	}

	//
	// connect to server, send request data and return response as JSONObject
	//
	private JSONObject checkResponse(String phpUrl, HthRequest hthRequest) {
		String httpResp = null;
		String rootUrl = getResources().getString(R.string.rootUrl);
		try {
			SendRequest req = new SendRequest(20001);
			HashMap<String, String> params = new HashMap<String, String>();
			// create the request hash from request data
			params.put("account", MainActivity.acct);
			params.put("dollar_level", String.valueOf(hthRequest.dollarLevel));
			params.put("num_games", String.valueOf(hthRequest.numGames));
			params.put("cost", String.valueOf(hthRequest.cost));
			params.put("lose_level", String.valueOf(hthRequest.loseLevel));
			params.put("hth_request_id", String.valueOf(hthRequest.hthRequestId));
			// add client version stamps so the server can ask for an App update if too old
			params.put("app_version", String.valueOf(AppState.APP_VERSION));
			params.put("android_version", String.valueOf(AppState.ANDROID_VERSION));

			// "friends_only" == 1 means only send to pref opponent
			params.put("friends_only", String.valueOf(hthRequest.friendsOnly ? 1 : 0));

			// tell server whether we use sweeps
			params.put("use_sweeps", AppState.getState().getSweepSetting() ? "1" : "0");

			httpResp = req.sendRequest(rootUrl + phpUrl, params);

			Logg.v("cassino", phpUrl + " len: " + httpResp.length());
			Logg.i("cassino", phpUrl + " json: " + httpResp);

			return new JSONObject(httpResp);
		} catch (Exception e) {
			Logg.e("cassino","Error getting " + phpUrl + ": json='" + httpResp + "'" + e.getMessage());
			return null;
		}
	}

	//
	// call hth_refuse.php
	//
	private void refuseRequest(final HthRequest hthRequest) {
		new Thread(new Runnable() {
			public void run() {
				checkResponse("/hth_refuse.php", hthRequest);
			}
		}).start();
	}

	//
	// tell server we're closing this request (just in case we were waiting)
	//
	private void cancelRequest() {
		// An id of -1 (initial) or 0 means no request exists on the server, so there is nothing to
		// cancel.
		if (hthRequest == null || hthRequest.hthRequestId <= 0)
			return;
		new Thread(new Runnable() {
			public void run() {
				checkResponse("/hth_cancel_request.php", hthRequest);
			}
		}).start();
	}

	//
	// the chosen opponent is no longer available
	//
	private void sorry() {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(Head2HeadActivity.this);
		dlgAlert.setTitle("Sorry")
				.setMessage("Opponent no longer available")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setCancelable(false);
		dlgAlert.create().show();

		beep();
	}

	//
	// bring user back to the main menu activity
	//
	private void backToMainMenu() {
		// reset to first main activity
		Intent intent = new Intent(Head2HeadActivity.this, MainActivity.class);
		// NEW_TASK with CLEAR_TASK empties the task, so this activity is finished along with any
		// others above the main menu.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	private class Head2HeadValidateTask extends AsyncTask<HthRequest, Integer, HthRequest> {
		private boolean cancelClicked = false;

		@Override
		protected void onPreExecute() {
			// let user cancel
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(Head2HeadActivity.this);
			dlgAlert.setTitle("Verifying Opponent Acceptance")
					.setMessage("One Moment ...")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// This listener applies only until onShow replaces the button's
							// handler.
							hthValTask.cancel(true);

							// dlg was already canceled for us
							waitValDlg = null;
							return;
						}
					}).setCancelable(false);
			waitValDlg = dlgAlert.create();

			// the negative button is only available once the dialog is shown,
			//  so replace its click listener in onShow()
			waitValDlg.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					waitValDlg.getButton(AlertDialog.BUTTON_NEGATIVE)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Logg.e("cassino","Cancel clicked waiting for opponent verification");
									cancelClicked = true;
									// update the text to show we're canceling
									((Button)v).setText("Canceling ...");
								}
							}
					);
				}
			});
			waitValDlg.show();
		}

		@Override
		protected HthRequest doInBackground(HthRequest... hthRequests) {
			// Storing the request in the activity field lets cancelRequest send this request's id.
			hthRequest = hthRequests[0];
			try {
				JSONObject jsonResp;
				while (true) {
					if (cancelClicked)
						jsonResp = checkResponse("/hth_wait_validation.php?cancelClicked=1", hthRequest);
					else
						jsonResp = checkResponse("/hth_wait_validation.php", hthRequest);

					// A failed poll ends the task without a server-side cancel.
					if (jsonResp == null)
						return null;
					hthRequest.initFromJSON(jsonResp);

					if (hthRequest.status.equals(CANCEL)
							|| hthRequest.status.equals(ERROR)) {
						return hthRequest;
					} else if (hthRequest.status.equals(VALIDATED)) {
						return hthRequest;
					}

					if (isCancelled()) {
						// clean up, try to close dialog w/o hanging
						if (reqDlg != null) {
							try {
								reqDlg.dismiss();
							} catch (Exception e) {
								Logg.e("cassino","Head2HeadRequestTask::doInBackground Exception dismissing reqDlg: " + e.getMessage());
							}
						}

						// cancel server side
						checkResponse("/hth_cancel_request.php", hthRequest);

						return null;
					}

					// There are two seconds between polls, with no time limit here. Only a final
					// status, a failed response or cancellation ends validation.
					Thread.currentThread().sleep(2000);
				}
			} catch (Exception e) {
				Logg.e("cassino","Head2HeadValidateTask::doInBackground exception: " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(HthRequest hthRequest) {
			if (waitValDlg != null) {
				// close wait dialog
				try {
					waitValDlg.dismiss();
				} catch (Exception e) {
					Logg.e("cassino","Head2HeadActivityValidateTask::OnPostExecute exception dismissing waitValDlg: "
							+ e.getMessage());
					waitValDlg = null;
					return;
				}
				waitValDlg = null;
			}

			hthValTask = null;
			// After the user's own Cancel click, no "Sorry" dialog is shown.
			if (hthRequest == null || hthRequest.status.equals(CANCEL) || hthRequest.status.equals(ERROR)) {
				// no sorry dialog if the user clicked Cancel
				if (!cancelClicked) {
					Logg.e("cassino", "sorry");
					sorry();
				}
				return;
			}

			// start the match
			Logg.e("cassino", "start match");

			// if neither player uses sweeps, let the user know first
			if (!hthRequest.oppUseSweeps && !AppState.getState().getSweepSetting()) {
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(Head2HeadActivity.this);
				dlgAlert.setTitle("Sweeps Inactive").setMessage("Sweeps are inactive for both players for this match.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startMatch(hthRequest);
							}
						});
				dlgAlert.create().show();
				return;
			}

			startMatch(hthRequest);
		}

		@Override
		protected void onCancelled() {
			if (waitValDlg != null) {
				// close wait dialog
				try {
					waitValDlg.dismiss();
				} catch (Exception e) {
					Logg.e("cassino","Head2HeadValidateTask::onCancelled exception dismissing waitValDlg: " + e.getMessage());
				}
				waitValDlg = null;
			}

			Logg.e("cassino","Head2HeadValidateTask cancelled");

			cancelRequest();
		}
	}

	//
	// back always goes to the Main Menu activity
	//
	@Override
	public void onBackPressed() {
		backToMainMenu();
	}

	// beep is currently silent
	private void beep() {
	}

	//
	// return a sensible text size for coin count
	//
	private float getCoinDimension(int coins) {
		// Example sizes: 5 coins uses the single-digit size, 42 the double-digit size, and 100 or
		// more the triple-digit size. Negative counts use the single-digit size.
		if (coins < 10) {
			return getResources().getDimension(R.dimen.coin_textSize_singleDigit);
		}
		if (coins < 100) {
			return getResources().getDimension(R.dimen.coin_textSize_doubleDigit);
		}
		return getResources().getDimension(R.dimen.coin_textSize_tripleDigit);
	}

	//
	// class to hold request, hopefully to be used by
	//  both requestor and requestee
	//
	private class HthRequest {
		public int dollarLevel = 0;
		public int cost;
		public int loseLevel = 0;
		public int numGames;
		public int oppCurrentWinnings;
		public int oppHighestWinnings;
		public int oppRank;
		public String status;
		/**
		 * -1 means the server has not assigned a request id yet.
		 */
		public int hthRequestId = -1;
		public String username = null;
		public String oppUsername = null;
		public JSONObject hthMatch = null;

		public long createdTimestamp;
		public boolean friendsOnly = false;
		/**
		 * When the server omits opp_use_sweeps, the opponent is treated as using sweeps.
		 */
		public boolean oppUseSweeps = true;

		/**
		 * Only keys present in the response overwrite fields, so values from earlier polls
		 * persist. A key of the wrong type stops parsing there, and the keys read before it are
		 * kept.
		 */
		public void initFromJSON(JSONObject jsonResp) {

			try {
				if (jsonResp.has("status"))
					status = jsonResp.getString("status");
				if (jsonResp.has("dollarLevel"))
					dollarLevel = jsonResp.getInt("dollarLevel");
				if (jsonResp.has("hth_request_id"))
					hthRequestId = jsonResp.getInt("hth_request_id");
				if (jsonResp.has("username"))
					username = jsonResp.getString("username");
				if (jsonResp.has("opp_username"))
					oppUsername = jsonResp.getString("opp_username");
				if (jsonResp.has("hth_match"))
					hthMatch = jsonResp.getJSONObject("hth_match");
				if (jsonResp.has("created_timestamp"))
					createdTimestamp = jsonResp.getLong("created_timestamp");
				if (jsonResp.has("cost"))
					cost = jsonResp.getInt("cost");
				if (jsonResp.has("friends_only"))
					friendsOnly = (jsonResp.getInt("friends_only") == 1);
				if (jsonResp.has("opp_current_winnings"))
					oppCurrentWinnings = jsonResp
							.getInt("opp_current_winnings");
				if (jsonResp.has("opp_highest_winnings"))
					oppHighestWinnings = jsonResp
							.getInt("opp_highest_winnings");
				if (jsonResp.has("opp_rank"))
					oppRank = jsonResp.getInt("opp_rank");
				// The server sends 1 for an opponent who uses sweeps; any other value means not.
				if (jsonResp.has("opp_use_sweeps")) // Sweeps Option
					oppUseSweeps = (jsonResp.getInt("opp_use_sweeps") == 1);

			} catch (JSONException e) {
				Logg.e("cassino","HthRequest::initFromJSON: " + e.getMessage());
			}
		}
	};

	//
	// get hth user info
	//
	private class HthUserTask extends AsyncTask<String, Integer, String> {
		public boolean getFreeCoin = false;

		@Override
		protected String doInBackground(String... accts) {

			try {
				SendRequest req = new SendRequest(30001);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("account", MainActivity.acct);
				// add client version stamps so the server can ask for an App update if too old
				params.put("app_version",
						String.valueOf(AppState.getState().APP_VERSION));
				params.put("android_version",
						String.valueOf(AppState.getState().ANDROID_VERSION));

				if (getFreeCoin)
					params.put("getFreeCoin", "1"); // temporary "free" coin

				String ajson = req.sendRequest(getResources().getString(R.string.rootUrl)+"/hth_get_user.php", params);

				Logg.i("cassino","HthUser json: " + ajson);
				return ajson;
			} catch (Exception e) {
				Logg.e("cassino","Error in hthuser.php: " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String ajson) {
			// If the fetch failed, the previous hthUser is kept. On first load it is null, so
			// showData closes the screen.
			if (ajson != null) {
				hthUser = new HthUser();
				hthUser.init(ajson);
			}
			// show the user data
			if (!showData())
				return;
			// if started from the notification, auto-click play now
			String action = getIntent().getAction();
			// Launches from a notification carry an action and start Play Now automatically.
			if (action != null) {
				Logg.i("cassino","Head2HeadActivity::auto-click Play Now from notification");
				if (action.equals(getResources().getString(R.string.hth_notification_action))) {
					playNow();
				} else if (action.equals(getResources().getString(R.string.hth_notification_action_friends))) {
					// set the CheckBox
					CheckBox chk = (CheckBox) findViewById(R.id.head2headFriendsCheckBox);
					// Both the box and the stored preference are set, so isFriendsOnly and later
					// launches agree.
					chk.setChecked(true);
					AppState.getState().setHthPreferredPlayerOnly(true);
					// play the match, we "should" have an available friend
					//  but not necessarily
					playNow();
				}
			}
		}
	}

	//
	// send a query to the server for updated player status
	//  (and coin status if max not reached)
	//
	private class HthDailyCoinTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... s) {
			try {
				SendRequest req = new SendRequest(30001);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("account",MainActivity.acct);
				// add client version stamps so the server can ask for an App update if too old
				params.put("app_version", String.valueOf(AppState.getState().APP_VERSION));
				params.put("android_version", String.valueOf(AppState.getState().ANDROID_VERSION));

				String ajson = req.sendRequest(getResources().getString(R.string.rootUrl)+"/hth_get_user.php", params);

				Logg.i("cassino","HthDailyCoin json: "+ajson);
				return ajson;
			} catch (Exception e) {
				Logg.e("cassino","Error in hthuser.php: " + e.getMessage());
			}
			return null;
		}

		//
		// result from server with updated user data
		//
		@Override
		protected void onPostExecute(String ajson) {
			if (ajson != null) {
				hthUser = new HthUser();
				hthUser.init(ajson);
			}

			// paint with new status
			showData();
		}
	}

	//
	// wraps coin timing thread
	//
	private class CoinTimer extends CountDownTimer {

		public CoinTimer(long millisInFuture) {
			// The argument is in milliseconds. A tick every 10000 ms means the countdown text
			// changes at most every ten seconds.
			super(millisInFuture, 10000); // 10 second ticks
		}

		@Override
		public void onFinish() {
			// timer is up, now get a daily coin, no Toast given
			new HthDailyCoinTask().execute(MainActivity.acct);

			// clear timer text
			showTimer(0);
		}

		// set some text view to the number of remaining seconds
		@Override
		public void onTick(long millisUntilFinished) {
			// Example: 125400 ms becomes 125 s, which showTimer displays as "3 min".
			int dailySeconds = (int) (millisUntilFinished / 1000);
			showTimer(dailySeconds);
		}
	}

	//
	// update my preference list with the server, and populate HthUser with result
	//
	private class HthUpdateFriendsTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// disable button
			Button btn = (Button) findViewById(R.id.head2headFriendsUpdateButton);
			// The button stays disabled while the request runs so updates cannot overlap.
			btn.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... s) {
			String rootUrl = getResources().getString(R.string.rootUrl);
			try {
				SendRequest req = new SendRequest(30001);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("account",MainActivity.acct);
				params.put("friends",s[0]);
				return req.sendRequest(rootUrl + "/hth_update_friends.php", params);
			} catch (Exception e) {
				Logg.e("cassino","Error updating HthFriends + : json='null'" + e.getMessage());
			}
			return null;
		}

		//
		// result from server with the updated friends list
		//
		@Override
		protected void onPostExecute(String json) {
			try {
				// A null body throws here. The finally block still re-enables the Update button.
				JSONObject jsonResp = new JSONObject(json);

				// watch for unknown names field which will instead bring up a warning pop-up dialog
				if (jsonResp.has("unknowns")) {
					String unknowns = "";
					JSONArray jArray = jsonResp.getJSONArray("unknowns");
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObj = jArray.getJSONObject(i);
						String name = jObj.getString("username");
						if (i > 0)
							unknowns += "\n" + name;
						else
							unknowns = name;
					}

					// show AlertDialog
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(Head2HeadActivity.this);
					dlgAlert.setTitle("Unknown Friends")
							.setMessage(unknowns)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							}).setCancelable(false);
					dlgAlert.create().show();

					// leave before we write to the friends field in hthUser
					//  (don't show bad usernames)
					return;
				}

				// replace friends list with the server's
				hthUser.hthFriends = new HthFriend[0];
				if (jsonResp.has("friends")) {
					JSONArray jFriends = jsonResp.getJSONArray("friends");
					hthUser.hthFriends = new HthFriend[jFriends.length()];
					for (int i = 0; i < jFriends.length(); i++) {
						JSONObject jObj = jFriends.getJSONObject(i);
						String uname = jObj.getString("username");
						// is_friend 1 marks a mutual preference. showFriends names the others in a
						// Toast.
						boolean validated = (1 == jObj.getInt("is_friend"));
						HthFriend hthFriend = new HthFriend(uname, validated);
						hthUser.hthFriends[i] = hthFriend;
					}
				}
				showFriends(); // refresh the display
			} catch (Exception e) {
				Logg.e("cassino","Exception in updateHthFriends.php: " + e.getMessage());
			} finally{
				 // enable update button
				Button btn = (Button) findViewById(R.id.head2headFriendsUpdateButton);
				btn.setEnabled(true);
			}
		}
	}
}
