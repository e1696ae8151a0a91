/*
 * Lists the bookmarks stored for one book and lets the user add a bookmark, delete one or jump to
 * one. onCreate reads the book and page details from the launching intent. Those fields feed the
 * add button, which saves a bookmark for the page given in the intent, and the adapter, which
 * shows each row's page against the page count. After each add, each delete and each onResume,
 * loadBookmarks re-queries BookmarkModel and installs a fresh adapter, so the list follows the
 * stored data. Choosing a bookmark hands its zero-based page index back to the caller as the
 * result and closes the screen.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.ebookviewer.activity.viewer.SlideViewerActivity;
import com.raldebex.ebookviewer.component.DisplayInfo;
import com.raldebex.ebookviewer.entity.Bookmark;
import com.raldebex.ebookviewer.entity.Content;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.model.BookmarkModel;
import com.raldebex.ebookviewer.util.Util;

import java.util.ArrayList;

public class BookmarkListActivity extends Activity {
    /**
     * Static, so every instance shares it. onKeyDown sets it and onPause reads it, so leaving with
     * the back key does not pause the media player; onResume clears it again.
     */
    static Boolean mIsBackKeyPushed = false;
    private String mBookId, mBookUrl, mPageName;
    /**
     * When the intent lacks these extras, mPageNum defaults to -1, mPageCount to 0 and
     * mCurrentPageNo to 1.
     */
    private int mPageNum, mPageCount, mCurrentPageNo;
    /**
     * Assigned in CustomAdapter's constructor, so it is only set once loadBookmarks has built an
     * adapter.
     */
    private LayoutInflater mInflater;

    /**
     * Replaced on every loadBookmarks call; the click handlers index into it by list position.
     */
    private ArrayList<Bookmark> bookmarks;
    private DisplayInfo mDisplayInfo;
    private BookmarkModel bookmarkModel;

    // 目次に関連した情報
    ArrayList<Content> contents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppInfo.getLayoutIdentifier("bookmark"));

        mDisplayInfo = new DisplayInfo(this, 0);

        final Intent intent = getIntent();
        mBookUrl = intent.getStringExtra("book_url");
        mBookId = intent.getStringExtra("book_id");
        mPageNum = intent.getIntExtra("page_num", -1);
        mPageName = intent.getStringExtra("page_name");
        mPageCount = intent.getIntExtra("page_count", 0);
        mCurrentPageNo = intent.getIntExtra("current_page_no", 1);

        bookmarkModel = BookmarkModel.getInstance(this);
        // This first load runs before the add button is wired, and onResume loads again right
        // after onCreate.
        loadBookmarks(mBookId);

        //しおりを追加するボタンを設置
        ImageView transitionToAddBookmarkButton = (ImageView) findViewById(AppInfo.getIdIdentifier("TransitionToAddBookmarkButton"));
        transitionToAddBookmarkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The new bookmark carries only the book and page taken from the intent, with no
                // comment or relative URL.
                Bookmark obj = new Bookmark();
                obj.setBookId(mBookId);
                obj.setBookUrl(mBookUrl);
                obj.setPageNum(mPageNum);
                obj.setPageName(mPageName);
                bookmarkModel.addBookmark(obj);

                //DB讀み込み
                loadBookmarks(mBookId);
                Log.e("TEST", "bookmark is registerd.");
            }
        });
    }

    /**
     * Each call re-queries the model for this book id, sets the click listener again and installs
     * a new adapter rather than updating the old one.
     */
    public void loadBookmarks(String book_id) {
        ListView bookmarkListView = (ListView) findViewById(AppInfo.getIdIdentifier("ListView"));
        //ListViewのイベントリスナー
        bookmarkListView.setOnItemClickListener(new ClickEvent());
        //一応
        bookmarkListView.setScrollingCacheEnabled(false);
        //データ
        bookmarks = bookmarkModel.getBookmarks(book_id);
        //表示して
        bookmarkListView.setAdapter(new CustomAdapter(this, AppInfo.getLayoutIdentifier("bookmark_cell"), bookmarks));
    }

    public class ClickEvent implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            Intent intent = new Intent(BookmarkListActivity.this.getApplicationContext(), SlideViewerActivity.class);
            Log.d("tag", "リストクリックイベント");
            // Stored page numbers are one-based while the index extra is zero-based, so a bookmark
            // on page 5 sends index 4.
            intent.putExtra("index", bookmarks.get(position).getPageNum() - 1);
            // The intent is returned to the caller as the result and is not started here.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so that a later pause for any other reason pauses playback again.
        mIsBackKeyPushed = false;
        Util.resumeMediaPlayer();
        loadBookmarks(mBookId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause that follows a back key press leaves the player running; any other pause stops
        // it.
        if (!mIsBackKeyPushed)
            Util.pauseMediaPlayer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Any other key clears the flag, so only the last key pressed before the pause
            // decides.
            mIsBackKeyPushed = true;
        } else {
            mIsBackKeyPushed = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class CustomAdapter extends ArrayAdapter<Bookmark> {
        public CustomAdapter(Context context, int textViewResourceId, ArrayList<Bookmark> objects) {
            super(context, textViewResourceId, objects);
            // Sets the outer activity's inflater, which every getView call then uses.
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final Bookmark bookmark = getItem(position);
            // A new row is inflated on each call, and convertView is not reused.
            View view = mInflater.inflate(AppInfo.getLayoutIdentifier("bookmark_cell"), null);
            TextView page_name = (TextView) view.findViewById(AppInfo.getIdIdentifier("bookmark_page_name_txt"));
            // The name column takes 80% of the display width, for example 864 px on a display 1080
            // px wide.
            page_name.setLayoutParams(new LinearLayout.LayoutParams((int) (mDisplayInfo.getWidthPixels() * 0.8), LinearLayout.LayoutParams.WRAP_CONTENT));
            page_name.setText(bookmark.getPageName());
            page_name.setTextColor(Color.rgb(50, 50, 50));
            TextView page_num = (TextView) view.findViewById(AppInfo.getIdIdentifier("bookmark_page_num_txt"));
            // Shows, for example, "ページ番号：5 / 120"; the total is mPageCount, which is 0 when the
            // caller did not pass it.
            page_num.setText("ページ番号：" + bookmark.getPageNum() + " / " + String.valueOf(mPageCount));

            //アイテムをクリックしたら該当ページへ移る
            View.OnClickListener mListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BookmarkListActivity.this.getApplicationContext(), SlideViewerActivity.class);
                    Log.d("tag", "リストクリックイベント");
                    // Same conversion as ClickEvent: one-based page 5 becomes index 4.
                    intent.putExtra("index", bookmark.getPageNum() - 1);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            };
            view.setOnClickListener(mListener);

            Button delete_button = (Button) view.findViewById(AppInfo.getIdIdentifier("bookmark_delete_button"));
            delete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the bookmark, then reloads so its row disappears.
                    bookmarkModel.deleteBookmark(bookmark);
                    loadBookmarks(mBookId);
                }
            });
            return view;
        }
    }
}
