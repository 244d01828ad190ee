/*
 * Shows a leaderboard of wins and losses fetched from a web service, filtered by one spinner for
 * the period and one for games versus matches. Each start builds both spinners, checks
 * connectivity, shows a blocking wait dialog and runs GetStatsTask against the rootUrl string
 * resource. The task's callback parses the JSON reply into a StatsAdapter and binds it to the
 * list. Spinners and adapter meet through a key made of a period prefix and a type suffix, such as
 * "YTDMatches", which getStatsType and the adapter's loaders must spell alike. Besides up to 100
 * ranked list rows, the adapter also fills two fixed rows in the layout: the average and the
 * user's own totals.
 */
package com.ixnetro.cassino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.web.GetStatsTask;
import com.ixnetro.cassino.web.TestConnectivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsActivity extends Activity {

    /**
     * Stays null until a non-null reply is parsed, so the spinner listeners do nothing before then
     * or when offline.
     */
    private StatsAdapter adapter;
    /**
     * Kept so that the dialog's Cancel button and onPause can cancel the running fetch; it stays
     * null if start ran while offline.
     */
    private GetStatsTask statsTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);

        // Loads the ad, marks it to be shown with the source "stats", and clears
        // CassinoActivity.gameStarted.
        final AdMob ad = AdMob.getInstance();
        ad.loadAdmob();
        boolean old = CassinoActivity.gameStarted;
        AdMob.showAd = true;
        AdMob.showAdSource = "stats";
        CassinoActivity.gameStarted = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cassino, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();   // Always call the superclass method first

        // Runs on every onStart, so returning to this screen rebuilds both spinners and, when
        // online, fetches the stats again with a new task.
        start();
    }

    private void start() {
        Spinner spinner = (Spinner) findViewById(R.id.gameMatchSpinner);
        ArrayAdapter<String> spinnerData = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                new String[]{"Games", "Matches"});
        spinnerData.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerData);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                if (adapter != null)
                    adapter.setData(getStatsType());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The labels here are for display only; getStatsType maps the selected position to the key
        // prefixes "MTD", "Prev" and "YTD", so the order of these three entries must match its
        // items array.
        spinner = (Spinner) findViewById(R.id.timePeriodSpinner);
        spinnerData = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                new String[]{"MTD", "Prev Month", "YTD"});
        spinnerData.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerData);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                if (adapter != null)
                    adapter.setData(getStatsType());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // When offline, no task or adapter is created and the ad is turned off, so the screen
        // keeps empty lists and the spinners change nothing.
        if (TestConnectivity.isConnected()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // The dialog is not cancelable, so this button and the fetch callback are the only
            // ways it closes; the button also finishes the activity.
            alert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    statsTask.cancel(true);
                    finish();
                }
            });
            alert.setCancelable(false);
            alert.setTitle("Please wait");
            alert.setMessage("Connecting to cardstats.example ...");

            final AlertDialog dlg = alert.create();

            statsTask = new GetStatsTask(new GetStatsTask.CallbackListener() {
                @Override
                public void callback(JSONObject json) {
                    AdMob ad = AdMob.getInstance();

                    dlg.dismiss();

                    // On a failed fetch the list gets no adapter, and the ad is turned off.
                    if (json == null) {
                        Toast.makeText(StatsActivity.this,
                                "Error retrieving stats",
                                Toast.LENGTH_LONG).show();
                        AdMob.showAd = false;
                        return;
                    }

                    adapter = new StatsAdapter(json);
                    // The first key is fixed rather than read from the spinners; it agrees with
                    // both spinners' initial selection of position 0.
                    adapter.setData("MTDGames");
                    ListView listView = (ListView) findViewById(R.id.statsList);
                    listView.setAdapter(adapter);
                }
            });

            dlg.show();
            statsTask.execute(new String[]{getResources().getString(R.string.rootUrl)});
        } else {
            Toast.makeText(StatsActivity.this,
                    "Can't connect to cardstats.example",
                    Toast.LENGTH_LONG).show();
            AdMob ad = AdMob.getInstance();
            ad.showAd = false;
        }
    }

    /**
     * Builds the adapter key from both spinners, for example "Prev Month" at position 1 with
     * "Games" at position 0 gives "PrevGames".
     */
    private String getStatsType() {
        Spinner spinner = (Spinner) findViewById(R.id.timePeriodSpinner);
        String[] items = new String[]{"MTD", "Prev", "YTD"};
        int pos = spinner.getSelectedItemPosition();
        String period = items[pos];
        spinner = (Spinner) findViewById(R.id.gameMatchSpinner);
        pos = spinner.getSelectedItemPosition();
        String type = pos == 0 ? "Games" : "Matches";
        return period + type;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Needs the null check because an offline start never creates a task.
        if (statsTask != null)
            statsTask.cancel(true);
    }

    /**
     * Holds every period and type parsed once from the reply, and switches which array the list
     * shows by pointing current at one of them.
     */
    private class StatsAdapter extends BaseAdapter {

        private String username;
        /**
         * Maps a key such as "MTDGames" to its ranked rows; avgData and youData below use the same
         * keys for the two fixed rows.
         */
        private HashMap<String, Row[]> data = new HashMap<>();
        private HashMap<String, Row> youData = new HashMap<>();
        private HashMap<String, Row> avgData = new HashMap<>();

        private Row[] current;

        /**
         * The username is read first because loadData puts it into each "you" row. If a
         * JSONException stops parsing, the keys loaded so far remain and the rest fall back to
         * empty in setData.
         */
        public StatsAdapter(JSONObject json) {
            try {
                username = json.getString("username");
                JSONObject statsJson = json.getJSONObject("stats");
                loadRange("Prev", statsJson.getJSONObject("Prev"));
                loadRange("MTD", statsJson.getJSONObject("MTD"));
                loadRange("YTD", statsJson.getJSONObject("YTD"));
            } catch (JSONException e) {
                Logg.e("cassino", "StatsAdapter() exception: " + e.getMessage());
            }
        }

        /**
         * Switches the list to the rows for key and refreshes the fixed average and user rows; the
         * adapter must already be bound or current must be set before getCount runs.
         */
        public void setData(String key) {
            current = data.get(key);
            // A period or category that the reply lacked shows as empty.
            if (current == null) current = new Row[0];
            notifyDataSetChanged();
            View v = findViewById(R.id.statsAvg);
            RelativeLayout avgLayout = (RelativeLayout) v;
            LinearLayout avgRow = (LinearLayout) avgLayout.getChildAt(0);
            int avgBack = ContextCompat.getColor(StatsActivity.this, R.color.stats_even);
            Row avgStats = avgData.get(key);
            // A key with no average (an empty range or a failed parse) shows a fresh "Average" row
            // with 0 wins and 0 losses.
            avgStats = avgStats == null ? new Row("Average") : avgStats;
            updateRowView(avgRow, "All", avgStats, avgBack);

            v = findViewById(R.id.statsYou);
            LinearLayout youLayout = (LinearLayout) ((RelativeLayout) v).getChildAt(0);
            int youBack = ContextCompat.getColor(StatsActivity.this, R.color.yellow);
            Row youStats = youData.get(key);
            youStats = youStats == null ? new Row(username) : youStats;
            updateRowView(youLayout, "You", youStats, youBack);
            // Searches only the first 100 rows, the same cap getCount uses; if the user is found
            // at index 4, the fixed user row is labelled "5" instead of "You" and shows that row's
            // numbers.
            for (int i = 0; i < current.length && i <= 99; i++) {
                Row row = current[i];
                if (row.username.equals(username))
                    updateRowView(youLayout, String.valueOf(i + 1), row, youBack);
            }
        }

        /**
         * Expects the five TextViews in the order number, name, wins, losses, difference; the
         * difference is wins minus losses, so 12 wins and 5 losses show 7.
         */
        private void updateRowView(LinearLayout v, String label, Row row, int backColor) {
            TextView num = (TextView) v.getChildAt(0);
            num.setText(label);
            num.setBackgroundColor(backColor);
            TextView username = (TextView) v.getChildAt(1);
            username.setText(row.username);
            username.setBackgroundColor(backColor);
            TextView wins = (TextView) v.getChildAt(2);
            wins.setText(String.valueOf(row.wins));
            wins.setBackgroundColor(backColor);
            TextView losses = (TextView) v.getChildAt(3);
            losses.setText(String.valueOf(row.losses));
            losses.setBackgroundColor(backColor);
            TextView diff = (TextView) v.getChildAt(4);
            diff.setText(String.valueOf(row.wins - row.losses));
            diff.setBackgroundColor(backColor);
        }

        /**
         * Each period object must contain both a "games" and a "matches" object, or a
         * JSONException ends the constructor's parsing.
         */
        private void loadRange(String period, JSONObject json) throws JSONException {
            loadData(period + "Games", json.getJSONObject("games"));
            loadData(period + "Matches", json.getJSONObject("matches"));
        }

        /**
         * Reads one ranked list with its "avg" and "you" totals, each stored under the same key.
         * An empty "rows" array stores an empty list and no totals, so setData shows zeroed fixed
         * rows for that key.
         */
        private void loadData(String type, JSONObject json) throws JSONException {
            JSONArray rows = json.getJSONArray("rows");
            JSONObject avg = json.getJSONObject("avg");
            JSONObject you = json.getJSONObject("you");

            int n = rows.length();
            if (n == 0) {
                data.put(type, new Row[0]);
                return;
            }

            Row avgRow = new Row("Average");
            avgRow.wins = avg.getInt("w");
            avgRow.losses = avg.getInt("l");

            Row youRow = new Row(username);
            youRow.wins = you.getInt("w");
            youRow.losses = you.getInt("l");

            Row[] result = new Row[rows.length()];
            // Rows keep the server's order; position in this array becomes the rank shown, index 0
            // being rank 1.
            for (int i = 0; i < n; i++) {
                JSONObject obj = rows.getJSONObject(i);
                result[i] = new Row(obj);
            }

            data.put(type, result);
            avgData.put(type, avgRow);
            youData.put(type, youRow);
        }

        @Override
        public int getCount() {
            int n = current.length;
            // Shows at most 100 rows even if the reply holds more.
            if (n > 100) n = 100;
            return n;
        }

        @Override
        public Object getItem(int i) {
            return current[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            Logg.v("cassino", "position: " + i);
            LinearLayout row = (LinearLayout) v;
            if (row == null)
                row = (LinearLayout) getLayoutInflater().inflate(R.layout.stats_item, viewGroup, false);
            StatsHolder holder = (StatsHolder) row.getTag();
            if (holder == null) {
                holder = new StatsHolder((TextView) row.getChildAt(0),
                        (TextView) row.getChildAt(1),
                        (TextView) row.getChildAt(2),
                        (TextView) row.getChildAt(3),
                        (TextView) row.getChildAt(4));
                row.setTag(holder);
            }
            // Alternates the background by position: index 0, shown as rank 1, uses stats_even,
            // and index 1 uses stats_odd.
            int backColor = i % 2 == 1 ?
                    ContextCompat.getColor(StatsActivity.this, R.color.stats_odd) :
                    ContextCompat.getColor(StatsActivity.this, R.color.stats_even);
            String num = String.valueOf(i + 1);
            Row data = (Row) getItem(i);
            // The user's own row is drawn yellow, overriding the alternating colour.
            if (data.username.equals(username))
                backColor = ContextCompat.getColor(StatsActivity.this, R.color.yellow);
            holder.num.setText(num);
            holder.num.setBackgroundColor(backColor);
            holder.username.setText(data.username);
            holder.username.setBackgroundColor(backColor);
            holder.wins.setText(String.valueOf(data.wins));
            holder.wins.setBackgroundColor(backColor);
            holder.losses.setText(String.valueOf(data.losses));
            holder.losses.setBackgroundColor(backColor);
            holder.diff.setText(String.valueOf(data.wins - data.losses));
            holder.diff.setBackgroundColor(backColor);

            return row;
        }
    }

    /**
     * Holds the five TextViews of one list row; the constructor takes them in the layout's child
     * order.
     */
    private class StatsHolder {
        public TextView username;
        public TextView num;
        public TextView wins;
        public TextView losses;
        public TextView diff;

        public StatsHolder(TextView num, TextView username, TextView wins, TextView losses, TextView diff) {
            this.username = username;
            this.num = num;
            this.wins = wins;
            this.losses = losses;
            this.diff = diff;
        }
    }

    /**
     * One leaderboard line: a player's name with win and loss counts, read from the JSON keys "u",
     * "w" and "l", or started at zero by the name-only constructor.
     */
    private class Row {
        public String username;
        public int wins;
        public int losses;

        public Row(String username) {
            this.username = username;
        }

        public Row(JSONObject json) throws JSONException {
            username = json.getString("u");
            wins = json.getInt("w");
            losses = json.getInt("l");
        }
    }
}
