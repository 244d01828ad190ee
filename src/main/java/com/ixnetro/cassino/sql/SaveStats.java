/*
 * Saves finished matches and games to the local database, but only for users with a real username.
 * Both methods follow the same path: skip unnamed users, serialize the record, open the matching
 * data source, and refuse to store once more than 100 rows exist, reporting that from a background
 * thread. Otherwise they skip a record identical to the newest stored one, insert the rest, and
 * close the data source on every path after opening it.
 */
package com.ixnetro.cassino.sql;

import android.content.Context;

import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.MainActivity;
import com.ixnetro.cassino.model.CassinoMatch;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.UsernameData;
import com.ixnetro.cassino.web.SendRequest;

public class SaveStats {
	/**
	 * Context handed to each data source the methods create.
	 */
	private Context context;
    
    public SaveStats(Context context) {
    	this.context = context;
    }
    
    public void saveMatchStats(CassinoMatch matchStats) {
    	{
        	UsernameData userData = MainActivity.usernameData;
        	// A username that is null, empty, or starts with "user" in any letter case counts as
        	// unnamed; for example, "User42" is skipped and "cardshark" is saved.
        	if ( userData == null || userData.username == null || userData.username.length() == 0 ||
        			userData.username.toLowerCase().startsWith("user") ) {
        		// Only save stats for named users
        		return;
        	}

    		MatchesDataSource datasource = new MatchesDataSource(this.context);
    		String matchJSON = matchStats.serialize();
    		datasource.open();
        	// Because the check is > 100, a save with exactly 100 stored rows still inserts,
        	// making 101, and only later saves are refused.
        	if ( datasource.countMatches() > 100 ) {
        		Logg.e("cassino", "Save stats too many matches, can't store matchId: " + matchStats.getMatchId());
				// The error report runs on a new thread, so this method returns without waiting
				// for it; the username is read again inside run() and so reflects its value when
				// the report is sent.
				Thread logSendRequestErrorThread = new Thread(new Runnable() {
						@Override
						public void run() {
				            SendRequest.logSendRequestError("SaveStats", "Too Many Matches: " +
				            			(MainActivity.usernameData == null ? "null" : MainActivity.usernameData.username));
						}
				});
				logSendRequestErrorThread.start();
				datasource.close();
        		return;
        	}
        	// Compares the new JSON with the newest stored row's text; equals(null) is false, so
        	// an empty table always inserts, and only a repeat of the last saved record is caught.
        	if ( !matchJSON.equals(datasource.getLastMatchStats()) ) {
        		datasource.insertMatchStats(matchStats);
        	}
        	else {
        		Logg.e("cassino", "SaveStats: Match not uploaded, it's a duplicate");
        	}

        	datasource.close();
    	}
    }
    
    /**
     * Follows the same steps as saveMatchStats, using the games table and the same 100-row cap.
     */
    public void saveGameStats(final CassinoModel gameStats) {
    	{
        	UsernameData userData = MainActivity.usernameData;
        	if ( userData == null || userData.username == null || userData.username.length() == 0 ||
        			userData.username.toLowerCase().startsWith("user") ) {
        		// Only save stats for named users
        		return;
        	}

        	GamesDataSource datasource = new GamesDataSource(this.context);
        	// Serialized once, so the same string is both compared with the last row and inserted.
        	String gameJSON = gameStats.serialize();
    		datasource.open();
        	if ( datasource.countGames() > 100 ) {
        		Logg.e("cassino", "Save stats too many games, can't store gameStats: " + gameStats.getGameStats());
				Thread logSendRequestErrorThread = new Thread(new Runnable() {
	    			@Override
	    			public void run() {
			            SendRequest.logSendRequestError("SaveStats", "Too Many Games, user: " +
			            		 (MainActivity.usernameData == null ? "null" : MainActivity.usernameData.username) );
	    			}
	    		});
				logSendRequestErrorThread.start();
				datasource.close();
	        	return;
        	}
    		// An empty games table makes getLastGameStats return null, so the first game is always
    		// inserted.
    		if ( !gameJSON.equals(datasource.getLastGameStats()) ) {
    			datasource.insertGameStats(gameJSON);
    		}
    		else {
    			Logg.e("cassino", "SaveStats: Game not uploaded, it's a duplicate");
    		}

    		datasource.close();
    	}
    }
}
