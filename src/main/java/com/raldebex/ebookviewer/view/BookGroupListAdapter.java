/*
 * Feeds the book group list: each row shows a group's name, the number of history books filed
 * under it, and a delete button that is visible only while the activity's shared list view is in
 * edit mode. Rows live in a static list, so static helpers can reshape it while a row is dragged.
 * Touching a row's image swaps the group for a placeholder, builds a floating view for it and
 * flags the list view as moving. Confirmed deletion removes the group with its books, bookmarks,
 * pages and cache files, then closes the gap in sort numbers.
 */
package com.raldebex.ebookviewer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.BookGroupListActivity;
import com.raldebex.ebookviewer.entity.BookGroup;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.model.BookGroupModel;
import com.raldebex.ebookviewer.model.BookmarkModel;
import com.raldebex.ebookviewer.model.HistoryBookModel;
import com.raldebex.ebookviewer.model.PageModel;
import com.raldebex.ebookviewer.util.BookUtil;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.StorageUtil;

import java.util.ArrayList;
import java.util.List;

public class BookGroupListAdapter extends BaseAdapter {
	/**
	 * Static so that addEntry, addEmptyEntry and removeEmptyEntry can edit it without an adapter
	 * instance; setList must run before the list view asks for a count, or getCount dereferences
	 * null.
	 */
	static List<BookGroup> mItems = null;
	/**
	 * Floating row for the group being dragged, rebuilt by buildEmptyView on each touch of a sort
	 * image.
	 */
	public static View mEmptyView = null;
	/**
	 * One shared placeholder marks the slot a dragged group left; removeEmptyEntry drops it with
	 * List.remove(Object), which takes out the first element equal to it.
	 */
	private static BookGroup mEmptyEntry = new BookGroup();
	private BookGroupListActivity mBookGroupList = null;
	private BookGroupModel mBookGroupModel;
	private HistoryBookModel mHistoryBookModel;
	private final Storage mStorage;
	/**
	 * Written by both getView and buildEmptyView, so it holds whichever count was computed last.
	 */
	private int mbooks = 0;

	public BookGroupListAdapter(BookGroupListActivity bookGroupList, BookGroupModel bookGroupModel) {
		mBookGroupList = bookGroupList;
		mBookGroupModel = bookGroupModel;
		mHistoryBookModel = HistoryBookModel.getInstance(mBookGroupList);
		// The cache directory comes from the "book_path" extra of the intent that started the
		// activity.
		mStorage = StorageUtil.getStorageInstance(mBookGroupList, bookGroupList.getIntent().getStringExtra("book_path"));
	}
	
	public List<BookGroup> getItems() {
		return mItems;
	}
	
	public void setList(List<BookGroup> items) {
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BookGroup bookGroup = mItems.get(position);
		LayoutInflater inflater = (LayoutInflater) mBookGroupList.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused, so the listeners
		// below always bind to this position's view.
		final View view = inflater.inflate(R.layout.bookgroup_listitem, parent, false);

		TextView bookGroupName_txt = (TextView) view.findViewById(R.id.listitem_book_group_name);
		bookGroupName_txt.setText(bookGroup.getBookGroupName());
		bookGroupName_txt.setTextColor(Color.BLACK);
		
        // The count queries the history model once per row each time the row is drawn.
        List<HistoryBook> books = mHistoryBookModel.getHistoryBooksByBookGroupId(bookGroup.getID());
        mbooks = books.size();
		TextView books_txt =  (TextView) view.findViewById(R.id.listitem_books);
		books_txt.setText("( " + mbooks + "冊" + " )");
		books_txt.setTextColor(Color.BLACK);
		
		ImageView sortImage = (ImageView) view.findViewById(R.id.listitem_book_group_image);
		Button deleteButton = (Button) view.findViewById(R.id.book_group_delete_button);
		if (BookGroupListActivity.mListView.isEditMode) {
			deleteButton.setVisibility(View.VISIBLE);
			
		}else {
			deleteButton.setVisibility(View.GONE);			
		}
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				BookGroup deleteBookGroup = mItems.get(position);
				showAlertForDelete(deleteBookGroup);
			}
		});

		// On touch, the group at this position is parked in the list view's mMoveEntry and
		// replaced in place by the placeholder, so the list keeps its size. The list view is then
		// disabled and told which row view and position are moving. Returning false leaves the
		// event unconsumed.
		sortImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motion) {
				Log.v("BookGroupListAdapter", "Touched Image ID : " + mItems.get(position).getID());
				BookGroupListActivity.mListView.mMoveEntry = mItems.get(position);
				buildEmptyView(BookGroupListActivity.mListView.mMoveEntry);
				mItems.remove(position);
				mItems.add(position, mEmptyEntry);
				BookGroupListActivity.mListView.invalidateViews();
				BookGroupListActivity.mListView.setEnabled(false);
				BookGroupListActivity.mListView.mIsMoveFlag = true;
				BookGroupListActivity.mListView.mMoveView = view;
				BookGroupListActivity.mListView.mMovedPosition = position;
				return false;
			}
		});
		return view;
	}
	
	/**
	 * Inflated without a parent because the list view positions this view itself while the row is
	 * dragged.
	 */
	private void buildEmptyView(BookGroup moveEntry) {
		LayoutInflater Inflater = (LayoutInflater) mBookGroupList.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEmptyView = Inflater.inflate(R.layout.bookgroup_emptyview, null, false);
		TextView txt = (TextView) mEmptyView.findViewById(R.id.listitem_sort_book_group_name);
		txt.setText(moveEntry.getBookGroupName());
		txt.setTextColor(Color.BLACK);
		
		// count of the moved group, not of the row rendered last
		mbooks = mHistoryBookModel.getHistoryBooksByBookGroupId(moveEntry.getID()).size();
		TextView books_txt =  (TextView) mEmptyView.findViewById(R.id.listitem_sort_books);
		books_txt.setText("( " + mbooks + "冊" + " )");
		books_txt.setTextColor(Color.BLACK);

	}
		
	/**
	 * Puts the dragged group back at pos. The list view must have set mMoveEntry through a touch
	 * first.
	 */
	public static void addEntry(int pos) {
		mItems.add(pos, BookGroupListActivity.mListView.mMoveEntry);
		BookGroupListActivity.mListView.invalidateViews();
	}
	
	public static void addEmptyEntry(int pos) {
		mItems.add(pos, mEmptyEntry);
		BookGroupListActivity.mListView.invalidateViews();
	}
	
	/**
	 * Unlike the add helpers, this does not redraw the list.
	 */
	public static void removeEmptyEntry() {
		mItems.remove(mEmptyEntry);
	}
	
	public void showAlertForDelete(final BookGroup deleteBookGroup) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mBookGroupList);
		alertDialogBuilder.setMessage("登録されているブック情報も削除されますがよろしいですか？");
		alertDialogBuilder.setPositiveButton("OK",
		  new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog,int which) {
		    	int deleteBookGroupId = deleteBookGroup.getID();
		    	int deleteBookSortNo = deleteBookGroup.getSortNo();
		    	// The size is read before any removal, so both loops below use the original
		    	// length.
		    	int BookGroupSize = mItems.size();
		    	
		    	// delete book group and update next book sortNo
		    	mBookGroupModel.deleteBookGroup(deleteBookGroup);
		    	
		    	BookmarkModel bookmarkModel = BookmarkModel.getInstance(mBookGroupList);
		        ArrayList<HistoryBook> deleteBooks = mHistoryBookModel.getHistoryBooksByBookGroupId(deleteBookGroupId);
		        
		        // delete relation table
		        if (deleteBooks.size() > 0 ) {
		        	// For each book in the group, the history row, bookmarks, stored pages and
		        	// cache file are removed, all keyed by the book id read before deletion.
		        	for (HistoryBook deleteBook : deleteBooks) {
		    			String bookId = deleteBook.getId();
		    			mHistoryBookModel.deleteHistoryBook(deleteBook);
		    			bookmarkModel.deleteBookmarks(bookId);
		    			PageModel.deletePagesByBookId(mBookGroupList, bookId);
		    			BookUtil.deleteCacheFileOfBook(mStorage, bookId);
		    		}
		        }
		    	
		    	// Each group sorted after the deleted one moves up by one in the database and in
		    	// memory. Example: with sort numbers 1, 2, 3 and 4, deleting 2 turns 3 into 2 and
		    	// 4 into 3.
		    	for (int i = 0; i < BookGroupSize ; i++) {
		    		if (deleteBookSortNo < mItems.get(i).getSortNo()) {
		    			// A fresh BookGroup carrying only the id, the name and the new sort number
		    			// is what gets sent to the model.
		    			BookGroup updatebBookGroup = new BookGroup();
		    			updatebBookGroup.setID(mItems.get(i).getID());
		    			updatebBookGroup.setBookGroupName(mItems.get(i).getBookGroupName());
		    			updatebBookGroup.setSortNo(mItems.get(i).getSortNo() - 1);
		    			mBookGroupModel.updateBookGroup(updatebBookGroup);
		    			mItems.get(i).setSortNo(mItems.get(i).getSortNo() - 1);
		    		}
		    	}
		    	
		    	for (int i = 0; i < BookGroupSize; i++) {
		    		// Only the first match is removed. The break stops the loop before the
		    		// shortened list could be indexed past its end.
		    		if (deleteBookGroupId == mItems.get(i).getID()) {
		    			mItems.remove(i);
		    			break;
		    		}
		    	}
		        notifyDataSetChanged();
		        BookGroupListActivity.mListView.invalidateViews();
		    }
		});
		alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
			}
		});
		// Tapping outside the dialog or pressing back dismisses it without deleting, just like
		// Cancel.
		alertDialogBuilder.setCancelable(true);
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
	}
	
	
}
