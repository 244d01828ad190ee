/*
 * Records privacy acceptance as an integer count in the privacy acceptance table. accept() inserts
 * a first row when given id 0 and otherwise overwrites the stored count; getAccepted reads the
 * count from the first row returned. open() must be called before any of the other methods.
 */
package com.ixnetro.cassino.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixnetro.cassino.Logg;

public class PrivacyAcceptanceDataSource {
	private SQLiteDatabase db;
    private StatsSQLiteHelper dbHelper;

    private String[] columns = { StatsSQLiteHelper.COLUMN_ID, 
    		StatsSQLiteHelper.ACCEPTED };

    public PrivacyAcceptanceDataSource(Context context) {
        this.dbHelper = new StatsSQLiteHelper(context);
    }

    public void open() throws SQLException {
        this.db = this.dbHelper.getWritableDatabase();
    }

    public void close() {
        this.dbHelper.close();
    }
    
    /**
     * Id 0 stands for no row yet, so a row with accepted=1 is inserted and ct is ignored; any
     * other id rewrites every row to ct. Two calls with id 0 insert two rows.
     */
    public void accept(int id, int ct) {
    	Logg.i("cassino", "PrivacyAcceptance::accept:" + id);
    	if ( id == 0 ) {
    		ContentValues values = new ContentValues();
            values.put(StatsSQLiteHelper.ACCEPTED, 1 );
            db.insert(StatsSQLiteHelper.TABLE_PRIVACY_ACCEPTANCE, null, values);
    	}
    	else {
    		setAccepted(ct);
    	}
    }
    
    /**
     * Returns the accepted value from the first row the query yields, or 0 when the table is
     * empty; both outcomes are logged at error level.
     */
    public int getAccepted() {
    	int acceptCt = 0;
    	
        Cursor cursor = db.query(StatsSQLiteHelper.TABLE_PRIVACY_ACCEPTANCE,
            columns, null, null, null, null, null);
    			
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
    		Logg.e("cassino", "PrivacyAcceptance::isAccepted: false");
        	cursor.close();
        	return 0;
        }

        acceptCt = cursor.getInt(1);
        cursor.close();
		Logg.e("cassino", "PrivacyAcceptance::isAccepted: true");
        return acceptCt;
    }
    
    /**
     * The update has no WHERE clause, so it sets accepted on every row, and on an empty table it
     * changes nothing.
     */
    public void setAccepted(int ct) {
    	String statement = "update " + StatsSQLiteHelper.TABLE_PRIVACY_ACCEPTANCE + " set " +
                StatsSQLiteHelper.ACCEPTED + "=" + ct; 
    	db.execSQL(statement);
    }
}
