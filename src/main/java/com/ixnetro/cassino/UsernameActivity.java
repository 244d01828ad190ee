/*
 * Runs the login screen: it first checks the game server over HTTPS, falling back to one HTTP
 * check, then loads or creates the player's username record and shows the username form.
 * testConnection and postConnectionError run on background threads and loop until one check passes
 * or both fail; success or the user's choice in showUseHttpDialog leads to resume on the UI
 * thread. resume then either refreshes the stored record from the server, shows it as is when
 * offline, or asks the server for a new account id. Every path ends in showUsernameDialog, which
 * publishes the record through MainActivity's static fields and enables the button that starts
 * MainActivity.
 */
package com.ixnetro.cassino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.security.ProviderInstaller;
import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.billing.BillingManager;
import com.ixnetro.cassino.model.UsernameData;
import com.ixnetro.cassino.sql.InAppDataSource;
import com.ixnetro.cassino.sql.UsernameDataSource;
import com.ixnetro.cassino.view.ChangeUsernameDialog;
import com.ixnetro.cassino.web.SendRequest;
import com.ixnetro.cassino.web.TestConnectivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UsernameActivity extends Activity {
	/**
	 * Released in onDestroy if set; nothing in this class assigns it.
	 */
	private BillingManager billingManager;
	/**
	 * Counts failed connection checks, and also picks the protocol of the next check: 0 means the
	 * next check uses HTTPS, 1 means it uses HTTP, and any value above 1 ends the checks with a
	 * dialog.
	 */
	private int testConnectionErrorNum = 0;
	/**
	 * Set once the HTTP check returns "OK"; it picks the dialog's wording and, if the user keeps
	 * HTTPS, triggers a warning toast in resume.
	 */
	private boolean httpWorks = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	// Clearing the shared configuration and the HTTP flag here makes a freshly created screen
    	// always start with the HTTPS check in onResume.
    	Configure.reset();
    	SendRequest.useHttp = false;
    	
		setContentView(R.layout.activity_username);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        // The flag is true here only after the user chose HTTP in the dialog, so the checks are
        // skipped and the screen is set up straight away.
        if(!SendRequest.useHttp) {
        	// start chain of tests and startups, HTTPS first again
        	testConnectionErrorNum = 0;
        	httpWorks = false;
        	testConnection();
        } else {
        	resume();
        }
	}
	
	private void resume() {
		Configure.init();
		
        // True only when HTTP worked but the user answered No and kept HTTPS, which a failing
        // HTTPS check showed may not work.
        if(httpWorks && !SendRequest.useHttp) {
            Toast.makeText(UsernameActivity.this, "Some features may not be available or may have problems", Toast.LENGTH_LONG).show();
        }

        // A failure to update the security provider is only logged, so login carries on.
        try {
            ProviderInstaller.installIfNeeded(CassinoApplication.getInstance());
            Logg.i("cassino", "ProviderInstaller::installIfNeeded");
        } catch(Exception e) {
            Logg.e("cassino", "ProviderInstaller exception: " + e.getMessage());
        }
        
		TextView te = (TextView)findViewById(R.id.activity_username_enter);
		// Opens the change dialog only when a username is loaded; an empty name means the account
		// was never fetched or assigned by the server.
		te.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(MainActivity.usernameData.username == null || MainActivity.usernameData.username.length() == 0) {
					Toast.makeText(UsernameActivity.this, "Couldn't connect to gameserver.example on first use. Retry login.", Toast.LENGTH_LONG).show();
				} else {
					changeUsername(MainActivity.usernameData.username,
							MainActivity.usernameData.reclaimHint,
							MainActivity.usernameData.username, false);
				}
			}
		});
		
		te = (TextView)findViewById(R.id.activity_username_hint_enter);
		// Same check as the username field, but the final true argument makes the dialog change
		// only the reclaim hint.
		te.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(MainActivity.usernameData.username == null || MainActivity.usernameData.username.length() == 0) {
					Toast.makeText(UsernameActivity.this, "Couldn't connect to gameserver.example on first use. Retry login.", Toast.LENGTH_LONG).show();
				} else {
					changeUsername(MainActivity.usernameData.username,
							MainActivity.usernameData.reclaimHint,
							MainActivity.usernameData.username, true);
				}
			}
		});
		
		te = (TextView)findViewById(R.id.activity_username_what_is_this);
		te.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(UsernameActivity.this);
	    		builder.setTitle("Reclaim Username Hint");
	        	builder.setMessage("Your username is the unique primary identifier into our database. It can never be used by another player. The Reclaim Hint lets you reclaim your username and account info (including any in-app purchases) if you re-install or add the app to a new device. We no longer use or collect your Google email account.");
	    		builder.setPositiveButton("OK", null);
	    		AlertDialog teDlg = builder.create();
	    		teDlg.show();
			}
		});
		
		// Reads the locally stored record; null means this device has never had an account.
		UsernameDataSource uds = new UsernameDataSource(this);
		uds.open();
		UsernameData usernameData = uds.getUsernameData();
		uds.close();
		
		if(usernameData != null) {
			// Applies the locally stored no-ads purchase before the server reply, so ads stay off
			// even when the device is offline.
			if(InAppDataSource.getInAppNoAds()) {
				AdMob.inAppNoAds = true;
			}
			// When connected, the server's username and hint replace the local ones; offline, the
			// stored record is shown unchanged.
			if(TestConnectivity.isConnected()) {
				getUsernameAndHint(usernameData);
			} else {
				showUsernameDialog(usernameData);
			}
		} else {
			Logg.i("cassino", "UsernameActivity: Make user select a username");
			assignNewUser();
		}
	}
	
	/*
	 * checks the server connection; after the first failure the retry uses HTTP
	 */
	private void testConnection() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Only the HTTP retry sets the shared flag, so only it clears it again.
				final boolean http = testConnectionErrorNum > 0;
				try {
					Map<String, String> params = new HashMap<String, String>();
					int timeout = 0;
					if(http) {
						timeout = 5001;
						SendRequest.useHttp = true;
					} else {
						timeout = 15001;
					}
					
					SendRequest sr = new SendRequest(timeout);
					String rootUrl = CassinoApplication.getInstance().getResources().getString(R.string.rootUrl);
					String s = sr.sendRequest(rootUrl + "/testConnection.php", params);
					// Any reply other than the exact text "OK", including an error page, counts as
					// a failure.
					if(!s.equals("OK")) {
						Logg.e("cassino", "UsernameActivity::testConnection s=" + s);
						postConnectionError();
					} else {
						// An "OK" over HTTP still goes through postConnectionError: with the
						// counter at 1 it rises to 2, which shows the dialog asking whether to use
						// HTTP instead of finishing the setup.
						if(SendRequest.useHttp) {
							httpWorks = true;
							postConnectionError();
						} else {
							// resume touches views, so it is posted to the UI thread from this
							// worker thread.
							findViewById(R.id.activity_username).post(new Runnable() {
								@Override
								public void run() {
									resume();
								}
							});
						}
					}
				} catch(Exception e) {
					Logg.e("cassino", "UsernameActivity::testConnection exception: " + e.getMessage());
					postConnectionError();
				} finally {
					// Restores HTTPS after the HTTP check so that only the user's Yes in the
					// dialog turns HTTP on for good; for the HTTPS check the flag is left alone.
					if(http) SendRequest.useHttp = false;
				}
			}
		}).start();
	}
	
	private void postConnectionError() {
		// First failure (counter 0 to 1): wait 2 seconds on this worker thread and retry over
		// HTTP. Second failure or HTTP success (counter 1 to 2): show the dialog on the UI thread.
		if(++testConnectionErrorNum > 1) {
			Logg.e("cassino", "UsernameActivity::postConnectionError > 2");
			findViewById(R.id.activity_username).post(new Runnable() {
				@Override
				public void run() {
					showUseHttpDialog();
				}
			});
		} else {
			Logg.e("cassino", "UsernameActivity::postConnectionError #" + testConnectionErrorNum);
            try {
            	Thread.sleep(2000l);
            } catch (Exception e) { 
            	// ok not to sleep
            }
			testConnection();
		}		
	}
	
	/**
	 * Both versions of the dialog cannot be cancelled, so the user must choose a button, and every
	 * button except Exit goes on to resume.
	 */
	private void showUseHttpDialog() {
		String title, message;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(httpWorks) {
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Logg.e("cassino", "Using HTTP for all requests");
					// Sets the flag for the whole app and leaves it set, which also makes later
					// onResume calls skip the checks.
					SendRequest.useHttp = true;
					dialog.dismiss();
					resume();
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
                	Logg.e("cassino", "Continuing using https");
					dialog.dismiss();
					resume();
				}
			});
			title = "HTTPS Internet Connection Problem";
			message = "HTTPS requests not working. Would you be ok using HTTP unencrypted requests to see if that fixes it?" +
					"\n\nNo personal identifiable (eg. email account) data is ever sent across the internet to my server.";
		} else {
			builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Logg.e("cassino", "Exiting app after HTTP and HTTPS testConnections failed");
					dialog.dismiss();
					UsernameActivity.this.finish();
				}
			});
			builder.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
                	Logg.e("cassino", "Continuing app after HTTP and HTTPS testConnections failed");
					dialog.dismiss();
					resume();
				}
			});
			title = "Internet Connection Problem";
			message = "Exit and restart, or Continue?" +
					"\n\nIf Continue, some features may have problems or may not be available to you";
		}
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setCancelable(false);
		builder.create().show();		
	}
	
	/**
	 * Posts the server id to getUsername.php on a worker thread and expects JSON holding username,
	 * reclaim_hint and no_ads. On success it stores the new name and hint, then shows the form; on
	 * any failure (empty reply, bad JSON, network error) it shows the record it was given.
	 */
	private void getUsernameAndHint(final UsernameData ud) {
		boolean inAppNoAds = AdMob.inAppNoAds;
		
		Logg.i("cassino", "UsernameActivity::getUsernameAndHint: start getUsername.php request thread");
		Thread s = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					String rootUrl = getResources().getString(R.string.rootUrl);
					Logg.i("cassino", "UsernameActivity::getUsernameAndHint: send getUsername.php request");
					SendRequest sr = new SendRequest(10001);
					Map<String, String> params = new HashMap<String, String>();
					params.put("server_id", String.valueOf(ud.serverId));
					String sRes = sr.sendRequest(rootUrl + "/getUsername.php", params);
					// An empty reply is turned into an exception so the outer catch shows the
					// stored record.
					if(sRes == null || sRes.length() <= 0) {
						throw new RuntimeException("UsernameActivity getUsernameAndHint exception");
					} else {
						try {
							JSONObject res = new JSONObject(sRes);
							ud.username = res.getString("username");
							ud.reclaimHint = res.getString("reclaim_hint");
							
					        int noAds = res.getInt("no_ads");  // 1=has no ads; 0=shows ads;
							Logg.i("cassino", "UsernameActivity::getUsernameAndHint::getUsername.php request noAds=" + noAds);
					        // Only a value of 1 turns the no-ads flag on; 0 leaves any earlier
					        // purchase flag as it is.
					        if(noAds == 1) {
					        	InAppDataSource.setInAppNoAds(true);
					        	AdMob.inAppNoAds = true;
					        }

							View v = findViewById(R.id.activity_username);
							v.post(new Runnable() {
								@Override
								public void run() {
									
									// Database writes and the form update run together on the UI
									// thread; a failed write is only logged, and the fetched
									// values are still shown.
									try {
										UsernameDataSource uds = new UsernameDataSource(UsernameActivity.this);
										uds.open();
										uds.changeUsername(ud.serverId, ud.username);
										uds.changeReclaimHint(ud.serverId, ud.reclaimHint);
										uds.close();
									} catch(Exception e) {
										Logg.e("cassino", "Error changing UsernameDataSource info: " + e.getMessage());
									}

									showUsernameDialog(ud);
								}
							});
						} catch (JSONException j) {
							Logg.e("cassino", "getUsername.php Bad JSON: " + sRes);
							// Rethrown so the outer catch logs it and still shows the form with
							// the stored data.
							throw j;
						}
					}
				} catch(Exception e) {
					Logg.e("cassino", "Error in getUsernameAndHint: " + e.getMessage());
					View v = findViewById(R.id.activity_username);
					v.post(new Runnable() {
						@Override
						public void run() {
							showUsernameDialog(ud);
						}
					});
				}
			}
		});
		s.start();
	}

	
	/*
	 * assign a new username in the database
	 */
	private void assignNewUser() {
		// Offline, an empty record is shown: its empty username makes the form show Guest Login,
		// and tapping the username field only gives a retry message.
		if(!TestConnectivity.isConnected()) {
			// show username dialog with null username and null hint
			showUsernameDialog(new UsernameData());
		} else {
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						String rootUrl = getResources().getString(R.string.rootUrl);
						SendRequest sr = new SendRequest(10001);
						Map<String, String> params = new HashMap<String, String>();
						// With assign=Y the server replies with just a new numeric account id as
						// plain text.
						params.put("assign", "Y");
						String sRes = sr.sendRequest(rootUrl + "/getUsername.php", params);
						if(sRes == null || sRes.length() <= 0) {
							throw new RuntimeException("UsernameActivity assignNewUser exception");
						} else {
							// A reply that is not a number throws NumberFormatException, which
							// leads to the error toast and an empty form.
							final long serverId = Long.valueOf(sRes);
							View v = findViewById(R.id.activity_username);
							v.post(new Runnable() {
								@Override
								public void run() {
									UsernameData ud = new UsernameData();
									ud.serverId = serverId;
									// Builds the default guest name from the id, for example id 42
									// gives "user42"; names starting with "user" count as guest
									// names in showUsernameDialog.
									ud.username = "user" + serverId;
									ud.reclaimHint = "";
									try {
										UsernameDataSource uds = new UsernameDataSource(UsernameActivity.this);
										uds.open();
										uds.insertUsernameData(ud);
										uds.close();
									} catch (Exception e) {
										Logg.e("cassino", "AssignNewUser error: " + e.getMessage());
									}
									showUsernameDialog(ud);
								}
							});
						}
					} catch(Exception e) {
						Logg.e("cassino", "Error assigning new user on server: " + e.getMessage());
						View v = findViewById(R.id.activity_username);
						v.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(UsernameActivity.this, "Can't assign new user to gameserver.example", Toast.LENGTH_LONG).show();
					        	// show username dialog with null username and null hint
					        	showUsernameDialog(new UsernameData());
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Looks up an account by the given value on a worker thread. "No User" or an empty reply leads
	 * to a new account; otherwise the returned username and server_id are saved locally with no
	 * hint. A failed save or bad JSON shows a toast and closes the screen.
	 */
	private void getOldAccountInfo(final String encryptedAcct) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				String sRes = "";
				try {
					String rootUrl = getResources().getString(R.string.rootUrl);
					SendRequest sr = new SendRequest(10001);
					Map<String, String> params = new HashMap<String, String>();
					params.put("encrypted", encryptedAcct);
					// A network error only logs here and leaves the empty reply, which the next
					// block treats as "No User".
					sRes = sr.sendRequest(rootUrl + "/getUsername.php", params);
				} catch(Exception e) {
					Logg.e("cassino", "Error getOldAccountInfo for: " + e.getMessage());
				}
				
				try {
					if(sRes == null || sRes.equals("") || sRes.equals("No User")) {
						Logg.i("cassino", "*** No User for encrypted acct: " + encryptedAcct);
						assignNewUser();
					} else {
						final JSONObject res = new JSONObject(sRes);
						final UsernameData ud = new UsernameData();
						ud.username = res.getString("username");
						ud.serverId = res.getLong("server_id");
						ud.reclaimHint = null;

						// This database insert runs on the worker thread, unlike the inserts in
						// assignNewUser and getUsernameAndHint, which are posted to the UI thread.
						UsernameDataSource uds = new UsernameDataSource(UsernameActivity.this);
						uds.open();
						uds.insertUsernameData(ud);
						uds.close();
						
						View v = findViewById(R.id.activity_username);
						v.post(new Runnable() {
							@Override
							public void run() {
								showUsernameDialog(ud);
							}
						});
					}
				} catch(Exception e) {
					Logg.e("cassino", "Error retrieving UsernameData from server: " + e.getMessage());
					View v = findViewById(R.id.activity_username);
					v.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(UsernameActivity.this, "Can't login to gameserver.example", Toast.LENGTH_LONG).show();
							UsernameActivity.this.finish();
						}
					});
				}
			}
		}).start();
	}
	
	private void startMainActivity() {
		Intent myIntent = new Intent(UsernameActivity.this, MainActivity.class);
		startActivity(myIntent);
	}
	
	private void showUsernameDialog(final UsernameData ud) {
		Logg.i("cassino", "UsernameActivity::showUserNameDialog");
		
		// Publishes the record through MainActivity's static fields, which the field listeners and
		// the login button read later; the account id goes out as a string, for example 42 becomes
		// "42".
		MainActivity.usernameData = ud;
		MainActivity.acct = String.valueOf(ud.serverId);
		
		Configure.getInstance();

		String username = ud.username;
		String reclaimHint = ud.reclaimHint;
		
		final Button te = (Button)findViewById(R.id.activity_username_ok);
		te.setVisibility(View.VISIBLE);
		te.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Reads the shared record at tap time rather than ud, so changes made through
				// changeUsername count. A chosen name (one not starting with "user", any case)
				// needs a hint: "Ace" with an empty hint is refused, while "user42" or an empty
				// name logs in as a guest.
				if(MainActivity.usernameData != null && MainActivity.usernameData.username != null && 
						MainActivity.usernameData.username.length() > 0 && 
						!MainActivity.usernameData.username.toLowerCase().startsWith("user") &&
						(MainActivity.usernameData.reclaimHint == null || MainActivity.usernameData.reclaimHint.length() == 0)) {
					Toast.makeText(UsernameActivity.this, "Reclaim Username Hint is required.", Toast.LENGTH_LONG).show();
				} else {
					startMainActivity();
					finish();
				}
			}
		});
		
		// Guest names are shown as empty fields so the player is invited to pick their own name;
		// the stored record keeps the generated name.
		if(username == null || username.length() == 0 || username.toLowerCase().startsWith("user")) {
			te.setText("Guest Login");

			username = "";
        	reclaimHint = "";
		} else {
			te.setText("Login");
		}

		// Hides the splash and loading views and shows the form, which stays hidden until one of
		// the paths above reaches this method.
		findViewById(R.id.activity_username_splash).setVisibility(View.GONE);
		findViewById(R.id.activity_username_loading).setVisibility(View.GONE);
		findViewById(R.id.activity_username_dialog).setVisibility(View.VISIBLE);
		findViewById(R.id.activity_username_dialog_image).setVisibility(View.VISIBLE);
		
		TextView te1 = (TextView)findViewById(R.id.activity_username_enter);
		te1.setText(username);

		te1 = (TextView)findViewById(R.id.activity_username_hint_enter);
		te1.setText(reclaimHint);
		
	}

	
	/**
	 * Opens the change dialog and handles the server's JSON reply in its callback. "error" shows
	 * the message; "already_exists" reopens the dialog with the suggested name and matching hint;
	 * "reclaimed" switches to another account id; any other reply changes the name and hint of the
	 * current account.
	 */
	private void changeUsername(final String currentUsername, final String currentHint, String newUsername, boolean changeHintOnly) {
		ChangeUsernameDialog cud = new ChangeUsernameDialog();
		cud.setCallback(new ChangeUsernameDialog.Callback() {
			@Override
			public void callback(String s) {
				try {
					JSONObject json = new JSONObject(s);
					if(json.has("error")) {
						Toast.makeText(UsernameActivity.this, json.getString("error"), Toast.LENGTH_LONG).show();
					} else if(json.has("already_exists")) {
						Toast.makeText(UsernameActivity.this, "Username already exists, supply correct Reclaim Username Hint to reclaim.", Toast.LENGTH_LONG).show();

						String newUsername = json.getString("username");
						String hint = json.getString("match_hint");
						
						// call back to here to try the new username and hint
						changeUsername(MainActivity.usernameData.username, hint, newUsername, false);
					} else if(json.has("reclaimed")) {
						// A reclaim replaces the whole record, including the account id, with the
						// reclaimed account's values.
						long newServerId = json.getLong("new_server_id");
						String newUsernameStr = json.getString("username");
						String newReclaimHint = json.getString("reclaim_hint");

						UsernameData uNew = new UsernameData();
						uNew.serverId = newServerId;
						uNew.username = newUsernameStr;
						uNew.reclaimHint = newReclaimHint;

						updateUsernameData(uNew);

						Toast.makeText(UsernameActivity.this, "Reclaimed username: " + newUsernameStr, Toast.LENGTH_LONG).show();
						showUsernameDialog(uNew);

					} else {
						String newUsername = json.getString("username");
						String newReclaimHint = json.getString("reclaim_hint");
						
						UsernameData uNew;
						// Changes the shared record in place, so its server id is kept and only
						// the name and hint change.
						if(MainActivity.usernameData != null) { 
							uNew =  MainActivity.usernameData;
						} else {
							uNew = new UsernameData();
						}
						uNew.username = newUsername;
						uNew.reclaimHint = newReclaimHint;
						updateUsernameData(uNew);
						showUsernameDialog(uNew);
					}
				} catch(Exception e) {
					Logg.e("cassino", "Error changing Username: " + e.getMessage());
					Toast.makeText(UsernameActivity.this, "Error Changing username or hint", Toast.LENGTH_SHORT).show();

					// On any failure, including a reply that is not JSON or lacks a field, the
					// current record is shown again so the form stays usable.
					UsernameData uNew = MainActivity.usernameData == null ? new UsernameData() : MainActivity.usernameData;
					showUsernameDialog(uNew);
				}
			}
		});
		cud.showDialog(this, currentUsername, currentHint, newUsername, changeHintOnly);
	}

	
	/**
	 * Keeps MainActivity's static copy and the local database in step; the database write is an
	 * update, so it expects a row for this record to exist already.
	 */
	private void updateUsernameData(UsernameData uNew) {
		MainActivity.usernameData = uNew;
		MainActivity.acct = String.valueOf(uNew.serverId);
		
		UsernameDataSource uds = new UsernameDataSource(UsernameActivity.this);
		uds.open();
		uds.updateUsernameData(uNew);
		uds.close();
	}
	
	@Override
	protected void onStop() {
    	super.onStop();
	}

	@Override
	public void onBackPressed() {
		Logg.i("cassino", "UsernameActivity::onBackPressed");
    	// Clears the shared configuration before leaving, just as onCreate does when the screen
    	// starts.
    	Configure.reset();
		super.onBackPressed();
	}


	private void resetNoAds() {
	}

	
	@Override
	protected void onDestroy() {
		// Nulling the field after release means a second call does nothing.
		if(billingManager != null) {
			billingManager.destroy();
			billingManager = null;
		}
		super.onDestroy();
	}
}
