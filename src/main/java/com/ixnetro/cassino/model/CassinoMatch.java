/*
 * Holds one match: both scores, the games played as already-serialized strings, start and end
 * dates, an id, a cancel flag, shared-match strings and an optional daily-5 date. serialize builds
 * JSON text by hand and deserialize reads it back through org.json. Game and shared-match strings
 * are written unquoted, so each must itself be valid JSON. isMatchOver uses the daily-5 date to
 * choose between a game count and a score limit.
 */
package com.ixnetro.cassino.model;

import com.ixnetro.cassino.Logg;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CassinoMatch {
	private ArrayList<String> games = new ArrayList<String>();
	private int playerScore;
	private int opponentScore;
	private String startDate;
	private long matchId;
	private String endDate;
	private boolean canceled = false;
	/**
	 * Entries are written raw into the "sh" array.
	 */
	private ArrayList<String> sharedMatch = new ArrayList<String>();


	private String daily5Date;


	public int getPlayerScore() {
		return playerScore;
	}

	public void setPlayerScore(int playerScore) {
		this.playerScore = playerScore;
	}

	public int getOpponentScore() {
		return opponentScore;
	}

	public void setOpponentScore(int opponentScore) {
		this.opponentScore = opponentScore;
	}

	public String getGameString(int i) {
		return games.get(i);
	}

	public void addGameString(String gm) {
		games.add(gm);
	}

	public int getGamesCt() {
		return games.size();
	}

	public ArrayList<String> getGames() {
		return games;
	}


	public ArrayList<String> getSharedMatch() {
		return sharedMatch;
	}

	public void setSharedMatch(ArrayList<String> sharedMatch) {
		this.sharedMatch = sharedMatch;
	}

	public String getDaily5Date() {
		return daily5Date;
	}

	public void setDaily5Date(String daily5Date) {
		this.daily5Date = daily5Date;
	}

	/**
	 * Example: scores 21 and 14, 6 games, not canceled, id 7 gives "21|14|6|" + start + "|" + end
	 * + "|0|7", and a null end date is appended as the text "null".
	 */
	public String getMatchStats() {
		StringBuffer buff = new StringBuffer();
		buff.append(playerScore).append("|").append(opponentScore).
			append("|").append(getGamesCt()).append("|").append(startDate).append("|").
			append(endDate).append("|").append((canceled?1:0)).append("|").append(matchId);

		return buff.toString();

	}

	public long getMatchId() {
		return matchId;
	}

	public void setMatchId(long matchId) {
		this.matchId = matchId;
	}

	/**
	 * A daily-5 match ends once its fifth game is recorded; any other match ends when either score
	 * reaches 21.
	 */
	public boolean isMatchOver() {
		if (getDaily5Date() != null)
			return getGamesCt() > 4;
		else
			return getPlayerScore() > 20 || getOpponentScore() > 20;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String serialize() {

		StringBuffer buff = new StringBuffer("{");
		buff.append("\"p\":" + playerScore + ",");
		buff.append("\"o\":" + opponentScore + ",");
		buff.append("\"s\":\"" + startDate + "\",");
		buff.append("\"id\":" + matchId + ",");
		// Optional keys are left out when unset, and deserialize checks them with has().
		if (daily5Date != null)
			buff.append("\"d5date\":\"" + daily5Date + "\",");
		if (endDate != null)
			buff.append("\"e\":\"" + endDate + "\",");
		if (canceled)
			buff.append("\"canceled\":1,");

		if (sharedMatch.size() > 0){
			buff.append("\"sh\":[");
			for (int i = 0; i < sharedMatch.size(); i++) {
				if (i > 0)
					buff.append(",");
				buff.append(sharedMatch.get(i));
			}
			// The trailing comma is valid because the "g" array always follows.
			buff.append("], ");
		}
		buff.append("\"g\":[");
		for (int i = 0; i < games.size(); i++) {
			if (i > 0)
				buff.append(",");
			buff.append(games.get(i));
		}

		buff.append("]}");

		return buff.toString();

	}

	public static CassinoMatch deserialize(String s) throws JSONException {
		try {
			JSONObject jo = new JSONObject(s);
			return deserialize(jo);

		} catch (JSONException e) {
			Logg.e("cassino", "Cassino Match JSONException: " + e.getMessage());
			throw e;
		}

	}

	/**
	 * "p", "o", "g" and "s" are required, and a missing one throws a JSONException that is logged
	 * and rethrown; "id", "sh", "d5date", "e" and "canceled" are optional.
	 */
	public static CassinoMatch deserialize(JSONObject jo) throws JSONException {
		CassinoMatch match = new CassinoMatch();
		try {

			if (jo.has("id"))
				match.setMatchId(jo.getLong("id"));

			if (jo.has("sh")) {
				JSONArray sharedMatch = jo.getJSONArray("sh");
				for (int i = 0; i < sharedMatch.length(); i++) {
					match.getSharedMatch().add(sharedMatch.getString(i));
				}
			}

			if (jo.has("d5date")) {
				// Hyphens are removed, so serialize later writes the date back without them.
				match.daily5Date = (jo.getString("d5date").replace("-", ""));
			}
			match.playerScore = jo.getInt("p");
			match.opponentScore = jo.getInt("o");
			JSONArray jsonGames = jo.getJSONArray("g");
			for (int i = 0; i < jsonGames.length(); i++) {
				match.addGameString(jsonGames.getString(i));

			}
			match.startDate = jo.getString("s");

			if (jo.has("e"))
				match.endDate = jo.getString("e");

			// The key's presence alone cancels the match, whatever its value.
			if (jo.has("canceled"))
				match.cancelMatch();
			
			
		} catch (JSONException e) {
			Logg.e("cassino", "Cassino Match JSONException: " + e.getMessage());
			throw e;
		}
		return match;
	}

	public void cancelMatch() {
		canceled = true;
	}

}
