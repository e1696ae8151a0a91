/*
 * Page image view for RichViewerActivity that adds page turning to BaseImageView's touch handling.
 * On release, a turn begun through the PageTurner is finished, with its direction chosen by where
 * the finger lifts. Otherwise, after a zoom, the view asks the viewer for a sharper bitmap. In
 * both cases it then clamps the matrix to the display and reports the zoom or drag to the tracker.
 * A second finger cancels any turn in progress. setRichViewer and setPageTurner must both have
 * been called before a turn can end.
 */
package com.raldebex.ebookviewer.activity.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.raldebex.ebookviewer.util.MatrixUtil;

public class RichPageView extends BaseImageView {
	public static final int CORNER_BOTTOM_LEFT = 0;
	public static final int CORNER_BOTTOM_RIGHT = 1;
	public static final int CORNER_TOP_LEFT = 2;
	public static final int CORNER_TOP_RIGHT = 3;
	private RichViewerActivity mRichViewer;
	private PageTurner mPageTurner;
	private Callback mCallback;
	public void setRichViewer(RichViewerActivity viewer){
		mRichViewer = viewer;
	}
	
	public RichPageView(Context context) {
		super(context);
	}

	public RichPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private static final String TAG = "RichPageView";

	/**
	 * Hooks with empty defaults, so a subclass overrides only what it needs.
	 */
	public static abstract class Callback {
		public void onPageTurnFinished(Canvas canvas) {
		}

		public void onDrawBackPage(Canvas canvas) {
		}

		public void onDrawBackground(Canvas canvas) {
		}
	}

	PageTurner getPageTurner() {
		return mPageTurner;
	}

	void setPageTurner(PageTurner pageTurner) {
		this.mPageTurner = pageTurner;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	Callback getCallback() {
		return mCallback;
	}

	@Override
	public void onActionPointerUp(MotionEvent event) {
		super.onActionPointerUp(event);
	}

	@Override
	public void onActionPointerDown(MotionEvent event) {
		super.onActionPointerDown(event);

		// A second finger means a pinch, so any partly dragged turn is dropped; the null check
		// allows views without a turner.
		if (mPageTurner != null) {
			mPageTurner.cancelPageTurn();
		}
	}

	void onActionUpWhileTurningPages(MotionEvent event) {
		// The forward area starts at 75% of the screen width in portrait and at 55% in landscape.
		// For example, on a 1000-pixel-wide screen a lift at x 800 turns forward in either
		// orientation, while a lift at x 600 turns forward only in landscape.
		int rightTurnArea = (int) (mState.mDisplayInfo.getWidthPixels() * 0.75);
		if (mState.isLandscape()) {
			rightTurnArea = (int) (mState.mDisplayInfo.getWidthPixels() * 0.55);
		}

		mState.mMode = ViewerState.MODE_NONE;
		mPageTurner.cancelPageTurn();

		// Tells onActionUp that this release finished a turn, so it skips the bitmap fetch.
		mIsTrunPageAction = true;

		if (mRichViewer.getX(event) > rightTurnArea) {
			mState.forwardDisplayId();
			mRichViewer.setPage(mState.getCurrentPageNo());


			// Tracking here runs only for forward turns that are not back-page turns.
			if (!mState.mBackPage) {
				mRichViewer.trackTurnPageEvent(mState.getCurrentPageNo());

				mRichViewer.mTracker.trackPageView("/android_" + mState.mBookId
						+ "_page" + mState.getCurrentPageNo());

			}

			if (mState.isBookmarked()) {
				mRichViewer.showBookmarkAnimation();
			}
		} else {
			// Lifting on the left while a back-page turn is active flashes all current page links
			// and tracks the page.
			if (mState.mBackPage) {
				mRichViewer.mPageLinkAreasView.displayPageLink(mState.getCurrentPageNo(), true);

				mRichViewer.trackTurnPageEvent(mState.getCurrentPageNo());

				mRichViewer.mTracker.trackPageView("/android_" + mState.mBookId
						+ "_page" + mState.getCurrentPageNo());

			}
		}

		// Reset on every release that ended a turn, so the back-page mode lasts for one gesture
		// only.
		mState.mBackPage = false;
	}

	@Override
	public void onActionUp(MotionEvent event) {
		super.onActionUp(event);

		// Cleared before turn handling so that a stale value from the last release cannot block
		// the fetch below.
		mIsTrunPageAction = false;
		if (mState.mIsTurningPage) {
			onActionUpWhileTurningPages(event);
		}

		if (isScrollOverX()) {
			onActionUpWhileScrollOverX();
		}

		// Fetches only when zoomed past minimum scale and no turn just finished. It asks for the
		// HD bitmap if the book has one, otherwise the detail bitmap, each only once per flag and
		// only after the page's common bitmap is downloaded.
		if (!mState.isMinScale() && !mIsTrunPageAction) {
			if (isZoomAction) {
				if (mState.isHasHDBook() && !mState.mHasGetHDBitmap && mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 0)) {
					mViewer.getHDBitmap(mState.getCurrentPageNo());
				} else if (!mState.isHasHDBook() && !mState.mHasGetDetailBitmap && mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 0)) {
					mViewer.getDetailBitmap(mState.getCurrentPageNo());
				}
			}
		}

		keepInsideDisplay(MatrixUtil.getScale(mMatrix));
		setImageMatrix(mMatrix);

		// Compares the final scale with the scale saved at gesture start: smaller reports
		// zoom_out, larger reports zoom_in, and equal reports nothing. A non-zoom drag is reported
		// only beyond 5 pixels.
		if (mActionCount != 2) {
			if (isZoomAction) {
				trackZoomInEvent();

				if (MatrixUtil.getScale(mMatrix) < MatrixUtil.getScale(mSavedMatrix)) {
					mViewer.mTracker.trackPageView("/android_" + mState.mBookId
							+ "_page" + mState.getCurrentPageNo() + "_zoom_out");
				} else if (MatrixUtil.getScale(mMatrix) > MatrixUtil.getScale(mSavedMatrix)) {
					mViewer.mTracker.trackPageView("/android_" + mState.mBookId
							+ "_page" + mState.getCurrentPageNo() + "_zoom_in");
				}
			} else {
				if (mDragDistance > 5.0f) {
					Log.v("GA", "MoveDistance:" + mDragDistance);
					trackZoomInMovingEvent();
				}
			}
		}

		// The matrix may have changed, so the link and highlight overlays are realigned with the
		// page.
		mViewer.mPageLinkAreasView.scrollPageLink();
		mViewer.mTextHighLightAreasView.scrollTextHighLight();
	}

	@Override
	public void onActionDown(MotionEvent event) {
		super.onActionDown(event);
	}

	@Override
	public void onActionMove(MotionEvent event) {
		super.onActionMove(event);
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
	    return super.onDoubleTap(e);
	}
}
