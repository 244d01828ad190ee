/*
 * Shows one day's Daily-5 results and lets the user start today's game. Each time the activity
 * starts, the shared calendar field is reset to today and getDaily5Data fetches that day's JSON
 * through GetDaily5Task behind a blocking "Please wait" dialog. The callback parses the reply into
 * Daily5Data, and updateDayOfWeek then renders the day name, the prev/next buttons (limited to the
 * six days before today and today), the status button and, where it applies, the score line and
 * the ranked list through Daily5Adapter. The prev/next buttons shift the calendar by one day and
 * fetch again. Only the start button, when the user has not played and today is selected, calls
 * playDaily5, which stores the server's reply in AppState as a new match and opens
 * CassinoActivity.
 */
package com.ixnetro.cassino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.model.CassinoMatch;
import com.ixnetro.cassino.model.Daily5State;
import com.ixnetro.cassino.model.Util;
import com.ixnetro.cassino.web.GetDaily5Task;
import com.ixnetro.cassino.web.PlayDaily5Task;
import com.ixnetro.cassino.web.TestConnectivity;
import com.ixnetro.cassino.web.UploadStatsThread;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity showing a ListView of finishes for a selected Daily-5 day.
 */
public class Daily5Activity extends Activity {
  /**
   * The day currently on screen. The prev/next buttons change it, onStart resets it to today, and
   * updateDayOfWeek may replace it with the earliest allowed day.
   */
  private Calendar calendar;
  private PlayDaily5Task playDaily5Task;
  private GetDaily5Task getDaily5Task;
  private Daily5Data daily5Data;
  private boolean started = false;
  private Daily5Adapter adapter;
  /**
   * One day in milliseconds (86,400,000). updateDayOfWeek uses it to decide whether the next
   * button is hidden.
   */
  private static long dayMsec = 24 * 60 * 60 * 1000;
  /**
   * Taken from the "checkRank" intent extra. When it is true and today's data comes back
   * unfinished, the fetch callback clears it and reloads once.
   */
  private boolean fromCheckRank = false;
  private boolean httpFromPlay = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent i = getIntent();
    if (i != null) {
      Bundle extras = i.getExtras();
      if (extras != null) fromCheckRank = extras.getBoolean("checkRank", false);
    }
    setContentView(R.layout.activity_daily5);
    String username = MainActivity.usernameData == null ? null : MainActivity.usernameData.username;
    // A null username, or one starting with "user" in any case, closes the activity before any
    // button is wired or any fetch is set up.
    if (username == null || username.toLowerCase().startsWith("user")) {
      Toast.makeText(this, "To use Daily-5, create a username in Settings or at App startup", Toast.LENGTH_LONG).show();
      finish();
    } else {
      // Result views stay hidden until the first fetch callback renders them.
      hideData();
      final Button prev = (Button) findViewById(R.id.daily5Prev);
      prev.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Changes the shared calendar in place, so the fetch that follows and the render both
          // use the new day.
          calendar.add(Calendar.DAY_OF_MONTH, -1);
          getDaily5Data();
        }
      });
      final Button next = (Button) findViewById(R.id.daily5Next);
      next.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          calendar.add(Calendar.DAY_OF_MONTH, 1);
          getDaily5Data();
        }
      });
      Button start = (Button) findViewById(R.id.daily5Start);
      start.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (daily5Data.didNotPlay) {
            // daily5Date is set only when the server returned a "user" result object, so that day
            // already has a recorded result and there is nothing to start.
            if (daily5Data.daily5Date != null) {
              finish();
              return;
            }
            // Both dates are compared as yyyyMMdd strings so the time of day is ignored. A game
            // can only be started when the selected day is today; every other case closes the
            // activity.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String today = sdf.format(getToday());
            String onScreen = sdf.format(calendar.getTime());
            if (today.equals(onScreen)) {
              playDaily5(onScreen);
            } else {
              Logg.e("cassino", "Daily5Activity Does it get here? Will add return() anyway");
              finish();
            }
          } else {
            finish();
          }
        }
      });
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (!started) {
      started = true;
    }
    // Runs on every onStart, so returning from a game or another screen always shows today's
    // results rather than the last day browsed.
    Date today = getToday();
    calendar = Calendar.getInstance();
    calendar.setTime(today);
    getDaily5Data();
  }

  /**
   * Get Daily-5 finish information for the date currently selected on screen.
   */
  private void getDaily5Data() {
    this.getDaily5Data(false);
  }

  private void getDaily5Data(boolean fromPlay) {
    // Views are hidden first. On an early return they stay hidden, so stale data from another day
    // is never left on screen.
    hideData();
    // With no connection, ads are turned off and nothing is fetched. The activity stays open with
    // its data hidden.
    if (!TestConnectivity.isConnected()) {
      Toast.makeText(this, "No Internet connection", Toast.LENGTH_LONG).show();
      AdMob.getInstance().showAd = false;
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Cancelling the fetch also closes the activity, because without data the screen has nothing
    // to show.
    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          getDaily5Task.cancel(true);
          finish();
        }
      });
    // Not cancelable, so the dialog can only be closed by the Cancel button, which also cancels
    // the task, or by the callback.
    builder.setCancelable(false);
    builder.setTitle("Please wait");
    builder.setMessage("Connecting to server.example ...");
    final AlertDialog dlg = builder.create();
    WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
    params.verticalMargin = .2f;
    getDaily5Task = new GetDaily5Task(new GetDaily5Task.CallbackListener() {
        @Override
        public void callback(JSONObject json) {
          try {
            // The dialog is dismissed only if it is still showing. If dismissing throws, the
            // activity closes without rendering.
            if (dlg.isShowing()) {
              try {
                dlg.dismiss();
              } catch (Exception e) {
                Logg.e("cassino", "Error dismissing Daily-5 Cancel dialog");
                finish();
                return;
              }
            }
            AdMob admob = AdMob.getInstance();
            // A null reply means the request failed. The user sees a toast, the error is logged
            // only when MainActivity.acct is null or empty, ads are turned off and the activity
            // closes.
            if (json == null) {
              Logg.e("cassino", "GetDaily5Task returned null json");
              Toast.makeText(Daily5Activity.this, "Error contacting server.example",
                  Toast.LENGTH_LONG).show();
              if (MainActivity.acct == null || MainActivity.acct.equals("")) {
                AppState.getState().logCassinoError(new RuntimeException("GetDaily5ConnectError"),
                    null);
              }
              AdMob.showAd = false;
              finish();
              return;
            }
            admob.loadAdmob();
            admob.showAd = true;
            admob.showAdSource = "get daily5";
            daily5Data = new Daily5Data(json);
            // This applies only when the screen was opened from a rank check and the selected day
            // is today. The code sleeps 500 ms in the callback and then refetches. Clearing the
            // flag first means the second reply is rendered even if it is still unfinished.
            if (fromCheckRank && daily5Data.unfinished) {
              SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
              String today = sdf.format(new Date());
              String onScreen = sdf.format(calendar.getTime());
              if (onScreen.equals(today)) {
                // the result may not be on the server yet; wait briefly and reload
                try {
                  Thread.sleep(500);
                } catch (InterruptedException ie) {
                }
                fromCheckRank = false; // only try once
                getDaily5Data();
                return;
              }
            }
          } catch (Exception e) {
            // Any failure while handling the reply is logged together with the raw JSON, then
            // raised again as a RuntimeException.
            AppState.getState().logCassinoError(e, null, "json=" + json + "\n");
            throw new RuntimeException("Error accessing Daily-5 data");
          }
          // Reached only after daily5Data has been replaced with the new reply, because every
          // early return above skips the render.
          updateDayOfWeek();
        }
      });
    dlg.show();
    // The request date comes from the calendar at call time in yyyyMMdd form. The task receives
    // the root URL and that date as its two arguments.
    String date = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
    getDaily5Task.execute(new String[] { getResources().getString(R.string.rootUrl), date });
  }

  private void playDaily5(String date) {
    playDaily5(date, false);
  }

  /**
   * Start today's Daily-5 game.
   *
   * @param date
   * @param fromPlay
   */
  private void playDaily5(String date, boolean fromPlay) {
    // Ads are turned off before any check, so they stay off even when the game is refused below.
    AdMob.getInstance().showAd = false;
    AppState state = AppState.getState();
    try {
      // a two-digit year below 15 means the phone's date is wrong
      int year = Integer.valueOf(date.substring(2, 4)).intValue();
      // A date string whose characters 2–3 read "14" gives 14 and is refused; any two-digit year
      // from 15 upward passes.
      if (year < 15) {
        Toast.makeText(this, "Your phone date is wrong", Toast.LENGTH_LONG).show();
        finish();
        return;
      }
      // A match or game already in AppState blocks the start, because the success callback below
      // replaces the match and clears the model.
      if (state.getMatch() != null) {
        Toast.makeText(this, "Finish current match first", Toast.LENGTH_LONG).show();
        finish();
        return;
      }
      if (state.getModel() != null) {
        Toast.makeText(this, "Finish current game first", Toast.LENGTH_LONG).show();
        finish();
        return;
      }
    } catch (JSONException jex) {
    }
    // Connectivity is checked only after the local checks, so the more specific local message is
    // shown first.
    if (!TestConnectivity.isConnected()) {
      Toast.makeText(this, "Can't connect to server.example", Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Unlike the fetch dialog, Cancel here only cancels the task; the activity stays open.
    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          playDaily5Task.cancel(true);
        }
      });
    builder.setCancelable(false);
    builder.setTitle("Please wait");
    builder.setMessage("Connecting to server.example ...");
    final AlertDialog dlg = builder.create();
    playDaily5Task = new PlayDaily5Task(new PlayDaily5Task.CallbackListener() {
        @Override
        public void callback(String json) {
          try {
            // A failed dismiss means the dialog's window is gone. The activity closes and the
            // reply is not stored.
            dlg.dismiss();
          } catch (Exception e) {
            Logg.e("cassino", "PlayDaily5 callback occurred when dialog has no attached window");
            finish();
            return;
          }
          // On a null reply or a server "error" object, the user sees a toast and nothing is
          // stored in AppState.
          if (json == null) {
            Toast.makeText(Daily5Activity.this, "Error contacting server.example trying to play "
                + "Daily5", Toast.LENGTH_LONG).show();
            return;
          }
          try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("error")) {
              JSONObject err = obj.getJSONObject("error");
              String msg = err.getString("desc");
              Toast.makeText(Daily5Activity.this, msg, Toast.LENGTH_LONG).show();
              return;
            }
          } catch (Exception ex) {
            // A parse failure is only logged. Execution then goes on to store the raw reply and
            // launch the game.
            Logg.e("cassino", "playDaily5Task bad json: " + ex.getMessage());
            AppState.getState().logCassinoError(ex, null, "json=" + json + "\n");
          }
          // Store the Daily-5 match state
          AppState state = AppState.getState();
          // The raw reply is saved, and a new match is built with the current start date and the
          // date parsed from the reply by Daily5State. The model is cleared, and everything is
          // saved with storeProperties before CassinoActivity is started.
          state.setDaily5(json);
          CassinoMatch match = new CassinoMatch();
          match.setStartDate(Util.getFormattedNow());
          match.setDaily5Date(new Daily5State(json).getDate());
          state.setMatch(match);
          state.setModel(null);
          state.storeProperties();
          //Pass the info to CassinoActivity
          Intent intent = new Intent(Daily5Activity.this, CassinoActivity.class);
          startActivity(intent);
        }
      });
    dlg.show();
    // For ANDROID_VERSION below 11 the task is started with execute; otherwise it is run on the
    // task class's THREAD_POOL_EXECUTOR.
    if (AppState.ANDROID_VERSION < 11) {
      playDaily5Task.execute(new String[] { getResources().getString(R.string.rootUrl), date });
    } else {
      playDaily5Task.executeOnExecutor(PlayDaily5Task.THREAD_POOL_EXECUTOR, new String[] {
          getResources().getString(R.string.rootUrl), date });
    }
  }

  /**
   * Return today's date at local midnight.
   *
   * @return today's Date, normalized via the "yyyyMMdd" format
   */
  private Date getToday() {
    Date today = null;
    try {
      Date now = new Date(System.currentTimeMillis());
      // Formatting to yyyyMMdd and parsing back drops the time of day and leaves local midnight;
      // for example, 15:42 becomes 00:00 of the same day. If parsing fails, the ParsePosition form
      // of parse returns null, and null is also returned if an exception is caught.
      SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
      String todayFmt = sdf1.format(now);
      SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
      today = sdf2.parse(todayFmt, new ParsePosition(0));
      Logg.i("cassino", "**** Today: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
          Locale.getDefault()).format(now));
      Logg.i("cassino", "****  Norm: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
          Locale.getDefault()).format(today));
    } catch (Exception e) {
      Logg.e("cassino", "Bad date parse: " + e.getMessage());
    }
    return today;
  }

  private void updateDayOfWeek() {
    Date today = getToday();
    Calendar cal = Calendar.getInstance();
    cal.setTime(today);
    // last is today's midnight minus 144 hours, the earliest day that can be selected.
    Calendar last = Calendar.getInstance();
    last.setTime(today);
    last.add(Calendar.HOUR, -144); // go back 6 days

    // The neighbouring days are worked out before any clamping, so they are based on the calendar
    // as it was on entry.
    Calendar prevCal = Calendar.getInstance();
    prevCal.setTime(calendar.getTime());
    prevCal.add(Calendar.HOUR, -24); // show previous day
    Calendar nextCal = Calendar.getInstance();
    nextCal.setTime(calendar.getTime());
    nextCal.add(Calendar.HOUR, 24); // show next day

    // If the selected day is earlier than allowed, the calendar field is replaced with the
    // Calendar object last itself, so the shown day and later navigation start from that day.
    if (calendar.getTimeInMillis() < last.getTimeInMillis()) {
      calendar = last;
    }
    Date calDate = calendar.getTime();

    TextView dateView = (TextView) findViewById(R.id.daily5Date);
    dateView.setText(new SimpleDateFormat("EEEE").format(calDate)); // day of week
    dateView.setVisibility(View.VISIBLE);

    Button prev = (Button) findViewById(R.id.daily5Prev);
    // prev is hidden when the day before the selected one would fall before last.
    if (prevCal.getTimeInMillis() < last.getTimeInMillis()) {
      prev.setVisibility(View.INVISIBLE);
    } else {
      prev.setVisibility(View.VISIBLE);
      prev.setText("< " + new SimpleDateFormat("EE").format(prevCal.getTime())); // short day of week
    }
    Button next = (Button) findViewById(R.id.daily5Next);
    // Worked case: with today at midnight T and today selected, nextCal is T+24h, which equals
    // cal+dayMsec, so next is hidden. With yesterday selected, nextCal is T, which is less than
    // T+24h, so next is shown.
    if (nextCal.getTimeInMillis() >= cal.getTimeInMillis() + dayMsec) {
      next.setVisibility(View.INVISIBLE);
    } else {
      next.setVisibility(View.VISIBLE);
      next.setText(new SimpleDateFormat("EE").format(nextCal.getTime()) + " >"); // short day of week
    }

    // Show "START" (or not) based on if user has finished Daily-5 for selected day or not
    AdMob admob = AdMob.getInstance();
    final Button start = (Button) findViewById(R.id.daily5Start);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    String todayFmt = sdf.format(new Date());
    String selDate = sdf.format(calendar.getTime());
    // isToday uses the current instant formatted as yyyyMMdd, matching how the start button
    // decides whether a game can be started.
    boolean isToday = selDate.equals(todayFmt);
    // The status flags are checked in a fixed order (quit, then unfinished, then not played), and
    // the first match sets the button label.
    if (daily5Data.canceled) {
      start.setVisibility(View.VISIBLE);
      start.setText(" You Quit ");
    } else if (daily5Data.unfinished) {
      start.setVisibility(View.VISIBLE);
      // For today, an unfinished result means the game is still running, so ads are turned off and
      // UploadStatsThread.upload is triggered.
      if (isToday) {
        start.setText(" In Progress ");
        admob.showAd = false;
        UploadStatsThread.upload();
      } else {
        start.setText(" Did Not Finish ");
      }
    } else if (daily5Data.didNotPlay) {
      if (isToday) {
        start.setVisibility(View.VISIBLE);
        start.setText("- Start -");
        TextView explain = (TextView) findViewById(R.id.daily5Explain);
        explain.setVisibility(View.VISIBLE);
      } else {
        start.setVisibility(View.VISIBLE);
        start.setText(" Did Not Play ");
      }
    }

    // Display the Score Subheading
    if ((!daily5Data.didNotPlay && !daily5Data.canceled && !daily5Data.unfinished) || ! isToday) {
       findViewById(R.id.daily5Start).setVisibility(View.GONE);
       findViewById(R.id.daily5Top20).setVisibility(View.VISIBLE);
      TextView scoreView = (TextView) findViewById(R.id.daily5Score);
      scoreView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
      if (daily5Data.didNotPlay) {
        scoreView.setText("Score: Did Not Play");
      } else if (daily5Data.unfinished) {
        scoreView.setText("Score: Did Not Finish");
      } else if (daily5Data.canceled) {
        scoreView.setText("Score: You Quit");
      } else {
        // Format example: 62 player points, 45 computer points, rank 3 of 120 gives "Score: 62 -
        // 45  (3 / 120)". The text is cyan when the player scored less than the computer, yellow
        // when more, and stays white on a tie.
        scoreView.setText("Score: " + daily5Data.userPlayerPoints + " - "
            + daily5Data.userComputerPoints + "  (" + daily5Data.userRank + " / "
            + daily5Data.total + ")");
        if (daily5Data.userPlayerPoints < daily5Data.userComputerPoints) {
          scoreView.setTextColor(Color.CYAN);
        } else if (daily5Data.userPlayerPoints > daily5Data.userComputerPoints) {
          scoreView.setTextColor(ContextCompat.getColor(this, R.color.yellow));
        }
      }
      scoreView.setVisibility(View.VISIBLE);

      // Display the data headings and the list
      findViewById(R.id.daily5Headers).setVisibility(View.VISIBLE);
      // A new adapter is built for each render, so the list always reflects the daily5Data just
      // parsed.
      adapter = new Daily5Adapter(daily5Data);
      ListView list = (ListView) findViewById(R.id.daily5List);
      list.setAdapter(adapter);
      list.setVisibility(View.VISIBLE);
      adapter.notifyDataSetChanged();
    }
  }

  private void changeUserName() {
    Toast.makeText(this, "To use Stats, create a username in Settings or at App startup", Toast.LENGTH_LONG).show();
    finish();
  }

  /**
   * Score, top-20 heading and start button become INVISIBLE and keep their space; the explanation,
   * list, all and header views become GONE.
   */
  private void hideData() {
    ((TextView) findViewById(R.id.daily5Score)).setVisibility(View.INVISIBLE);
    ((TextView) findViewById(R.id.daily5Top20)).setVisibility(View.INVISIBLE);
    ((TextView) findViewById(R.id.daily5Start)).setVisibility(View.INVISIBLE);
    ((TextView) findViewById(R.id.daily5Explain)).setVisibility(View.GONE);
    findViewById(R.id.daily5List).setVisibility(View.GONE);
    findViewById(R.id.daily5All).setVisibility(View.GONE);
    findViewById(R.id.daily5Headers).setVisibility(View.GONE);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_match_of_day, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The settings item is consumed without any action.
    if (id == R.id.action_settings) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * ViewHolder for each row is reused.
   */
  private class RowHolder {
    /**
     * Holds the five TextViews of one list row, in the row layout's child order, so getView does
     * not look them up again.
     */
    public TextView rank;
    public TextView username;
    public TextView playerPoints;
    public TextView computerPoints;
    public TextView diff;

    public RowHolder(TextView rank, TextView username, TextView playerPoints,
        TextView computerPoints, TextView diff) {
      this.username = username;
      this.rank = rank;
      this.playerPoints = playerPoints;
      this.computerPoints = computerPoints;
      this.diff = diff;
    }
  }

  /**
   * Adapter fed by Daily5Data.
   */
  private class Daily5Adapter extends BaseAdapter {
    private Daily5Data data;
    /**
     * maxRows is never assigned or read in the adapter's methods.
     */
    private int maxRows;

    public Daily5Adapter(Daily5Data data) {
      this.data = data;
    }

    public int getCount() {
      // The count is the size of the rows array, which the Daily5Data constructor has already
      // filtered by rank and quit status.
      return data.rows.length;
    }

    public Object getItem(int position) {
      return data.rows[position];
    }

    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      Logg.v("cassino", "position: " + position);
      // A recycled row is reused. Its RowHolder is stored as the view tag once per inflated layout
      // and read back afterwards.
      LinearLayout layout = (LinearLayout) view;
      if (layout == null) {
        layout = (LinearLayout) getLayoutInflater().inflate(R.layout.daily5_item, parent, false);
      }
      RowHolder holder = (RowHolder) layout.getTag();
      if (holder == null) {
        // The child index order must match the daily5_item layout, because each child is cast to
        // TextView and assigned by position.
        holder = new RowHolder((TextView) layout.getChildAt(0),  // ranks
            (TextView) layout.getChildAt(1),   // username
            (TextView) layout.getChildAt(2),   // playerPoints
            (TextView) layout.getChildAt(3),   // computerPoints
            (TextView) layout.getChildAt(4));  // points difference
        layout.setTag(holder);
      }
      int color = 0;
      // Rows alternate between the stats_odd and stats_even colours by position. The user's own
      // row, matched by userId, is yellow instead.
      if (position % 2 == 1) {
        color = ContextCompat.getColor(Daily5Activity.this, R.color.stats_odd); // odd
      } else {
        color = ContextCompat.getColor(Daily5Activity.this, R.color.stats_even); // even
      }
      Row row = (Row) getItem(position);
      if (row.userId == data.userId) {
        color = ContextCompat.getColor(Daily5Activity.this, R.color.yellow);
      }
      holder.rank.setText(String.valueOf(row.rank));
      holder.rank.setBackgroundColor(color);
      holder.username.setText(row.username);
      holder.username.setBackgroundColor(color);
      holder.playerPoints.setText(String.valueOf(row.playerPoints));
      holder.playerPoints.setBackgroundColor(color);
      holder.computerPoints.setText(String.valueOf(row.computerPoints));
      holder.computerPoints.setBackgroundColor(color);
      // The difference is worked out here from the points; for example, 62 and 45 shows 17.
      holder.diff.setText(String.valueOf(row.playerPoints - row.computerPoints));
      holder.diff.setBackgroundColor(color);
      return layout;
    }
  }

  /**
   * One ranked entry from the server's detail list, or a message-only row whose text is held in
   * username.
   */
  private class Row {
    public String username;
    public int rank;
    public int playerPoints;
    public int computerPoints;
    public long userId;
    public int diff;
    public boolean canceled;

    /**
     * Special row indicating user didn't finish today's Daily-5.
     *
     * @param username should be a user-intelligible message, like "You didn't finish"
     */
    public Row(String username) {
      this.username = username;
    }

    /**
     * Reads the keys nm, p, c, r, id and q. Any missing key throws JSONException to the caller,
     * and a q value above zero marks the entry as quit.
     */
    public Row(JSONObject row) throws JSONException {
      username = row.getString("nm");
      playerPoints = row.getInt("p");
      computerPoints = row.getInt("c");
      rank = row.getInt("r");
      userId = row.getLong("id");
      diff = playerPoints - computerPoints;
      canceled = row.getInt("q") > 0;
    }
  }

  /**
   * Daily-5 results parsed from the server's JSON.
   */
  private class Daily5Data {
    public String username;
    public long userId;
    public boolean canceled = false;
    public int userComputerPoints;
    public int userPlayerPoints;
    public String daily5Date;
    public boolean didNotPlay = false;
    public boolean unfinished = false;
    public int total; //total players for that day
    public JSONObject user;
    public Row youRow;
    public int userRank;

    public Row[] rows = new Row[0];
    public int maxRankToShow = 20;

    /**
     * The constructor never throws. A JSONException stops parsing, and the flags and rows keep
     * whatever values were set before the failure.
     */
    public Daily5Data(JSONObject dailyData) {
      try {
        // maxRankToShow stays 20 unless the reply has a "max" value.
        if (dailyData.has("max")) {
          maxRankToShow = dailyData.getInt("max");
        }
        if (dailyData.has("username")) {
          username = dailyData.getString("username");
        }
        // NO_PLAYERS_YET returns at once, before "detail" is read, so rows stays an empty array
        // and the list shows nothing.
        if (dailyData.has("NO_PLAYERS_YET")) {
          this.didNotPlay = true;
          return;
        } else if (dailyData.has("didNotPlay")) {
          didNotPlay = dailyData.getBoolean("didNotPlay");
        } else {
          // When there is no didNotPlay flag, a "user" object means a recorded result for the day;
          // without one the day counts as unfinished.
          if (dailyData.has("total")) {
            total = dailyData.getInt("total");
          }
          if (dailyData.has("user")) {
            user = dailyData.getJSONObject("user");
            daily5Date = user.getString("date");
            userComputerPoints = user.getInt("c");
            userPlayerPoints = user.getInt("p");
            userRank = user.getInt("r");
            canceled = user.getInt("q") > 0;
            userId = user.getLong("id");
            username = user.getString("nm");
          } else {
            unfinished = true;
          }
        }
        // "detail" is required at this point. If it is missing, the JSONException is caught below
        // and rows stays empty.
        JSONArray detail = dailyData.getJSONArray("detail");
        List<Row> rowList = new ArrayList<Row>();
        // youRow follows the same priority as the status flags: not played, then unfinished, then
        // quit, and otherwise the user's own result row.
        if (didNotPlay) {
          youRow = new Row("You didn't play");
        } else if (unfinished) {
          youRow = new Row("You didn't finish");
        } else if (canceled) {
          youRow = new Row("You quit Daily-5");
        } else {
          youRow = new Row(user);
        }
        // The loop stops at the first entry ranked above maxRankToShow, so later entries are never
        // read. Quit entries are skipped without stopping it; with max 20 and ranks 1 to 25, only
        // ranks 1–20 that did not quit are kept.
        for (int i = 0; i < detail.length(); i++) {
          JSONObject player = detail.getJSONObject(i);
          Row row = new Row(player);
          if (row.rank <= maxRankToShow) {
            if (!row.canceled) {
              rowList.add(row);
            }
          } else {
            // done
            break;
          }
        }
        // The filtered list is copied into an array sized to match exactly, which the adapter
        // indexes by position.
        rows = new Row[rowList.size()];
        rowList.toArray(rows);
      } catch (JSONException ex) {
        Logg.e("cassino", "Error creating Daily5Data JSON");
      }
    }
  }
}
