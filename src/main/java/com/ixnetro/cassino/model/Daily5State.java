/*
 * Parses a daily-5 JSON payload once in the constructor into a match id, a date with hyphens
 * removed, and the "match" array's strings as decks in order. Any failure is logged and rethrown
 * wrapped in a RuntimeException, so a constructed object has all three fields set.
 */
package com.ixnetro.cassino.model;

import com.ixnetro.cassino.Logg;

import org.json.JSONArray;
import org.json.JSONObject;

public class Daily5State {
	private long matchId;
	private String date;
	private String[] decks;
	

	public Daily5State(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			// Read as an int and widened to the long field.
			matchId = jo.getInt("matchId");
			this.date = jo.getString("d5date").replace("-", "");
			JSONArray jsonArray  = jo.getJSONArray("match");
			decks = new String[jsonArray.length()];
			for (int i = 0; i < decks.length; i++) {
				decks[i] = jsonArray.getString(i);
			}
		} catch (Exception e) {
			Logg.e("cassino", "Bad Daily5 JSON" + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	
	public long getMatchId() {
		return matchId;
	}


	public String getDate() {
    	return date;
    }

	public String[] getDecks() {
    	// Returns the internal array itself, not a copy.
    	return decks;
    }

}
