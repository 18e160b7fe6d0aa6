/*
 * Shares one SQLite schema and one connection lifecycle among the table adapters that extend this
 * class. A subclass is built with a Context, and open() must run before any query, because it
 * creates the DatabaseHelper and stores the writable database in mDb, which subclasses use
 * directly. close() releases the connection through the helper. DatabaseHelper creates all four
 * tables on a fresh install. On a version bump it applies each schema step whose version range the
 * old and new versions span, so existing rows are kept.
 */
package com.minotor.birdsillustration.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class AbstractDbAdapter {
	
	protected static final String TAG = "MyIllustration";
	/**
	 * Set only by open(); close() dereferences it, so close() must follow a successful open().
	 */
	protected DatabaseHelper mDbHelper;
	/**
	 * Writable handle used directly by every subclass query; it is null until open() runs.
	 */
	protected SQLiteDatabase mDb;
	
	public static final String DATABASE_NAME = "DB4MyIllustration";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * the file is older, so each schema change needs both a create-statement edit and a matching
	 * upgrade step.
	 */
	protected static final int DATABASE_VERSION = 6;
 
	protected final Context mCtx;	
		
    /**
     * Fresh-install schema for the main catalogue. Columns that onUpgrade adds later (isShrub,
     * isVine, isRecognizable, hasCoverPhoto) are listed here too, so a new database matches an
     * upgraded one. Flag columns hold integers that subclasses test with '= 1'.
     */
    protected static final String TABLE_CREATE_ITEMSTABLE =
        "create table itemsTable (_id integer primary key autoincrement, "
        		+ "name text not null,"
        		+ "alias text, "
        		+ "caughtSight integer, "
        		+ "isBird integer, "
        		+ "isButterfly integer, "
        		+ "isInsect integer, "  
        		+ "isWoody integer, "
        		+ "isShrub integer, "        
        		+ "isVine integer, "         
        		+ "isHerb integer, "   
        		+ "isNative integer, "            		
        		+ "isEdible integer, " 
        		+ "isFavorite integer, " 
        		+ "isRecognizable integer, "         		
        		+ "hasCoverPhoto integer,"     		
        		+ "description text, "         		
        		+ "image text, "        		         		
        		+ "orderId long not null default 0, "         		
        		+ "familyId not null default 0);";
    
    /**
     * Rows point to an item by itemId alone; the schema declares no foreign key, so removing an
     * item does not remove its rows here.
     */
    protected static final String TABLE_CREATE_PICTURESTABLE =
        "create table picturesTable (_id integer primary key autoincrement, "
				+ "itemId long not null, "
				+ "description text, "
				+ "image text);";
    
    /**
     * dateTime is text, and the period queries in CatchSightDBAdapter compare it as text with
     * datetime() output. Values must therefore use the same 'YYYY-MM-DD HH:MM:SS' form to sort and
     * filter correctly.
     */
    protected static final String TABLE_CREATE_CATCHSIGHTTABLE =
            "create table catchSightTable (_id integer primary key autoincrement, "
    				+ "itemId long not null, "
    				+ "dateTime string not null, "    
    				+ "latitude double not null, "    
    				+ "longitude double not null, "    
    				+ "altitude double not null,  "     				
    				+ "description text, "
    				+ "image text);";   
    
    /**
     * Raw image bytes are stored as blobs, and several rows may share one itemId.
     */
    private static final String TABLE_CREATE_IMAGESTABLE =
            "create table imagesTable (_id integer primary key autoincrement, "
    				+ "itemId long not null, "
    				+ "image blob not null );";  
			
    public AbstractDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }
    
    /**
     * Returns this so that creation and opening can be chained on one adapter.
     * getWritableDatabase() runs onCreate when the file is new, or onUpgrade when its stored
     * version is below DATABASE_VERSION.
     */
    public AbstractDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        // Use the rollback journal instead of write-ahead logging
        mDb.disableWriteAheadLogging();
        return this;
    }

	/**
	 * Closing the helper closes the database it opened; mDb must not be used again until open() is
	 * called again.
	 */
	public void close() {
        mDbHelper.close();
    }	
    
    protected class DatabaseHelper extends SQLiteOpenHelper {
    	
        /**
         * A null CursorFactory makes queries return the default cursor type.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet. Creation order does not matter,
            // because no table references another.
            db.execSQL(TABLE_CREATE_ITEMSTABLE);
            db.execSQL(TABLE_CREATE_CATCHSIGHTTABLE);
            db.execSQL(TABLE_CREATE_PICTURESTABLE);
            db.execSQL(TABLE_CREATE_IMAGESTABLE);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            
            // The steps are separate ifs rather than else-ifs, so an old file runs every step from
            // its version upward. For example, going from 3 to 6 adds isRecognizable, then creates
            // imagesTable, then adds hasCoverPhoto, in that order.
            if(oldVersion == 1 && newVersion >= 2)
            {      
            	db.execSQL(TABLE_CREATE_PICTURESTABLE);
            }                
            
            if(oldVersion <= 2 && newVersion >= 3)
            {
            	// The default 0 gives rows that already exist a value for the new flag columns,
            	// instead of NULL.
            	db.execSQL("ALTER TABLE itemsTable ADD COLUMN isShrub Integer default 0");
            	db.execSQL("ALTER TABLE itemsTable ADD COLUMN isVine Integer default 0");
            }       
            
            if(oldVersion <= 3 && newVersion >= 4)
            {
            	db.execSQL("ALTER TABLE itemsTable ADD COLUMN isRecognizable Integer default 0");
            }          
            
            if(oldVersion <= 4 && newVersion >= 5)
            {
            	db.execSQL(TABLE_CREATE_IMAGESTABLE);
            }            
            
            if(oldVersion <= 5 && newVersion >= 6)
            {            	
            	db.execSQL("ALTER TABLE itemsTable ADD COLUMN hasCoverPhoto Integer default 0");
            }     
            
            if(oldVersion <= 6 && newVersion >= 7)
            {            	
            	db.execSQL("UPDATE itemsTable SET isRecognizable = 1 WHERE _id = 508");            	
            	db.execSQL("UPDATE itemsTable SET isRecognizable = 1 WHERE _id = 478");               	
            	db.execSQL("UPDATE itemsTable SET isRecognizable = 1 WHERE _id = 434");     
            	db.execSQL("UPDATE itemsTable SET isRecognizable = 1 WHERE _id = 432");                   	
            	db.execSQL("UPDATE itemsTable SET isRecognizable = 1 WHERE _id = 652");                
            } 


        }
    }

}
