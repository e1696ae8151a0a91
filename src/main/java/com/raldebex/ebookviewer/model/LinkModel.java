package com.raldebex.ebookviewer.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.ebookviewer.entity.Link;

import java.util.ArrayList;

/**
 * Link model class.
 * 
 */
public class LinkModel extends Model {

	/**
	 * Logging activity.
	 */
	private static final String TAG = "LinkModel";

	/**
	 * Link model object.
	 */
	private static LinkModel mLinkModel = null;

	/**
	 * 
	 * @return LinkModel instance
	 */
	public static LinkModel getInstance(Context context) {

		if (mLinkModel == null) {
			mLinkModel = new LinkModel(context);
		}

		return mLinkModel;
	}

	private Cursor c;

	/**
	 * constructor
	 * 
	 * @param context
	 * */
	protected LinkModel(Context context) {
		super(context);

		Log.d(TAG, "LinkModel object created.");
	}

	/**
	 * Close DataBase Connection.
	 * 
	 * */
	@Override
	public void close() {

		// Closes the shared database and the last cursor, then clears the singleton so the next
		// getInstance builds a new instance and reopens the database. Any other reference kept to
		// this instance stays closed.
		Log.d(TAG, "db close");

		/* DataBase close if mDatabase is opened */
		super.close();

		// c close
		if (c != null) {
			c.close();
		}

		// LinkModel Initialization
		mLinkModel = null;
	}

	/**
	 * Retrieves the link object by the passed information.
	 * 
	 * @param bookId
	 * @param pageNum
	 * 
	 * @return Link
	 */
	public Link getLink(String bookId, int pageNum) {

		Log.v(TAG, "getLink");

		String sql = "SELECT id, book_id, page_no, goto_page_no, comment, url, kind "
				+ "FROM link " + "WHERE book_id = ? ";
		// pageNum is an int, so only digits and a minus sign are appended; bookId is passed
		// through the bound ? parameter.
		sql += " AND page_no = " + pageNum + " ";

		c = mDatabase.rawQuery(sql, new String[] { String.valueOf(bookId) });
		// Only the first matching row is used. At least one row must match, because reading from
		// an empty cursor throws.
		c.moveToFirst();

		Link data = getLink(c);

		c.close();

		return data;
	}

	/**
	 * Builds a link object from the current row of the cursor.
	 * 
	 * @param cursor
	 * 
	 * @return Link
	 */
	public Link getLink(Cursor cursor) {

		// Reads the cursor's current row by column name, so the query must select all seven link
		// columns. The cursor is not moved.
		Link red = new Link();
		red.setId(cursor.getInt(cursor.getColumnIndex("id")));
		red.setBookId(cursor.getString(cursor.getColumnIndex("book_id")));
		red.setPage(cursor.getInt(cursor.getColumnIndex("page_no")));
		red.setGoToLinkPageNo(cursor.getInt(cursor
				.getColumnIndex("goto_page_no")));
		red.setComment(cursor.getString(cursor.getColumnIndex("comment")));
		red.setUrl(cursor.getString(cursor.getColumnIndex("url")));
		red.setKind(cursor.getInt(cursor.getColumnIndex("kind")));

		return red;

	}

	/**
	 * Retrieves the list object by the passed information.
	 * 
	 * @param bookId
	 * @param pageNum
	 * 
	 * @return ArrayList<Link>
	 */
	public ArrayList<Link> getLinks(String bookId, int pageNum) {

		Log.v(TAG, "getLinks");

		String sql = "SELECT id, book_id, page_no, goto_page_no, comment, url, kind "
				+ "FROM link " + "WHERE book_id = ? ";
		sql += " AND page_no = " + pageNum + " ";

		c = mDatabase.rawQuery(sql, new String[] { String.valueOf(bookId) });

		ArrayList<Link> list = new ArrayList<Link>();

		// If there are no rows, end processing.
		if (c.getCount() == 0) {
			c.close();

		} else {
			c.moveToFirst(); // Move to the first row.

			// Copies every row in query order. An empty result gives an empty list, never null.
			for (int i = 0; i < c.getCount(); i++) {
				Link data = getLink(c);
				list.add(data);
				c.moveToNext(); // Move to the next row.
			}

			c.close();
		}
		return list;
	}

	/**
	 * Insert a collection using the value of the argument.
	 * 
	 * @param link
	 * 
	 * @return boolean
	 */
	public boolean insertLink(Link link) {

		boolean result = false;

		try {
			ContentValues values = new ContentValues();
			values.put("book_id", link.getBookId());
			values.put("page_no", link.getPage());
			values.put("goto_page_no", link.getGoToLinkPageNo());
			values.put("url", link.getUrl());
			values.put("comment", link.getComment());
			values.put("kind", link.getKind());

			mDatabase.insert("link", null, values);
			Log.v(TAG, "INSERT");

			// result becomes true whenever the calls above throw no exception.
			result = true;
		} catch (Exception e) {
			e.getStackTrace();
		}
		return result;
	}

	/**
	 * Delete the data of the passed information.
	 * 
	 * @param link
	 * 
	 * @return boolean
	 */
	public boolean deleteLink(Link link) {

		boolean result = false;

		try {
			// Rows are matched on id only, so the other fields of link are ignored.
			mDatabase.delete("link",
					"id = '" + link.getId() + "'", null);
			Log.v(TAG, "DELETE");

			result = true;
		} catch (Exception e) {
			e.getStackTrace();
		}
		return result;
	}

	/**
	 * Delete the data of the passed information.
	 * 
	 * @param book_id
	 * 
	 * @return boolean
	 */
	public boolean deleteLinks(String book_id) {

		boolean result = false;

		try {
			// Removes the book's links on every page.
			mDatabase.delete("link",
					"book_id = ?", new String[] { String.valueOf(book_id) });
			Log.v(TAG, "DELETE");

			result = true;
		} catch (Exception e) {
			e.getStackTrace();
		}
		return result;
	}

}
