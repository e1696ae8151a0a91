/*
 * Page image view for sliding page mode. On release it clamps the page inside the display, asks
 * for an HD or detail bitmap after a zoom, and reports the zoom or drag to the tracker. A
 * horizontal fling turns the page. The gesture state it reads (mMatrix, mSavedMatrix,
 * isZoomAction, mDragDistance) comes from BaseImageView.
 */
package com.raldebex.ebookviewer.activity.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.raldebex.ebookviewer.util.MatrixUtil;

public class SlidePageView extends BaseImageView {
	private static final String TAG = "SlidePageView";

	public SlidePageView(Context context) {
		super(context);
	}

	public SlidePageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlidePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onActionPointerUp(MotionEvent event) {
		super.onActionPointerUp(event);
	}

	@Override
	public void onActionPointerDown(MotionEvent event) {
		super.onActionPointerDown(event);
	}

	@Override
	public void onActionUp(MotionEvent event) {
		super.onActionUp(event);

		mIsTrunPageAction = false;
		if (isScrollOverX()) {
			onActionUpWhileScrollOverX();
		}

		// Unlike the page-turner view, this gates the fetch on the state's mIsTurningPage flag. It
		// fetches the HD bitmap for HD books, else the detail bitmap, each once per flag and only
		// after the page's common bitmap exists.
		if (!mState.isMinScale() && !mState.mIsTurningPage) {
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

		// Same reporting as on release elsewhere: a scale below the saved one is zoom_out, above
		// it is zoom_in; a plain drag is reported only past 5 pixels.
		if (mActionCount != 2) {
			if(isZoomAction) {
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

		// Realigns the link and highlight overlays after the matrix was clamped.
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
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Flings are ignored while a turn is already running.
		if (!mState.mIsTurning) {
			float x1 = e1.getX();
			float x2 = e2.getX();

			// Turns only at minimum scale, and in landscape only when spread mode is on. A
			// right-to-left fling (x1 > x2) turns left and a left-to-right one turns right; equal
			// x does nothing. Returning false leaves the fling unconsumed.
			if (mState.isMinScale() && ((!mState.isLandscape()) || mState.mIsSpread)) {
				if (x1 > x2) {
					mViewer.turnPageCourseLeft();
				} else if (x1 < x2) {
					mViewer.turnPageCourseRight();
				}
			}
		}
		return false;
	}
}
