/*
 * Main menu screen of the card game, driven from onResume. Each resume offers to email a stored
 * error log, may show an ad, calls start() to rebuild the menu from the persisted AppState, starts
 * GetDecksThread and may fetch an announcement page. start() labels the buttons as Resume or Quit
 * when a saved game, match or same-day Daily-5 exists, and wires them to the game, head-to-head,
 * help, store and Daily-5 screens. The static announcement flags are shared across instances and
 * are set by onRestart and onDestroy. mailClientOpened links the chooser launch, onStop and
 * onActivityResult, so the error log is deleted only after this screen has been stopped.
 */
package com.ixnetro.cassino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.model.CassinoMatch;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.Daily5State;
import com.ixnetro.cassino.model.UsernameData;
import com.ixnetro.cassino.model.Util;
import com.ixnetro.cassino.sql.SaveStats;
import com.ixnetro.cassino.web.AnnounceTask;
import com.ixnetro.cassino.web.GetDecksThread;
import com.ixnetro.cassino.web.UploadStatsThread;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Set;

public class MainActivity extends Activity {

    /**
     * Set to false just before the mail chooser starts and to true by every onStop. When
     * onActivityResult sees request 99 with this still true, the screen was stopped while the
     * chooser was showing, and only then is the error log deleted.
     */
    private boolean mailClientOpened = false;

    /**
     * Both flags are static, so their values outlive a single instance. onRestart clears both.
     * onDestroy either clears getAnnouncement alone, when showAnnouncement is still true, or sets
     * both back to true.
     */
    private static boolean showAnnouncement = true;
    private static boolean getAnnouncement = true;

    public static final String AMAZON_GOOGLE_ACCOUNT = "com.amazon.pim.account.google";
    public static String acct;
    /**
     * Read by the store, head-to-head and Daily-5 handlers. A null holder, a null or empty
     * username, or one that starts with "user" in any case blocks those screens with a dialog.
     */
    public static UsernameData usernameData;

    public static int tutorialCt;

    // SKU for the premium upgrade
    static final String SKU_PREMIUM = "premium";

    // (arbitrary) request code
    static final int RC_REQUEST = 10001;

    // Does the user have the premium upgrade?
    private boolean isPremium = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The debug writer is set up only when no head-to-head match is held in the state.
        AppState state = AppState.getState();
        if (state.getHthMatch() == null) {
            Logg.initDebugWriter();
        }

        Logg.i("cassino", "MainActivity::onCreate");

        Logg.i("cassino", "onCreate:setContentView");
        setContentView(R.layout.activity_main);

        // Resets the shared game counter each time this activity is created, not each time it
        // resumes.
        GameOverActivity.gamesCompleted = 0;
    }

    private void start() {
        Logg.i("cassino", "MainActivity::start()");

        // The state is cleared here before start() reads it back below.
        AppState.clearAppState();
        final String state = Environment.getExternalStorageState();
        boolean extOk = false;

        // Only MEDIA_MOUNTED counts as usable. A read-only card fails the check just as an
        // unmounted one does.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            extOk = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            extOk = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            extOk = false;
        }

        // Returning here leaves every menu button without a listener, so the screen does nothing
        // until storage becomes writable and the activity resumes.
        if (!extOk) {
            sorry(null, "Can't read/write external storage.", MainActivity.this);
            return;
        }

        CassinoMatch match = null;
        CassinoModel model = null;
        String daily5State = null;
        String savedDate;

        try {
            AppState appState = AppState.getState();
            TextView head2headView = (TextView)findViewById(R.id.mainHead2Head);
            if (appState.getHthMatch() != null) {
                head2headView.setText("Resume Play Others");
            } else {
                head2headView.setText("Play Others");
            }
            match = appState.getMatch();
            model = appState.getModel();
            daily5State = appState.getDaily5();
            // The Daily-5 save carries its own date, which is compared as a yyyyMMdd string with
            // today's date. A save whose date string differs from today's, including a later date,
            // clears the match, model and Daily-5 both in AppState and in the locals. The labels
            // below then show the fresh-start text.
            if (daily5State != null && daily5State.length() > 0) {
                Daily5State savedDaily5 = new Daily5State(daily5State);
                savedDate = savedDaily5.getDate();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                String currentDate = dateFormat.format(new Date());
                if (!currentDate.equals(savedDate)) {
                    Logg.i("cassino", "Daily 5 expired: " + savedDate);
                    appState.setDaily5(null);
                    appState.setModel(null);
                    appState.setMatch(null);
                    match = null;
                    model = null;
                    daily5State = null;
                }
            }
        } catch (Exception e) {
            Logg.e("cassino", "Error retrieving state: " + e.getMessage());
            AppState.initAppState();
            sorry(null, "Please report error to help@support.example", MainActivity.this);
            return;
        }


        // Only the model needs the match attached back to it. The outer test adds nothing beyond
        // the inner null check.
        if (model != null || match != null) {
            if (model != null) model.setMatch(match);
        }

        final Button newGameButton = (Button)findViewById(R.id.mainNewGame);
        setTextAppearance(newGameButton, this, R.style.buttonInitial);
        final Button newMatchButton = (Button)findViewById(R.id.mainNewMatch);
        setTextAppearance(newMatchButton, this, R.style.buttonInitial);
        final Button head2headButton = (Button)findViewById(R.id.mainHead2Head);
        setTextAppearance(head2headButton, this, R.style.buttonInitial);
        final Button moreButton = (Button)findViewById(R.id.mainMore);
        setTextAppearance(moreButton, this, R.style.buttonInitial);
        final Button storeButton = (Button)findViewById(R.id.mainStore);
        // The store row is always made visible here, whatever the layout declares.
        findViewById(R.id.mainStoreRel).setVisibility(View.VISIBLE);
        storeButton.setTextAppearance(this, R.style.buttonInitial);
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = (MainActivity.usernameData == null ? null : MainActivity.usernameData.username);
                if (username == null || username.length() == 0 || username.toLowerCase().startsWith("user")) {
                    sorry(null, "Please exit and relaunch app and create a personalized username at login.", MainActivity.this);
                    return;
                }
                Intent intent = new Intent(MainActivity.this, StoreActivity.class);
                startActivity(intent);
            }
        });
        final Button daily5Button = (Button)findViewById(R.id.mainDaily5);
        setTextAppearance(daily5Button, this, R.style.buttonInitial);
        String label = null;

        // When nothing is stored, the menu shows the fresh-start labels. When a match is stored,
        // the label is "Match", or "Daily-5" if a Daily-5 state is still present. A lone model
        // gives "Game". For example, a match with no Daily-5 state gives "Resume Match" and "Quit
        // Match".
        if (model == null && match == null) {
            newGameButton.setText("New Single Game");
            newMatchButton.setText("New Match to 21");
        } else {
            if (match != null) {
                label = daily5State == null ? "Match" : "Daily-5";
            } else {
                label = "Game";
            }
            newGameButton.setText("Resume " + label);
            newMatchButton.setText("Quit " + label);
        }

        newGameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setTextAppearance(newGameButton, MainActivity.this, R.style.buttonPressed);
                startGame();
            }
        });

        // This button either starts a new match or quits whatever is stored. It reads AppState
        // again at click time instead of using the values start() loaded.
        newMatchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setTextAppearance(newMatchButton, MainActivity.this, R.style.buttonPressed);

                final AppState appState = AppState.getState();
                CassinoModel storedModel = null;
                CassinoMatch storedMatch = null;
                // A failure while reading the state here is swallowed, so it behaves like an empty
                // state and leads straight into a new match.
                try {
                    storedModel = appState.getModel();
                    storedMatch = appState.getMatch();
                    if (storedModel != null) storedModel.setMatch(storedMatch);
                } catch (Exception e) {
                    // do nothing
                }

                // With nothing stored, a new match is created, stamped with its start date and
                // saved with no model, and the game screen opens without asking.
                if (storedMatch == null && storedModel == null) {
                    storedMatch = new CassinoMatch();
                    storedMatch.setStartDate(Util.getFormattedNow());
                    appState.setMatch(storedMatch);
                    appState.setModel(null);
                    startGame();
                    return;
                }

                String msg = "Are you sure?";
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                final CassinoMatch finalMatch = storedMatch;
                final CassinoModel finalModel = storedModel;
                builder.setPositiveButton("Quit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clears the shared started flag so the game screen will not treat
                                // the quit game as still running.
                                CassinoActivity.gameStarted = false;
                                // A stored match takes priority over a lone game, and its stats
                                // are saved as a match. Otherwise finalModel cannot be null, because
                                // the both-null case returned above.
                                if (finalMatch != null) {
                                    finalMatch.cancelMatch();
                                    finalMatch.setEndDate(Util.getFormattedNow());
                                    new SaveStats(MainActivity.this).saveMatchStats(finalMatch);
                                } else {
                                    finalModel.cancelGame();
                                    finalModel.setDate(Util.getFormattedNow());
                                    new SaveStats(MainActivity.this).saveGameStats(finalModel);
                                }
                                // All three saved entries are cleared and written out before
                                // start() runs. That makes start() read an empty state and switch
                                // the labels back to "New Single Game" and "New Match to 21".
                                appState.setMatch(null);
                                appState.setModel(null);
                                appState.setDaily5(null);
                                appState.storeProperties();
                                start();
                                // The stats saved above are handed to the upload thread after the
                                // menu is rebuilt.
                                UploadStatsThread.upload();
                                AdMob.getInstance();
                                AdMob.showAd = false;
                            }
                        });
                builder.setNegativeButton("Don't Quit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Calling start() again puts the buttons back to their initial
                                // style, undoing the pressed style set when the button was
                                // clicked.
                                start();
                            }
                        });
                builder.setCancelable(false);
                // The title reuses the button label, for example "Quit Match?".
                builder.setTitle(newMatchButton.getText() + "?");
                builder.setMessage(msg);
                AlertDialog quitDialog = builder.create();
                quitDialog.show();

            }
        });

        head2headButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState appState = AppState.getState();
                String username = (MainActivity.usernameData == null ? null : MainActivity.usernameData.username);
                if (username == null || username.length() == 0 || username.toLowerCase().startsWith("user")) {
                    sorry(null, "Please exit and relaunch app and create a personalized username at login.", MainActivity.this);
                    return;
                }
                // A stored head-to-head match resumes directly in the game screen. Otherwise the
                // head-to-head setup screen opens.
                if (appState.getHthMatch() != null) {
                    Intent intent = new Intent(MainActivity.this, HthCassinoActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, Head2HeadActivity.class);
                    startActivity(intent);
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState appState = AppState.getState();
                // Opening help abandons any head-to-head match in progress. The match is logged as
                // an error, then it and the restart flag are cleared.
                if (appState.getHthMatch() != null) {
                    Logg.e("cassino", "***** MainActivity::more interrupted " + "head-to-head match");
                }
                appState.setHthRestart(false);
                appState.setHthMatch(null);
                setTextAppearance(moreButton, MainActivity.this, R.style.buttonPressed);
                Intent helpIntent = new Intent(MainActivity.this, HelpActivity.class);
                startActivity(helpIntent);
            }
        });

        daily5Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String username = (MainActivity.usernameData == null ? null : MainActivity.usernameData.username);
                if (username == null || username.length() == 0 || username.toLowerCase().startsWith("user")) {
                    sorry(null, "Please exit and relaunch app and create a personalized username at login.", MainActivity.this);
                    return;
                }
                setTextAppearance(daily5Button, MainActivity.this, R.style.buttonPressed);
                Intent d5Intent = new Intent(MainActivity.this, Daily5Activity.class);
                startActivity(d5Intent);
            }
        });
    }

    /**
     * On API 23 and above, the single-argument setTextAppearance is used. Older releases need the
     * overload that takes a Context.
     */
    private static void setTextAppearance(TextView view, Context ctx, int res) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setTextAppearance(res);
        } else {
            view.setTextAppearance(ctx, res);
        }
    }

    /**
     * Shows a dialog that cannot be cancelled and has one OK button that only dismisses it. A null
     * title is replaced by the support-contact title.
     */
    public static void sorry(String title, String msg, final Activity act) {
        String dialogTitle = (title == null
                                ? "Contact help@support.example for help"
                                : title);
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setPositiveButton("Ok",
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                           }
                       });
        builder.setCancelable(false);
        builder.setMessage(msg);
        builder.setTitle(dialogTitle);
        AlertDialog errDialog = builder.create();
        errDialog.show();
        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cassino, menu);
        return true;
    }

    private void startGame() {
        Intent intent = new Intent(MainActivity.this, CassinoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        Logg.i("cassino", "MainActivity::onStart");
    }

    /**
     * The log counts as pending purely by whether its file exists, so it is offered again on every
     * resume until it is deleted.
     */
    public static boolean hasCassinoErrorLog() {
        File errorLog = AppState.getCassinoErrorLogFile(CassinoApplication.getInstance());
        if (errorLog.exists()) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 99 is the request code of the error log mail chooser
        if (requestCode == 99) {
            if (mailClientOpened) {
                deleteCassinoErrorLog();
            }
        }
    }

    private void deleteCassinoErrorLog() {
        File errorLog = AppState.getCassinoErrorLogFile(MainActivity.this);
        errorLog.delete();
    }

    /**
     * Prepares a plain-text email holding the error log and asks the user what to do with it. If
     * no app can handle ACTION_SEND for text/plain, the log is deleted at once and no dialog is
     * shown.
     */
    private void showSendErrorDialog() {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        if (emailIntent.resolveActivityInfo(getPackageManager(), 0) == null) {
            deleteCassinoErrorLog();
            return;
        }
        final Intent chooser = Intent.createChooser(emailIntent, "Send Email");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Cassino Error Log");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "help@support.example" });
        FileReader fr = null;
        try {
            StringBuffer msg = new StringBuffer();
            Properties errLogProps = new Properties();
            fr = new FileReader(AppState.getCassinoErrorLogFile(MainActivity.this));
            // The log is read as a Properties file, and each entry becomes a "key: value" line in
            // the body. The line order follows the property name set, not the order in the file.
            errLogProps.load(fr);
            Set<String> logKeys = errLogProps.stringPropertyNames();
            for (String key : logKeys) {
                msg.append(key + ": " + errLogProps.getProperty(key) + "\n");
            }
            emailIntent.putExtra(Intent.EXTRA_TEXT, msg.toString());
        } catch (IOException ioe) {

        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("OK",
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                               mailClientOpened = false;
                               startActivityForResult(chooser, 99);
                           }
                       });
        // "Never" deletes the log right away. "Later" does nothing, so the file remains and the
        // dialog returns on the next resume.
        builder.setNegativeButton("Never",
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                               deleteCassinoErrorLog();
                           }
                       });
        builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setCancelable(false);
        builder.setTitle("Error Log Generated");
        builder.setMessage("Please help me fix the error. Click OK to email the contents of the error log to help@support.example");
        builder.setCancelable(false);
        AlertDialog errDialog = builder.create();
        errDialog.show();
        return;

    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Coming back to this instance from another screen stops any further fetch or display of
        // the announcement, including a callback from a fetch started earlier.
        showAnnouncement = false;
        getAnnouncement = false;
        Logg.i("cassino", "MainActivity::onRestart");
    }


    @Override
    public void onStop() {
        super.onStop();
        // Marks that the screen has been stopped. This is how onActivityResult tells that the mail
        // chooser actually covered this screen.
        mailClientOpened = true;
        Logg.i("cassino", "MainActivity::onStop");
    }


    @Override
    public void onBackPressed() {
        Logg.i("cassino", "MainActivity::onBackPressed");
        Configure.reset();
        View view = findViewById(R.id.announceFrame);
        // Back hides a visible announcement frame, but both branches then call the default back
        // handling, so the activity is left either way.
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.INVISIBLE);
            super.onBackPressed();
            return;
        }
        super.onBackPressed();
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logg.i("cassino", "MainActivity::onResume");

        // The error-log check runs before start(), so its dialog appears over a menu that is being
        // rebuilt.
        if (MainActivity.hasCassinoErrorLog()) {
            showSendErrorDialog();
        }

        AdMob ad = AdMob.getInstance();

        // An ad shows at most once for each request. The flag is cleared right after showing, and
        // the quit dialog also clears it.
        if (AdMob.showAd) {
            ad.showAdmobAd(this);
            AdMob.showAd = false;
        } 

        start();

        // Runs after start(), so the thread keeps the AppState that the game screen reads next.
        new GetDecksThread().start();

        // A page that came back (not empty, not the task's "Error") covers the menu until OK or Back.
        if (getAnnouncement) {
            // The request sends the root URL, the app version and the Android version. The
            // callback checks showAnnouncement again when the page arrives, so a restart in the
            // meantime suppresses the display.
            new AnnounceTask(new AnnounceTask.CallbackListener() {
                public void callback(String html) {
                    if (showAnnouncement && html.length() > 0 && !html.equals("Error")) {
                        ((WebView) findViewById(R.id.announceWebView)).loadData(html, "text/html", "UTF-8");
                        findViewById(R.id.announceFrame).setVisibility(View.VISIBLE);
                        findViewById(R.id.announceOk).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                findViewById(R.id.announceFrame).setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            }).execute(getResources().getString(R.string.rootUrl), String.valueOf(AppState.APP_VERSION), String.valueOf(AppState.ANDROID_VERSION));
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        Logg.i("cassino", "MainActivity::onPause");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logg.i("cassino", "MainActivity::onDestroy");

        // The AdMob instance is released together with this activity.
        AdMob.clearAdMob();
        // When announcements were still enabled at destruction, only fetching is turned off, so
        // later instances do not fetch the page again. When they had been suppressed by a restart,
        // both flags are set back to true for the next instance.
        if (showAnnouncement) {
            getAnnouncement = false;
        } else {
            showAnnouncement = true;
            getAnnouncement = true;
        }
    }
}
