/*
 * Keeps image blobs in imagesTable, each under its own _id and grouped by itemId, using the mDb
 * handle that AbstractDbAdapter.open() sets. The readers return cursors already moved to their
 * first row, and the caller must close them.
 */
package com.minotor.birdsillustration.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

public class ImagesDBAdapter extends AbstractDbAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_ITEMID = "itemId";  
    public static final String KEY_IMAGE = "image";
    
    private static final String DATABASE_TABLE = "imagesTable";
    
    public ImagesDBAdapter(Context ctx) {
        super(ctx);
    } 
    
	// INSERT//
	
    public void insertImage(long itemId, byte[] image) {
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ITEMID, itemId);
        initialValues.put(KEY_IMAGE, image);
        
        mDb.insert(DATABASE_TABLE, null, initialValues);
    }    
	
	// DELETE //
	
    public boolean deleteItemImage(long itemId) {

        // Removes every image stored for the item, not just one; returns true if at least one row
        // was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ITEMID + "=" + itemId, null) > 0;
    }  
    
    public boolean deleteImage(long rowId) {

        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }  
      
    // READ //
    
    public Cursor getImageByItemId(long itemId) throws SQLException {

        // Sorting by autoincrement _id descending puts the most recently inserted image for the
        // item at the cursor's first position. The cursor is empty when the item has no images.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_ITEMID, KEY_IMAGE}, KEY_ITEMID + "=" + itemId, null, null, null, KEY_ROWID + " DESC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor getImageById(long rowId) throws SQLException {

        // At most one row matches a given _id, so the ItemId ordering has no effect here.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_ITEMID, KEY_IMAGE}, KEY_ROWID + "=" + rowId, null, null, null, KEY_ITEMID + " ASC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }    
    
}
