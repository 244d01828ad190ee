/*
 * Keeps a purchase amount for each product in the in-app purchase table, keyed by product id. It
 * also offers two static helpers that use this table to record or check ownership of the
 * remove-ads product. Instance methods need open() first and close() afterward, while the static
 * helpers open and close their own instance. setInAppNoAds either inserts the remove-ads row or
 * raises it to amount 1, or else deletes it and clears AdMob.inAppNoAds; getInAppNoAds reports
 * true whenever a row for that SKU exists, whatever its amount.
 */
package com.ixnetro.cassino.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixnetro.cassino.CassinoApplication;
import com.ixnetro.cassino.Configure;
import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.admob.AdMob;

public class InAppDataSource {
    
    // Database fields
    private SQLiteDatabase db;
    
    private StatsSQLiteHelper dbHelper;
    
    /**
     * Column order matters: getProduct and getAmount read index 0 as the product id and index 1 as
     * the amount.
     */
    private String[] columns = {StatsSQLiteHelper.COLUMN_PURCHASE_PRODUCT_ID, 
    							StatsSQLiteHelper.COLUMN_PURCHASE_AMOUNT};

    public InAppDataSource(Context context) {
        dbHelper = new StatsSQLiteHelper(context);
    }

    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /*
     *  Assumes productId not already in database
     */
    public void insertProduct(String productId, int amount) {
    	// Null or empty ids are rejected before the database is touched; product_id is the table's
    	// non-null primary key, so inserting an id already present fails rather than updating the
    	// row.
    	if ( productId == null || productId.length() == 0 ) {
    		Logg.e("cassino", "InAppDataSource:insertProduct:productId is null or empty: " + productId );
    		return;
    	}
    	Logg.i("cassino", "InAppDataSource::insertProduct: productId: " +
    			productId + ": " + amount);
    	
    	ContentValues values = new ContentValues();
        values.put(StatsSQLiteHelper.COLUMN_PURCHASE_PRODUCT_ID, productId );
        values.put(StatsSQLiteHelper.COLUMN_PURCHASE_AMOUNT, amount );
        db.insert(StatsSQLiteHelper.TABLE_IN_APP_PURCHASE, null, values);
    }
    
    /*
     * Return: String[]:
     * 		0: productId
     * 		1: amount
     */
    public String [] getProduct(String productId) {
    	if ( productId == null || productId.length() == 0 ) {
    		Logg.e("cassino", "InAppDataSource::getProductId:productId is null or empty: " + productId );
    		return null;
    	}

    	// The product id is bound as a query argument rather than concatenated into the selection.
    	String selection = StatsSQLiteHelper.COLUMN_PURCHASE_PRODUCT_ID + "=?";
    	Cursor cursor = db.query(StatsSQLiteHelper.TABLE_IN_APP_PURCHASE, 
    			columns, selection, new String[] { productId }, null, null, null);
    	cursor.moveToFirst();
    	if ( cursor.isAfterLast() ) {
    		cursor.close();
    		return null;
    	}
    	
    	// Result layout: [0] is the product id and [1] is the amount as decimal text, for example
    	// {sku, "1"}.
    	String [] product = new String [2];
    	product[0] = cursor.getString(0);
    	product[1] = String.valueOf(cursor.getInt(1));
    	
    	cursor.close();
    	return product;
    	
    }
    
    /**
     * With true, a missing row is inserted with amount 1, a row whose amount is "0" is updated to
     * 1, and any other amount is left unchanged. With false, the row is deleted and
     * AdMob.inAppNoAds is cleared; the true branch does not set that flag.
     */
    public static void setInAppNoAds(boolean setNoAds) {
    	Configure config = Configure.getInstance();
    	
    	// Uses the application instance as the Context, so this static method needs no
    	// caller-supplied Context.
    	InAppDataSource inAppDS = new InAppDataSource(CassinoApplication.getInstance());
		inAppDS.open();
		if ( setNoAds ) {
			String [] pi = inAppDS.getProduct(config.removeAdsSKU);
			if ( pi == null ) {
				inAppDS.insertProduct(config.removeAdsSKU, 1);
			}
			else if ( pi[1].equals("0") ) {
				inAppDS.changeAmount(config.removeAdsSKU, 1);
			}
		}
		else {
			inAppDS.deleteProduct(config.removeAdsSKU);
			AdMob.inAppNoAds = false;
		}
		inAppDS.close();
    }
    
    /**
     * Returns true whenever a row for the remove-ads SKU exists, even one with amount 0; when
     * Configure.getInstance() returns null, it returns false before querying.
     */
    public static boolean getInAppNoAds() {
		InAppDataSource inAppDS = new InAppDataSource(CassinoApplication.getInstance());
		inAppDS.open();
		Configure config = Configure.getInstance();
		if ( config == null ) {
			return false;
		}
		String [] pi = inAppDS.getProduct(config.removeAdsSKU);
		inAppDS.close();
		if ( pi == null ) {
			return false;
		}
		
		return true;
    }
    
    /**
     * Overwrites the stored amount rather than adding to it; a productId with no row updates
     * nothing.
     */
    public void changeAmount(String productId, int amount) {
    	Logg.i("cassino", "InAppDataSource::changeAmount: " +
    			productId + ":" + amount);
    	
    	ContentValues args = new ContentValues();
    	args.put(StatsSQLiteHelper.COLUMN_PURCHASE_AMOUNT, amount );
    	String selection = StatsSQLiteHelper.COLUMN_PURCHASE_PRODUCT_ID + "=?";
    	
    	db.update(StatsSQLiteHelper.TABLE_IN_APP_PURCHASE, args, selection,
    			new String[] { String.valueOf(productId) });
    }
    
    /**
     * Removes the product's row; an id with no row deletes nothing.
     */
    public void deleteProduct(String productId) {
    	Logg.i("cassino", "InAppDataSource::delete product: " + productId); 
    	
    	db.delete(StatsSQLiteHelper.TABLE_IN_APP_PURCHASE, 
    		StatsSQLiteHelper.COLUMN_PURCHASE_PRODUCT_ID + "=?", new String[] { String.valueOf(productId) });
    }
    
    /**
     * Returns the amount column, index 1 of columns, or 0 when no row exists, so a missing product
     * and a zero-amount product give the same result.
     */
    public int getAmount(String productId) {
    	String selection = StatsSQLiteHelper.COLUMN_PURCHASE_PRODUCT_ID + "=?";
    	Cursor cursor = db.query(StatsSQLiteHelper.TABLE_IN_APP_PURCHASE, 
    			columns, selection, new String[] { String.valueOf(productId) }, null, null, null);
    	cursor.moveToFirst();
    	if ( cursor.isAfterLast() ) {
    		cursor.close();
    		return 0;
    	}
    	
    	int amount = cursor.getInt(1);
    	cursor.close();
    	return amount;
    	
    }
    

}
