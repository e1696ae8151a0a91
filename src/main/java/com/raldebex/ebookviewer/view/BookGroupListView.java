/*
 * A ListView whose book group rows can be dragged to a new place once mIsMoveFlag and mMoveView
 * are set. On each move, a placeholder view in the parent layout and an empty entry in
 * BookGroupListAdapter's shared list follow the finger. On release, the dragged entry goes in at
 * the release row and every group is renumbered.
 */
package com.raldebex.ebookviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import com.raldebex.ebookviewer.entity.BookGroup;
import com.raldebex.ebookviewer.model.BookGroupModel;

/**
 * The list of book groups, whose rows are reordered by dragging their image, as
 * DraggableListView does for books. The order is saved as sort_no through mBookGroupModel.
 */
public class BookGroupListView extends ListView {
	public BookGroupModel mBookGroupModel;
	public View mMoveView = null;
	public int mMovedPosition = 0;
	public BookGroup mMoveEntry = null;
	public boolean isEditMode = false;
	public boolean mIsMoveFlag = false;

	public BookGroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Dragging needs an AbsoluteLayout parent, because the placeholder is placed there by
		// pixel position; otherwise touches go to the list as usual.
		if (mIsMoveFlag && getParent() instanceof AbsoluteLayout && mMoveView != null) {
			AbsoluteLayout l = (AbsoluteLayout) getParent();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
				l.removeView(BookGroupListAdapter.mEmptyView);
				BookGroupListAdapter.removeEmptyEntry();
				BookGroupListAdapter.addEntry(positionAt((int) ev.getY()));
				// sort_no is 1-based in list order
				for (int i = 0; i < BookGroupListAdapter.mItems.size(); i++) {
					BookGroup group = BookGroupListAdapter.mItems.get(i);
					group.setSortNo(i + 1);
					// Every group is written back, not only the moved one, because the positions
					// after the drop may all have shifted.
					mBookGroupModel.updateBookGroup(group);
				}
				mIsMoveFlag = false;
				mMoveView = null;
				setEnabled(true);
				break;
			case MotionEvent.ACTION_MOVE:
				l.removeView(BookGroupListAdapter.mEmptyView);
				l.addView(BookGroupListAdapter.mEmptyView, new AbsoluteLayout.LayoutParams(
						AbsoluteLayout.LayoutParams.WRAP_CONTENT,
						AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, (int) ev.getY() - 33));
				BookGroupListAdapter.removeEmptyEntry();
				BookGroupListAdapter.addEmptyEntry(positionAt((int) ev.getY()));
				break;
			default:
				break;
			}
		}
		// Every event still reaches the ListView's own handling, drag or not.
		return super.onTouchEvent(ev);
	}

	/** @return the adapter position of the row at y, or the end of the list below the last row */
	private int positionAt(int y) {
		int count = BookGroupListAdapter.mItems.size();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (y < child.getBottom()) {
				// Example: first visible position 10 and a y inside the third child give 12,
				// clamped so it never passes the item count.
				return Math.min(getFirstVisiblePosition() + i, count);
			}
		}
		return count;
	}
}
