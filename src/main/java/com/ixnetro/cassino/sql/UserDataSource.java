/*
 * Maps the account string given at construction to a row in the user table, creating that row the
 * first time getUser finds none. It reads the row's id, tutorial counter and flag_0, and updates
 * the tutorial counter. Most methods need open() called first; getAllUsers opens and closes on its
 * own, which leaves the instance closed afterward.
 */
package com.ixnetro.cassino.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixnetro.cassino.Logg;

public class UserDataSource {
    
    // Database fields
    private SQLiteDatabase db;
    private StatsSQLiteHelper dbHelper;
    /**
     * Account every per-user query filters on; it is fixed for the life of the instance.
     */
    private String acct;
    
    /**
     * Index positions matter: getUser reads 0 as id, 1 as tutorial_ct and 3 as flag_0, and
     * getAllUsers reads 2 as account.
     */
    private String[] columns = { StatsSQLiteHelper.COLUMN_ID, 
    		StatsSQLiteHelper.COLUMN_TUTORIAL_CT, 
    		StatsSQLiteHelper.COLUMN_ACCOUNT, 
    		StatsSQLiteHelper.COLUMN_FLAG_0 };

    public UserDataSource(Context context, String account) {
        dbHelper = new StatsSQLiteHelper(context);
        acct = account;
    }

    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
    
    /**
     * Returns Object[3] holding an Integer id, an Integer tutorial count and a Boolean flag; when
     * the account has no row, one is inserted, and the result has the new id, count 0 and false.
     */
    public Object [] getUser() {
        int tutorialCt = 0;
        boolean flagged = false;
        Object [] userInfo;
        String selection = StatsSQLiteHelper.COLUMN_ACCOUNT + " = ?";
        Cursor cursor = db.query(StatsSQLiteHelper.TABLE_USER, columns, selection,
        				new String[] { String.valueOf(acct) }, null, null, null);
        cursor.moveToFirst();
        int id = 0;
        if (cursor.isAfterLast()) {
        	// Takes insertUser's row id, which is -1 if the insert fails.
        	id = insertUser();
        }
        else {
        	id = cursor.getInt(0);
            tutorialCt = cursor.getInt(1);
            // Only a flag_0 value of exactly 1 counts as flagged.
            if ( cursor.getInt(3) == 1 ) {
                flagged = true;
            }
        }
        userInfo = new Object [3];
        userInfo[0] = id; // Id
        userInfo[1] = tutorialCt; // Count numTimes tutorial showing
        userInfo[2] = flagged; // Whether flag_0 is set
        
        cursor.close();
        return userInfo;
    }
    
    /* Get the accounts of all users in the database
     */
    public String [] getAllUsers() {
    	// Opens its own connection and closes it at the end, so open() must be called again before
    	// other methods are used on this instance.
    	open();
    	Cursor cursor = db.query(StatsSQLiteHelper.TABLE_USER, columns, null,
			null, null, null, null);
    	int rowCt = cursor.getCount();
    	Logg.i("cassino", "UserDS ct: " + rowCt);
    	String [] list;
    	if ( rowCt == 0 ) {
    		list = new String[0];
    	}
    	else {
    		list = new String[rowCt];
    		// Row 0 is positioned with moveToFirst and later rows with moveToNext, which fills
    		// list[i] from the account column in query order.
    		for (int i=0; i<rowCt; i++) {
    			if ( i == 0 ) {
    				cursor.moveToFirst();
    			}
    			else {
    				cursor.moveToNext();
    			}
    			list[i]= cursor.getString(2);
    			Logg.i("cassino", "UserDS[" + i + "]: " + cursor.getInt(0) 
    					+ "," + cursor.getInt(1) + "," + list[i]);
    		}
    	}
    	cursor.close();
    	close();
    	
    	return list;
    }
    
    /**
     * tutorialCt is concatenated into the SQL as an int, while the account is bound as a parameter.
     */
    public void setTutorialCt(int tutorialCt) {
    	// Affects only this instance's account row; if that account has no row, nothing changes.
    	String statement = "update " + StatsSQLiteHelper.TABLE_USER + " set " +
                StatsSQLiteHelper.COLUMN_TUTORIAL_CT + "=" + tutorialCt + 
                " where " + StatsSQLiteHelper.COLUMN_ACCOUNT + "=?";
    	db.execSQL(statement, new Object[] { String.valueOf(acct) });
    }

    /**
     * Sets only the account; since account is unique, inserting an account that already exists
     * fails and returns -1.
     */
    public int insertUser() {
    	ContentValues values = new ContentValues();
        values.put(StatsSQLiteHelper.COLUMN_ACCOUNT, acct  );
        return (int)db.insert(StatsSQLiteHelper.TABLE_USER, null, values);
    }
    
    public String getAccount() {
    	// This local variable shadows the field, and the method does not use the instance's
    	// account.
    	String acct = "";
        // An empty selection applies no WHERE clause, so this returns the account of the first row
        // returned, or null when the table is empty.
        Cursor cursor = db.query(StatsSQLiteHelper.TABLE_USER,
            new String [] { StatsSQLiteHelper.COLUMN_ACCOUNT }, "", null, null, null, null);
     
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
        	cursor.close();
        	return null;
        }
        else {
        	acct = cursor.getString(0);
        	cursor.close();
        	return acct;
        }
    }
}
