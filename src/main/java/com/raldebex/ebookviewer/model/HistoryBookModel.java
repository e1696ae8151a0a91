/*
 * Stores and reads e-book records in the SQLite table history_book_master, where one row can
 * belong to a group's bookshelf, to the reading-history list, or to both. Queries go through a
 * single cursor field that every reader reassigns and closes, and getHistoryBook(Cursor) and
 * getContentValues map each row to a HistoryBook and back. sort_no orders the shelf: an insert
 * shifts every row down one and puts the new row at 1, and deletes from the shelf first close the
 * gap above the removed position. Each removal clears one membership flag while the other is still
 * set, and deletes the row only when neither applies.
 */
package com.raldebex.ebookviewer.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.ebookviewer.entity.Book;
import com.raldebex.ebookviewer.entity.HistoryBook;

import java.util.ArrayList;

/**
 * Lazily created singleton over the shared table; all state lives in the database plus the one
 * cursor field.
 */
public class HistoryBookModel extends Model {

    /**
     * Shared instance, reset to null by close() so the next getInstance call builds a new model.
     */
    private static HistoryBookModel mHistoryBookModel = null;

    /**
     * Keeps the Context of the first call only; later calls return the existing instance and
     * ignore their argument until close() runs.
     */
    public static HistoryBookModel getInstance(Context context) {
        if (mHistoryBookModel == null) {
            mHistoryBookModel = new HistoryBookModel(context);
        }
        return mHistoryBookModel;
    }

    /**
     * Closes the base model first, then any cursor left in c, and forgets the singleton so the
     * next getInstance call starts fresh.
     */
    @Override
    public void close() {
        super.close();
        if (c != null) {
            c.close();
        }
        mHistoryBookModel = null;
    }

    private HistoryBookModel(Context context) {
        super(context);
    }

    /**
     * One cursor shared by every query method; each call overwrites it, so a method must finish
     * reading its rows before it calls another query method.
     */
    private Cursor c;

    // すべての本データを取得する
    // Function to get all book data
    public ArrayList<HistoryBook> getHistoryBooks() {
        // Returns every row ordered by sort_no, whether it is on a shelf, in the history list or
        // both; an empty table gives an empty list, never null.
        Log.v("HistoryBookModel", "getHistoryBooks");
        String query = "select * from history_book_master ORDER BY sort_no";

        // Reopens the database through getWritableDatabase when an earlier close() left the handle
        // closed, so the query below has a live connection.
        if (mDatabase.isOpen() == false) {
            mDatabase = getWritableDatabase();
        }

        c = mDatabase.rawQuery(query, null);

        ArrayList<HistoryBook> records = new ArrayList<HistoryBook>();

        if (c.getCount() <= 0) {
            c.close();
            return records;
        }
        // Reads exactly getCount() rows, starting at the first and converting each current row
        // before advancing.
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            HistoryBook history_book = getHistoryBook(c);
            records.add(history_book);
            c.moveToNext();
        }
        c.close();
        return records;
    }

    /**
     * Searches one group's shelf by title and returns the matches in sort_no order.
     */
    public ArrayList<HistoryBook> getSearchResultInBookShelf(int book_group_id, String searchWord) {

        if (mDatabase.isOpen() == false) {
            mDatabase = getWritableDatabase();
        }

        // スペース条件を指定
        searchWord = searchWord.replaceAll("^[ \t　]+|[ \t　]+$", "");

        String query = "select * from history_book_master WHERE title LIKE ? " +
                " AND book_group_id = " + book_group_id + " AND is_in_bookshelf = 1 " +
                " ORDER BY sort_no";

        // Only the search word is bound as a parameter, so a % or _ that the user types still acts
        // as a LIKE wildcard.
        c = mDatabase.rawQuery(
                query,
                new String[]{"%" + searchWord + "%"});

        ArrayList<HistoryBook> records = new ArrayList<HistoryBook>();

        if (c.getCount() <= 0) {
            c.close();
            return records;
        }
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            HistoryBook history_book = getHistoryBook(c);
            records.add(history_book);
            c.moveToNext();
        }
        c.close();
        return records;
    }

    /**
     * Returns the rows of one group that are flagged as on the shelf, in sort_no order; the
     * per-group sort helpers below work on this list.
     */
    public ArrayList<HistoryBook> getHistoryBooksInBookShelf(int book_group_id) {

        if (mDatabase.isOpen() == false) {
            mDatabase = getWritableDatabase();
        }

        // book_group_id is an int, so joining it into the SQL text can only add digits.
        String query = "select * from history_book_master WHERE book_group_id = " + book_group_id + " AND is_in_bookshelf = 1 " +
                " ORDER BY sort_no";

        c = mDatabase.rawQuery(
                query,
                null);

        ArrayList<HistoryBook> records = new ArrayList<HistoryBook>();

        if (c.getCount() <= 0) {
            c.close();
            return records;
        }
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            HistoryBook history_book = getHistoryBook(c);
            records.add(history_book);
            c.moveToNext();
        }
        c.close();
        return records;
    }

    /**
     * History list, newest history_date first; shelf-only rows, whose is_in_historylist is 0, are
     * left out.
     */
    public ArrayList<HistoryBook> getHistoryBooksInHistoryBookListDescendingHistoryDate() {

        if (mDatabase.isOpen() == false) {
            mDatabase = getWritableDatabase();
        }

        String query = "select * from history_book_master WHERE is_in_historylist = 1 " +
                " ORDER BY history_date DESC";

        c = mDatabase.rawQuery(
                query,
                null);

        ArrayList<HistoryBook> records = new ArrayList<HistoryBook>();

        if (c.getCount() <= 0) {
            c.close();
            return records;
        }
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            HistoryBook history_book = getHistoryBook(c);
            records.add(history_book);
            c.moveToNext();
        }
        c.close();
        return records;
    }

    /**
     * Same filter as the descending variant, with the oldest history_date first.
     */
    public ArrayList<HistoryBook> getHistoryBooksInHistoryBookListAscendingHistoryDate() {

        if (mDatabase.isOpen() == false) {
            mDatabase = getWritableDatabase();
        }

        String query = "select * from history_book_master WHERE is_in_historylist = 1 " +
                " ORDER BY history_date ASC";

        c = mDatabase.rawQuery(
                query,
                null);

        ArrayList<HistoryBook> records = new ArrayList<HistoryBook>();

        if (c.getCount() <= 0) {
            c.close();
            return records;
        }
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            HistoryBook history_book = getHistoryBook(c);
            records.add(history_book);
            c.moveToNext();
        }
        c.close();
        return records;
    }

    /**
     * Builds a HistoryBook from the cursor's current row by looking up each column by name; the
     * caller positions the cursor and closes it. Every column read here has a matching put in
     * getContentValues, so adding or renaming a column needs both methods changed.
     */
    public HistoryBook getHistoryBook(Cursor c) {
        HistoryBook history_book = new HistoryBook();

        history_book.setId(c.getString(c.getColumnIndex("id")));
        history_book.setPassword(c.getString(c.getColumnIndex("password")));

        history_book.setBookUrl(c.getString(c.getColumnIndex("book_url")));
        history_book.setUserID(c.getString(c.getColumnIndex("user_id")));
        history_book.setUserGroupID(c.getString(c.getColumnIndex("user_group_id")));
        history_book.setAuthorString(c.getString(c.getColumnIndex("author_string")));

        history_book.setAuthVersion(c.getString(c.getColumnIndex("auth_version")));

        history_book.setName(c.getString(c.getColumnIndex("name")));
        history_book.setTitle(c.getString(c.getColumnIndex("title")));
        history_book.setTotal(c.getString(c.getColumnIndex("total")));

        // Flags are stored as integers; any non-zero value reads as true, matching the 1/0 that
        // getContentValues writes.
        history_book.setToright(c.getInt(c.getColumnIndex("toright")) != 0);
        history_book.setCover(c.getInt(c.getColumnIndex("cover")) != 0);

        history_book.setW(c.getString(c.getColumnIndex("w")));

        history_book.setH(c.getString(c.getColumnIndex("h")));

        history_book.setDivW(c.getString(c.getColumnIndex("div_w")));

        history_book.setDivH(c.getString(c.getColumnIndex("div_h")));

        history_book.setXmlkey(c.getString(c.getColumnIndex("xml_key")));

        history_book.setBookMusicFileName(c.getString(c.getColumnIndex("book_music_file_name")));

        history_book.setZooms(c.getString(c.getColumnIndex("zooms")));

        history_book.setParsingName(c.getInt(c.getColumnIndex("is_parsing_name")) != 0);
        history_book.setParsingTitle(c.getInt(c.getColumnIndex("is_parsing_title")) != 0);
        history_book.setParsingTotal(c.getInt(c.getColumnIndex("is_parsing_total")) != 0);
        history_book.setParsingW(c.getInt(c.getColumnIndex("is_parsing_w")) != 0);
        history_book.setParsingH(c.getInt(c.getColumnIndex("is_parsing_h")) != 0);
        history_book.setParsingDiv(c.getInt(c.getColumnIndex("is_parsing_div")) != 0);
        history_book.setParsingStep(c.getInt(c.getColumnIndex("is_parsing_step")) != 0);
        history_book.setParsingXmlKey(c.getInt(c.getColumnIndex("is_parsing_xml_key")) != 0);
        history_book.setParsingBookMusic(c.getInt(c.getColumnIndex("is_parsing_book_music")) != 0);
        history_book.setParsedError(c.getInt(c.getColumnIndex("is_parsed_error")) != 0);

        history_book.setBookXMLParsedLocalOnly(c.getInt(c.getColumnIndex("is_book_xml_parsed_local_only")) != 0);

        history_book.setHavingCover(c.getInt(c.getColumnIndex("is_having_cover")) != 0);
        history_book.setToLeft(c.getInt(c.getColumnIndex("is_to_left")) != 0);
        history_book.setHavingDownloadMode(c.getInt(c.getColumnIndex("is_having_download_mode")) != 0);
        history_book.setHavingStreamingMode(c.getInt(c.getColumnIndex("is_having_streaming_mode")) != 0);

        // sort_no and book_group_id are read as ints, while counts and sizes such as total, w and
        // downloaded_file_count stay strings.
        history_book.setSortNo(c.getInt(c.getColumnIndex("sort_no")));

        history_book.setDownloadModeSelected(c.getInt(c.getColumnIndex("is_download_mode_selected")) != 0);
        history_book.setDownloadCompleted(c.getInt(c.getColumnIndex("is_download_completed")) != 0);
        history_book.setDownloadedFileCount(c.getString(c.getColumnIndex("downloaded_file_count")));
        history_book.setIsDrm(c.getInt(c.getColumnIndex("is_drm")) != 0);

        history_book.setBookGroupId(c.getInt(c.getColumnIndex("book_group_id")));

        history_book.setHistory_date(c.getString(c.getColumnIndex("history_date")));

        history_book.setReaded(c.getInt(c.getColumnIndex("is_readed")) != 0);

        history_book.setIsInBookShelf(c.getInt(c.getColumnIndex("is_in_bookshelf")) != 0);
        history_book.setIsInHistoryList(c.getInt(c.getColumnIndex("is_in_historylist")) != 0);

        return history_book;
    }

    /**
     * Scans every row in sort_no order and compares the first result column with book_id,
     * returning the first matching row as a HistoryBook, or null when none match or the table is
     * empty.
     */
    public HistoryBook getHistoryBookByBookId(String book_id) {
        Log.v("HistoryBookModel", "getHistoryBooks");
        String query = "select * from history_book_master ORDER BY sort_no";

        c = mDatabase.rawQuery(query, null);

        if (c.getCount() <= 0) {
            c.close();
            return null;
        }
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            // Compares by column position 0, so it depends on the table's first column holding the
            // id that book_id is checked against.
            String id = c.getString(0);
            if (book_id.equals(id)) {
                HistoryBook history_book = getHistoryBook(c);
                c.close();
                return history_book;
            }
            c.moveToNext();
        }
        c.close();
        return null;
    }

    /**
     * Closes the gap left by a removed position over the whole table. For example, with sort_no
     * values 1, 2, 3, 4 and a source of 2, rows 3 and 4 become 2 and 3, and row 1 is untouched.
     * Each changed row is written back on its own through updateHistoryBook.
     */
    public void moveSortNoAhead(int sortNo_source) {
        ArrayList<HistoryBook> historybooks = getHistoryBooks();
        for (int i = 0; i < historybooks.size(); i++) {
            if (historybooks.get(i).getSortNo() > sortNo_source) {
                historybooks.get(i).setSortNo(historybooks.get(i).getSortNo() - 1);
                updateHistoryBook(historybooks.get(i));
            }
        }
    }

    /**
     * Same gap closing, limited to the shelf rows of one group; rows of other groups and rows not
     * on a shelf keep their numbers.
     */
    public void moveSortNoAhead(int sortNo_source, int bookGroupId) {
        ArrayList<HistoryBook> historybooks = getHistoryBooksInBookShelf(bookGroupId);
        for (int i = 0; i < historybooks.size(); i++) {
            if (historybooks.get(i).getSortNo() > sortNo_source) {
                historybooks.get(i).setSortNo(historybooks.get(i).getSortNo() - 1);
                updateHistoryBook(historybooks.get(i));
            }
        }
    }

    /**
     * Makes room at the front for a row moving up from sortNo_source: every row numbered below it
     * moves back one, so 1, 2, 3 become 2, 3, 4 for a source of 4. The row at the source position
     * itself is not changed.
     */
    public void moveSortNoBehind(int sortNo_source) {
        ArrayList<HistoryBook> historybooks = getHistoryBooks();
        for (int i = 0; i < historybooks.size(); i++) {
            if (historybooks.get(i).getSortNo() < sortNo_source) {
                historybooks.get(i).setSortNo(historybooks.get(i).getSortNo() + 1);
                updateHistoryBook(historybooks.get(i));
            }
        }
    }

    /**
     * Adds one to every row's sort_no so that position 1 is free; insertOrUpdateHistoryBook calls
     * this before inserting a new row at 1.
     */
    public void moveSortNoBehind() {
        ArrayList<HistoryBook> historybooks = getHistoryBooks();
        for (int i = 0; i < historybooks.size(); i++) {
            historybooks.get(i).setSortNo(historybooks.get(i).getSortNo() + 1);
            updateHistoryBook(historybooks.get(i));
        }
    }

    /**
     * Frees position 1 within one group's shelf by adding one to each of its rows.
     */
    public void moveSortNoBehindByGroupId(int groupId) {
        ArrayList<HistoryBook> historybooks = getHistoryBooksInBookShelf(groupId);
        for (int i = 0; i < historybooks.size(); i++) {
            historybooks.get(i).setSortNo(historybooks.get(i).getSortNo() + 1);
            updateHistoryBook(historybooks.get(i));
        }
    }

    /**
     * Renumbers all rows 1..n in their current sort_no order, which removes gaps and duplicates.
     * For example, 1, 3, 3, 7 becomes 1, 2, 3, 4, and rows with equal numbers keep the order in
     * which the query returned them.
     */
    public void repairSortNo() {
        ArrayList<HistoryBook> historybooks = getHistoryBooks();
        for (int i = 0; i < historybooks.size(); i++) {
            historybooks.get(i).setSortNo(i + 1);
            updateHistoryBook(historybooks.get(i));
        }
    }

    /**
     * Same renumbering, limited to one group's shelf rows; rows outside that group keep whatever
     * numbers they have.
     */
    public void repairSortNo(int book_group_id) {
        ArrayList<HistoryBook> historybooks = getHistoryBooksInBookShelf(book_group_id);
        for (int i = 0; i < historybooks.size(); i++) {
            historybooks.get(i).setSortNo(i + 1);
            updateHistoryBook(historybooks.get(i));
        }
    }

    /**
     * Debug aid that logs each row's list index next to its stored sort_no, in sort_no order.
     */
    public void showSortNo() {
        ArrayList<HistoryBook> historybooks = getHistoryBooks();
        for (int i = 0; i < historybooks.size(); i++) {
            Log.d("sortNo", "i=" + i + " sortNo=" + historybooks.get(i).getSortNo());
        }
    }

    /**
     * Upserts by id. An existing row is overwritten with every column of the object, including the
     * object's own sort_no. A new row goes to the front of the table order. Returns false when an
     * update or insert throws.
     */
    public boolean insertOrUpdateHistoryBook(HistoryBook history_book) {
        Log.v("HistoryBookModel", "addHistoryBook");
        // 記録重複のチェック条件
        String query = "select * from history_book_master WHERE id = ?";

        if (mDatabase.isOpen() == false) {
            mDatabase = getWritableDatabase();
        }

        // The id is bound as a parameter, and only the row count is used to choose between update
        // and insert.
        c = mDatabase.rawQuery(query, new String[]{String.valueOf(history_book.getId())});
        // The cursor is closed in both branches before any other query runs, because
        // moveSortNoBehind reuses and replaces the shared field c.
        if (c.getCount() > 0) {
            // 本データは既に存在する
            c.close();
            try {
                //本データをUpdateする
                mDatabase.update("history_book_master", getContentValues(history_book),
                        "id = ?", new String[]{String.valueOf(history_book.getId())});
                return true;

            } catch (Exception e) {
                e.getStackTrace();
                return false;
            }
        } else {
            // 本データはまだ存在しない
            c.close();
            // 本データをInsertする
            // 歴史本の表示順番設定
            moveSortNoBehind();
            // moveSortNoBehind has already pushed every existing row back by one, so sort_no 1 is
            // free for the new row; without that shift two rows would share position 1.
            history_book.setSortNo(1);

            try {
                mDatabase.insert("history_book_master", null, getContentValues(history_book));
                Log.v("TEST", "INSERT");
                return true;

            } catch (Exception e) {
                e.getStackTrace();
                return false;
            }
        }
    }

    /**
     * Removes the row outright and renumbers the whole table so the positions behind it move up by
     * one.
     */
    public boolean deleteHistoryBook(HistoryBook history_book) {
        try {
            // The renumbering runs first and excludes the removed row itself, because only rows
            // with a larger sort_no change.
            moveSortNoAhead(history_book.getSortNo());
            mDatabase.delete("history_book_master", "id = ?",
                    new String[]{String.valueOf(history_book.getId())});
            return true;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Takes the book off one group's shelf. The group's numbering is compacted first. If the book
     * is still in the history list, only its shelf flag is cleared and the row stays; otherwise
     * the row is deleted.
     */
    public boolean deleteHistoryBookFromBookShelf(HistoryBook history_book, int book_group_id) {
        try {
            moveSortNoAhead(history_book.getSortNo(), book_group_id);
            // 「歴史本リスト」の場合：「本棚の本」からやってきたら、「歴史本リスト」へ戻る
            if (history_book.isInHistoryList()) {
                // The whole object is written back, so any other field changes the caller made on
                // history_book are saved here too.
                history_book.setIsInBookShelf(false);
                mDatabase.update("history_book_master", getContentValues(history_book),
                        "id = ?", new String[]{String.valueOf(history_book.getId())});
            } else {
                mDatabase.delete("history_book_master", "id = ?",
                        new String[]{String.valueOf(history_book.getId())});
            }

            return true;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Leaves sort_no alone because the history list is ordered by history_date. The row is kept
     * with only its history flag cleared while it is still on a shelf, and deleted otherwise.
     */
    public boolean deleteHistoryBookFromHistoryBookList(HistoryBook history_book) {
        try {
            // 「歴史本リスト」の場合：「本棚の本」からやってきたら、「本棚の本」へ戻る
            if (history_book.isInBookShelf()) {
                history_book.setIsInHistoryList(false);
                mDatabase.update("history_book_master", getContentValues(history_book),
                        "id = ?", new String[]{String.valueOf(history_book.getId())});
            } else {
                mDatabase.delete("history_book_master", "id = ?",
                        new String[]{String.valueOf(history_book.getId())});
            }

            return true;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Writes many sort_no values in one statement. Two books produce "CASE WHEN id = ? THEN ? WHEN
     * id = ? THEN ? ELSE sort_no END" with arguments [id1, sort1, id2, sort2].
     */
    public boolean updateSortNoHistoryBook(ArrayList<HistoryBook> history_books) {
        try {
            String query = "UPDATE history_book_master SET sort_no = CASE ";
            ArrayList<Object> args = new ArrayList<Object>();

            for (HistoryBook hist : history_books) {
                // Ids and numbers are bound as strings, in pairs that follow the placeholder order
                // of each WHEN clause.
                query += " WHEN id = ? THEN ?";
                args.add(String.valueOf(hist.getId()));
                args.add(String.valueOf(hist.getSortNo()));
            }
            // The statement has no WHERE clause, so every row is evaluated; the ELSE branch keeps
            // the current sort_no of rows that are not in the list.
            query += " ELSE sort_no END ";

            // Any exception during execution is caught below and reported as false.
            mDatabase.execSQL(query, args.toArray());
            return true;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Overwrites every column of the row whose id matches; when no row has that id nothing changes
     * and the method still returns true.
     */
    public boolean updateHistoryBook(HistoryBook history_book) {
        try {
            mDatabase.update("history_book_master", getContentValues(history_book),
                    "id = ?", new String[]{String.valueOf(history_book.getId())});
            return true;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Inverse of getHistoryBook(Cursor): puts one value per table column, including id, so the
     * same map serves both insert and update.
     */
    public ContentValues getContentValues(HistoryBook history_book) {
        ContentValues values = new ContentValues();
        values.put("id", history_book.getId());
        values.put("password", history_book.getPassword());
        values.put("book_url", history_book.getBookUrl());
        values.put("user_id", history_book.getUserID());
        values.put("user_group_id", history_book.getUserGroupID());
        values.put("author_string", history_book.getAuthorString());
        values.put("auth_version", history_book.getAuthVersion());
        values.put("name", history_book.getName());
        values.put("title", history_book.getTitle());
        values.put("total", history_book.getTotal());

        // Booleans are stored as 1 or 0, which getHistoryBook reads back as non-zero equals true.
        values.put("toright", history_book.getToright() ? 1 : 0);
        values.put("cover", history_book.getCover() ? 1 : 0);

        values.put("w", history_book.getW());
        values.put("h", history_book.getH());

        values.put("div_w", history_book.getDivW());
        values.put("div_h", history_book.getDivH());

        values.put("xml_key", history_book.getXmlkey());
        values.put("book_music_file_name", history_book.getBookMusicFileName());
        values.put("zooms", history_book.getZooms());

        values.put("is_parsing_name", history_book.isParsingName() ? 1 : 0);
        values.put("is_parsing_title", history_book.isParsingTitle() ? 1 : 0);
        values.put("is_parsing_total", history_book.isParsingTotal() ? 1 : 0);
        values.put("is_parsing_w", history_book.isParsingW() ? 1 : 0);
        values.put("is_parsing_h", history_book.isParsingH() ? 1 : 0);
        values.put("is_parsing_div", history_book.isParsingDiv() ? 1 : 0);
        values.put("is_parsing_step", history_book.isParsingStep() ? 1 : 0);
        values.put("is_parsing_xml_key", history_book.isParsingXmlKey() ? 1 : 0);
        values.put("is_parsing_book_music", history_book.isParsingBookMusic() ? 1 : 0);
        values.put("is_parsed_error", history_book.isParsedError() ? 1 : 0);

        values.put("is_book_xml_parsed_local_only", history_book.isBookXMLParsedLocalOnly() ? 1 : 0);

        values.put("is_having_cover", history_book.isHavingCover() ? 1 : 0);
        values.put("is_to_left", history_book.isToLeft() ? 1 : 0);
        values.put("is_having_download_mode", history_book.isHavingDownloadMode() ? 1 : 0);
        values.put("is_having_streaming_mode", history_book.isHavingStreamingMode() ? 1 : 0);

        values.put("sort_no", history_book.getSortNo());

        values.put("is_download_mode_selected", history_book.isDownloadModeSelected() ? 1 : 0);

        values.put("is_download_completed", history_book.getIsDownloadCompleted() ? 1 : 0);
        values.put("downloaded_file_count", history_book.getDownloadedFileCount());

        values.put("is_drm", history_book.isDrm() ? 1 : 0);

        values.put("book_group_id", history_book.getBookGroupId());
        values.put("history_date", history_book.getHistory_date());
        values.put("is_readed", history_book.isReaded() ? 1 : 0);

        values.put("is_in_bookshelf", history_book.isInBookShelf() ? 1 : 0);
        values.put("is_in_historylist", history_book.isInHistoryList() ? 1 : 0);

        return values;
    }

    // 歴史本のデータ更新
    public void setHistoryBookData(HistoryBook history_book, Book b, Boolean isDownloadModeSelected,
                                   boolean setDownloadFileCountZero) {
        // Copies book metadata from b into history_book in memory only; the caller must then pass
        // it to insertOrUpdateHistoryBook or updateHistoryBook to persist it. Id, URL, user,
        // sort_no, group, history date and the name, title, total, size, xml-key and music parsing
        // flags keep their current values.
        history_book.setAuthVersion(b.getAuthVersion());

        history_book.setName(b.getName());
        history_book.setTitle(b.getTitle());
        history_book.setTotal(b.getTotal());

        history_book.setToright(b.getToRight());
        history_book.setCover(b.getCover());

        // A null width or height from b is stored as an empty string rather than null; otherwise
        // its toString() form is kept.
        if (b.getW() == null) {
            history_book.setW("");
        } else {
            history_book.setW(b.getW().toString());
        }

        if (b.getH() == null) {
            history_book.setH("");
        } else {
            history_book.setH(b.getH().toString());
        }

        history_book.setDivW(b.getDivW());
        history_book.setDivH(b.getDivH());

        history_book.setXmlkey(b.getXmlkey());
        history_book.setBookMusicFileName(b.getBookMusicFileName());
        history_book.setZooms(b.getZooms());

        history_book.setParsingDiv(b.getIsParsingDiv());
        history_book.setParsingStep(b.getIsParsingStep());
        history_book.setParsedError(b.getIsParsedError());
        history_book.setBookXMLParsedLocalOnly(b.getIsBookXMLParsedLocalOnly());

        history_book.setHavingCover(b.getIsHavingCover());
        history_book.setToLeft(b.getIsToLeft());
        history_book.setHavingDownloadMode(b.getIsHavingDownloadMode());
        history_book.setHavingStreamingMode(b.getIsHavingStreamingMode());
        history_book.setIsDrm(b.isDrm());

        // The Boolean parameter is passed through unchanged.
        history_book.setDownloadModeSelected(isDownloadModeSelected);

        // When requested, resets the download progress to "0" files and not completed; otherwise
        // the existing progress is kept.
        if (setDownloadFileCountZero) {
            history_book.setDownloadedFileCount("0");
            history_book.setDownloadCompleted(false);
        }

        // Updating book data always marks the record as on a shelf, even when it had been in the
        // history list only.
        history_book.setIsInBookShelf(true);
    }

    /**
     * Returns every row of a group, whether or not it is flagged on the shelf, in whatever order
     * the database returns them.
     */
    public ArrayList<HistoryBook> getHistoryBooksByBookGroupId(int book_group_id) {
        Log.v("HistoryBookModel", "getHistoryBooksByBookGroupId");
        // The int group id joins the SQL text as digits only.
        String query = "SELECT * FROM history_book_master WHERE book_group_id = " + book_group_id;

        c = mDatabase.rawQuery(query, null);

        ArrayList<HistoryBook> records = new ArrayList<HistoryBook>();

        if (c.getCount() <= 0) {
            c.close();
            return records;
        }
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            HistoryBook history_book = getHistoryBook(c);
            records.add(history_book);
            c.moveToNext();
        }
        c.close();
        return records;
    }

    /**
     * Loads the single row whose id equals bookId.
     */
    public HistoryBook getHistoryBook(String bookId) {
        Log.v("HistoryBookModel", "addHistoryBook");
        String query = "select * from history_book_master WHERE id = ?";

        c = mDatabase.rawQuery(query, new String[]{String.valueOf(bookId)});

        // The result of moveToFirst is not checked, so the row read below exists only when an id
        // match was found.
        c.moveToFirst();

        HistoryBook history_book = getHistoryBook(c);

        c.close();
        return history_book;
    }

    /**
     * Reports whether any row has this id; the cursor is closed only on the found path.
     */
    public boolean isExists(String bookId) {
        Log.v("HistoryBookModel", "addHistoryBook");
        // 記録重複のチェック条件
        String query = "select * from history_book_master WHERE id = ?";

        c = mDatabase.rawQuery(query, new String[]{String.valueOf(bookId)});

        // Only the row count is used, and no row data is read.
        if (c.getCount() > 0) {
            // 本データは既に存在する
            c.close();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Builds a new id from the fixed prefix and a number one above the highest suffix already used
     * with that prefix; ids without the prefix are ignored.
     */
    public String getNewUrlDirectBookId() {
        Log.v("HistoryBookModel", "getNewUrlDirectBookId");
        String query = "select id from history_book_master";

        c = mDatabase.rawQuery(query, null);

        int maxId = 0;

        // An empty table skips the scan, leaves maxId at 0, and the first id gets suffix 1.
        if (c.getCount() > 0) {

            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                String historyBookId = c.getString(0);
                // IDs of URL-direct books are the prefix followed by a running number
                if (historyBookId.startsWith("startiasoft.com000")) {
                    // For example, existing suffixes 3 and 12 give maxId 12 and a new suffix of
                    // 13. A suffix that is not a decimal int makes parseInt throw
                    // NumberFormatException out of this method.
                    int currentId = Integer.parseInt(
                            historyBookId.substring("startiasoft.com000".length()));
                    if (maxId < currentId) {
                        maxId = currentId;
                    }
                }
                c.moveToNext();
            }
        }
        c.close();
        // Gaps are not reused: after a deletion the next id still continues from the highest
        // suffix that remains.
        return "startiasoft.com000" + (maxId + 1);
    }
}
