package com.minotor.birdsillustration.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

/**
 * Each row ties one image path and its description to an item through itemId, so one item can have
 * many pictures.
 */
public class PicturesDBAdapter extends AbstractDbAdapter {

	// Database table
	private static final String      DATABASE_TABLE = "picturesTable";

	// Table fields
	public static final String       KEY_ROWID      = "_id";
	public static final String       KEY_ITEMID     = "itemId";
	public static final String       KEY_DESCRIPTION = "description";
	
	public static final String       KEY_IMAGE     = "image";

	public PicturesDBAdapter(Context context) {
		super(context);
	}

	// Insert a new Photo description with its Item ID
	public long insertPicture(long itemId, String description, String image) {
		ContentValues	initValues = new ContentValues();
		initValues.put(KEY_ITEMID, itemId);
		initValues.put(KEY_DESCRIPTION, description);
		initValues.put(KEY_IMAGE, image);
		return mDb.insert(DATABASE_TABLE, null, initValues);
	}

	// Remove a Photo based on its id
	public boolean deletePicture(long rowId) {
		// True only when at least one row was removed; an unknown rowId gives false.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	// Return a Cursor over all Photo description
	public Cursor getAllPictures() {
		// Sorted by itemId so the pictures of one item come out next to each other.
		String sql = 
				"SELECT " + DATABASE_TABLE + ".* FROM " +
						DATABASE_TABLE +
						" ORDER BY " + DATABASE_TABLE + "." + KEY_ITEMID + " ASC";
				return mDb.rawQuery(sql, null);
	}

	/**
	 * Counts the rows stored for itemId. The cursor is closed in the finally block even if the
	 * query throws. With no cursor the result stays 0.
	 */
	public Integer getPicturesCount(long itemId) {
		Cursor cursor = null;
		Integer count = 0;

		try {
			cursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
					KEY_ITEMID, KEY_DESCRIPTION, KEY_IMAGE }, KEY_ITEMID + "=" + itemId, null, null, null, KEY_IMAGE
					+ " ASC", null);

			if (cursor != null) {
				count = cursor.getCount();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return count;
	}
	
	// Return a Cursor positioned at the hunted Photo that matches the given rowId
	// where rowId means the specific ID of the photorecord, itemId is the Sight
	public Cursor getPicture(long rowId) throws SQLException {
		Cursor mCursor =
				mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
						KEY_ITEMID, KEY_DESCRIPTION, KEY_IMAGE }, KEY_ROWID + "=" + rowId, null,
						null, null, KEY_ITEMID + " ASC", null);
		// Positioned on the first row so callers can read it at once. When nothing matches, the
		// cursor is empty and holds no current row.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	// Return a Cursor positioned at the pictures of the Item that matches the given rowId
	// where rowId means the ID of the item
	public Cursor getItemPictures(long rowId) throws SQLException {
		Cursor mCursor =
				mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
						KEY_ITEMID, KEY_DESCRIPTION, KEY_IMAGE }, KEY_ITEMID + "=" + rowId, null,
						null, null, KEY_ITEMID + " ASC", null);
		// Same as getPicture: with no pictures for the item, the returned cursor is empty.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	
	}

	// The key is given as a quoted SQL literal; its text is bound as the pattern of the LIKE clauses
	public Cursor getQueryPictures (String key) throws SQLException {
		String pattern = likePattern(key);
		String sql = 
				"SELECT " + DATABASE_TABLE + ".* FROM " +
						DATABASE_TABLE +
						" WHERE " +
						DATABASE_TABLE + "." + KEY_IMAGE +" LIKE ?" +
						" OR " +
						DATABASE_TABLE + "." + KEY_DESCRIPTION +" LIKE ?" +
						" ORDER BY " + DATABASE_TABLE + "." + KEY_IMAGE + " ASC";
		// The one pattern is bound to both placeholders, so image and description are matched
		// against the same text.
		return mDb.rawQuery(sql, new String[] { pattern, pattern });
	}

	// Turn a quoted SQL literal into the text it stands for
	private static String likePattern(String key) {
		// For example, 'O''Brien' becomes O'Brien. A null, a key shorter than two characters, or a
		// key not wrapped in quotes is returned unchanged. No wildcards are added here.
		if (key != null && key.length() >= 2 && key.startsWith("'") && key.endsWith("'")) {
			return key.substring(1, key.length() - 1).replace("''", "'");
		}
		return key;
	}
	
	// Update the photo's item ID, description and image path
	public boolean updatePicture(long rowId, long itemId, String description, String fullPathName) {
		ContentValues args = new ContentValues();
		args.put(KEY_ITEMID, itemId);
		args.put(KEY_DESCRIPTION, description);
		args.put(KEY_IMAGE, fullPathName);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	// Update only the Photo's desription
	public boolean updateDescription(long rowId, String description ) {
		ContentValues args = new ContentValues();
		args.put(KEY_DESCRIPTION, description);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

}
