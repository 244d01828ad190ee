package com.ixnetro.cassino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.Player;
import com.ixnetro.cassino.strategy.SimulatedPlayerTurn;
import com.ixnetro.cassino.view.AnimatedView;
import com.ixnetro.cassino.web.SendRequest;
import com.ixnetro.cassino.web.UploadStatsThread;

import gameserver.GameServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's host under Robolectric: the device's storage, the game server stand-in on the port that
 * the app's rootUrl names, and the main looper, run until a screen shows what is awaited.
 */
final class AppHost {
    static final int PORT = 8095;
    private static GameServer server;
    private static int names;

    private AppHost() {
    }

    /** A fresh device: mounted storage, and none of the statics a previous app left behind. */
    static void newDevice() {
        // The device's clock shows the wall-clock time, as a phone's does.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppState.clearAppState();
        Configure.reset();
        AdMob.clearAdMob();
        AdMob.inAppNoAds = false;
        SendRequest.useHttp = false;
        MainActivity.usernameData = null;
        MainActivity.acct = null;
        AdMob.showAd = false;
        CassinoActivity.COMPUTER_PLAYER = false;
        UploadStatsThread.current = null;
        GameOverActivity.gamesCompleted = 0;
    }

    /** Starts the game server stand-in in this process unless one already answers on the port. */
    static void startServer() throws IOException {
        if (server != null) {
            return;
        }
        try (Socket ignored = new Socket("localhost", PORT)) {
            return;
        } catch (Exception notRunning) {
            server = GameServer.start(PORT);
        }
    }

    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Builds the activity that the manifest names as MAIN/LAUNCHER, as a launcher would. */
    static Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Logs in through the launcher as a user does: as a guest, or with the username and hint
     * chosen in its dialog. Returns the main menu that the login button opens.
     */
    static MainActivity login(String username, String hint) throws Exception {
        Activity launcher = launch();
        Button ok = launcher.findViewById(R.id.activity_username_ok);
        waitUntil("the login panel", () -> ok.getVisibility() == View.VISIBLE);
        if (username != null) {
            chooseUsername(launcher, username, hint);
            waitUntil("the chosen name", () -> username.equals(text(launcher, R.id.activity_username_enter)));
        }
        return open(launcher, R.id.activity_username_ok);
    }

    /** Opens the username dialog from the login panel, fills it in and submits it. */
    static Dialog chooseUsername(Activity launcher, String username, String hint) {
        launcher.findViewById(R.id.activity_username_enter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.changeUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.changeReclaimHint)).setText(hint);
        dialog.findViewById(R.id.changeUsernameButton).performClick();
        return dialog;
    }

    /** A name no other test has taken on the stand-in, which keeps its users while it runs. */
    static String uniqueName(String prefix) {
        return prefix + System.currentTimeMillis() % 100000 + (names++);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A plain form POST to the game server stand-in, as another device would send it. */
    static String post(String endpoint, String... keysAndValues) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keysAndValues[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + PORT + "/" + endpoint).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** Builds the activity that {@code from} started last, with the intent it was given. */
    static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, int button) throws Exception {
        from.findViewById(button).performClick();
        return (T) AppHost.next(from);
    }

    /** The screen under the one that closed comes back to the front. */
    static void resume(Activity activity) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(activity);
        host.callActivityOnStop(activity);
        host.callActivityOnRestart(activity);
        host.callActivityOnStart(activity);
        host.callActivityOnResume(activity);
    }

    /** Runs the main looper and its clock until the condition holds. */
    static void run(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(1);
        }
    }

    /** The player's turn, no card picked yet (none of this when the computer plays the player). */
    static boolean waiting(CassinoActivity game) {
        CassinoModel model = game.getCassinoModel();
        return !CassinoActivity.COMPUTER_PLAYER && model.getTurn() == Player.PLAYER && game.getBackPressAllowed()
                && model.getPlayerCardSelected() == null && !model.getPlayerHand().isEmpty();
    }

    /** Plays on to the score sheet, the player's turns through SimulatedPlayerTurn on the screen's views. */
    static Activity sheet(CassinoActivity game) throws Exception {
        AnimatedView view = game.findViewById(R.id.topView);
        run("the score sheet", () -> {
            if (waiting(game)) {
                new SimulatedPlayerTurn(view, game.getCassinoModel()).takeTurn(Player.PLAYER);
            }
            return shadowOf(game).peekNextStartedActivity() != null;
        });
        return AppHost.next(game);
    }

    /** Runs the main looper, letting background threads work, until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 30000);
    }

    /** Runs the main looper until what the screen shows stays the same for the given time. */
    static String settle(Activity activity, long quietMillis, long timeoutMillis) {
        String[] last = {screen(activity)};
        long[] since = {System.currentTimeMillis()};
        waitUntil("a settled screen", () -> {
            String now = screen(activity);
            if (!now.equals(last[0])) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] >= quietMillis;
        }, timeoutMillis);
        return last[0];
    }

    /** The visible texts and buttons of the activity, then those of the dialog that shows. */
    static String screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), lines);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            lines.add("-- dialog --");
            texts(dialog.getWindow().getDecorView(), lines);
        }
        return String.join("\n", lines);
    }

    private static void texts(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                lines.add(view instanceof Button ? "[" + text + "]" : text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), lines);
            }
        }
    }
}
