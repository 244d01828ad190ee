/*
 * Defines the schema of the app's single local SQLite database and the table and column names that
 * every data source class uses. Each data source builds its own helper with the same name and
 * version. The framework therefore runs onCreate for a new database, onUpgrade when the stored
 * version is below 17, and onDowngrade when it is above. onCreate builds the full current schema,
 * while onUpgrade applies version-gated steps to an existing database.
 */
package com.ixnetro.cassino.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixnetro.cassino.Logg;

public class StatsSQLiteHelper extends SQLiteOpenHelper {
    
    // Database information:
    public static final String DATABASE_NAME = "cassino";
    /**
     * Changing this makes existing installs run onUpgrade (or onDowngrade) with the old and new
     * numbers; any schema step added to onUpgrade also has to appear in onCreate for new installs.
     */
    public static final int DATABASE_VERSION = 17;

    // Table name
    public static final String TABLE_GAMES = "gamestats";
    public static final String TABLE_MATCHES = "matchstats";
    public static final String TABLE_USER = "user";
    public static final String TABLE_PRIVACY_ACCEPTANCE = "privacy_acceptance";
    public static final String TABLE_USERNAME = "username";
    public static final String TABLE_IN_APP_PURCHASE = "in_app_purchase";
        
    // Table columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GAME = "game";
    public static final String COLUMN_MATCH = "match";
    public static final String COLUMN_TUTORIAL_CT = "tutorial_ct"; // Counter for number of showings of tutorials
    public static final String COLUMN_ACCOUNT = "account";
    public static final String ACCEPTED = "accepted";
    
    public static final String COLUMN_SERVER_ID = "server_id"; // Username's server ID
    public static final String COLUMN_USER_NAME = "user_name"; // Username
    public static final String COLUMN_MESSAGE_NUM = "message_num"; // Message number
    public static final String COLUMN_HINT = "hint"; // Reclaim hint
    
    public static final String COLUMN_PURCHASE_PRODUCT_ID = "product_id"; // In-app purchase product id
    public static final String COLUMN_PURCHASE_AMOUNT = "amount"; // In-app amount of products purchased
    
    public static final String COLUMN_FLAG_0 = "flag_0";
    public static final String COLUMN_FLAG_1 = "flag_1";
    public static final String COLUMN_FLAG_2 = "flag_2";
    public static final String COLUMN_FLAG_3 = "flag_3";

    // Database creation statements:
    private static final String DATABASE_CREATE_USER = 
        "create table " + TABLE_USER + 
            " (" + COLUMN_ID + " integer primary key autoincrement, " +
                   COLUMN_ACCOUNT + " text not null unique, " + 
                   COLUMN_TUTORIAL_CT + " integer(4)" + 
                   ");";
    
    /**
     * GamesDataSource inserts only the game column, so user_id stays NULL for rows written there.
     */
    private static final String DATABASE_CREATE_GAMESTATS = 
                "create table " + TABLE_GAMES + 
                    " (" + COLUMN_ID + " integer primary key autoincrement, " +
                           "user_id integer(4), " + 
                           COLUMN_GAME + " text not null" + 
                           ");";

    /**
     * Same layout as the games table; MatchesDataSource writes only the match column.
     */
    private static final String DATABASE_CREATE_MATCHSTATS = 
                "create table " + TABLE_MATCHES + 
                    " (" + COLUMN_ID + " integer primary key autoincrement, " +
                           "user_id integer(4), " + 
                           COLUMN_MATCH + " text not null" + 
                           ");";

    /**
     * Each adds one of flag_0 to flag_3. Each ALTER throws if its column already exists.
     */
    private static final String DATABASE_ALTER_USER_FLAG_0 = 
    	"alter table " + TABLE_USER + " add " + COLUMN_FLAG_0 +
    	" integer(4) default 0";

    private static final String DATABASE_ALTER_USER_FLAG_1 = 
        	"alter table " + TABLE_USER + " add " + COLUMN_FLAG_1 +
        	" integer(4) default 0";
    
    private static final String DATABASE_ALTER_USER_FLAG_2 = 
        	"alter table " + TABLE_USER + " add " + COLUMN_FLAG_2 +
        	" integer(4) default 0";
    
    private static final String DATABASE_ALTER_USER_FLAG_3 = 
        	"alter table " + TABLE_USER + " add " + COLUMN_FLAG_3 +
        	" integer(4) default 0";
    
    /**
     * One integer column holding the acceptance count read and written by
     * PrivacyAcceptanceDataSource.
     */
    private static final String DATABASE_CREATE_PRIVACY_TABLE =
            "create table " + TABLE_PRIVACY_ACCEPTANCE +
                " (" + COLUMN_ID + " integer primary key autoincrement, " +
            		   ACCEPTED + " integer(2)" +
                       ");";
    /**
     * IF NOT EXISTS lets onUpgrade run this on every upgrade without disturbing an existing table;
     * server_id is the primary key.
     */
    private static final String DATABASE_CREATE_USERNAME_TABLE_IF =
        "create table IF NOT EXISTS " + TABLE_USERNAME + 
            " (" + COLUMN_SERVER_ID + " integer(11) primary key, " + 
                   COLUMN_USER_NAME + " text, " + 
                   COLUMN_MESSAGE_NUM + " integer(11), " + 
                   COLUMN_HINT + " text" + 
                   ")";
    
    /**
     * product_id is the primary key, so the table holds at most one row for each product.
     */
    private static final String DATABASE_CREATE_PURCHASE_TABLE_IF = 
    	"create table IF NOT EXISTS " + TABLE_IN_APP_PURCHASE +
    		" (" + COLUMN_PURCHASE_PRODUCT_ID + " text not null primary key, " +
    			   COLUMN_PURCHASE_AMOUNT + " integer(11)" +
    			   ")";
    


    /**
     * Every instance opens the same named database at version 17; the open or create callbacks run
     * when getWritableDatabase is first called.
     */
    public StatsSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once on a new database; the four flag columns are added by ALTER after the user table
     * exists, so these statements must stay after DATABASE_CREATE_USER.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_USER);
        database.execSQL(DATABASE_CREATE_GAMESTATS);
        database.execSQL(DATABASE_CREATE_MATCHSTATS);
        database.execSQL(DATABASE_ALTER_USER_FLAG_0);
        database.execSQL(DATABASE_ALTER_USER_FLAG_1);
        database.execSQL(DATABASE_ALTER_USER_FLAG_2);
        database.execSQL(DATABASE_ALTER_USER_FLAG_3);
        database.execSQL(DATABASE_CREATE_PRIVACY_TABLE);
        // Same statement as DATABASE_CREATE_USERNAME_TABLE_IF, written inline.
        database.execSQL("create table IF NOT EXISTS " + TABLE_USERNAME + 
            " (" + COLUMN_SERVER_ID + " integer(11) primary key, " + 
                   COLUMN_USER_NAME + " text, " + 
                   COLUMN_MESSAGE_NUM + " integer(11), " + 
                   COLUMN_HINT + " text" + 
                   ")");
        database.execSQL(DATABASE_CREATE_PURCHASE_TABLE_IF);
    }

    /**
     * Example trace from version 12 to 17: the flag ALTERs run and throw if the columns already
     * exist (caught); the privacy table is dropped and recreated because 12 <= 12; the tutorial
     * step is skipped; then the username and purchase tables are created if missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// When upgrading to exactly version 8, the listed tables are dropped, the schema is
    	// rebuilt through onCreate, and the remaining steps are skipped.
    	if ( newVersion == 8 ) {
    		// Drop the old tables and recreate them
    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
    		db.execSQL("DROP TABLE IF EXISTS deck");
    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAMES);
    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MATCHES);
    		onCreate(db);
    		return;
    	}
    	
    	// All four ALTERs share one try block, so if flag_0 already exists the first throws and
    	// the other three are skipped as well.
    	if ( newVersion > 9 ) {
    		try {
    			db.execSQL(DATABASE_ALTER_USER_FLAG_0);
    			db.execSQL(DATABASE_ALTER_USER_FLAG_1);
    			db.execSQL(DATABASE_ALTER_USER_FLAG_2);
    			db.execSQL(DATABASE_ALTER_USER_FLAG_3);
    		}
    		catch ( Exception e) {
    			Logg.i("cassino", "Only here to catch testing upgrading versions for Robin");
    		}
    	}
    	
    	// Crossing version 12 recreates the privacy table empty, so getAccepted returns 0 until
    	// acceptance is recorded again.
    	if ( newVersion > 12 && oldVersion <= 12 ) {
    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRIVACY_ACCEPTANCE);
            db.execSQL(DATABASE_CREATE_PRIVACY_TABLE);
    	}
    	
    	// Databases older than version 9 gain tutorial_ct, and every existing user row gets 99.
    	if ( oldVersion < 9 ) {
            db.execSQL("alter table " + TABLE_USER + " add " + COLUMN_TUTORIAL_CT + " integer(4) default 0" );
            db.execSQL("update " + TABLE_USER + " set " + COLUMN_TUTORIAL_CT + " = 99" );
    	}
    	// Runs on every upgrade path that reaches it; the IF NOT EXISTS forms leave existing
    	// tables unchanged.
    	try {
    		db.execSQL(DATABASE_CREATE_USERNAME_TABLE_IF);
    		db.execSQL(DATABASE_CREATE_PURCHASE_TABLE_IF);
        }
    	catch (Exception e) {
    		Logg.e("cassino", "StatsSQLiteHelper::onUpgrade: old=" + oldVersion + ", new:" +
    				newVersion + " create table username error");
    	}
    }
    
    /**
     * Only a downgrade from above 13 drops the username table, and all other tables are kept.
     */
    @Override 
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	if ( oldVersion > 13 ) {
    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERNAME);
    	}
    }
}
