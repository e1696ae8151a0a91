/*
 * A TextView that the finger can drag around an AbsoluteLayout. ACTION_DOWN records the touch
 * point, and each ACTION_MOVE shifts the layout params by the finger's distance from it. Every
 * event is consumed without calling super, so TextView's own touch handling never runs.
 */
package com.raldebex.ebookviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

/**
 * ドラッグ可能なテキストビュー
 *
 */
public class DraggableTextView extends TextView {
	
	/**
	 * ドラッグ開始時のX座標位置
	 */
	private float firstX;
	
	/**
	 * ドラッグ開始時のY座標位置
	 */
	private float firstY;
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public DraggableTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		
		//デバッグ
		Log.v("touch", "draggable");
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.firstX = event.getX();
			this.firstY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
			// Event coordinates are relative to this view, which moves along with the finger, so
			// the delta is the finger's offset from the original grab point; e.g. grabbed at 10
			// and now at 25 moves it 15.
			p.x += (event.getX() - this.firstX);
			p.y += (event.getY() - this.firstY);
			
			//デバッグ
			Log.v("touch", "p.x=" + p.x);
			Log.v("touch", "p.y=" + p.y);
			
			this.setLayoutParams(p);
		}
		return true;
	}
	
}
