/*
 * Holds a head-to-head match record parsed from JSON and written back in the same key layout.
 * deserialize fills only the keys present, so absent ones keep their defaults: 0, null, true for
 * opponent sweeps, an empty games array, and the app's root URL for the turn URL. serialize writes
 * every field and each game through HthGame.serialize. getCurrentScore and isHthMatchOver read the
 * games array to total scores and decide whether play has ended.
 */
package com.ixnetro.cassino.model;

import com.ixnetro.cassino.CassinoApplication;
import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HthMatch {

	public long matchId;

	public int dollarLevel;

	public int loseLevel;

	public int cost;

	public String username;

	public int playerScore;

	public String opponentUsername;

	public String hthTurnUrl;
	
	public int forfeitPlayerId;
	
	public boolean oppUseSweeps = true;

	/**
	 * Empty until hth_games is read, so a match without games still serializes and scores.
	 */
	public HthGame[] games = new HthGame[0];
	public int opponentScore;

	public static HthMatch deserialize(String json) {
		try {
			// Malformed JSON text is logged and yields null, the same as a key error in the object
			// overload.
			return deserialize(new JSONObject(json));
		} catch (JSONException e) {
			Logg.e("cassino", "HthMatch::deserialize error:" + e.getMessage());
			return null;
		}
	}

	public static HthMatch deserialize(JSONObject obj) {
		try {
			HthMatch match = new HthMatch();

			if (obj.has("id")) {
				match.matchId = obj.getLong("id");
			}

			if (obj.has("dollar_level")) {
				match.dollarLevel = obj.getInt("dollar_level");
			}

			if (obj.has("lose_level")) {
				match.loseLevel = obj.getInt("lose_level");
			}

			if (obj.has("cost")) {
				match.cost = obj.getInt("cost");
			}

			if (obj.has("player_score")) {
				match.playerScore = obj.getInt("player_score");
			}

			if (obj.has("opponent_score")) {
				match.opponentScore = obj.getInt("opponent_score");
			}

			if (obj.has("opponent_username")) {
				match.opponentUsername = obj.getString("opponent_username");
			}
			if (obj.has("username")) {
				match.username = obj.getString("username");
			}

			if (obj.has("hth_turn_url")) {
				match.hthTurnUrl = obj.getString("hth_turn_url");
			} else {
				// The fallback reads a string resource, so the application instance must already
				// exist.
				match.hthTurnUrl = CassinoApplication.getInstance()
						.getResources().getString(R.string.rootUrl);
			}
			
			if (obj.has("forfeit_player_id")) {
				match.forfeitPlayerId = obj.getInt("forfeit_player_id");
			}
			
			// Absent flag keeps the default of true
			if (obj.has("opp_use_sweeps")) {
				match.oppUseSweeps = (obj.getInt("opp_use_sweeps") == 1);
			} 

			if (obj.has("hth_games")) {
				JSONArray gArray = obj.getJSONArray("hth_games");
				HthGame[] games = new HthGame[gArray.length()];

				for (int i = 0; i < gArray.length(); i++) {
					// An element is null where HthGame.deserialize rejects a game.
					games[i] = HthGame.deserialize(gArray.getJSONObject(i));
				}

				match.games = games;
			}

			return match;
		} catch (JSONException e) {
			Logg.e("cassino", "HthMatch::deserialize error:" + e.getMessage());
			return null;
		}
	}

	public String serialize() {
		StringBuilder builder = new StringBuilder("{");

		builder.append("\"id\":" + matchId);
		builder.append(", \"dollar_level\":" + dollarLevel);
		builder.append(", \"lose_level\":" + loseLevel);
		builder.append(", \"cost\":" + cost);
		builder.append(", \"player_score\":" + playerScore);
		builder.append(", \"opponent_score\":" + opponentScore);
		// Names are quoted and escaped. A null name is written as the text "null".
		builder.append(", \"opponent_username\":" + JSONObject.quote(String.valueOf(opponentUsername)));
		builder.append(", \"username\":" + JSONObject.quote(String.valueOf(username)));
		// Omitted when null or empty, so reading the result back falls back to the resource URL.
		if (hthTurnUrl != null && hthTurnUrl.length() > 0) {
			builder.append(", \"hth_turn_url\":\"" + hthTurnUrl + "\"");
		}
		builder.append(", \"forfeit_player_id\":" + forfeitPlayerId);
		// Written as 1 or 0, the integer form deserialize compares against 1.
		builder.append(", \"opp_use_sweeps\":" + (oppUseSweeps ? 1 : 0));

		// Games
		builder.append(", \"hth_games\":[");
		for (int i = 0; i < games.length; i++) {
			HthGame game = games[i];

			if (i > 0) {
				builder.append(", ");
			}

			builder.append(game.serialize());
		}
		builder.append("]");

		return builder.append("}").toString();
	}

	public int[] getCurrentScore() {
		int[] scores = new int[2];
		// Sums per-game scores; for example, games (3,1) and (2,4) give [5,5]. This total is
		// separate from the match-level playerScore and opponentScore fields read from JSON.
		for (int i = 0; i < games.length; i++) {
			scores[0] += games[i].playerScore;
			scores[1] += games[i].opponentScore;
		}

		return scores;
	}

	/**
	 * Any positive forfeitPlayerId ends the match. A match with no games yet is not over.
	 */
	public boolean isHthMatchOver() {
		if(forfeitPlayerId > 0) {
			Logg.e("cassino", "HthMatch forfeitPlayerId: " + forfeitPlayerId);
			return true;
		}
		
		int gameCount = games.length;
		// Besides a match score above 20, any points in the last game end the match: a last game
		// at 0-0 does not end it, but 1-0 does. With no games, only the match scores count.
		if (opponentScore > 20 || playerScore > 20
				|| (gameCount > 0 && (games[gameCount - 1].opponentScore + games[gameCount - 1].playerScore) > 0)) {
			Logg.i("cassino", "HthMatch::isMatchOver=true");
			return true;
		}

		Logg.i("cassino", "HthMatch::isMatchOver=false");
		return false;
	}
}
