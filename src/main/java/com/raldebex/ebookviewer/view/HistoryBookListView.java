/*
 * A ListView with its vertical scroll bar turned off. Its touch and scroll-listener overrides only
 * pass through to ListView, and it holds a public HistoryBookModel for other code without using it
 * itself.
 */
package com.raldebex.ebookviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.raldebex.ebookviewer.model.HistoryBookModel;

/**
 * 履歴本のLIST
 *
 */
public class HistoryBookListView extends ListView {
	
	public HistoryBookModel mHistoryBookModel;

	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public HistoryBookListView(final Context context, final AttributeSet attrs) {
		
		super(context, attrs);

		this.setVerticalScrollBarEnabled(false);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		return super.onTouchEvent(ev);
	}


	@Override
	public void setOnScrollListener(final AbsListView.OnScrollListener l) {
		super.setOnScrollListener(l);
	}
	
	
}
