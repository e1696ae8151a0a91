/*
 * Stores and looks up page bookmarks in the bookmark table, keyed by a book id string and a page
 * number. Queries fill the shared cursor field c, and getBookmark(Cursor) maps each row to a
 * Bookmark. addBookmark first checks for a bookmark on the same book and page, so this path adds
 * at most one row per pair. Deletion works either on one bookmark by its id or on every bookmark
 * of a book. A single instance is shared through getInstance, and close() closes the database and
 * cursor but leaves the static instance in place.
 */
package com.raldebex.ebookviewer.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.ebookviewer.entity.Bookmark;

import java.util.ArrayList;

public class BookmarkModel extends Model {
	private static final String TAG = "BookmarkModel";
	/**
	 * Cursor of the latest query. Each query method reuses this field, and close() closes it if it
	 * is set.
	 */
	private Cursor c;
	/**
	 * Created on the first getInstance call and returned on every later one.
	 */
	private static BookmarkModel mBookmarkModel = null;
	
	public static BookmarkModel getInstance(Context context) {
		if(mBookmarkModel == null) {
			mBookmarkModel = new BookmarkModel(context);
		}
		return mBookmarkModel;
	}
	
	private BookmarkModel(Context context) {
		super(context);
		Log.d(TAG, "BookmarkModel object created.");
	}

	@Override
	public void close() {
		Log.d(TAG,"db close");
		super.close();
		if (c != null) {
			c.close();
		}
	}
	
	// Getting single bookmark
	public Bookmark getBookmark(String book_id, int page) {
		Log.v(TAG, "getBookmark");
		// The book id is bound as a parameter, but the page number is concatenated as an int. Rows
		// are ordered by descending id and only the first is read, so when several rows match, the
		// one with the highest id is returned.
		String selectQuery = "SELECT " +
								DatabaseConst.COLUMN_BOOKMARK_ID + ", " +
								DatabaseConst.COLUMN_BOOKMARK_BOOK_URL + ", " +
								DatabaseConst.COLUMN_BOOKMARK_BOOK_ID	+ ", " +
								DatabaseConst.COLUMN_BOOKMARK_PAGE_NUM + ", " +
								DatabaseConst.COLUMN_BOOKMARK_PAGE_NAME + " FROM " 	+ DatabaseConst.BOOKMARK_TB_NAME + " WHERE " +
									DatabaseConst.COLUMN_BOOKMARK_BOOK_ID + " = ?  AND " +
									DatabaseConst.COLUMN_BOOKMARK_PAGE_NUM + " = " + page + " ORDER BY " + DatabaseConst.COLUMN_BOOKMARK_ID + " DESC";

		c = mDatabase.rawQuery(selectQuery, new String[] { String.valueOf(book_id) });
		
		// read the first row
		c.moveToFirst();
		Bookmark bookmark = getBookmark(c);
		c.close();
		return bookmark;
	}

	// Getting single bookmark
	public Bookmark getBookmark(Cursor c) {
		// Reads the row at the cursor's current position. All five bookmark columns are looked up
		// by name, so the query must select each of them.
		Bookmark bookmark = new Bookmark();
		bookmark.setId(c.getInt(c.getColumnIndex(DatabaseConst.COLUMN_BOOKMARK_ID)));
		bookmark.setBookUrl(c.getString(c.getColumnIndex(DatabaseConst.COLUMN_BOOKMARK_BOOK_URL)));
		bookmark.setBookId(c.getString(c.getColumnIndex(DatabaseConst.COLUMN_BOOKMARK_BOOK_ID)));
		bookmark.setPageNum(c.getInt(c.getColumnIndex(DatabaseConst.COLUMN_BOOKMARK_PAGE_NUM)));
		bookmark.setPageName(c.getString(c.getColumnIndex(DatabaseConst.COLUMN_BOOKMARK_PAGE_NAME)));

		return bookmark;
	}
	
	// Getting All Bookmarks
	public ArrayList<Bookmark> getBookmarks(String book_id) {
		Log.v(TAG, "getBookmarks");
		// Select All Query
		String selectQuery = "SELECT " +
									DatabaseConst.COLUMN_BOOKMARK_ID + ", " +
									DatabaseConst.COLUMN_BOOKMARK_BOOK_URL + ", " +
									DatabaseConst.COLUMN_BOOKMARK_BOOK_ID	+ ", " +
									DatabaseConst.COLUMN_BOOKMARK_PAGE_NUM + ", " +
									DatabaseConst.COLUMN_BOOKMARK_PAGE_NAME + " FROM " 	+ DatabaseConst.BOOKMARK_TB_NAME + " WHERE " +
									DatabaseConst.COLUMN_BOOKMARK_BOOK_ID + " = ?  ORDER BY " + DatabaseConst.COLUMN_BOOKMARK_ID + " DESC";

		// Results are ordered newest first by descending id, so the list starts with the most
		// recently inserted bookmark.
		c = mDatabase.rawQuery(selectQuery, new String[] { String.valueOf(book_id) });
		
		// A book with no bookmarks gives an empty list rather than null.
		ArrayList<Bookmark> records = new ArrayList<Bookmark>();
	    if (c.getCount() > 0) {
			// looping through all rows and adding to list
			c.moveToFirst();
			for(int i=0; i<c.getCount(); i++) {				
				Bookmark bookmark = getBookmark(c);
				records.add(bookmark);
				c.moveToNext();
			}
			c.close();
	    } else {
	    	c.close();
	    }
		return records;
	}
	
	// Adding new bookmark
	public boolean addBookmark(Bookmark bookmark) {
		boolean bResult;
		
		String selectQuery = "SELECT * FROM " + DatabaseConst.BOOKMARK_TB_NAME + 
								" WHERE " + DatabaseConst.COLUMN_BOOKMARK_BOOK_ID + " = ? AND " + DatabaseConst.COLUMN_BOOKMARK_PAGE_NUM + " = ?" ;
		
		// Both the book id and the page number are bound as string arguments to check whether this
		// page is already bookmarked.
		c = mDatabase.rawQuery(selectQuery, new String[] { String.valueOf(bookmark.getBookId()), String.valueOf(bookmark.getPageNum()) });
		
		// An existing bookmark for the same book and page counts as success, and no second row is
		// inserted.
		if(c.getCount() > 0) {
			// already bookmarked
			bResult = true;
			c.close();
		}
		else {
			// The lookup cursor is closed before the insert, so it is not left open on either
			// branch.
			c.close();
			try {
				// Inserting Row
				ContentValues cv = new ContentValues();

				// The id column is not put, so only the URL, book id, page number and page name
				// come from the argument.
				cv.put(DatabaseConst.COLUMN_BOOKMARK_BOOK_URL, bookmark.getBookUrl());
				cv.put(DatabaseConst.COLUMN_BOOKMARK_BOOK_ID, bookmark.getBookId());
				cv.put(DatabaseConst.COLUMN_BOOKMARK_PAGE_NUM, bookmark.getPageNum());
				cv.put(DatabaseConst.COLUMN_BOOKMARK_PAGE_NAME, bookmark.getPageName());

				mDatabase.insert(DatabaseConst.BOOKMARK_TB_NAME, null, cv);
				Log.v(TAG, "INSERT");
				bResult = true;
			}
			catch(Exception e) {
				e.getStackTrace();
				bResult = false;
			}
		}
		return bResult;
	}

	// Deleting single bookmark
	public boolean deleteBookmark(Bookmark book) {
		boolean bResult;
    	try {
			
			// Deletes by bookmark id alone, and the other fields of the argument are ignored.
			mDatabase.delete(DatabaseConst.BOOKMARK_TB_NAME, DatabaseConst.COLUMN_BOOKMARK_ID + " = " + book.getId(), null);

			Log.v(TAG, "DELETE");
			bResult = true;
		}
    	catch (Exception e) {
    		e.getStackTrace();
    		bResult = false;
		}
		return bResult;
	}
	
	// Deleting multiple bookmarks: delete all bookmarks of a book
	public boolean deleteBookmarks(String book_id) {
		boolean bResult;
		try {
			
			// Removes every bookmark whose book id matches. If none match, nothing is deleted and
			// the method still returns true.
			mDatabase.delete(DatabaseConst.BOOKMARK_TB_NAME, DatabaseConst.COLUMN_BOOKMARK_BOOK_ID + " = ?", new String[] { String.valueOf(book_id) });

			Log.v(TAG, "DELETE");
			bResult = true;
		}
    	catch (Exception e) {
    		e.getStackTrace();
    		bResult = false;
		}
		return bResult;
	}
}
