/*
 * Shows the help menu, whose buttons open other screens, an email chooser, or web pages built from
 * the rootUrl resource. onCreate sets up every button and gives a tapped one the pressed style.
 * onResume returns all buttons to the initial style, turns off computer play, and discards any
 * tutorial game left in AppState, so a sample game started from here is dropped when the user
 * comes back. The sample-game button refuses to start while a real game or match is saved.
 */
package com.ixnetro.cassino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnetro.cassino.model.UsernameData;

public class HelpActivity extends Activity {
    /**
     * Base address read once in onCreate and reused for the privacy and terms pages.
     */
    private String rootUrl;
    private WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        rootUrl = getResources().getString(R.string.rootUrl);

        final Button statsButton = (Button) findViewById(R.id.helpStats);
        setTextAppearance(statsButton, HelpActivity.this, R.style.buttonInitial);
        statsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UsernameData usernameData = MainActivity.usernameData;
                String username = usernameData == null ? null : usernameData.username;
                // Stats require a personalized username. A missing or empty name, or one that
                // starts with user in any letter case, is refused; for example, User123 is
                // rejected.
                if (username == null || username.length() == 0 || username.toLowerCase().startsWith("user")) {
                    MainActivity.sorry(null, "Please " +
                            "exit and relaunch app and create a personalized username at login.",
                            HelpActivity.this);
                } else {
                    Intent intent = new Intent(HelpActivity.this, StatsActivity.class);
                    // The pressed style is applied only when the tap succeeds, so a refused tap
                    // leaves the button unchanged.
                    setTextAppearance(statsButton, HelpActivity.this, R.style.buttonPressed);
                    startActivity(intent);
                }
            }
        });


        // The large icon opens the same how-to-play screen as the button below.
        ImageView howToPlayIcon = (ImageView) findViewById(R.id.helpCassinoLarge);
        howToPlayIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(HelpActivity.this, HowToPlayActivity.class);
                startActivity(intent);
            }
        });

        final Button emailButton = (Button) findViewById(R.id.helpEmailAddress);
        emailButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setTextAppearance(emailButton, HelpActivity.this, R.style.buttonPressed);
                sendEmail("Feedback");
            }
        });

        final Button exampleButton = (Button) findViewById(R.id.helpExample);
        exampleButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    AppState appState = AppState.getState();
                    // The sample is refused while a game or match is saved, because returning here
                    // after a sample game clears both the model and the match in onResume.
                    if (appState.getModel() != null || appState.getMatch() != null) {
                        Toast toast = Toast.makeText(HelpActivity.this, "Quit game or match first", Toast.LENGTH_SHORT);
                        // toast.getView() can return null, so the larger text size is applied only
                        // when a view is available.
                        ViewGroup group = (ViewGroup) toast.getView();
                        if (group != null) {
                            TextView messageTextView = (TextView) group.getChildAt(0);
                            messageTextView.setTextSize(getResources().getDimensionPixelSize(R.dimen.buttonBarTextSize));
                        }
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                } catch (Exception e) {
                    Logg.e("cassino", "HelpActivity::error in appState getModel() or getMatch(): " + e.getMessage());
                }
                setTextAppearance(exampleButton, HelpActivity.this, R.style.buttonPressed);
                // Tutorial mode is set before CassinoActivity starts. GameOverActivity later reads
                // it to treat the game as a sample, and onResume here reads it to discard that
                // game.
                AppState.getState().setTutorialMode(true);
                Intent intent = new Intent(HelpActivity.this, CassinoActivity.class);
                startActivity(intent);
            }
        });

        Button privacyButton = (Button) findViewById(R.id.helpPrivacy);
        privacyButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(rootUrl + "/privacy.html"));
                startActivity(intent);
            }
        });

        Button termsButton = (Button) findViewById(R.id.helpTerms);
        termsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(rootUrl + "/terms.html"));
                startActivity(intent);
            }
        });

        final Button howToPlayButton = (Button) findViewById(R.id.helpHowToPlay);
        setTextAppearance(howToPlayButton, HelpActivity.this, R.style.buttonInitial);
        howToPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HelpActivity.this, HowToPlayActivity.class);
                setTextAppearance(howToPlayButton, HelpActivity.this, R.style.buttonPressed);
                startActivity(intent);
            }
        });

        final Button settingsButton = (Button) findViewById(R.id.helpSettings);
        setTextAppearance(settingsButton, HelpActivity.this, R.style.buttonInitial);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setTextAppearance(settingsButton, HelpActivity.this, R.style.buttonPressed);
                Intent intent = new Intent(HelpActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        final Button strategyTipsButton = (Button) findViewById(R.id.strategyTipsButton);
        setTextAppearance(strategyTipsButton, HelpActivity.this, R.style.buttonInitial);
        strategyTipsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setTextAppearance(strategyTipsButton, HelpActivity.this, R.style.buttonPressed);
                Intent intent = new Intent(HelpActivity.this, StrategyTipsActivity.class);
                startActivity(intent);
            }
        });

        final Button mainMenuButton = (Button) findViewById(R.id.helpMainMenu);
        setTextAppearance(mainMenuButton, HelpActivity.this, R.style.buttonInitial);
        mainMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setTextAppearance(mainMenuButton, HelpActivity.this, R.style.buttonPressed);
                finish();
            }
        });
    }

    private void sendEmail(String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@apps.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // resolveActivityInfo returns null when no installed app can handle the send intent. In
        // that case a toast is shown instead of the chooser.
        boolean emailOk = intent.resolveActivityInfo(getPackageManager(), 0) != null;
        if (!emailOk) {
            Toast.makeText(this, "Sorry, no email app available on this device.\nTry another way to email info@apps.example", Toast.LENGTH_LONG).show();
        } else {
            startActivity(Intent.createChooser(intent, "Send Email"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // reset buttons
        Logg.i("cassino", "HelpActivity onResume");
        // Each button is returned to its initial style, undoing the pressed style set when it was
        // tapped before leaving this screen.
        setTextAppearance((Button) findViewById(R.id.helpSettings), HelpActivity.this, R.style.buttonInitial);
        setTextAppearance((Button) findViewById(R.id.helpEmailAddress), HelpActivity.this, R.style.buttonInitial);
        setTextAppearance((Button) findViewById(R.id.helpHowToPlay), HelpActivity.this, R.style.buttonInitial);
        setTextAppearance((Button) findViewById(R.id.helpExample), HelpActivity.this, R.style.buttonInitial);
        setTextAppearance((Button) findViewById(R.id.helpMainMenu), HelpActivity.this, R.style.buttonInitial);
        setTextAppearance((Button) findViewById(R.id.strategyTipsButton), HelpActivity.this, R.style.buttonInitial);
        setTextAppearance((Button) findViewById(R.id.helpStats), HelpActivity.this, R.style.buttonInitial);
        // Computer play is switched off every time this screen comes back to the foreground.
        CassinoActivity.COMPUTER_PLAYER = false;

        AppState appState = AppState.getState();
        // After a sample game, tutorial mode is turned off and the stored model and match are both
        // discarded, so the sample does not survive the return here.
        if (appState.getTutorialMode()) {
            appState.setTutorialMode(false);
            appState.setModel(null);
            appState.setMatch(null);
            appState.storeProperties();
        }
        Logg.i("cassino", "CassinoActivity::onPause() id=" + System.identityHashCode(this));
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
