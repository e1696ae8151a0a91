/*
 * A ListView that lets an entry be dragged to a new row. While mIsMoveFlag is set, each move
 * re-adds DraggableAdapter.mEmptyView to the parent AbsoluteLayout under the finger and lets
 * inChild shift the adapter's empty entry to the hovered row. On release, inChild places the entry
 * and the new order is saved through mHistoryBookModel. Callers set mIsMoveFlag, mMoveView,
 * mHistoryBookModel and mBookGroupId before a drag, and mMoveView is only ever tested for null.
 */
package com.raldebex.ebookviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import com.raldebex.ebookviewer.entity.BookBean;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.model.HistoryBookModel;

import java.util.ArrayList;
import java.util.List;

/**
 * ドラッグ可能なLIST
 *
 */
public class DraggableListView extends ListView {

	// ---------- フィールド ----------
	private List<HistoryBook> mHistoryBooks;
	/**
	 * Read and written only on release, so it must be set before a drag ends while mMoveView is
	 * non-null.
	 */
	public HistoryBookModel mHistoryBookModel;
	
	public View mMoveView = null;
	
	//移動したときのポジション
	public int mMovedPosition = 0;
	//移動したエントリ
	public BookBean mMoveEntry = null;
	
	// 編集モードかどうか
	public boolean isEditMode = false;
	//プレビュー画像の移動フラグ
	public boolean mIsMoveFlag = false;

	//現在の本棚グループID
	public int mBookGroupId;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public DraggableListView(final Context context, final AttributeSet attrs) {
		
		super(context, attrs);

		this.setVerticalScrollBarEnabled(false);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {

		//動いているときのみ
		if (mIsMoveFlag) {
			// Touches are only examined in drag mode; in every case the event still reaches
			// ListView at the end.
			switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
			{
				// Without an AbsoluteLayout parent there is nowhere to show the dragged view, so
				// the drop and save are skipped.
				if (getParent() instanceof AbsoluteLayout) {
					AbsoluteLayout l = (AbsoluteLayout) getParent();
					if (mMoveView != null) {
						//ドラッグ中のビューを削除
						l.removeView(DraggableAdapter.mEmptyView);
						//離した位置にエントリを配置
						inChild(1);
						//現在の並び順をDBに保存
						mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
						// Adapter position i gets sort number i+1, so the third item gets 3. The
						// inner loop finds the history book with that item's id and saves it, and
						// a book with no matching id keeps its old number.
						for (int i = 0; i < mHistoryBooks.size(); i++) {
							int sortNo = i + 1;
							for (HistoryBook historyBook : mHistoryBooks) {
								if (historyBook.getId().equals(DraggableAdapter.mItems.get(i).getId())) {
									historyBook.setSortNo(sortNo);
									mHistoryBookModel.updateHistoryBook(historyBook);
									break;
								}
							}
						}
						invalidateViews();
					}
				}
				// Drag mode ends and the list is re-enabled on every release, even when nothing
				// was dropped.
				mIsMoveFlag = false;
				this.setEnabled(true);
				Log.v(getClass().toString(), "action_up: " + mIsMoveFlag);
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// The dragged view's top is put 33 px above the touch, e.g. a touch at y=200
				// places it at 167.
				int y = (int) ev.getY();
				if (getParent() instanceof AbsoluteLayout) {
					AbsoluteLayout l = (AbsoluteLayout) getParent();
					if (mMoveView != null) {
						//前のレイアウトを削除
						l.removeView(DraggableAdapter.mEmptyView);
						//ドラッグ中のビューを現在の位置(上オフセット33)に貼り付ける
						l.addView(DraggableAdapter.mEmptyView, new AbsoluteLayout.LayoutParams(
								AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT,
								0, y - 33));
						//現在の位置に対応する
						inChild(2);
					}
				}
				break;
			}
			default:
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
	
	

	@Override
	public void setOnScrollListener(final AbsListView.OnScrollListener l) {
		
		// Wraps the caller's listener and forwards both callbacks, so passing null is allowed.
		OnScrollListener l2 = new AbsListView.OnScrollListener() {
			  
			  @Override
		  	  public void onScrollStateChanged(AbsListView view, int scrollState) {
				  
				  int firstVisible = getFirstVisiblePosition();
				  int lastVisible = getLastVisiblePosition();
				  if (l != null) {
					  l.onScrollStateChanged(view, scrollState);
				  }
				  
			  }
			  
			  @Override
			  public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				  if (l != null) {
					  l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				  }
				  
			  }
		};
		
		super.setOnScrollListener(l2);
	}
	
	
	//ドラッグした時の判定
	private void inChild(final int num1) {
		
		/* list座標取得。 */
		ArrayList<Coordinates> listCoordinates = getCoordinates();
		// num1 is 2 while moving, which only moves the empty entry, and 1 on release, which
		// inserts the entry and stops at the first match. Rows are visible children, turned into
		// adapter positions by adding getFirstVisiblePosition, e.g. child 2 with first visible 5
		// gives 7.
		int coordinateSize = listCoordinates.size();
		
		/* list子要素の上下にドラッグ部が収まるか確認。 */
		for (int i = 0; i < coordinateSize; i++) {
			Coordinates coordinates = listCoordinates.get(i);
			int mTop = coordinates.getTop(); //子リストの要素のtop位置
			int mLeft = coordinates.getBottom(); //子リストの要素のbottom位置

			// A row matches when this bottom edge lies between its top and bottom; mLeft holds the
			// row's bottom.
			int mBottom = DraggableAdapter.mEmptyView.getBottom(); //子リストの移動中の要素のbottom位置

			//先頭要素より上にある場合
			if (i == 0 && mBottom <= mTop && mBottom <= mLeft) {

				// Above the first row only a release acts, placing the entry at the first visible
				// position.
				if (num1 == 1) {
					DraggableAdapter.removeEmptyEntry();
					DraggableAdapter.addEntry(getFirstVisiblePosition() + i);
					break;
				}
				//要素の範囲内にある場合
			} else if (mBottom >= mTop && mBottom <= mLeft){
				DraggableAdapter.removeEmptyEntry();
				DraggableAdapter.addEmptyEntry(getFirstVisiblePosition() + i);

				if (num1 == 1) {
					DraggableAdapter.removeEmptyEntry();
					DraggableAdapter.addEntry(getFirstVisiblePosition() + i);
					break;
				}
			}

			//最後の処理。 上から存在しない場合は、下に存在していると仮定して処理する。
			if ( i == coordinateSize - 1 && num1 == 1) {
				// On release with no earlier match, the entry goes to the last visible row.
				DraggableAdapter.removeEmptyEntry();
				DraggableAdapter.addEntry(getFirstVisiblePosition() + i);
				break;
			}

		}
		
	}
	
	
	/**
	 * list座標取得。
	 * 
	 * @return
	 */
	private ArrayList<Coordinates> getCoordinates() {
		
		ArrayList<Coordinates> listCoordinates = new ArrayList<Coordinates>(); 
		int count = getChildCount();
		
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			
			if (view != null) {
				Coordinates coord = new Coordinates();
				coord.setTop(view.getTop());
				coord.setBottom(view.getBottom());

				listCoordinates.add(coord);
			}
		}
		return listCoordinates;
	}
	
	/**
	 * coordinate data management entity.
	 */
	private class Coordinates {
		
		private int top = 0;
		private int bottom = 0;

		/**
		 * @return top
		 */
		public int getTop() {
			return top;
		}

		/**
		 * @param pTop セットする top
		 */
		public void setTop(final int pTop) {
			this.top = pTop;
		}

		/**
		 * @return bottom
		 */
		public int getBottom() {
			return bottom;
		}

		/**
		 * @param pRight セットする bottom
		 */
		public void setBottom(final int pRight) {
			this.bottom = pRight;
		}
	}
	
}
