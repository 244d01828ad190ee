/*
 * Uploads locally stored match and game statistics to a server on a background thread. A row is
 * deleted once the server answers "OK", or once it turns out to be unreadable or older than one
 * day. upload() starts a thread only when the network is connected and the static current field is
 * null. The constructor sets current, and run clears it when it ends. run first handles up to 20
 * stored matches and then up to 50 stored games. A failed send leaves its row in place for a later
 * run.
 */
package com.ixnetro.cassino.web;

import android.content.Context;
import android.os.Build;

import com.ixnetro.cassino.AppState;
import com.ixnetro.cassino.CassinoApplication;
import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.MainActivity;
import com.ixnetro.cassino.R;
import com.ixnetro.cassino.model.CassinoMatch;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.Util;
import com.ixnetro.cassino.sql.GamesDataSource;
import com.ixnetro.cassino.sql.MatchesDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class UploadStatsThread extends Thread {
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, which still fits in int arithmetic
     * before it is widened to long.
     */
    private static long ONE_DAY_MSEC = 24 * 3600 * 1000;
    /**
     * Non-null while an instance exists and has not finished run; upload() treats that as an
     * upload already in progress.
     */
    public static UploadStatsThread current;

    private GamesDataSource gds;
    private MatchesDataSource mds;
    private String rootUrl;
    private int version;

    public UploadStatsThread() {
        Context context = CassinoApplication.getInstance().getApplicationContext();
        rootUrl = context.getResources().getString(R.string.rootUrl);
        gds = new GamesDataSource(context);
        mds = new MatchesDataSource(context);
        version = ((CassinoApplication) context).getAppVersion();
        // Set during construction, so upload() sees the instance as running as soon as it is
        // created, even before start().
        current = this;
    }

    @Override
    public void run() {
        try {
            uploadMatchStats();
            uploadGameStats();
        } finally {
            current = null;
        }
    }

    private void uploadGameStats() {
        try {
            gds.open();
            // Only the first 50 ids are handled per run; any remaining rows wait for a later
            // upload.
            ArrayList<Long> rowIds = gds.getGameStatsIds(50);
            if (rowIds.size() >= 50) {
                Logg.e("cassino", "UploadMatchStats match stat max reached: " + 50);
            }

            for (Long id : rowIds) {
                long rowId = id;
                CassinoModel cgame = null;
                try {
                    cgame = gds.getGameStats(rowId);
                } catch (Exception ex) {
                    Logg.e("cassino", "uploadGameStats getmatchStats exception: " + ex);
                }
                if (cgame == null) {
                    Logg.e("cassino", "UploadStatsThread game is null for id=" + rowId);
                    gds.deleteGameStats(rowId);
                } else {
                    // Stale games are dropped without being sent.
                    if (isTooOld(cgame.getDate())) {
                        gds.deleteGameStats(rowId);
                        Logg.e("cassino", "UploadStatsThread game too old to upload");
                    } else {
                        Logg.i("cassino", "sendGameRequest for id: " + rowId);
                        // Only an "OK" reply removes the row; any other result keeps it for the
                        // next run.
                        if (sendGameRequest(cgame, rowId)) {
                            gds.deleteGameStats(rowId);
                        }
                    }
                }
            }
            gds.close();
        } finally {
            if (gds != null) {
                gds.close();
            }
            // The field is nulled after use, so a given instance can upload games only once.
            gds = null;
        }
    }

    private void uploadMatchStats() {
        try {
            mds.open();
            // Matches are limited to 20 ids per run, fewer than games, since each match request
            // also carries every game of the match.
            ArrayList<Long> rowIds = mds.getMatchStatsIds(20);
            if (rowIds.size() >= 20) {
                Logg.e("cassino", "UploadMatchStats match stat max reached");
            }

            for (Long id : rowIds) {
                long rowId = id;
                CassinoMatch m = null;
                try {
                    m = mds.getMatchStats(rowId);
                } catch (Exception ex) {
                    Logg.e("cassino", "uploadMatchStats getmatchStats exception: " + ex);
                }
                if (m == null) {
                    mds.deleteMatchStats(rowId);
                    Logg.e("cassino", "UploadStatsThread match is null for id=" + rowId);
                } else {
                    // For a match with a positive match id, a difference between the shared game
                    // list and the game count is only logged; the match is still checked for age
                    // and sent.
                    if (m.getMatchId() > 0) {
                        if (m.getSharedMatch().size() != m.getGamesCt()) {
                            Logg.e("cassino", "shared match has different game count: " + m.getMatchId());
                            if (m.getSharedMatch().size() > m.getGamesCt())
                                Logg.e("cassino", "match has less games than the shared one");
                        }
                    }
                    if (isTooOld(m.getStartDate())) {
                        mds.deleteMatchStats(rowId);
                        Logg.e("cassino", "UploadStatsThread match too old to upload");
                    } else {
                        if (sendMatchRequest(m, rowId)) {
                            mds.deleteMatchStats(rowId);
                        }
                    }
                }
            }
            mds.close();
        } finally {
            if (mds != null) {
                mds.close();
            }
            mds = null;
        }
    }

    /**
     * Returns true when a date is present but cannot be parsed. For example, a date 25 hours ago
     * gives 90,000,000 ms, which is more than 86,400,000, so it is too old, while 23 hours ago is
     * not.
     */
    private boolean isTooOld(String dstr) {
        boolean tooOld = true;
        Date ts = new Date();
        // A null or empty string leaves ts at now, so the difference is about zero and the record
        // counts as fresh.
        if (dstr != null && dstr.length() > 0) {
            // The pattern has no zone, so the text is read in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            try {
                ts = sdf.parse(dstr);
            } catch (Exception ex) {
                return tooOld;
            }
        }
        long msDiff = System.currentTimeMillis() - ts.getTime();
        tooOld = msDiff > ONE_DAY_MSEC;
        return tooOld;
    }

    /**
     * Posts the game's stats with shared account and device fields to gameOver.php. It returns
     * true only when the reply body is exactly "OK", and returns false without sending when
     * usernameData is null.
     */
    private boolean sendGameRequest(CassinoModel cgame, long txNum) {
        if (MainActivity.usernameData == null) {
            Logg.e("cassino", "UploadStatsThread::sendGameRequest: usernameData is null");
            return false;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("account", String.valueOf(MainActivity.acct));
        params.put("date", Util.getFormattedNow());
        if (cgame.getDate() == null)
            cgame.setDate(Util.getFormattedNow());
        String gameStats = cgame.getGameStats();
        Logg.i("cassino", "game stats: " + gameStats);
        params.put("game", gameStats);
        params.put("version", String.valueOf(version));
        params.put("androidVersion", String.valueOf(Build.VERSION.SDK_INT));
        // txNum carries the local row id of the stored record being sent.
        params.put("txNum", String.valueOf(txNum));
        params.put("date_time_tz", Util.getTimeZoneName());
        params.put("animationSpeed", String.valueOf(AppState.getState().getAnimationSpeed()));
        String result;
        try {
            result = new SendRequest(10001).sendRequest(rootUrl + "/gameOver.php", params);
        } catch (Exception ex) {
            logError(rootUrl + "/gameOver.php", "result='null', errMsg=" + ex.getMessage());
            return false;
        }
        if ("OK".equals(result))
            return true;
        logError(rootUrl + "/gameOver.php", "result='" + result + "'");
        return false;
    }

    /**
     * Works like sendGameRequest, but posts to matchOver.php and adds each game's stats under
     * game0, game1 and so on; a match with 3 games adds game0 to game2.
     */
    private boolean sendMatchRequest(CassinoMatch m, long txNum) {
        if (MainActivity.usernameData == null) {
            Logg.e("cassino", "UploadStatsThread::sendMatchRequest: usernameData is null");
            return false;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", String.valueOf(MainActivity.acct));

        params.put("date", Util.getFormattedNow());
        String mstats = m.getMatchStats();
        Logg.i("cassino", "match stats: " + mstats);
        params.put("match", mstats);
        params.put("version", String.valueOf(version));
        params.put("androidVersion", String.valueOf(Build.VERSION.SDK_INT));
        params.put("txNum", String.valueOf(txNum));
        params.put("date_time_tz", Util.getTimeZoneName());
        params.put("animationSpeed", String.valueOf(AppState.getState().getAnimationSpeed()));
        CassinoModel cgame;
        for (int i = 0; i < m.getGamesCt(); i++) {
            String gameStats;
            try {
                // Each game is stored as a serialized string and rebuilt into a model so that its
                // stats string can be taken.
                cgame = CassinoModel.deserialize(m.getGameString(i));
                gameStats = cgame.getGameStats();
            } catch (JSONException ex) {
                Logg.e("cassino", "UpdateStats::matchOver JSONException: " + ex.getMessage());
                // reported as done so the unreadable match gets deleted
                return true;
            }
            params.put("game" + i, gameStats);
        }
        String result = null;
        try {
            result = new SendRequest(30001).sendRequest(rootUrl + "/matchOver.php", params);
        } catch (Exception ex) {
            logError(rootUrl + "/matchOver.php", "result='null', errMsg=" + ex.getMessage());
            return false;
        }
        // Same rule as for games: any reply other than exactly "OK", including null, keeps the
        // match row.
        if ("OK".equals(result))
            return true;
        logError(rootUrl + "/matchOver.php", "result='" + result + "'");
        return false;
    }

    /**
     * Reports a failed send through SendRequest.logSendRequestError; if that call throws, it falls
     * back to a local log line, so reporting errors never propagates to the upload loop.
     */
    private void logError(String url, String msg) {
        try {
            SendRequest.logSendRequestError(url, msg);
        } catch (Exception exx) {
            Logg.e("cassino", "UploadStatsThread logSendRequestError:" + url + ", msg:" + msg);
        }
    }

    /**
     * Entry point for starting an upload; when offline or while another upload is recorded in
     * current, it only logs and returns.
     */
    public static void upload() {
        if (TestConnectivity.isConnected() && UploadStatsThread.current == null) {
            new UploadStatsThread().start();
        } else {
            Logg.e("cassino", "UploadStatsThread::upload: Not uploaded. Problem with connectivity or no MainActivity.userId");
        }
    }
}
