/*
 * Shows the saved book groups under a header that counts the history books of group id 0, and
 * sends taps on to the register, update and menu screens. onStart rebuilds everything each time
 * the activity becomes visible: it reads the history books for the header, loads the groups from
 * BookGroupModel into a new BookGroupListAdapter, and hands both the model and the adapter to the
 * BookGroupListView. The edit icon flips a flag held both here and on the list view, then redraws
 * the rows. The register and update screens finish by starting this activity again, so the list is
 * re-read on return.
 */
package com.raldebex.ebookviewer.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;
import com.raldebex.ebookviewer.entity.BookGroup;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.model.BookGroupModel;
import com.raldebex.ebookviewer.model.HistoryBookModel;
import com.raldebex.ebookviewer.service.interfaces.SystemFileDownloadable;
import com.raldebex.ebookviewer.util.BookReloadConfirmable;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.view.BookGroupListAdapter;
import com.raldebex.ebookviewer.view.BookGroupListView;

import java.util.ArrayList;
import java.util.List;

public class BookGroupListActivity extends ListActivity implements SystemFileDownloadable, BookReloadConfirmable {
    private static final int MENU_REGISTRY = 1;
    private static final int MENU_HISTORY = 2;
    private static final int MENU_CONFIG = 3;
    /**
     * Book group id passed to getHistoryBooksByBookGroupId to fill the header count.
     */
    private static final int MY_BOOK_GROUP_ID = 0;
    public static ScrollView mScrollView = null;
    /**
     * Public and static, and reassigned on every onStart, so it refers to the list of the instance
     * that started most recently.
     */
    public static BookGroupListView mListView = null;
    private BookGroupModel mBookGroupModel;
    private HistoryBookModel mHistoryBookModel;
    private ArrayList<BookGroup> mBookGroups;
    private BookGroupListAdapter mAdapter;
    String mKey;
    Storage mStorage;
    /**
     * Starts false in each new instance; the edit icon toggles it together with
     * mListView.isEditMode so the two always match.
     */
    private boolean mIsEditMode = false;

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // The layout's list must be a BookGroupListView, because onStart casts getListView() to
        // that type.
        setContentView(R.layout.bookgrouplist);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Because this runs in onStart rather than onCreate, the count and the groups are re-read
        // whenever the user comes back to this screen.
        mHistoryBookModel = HistoryBookModel.getInstance(this);

        final List<HistoryBook> books = mHistoryBookModel.getHistoryBooksByBookGroupId(MY_BOOK_GROUP_ID);

        TextView books_txt = (TextView)findViewById(R.id.my_book_group_books);
        // For example, three history books in group 0 show as "( 3冊 )".
        books_txt.setText("( "+books.size()+"冊 )");
        books_txt.setTextColor(Color.BLACK);

        mBookGroupModel = BookGroupModel.getInstance(this);
        // Loads BookGroups to BookList
        mBookGroups = mBookGroupModel.getBookGroups();
        mAdapter = new BookGroupListAdapter(this, mBookGroupModel);
        mAdapter.setList(mBookGroups);

        mListView = (BookGroupListView) getListView();
        // The list view gets the model directly and is given it before the adapter is attached.
        mListView.mBookGroupModel = mBookGroupModel;
        mListView.setAdapter(mAdapter);

        ImageView bookGroupRegist = (ImageView)findViewById(R.id.book_group_add);
        bookGroupRegist.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                Intent intent = new Intent(getApplicationContext(), BookGroupRegisterActivity.class);
                startActivity(intent);
                // Finishing here means the register screen replaces this one; it starts a new list
                // activity when it is cancelled or Back is pressed.
                finish();
            }
        });

        final ImageView edit = (ImageView)findViewById(R.id.book_group_list_edit);
        edit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                // Each press flips the icon, this flag and the list view's flag; invalidateViews
                // then redraws the visible rows in the new mode.
                if (mIsEditMode == false) {
                    edit.setBackgroundResource(R.drawable.bookshelf_edit_over_list);
                    mIsEditMode = true;
                    mListView.isEditMode = true;
                } else {
                    edit.setBackgroundResource(R.drawable.bookshelf_edit_list);
                    mIsEditMode = false;
                    mListView.isEditMode = false;
                }
                mListView.invalidateViews();
            }
        });
    }

    protected void onListItemClick(ListView listView, View view, int position, long id) {

        super.onListItemClick(listView, view, position, id);

        // The row's position indexes the adapter, whose items are the BookGroup objects passed to
        // setList.
        BookGroup updateBookGroup = (BookGroup) getListView().getAdapter().getItem(position);
        Intent intent = new Intent(getApplicationContext(), BookGroupUpdateActivity.class);
        // These extra keys must match the ones BookGroupUpdateActivity reads in its onCreate.
        intent.putExtra("UPDATE_BOOK_GROUP_ID", updateBookGroup.getID());
        intent.putExtra("UPDATE_BOOK_GROUP_NAME", updateBookGroup.getBookGroupName());
        intent.putExtra("UPDATE_BOOK_GROUP_SORT_NO", updateBookGroup.getSortNo());
        startActivity(intent);
        // Finishing leaves only the update screen, which starts a fresh list when it is done.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // All three items share group 1 and order 0, so they appear in the order they are added.
        menu.add(1, MENU_REGISTRY, 0, R.string.registry).setIcon(R.drawable.menu_registry);
        menu.add(1, MENU_HISTORY, 0, R.string.history).setIcon(R.drawable.menu_history);
        menu.add(1, MENU_CONFIG, 0, R.string.config).setIcon(R.drawable.menu_config);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REGISTRY) {
            Intent intent = new Intent(getApplicationContext(), BookRegisterActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == MENU_HISTORY) {
            Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == MENU_CONFIG) {
            Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
            startActivity(intent);
        }
        // Returns true for every item, including ids that match none of the branches.
        return true;
    }

    /**
     * Interface callback that does nothing on this screen.
     */
    @Override
    public void systemFileDownloaded(Boolean result) {
    }

    /**
     * Interface callback that does nothing on this screen.
     */
    @Override
    public void BookReloadConfirmed() {
    }
}
