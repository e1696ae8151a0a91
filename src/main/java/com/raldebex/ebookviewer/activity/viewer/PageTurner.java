/*
 * Draws its children untouched at rest and draws a curl over them while a turn runs. The viewer
 * sets the margins, turn mode, corner and total steps through setters, then calls stepPageTurn as
 * the drag moves. cancelPageTurn, or a turn that reaches twice the sheet width, puts the view back
 * at rest. mIsTurning here and the page's shared mState.mIsTurningPage are set and cleared
 * together. dispatchDraw reads all of this state on every frame.
 */
package com.raldebex.ebookviewer.activity.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts the front RichPageView and draws the page curl while a page is dragged. The sheet is
 * folded along a vertical line halfway between its corner edge and the dragged position: the
 * front page shows before the fold, the sheet's back (setBackPage, mirrored) between the fold and
 * the dragged edge, and the revealed page (setBackground) behind it.
 */
public class PageTurner extends ViewGroup {
	private RichPageView mPage;
	private Drawable mPageBackground;
	private Drawable mBackPage;
	private int mMarginWidth;
	private int mMarginHeight;
	/**
	 * Lower bound on the drawn page height: bottom is never above top plus this value.
	 */
	private float mScrollableAreaHeight;
	/** The dragged distance from the sheet's corner edge, or the full steps while at rest. */
	private int mTimeSteps;
	/**
	 * The count given to setTimeSteps; cancelPageTurn restores mTimeSteps to it.
	 */
	private int mTotalSteps;
	/** 0 portrait, 1 landscape spread (the sheet is half the page area), 2 landscape single. */
	private int mTurnMode;
	/** RichPageView.CORNER_*: 0 turns from the left edge, 1 from the right. */
	private int mCorner = RichPageView.CORNER_BOTTOM_RIGHT;
	private boolean mTurnable = true;
	private boolean mIsTurning = false;

	public PageTurner(Context context) {
		super(context);
		// Clears the ViewGroup default of skipping its own drawing pass.
		setWillNotDraw(false);
	}

	public PageTurner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setPage(RichPageView page) {
		mPage = page;
	}

	/** Sets the page that the turn reveals; it is not this view's own background. */
	@Override
	public void setBackground(Drawable background) {
		mPageBackground = background;
		invalidate();
	}

	public Drawable getPageBackground() {
		return mPageBackground;
	}

	public void setBackPage(Drawable backPage) {
		mBackPage = backPage;
		invalidate();
	}

	public void setMarginWidth(int marginWidth) {
		mMarginWidth = marginWidth;
	}

	public int getMarginWidth() {
		return mMarginWidth;
	}

	public void setMarginHeight(int marginHeight) {
		mMarginHeight = marginHeight;
	}

	public void setScrollableAreaHeight(float scrollableAreaHeight) {
		mScrollableAreaHeight = scrollableAreaHeight;
	}

	public void setTimeSteps(int timeSteps) {
		// Both the rest value and the current distance start at the given count, so the view
		// starts at rest.
		mTotalSteps = timeSteps;
		mTimeSteps = timeSteps;
	}

	public int getTimeSteps() {
		return mTimeSteps;
	}

	public void setTurnMode(int turnMode) {
		mTurnMode = turnMode;
	}

	public void setCorner(int corner) {
		mCorner = corner;
	}

	public int getCorner() {
		return mCorner;
	}

	public void setTurnable(boolean turnable) {
		mTurnable = turnable;
	}

	/** Moves the curl to the dragged distance; a full turn calls onPageTurnFinished. */
	public void stepPageTurn(int step) {
		if (!mTurnable || mPage == null) {
			return;
		}
		// A negative drag clamps to 0, which puts the fold on the corner edge so no back page
		// shows.
		mTimeSteps = Math.max(0, step);
		mIsTurning = true;
		mPage.mState.mIsTurningPage = true;
		invalidate();
	}

	public void cancelPageTurn() {
		mIsTurning = false;
		if (mPage != null && mPage.mState != null) {
			mPage.mState.mIsTurningPage = false;
		}
		mTimeSteps = mTotalSteps;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the parent's sizes as given and forces every child to exactly that size, so the
		// page fills this view.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (!mIsTurning) {
			super.dispatchDraw(canvas);
			return;
		}
		int left = mMarginWidth;
		int right = getWidth() - mMarginWidth;
		int top = mMarginHeight;
		// Example: view height 1000, margin 20, scrollable height 1500 gives bottom 1520, so a
		// tall page is drawn in full.
		int bottom = (int) Math.max(getHeight() - mMarginHeight, top + mScrollableAreaHeight);
		int sheet = mTurnMode == 1 ? (right - left) / 2 : right - left;
		// Example: margins 0, width 800, portrait, so sheet is 800 and d is capped at 1600.
		// Turning from the right with mTimeSteps 400 gives fold 600 and edge 400. The back is
		// drawn from 400 to 600 and the revealed page right of 600.
		int d = Math.min(mTimeSteps, sheet * 2);
		boolean fromRight = mCorner == RichPageView.CORNER_BOTTOM_RIGHT
				|| mCorner == RichPageView.CORNER_TOP_RIGHT;
		int fold = fromRight ? right - d / 2 : left + d / 2;
		int edge = fromRight ? right - d : left + d;

		// the revealed page, on the corner's side of the fold
		canvas.save();
		canvas.clipRect(fromRight ? fold : 0, 0, fromRight ? getWidth() : fold, getHeight());
		if (mPageBackground != null) {
			mPageBackground.setBounds(left, top, right, bottom);
			mPageBackground.draw(canvas);
		}
		mPage.getCallback().onDrawBackground(canvas);
		canvas.restore();

		// the front page, on the other side
		canvas.save();
		canvas.clipRect(fromRight ? 0 : fold, 0, fromRight ? fold : getWidth(), getHeight());
		super.dispatchDraw(canvas);
		canvas.restore();

		// the sheet's back, the front mirrored at the fold, lightened as paper seen through
		canvas.save();
		canvas.clipRect(Math.min(edge, fold), top, Math.max(edge, fold), bottom);
		canvas.drawColor(Color.WHITE);
		if (mBackPage != null) {
			canvas.save();
			// Mirrors about the fold, so the back page lands reflected in the clipped strip
			// between the fold and the edge.
			canvas.scale(-1, 1, fold, 0);
			mBackPage.setBounds(left, top, right, bottom);
			mBackPage.draw(canvas);
			canvas.restore();
			canvas.drawColor(Color.argb(0xA0, 0xFF, 0xFF, 0xFF));
		}
		mPage.getCallback().onDrawBackPage(canvas);
		canvas.restore();

		// At twice the sheet the edge has crossed the far margin. cancelPageTurn runs first, so
		// the view is already at rest when the finished callback runs.
		if (d >= sheet * 2) {
			// the sheet has turned over whole
			cancelPageTurn();
			mPage.getCallback().onPageTurnFinished(canvas);
		}
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}
}
