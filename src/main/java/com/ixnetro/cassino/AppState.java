package com.ixnetro.cassino;

import android.content.Context;
import android.os.Build;

import com.ixnetro.cassino.model.CassinoMatch;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.HthMatch;
import com.ixnetro.cassino.model.Player;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;

/**
 * Persists settings and game state in state.properties; serialized game data is obfuscated.
 */
public class AppState {

    /**
     * External files directory that holds state.properties, debugLog.txt and cassinoError.log; it
     * is assigned in getState() and initAppState().
     */
    private static File sdDir;
    /**
     * The shared instance; clearAppState() sets it to null so the next getState() reloads it from
     * disk.
     */
    private static AppState state;

    /**
     * Guards only the creation of state in getState(); the other synchronized blocks lock on the
     * state instance itself.
     */
    private static Object lockObject = new Object();
    /**
     * The 70 characters the substitution works over; initX() makes X a permutation of exactly
     * these.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789{}:\"',./";

    /**
     * Read once when the class loads and used only to tag error reports.
     */
    public static int APP_VERSION = CassinoApplication.getInstance().getAppVersion();
    public static int ANDROID_VERSION = Build.VERSION.SDK_INT;

    private Properties props = new Properties();

    /**
     * Returns the shared instance, loading state.properties on first use. If X is absent or empty,
     * as on a fresh install, initAppState() deletes the file and nulls state. A new instance then
     * gets a fresh X and is saved at once, so no value encoded under an older key is ever decoded
     * with the new one.
     */
    public static AppState getState() {
        synchronized (lockObject) {
            if (state == null) {
                sdDir = CassinoApplication.getInstance().getApplicationContext().getExternalFilesDir(null);
                state = new AppState();
                state.loadProperties();
                if (state.getX() == null || state.getX().length() == 0) {
                    AppState.initAppState();
                    // A new instance is needed because initAppState() has cleared state; its props
                    // start empty since the file was just deleted.
                    state = new AppState();
                    state.initX();
                    state.storeProperties();
                }
            }
        }
        return state;
    }

    private String getX() {
        return props.getProperty("X");
    }

    /**
     * Builds X as a random permutation of all 70 characters of ALPHABET. Each pick is removed from
     * allChars, so no character repeats and none is left out.
     */
    private void initX() {
        StringBuilder sb = new StringBuilder();
        StringBuilder allChars = new StringBuilder(ALPHABET);
        for (int i = 0; i < 70; i++) {
            // Math.random() is below 1, so pos stays within 0..length-1; allChars shrinks by one
            // each pass, so the last pass picks from a single character.
            int pos = (int) (Math.random() * allChars.length());
            sb.append(allChars.substring(pos, pos+1));
            if (allChars.length() < 3) {
                Logg.v("cassino", "x");
            }
            allChars.delete(pos, pos + 1);
        }
        props.setProperty("X", sb.toString());
        // Check pass that logs an error for any ALPHABET character that did not make it into X.
        for (int i = 0; i < 70; i++) {
            int pos = sb.toString().indexOf(ALPHABET.charAt(i));
            if (pos < 0) {
                Logg.e("cassino", "error");
            }
        }
    }

    //Settings

    public boolean getSweepSetting() {
        // Defaults to on: a missing value or "on" gives true, and any other stored text gives
        // false.
        String s = props.getProperty("settings.sweeps");
        if (s == null || s.equals("on")) {
            return true;
        }
        return false;
    }

    public void setSweepSetting(boolean value) {
        props.setProperty("settings.sweeps", value ? "on" : "off");
    }

    public int getAnimationSpeed() {
        // Unset means 2; a stored non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        String s = props.getProperty("settings.animationSpeed");
        if (s == null) {
            return 2;
        }
        return Integer.valueOf(s);
    }

    public void setAnimationSpeed(int value) {
        props.setProperty("settings.animationSpeed", String.valueOf(value));
    }

    public boolean getFlashPlayerSetting() {
        // Same rule as the sweeps setting, so it is on by default.
        String s = props.getProperty("settings.flashStartingPlayer");
        if (s == null || s.equals("on")) {
            return true;
        }
        return false;
    }

    public void setFlashPlayerSetting(boolean value) {
        props.setProperty("settings.flashStartingPlayer", value ? "on" : "off");
    }

    public CassinoModel getModel() throws JSONException {
        String ser = props.getProperty("model");
        if (ser != null && ser.length() > 0) {
            CassinoModel model = CassinoModel.deserialize(deobfuscate(ser));
            String serialized = model.serialize();
            String obfuscated = obfuscate(serialized);
            String unobf = deobfuscate(obfuscated);
            if (!unobf.equals(serialized)) {
                Logg.e("cassino", "bad obfuscation");
                for (int i = 0; i < obfuscated.length(); i++) {
                    if (serialized.charAt(i) != unobf.charAt(i)) {
                        Logg.e("cassino", "ser/unobf, i=" + i + " " + serialized.charAt(i) + "/" + unobf.charAt(i));
                        throw new RuntimeException("Bad obfuscation");
                    }
                }
            }
            return model;
        }
        return null;
    }

    public void setModel(CassinoModel model) {
        if (model == null) {
            // An empty string is stored for null, which getModel() reads back as no model.
            props.put("model", "");
        } else {
            String ser = model.serialize();
            props.setProperty("model", obfuscate(ser));
        }
    }

    /**
     * Returns null for a missing or empty value; a JSONException from deserialize propagates to
     * the caller.
     */
    public CassinoMatch getMatch() throws JSONException {
        String ser = props.getProperty("match");
        if (ser != null && ser.length() > 0) {
            return CassinoMatch.deserialize(deobfuscate(ser));
        }
        return null;
    }

    public void setMatch(CassinoMatch match) {
        if (match != null) {
            String ser = match.serialize();
            props.setProperty("match", obfuscate(ser));
        } else {
            props.setProperty("match", "");
        }
    }

    public Player getNextDealer() {
        // Unset means OPPONENT. Any stored id other than PLAYER's id also gives OPPONENT, and
        // non-numeric text throws NumberFormatException.
        String s = props.getProperty("nextDealer");
        if (s == null || s.length() == 0) {
            return Player.OPPONENT;
        }

        int dealerId = Integer.valueOf(s);
        return (Player.PLAYER.getId() == dealerId ? Player.PLAYER : Player.OPPONENT);
    }

    public void setNextDealer(Player nextDealer) {
        props.setProperty("nextDealer", String.valueOf(nextDealer.getId()));
    }

    /**
     * Decks are stored unobfuscated
     */
    public String getSharedDeck(int player) {
        try {
            synchronized (AppState.state) {
                return props.getProperty("sharedDeck" + player);
            }
        } catch (Exception e) {
            Logg.e("cassino", "getSharedDeck exception: " + e.getMessage());
            return null;
        }
    }

    public void setSharedDeck(int player, String s) {
        // Properties rejects null values, so null is stored as an empty string.
        if (s == null) {
            s = "";
        }
        try {
            synchronized (AppState.state) {
                props.setProperty("sharedDeck" + player, s);
            }
        } catch (Exception e) {
            Logg.e("cassino", "setSharedDeck exception: " + e.getMessage());
        }
    }

    /**
     * Matches are stored unobfuscated
     */
    public String getSharedMatch(int player) {
        try {
            synchronized (AppState.state) {
                return props.getProperty("sharedMatch" + player);
            }
        } catch (Exception e) {
            Logg.e("cassino", "getSharedMatch exception: " + e.getMessage());
            return null;
        }
    }

    public void setSharedMatch(int player, String s) {
        // Stored as an empty string for the same reason as in setSharedDeck().
        if (s == null) {
            s = "";
        }
        try {
            synchronized (AppState.state) {
                props.setProperty("sharedMatch" + player, s);
            }
        } catch (Exception e) {
            Logg.e("cassino", "setSharedMatch exception: " + e.getMessage());
        }
    }

    public String getDaily5() {
        String ret = props.getProperty("daily5");
        if (ret != null && ret.equals("")) {
            return null;
        }
        return deobfuscate(ret);
    }

    public void setDaily5(String daily5) {
        // Stored as an empty string, which getDaily5() turns back into null.
        if (daily5 == null) {
            daily5 = "";
        }
        props.setProperty("daily5", obfuscate(daily5));
    }

    public boolean getTutorialMode() {
        // Only "1" counts as true; a missing or empty value is false.
        String s = props.getProperty("tutorial");
        if (s != null && s.length() > 0) {
            return s.equals("1");
        }
        return false;
    }

    public void setTutorialMode(boolean value) {
        props.setProperty("tutorial", value ? "1" : "0");
    }

    public String getLastSendRequest() {
        // Returns null if nothing was ever stored.
        return deobfuscate(props.getProperty("sendRequest"));
    }

    /**
     * Stores url followed by params as a query string. For example, url "u" with a=1 and b=2 gives
     * "u?a=1&b=2", in the order of params' keySet. Keys and values are appended exactly as given.
     */
    public void setLastSendRequest(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        String delim = "?";
        for (String key : params.keySet()) {
            if (params.containsKey(key)) {
                sb.append(delim + key + "=" + params.get(key));
                delim = "&";
            }
        }
        props.setProperty("sendRequest", obfuscate(sb.toString()));
    }

    public HthMatch getHthMatch() {
        // Returns null for a missing or empty value, otherwise the decoded and deserialized match.
        String s = props.getProperty("hthMatch");
        if (s == null || s.length() == 0) {
            return null;
        }

        return HthMatch.deserialize(deobfuscate(s));
    }

    public void setHthMatch(HthMatch hthMatch) {
        if (hthMatch == null) {
            props.setProperty("hthMatch", "");
        } else {
            props.setProperty("hthMatch", obfuscate(hthMatch.serialize()));
        }
        // Unlike the setters outside the setHth group, this writes the whole file immediately.
        storeProperties();
    }

    /**
     * Null when nothing is stored; JSONException from deserialize propagates.
     */
    public CassinoModel getHthModel() throws JSONException {
        String ser = props.getProperty("hthModel");
        if (ser != null && ser.length() > 0) {
            return CassinoModel.deserialize(deobfuscate(ser));
        }
        return null;
    }

    public void setHthModel(CassinoModel model) {
        if (model == null) {
            // An empty string stands for no model, as getHthModel() checks.
            props.put("hthModel", "");
        } else {
            String ser = model.serialize();
            props.setProperty("hthModel", obfuscate(ser));
        }
        storeProperties();
    }

    public boolean getHthPreferredPlayerOnly() {
        // Only "1" is true; a missing or empty value is false.
        String s = props.getProperty("hthPreferredPlayerOnly");
        if (s == null || s.length() == 0) {
            return false;
        }
        return s.equals("1");
    }

    public void setHthPreferredPlayerOnly(boolean preferredPlayerOnly) {
        props.setProperty("hthPreferredPlayerOnly", preferredPlayerOnly ? "1" : "0");
        storeProperties();
    }

    public boolean getHthRestart() {
        // Same rule: only "1" is true.
        String s = props.getProperty("hthRestart");
        if (s == null || s.length() == 0) {
            return false;
        }
        return s.equals("1");
    }

    public void setHthRestart(boolean restart) {
        props.setProperty("hthRestart", restart ? "1" : "0");
        storeProperties();
    }

    /**
     * Drops the in-memory instance without touching disk, so the next getState() rebuilds it from
     * the file.
     */
    public static void clearAppState() {
        Logg.i("cassino", "clearAppState");
        state = null;
    }

    /**
     * Deletes state.properties and clears the singleton, so the next getState() finds no X and
     * starts fresh. Failures are only logged.
     */
    public static void initAppState() {
        try {
            Logg.i("cassino", "AppState::initAppState");
            sdDir = CassinoApplication.getInstance().getApplicationContext().getExternalFilesDir(null);
            File propFile = new File(sdDir, "state.properties");
            propFile.delete();
            AppState.clearAppState();
        } catch (Exception e) {
            Logg.e("cassino", "AppState.initAppState: " + e.getMessage());
        }
    }

    public static File getCassinoErrorLogFile(Context context) {
        return new File(context.getExternalFilesDir(null), "cassinoError.log");
    }

    private AppState() {

    }

    /**
     * A missing or unreadable file leaves props empty and the IOException is swallowed; getState()
     * then sees no X and treats it as a fresh install.
     */
    private void loadProperties() {
        try {
            Logg.i("cassino", "Loading AppState from: " + sdDir.getAbsolutePath() + "/state.properties");
            try (FileInputStream in = new FileInputStream(new File(sdDir, "state.properties"))) {
                props.load(in);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Rewrites the whole file from props while holding the instance lock shared with the shared
     * deck and match accessors. IOException is printed, not thrown.
     */
    public void storeProperties() {
        Logg.v("cassino", "AppState.storeProperties");
        try {
            synchronized (AppState.state) {
                try (FileOutputStream out = new FileOutputStream(new File(sdDir, "state.properties"))) {
                    props.store(out, null);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void logCassinoError(Exception e, CassinoModel model) {
        logCassinoError(e, model, null);
    }

    /**
     * Writes one report as a properties file, replacing any previous cassinoError.log. message is
     * capped at 49999 characters plus " ...", and stacktrace at 29999 plus " ...".
     */
    public static void logCassinoError(String message, String stacktrace, CassinoModel model, String extra) {
        // An exception without a message is logged as "null".
        message = String.valueOf(message);
        if (message.length() > 50000) {
            message = message.substring(0, 49999) + " ...";
        }

        // With file logging on, appends at most the last 50000 characters of debugLog.txt. For
        // example, a 120000-long log skips 70000 and notes the skip. A read failure appends a note
        // instead of aborting the report.
        if (Logg.USE_FILE) {
            FileReader fr = null;
            try {
                StringBuilder logSb = new StringBuilder("\n debugLog.txt **** \n");
                File debugLogFile = new File(sdDir + "/debugLog.txt");
                //Just send the most recent 50k characters
                long max = 50000;
                long length = debugLogFile.length();
                fr = new FileReader(sdDir + "/debugLog.txt");
                if (length > max) {
                    long skip = length - max;
                    fr.skip(skip);
                    logSb.append("\n skipping " + skip + "\n");
                }
                char[] buf = new char[4096];
                int n;
                while ((n = fr.read(buf)) > -1) {
                    logSb.append(buf, 0, n);
                }
                message += logSb.toString();
            } catch (Exception ex) {
                message += "\n Exception reading debugLog.txt\n";
            } finally {
                try {
                    if (fr != null) fr.close();
                } catch (IOException e) {
                }
            }
        }

        if (stacktrace.length() > 30000) {
            stacktrace = stacktrace.substring(0, 29999) + " ...";
        }
        try {
            Properties errorProps = new Properties();
            errorProps.setProperty("message", message);
            errorProps.setProperty("stacktrace", stacktrace);
            if (model != null) {
                errorProps.setProperty("model", model.serialize());
            }
            if (extra != null) {
                errorProps.setProperty("extra", extra);
            }

            // May create the instance if none exists; the dump includes decoded copies of the
            // encoded values.
            AppState appState = AppState.getState();
            if (appState != null) {
                errorProps.setProperty("appState", appState.getPropertiesString());
            }


            errorProps.setProperty("appVersion", String.valueOf(APP_VERSION));
            errorProps.setProperty("androidVersion", String.valueOf(ANDROID_VERSION));
            if (MainActivity.usernameData != null) {
                errorProps.setProperty("username", MainActivity.usernameData.username != null ? MainActivity.usernameData.username : "");
            } else {
                errorProps.setProperty("username", "");
            }
            try (FileOutputStream out = new FileOutputStream(new File(sdDir, "cassinoError.log"))) {
                errorProps.store(out, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Renders the full stack trace of e into a string and passes e's message along with it.
     */
    public static void logCassinoError(Exception e, CassinoModel model, String extra) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            logCassinoError(e.getMessage(), sw.toString(), model, extra);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One "key=value" line per property. The six encoded keys are decoded first, and all other
     * values appear as stored.
     */
    private String getPropertiesString() {
        StringBuilder sb = new StringBuilder();
        Enumeration<?> en = props.propertyNames();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            String value = props.getProperty(key);
            if (key.equals("model") || key.equals("match") || key.equals("daily5") || key.equals("sendRequest")
                    || key.equals("hthMatch") || key.equals("hthModel")) {
                value = deobfuscate(value);
            }
            sb.append(key + "=" + value + "\n");
        }
        return sb.toString();
    }

    /**
     * A character found in X at position p and input index i becomes X's character at (p + i) mod
     * X's length. Characters not in X, such as a space, are copied unchanged, so the output has
     * the same length as the input. Example with 70 characters: position 68 at index 5 becomes
     * position 3. Null stays null and empty stays empty.
     */
    private String obfuscate(String s) {
        if (s == null) {
            return null;
        }
        if (s.length() == 0) {
            return "";
        }
        String x = getX();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            String pString = s.substring(i, i+1);
            int p = x.indexOf(pString);
            if (p < 0) {
                sb.append(pString);
            } else {
                int offset = x.length();
                int newP = (p + i) % offset;
                String newPString = x.substring(newP, newP+1); //Actually a simple character
                sb.append(newPString);
            }
        }
        return sb.toString();
    }

    private String deobfuscate(String s) {
        if (s == null) {
            return null;
        }
        if (s.length() == 0) {
            return "";
        }
        String x = getX();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            int p = x.indexOf(s.substring(i, i+1));
            if (p < 0) {
                sb.append(s.substring(i, i+1));
            } else {
                int offset = x.length();
                int newP = p - (i % offset);
                if (newP < 0) {
                    newP += offset;
                }

                String newPString = x.substring(newP, newP+1); //Actually a simple character
                sb.append(newPString);
            }
        }
        return sb.toString();
    }

}
