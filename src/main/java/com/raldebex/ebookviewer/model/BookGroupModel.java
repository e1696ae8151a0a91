/*
 * Reads and writes rows of the book group table through the inherited mDatabase handle, and turns
 * each row into a BookGroup with getBookGroup(Cursor). getInstance hands out one shared instance,
 * and close() clears it, so the next getInstance builds a new one. Every query stores its cursor
 * in the field c, which close() also closes. insertBookGroup places each new group after the
 * others by reading the current highest sort number and adding one.
 */
package com.raldebex.ebookviewer.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.ebookviewer.entity.BookGroup;

import java.util.ArrayList;

public class BookGroupModel extends Model {

  private static final String TAG = "BookGroupModel";
  /**
   * Cursor of the latest query. Every query method reuses this field, and close() closes whatever
   * it still holds.
   */
  private Cursor c;
  /**
   * Created lazily by getInstance and reset to null by close().
   */
  private static BookGroupModel mBookGroupModel = null;

  public static BookGroupModel getInstance(Context context) {
    if (mBookGroupModel == null) {
      mBookGroupModel = new BookGroupModel(context);
    }
    return mBookGroupModel;
  }

  private BookGroupModel(Context context) {
    super(context);
    Log.d(TAG, "BookGroupModel object created.");
  }

  @Override
  public void close() {
    Log.d(TAG, "db close");
    super.close();
    if (c != null) {
      c.close();
    }
    // Clearing the static reference makes the next getInstance build a fresh model instead of
    // returning this one, whose database has just been closed.
    mBookGroupModel = null;
  }

  public ArrayList<BookGroup> getBookGroups() {
    Log.v(TAG, "getBookGroups");
    // Select All Query
    String selectQuery = "SELECT * FROM " + DatabaseConst.BOOKGROUP_TB_NAME +
        " ORDER BY " + DatabaseConst.COLUMN_BOOKGROUP_SORT_NO;

    // Rows come back in ascending sort number, so the list order follows the sort order.
    c = mDatabase.rawQuery(selectQuery, null);

    ArrayList<BookGroup> records = new ArrayList<BookGroup>();
    // An empty table gives an empty list rather than null.
    if (c.getCount() > 0) {
      c.moveToFirst();
      for (int i = 0; i < c.getCount(); i++) {
        BookGroup record = getBookGroup(c);
        records.add(record);
        c.moveToNext();
      }
      c.close();
    } else {
      c.close();
    }
    return records;
  }

  // Getting single bookgroup
  public BookGroup getBookGroup(Cursor c) {
    // Reads the row at the cursor's current position, so the caller must position the cursor
    // first. Columns are looked up by name, so the query must select the id, name and sort number
    // columns. The parameter c hides the field c.
    BookGroup bookgroup = new BookGroup();
    bookgroup.setID(c.getInt(c.getColumnIndex(DatabaseConst.COLUMN_BOOKGROUP_ID)));
    bookgroup.setBookGroupName(c.getString(c.getColumnIndex(DatabaseConst.COLUMN_BOOKGROUP_NAME)));
    bookgroup.setSortNo(c.getInt(c.getColumnIndex(DatabaseConst.COLUMN_BOOKGROUP_SORT_NO)));

    return bookgroup;
  }

  public boolean insertBookGroup(BookGroup bookgroup) {
    boolean bResult;
    boolean bFirst = false;
    // Returns the sort number of the row holding the maximum. It returns no rows only when the
    // table is empty. If several rows share the maximum, only the first one is read below.
    String selectQuery = "SELECT " + DatabaseConst.COLUMN_BOOKGROUP_SORT_NO +
        " FROM " + DatabaseConst.BOOKGROUP_TB_NAME +
        " WHERE " + DatabaseConst.COLUMN_BOOKGROUP_SORT_NO + " = (SELECT MAX(" + DatabaseConst.COLUMN_BOOKGROUP_SORT_NO + ")" +
        " FROM " + DatabaseConst.BOOKGROUP_TB_NAME + ") ";

    c = mDatabase.rawQuery(selectQuery, null);

    // On an empty table the new group gets sort number 1. Otherwise the cursor stays open until
    // the sort number is read from it.
    if (c.getCount() == 0) {
      bFirst = true;
      c.close();
    }

    // Inserting Row
    try {
      ContentValues cv = new ContentValues();
      cv.put(DatabaseConst.COLUMN_BOOKGROUP_NAME, bookgroup.getBookGroupName());

      if (bFirst) {
        cv.put(DatabaseConst.COLUMN_BOOKGROUP_SORT_NO, 1);
      } else {
        c.moveToFirst();
        // Example: if the highest sort number is 4, the new group gets 5.
        cv.put(DatabaseConst.COLUMN_BOOKGROUP_SORT_NO, c.getInt(0) + 1);
        c.close();
      }
      mDatabase.insert(DatabaseConst.BOOKGROUP_TB_NAME, null, cv);

      Log.v(TAG, "INSERT");

      // Any exception in this block makes the method return false instead.
      bResult = true;

    }
    catch (Exception e) {
      e.getStackTrace();
      bResult = false;
    }
    return bResult;
  }

  public boolean updateBookGroup(BookGroup bookgroup) {
    boolean bResult;
    try {
      ContentValues cv = new ContentValues();
      // The row is chosen by id in the where clause, so the name and sort number of that row are
      // both replaced.
      cv.put(DatabaseConst.COLUMN_BOOKGROUP_ID, bookgroup.getID());
      cv.put(DatabaseConst.COLUMN_BOOKGROUP_NAME, bookgroup.getBookGroupName());
      cv.put(DatabaseConst.COLUMN_BOOKGROUP_SORT_NO, bookgroup.getSortNo());

      // If no row has this id, nothing changes and the method still returns true.
      mDatabase.update(DatabaseConst.BOOKGROUP_TB_NAME, cv, DatabaseConst.COLUMN_BOOKGROUP_ID + " = " + bookgroup.getID(), null);

      bResult = true;
    } catch (Exception e) {
      e.getStackTrace();
      bResult = false;
    }
    return bResult;
  }

  // Deleting single bookgroup
  public boolean deleteBookGroup(BookGroup bookgroup) {
    boolean bResult;
    try {


      // Only the id of the argument is used. The sort numbers of the remaining groups are not
      // renumbered.
      mDatabase.delete(DatabaseConst.BOOKGROUP_TB_NAME, DatabaseConst.COLUMN_BOOKGROUP_ID + " = " + bookgroup.getID(), null);

      Log.v(TAG, "DELETE");
      bResult = true;

    } catch (Exception e) {
      e.getStackTrace();
      bResult = false;
    }
    return bResult;
  }

  /**
   * Returns null when no row has the given id.
   */
  public BookGroup getBookGroupByGroupId(int iGroupId) {
    Log.v(TAG, "getBookGroups");
    BookGroup result = null;
    String selectQuery = "SELECT * FROM " + DatabaseConst.BOOKGROUP_TB_NAME +
        " WHERE " +
        DatabaseConst.COLUMN_BOOKGROUP_ID + " = " + iGroupId;

    c = mDatabase.rawQuery(selectQuery, null);
    if (c.getCount() > 0) {
      c.moveToFirst();
      result = getBookGroup(c);
      c.close();
    } else {
      c.close();
    }
    return result;
  }
}
