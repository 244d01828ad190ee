/*
 * Keeps the local username record (server id, username, message number and reclaim hint) in the
 * username table, keyed by server id. getUsernameData returns the first row. updateUsernameData
 * finds its target through getUsernameData, so it assumes a row already exists. open() must be
 * called before any of these methods and close() afterward.
 */
package com.ixnetro.cassino.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.model.UsernameData;

public class UsernameDataSource {
    
    // Database fields
    private SQLiteDatabase db;
    
    private StatsSQLiteHelper dbHelper;
    
    /**
     * Index order used by getUsernameData: 0 server id, 1 username, 2 message number, 3 hint.
     */
    private String[] columns = {StatsSQLiteHelper.COLUMN_SERVER_ID, 
    							StatsSQLiteHelper.COLUMN_USER_NAME,
    							StatsSQLiteHelper.COLUMN_MESSAGE_NUM,
    							StatsSQLiteHelper.COLUMN_HINT };

    public UsernameDataSource(Context context) {
        dbHelper = new StatsSQLiteHelper(context);
    }

    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
    
    /**
     * message_num is not set, so it stays NULL; server_id is the primary key, so inserting an id
     * already present fails rather than replacing the row.
     */
    public void insertUsernameData(UsernameData userData) {
    	Logg.i("cassino", "insertUsername: " + userData.username + " " +
    			userData.serverId + " " +
    			userData.reclaimHint);
    	
    	ContentValues values = new ContentValues();
        values.put(StatsSQLiteHelper.COLUMN_SERVER_ID, userData.serverId );
        values.put(StatsSQLiteHelper.COLUMN_USER_NAME, userData.username );
        values.put(StatsSQLiteHelper.COLUMN_HINT, userData.reclaimHint );
        db.insert(StatsSQLiteHelper.TABLE_USERNAME, null, values);
    }
    
    /**
     * Matches the row by server id; an id with no row changes nothing.
     */
    public void changeUsername(long id, String newUsername) {
    	ContentValues args = new ContentValues();
        args.put(StatsSQLiteHelper.COLUMN_USER_NAME, newUsername);
        
        db.update(StatsSQLiteHelper.TABLE_USERNAME, args, StatsSQLiteHelper.COLUMN_SERVER_ID + "=" + id, null);
    }
    
    /**
     * Deletes the row with this server id; an id with no row deletes nothing.
     */
    public void deleteUsernameData(long id) {
    	Logg.i("cassino", "deleteUsername: " + id);
    	
    	db.delete(StatsSQLiteHelper.TABLE_USERNAME, 
    			StatsSQLiteHelper.COLUMN_SERVER_ID + "=" + id, null);
    }
    
    /**
     * Returns the fields of the first row the query yields, or null when the table is empty.
     */
    public UsernameData getUsernameData() {
    	Cursor cursor = db.query(StatsSQLiteHelper.TABLE_USERNAME,
    			columns, null, null, null, null, null);
    	
    	cursor.moveToFirst();
    	if (cursor.isAfterLast()) {
    		cursor.close();
    		return null;
    	}
    	
    	UsernameData userData = new UsernameData();
    	userData.serverId = cursor.getLong(0);
    	userData.username = cursor.getString(1);
    	userData.messageNum = cursor.getLong(2);
    	userData.reclaimHint = cursor.getString(3);
    	
    	cursor.close();
    	return userData;
    }
    
    /**
     * Looks up the current row first so that the server id itself can change; for example, with id
     * 5 stored and userData.serverId 9, the update where server_id=5 sets it to 9. messageNum is
     * not written. Requires a stored row, since getUsernameData returns null on an empty table.
     */
    public void updateUsernameData(UsernameData userData) {
    	UsernameData currentUserData = getUsernameData();
    	
    	ContentValues values = new ContentValues();
        values.put(StatsSQLiteHelper.COLUMN_SERVER_ID, userData.serverId );
        values.put(StatsSQLiteHelper.COLUMN_USER_NAME, userData.username );
        values.put(StatsSQLiteHelper.COLUMN_HINT, userData.reclaimHint );
        db.update(StatsSQLiteHelper.TABLE_USERNAME, values, StatsSQLiteHelper.COLUMN_SERVER_ID + "=" + 
        		currentUserData.serverId, null);
    }
    
    /**
     * Replaces only the hint for the row with this server id; other columns are untouched.
     */
    public void changeReclaimHint(long id, String newReclaimHint) {
    	ContentValues args = new ContentValues();
        args.put(StatsSQLiteHelper.COLUMN_HINT, newReclaimHint);
        
        db.update(StatsSQLiteHelper.TABLE_USERNAME, args, StatsSQLiteHelper.COLUMN_SERVER_ID + "=" + id, null);
    }




}
