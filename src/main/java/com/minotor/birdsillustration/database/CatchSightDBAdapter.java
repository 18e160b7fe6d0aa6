/*
 * Stores and reads sighting records in catchSightTable through the mDb handle inherited from
 * AbstractDbAdapter, so open() must be called on an instance before any method here. Insert and
 * update write every column at once. The read methods return cursors over calendar periods that
 * SQLite computes from the device's local time, newest first. A period is built by comparing the
 * stored dateTime text with datetime() bounds, so a row lands in the right period only when its
 * dateTime uses the same 'YYYY-MM-DD HH:MM:SS' form. Returned cursors belong to the caller, who
 * must close them.
 */
package com.minotor.birdsillustration.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

public class CatchSightDBAdapter extends AbstractDbAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_ITEMID = "itemId";
    public static final String KEY_DATETIME = "dateTime";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";    
    public static final String KEY_ALTITUDE = "altitude";  
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_IMAGE = "image";
    
    private static final String DATABASE_TABLE = "catchSightTable";   
    
    public CatchSightDBAdapter(Context ctx) {
        super(ctx);
    } 
    
	// INSERT//
	
    public long insertCatchSight(long itemId, String dateTime, double latitude, double longitude, double altitude, String description, String image) {
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ITEMID, itemId);        
        initialValues.put(KEY_DATETIME, dateTime);  
        initialValues.put(KEY_LATITUDE, latitude);
        initialValues.put(KEY_LONGITUDE, longitude);   
        initialValues.put(KEY_ALTITUDE, altitude); 
        initialValues.put(KEY_DESCRIPTION, description); 
        initialValues.put(KEY_IMAGE, image);
        
        // Returns the new row's _id, or -1 when SQLite rejects the insert, for example when
        // dateTime is null, since that column is NOT NULL.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }    
	
	// DELETE //
	
    public boolean deleteCatchSight(long rowId) {

        // Returns true only if a row with that _id existed and was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }      

    public void deleteAllCatchSight() {

    	// A null WHERE clause removes every sighting; the caughtSight flags in itemsTable are not
    	// touched.
    	mDb.delete(DATABASE_TABLE, null, null);
    }      
    
    public Cursor getAllCatchSight(){
    	
    	// The column is declared dateTime but queried as datetime; SQLite matches column names
    	// regardless of case.
    	Cursor cursor =	mDb.rawQuery("SELECT catchSightTable.* FROM catchSightTable ORDER BY catchSightTable.datetime DESC", null);
    	
    	return cursor;
    }
    
    
     /**
      * Worked example: on a Wednesday, '-6 days' lands on the previous Thursday, and 'weekday 0'
      * moves forward to the next Sunday, which is the Sunday three days back. On a Sunday,
      * 'weekday 0' stays on today. There is no upper bound, so any later dateTime is also
      * returned.
      */
     public Cursor getCatchSightThisWeek() {

    	 // Weeks start at 00:00 on Sunday: '-6 days', 'weekday 0' gives this week's Sunday, today
    	 // included.
    	 Cursor cursor =
    			 mDb.rawQuery("SELECT catchSightTable.* FROM catchSightTable WHERE "
    	    	    	+ "catchSightTable.datetime >= datetime('now', 'localtime', 'start of day', '-6 days', 'weekday 0')"
    	    	    	+ " ORDER BY "
    	    	    	+ "catchSightTable.datetime DESC", null
    	    	    );
    	return cursor;
    }
     
     /**
      * The lower bound is this week's Sunday minus 7 days, and the upper bound excludes the
      * current week. On a Wednesday, for example, the range runs from the Sunday ten days back up
      * to, but not including, the Sunday three days back.
      */
     public Cursor getCatchSightLastWeek() {

    	 Cursor cursor =
    			 mDb.rawQuery("SELECT catchSightTable.* FROM catchSightTable WHERE "
    	    	    	+ "catchSightTable.datetime >= datetime('now', 'localtime', 'start of day', '-6 days', 'weekday 0', '-7 days') "
    	    	    	+ " AND "
    	    	    	+ "catchSightTable.datetime < datetime('now',  'localtime', 'start of day', '-6 days', 'weekday 0')"
    	    	    	+ " ORDER BY "
    	    	    	+ "catchSightTable.datetime DESC", null
    	    	    );
    	return cursor;
    } 
     
     
    /**
     * Half-open range from the 1st of this month to the 1st of next month, so a row at exactly
     * 00:00 on the 1st of next month is left out.
     */
    public Cursor getCatchSightThisMonth() {

   	 	Cursor cursor =
   			mDb.rawQuery("SELECT catchSightTable.* FROM catchSightTable WHERE "
	    	    	+ "catchSightTable.datetime >= datetime('now', 'localtime', 'start of month') "
	    	    	+ " AND "
	    	    	+ "catchSightTable.datetime < datetime('now',  'localtime', 'start of month', '+1 month')"
	    	    	+ " ORDER BY "
	    	    	+ "catchSightTable.datetime DESC", null
	    	    );
   	 	return cursor;
   	}
    
    /**
     * Both bounds are first-of-month dates, so '-1 month' always lands on a valid day. The range
     * ends just before the 1st of this month.
     */
    public Cursor getCatchSightLastMonth() {
 	   
	   	 Cursor cursor =
			mDb.rawQuery("SELECT catchSightTable.* FROM catchSightTable WHERE "
		    	    	+ "catchSightTable.datetime >= datetime('now', 'localtime', 'start of month', '-1 month') "
		    	    	+ " AND "
		    	    	+ "catchSightTable.datetime < datetime('now',  'localtime', 'start of month')"
		    	    	+ " ORDER BY "
		    	    	+ "catchSightTable.datetime DESC", null
		    	    );
	   	 return cursor;    
   } 
   

    /**
     * '-2 months' from the start of this month, plus the current month, spans three calendar
     * months; in May, for example, it starts at 1 March. There is no upper bound.
     */
    public Cursor getCatchSightLast3Month() {
  	   
 	 	Cursor cursor =
			mDb.rawQuery("SELECT catchSightTable.* FROM catchSightTable WHERE "
		    	    	+ "catchSightTable.datetime >= datetime('now', 'localtime', 'start of month', '-2 months')"
		    	    	+ " ORDER BY "
		    	    	+ "catchSightTable.datetime DESC", null
		    	    );
 	 	return cursor;    
    } 
    
    /**
     * Same pattern with '-5 months': in May it starts at 1 December of the previous year, covering
     * six calendar months including this one.
     */
    public Cursor getCatchSightLast6Month() {
   	   
  	 	Cursor cursor =
 			mDb.rawQuery("SELECT catchSightTable.* FROM catchSightTable WHERE "
 		    	    	+ "catchSightTable.datetime >= datetime('now', 'localtime', 'start of month', '-5 months')"
 		    	    	+ " ORDER BY "
 		    	    	+ "catchSightTable.datetime DESC", null
 		    	    );
  	 	return cursor;    
     }     
    
    /**
     * Lower bound 1 January of this year inclusive, upper bound 1 January of next year exclusive.
     */
    public Cursor getCatchSightThisYear() {

    	Cursor cursor =
    			 mDb.rawQuery("SELECT catchSightTable.* FROM catchSightTable WHERE "
    	    	    	+ "catchSightTable.datetime >= datetime('now', 'localtime', 'start of year') "
    	        	    + " AND "
    	    	    	+ "catchSightTable.datetime < datetime('now',  'localtime', 'start of year', '+1 year')"  
    	                + " ORDER BY "
    	    	    	+ "catchSightTable.datetime DESC", null
    	    	    );
    	return cursor;
    }

    public Cursor getCatchSightLastYear() {

    	Cursor cursor =
    			 mDb.rawQuery("SELECT catchSightTable.* FROM catchSightTable WHERE "
    	    	    	+ "catchSightTable.datetime >= datetime('now', 'localtime', 'start of year', '-1 year' ) "
    	        	    + " AND "
    	    	    	+ "catchSightTable.datetime < datetime('now',  'localtime', 'start of year')"  
    	                + " ORDER BY "
    	    	    	+ "catchSightTable.datetime DESC", null
    	    	    );
    	return cursor;
    }   
    
    /**
     * Each upper bound here equals the lower bound of the next-later period. So this method,
     * getCatchSightEarlier, getCatchSightLastYear and getCatchSightThisYear place every row dated
     * up to the end of this year in exactly one of the four periods.
     */
    public Cursor getCatchSightYearBeforeLastYear() {

    	Cursor cursor =
    			 mDb.rawQuery("SELECT catchSightTable.* FROM catchSightTable WHERE "
    	    	    	+ "catchSightTable.datetime >= datetime('now', 'localtime', 'start of year', '-2 year' ) "
    	        	    + " AND "
    	    	    	+ "catchSightTable.datetime < datetime('now',  'localtime', 'start of year' , '-1 year' )"  
    	                + " ORDER BY "
    	    	    	+ "catchSightTable.datetime DESC", null
    	    	    );
    	return cursor;
    }  
    
    
    public Cursor getCatchSightEarlier() {

    	// Everything before the year before last, i.e. before 1 January two years back.
    	Cursor cursor =
    			 mDb.rawQuery("SELECT catchSightTable.* FROM catchSightTable WHERE "
    	    	    	+ "catchSightTable.datetime < datetime('now', 'localtime', 'start of year', '-2 year')  "
    	                + " ORDER BY "
    	    	    	+ "catchSightTable.datetime DESC", null
    	    	    );
    	return cursor;
    }     
    
    /**
     * Counts rows by loading all of them into a cursor and reading getCount(), which gives 0 for
     * an empty table. The finally block closes the cursor whether or not getCount() throws.
     */
    public Integer getCatchSightCount(){
    	
    	Cursor cursor = null;
    	Integer num = 0;
    	
    	 try{
    	        cursor = mDb.rawQuery("SELECT catchSightTable.* FROM catchSightTable ", null);
    	        
        	if (cursor != null)         	
        	{  
        		num=cursor.getCount(); 
        	}
    	  }

    	  finally{
    	        if (cursor != null){
    	        	cursor.close();
    	        }
    	  }

    	return num;
    	
    }
    
    /**
     * distinct is true, but it cannot drop rows because _id is unique. The cursor is moved to its
     * first row before returning. With no matching _id it is empty, and moveToFirst() leaves it
     * unpositioned, so callers should check getCount() before reading.
     */
    public Cursor getCatchSight(long rowId) throws SQLException {

        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_ITEMID, KEY_DATETIME, KEY_LATITUDE, KEY_LONGITUDE,
            		KEY_ALTITUDE, KEY_DESCRIPTION, KEY_IMAGE}, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    // UPDATE //
 
    public boolean updateCatchSight(long rowId, long itemId, String dateTime, double latitude, double longitude, double altitude, String description, String image) {

        ContentValues args = new ContentValues();
        args.put(KEY_ITEMID, itemId);
        args.put(KEY_DATETIME, dateTime);
        args.put(KEY_LATITUDE, latitude);
        args.put(KEY_LONGITUDE, longitude);
        args.put(KEY_ALTITUDE, altitude);
        args.put(KEY_DESCRIPTION, description);
        args.put(KEY_IMAGE, image);
        
        // Overwrites every column of the row, so callers must pass the current values of fields
        // they do not mean to change. Returns true only if a row with that _id existed.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
}
