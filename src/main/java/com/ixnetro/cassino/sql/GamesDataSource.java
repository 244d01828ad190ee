/*
 * Stores serialized game records as text rows in the games table and reads them back by id, as the
 * most recent row, or as an ordered list of ids. Callers build it with a Context, call open()
 * before any query and close() afterward, because every query method uses the db field that open()
 * sets. Records go in as strings through insertGameStats. They come out either as raw text from
 * getLastGameStats, which SaveStats compares to spot duplicates, or parsed into a CassinoModel by
 * getGameStats.
 */
package com.ixnetro.cassino.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.model.CassinoModel;

import java.util.ArrayList;

import org.json.JSONException;

/* 
 * '_id'
 * 'user_id'
 * 'game'
 */

public class GamesDataSource {
    
    // Database fields
    private SQLiteDatabase db;
    
    /**
     * Each instance creates its own helper, and close() closes that helper together with the
     * database it opened.
     */
    private StatsSQLiteHelper dbHelper;
    
    /**
     * Single-column projections reused by the id-list query and the lookup queries.
     */
    private String [] idColumn = { StatsSQLiteHelper.COLUMN_ID };
    private String [] gameColumn = { StatsSQLiteHelper.COLUMN_GAME };

    public GamesDataSource(Context context) {
        dbHelper = new StatsSQLiteHelper(context);
    }

    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
    
    /**
     * Runs select count(*) on the games table; an aggregate without grouping yields one row, so
     * the zero fallback applies only if the cursor comes back empty.
     */
    public int countGames() {
    	String [] countColumns = { "count(*)" };
    	Cursor cursor = db.query(StatsSQLiteHelper.TABLE_GAMES,
    	        countColumns, null, null,  null, null, null);
    	
    	cursor.moveToFirst();
    	if (!cursor.isAfterLast()) {
    		int ct = cursor.getInt(0); 
    	
    		cursor.close();
    		return ct;
    	}
    	cursor.close();
    	return 0;
    }

    /**
     * Inserts the text as given, and autoincrement assigns _id; the insert result is discarded, so
     * the caller gets no row id back.
     */
    public void insertGameStats(String gameStats) {
    	Logg.i("cassino", "insertGameStats: " + gameStats);
    	
    	ContentValues values = new ContentValues();
        values.put(StatsSQLiteHelper.COLUMN_GAME, gameStats );
        db.insert(StatsSQLiteHelper.TABLE_GAMES, null, values);
    }
    
    /**
     * Deletes the row whose _id equals gameId; an id with no row deletes nothing.
     */
    public void deleteGameStats(long gameId) {
    	Logg.i("cassino", "deleteGameStats: " + gameId);
    	
    	db.delete(StatsSQLiteHelper.TABLE_GAMES, 
    			StatsSQLiteHelper.COLUMN_ID + "=" + gameId, null);
    }
    
    /**
     * Ids come back in ascending _id order, oldest first; a limit of zero or less leaves limitStr
     * null, so no LIMIT is applied. For example, limit 5 gives "5" and at most the five oldest
     * ids.
     */
    public ArrayList<Long> getGameStatsIds(int limit) {
    	String limitStr = null;
    	if ( limit > 0 ) {
    		limitStr = String.valueOf(limit);
    	}
    	
    	ArrayList<Long> gameIdList = new ArrayList<Long>();
    	Cursor cursor = db.query(StatsSQLiteHelper.TABLE_GAMES,
    					idColumn, null, null, null, null, 
    					StatsSQLiteHelper.COLUMN_ID, limitStr);
		
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop runs
		// zero times and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			gameIdList.add(cursor.getLong(0));
			cursor.moveToNext();
		}
		cursor.close();
    	
    	return gameIdList;
    }
    
    /**
     * Matches the row whose _id equals the max(_id) subquery, which is the newest remaining row;
     * on an empty table max is NULL, nothing matches, and the method returns null.
     */
    public String getLastGameStats() {
    	ArrayList<String> gameList = new ArrayList<String>();
    	
    	String selection = StatsSQLiteHelper.COLUMN_ID + " = " +
    			"(select max(_id) from " + StatsSQLiteHelper.TABLE_GAMES +")"; 
    	Cursor cursor = db.query(StatsSQLiteHelper.TABLE_GAMES,
			gameColumn, selection, null, null, null, null);

    	cursor.moveToFirst();
    	if (!cursor.isAfterLast()) {
    		String gameStats = cursor.getString(0);
    		cursor.close();
    		
    		return gameStats;
    	}
    	
    	cursor.close();
    	return null;
    }
    
    /**
     * Looks up one row by id and parses its JSON with CassinoModel.deserialize; it returns null
     * both when no row matches and when parsing fails, and logs only the parse failure.
     */
    public CassinoModel getGameStats(long gameId) {
    	String selection = StatsSQLiteHelper.COLUMN_ID + " = " 
    			+ gameId; 
    	Cursor cursor = db.query(StatsSQLiteHelper.TABLE_GAMES,
			gameColumn, selection, null, null, null, null);

    	cursor.moveToFirst();
    	if (!cursor.isAfterLast()) {
    	    String jsonString = cursor.getString(0);
    	    CassinoModel game;
    		try {
    			game = CassinoModel.deserialize(jsonString);
    		} catch (JSONException je) {
    			Logg.e("cassino", "GamesDataSource getGame error: " + je.getMessage());
    			// The cursor is closed here too, because this early return skips the close that
    			// follows the try block.
    			cursor.close();
    			return null;
    		}
    		cursor.close();
    	    
    	    return game;
    	}
    	
    	cursor.close();
    	return null;
    }

}
