package com.raldebex.ebookviewer.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.ebookviewer.entity.Page;

/**
 * Page model class.
 * 
 */
public class PageModel extends Model {
	/**
	 * logging activity
	 */
	private static final String TAG = "PageModel";

	/**
	 * Model subclass
	 */
	private static PageModel mPageModel = null;

	/**
	 * Singleton instance of PageModel
	 * 
	 * @return reference to model instance
	 * */
	public static PageModel getInstance(Context context) {
		// One instance is shared until close() clears it. The next call then creates a new one and
		// reopens the database.
		if (mPageModel == null)
			mPageModel = new PageModel(context);

		return mPageModel;
	}

	private Cursor c;

	/**
	 * constructor
	 * 
	 * @param context
	 *            context which begets acces rights for database access
	 * */
	private PageModel(Context context) {
		super(context);
		Log.d(TAG, "PageModel object created.");
	}

	/**
	 * Close DataBase Connection.
	 * 
	 * */
	@Override
	public void close() {
		Log.d(TAG, "db close");

		/* DataBase close if mDatabase is opened */
		super.close();

		// c close
		if (c != null)
			c.close();

		// PageModel Initialization
		mPageModel = null;
	}

	/**
	 * Get a specified page.
	 * 
	 * @param mBookId
	 * @param mPageNum
	 * 
	 * @return Page
	 */
	public Page getPage(String mBookId, int mPageNum) {
		Log.v(TAG, "getPage");

		String sql = "SELECT book_id, page_no, download_video, download_video_size "
				+ "FROM page " + "WHERE book_id = ? ";
		sql += " AND page_no = " + mPageNum + " ";

		c = mDatabase.rawQuery(sql, new String[] { String.valueOf(mBookId) });

		// When no row matches, a new Page with its default field values is returned.
		Page result = new Page();
		// 0件の場合は何もしない。
		if (c.getCount() <= 0) {
			c.close();
		} else {
			// 処理開始
			c.moveToFirst();

			result.setBookID(c.getString(c.getColumnIndex("book_id")));
			result.setPageNo(c.getInt(c.getColumnIndex("page_no")));
			int isDownloadVideo = c.getInt(c.getColumnIndex("download_video"));
			// Only the stored value 1 means true. insertOrUpdatePage writes the boolean as 1 or 0.
			if (isDownloadVideo == 1) {
				result.setDownloadVideo(true);
			} else {
				result.setDownloadVideo(false);
			}

			// Index 3 is download_video_size in the SELECT order. A NULL size becomes the text
			// "null" through the concatenation.
			result.setMovieSize(c.getString(3) + "");

			c.close();
		}

		return result;
	}

	/**
	 * Insert or update a specified page.
	 * 
	 * @param page
	 * 
	 * @return boolean
	 */
	public boolean insertOrUpdatePage(Page page) {
		boolean result = false;

		// The page table has no unique key on book_id and page_no, so this lookup decides between
		// insert and update for the pair.
		String sql = "SELECT * " + "FROM page " + "WHERE book_id = ? AND   " + "page_no = "
				+ page.getPageNo() + " ";

		c = mDatabase.rawQuery(sql, new String[] { String.valueOf(page.getBookID()) });

		int flag = 0;

		if (c.getCount() > 0) {
			flag = 1;
		}

		c.close();

		try {
			ContentValues values = new ContentValues();
			values.put("book_id", page.getBookID());
			values.put("page_no", page.getPageNo());
			values.put("download_video_size", page.getMovieSize());
			values.put("download_video", page.isDownloadVideoi());

			if (flag == 0) {
				mDatabase.insert("page", null, values);
				Log.v(TAG, "INSERT");
			} else {
				// Uses the same filter as the lookup, so every row for the pair is updated.
				mDatabase.update("page", values, "book_id = ? AND   " + "page_no = "
						+ page.getPageNo() + " ",
						new String[] { String.valueOf(page.getBookID()) });

				Log.v(TAG, "UPDATE");
			}
			result = true;
		} catch (Exception e) {
			e.getStackTrace();
		}
		return result;
	}

	/**
	 * Delete pages of specifid ID.
	 * 
	 * @param mBookId
	 * @return boolean
	 * */
	public boolean deletePagesByBookId(String mBookId) {

		boolean result = false;

		try {
			mDatabase.delete("page", "book_id = ?", new String[] { String.valueOf(mBookId) }

			);
			Log.v(TAG, "DELETE");

			result = true;
		} catch (Exception e) {
			e.getStackTrace();
		}
		return result;
	}

	/**
	 * Static method for deleting all pages by book id.
	 * 
	 * @param context
	 *            : context which begets acces rights for database access
	 * @param mBookId
	 *            : book id
	 * */
	public static void deletePagesByBookId(Context context, String mBookId) {
		// Closes the shared instance afterwards, so a caller still holding an earlier PageModel
		// reference must call getInstance again.
		PageModel model = PageModel.getInstance(context);

		model.deletePagesByBookId(mBookId);

		model.close();

	}

}
