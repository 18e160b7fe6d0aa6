/*
 * Reads and writes catalogue entries in itemsTable through the mDb handle inherited from
 * AbstractDbAdapter, so open() must run first. Each entry carries integer flag columns. The
 * filtered getters each select rows where one flag equals 1, and they, like getAllItems, return
 * cursors sorted by name. The full insert and update take every data column as parameters, while
 * the smaller update methods change one column of one row. Cursors returned here belong to the
 * caller and must be closed.
 */
package com.minotor.birdsillustration.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

public class ItemsDBAdapter extends AbstractDbAdapter {
 
    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_ALIAS = "alias";
    public static final String KEY_CAUGHTSIGHT = "caughtSight";	
    public static final String KEY_ISBIRD = "isBird";	
    public static final String KEY_ISBUTTERFLY = "isButterfly";
    public static final String KEY_ISINSECT = "isInsect";	
    public static final String KEY_ISWOODY = "isWoody";
    public static final String KEY_ISSHRUB = "isShrub";
    public static final String KEY_ISVINE = "isVine";	     
    public static final String KEY_ISHERB = "isHerb";	
    public static final String KEY_ISNATIVE = "isNative";	
    public static final String KEY_ISEDIBLE = "isEdible";
    public static final String KEY_ISRECOGNIZABLE = "isRecognizable";
    public static final String KEY_ISFAVORITE = "isFavorite";    
    public static final String KEY_HASCOVERPHOTO = "hasCoverPhoto";     
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_IMAGE = "image";
    
    private static final String DATABASE_TABLE = "itemsTable";  
    
    public ItemsDBAdapter(Context ctx) {
        super(ctx);
    } 
    
	// INSERT//
	
    public long insertItem(String name, 
    						String alias,
    						Integer caughtSight,
    						Integer isBird,
    						Integer isButterfly,
    						Integer isInsect,
    						Integer isWoody,
    						Integer isShrub,
    						Integer isVine,
    						Integer isHerb,
    						Integer isNative,
    						Integer isEdible,
    						Integer isFavorite,
    						Integer isRecognizable,
    						Integer hasCoverPhoto,
    						String description,
    						String image) {
    	
        // Flags arrive as boxed Integer, and a null one is stored as SQL NULL, which the '= 1'
        // filters treat as unset. name is NOT NULL, so a null name makes insert return -1;
        // otherwise the new _id is returned. orderId and familyId are not set here and take the
        // schema default 0.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_ALIAS, alias);   
        initialValues.put(KEY_CAUGHTSIGHT, caughtSight);
        initialValues.put(KEY_ISBIRD, isBird); 
        initialValues.put(KEY_ISBUTTERFLY, isButterfly);
        initialValues.put(KEY_ISINSECT, isInsect);    
        initialValues.put(KEY_ISWOODY, isWoody); 
        initialValues.put(KEY_ISSHRUB, isShrub); 
        initialValues.put(KEY_ISVINE, isVine); 
        initialValues.put(KEY_ISHERB, isHerb);     
        initialValues.put(KEY_ISNATIVE, isNative); 
        initialValues.put(KEY_ISEDIBLE, isEdible); 
        initialValues.put(KEY_ISFAVORITE, isFavorite); 
        initialValues.put(KEY_ISRECOGNIZABLE, isRecognizable); 
        initialValues.put(KEY_HASCOVERPHOTO, hasCoverPhoto); 
        initialValues.put(KEY_DESCRIPTION, description); 
        initialValues.put(KEY_IMAGE, image);    

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }    
	
	// DELETE //
	
    public boolean deleteItem(long rowId) {

        // Only the itemsTable row is removed; sightings, pictures and images carrying this itemId
        // stay in their tables unless they are deleted separately.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }    
    
    public Cursor getAllItems(){
    	
    	// Every column of every item, sorted by name ascending. SQLite's default BINARY collation
    	// compares bytes, so names starting with an uppercase letter come before lowercase ones.
    	Cursor cursor =	mDb.rawQuery("SELECT itemsTable.* FROM itemsTable ORDER BY itemsTable.name ASC", null);
    	
    	return cursor;
    }
    
    public Integer getItemCount(){
    	
    	Cursor cursor = null;
    	Integer num = 0;
    	
    	 try{
    	        // Counts by loading every row and reading getCount(), which gives 0 for an empty
    	        // table. The finally block closes the cursor whether or not getCount() throws.
    	        cursor = mDb.rawQuery("SELECT itemsTable.* FROM itemsTable ", null);
    	        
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
     
    public Cursor getItem(long rowId) throws SQLException {

        // Lists 18 columns explicitly, leaving out orderId and familyId. Because _id is among
        // them, distinct cannot merge rows, and the name ordering has no effect when one _id
        // matches at most one row. The cursor is moved to its first row and is empty when no row
        // has that _id.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_ALIAS, KEY_CAUGHTSIGHT, KEY_ISBIRD, KEY_ISBUTTERFLY, KEY_ISINSECT, 
            		KEY_ISWOODY, KEY_ISSHRUB, KEY_ISVINE, KEY_ISHERB, KEY_ISNATIVE, KEY_ISEDIBLE, KEY_ISFAVORITE, KEY_ISRECOGNIZABLE, KEY_HASCOVERPHOTO, 
            		KEY_DESCRIPTION, KEY_IMAGE}, KEY_ROWID + "=" + rowId, null, null, null, KEY_NAME+" ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }  
    
    public Cursor getItemsCaughtSight() throws SQLException {

        // This getter and the seven after it share the same column list, distinct flag and name
        // ordering, and differ only in which flag must equal 1. Rows whose flag is 0 or NULL are
        // left out, and the cursor is moved to its first row before returning.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_ALIAS, KEY_CAUGHTSIGHT, KEY_ISBIRD, KEY_ISBUTTERFLY, KEY_ISINSECT, 
            		KEY_ISWOODY, KEY_ISSHRUB, KEY_ISVINE, KEY_ISHERB, KEY_ISNATIVE, KEY_ISEDIBLE, KEY_ISFAVORITE, KEY_ISRECOGNIZABLE, KEY_HASCOVERPHOTO, 
            		KEY_DESCRIPTION, KEY_IMAGE}, KEY_CAUGHTSIGHT + "= 1", null,  null, null, KEY_NAME+" ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
        
    public Cursor getItemsIsWaterBirds() throws SQLException {

        // Filters on the isBird column.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_ALIAS, KEY_CAUGHTSIGHT,  KEY_ISBIRD, KEY_ISBUTTERFLY, KEY_ISINSECT, 
            		KEY_ISWOODY, KEY_ISSHRUB, KEY_ISVINE, KEY_ISHERB, KEY_ISNATIVE, KEY_ISEDIBLE, KEY_ISFAVORITE, KEY_ISRECOGNIZABLE, KEY_HASCOVERPHOTO, 
            		KEY_DESCRIPTION, KEY_IMAGE}, KEY_ISBIRD + "= 1", null,  null, null, KEY_NAME+" ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }  
    
    public Cursor getItemsIsLandBirds() throws SQLException {

        // Filters on the isButterfly column.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_ALIAS, KEY_CAUGHTSIGHT, KEY_ISBIRD, KEY_ISBUTTERFLY, KEY_ISINSECT, 
            		KEY_ISWOODY, KEY_ISSHRUB, KEY_ISVINE, KEY_ISHERB, KEY_ISNATIVE, KEY_ISEDIBLE, KEY_ISFAVORITE, KEY_ISRECOGNIZABLE, KEY_HASCOVERPHOTO, 
            		KEY_DESCRIPTION, KEY_IMAGE}, KEY_ISBUTTERFLY + "= 1", null,  null, null, KEY_NAME+" ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }      
    
    public Cursor getItemsIsCommon() throws SQLException {

        // Filters on the isWoody column.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_ALIAS, KEY_CAUGHTSIGHT, KEY_ISBIRD, KEY_ISBUTTERFLY, KEY_ISINSECT, 
            		KEY_ISWOODY, KEY_ISSHRUB, KEY_ISVINE, KEY_ISHERB, KEY_ISNATIVE, KEY_ISEDIBLE, KEY_ISFAVORITE, KEY_ISRECOGNIZABLE, KEY_HASCOVERPHOTO, 
            		KEY_DESCRIPTION, KEY_IMAGE}, KEY_ISWOODY + "= 1", null,  null, null, KEY_NAME+" ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }  
    
    
    public Cursor getItemsIsEndemicSubspecies() throws SQLException {

        // Filters on the isInsect column.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_ALIAS, KEY_CAUGHTSIGHT, KEY_ISBIRD, KEY_ISBUTTERFLY, KEY_ISINSECT, 
            		KEY_ISWOODY, KEY_ISSHRUB, KEY_ISVINE, KEY_ISHERB, KEY_ISNATIVE, KEY_ISEDIBLE, KEY_ISFAVORITE, KEY_ISRECOGNIZABLE, KEY_HASCOVERPHOTO, 
            		KEY_DESCRIPTION, KEY_IMAGE}, KEY_ISINSECT + "= 1", null,  null, null, KEY_NAME+" ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getItemsIsEndemicSpecies() throws SQLException {

        // Filters on the isNative column.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_ALIAS, KEY_CAUGHTSIGHT, KEY_ISBIRD, KEY_ISBUTTERFLY, KEY_ISINSECT, 
            		KEY_ISWOODY, KEY_ISSHRUB, KEY_ISVINE, KEY_ISHERB, KEY_ISNATIVE, KEY_ISEDIBLE, KEY_ISFAVORITE, KEY_ISRECOGNIZABLE, KEY_HASCOVERPHOTO, 
            		KEY_DESCRIPTION, KEY_IMAGE}, KEY_ISNATIVE + "= 1", null,  null, null, KEY_NAME+" ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    
    public Cursor getItemsIsFavorite() throws SQLException {

        // Filters on isFavorite, which updateFavorite sets for one row at a time.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_ALIAS, KEY_CAUGHTSIGHT, KEY_ISBIRD, KEY_ISBUTTERFLY, KEY_ISINSECT, 
            		KEY_ISWOODY, KEY_ISSHRUB, KEY_ISVINE, KEY_ISHERB, KEY_ISNATIVE, KEY_ISEDIBLE, KEY_ISFAVORITE, KEY_ISRECOGNIZABLE, KEY_HASCOVERPHOTO, 
            		KEY_DESCRIPTION, KEY_IMAGE}, KEY_ISFAVORITE + "= 1", null,  null, null, KEY_NAME+" ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }    
    
    public Cursor getItemsIsRecognizable() throws SQLException {

        // Filters on the isRecognizable column.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_ALIAS, KEY_CAUGHTSIGHT, KEY_ISBIRD, KEY_ISBUTTERFLY, KEY_ISINSECT, 
            		KEY_ISWOODY, KEY_ISSHRUB, KEY_ISVINE, KEY_ISHERB, KEY_ISNATIVE, KEY_ISEDIBLE, KEY_ISFAVORITE, KEY_ISRECOGNIZABLE, KEY_HASCOVERPHOTO, 
            		KEY_DESCRIPTION, KEY_IMAGE}, KEY_ISRECOGNIZABLE + "= 1", null,  null, null, KEY_NAME+" ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }      
    
    public Cursor getItemFromName(String itemName) throws SQLException {

        // Matches name exactly through a bound argument, case-sensitively under the default
        // collation. String.valueOf turns a null itemName into the text "null", so a null argument
        // searches for that literal name rather than throwing.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_ALIAS, KEY_CAUGHTSIGHT, KEY_ISBIRD, KEY_ISBUTTERFLY, KEY_ISINSECT, 
            		KEY_ISWOODY, KEY_ISSHRUB, KEY_ISVINE, KEY_ISHERB, KEY_ISNATIVE, KEY_ISEDIBLE, KEY_ISFAVORITE, KEY_ISRECOGNIZABLE, KEY_HASCOVERPHOTO, 
            		KEY_DESCRIPTION, KEY_IMAGE}, KEY_NAME + "= ?", new String[] {String.valueOf(itemName)}, null, null, KEY_NAME+" ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor getItemByItemName(String itemName) throws SQLException {

    	// Same exact-name match as getItemFromName, but it returns every column, including orderId
    	// and familyId. The cursor is left before its first row, so the caller must move it before
    	// reading.
    	Cursor cursor =	mDb.rawQuery("SELECT itemsTable.* FROM itemsTable "
    			+ "WHERE itemsTable.name = ?"
    			+ " ORDER BY itemsTable.name ASC", new String[] {String.valueOf(itemName)});
    	
    	return cursor;
    }    
    
    // UPDATE //
 
    public boolean updateItem(long rowId, String name, 
    		String alias,
    		Integer caughtSight, 
    		Integer isBird,
    		Integer isButterfly,
    		Integer isInsect,
    		Integer isWoody,
    		Integer isShrub,
    		Integer isVine,
    		Integer isHerb,  
    		Integer isNative,
    		Integer isEdible,  
    		Integer isFavorite, 
    		Integer isRecognizable,
    		Integer hasCoverPhoto,
    		String description, 
    		String image) {


        // Replaces all 17 data columns of the row, so every argument must carry the current value
        // of any field that is not meant to change, and a null flag becomes NULL. Returns true
        // only if a row with rowId existed.
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_ALIAS, alias);   
        args.put(KEY_CAUGHTSIGHT, caughtSight);
        args.put(KEY_ISBIRD, isBird);  
        args.put(KEY_ISBUTTERFLY, isButterfly);
        args.put(KEY_ISINSECT, isInsect);   
        args.put(KEY_ISWOODY, isWoody); 
        args.put(KEY_ISSHRUB, isShrub);
        args.put(KEY_ISVINE, isVine);  
        args.put(KEY_ISHERB, isHerb);            
        args.put(KEY_ISNATIVE, isNative); 
        args.put(KEY_ISEDIBLE, isEdible); 
        args.put(KEY_ISFAVORITE, isFavorite); 
        args.put(KEY_ISRECOGNIZABLE, isRecognizable); 
        args.put(KEY_HASCOVERPHOTO, hasCoverPhoto); 
        args.put(KEY_DESCRIPTION, description); 
        args.put(KEY_IMAGE, image);  
        
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;

    }    
    
    public boolean updateDescription(long rowId, String description) {


        // Changes only the description column and leaves the other fields as they are; returns
        // false when no row has that _id.
        ContentValues args = new ContentValues(); 
      
        args.put(KEY_DESCRIPTION, description);  
        
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;

    }   
    
    public boolean updateFavorite(long rowId, Integer isFavorite) {


        // Same single-column pattern for isFavorite; getItemsIsFavorite lists the row only while
        // this value is 1.
        ContentValues args = new ContentValues(); 
      
        args.put(KEY_ISFAVORITE, isFavorite);  
        
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;

    } 
    
    public boolean updateHasCoverPhoto(long rowId, Integer hasCoverPhoto) {


        // Sets hasCoverPhoto alone; passing null stores NULL rather than 0.
        ContentValues args = new ContentValues(); 
      
        args.put(KEY_HASCOVERPHOTO, hasCoverPhoto);  
        
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;

    }     
    
    public boolean updateCaughtSight(long rowId, Integer caughtSight) {


        // Sets caughtSight alone; getItemsCaughtSight lists the row only while this value is 1.
        ContentValues args = new ContentValues(); 
      
        args.put(KEY_CAUGHTSIGHT, caughtSight);  
        
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;

    }     
}
