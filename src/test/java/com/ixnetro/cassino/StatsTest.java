/*
 * Puts uploads from two accounts, dated this month and last month, on the server, then opens Help
 * → Stats and compares each board the spinners select with the server's own tables. The expected
 * tables are read from stats3.php once, after all uploads, and assertTable checks every list row,
 * the average row and the account's own row against that table's rows, avg and you. A second test
 * logs in without a name and checks that Stats is answered with the app's dialog and that no
 * screen is started.
 */
package com.ixnetro.cassino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Help → Stats: the leader boards of the uploaded games and matches, and the guest refusal. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    @Before
    public void setUp() throws Exception {
        // Every test logs in against the server, so it must be running before each one.
        AppHost.newDevice();
        AppHost.startServer();
    }

    /** An upload as the account's device sends it after a game or a match, dated by the given day. */
    private static void upload(String account, String txNum, String date, boolean match, int mine, int theirs) throws Exception {
        // Matches go to matchOver.php and games to gameOver.php, both with account, date and
        // txNum. mine and theirs fill the first two fields of the match string and the fourth and
        // fifth of the game string. The date fills two match fields or one game field, and the
        // other fields are fixed.
        if (match) {
            AppHost.post("matchOver.php", "account", account, "date", date, "txNum", txNum,
                    "match", mine + "|" + theirs + "|3|" + date + "|" + date + "|0|0");
        } else {
            AppHost.post("gameOver.php", "account", account, "date", date, "txNum", txNum,
                    "game", "cards|0|1|" + mine + "|" + theirs + "|27|25|2|2|7|6|1|2|0|0|" + date + "|0|0");
        }
    }

    private static List<String> texts(View rowView) {
        ViewGroup row = (ViewGroup) rowView;
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Reads each child of a row as a TextView; a child of any other type would fail the
            // cast.
            texts.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** The table on screen against the stand-in's table T of this period and kind. */
    private static void assertTable(Activity stats, JSONObject table, String me) throws Exception {
        ListView list = stats.findViewById(R.id.statsList);
        JSONArray rows = table.getJSONArray("rows");
        // The list must hold exactly as many rows as the server's table.
        assertEquals(rows.length(), list.getAdapter().getCount());
        String you = "You";
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            // A row shows its 1-based place, the name, wins, losses and wins minus losses, so w 2
            // and l 1 shows 1 in the last column.
            List<String> shown = List.of(String.valueOf(i + 1), r.getString("u"), "" + r.getInt("w"), "" + r.getInt("l"),
                    "" + (r.getInt("w") - r.getInt("l")));
            assertEquals(shown, texts(list.getAdapter().getView(i, null, list)));
            // you stays "You" unless a row's name equals me; in that case it becomes that row's
            // place, which the account's own row must then show.
            you = r.getString("u").equals(me) ? String.valueOf(i + 1) : you;
        }
        JSONObject avg = table.getJSONObject("avg");
        JSONObject mine = table.getJSONObject("you");
        // The average row and the account's own row are each the first child of their containers.
        ViewGroup avgRow = (ViewGroup) ((ViewGroup) stats.findViewById(R.id.statsAvg)).getChildAt(0);
        ViewGroup youRow = (ViewGroup) ((ViewGroup) stats.findViewById(R.id.statsYou)).getChildAt(0);
        assertEquals(List.of("All", "Average", "" + avg.getInt("w"), "" + avg.getInt("l"), "" + (avg.getInt("w") - avg.getInt("l"))),
                texts(avgRow));
        assertEquals(List.of(you, me, "" + mine.getInt("w"), "" + mine.getInt("l"), "" + (mine.getInt("w") - mine.getInt("l"))),
                texts(youRow));
    }

    @Test
    public void statsShowTheLeaderBoardsAndTheSpinnersSwitchThem() throws Exception {
        String me = AppHost.uniqueName("stats");
        MainActivity main = AppHost.login(me, "statshint");
        // A second account is assigned by getUsername.php and renamed through changeUsername.php
        // from its default name, user followed by its id.
        String rival = AppHost.post("getUsername.php", "assign", "Y");
        AppHost.post("changeUsername.php", "server_id", rival, "old_username", "user" + rival,
                "new_username", AppHost.uniqueName("rival"), "old_hint", "", "new_hint", "rivalhint");
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar day = Calendar.getInstance();
        String now = stamp.format(day.getTime());
        // Moving one match a calendar month back puts it in the Prev tables. It is this account's
        // only upload there, which is why the Prev matches board holds one row.
        day.add(Calendar.MONTH, -1);
        String lastMonth = stamp.format(day.getTime());
        upload(rival, "1", now, false, 14, 7);
        upload(rival, "2", now, false, 12, 9);
        upload(MainActivity.acct, "1", now, false, 5, 16);
        upload(MainActivity.acct, "2", now, true, 22, 18);
        upload(MainActivity.acct, "3", lastMonth, true, 13, 21);
        // The server's tables are read once, after all uploads, and used as the expected values
        // for every board below.
        JSONObject server = new JSONObject(AppHost.post("stats3.php", "account", MainActivity.acct)).getJSONObject("stats");

        Activity help = AppHost.open(main, R.id.mainMore);
        Activity stats = AppHost.open(help, R.id.helpStats);
        ListView list = stats.findViewById(R.id.statsList);
        // The board fills in later, so the test waits for the adapter before comparing.
        AppHost.waitUntil("the leader board", () -> list.getAdapter() != null);
        assertTable(stats, server.getJSONObject("MTD").getJSONObject("games"), me);

        ((Spinner) stats.findViewById(R.id.gameMatchSpinner)).setSelection(1);
        // Index 1 of the game/match spinner selects matches, and settle lets the new board load
        // before the comparison.
        AppHost.settle(stats, 200, 10000);
        assertTable(stats, server.getJSONObject("MTD").getJSONObject("matches"), me);

        ((Spinner) stats.findViewById(R.id.timePeriodSpinner)).setSelection(1);
        // Index 1 of the period spinner moves from MTD to Prev, and the kind stays matches.
        AppHost.settle(stats, 200, 10000);
        assertTable(stats, server.getJSONObject("Prev").getJSONObject("matches"), me);
        assertEquals(1, list.getAdapter().getCount());

        ((Spinner) stats.findViewById(R.id.gameMatchSpinner)).setSelection(0);
        // Back to games in the Prev period, so all four combinations of kind and period are
        // checked.
        AppHost.settle(stats, 200, 10000);
        assertTable(stats, server.getJSONObject("Prev").getJSONObject("games"), me);
    }

    @Test
    public void aGuestNameGetsTheAppsOwnRefusal() throws Exception {
        // login(null, null) gives the guest name, and clicking Stats must answer with the refusal
        // dialog.
        Activity help = AppHost.open(AppHost.login(null, null), R.id.mainMore);
        help.findViewById(R.id.helpStats).performClick();

        AlertDialog sorry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Contact help@support.example for help", shadowOf(sorry).getTitle().toString());
        assertEquals("Please exit and relaunch app and create a personalized username at login.",
                shadowOf(sorry).getMessage().toString());
        // The refusal starts no activity, so the stats screen never opens for a guest.
        assertNull(shadowOf(help).getNextStartedActivity());
    }
}
