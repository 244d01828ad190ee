/*
 * Holds one game of a head-to-head match and converts it to and from JSON, where n, c and d are
 * required and missing scores stay 0.
 */
package com.ixnetro.cassino.model;

import org.json.JSONException;
import org.json.JSONObject;

public class HthGame {
	public int gameNum;
	public int dealer;
	public String cards;
	public int playerScore;
	public int opponentScore;

	public String serialize() {
		StringBuilder builder = new StringBuilder("{");

		builder.append("\"n\":" + gameNum);
		builder.append(", \"c\":\"" + cards + "\"");
		builder.append(", \"d\":" + dealer);
		builder.append(", \"player_score\":" + playerScore);
		builder.append(", \"opponent_score\":" + opponentScore);

		builder.append("}");
		return builder.toString();
	}

	/**
	 * Returns null instead of throwing when a required key is absent or has the wrong type.
	 */
	public static HthGame deserialize(JSONObject obj) {
		try {
			HthGame game = new HthGame();
			game.gameNum = obj.getInt("n");
			game.cards = obj.getString("c");
			game.dealer = obj.getInt("d");

			if (obj.has("player_score")) {
				game.playerScore = obj.getInt("player_score");
			}

			if (obj.has("opponent_score")) {
				game.opponentScore = obj.getInt("opponent_score");
			}

			return game;
		} catch (JSONException e) {
			return null;
		}
	}
}
