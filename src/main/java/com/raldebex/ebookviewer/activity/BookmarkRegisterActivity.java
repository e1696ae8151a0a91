/*
 * Shows a form for saving a bookmark with a comment and a relative URL for the page passed in the
 * launching intent. The add button builds a Bookmark from the intent's book id, URL, page number
 * and page name plus the two text fields, saves it through BookmarkModel and closes the screen.
 * The cancel button closes the screen without saving. No result is set on either path.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.entity.Bookmark;
import com.raldebex.ebookviewer.model.BookmarkModel;

/**
 * しおりコメント登録画面
 */
public class BookmarkRegisterActivity extends Activity {
    // ログのタグ
    private static final String TAG = "BookmarkRegist";

    // 電子ブックに関するもの
    private BookmarkModel mBookmarkModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark_regist);

        // しおりテーブルの管理インスタンス
        mBookmarkModel = BookmarkModel.getInstance(this);

        // 遷移元から渡された情報
        final Intent intent = getIntent();
        final String bookId = intent.getStringExtra("book_id");
        final String bookUrl = intent.getStringExtra("book_url");
        // Defaults to -1 when the caller omits the page number, and that value is stored
        // unchanged.
        final int pageNumber = intent.getIntExtra("page_num", -1);
        final String pageName = intent.getStringExtra("page_name");

        // ビューのイベントなど
        final EditText comment = (EditText) findViewById(R.id.comment);
        final EditText relativeUrl = (EditText) findViewById(R.id.relative_url);

        // しおりコメント登録ボタンのイベントリスナ設定
        ImageView addImageView = (ImageView) findViewById(R.id.add);
        addImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DBにブックマークコメントを保存
                Bookmark obj = new Bookmark();
                obj.setBookId(bookId);
                obj.setBookUrl(bookUrl);
                obj.setPageNum(pageNumber);
                obj.setPageName(pageName);
                // Both fields are read when the button is clicked, so empty fields are saved as
                // empty strings.
                obj.setComment(comment.getText().toString());
                obj.setRelativeUrl(relativeUrl.getText().toString());
                mBookmarkModel.addBookmark(obj);
                Log.d(TAG, "bookmark is registed");
                finish();
            }
        });

        // キャンセルボタンのイベントリスナ設定
        ImageView cancelImageView = (ImageView) findViewById(R.id.cancel);
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 単にアクティビティを終了する
                finish();
            }
        });
    }
}
