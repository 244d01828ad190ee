/*
 * Stores finished matches as serialized JSON text in the matches table and reads them back by id,
 * as the newest row, or as an ordered list of ids. A caller builds it with a Context, calls open()
 * before any query and close() afterward, since every method uses the db field that open() sets.
 * insertMatchStats serializes the CassinoMatch itself. getMatchStats parses a row back into a
 * CassinoMatch, while getLastMatchStats returns raw text so that SaveStats can compare strings to
 * detect duplicates.
 */
package com.ixnetro.cassino.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.model.CassinoMatch;

import java.util.ArrayList;

import org.json.JSONException;

/* 
 * '_id'
 * 'user_id'
 * 'match'
 */

public class MatchesDataSource {
    
    // Database fields
    private SQLiteDatabase db;
    
    /**
     * Each instance owns its own helper, and close() closes the database opened through it.
     */
    private StatsSQLiteHelper dbHelper;
    
    /**
     * Single-column projections shared by the id-list query and the lookup queries.
     */
    private String [] idColumn = { StatsSQLiteHelper.COLUMN_ID };
    private String [] matchColumn = { StatsSQLiteHelper.COLUMN_MATCH };

    public MatchesDataSource(Context context) {
        dbHelper = new StatsSQLiteHelper(context);
    }

    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
    
    /**
     * select count(*) returns a single row, so the zero branch applies only when the cursor is
     * empty.
     */
    public int countMatches() {
    	String [] countColumns = { "count(*)" };
    	Cursor cursor = db.query(StatsSQLiteHelper.TABLE_MATCHES,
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
     * Calls serialize() itself, so callers pass the model object rather than text; the insert
     * result is discarded.
     */
    public void insertMatchStats(CassinoMatch matchStats) {
    	Logg.i("cassino", "insertMatchStats: " + matchStats);
    	
    	ContentValues values = new ContentValues();
        values.put(StatsSQLiteHelper.COLUMN_MATCH, matchStats.serialize() );
        db.insert(StatsSQLiteHelper.TABLE_MATCHES, null, values);
    }
    
    /**
     * Deletes by _id; an id with no row deletes nothing.
     */
    public void deleteMatchStats(long matchId) {
    	Logg.i("cassino", "deleteMatchStats: " + matchId);
    	
    	db.delete(StatsSQLiteHelper.TABLE_MATCHES, 
    			StatsSQLiteHelper.COLUMN_ID + "=" + matchId, null);
    }
    
    /**
     * Returns ids in ascending order, oldest first; a limit of zero or less means no LIMIT clause,
     * and limit 3 returns at most the three oldest ids.
     */
    public ArrayList<Long> getMatchStatsIds(int limit) {
    	String limitStr = null;
    	if ( limit > 0 ) {
    		limitStr = String.valueOf(limit);
    	}
    	
    	ArrayList<Long> matchIdList = new ArrayList<Long>();
    	Cursor cursor = db.query(StatsSQLiteHelper.TABLE_MATCHES,
    					idColumn, null, null, null, null, 
    					StatsSQLiteHelper.COLUMN_ID, limitStr);
		
		// An empty result leaves the cursor after the last row at once, so the list comes back
		// empty.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			matchIdList.add(cursor.getLong(0));
			cursor.moveToNext();
		}
		cursor.close();
    	
    	return matchIdList;
    }
    
    /**
     * Returns null both when no row has this id and when the stored JSON fails to parse; only the
     * parse failure is logged.
     */
    public CassinoMatch getMatchStats(long matchId) {
    	String selection = StatsSQLiteHelper.COLUMN_ID + " = " 
    			+ matchId; 
    	Cursor cursor = db.query(StatsSQLiteHelper.TABLE_MATCHES,
			matchColumn, selection, null, null, null, null);

    	cursor.moveToFirst();
    	if (!cursor.isAfterLast()) {
    	    String jsonString = cursor.getString(0);
    	    CassinoMatch matchStats;
    		try {
    			matchStats = CassinoMatch.deserialize(jsonString);
    		} catch (JSONException e) {
    			Logg.e("cassino", "MatchesDataSource getMatch error: " + e.getMessage());
    			// Closed here because the early return skips the close after the try block.
    			cursor.close();
    			return null;
    		}
    		cursor.close();
    	    
    	    return matchStats;
    	}
    	
    	cursor.close();
    	return null;
    }
    
    /**
     * The subquery picks the largest remaining _id, so this returns the newest match's text, or
     * null on an empty table because max(_id) is NULL and matches nothing.
     */
    public String getLastMatchStats() {
    	ArrayList<String> matchList = new ArrayList<String>();
    	
    	String selection = StatsSQLiteHelper.COLUMN_ID + " = " +
    			"(select max(_id) from " + StatsSQLiteHelper.TABLE_MATCHES +")"; 
    	Cursor cursor = db.query(StatsSQLiteHelper.TABLE_MATCHES,
			matchColumn, selection, null, null, null, null);

    	cursor.moveToFirst();
    	if (!cursor.isAfterLast()) {
    		String matchStats = cursor.getString(0);
    		cursor.close();
    		
    		return matchStats;
    	}
    	
    	cursor.close();
    	return null;
    }

}
