/*
 * Opens or creates the SQLite database "actibook" at schema version 8 and gives each subclass an
 * open, writable handle in mDatabase from its constructor. On a fresh install onCreate builds five
 * tables with their full column sets. On an older file onUpgrade runs every migration block whose
 * oldVersion test matches, in source order, so a version 3 database passes through the 4, 5, 6, 7
 * and 8 blocks in turn. Each block has its own try/catch that logs the error, so a failing
 * statement skips the rest of its block while later blocks still run.
 */
package com.raldebex.ebookviewer.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database Access.
 * 
 */
abstract class Model extends SQLiteOpenHelper implements DatabaseConst {

	/** logging activity */
	private static final String TAG = "Model";

	/** database instance */
	protected SQLiteDatabase mDatabase = null;

	/**
	 * construtor
	 * 
	 * @param context
	 */
	protected Model(Context context) {
		// Raising the last argument makes SQLiteOpenHelper call onUpgrade with the stored number
		// on the next open, so a new column must be added both in a create method and in a new
		// oldVersion block.
		super(context, "actibook", null, 8);

		// getWritableDatabase runs onCreate or onUpgrade before returning when the file is missing
		// or older, so schema work happens inside the constructor of whichever subclass is built
		// first.
		mDatabase = getWritableDatabase();
	}

	/**
	 * Functions called by the SQLiteOpenHelper
	 * 
	 * @param db
	 *            the database that holds tables
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only for a new file and builds the final schema directly; onUpgrade is not
		// called afterwards for that file.
		createBookmarkTable(db);
		createHistoryBookTable(db);
		createPageTable(db);
		createRegistryLinkTable(db);
		createBookGroupTable(db);
	}

	private void createBookmarkTable(SQLiteDatabase db) {
		Log.v(TAG, "bookmark_master create start");
		String sql = "CREATE TABLE ";
		sql += "bookmark_master";
		sql += " (";
		sql += "id integer not null primary key, ";
		sql += "book_url text not null, ";
		sql += "book_id text not null, ";
		sql += "page_num integer not null, ";
		sql += "page_name text not null ";
		sql += ")";
		db.execSQL(sql);
	}

	/**
	 * No primary key is declared and id is text, so nothing in the schema stops two rows sharing
	 * an id; the upgrade blocks below look rows up by id and book_url.
	 */
	private void createHistoryBookTable(SQLiteDatabase db) {
		Log.v(TAG, "history_book create start");
		String sql = "CREATE TABLE ";
		sql += "history_book_master";
		sql += " (";
		sql += "id text, ";
		sql += "password text, ";
		sql += "book_url text, ";
		sql += "user_id text, ";
		sql += "user_group_id text, ";
		sql += "author_string text, ";
		sql += "auth_version text, ";
		sql += "name text, ";
		sql += "title text, ";
		sql += "total text, ";
		sql += "toright integer, ";
		sql += "cover integer, ";
		sql += "w text, ";
		sql += "h text, ";
		sql += "div_w text, ";
		sql += "div_h text, ";
		sql += "stepx text, ";
		sql += "stepy text, ";
		sql += "xml_key text, ";
		sql += "book_music_file_name text, ";
		sql += "zooms text, ";
		sql += "zoom_levels text ";
		sql += ", is_parsing_name integer, ";
		sql += "is_parsing_title integer, ";
		sql += "is_parsing_total integer, ";
		sql += "is_parsing_w integer, ";
		sql += "is_parsing_h integer, ";
		sql += "is_parsing_div integer, ";
		sql += "is_parsing_step integer, ";
		sql += "is_parsing_xml_key integer, ";
		sql += "is_parsing_book_music integer, ";
		sql += "is_parsed_error integer, ";
		sql += "is_book_xml_parsed_local_only integer, ";
		sql += "is_having_cover integer, ";
		sql += "is_to_left integer, ";
		sql += "is_having_download_mode integer, ";
		sql += "is_having_streaming_mode integer, ";
		sql += "sort_no integer, ";
		sql += "is_download_mode_selected integer, ";
		sql += "is_download_completed integer, ";
		sql += "downloaded_file_count integer, ";
		sql += "is_drm integer, ";
		sql += "book_group_id integer not null DEFAULT 0, ";
		sql += "history_date integer, ";
		sql += "is_readed integer, ";
		sql += "is_in_bookshelf integer, ";
		sql += "is_in_historylist integer ";
		sql += ")";
		db.execSQL(sql);
	}

	/**
	 * The page table has no key on (book_id, page_no); one row per page holds only because
	 * PageModel.insertOrUpdatePage selects first and then chooses between update and insert.
	 */
	private void createPageTable(SQLiteDatabase db) {
		Log.v(TAG, "book_page create start");
		String sql = "CREATE TABLE ";
		sql += "page";
		sql += " (";
		sql += "book_id text not null , ";
		sql += "page_no integer not null , ";
		sql += "download_video_size text, ";
		sql += "download_video integer not null DEFAULT 1 ";
		sql += ")";
		db.execSQL(sql);
	}

	/**
	 * Because id is an integer primary key, SQLite assigns it when an insert leaves it out, as
	 * LinkModel.insertLink does. book_id has integer affinity, so the text ids that LinkModel
	 * passes are stored as numbers when they look numeric.
	 */
	private void createRegistryLinkTable(SQLiteDatabase db) {
		Log.v(TAG, "RegistryLink create start");
		String sql = "CREATE TABLE ";
		sql += "link";
		sql += " (";
		sql += "id integer primary key , ";
		sql += "book_id integer not null , ";
		sql += "page_no integer not null , ";
		sql += "goto_page_no integer , ";
		sql += "url text , ";
		sql += "comment text , ";
		sql += "kind integer not null ";
		sql += ")";
		db.execSQL(sql);
	}

	private void createBookGroupTable(SQLiteDatabase db) {
		Log.v(TAG, "book_group create start");
		String sql = "CREATE TABLE ";
		sql += "book_group_master";
		sql += " (";
		sql += "id integer not null primary key, ";
		sql += "book_group_name text, ";
		sql += "sort_no integer not null";
		sql += ")";
		db.execSQL(sql);
	}

	/**
	 * Functions called by the SQLiteOpenHelper
	 * 
	 * @param db
	 *            the database that holds tables
	 * @param oldVersion
	 *            old version number
	 * @param newVersion
	 *            new version number
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = null;

		Log.d(TAG, "onUpgrade : " + "oldVersion="+oldVersion + ", newVersion=" + newVersion);

		// This block runs only for version 1 files; the three columns it adds already appear in
		// createHistoryBookTable for new installs.
		if ((oldVersion == 1) && (newVersion > 1)) {

			Log.d(TAG, "historybook_master table upgrade start");
			
			try{
				
				sql = "ALTER TABLE ";
                sql += "history_book_master";
                sql += " add is_download_mode_selected integer";
                db.execSQL(sql);
                
            	sql = "ALTER TABLE ";
                sql += "history_book_master";
                sql += " add is_download_completed integer";
                db.execSQL(sql);
                
            	sql = "ALTER TABLE ";
                sql += "history_book_master";
                sql += " add downloaded_file_count integer";
                db.execSQL(sql);
                
                // Columns added by ALTER TABLE start as null in existing rows, so the counter is
                // set to 0 on every row.
                sql = "UPDATE ";
                sql += "history_book_master";
                sql += " SET downloaded_file_count = 0";
                db.execSQL(sql);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		// The later blocks use "oldVersion < n" with no newVersion check, because the helper
		// always asks for version 8.
		if ((oldVersion < 4) && (newVersion >= 4)) {
			Log.d(TAG, "bookmark_master table upgrade start");
			ContentValues cvl;

			try {
				// historybook_masterテーブルの変更
                sql = "ALTER TABLE ";
                sql += "history_book_master";
                sql += " add is_drm TEXT";
                db.execSQL(sql);
                
				sql = "ALTER TABLE ";
				sql += "bookmark_master";
				sql += " add book_id TEXT";
				db.execSQL(sql);
				Log.d(TAG, "update db is finished.");
				
				// book idとbook urlの取得 action
				sql = "SELECT ";
				sql += "id, book_url ";
				sql += "FROM ";
				sql += "history_book_master";

				// The id and book_url of every history row go into two parallel arrays, where
				// index i holds one row's pair, so each bookmark can later be matched by URL
				// without another query.
				Cursor c = db.rawQuery(sql, null);
				String[] book_id = new String[c.getCount()];
				String[] book_url = new String[c.getCount()];

				// 0件の場合は何もしない。
				if (c.getCount() > 0) {

					// 処理開始
					c.moveToFirst();

					for (int i = 0; i < c.getCount(); i++) {
						book_id[i] = c.getString(c.getColumnIndex("id"));
						book_url[i] = c.getString(c.getColumnIndex("book_url"));
						c.moveToNext();
					}

					c.close();

					// book idの追加update
					sql = "SELECT ";
					sql += "id, book_url ";
					sql += "FROM ";
					sql += "bookmark_master";

					String id_str = "";

					c = db.rawQuery(sql, null);

					// 0件の場合は何もしない。
					if (c.getCount() > 0) {

						// 処理開始
						c.moveToFirst();

						for (int i = 0; i < c.getCount(); i++) {

							cvl = new ContentValues();

							id_str = "";

							// A linear scan over all history rows in which the last match wins.
							// For example, with history rows (A, U) and (B, U), a bookmark with
							// URL U gets book_id B. With no match, the empty string is stored.
							for (int j = 0; j < book_url.length; j++) {
								if (book_url[j]
										.equals(c.getString(c
												.getColumnIndex("book_url")))) {
									id_str = book_id[j];
								}
							}

							cvl.put("book_id", id_str);
							// The row is chosen by the bookmark's own id, quoted as a string
							// literal; SQLite turns the text back into a number for comparison
							// with the integer key.
							db.update(
									"bookmark_master",
									cvl,
									"id = '"
											+ c.getString(c
													.getColumnIndex("id"))
											+ "'", null);
							c.moveToNext();
						}
					}

					c.close();
				}

				Log.d(TAG, "update db is finished.");

			} catch (Exception exep) {
				Log.v(TAG, String.valueOf(exep.getMessage()));
			}
		}

		// The page table was introduced at version 5, so any older file gets it here. If it
		// already exists, CREATE TABLE throws and only the log line records it.
		if (oldVersion < 5) {
			Log.d(TAG, "page table create start");

			try {
				// pageマスタを作成。
				createPageTable(db);

				Log.d(TAG, "update db is finished.");

			} catch (Exception exep) {
				Log.v(TAG, String.valueOf(exep.getMessage()));
			}
		}

		/** The book group upgrade **/
		if (oldVersion < 6) {
			Log.d(TAG, "book_group table create start");
			Log.d(TAG, "page table create start");
			Log.d(TAG, "historybook_master table upgrade start");
			
			try {
				
                sql = "ALTER TABLE ";
                sql += "history_book_master";
                sql += " add book_group_id integer not null DEFAULT 0";
                db.execSQL(sql);
                
                sql = "ALTER TABLE ";
                sql += "history_book_master";
                sql += " add history_date integer";
                db.execSQL(sql);
                
                sql = "ALTER TABLE ";
                sql += "history_book_master";
                sql += " add is_readed integer";
                db.execSQL(sql);

                ContentValues cvl = new ContentValues();
    			cvl.put("book_group_id", 0); 
    			// A null where clause updates every row. It sets book_group_id to 0 and, in the
    			// next step, marks every existing book as read with is_readed = 1.
    			db.update("history_book_master", cvl, null, null);
    			
                cvl = new ContentValues();
    			cvl.put("is_readed", 1); 
    			db.update("history_book_master", cvl, null, null);
    			
                createBookGroupTable(db);

                // link 
                createRegistryLinkTable(db);

				Log.d(TAG, "update db is finished.");

			} catch (Exception exep) {
				Log.v(TAG, String.valueOf(exep.getMessage()));
			}
		}

		if (oldVersion < 7) {
			Log.d(TAG, "book_group table create start");
			Log.d(TAG, "page table create start");
			Log.d(TAG, "historybook_master table upgrade start");
			
			try {
				
                sql = "ALTER TABLE ";
                sql += "history_book_master";
                sql += " add is_in_bookshelf integer";
                db.execSQL(sql);
                
                sql = "ALTER TABLE ";
                sql += "history_book_master";
                sql += " add is_in_historylist integer";
                db.execSQL(sql);

                // Every existing history row gets is_in_bookshelf and is_in_historylist set to 1,
                // replacing the null that ALTER TABLE leaves in the new columns.
                ContentValues cvl = new ContentValues();
    			cvl.put("is_in_bookshelf", 1); 
    			db.update("history_book_master", cvl, null, null);
    			
                cvl = new ContentValues();
    			cvl.put("is_in_historylist", 1); 
    			db.update("history_book_master", cvl, null, null);
    			
                createHistoryBookTable(db);

				Log.d(TAG, "update db is finished.");

			} catch (Exception exep) {
				Log.v(TAG, String.valueOf(exep.getMessage()));
			}
		}

		/** The v5.0 upgrade **/
		if (oldVersion < 8) {
			// Version 8 adds user_id and user_group_id as nullable text with no backfill, so rows
			// from before the upgrade keep null in both.
			Log.d(TAG, "historybook_master table upgrade starting,which is to app v5.0");
			
			try {
				
				sql = "ALTER TABLE ";
                sql += "history_book_master";
                sql += " add user_id text";
                db.execSQL(sql);

                sql = "ALTER TABLE ";
                sql += "history_book_master";
                sql += " add user_group_id text";
                db.execSQL(sql);

				Log.d(TAG, "update db is finished.");

			} catch (Exception exep) {
				Log.v(TAG, String.valueOf(exep.getMessage()));
			}
		}
	}
}
