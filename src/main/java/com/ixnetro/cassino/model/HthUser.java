/*
 * Parses a user's profile JSON into public fields for coins, winnings, rank, settings and a
 * friends list. init reads each key only if it is present, so missing keys keep their constructor
 * or declared defaults. A JSON error is logged rather than thrown, and fields parsed before the
 * error keep their new values.
 */
package com.ixnetro.cassino.model;

import com.ixnetro.cassino.Logg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HthUser {

	public String username;

	public HthFriend[] hthFriends;

	public int dailyCoins;

	public int bonusCoins;

	public int currentWinnings;

	public int highestWinnings;

	public int minAppVersion;

	public int nextDailySeconds;

	public int dailyMaxCoins = 0;
	
	public boolean disableNotification = false;
	
	public int rank;

	public HthUser() {
		dailyCoins = 0;
		bonusCoins = 0;
		currentWinnings = 0;
		highestWinnings = 0;
	}

	public void init(String json) {

		try {
			JSONObject jObj = new JSONObject(json);

			if (jObj.has("username")) {
				this.username = jObj.getString("username");
			}

			if (jObj.has("daily_coins")) {
				dailyCoins = jObj.getInt("daily_coins");
			}

			if (jObj.has("bonus_coins")) {
				bonusCoins = jObj.getInt("bonus_coins");
			}

			if (jObj.has("current_winnings")) {
				currentWinnings = jObj.getInt("current_winnings");
			}

			if (jObj.has("highest_winnings")) {
				highestWinnings = jObj.getInt("highest_winnings");
			}

			if (jObj.has("min_app_version")) {
				minAppVersion = jObj.getInt("min_app_version");
			}

			if (jObj.has("friends")) {
				JSONArray fArr = jObj.getJSONArray("friends");

				// The array matches the JSON array's length; is_friend of 1 sets validated, and
				// any other integer leaves it false.
				hthFriends = new HthFriend[fArr.length()];
				for (int i = 0; i < fArr.length(); i++) {
					JSONObject fObj = fArr.getJSONObject(i);
					String username = fObj.getString("username");
					boolean isFriend = fObj.getInt("is_friend") == 1;

					hthFriends[i] = new HthFriend(username, isFriend);
				}
			} else {
				// Empty rather than null when friends is absent, though hthFriends stays null if
				// the text does not parse at all.
				hthFriends = new HthFriend[0];
			}

			if (jObj.has("next_daily_seconds")) {
				nextDailySeconds = jObj.getInt("next_daily_seconds");
			}

			if (jObj.has("daily_max_coins")) {
				dailyMaxCoins = jObj.getInt("daily_max_coins");
			}
			
			if (jObj.has("disable_notification")) {
				// Only the integer 1 turns this on.
				disableNotification = jObj.getInt("disable_notification") == 1;
			}
			
			if (jObj.has("rank")) {
				rank = jObj.getInt("rank");
			}
		} catch (JSONException e) {
			Logg.e("cassino", "HthUser::initFromJSON: " + e.getMessage());
		}
	}

	public static class HthFriend {
		public String username;

		public boolean validated;

		public HthFriend(String username, boolean validated) {
			this.username = username;
			this.validated = validated;
		}
	}
}
