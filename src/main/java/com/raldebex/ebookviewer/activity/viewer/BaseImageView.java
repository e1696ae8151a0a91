/*
 * Turns touch gestures into changes of one image matrix, so a book page can be dragged,
 * pinch-zoomed, double-tap-zoomed and turned by tap or by dragging past an edge. Each gesture
 * starts from a snapshot in mSavedMatrix: moves rebuild mMatrix from that snapshot, and ends of
 * gestures clamp the scale or reset the position. Page size, display size, orientation, spread
 * mode and gesture mode are read from and written to the viewer's shared ViewerState. Scale limits
 * come from setDefaultScale, which must run before the limit checks, zoom steps or tracking ratios
 * give useful values. Zoom position is kept as a page number and page-relative ratios, which the
 * tracking methods report.
 */
package com.raldebex.ebookviewer.activity.viewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.raldebex.ebookviewer.component.DisplayInfo;
import com.raldebex.ebookviewer.util.MatrixUtil;
import com.raldebex.ebookviewer.util.PenUtil;
import com.raldebex.ebookviewer.util.ViewerUtil;

import java.util.ArrayList;

public class BaseImageView extends ImageView {

	private static final String TAG = "TemplateImageView";

	// Attributes of BaseImageView
	static float SCROLL_OVER_TRANSFERS_REDUCTION = 1.5f;
	/**
	 * Threshold in screen pixels that the horizontal overscroll must pass in
	 * onActionUpWhileScrollOverX before a page turn is tried; the reduction above divides
	 * overscroll so drags past an edge move the image more slowly.
	 */
	static int SCROLL_OVER_SIZE_FOR_TURN_PAGE = 100;

	/**
	 * Fractions of display width for single-tap page turns; on a 1080 px wide display, taps left
	 * of 270 turn in direction 0 and taps right of 810 turn in direction 1.
	 */
	public static float TURN_PAGE_TAP_LEFT_AREA_RATE = 0.25f;
	public static float TURN_PAGE_TAP_RIGHT_AREA_RATE = 0.75f;

	// Member variables of BaseImageView
	Matrix mMatrix = new Matrix();
	/**
	 * Matrix captured when a gesture begins; moves rebuild mMatrix from this instead of adding to
	 * it, so each event applies the full offset or scale since the start.
	 */
	Matrix mSavedMatrix = new Matrix();
	PointF mStartPoint = new PointF();
	/**
	 * Pinch midpoint in screen coordinates; it is also the pivot for the scale clamp,
	 * setDefaultScale and setDefaultScaleAndPosition, so those pivot on the last pinch's midpoint.
	 */
	PointF mMidPoint = new PointF();

	/**
	 * Finger distance when the second pointer went down; the current distance divided by this
	 * gives the pinch scale.
	 */
	float mOldDistance;
	/**
	 * The zoom-step and tracking code treats this as scale 1.0 in zoom-ratio terms, as in
	 * current/mMinScale.
	 */
	float mMinScale; // scale if zoom rate is zero.
	float mMaxScale; // scale if zoom rate is max.

	/** Viewer */
	public BaseViewerActivity mViewer;
	/**
	 * State shared with the viewer activity, taken from it in init; writes here such as mMode or
	 * mZoomLevel are visible to the viewer.
	 */
	ViewerState mState;


	/** Member variables for zoom action **/
	float[] mRateInZoomAction = { 0, 0 }; // X,Y -> 0<=value<=1.0
	/**
	 * Page under the zoom point; in spread mode this may be the left or right page of the spread.
	 */
	int mPageNoInZoomAction = 0;


	// アクション回数
    protected int mActionCount = 0;
    /**
     * onActionDown resets these per gesture and onActionDown sets mActionCount to 1; every other
     * handler increments it.
     */
    protected boolean isZoomAction = false;
    protected float mDragDistance = 0f;


	// for turnpage action
	public boolean mIsTrunPageAction = false;


	// Constructor
	public BaseImageView(Context context) {
		super(context);
	}

	public BaseImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Methods of BaseImageView

	/** Initializing BaseImageView. */
	public void init(BaseViewerActivity viewer, DisplayInfo disp,
			int gDisplayHeightPx, int gDisplayWidthPx) {
		// init must run before any other method, since nearly all of them read mState through the
		// viewer.
		mViewer = viewer;
		mState = mViewer.mState;
		mState.mDisplayInfo = disp;
		// MATRIX scale type makes ImageView draw with the matrix passed to setImageMatrix; with
		// other types the matrix changes would not take effect.
		setScaleType(ScaleType.MATRIX);
	}

	void moveDefaultSizePosition() {
		float postScale = getDefaultSizePostScale();
		int marginW = getMarginWidth(postScale);
		int marginH;
		if (mState.isNoSpread()) {
			marginH = getNoSpreadDefaultMarginHeight();
		} else {
			marginH = getMarginHeight(postScale);
		}
		// postTranslate adds to the current translation, so subtracting the current translation
		// first leaves it equal to the margin; for example transX 37 and marginW 20 posts -17,
		// giving exactly 20.
		mMatrix.postTranslate(-getTranslateX() + marginW, -getTranslateY()
				+ marginH);
		// Snapshot the reset position so the next drag or pinch starts from here.
		mSavedMatrix.set(mMatrix);

		setImageMatrix(mMatrix);
		invalidate();
	}

	public void moveDefaultSizeNoSpreadPosition() {
		// Unlike moveDefaultSizePosition this adds to the current translation, then relies on
		// keepInsideDisplay to clamp the result.
		float transX = mViewer.getDefaultTransX(mState.mPageSize);
		float transY = mState.mBook.getH();
		mMatrix.postTranslate(transX, transY);
		keepInsideDisplay(MatrixUtil.getScale(mMatrix));
		setImageMatrix(mMatrix);
		invalidate();
	}

	public int getMarginWidth(float postScale) {
		return (int) ViewerUtil
				.getPostTranslateX(mState.mDisplayInfo.getWidthPixels(),
						mState.getBookWf(), postScale,
						mState.getOrientation(), mState.isMinScale(),
						mState.mIsSpread);
	}

	public int getMarginHeight(float postScale) {
		return (int) ViewerUtil.getPostTranslateY(
				mState.mDisplayInfo.getHeightPixels(), mState.getBookHf(),
				postScale, mState.getOrientation());
	}

	private int getNoSpreadDefaultMarginHeight() {
		// Book size is multiplied by mPageSize and uses the current zoom level's magnification,
		// whereas getDefaultSizePostScale uses the raw book size with magnification level 0.
		float bookHeight = mState.getBookHf() * mState.mPageSize;
		float bookWidth = mState.getBookWf() * mState.mPageSize;
		float postScale = ViewerUtil.getPostScale(
				mState.mDisplayInfo.getWidthPixels(),
				mState.mDisplayInfo.getHeightPixels(), bookWidth, bookHeight,
				mState.getOrientation(),
				mState.getMagnification(mState.mZoomLevel), mState.mIsSpread);
		return (int) ViewerUtil.getPostTranslateY(
				mState.mDisplayInfo.getHeightPixels(), bookHeight, postScale,
				mState.getOrientation());
	}

	float getDefaultSizePostScale() {
		return ViewerUtil.getPostScale(
				mState.mDisplayInfo.getWidthPixels(),
				mState.mDisplayInfo.getHeightPixels(), mState.getBookWf(),
				mState.getBookHf(), mState.getOrientation(),
				mState.getMagnification(0), mState.mIsSpread);
	}

	/**
	 *　アクションポインター(他の指)が触れたとき
	 *
	 * @param event
	 */
	public void onActionPointerDown(MotionEvent event) {

		// Records the distance and midpoint of the first two pointers as the pinch base;
		// onActionMove then scales mSavedMatrix by newDist/mOldDistance about that midpoint.
		mActionCount++;

        mState.mMode = ViewerState.MODE_ZOOM; // ズーム中
        isZoomAction = true; // Zoom 操作があった(パラメータ変更しないので、Move操作では isZoomAction は true にならない。)

        // ピンチイン、ピンチアウトの計算のため、指が触れた時点での距離と中点を計算する。
        mOldDistance = culcDistance(event);
        culcMidPoint(mMidPoint, event);
        mSavedMatrix.set(mMatrix);

      //Zoom Action関連の位置情報の計算
      calculateInfoInZoomAction(mMidPoint.x, mMidPoint.y);
      setImageMatrix(mMatrix);

        // ページめくり中フラグを解除
        mState.mIsPageTurning = false;

	}


	/**
	 * アクションポインター(他の指)が離れたとき
	 * @param event
	 */

	public void onActionPointerUp(MotionEvent event) {

		// Only a decision for tracking: whether to report a zoom-out if this pinch ends back at
		// minimum scale.
		mActionCount++;

        boolean isZoomInAction;
        // This reads mSavedMatrix, the snapshot taken when the pinch began, before clamping.
        // So a pinch that started zoomed in and ends at minimum scale is tracked as a zoom out.
        if (MatrixUtil.getScale(mSavedMatrix) > mMinScale) {
            isZoomInAction = true; // 拡大中
        } else {
            isZoomInAction = false;
        }

    // Action 終了のため、mode を NONE にします。
    mState.mMode = ViewerState.MODE_NONE;

    // 倍率調整
    adjustPostScaleIfExceedLimit();

        // スケールが元に戻った時
      if (mState.isMinScale()) {
          // ページリンク位置の初期化。倍率変更終わってから更新。
          moveDefaultSizePosition();
          mViewer.mPageLinkAreasView.displayPageLink(mState.getCurrentPageNo());
          mViewer.mTextHighLightAreasView.displayTextHighLight(mState.getCurrentPageNo());
          System.gc();

          mViewer.showCurrentPage();


        if (isZoomInAction) {
            mViewer.mTracker.trackPageView("/android_" + mState.mBookId + "_page" + mState.getCurrentPageNo() + "_zoom_out");
          }
      }

	}

	public void onActionUp(MotionEvent event) {
		mActionCount++;
		mState.mMode = ViewerState.MODE_NONE;
		// A lifted finger ends any page turn in progress and returns to no mode, so later moves
		// change nothing until the next onActionDown.
		mState.mIsPageTurning = false;
	}

	/**
	 * Starts a new gesture. The count restarts at 1, and mSavedMatrix becomes the base that moves
	 * rebuild from. Pinch-zooms rebuild from the snapshot taken at the second finger down.
	 */
	public void onActionDown(MotionEvent event) {
		mState.mMode = ViewerState.MODE_DRAG; // ドラッグ中
		isZoomAction = false;
		mDragDistance = 0f;
		mStartPoint.set(event.getX(), event.getY());
		mSavedMatrix.set(mMatrix);
		setImageMatrix(mMatrix);
		mActionCount = 1;
	}

	public void onActionMove(MotionEvent event) {
		// Touches the matrix only in drag or zoom mode; in MODE_NONE this just re-applies the
		// matrix and redraws.
		mActionCount++;
		float x = event.getX();
		float y = event.getY();
		if (mState.mMode == ViewerState.MODE_DRAG) { // ドラッグ
			float moveDistX = 0f;
			float moveDistY = 0f;
			// Java binds && tighter than ||, so horizontal drag is allowed when zoomed in, or in
			// no-spread mode when the book is not rich; vertical drag below needs only zoom or
			// no-spread.
			if (!isMinScale() || mState.isNoSpread() && !mState.mIsRich) {
				moveDistX = x - mStartPoint.x;
				// Overscroll is measured on mMatrix, which still holds the previous event's
				// position because it is rebuilt from mSavedMatrix only after this; the raw
				// distance is reduced by a share of that overscroll.
				if (isScrollOverX()) {
					moveDistX = getMoveDistanceWhileScrollOver(moveDistX,
							getScrollOverX());
				}
			}
			if (!isMinScale() || mState.isNoSpread()) {
				moveDistY = y - mStartPoint.y;
				Log.d("moveY", "y=" + moveDistY);
				if (isScrollOverY()) {
					moveDistY = getMoveDistanceWhileScrollOver(moveDistY,
							getScrollOverY());
				}
			}
			// Total drag length from the start point; for moves of 30 and 40 this is 50.
			mDragDistance = FloatMath.sqrt(moveDistX * moveDistX + moveDistY
					* moveDistY);
			mMatrix.set(mSavedMatrix);
			mMatrix.postTranslate(moveDistX, moveDistY);
			mViewer.mPageLinkAreasView.scrollPageLink();
		} else if (mState.mMode == ViewerState.MODE_ZOOM) { // ズーム
			// Pinch factor is relative to the start of the pinch; fingers moving from 200 to 300
			// apart give 1.5, applied to the snapshot, not to the previous frame.
			float newDist = culcDistance(event);
			float scale = newDist / mOldDistance;
			mMatrix.set(mSavedMatrix);
			mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
		}
		setImageMatrix(mMatrix);
		invalidate();
	}

	/**
	 * 画面中央を基点に拡大縮小する
	 */
	public void postScaleOriginCenter(float scale) {
		// Pivot at the display center, so the point in the middle of the screen stays fixed.
		mMatrix.postScale(scale, scale,
				mState.mDisplayInfo.getWidthPixels() / 2f,
				mState.mDisplayInfo.getHeightPixels() / 2f);
		setImageMatrix(mMatrix);
		invalidate();
	}

	void onActionUpWhileScrollOverX() {

		float bookWidth = mState.getBookWf() * mState.mPageSize;



		// Positive overscroll past the threshold means the page was dragged beyond one edge; the
		// viewer decides whether a turn is possible and the image is shifted by the overscroll
		// plus one unscaled page width.
		if (SCROLL_OVER_SIZE_FOR_TURN_PAGE < getScrollOverX()) {// 次へ
			scrollTo(mState.mReturnScrollToX, mState.mReturnScrollToY);
			if (mViewer.turnPageCourseRight()) {
				int moveX = (int) (-(getScrollOverX() + bookWidth));
				int moveY = 0;
				mIsTrunPageAction = true;
				mMatrix.postTranslate(moveX, moveY);
			}
		} else if (getScrollOverX() < -SCROLL_OVER_SIZE_FOR_TURN_PAGE) {// 前へ
			if (mViewer.turnPageCourseLeft()) {
				int moveX = (int) (bookWidth - getScrollOverX());
				int moveY = 0;
				mIsTrunPageAction = true;
				mMatrix.postTranslate(moveX, moveY);
			}
		}

		// Overlays are re-positioned whether or not a turn happened, because the matrix may have
		// moved.
		mViewer.mPageLinkAreasView.scrollPageLink();
		mViewer.mTextHighLightAreasView.scrollTextHighLight();
	}

	/**
	 * 倍率が規定値の範囲を超えた時の調整
	 */
	private void adjustPostScaleIfExceedLimit() {
		// Factors are ratios of limit to current scale: scale 0.5 with mMinScale 0.8 posts 1.6,
		// landing exactly on 0.8, about the pinch midpoint.
		float scale = MatrixUtil.getScale(mMatrix);
		if (scale < mMinScale) {
			float adjustScaleRate = mMinScale / scale;
			mMatrix.postScale(adjustScaleRate, adjustScaleRate, mMidPoint.x, mMidPoint.y);
		} else if (scale > mMaxScale) {
			float adjustScaleRate = mMaxScale / scale;
			mMatrix.postScale(adjustScaleRate, adjustScaleRate, mMidPoint.x, mMidPoint.y);
		}
	}

	public void setDefaultScaleAndPosition() {
		float originScale = MatrixUtil.getScale(mMatrix);
		// Ratio that brings the current scale exactly to mMinScale; moveDefaultSizePosition then
		// resets the translation that scaling about mMidPoint moved.
		float scale = mMinScale / originScale;
		mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
		moveDefaultSizePosition();
	}

	public void setImageMatrix() {
		setImageMatrix(mMatrix);
	}
	/**
	 * シングルタップ確定時。最小倍率なら画面左右端のタップでページをめくる。
	 */
	public boolean onSingleTapConfirmed(MotionEvent e) {
		Log.d(TAG, "onSingleTapConfirmed");

		// Tap page turns work only at minimum scale; taps in the middle band, or any tap when
		// zoomed, turn nothing.
		if (mState.isMinScale()) {

			if (e.getX() < mState.mDisplayInfo.getWidthPixels()
					* TURN_PAGE_TAP_LEFT_AREA_RATE) {
				int nextPageNo = mViewer.getNextPageNo(0);
				// The next page number is fetched before checking isTurnable, and a refused turn
				// returns early, which also skips resetting mViewerMode below.
				if (!mViewer.isTurnable(0)) {
					return false;
				}
				mViewer.turnPage(nextPageNo, 0);
				// After a turn the zoom level is reset to 0, so the new page starts at the default
				// zoom.
				mState.mZoomLevel = 0;
				if (mState.isBookmarked()) {
					mViewer.showBookmarkAnimation();
				}
			} else if (e.getX() > mState.mDisplayInfo.getWidthPixels()
					* TURN_PAGE_TAP_RIGHT_AREA_RATE) {
				int nextPageNo = mViewer.getNextPageNo(1);
				if (!mViewer.isTurnable(1)) {
					return false;
				}
				mViewer.turnPage(nextPageNo, 1);
				mState.mZoomLevel = 0;
				if (mState.isBookmarked()) {
					mViewer.showBookmarkAnimation();
				}
			}
		}
		mViewer.mViewerMode = 0;
		Log.v("INFO", "onSingleTapConfirmed");
		// Always false, including after a page turn.
		return false;
	}

	public boolean isMinScale() {
		// Uses <=, so a scale slightly under the minimum still counts as minimum.
		return MatrixUtil.getScale(mMatrix) <= mMinScale;
	}

	public boolean isJustMinScale() {
		return MatrixUtil.getScale(mMatrix) == mMinScale;
	}

	/**
	 * keep inside of display
	 */
	public void keepInsideDisplay(
			float mCurrentScale) {
		float bookWidth = mState.getBookWf() * mState.mPageSize;
		float bookHeight = mState.getBookHf() * mState.mPageSize;
		// In landscape spread two pages sit side by side, so the width used for the bounds
		// doubles.
		if (mState.isLandscape() && mState.mIsSpread) {
			bookWidth *= 2;
		}
		boolean isImageWidthLargerThanDisplayWidth = PenUtil
				.isImageWidthLargerThanDisplayWidth(mState.mDisplayInfo,
						bookWidth, mCurrentScale);
		boolean isImageHeightLargerThanDisplayHeight = PenUtil
				.isImageHeightLargerThanDisplayHeight(mState.mDisplayInfo,
						bookHeight, mCurrentScale);
		float scrollableAreaWidth = ViewerUtil.getScrollableAreaWidth(
				mState.mDisplayInfo, bookWidth, mCurrentScale);
		float scrollableAreaHeight = ViewerUtil.getScrollableAreaHeight(
				mState.mDisplayInfo, bookHeight, mCurrentScale);
		// ViewerUtil clamps mMatrix in place using the scrollable extent and whether each
		// dimension overflows the display.
		ViewerUtil.keepInsideDisplay(mMatrix, scrollableAreaHeight,
				scrollableAreaWidth, isImageWidthLargerThanDisplayWidth,
				isImageHeightLargerThanDisplayHeight, isMinScale());
	}

	/**
	 * Left-Right scroll over distance.
	 * @return distance scrolled beyond the scrollable area, or 0
	 */
	float getScrollOverX() {
		float mCurrentScale = getCurrentScale();
		float bookWidth = mState.getBookWf() * mState.mPageSize;
		if (mState.isLandscape() && mState.mIsSpread) {
			bookWidth *= 2;
		}
		boolean isImageWidthLargerThanDisplayWidth = PenUtil
				.isImageWidthLargerThanDisplayWidth(mState.mDisplayInfo,
						bookWidth, mCurrentScale);

		float scrollableAreaWidth = ViewerUtil.getScrollableAreaWidth(
				mState.mDisplayInfo, bookWidth, mCurrentScale);

		Log.d("trans", "transX=" + MatrixUtil.getTransX(mMatrix));
		// When wider than the display, a positive translation means the left edge is pulled away
		// from the screen's left edge; a translation below the scrollable width, for example -260
		// against -200, returns -60.
		if (isImageWidthLargerThanDisplayWidth) {// 画像が画面より広い時
			if (MatrixUtil.getTransX(mMatrix) > 0) {
				return MatrixUtil.getTransX(mMatrix);
			} else if (MatrixUtil.getTransX(mMatrix) < scrollableAreaWidth) {
				return MatrixUtil.getTransX(mMatrix) - scrollableAreaWidth;
			}
		} else {// 画像が画面より狭い時
			if (MatrixUtil.getTransX(mMatrix) < 0) {
				return MatrixUtil.getTransX(mMatrix);
			} else if (scrollableAreaWidth < MatrixUtil.getTransX(mMatrix)) {
				return -(scrollableAreaWidth - MatrixUtil.getTransX(mMatrix));
			}
		}
		return 0;
	}

	/**
	 * Upper-Bottom scroll over distance.
	 * @return distance scrolled beyond the scrollable area, or 0
	 */
	float getScrollOverY() {
		float mCurrentScale = getCurrentScale();
		float bookHeight = mState.getBookHf() * mState.mPageSize;
		boolean isImageHeightLargerThanDisplayHeight = PenUtil
				.isImageHeightLargerThanDisplayHeight(mState.mDisplayInfo,
						bookHeight, mCurrentScale);
		float scrollableAreaHeight = ViewerUtil.getScrollableAreaHeight(
				mState.mDisplayInfo, bookHeight, mCurrentScale);

		// Same rules as getScrollOverX, on the translation Y against the page height; the height
		// is never doubled for spreads.
		if (isImageHeightLargerThanDisplayHeight) {// 画像が画面より高い時
			if (MatrixUtil.getTransY(mMatrix) > 0) {
				return MatrixUtil.getTransY(mMatrix);
			} else if (MatrixUtil.getTransY(mMatrix) < scrollableAreaHeight) {
				return MatrixUtil.getTransY(mMatrix) - scrollableAreaHeight;
			}
		} else {// 画像が画面より低い時
			if (MatrixUtil.getTransY(mMatrix) < 0) {
				return MatrixUtil.getTransY(mMatrix);
			} else if (scrollableAreaHeight < MatrixUtil.getTransY(mMatrix)) {
				return -(scrollableAreaHeight - MatrixUtil.getTransY(mMatrix));
			}

		}
		return 0;
	}

	/**
	 * True in exactly the cases where getScrollOverX returns a nonzero distance, using the same
	 * bounds.
	 */
	boolean isScrollOverX() {

		float mCurrentScale = getCurrentScale();

		float bookWidth = mState.getBookWf() * mState.mPageSize;
		if (mState.isLandscape() && mState.mIsSpread) {
			bookWidth *= 2;
		}

		boolean isImageWidthLargerThanDisplayWidth = PenUtil
				.isImageWidthLargerThanDisplayWidth(mState.mDisplayInfo,
						bookWidth, mCurrentScale);
		float scrollableAreaWidth = ViewerUtil.getScrollableAreaWidth(
				mState.mDisplayInfo, bookWidth, mCurrentScale);

		Log.d("trans", "transX=" + MatrixUtil.getTransX(mMatrix));
		if (isImageWidthLargerThanDisplayWidth) {// 画像が画面より広い時
			if (MatrixUtil.getTransX(mMatrix) > 0) {
				return true;
			} else if (MatrixUtil.getTransX(mMatrix) < scrollableAreaWidth) {
				return true;
			}
		} else {// 画像が画面より狭い時
			if (MatrixUtil.getTransX(mMatrix) < 0) {
				return true;
			} else if (scrollableAreaWidth < MatrixUtil.getTransX(mMatrix)) {
				return true;
			}
		}
		return false;
	}

	boolean isScrollOverY() {
		float mCurrentScale = getCurrentScale();
		float bookHeight = mState.getBookHf() * mState.mPageSize;
		boolean isImageHeightLargerThanDisplayHeight = PenUtil
				.isImageHeightLargerThanDisplayHeight(mState.mDisplayInfo,
						bookHeight, mCurrentScale);
		float scrollableAreaHeight = ViewerUtil.getScrollableAreaHeight(
				mState.mDisplayInfo, bookHeight, mCurrentScale);
		// Margin is zero, so the tests match getScrollOverY: true exactly when it would return a
		// nonzero distance.
		float marginHeight = 0;

		if (isImageHeightLargerThanDisplayHeight) {// 画像が画面より高い時
			if (marginHeight < MatrixUtil.getTransY(mMatrix)) {
				return true;
			} else if (MatrixUtil.getTransY(mMatrix) < scrollableAreaHeight
					- marginHeight) {
				return true;
			}
		} else {// 画像が画面より低い時
			if (MatrixUtil.getTransY(mMatrix) < marginHeight) {
				return true;
			} else if (scrollableAreaHeight - marginHeight < MatrixUtil
					.getTransY(mMatrix)) {
				return true;
			}

		}
		return false;
	}

	static float getMoveDistanceWhileScrollOver(float move,
			float scrollOver) {
		// The overscroll is divided by the reduction constant and subtracted; a move of 90 with 60
		// overscroll gives 90 - 40 = 50.
		return move - scrollOver / SCROLL_OVER_TRANSFERS_REDUCTION;
	}

	public void setDefaultScale(float min) {
		// After this scale the resulting matrix scale becomes the minimum and the maximum is the
		// minimum times the last zoom level; with 0.8 and levels ending in 4 the maximum is 3.2.
		// The level list must not be empty, or get(-1) throws.
		mMatrix.postScale(min, min, mMidPoint.x, mMidPoint.y);
		setImageMatrix(mMatrix);

		mMinScale = MatrixUtil.getScale(mMatrix);

		ArrayList<Float> zoomLevels = mState.mBook.getZoomLevels();
		mMaxScale = mMinScale * zoomLevels.get(zoomLevels.size() - 1);

	}

	/**
	 *
	 * @return current scale
	 */
	public float getCurrentScale() {
		// Reads MSCALE_X only, so a matrix with uneven X and Y scale reports just the horizontal
		// one.
		float[] value = new float[9];
		mMatrix.getValues(value);
		Log.d("Scale", "scaleX:" + value[Matrix.MSCALE_X]);
		return value[Matrix.MSCALE_X];
	}

	public void setTranslate(float dx, float dy) {
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
		keepInsideDisplay(MatrixUtil.getScale(mMatrix));
	}

	/**
	 *
	 * @return translate x size of current image matrix
	 */
	public float getTranslateX() {

		float[] value = new float[9];
		mMatrix.getValues(value);
		Log.d(TAG, "transX:" + value[Matrix.MTRANS_X]);
		return value[Matrix.MTRANS_X];

	}

	/**
	 *
	 * @return translate y size of current image matrix
	 */
	public float getTranslateY() {
		float[] value = new float[9];
		mMatrix.getValues(value);
		Log.d(TAG, "transY:" + value[Matrix.MTRANS_Y]);
		return value[Matrix.MTRANS_Y];
	}

	/**
	 * 2点間の距離の計算
	 */
	public float culcDistance(MotionEvent event) {
		// Needs at least two pointers in the event; fingers at (0,0) and (30,40) give 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * 中点の計算
	 */
	public void culcMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * 次の拡大率を取得。最大まで拡大済みなら最小倍率を返す。
	 */
	public float getNextZoomScale() {
		// Returns the first level times mMinScale that exceeds the current scale; with levels 1,
		// 2, 4 and mMinScale 0.8, scale 0.8 gives 1.6, and at 3.2 no level is larger so it cycles
		// back to 0.8.
		for (Float numZoomLevel : mState.mBook.getZoomLevels()) {
			float targetScale = numZoomLevel * mMinScale;
			if (getCurrentScale() < targetScale) {
				return targetScale;
			}
		}
		return mMinScale;
	}

	/**
	 * Event when Double Tap
	 */
	public boolean onDoubleTap(MotionEvent e) {
		Log.d(TAG, "onDoubleTapEvent");

		// 連続したDoubleTapを防ぐための処理
		if (!mState.mIsDoubleTapped) {
			float nextScale = getNextZoomScale();
			if (nextScale > getCurrentScale()) {// 大きくする時

				System.gc();
				// Before zooming in, a higher-resolution image is requested for the current page,
				// but only once per flag and only if its common bitmap is already downloaded.
				if (mState.isHasHDBook() && !mState.mHasGetHDBitmap
						&& mState.isCommonBitmapDownloaded(
								mState.getCurrentPageNo(), 0)) {
					mViewer.getHDBitmap(mState.getCurrentPageNo());
				} else if (!mState.isHasHDBook()
						&& !mState.mHasGetDetailBitmap
						&& mState.isCommonBitmapDownloaded(
								mState.getCurrentPageNo(), 0)) {
					// 詳細画像を取得
					mViewer.getDetailBitmap(mState.getCurrentPageNo());

				}

				// The factor is taken from mMatrix but applied to mSavedMatrix, so it reaches the
				// target scale when both have the same scale, as they do right after
				// onActionDown's snapshot.
				float bonus = nextScale / getCurrentScale();

				float px = e.getX();
				float py = e.getY();

				mMatrix.set(mSavedMatrix);

				//　ズームのため、位置情報を計算
				calculateInfoInZoomAction(px, py);

				mMatrix.postScale(bonus, bonus, px, py);
				setImageMatrix(mMatrix);

				mViewer.mTracker.trackPageView("/android_" + mState.mBookId
						+ "_page" + mState.getCurrentPageNo() + "_zoom_in");

			//DoubleTapで拡大率を元の大きさに戻す
			} else {

				System.gc();
				float bonus = nextScale / getCurrentScale();

				//　ズームのため、位置情報を計算
				float px = e.getX();
				float py = e.getY();
				mMatrix.set(mSavedMatrix);
				calculateInfoInZoomAction(px, py);

				mMatrix.postScale(bonus, bonus, px, py);
				setImageMatrix(mMatrix);

				mViewer.showCurrentPage();

				mViewer.mTracker.trackPageView("/android_" + mState.mBookId
						+ "_page" + mState.getCurrentPageNo() + "_zoom_out");

			}
			// After either branch the image is pulled back inside the display, zoom-in tracking
			// runs, and a return to minimum scale resets the default position.
			keepInsideDisplay(MatrixUtil.getScale(mMatrix));
			invalidate();

			trackZoomInEvent();
			if (mState.isMinScale()) {
				moveDefaultSizePosition();
			}

			mViewer.setDoubleTapDelayTimer();
		}
		return false;

	}

	/**
	 * @param x ズーム位置（X）
	 * @param y ズーム位置（Y)
	 */
	private void calculateInfoInZoomAction(float x, float y) {

		// Converts the screen point into a distance from the image's top-left corner; the Y offset
		// also subtracts the visible frame's top.
		float axis_x = x - MatrixUtil.getTransX(mMatrix);
		Rect rect = new Rect();
		getWindowVisibleDisplayFrame(rect);
		float axis_y = y - MatrixUtil.getTransY(mMatrix) - rect.top; // rect.top はステータスバーの分

		int aimPageNo = mViewer.mState.getCurrentPageNo();

		if (mState.isLandscape() && mState.mIsSpread) {
			// 見開き時は、ズーム位置が左右どちらのページかを判定する
			float mPageWidth = mState.getBookWf() * mState.mPageSize * MatrixUtil.getScale(mMatrix);
			// In spread mode a point beyond one scaled page width lies on the right page and is
			// shifted to be relative to it; for a 600 px scaled page, transX 100 and x 850 give
			// 750, then 150 on the right page, a ratio of 0.25.
			float diff = axis_x - mPageWidth;
			if (diff > 0) {
				axis_x -= mPageWidth;
				aimPageNo = mState.getSpreadRightPageNo(mState.getCurrentPageNo());
			} else {
				aimPageNo = mState.getSpreadLeftPageNo(mState.getCurrentPageNo());
			}
		}

		// ページ内での割合を出します。
		float rate_x = axis_x / (mState.getBookWf() * mState.mPageSize * MatrixUtil.getScale(mMatrix));
		float rate_y = axis_y / (mState.getBookHf() * mState.mPageSize * MatrixUtil.getScale(mMatrix));

		mRateInZoomAction[0] = rate_x;
		mRateInZoomAction[1] = rate_y;
		mPageNoInZoomAction = aimPageNo;
	}


	public void trackZoomInEvent() {

		// Reports only when the current scale is larger than the snapshot's, so zooming out or a
		// clamped pinch is not tracked.
		if (! (MatrixUtil.getScale(mMatrix) <= MatrixUtil.getScale(mSavedMatrix))) { // 拡大時のみズームトラックを行う


			float mCurrentScale = getCurrentScale();
			float rateX = mRateInZoomAction[0];
			float rateY = mRateInZoomAction[1];

			// 割合を0〜1の範囲に収める
			if (rateX < 0) {
				rateX = 0.0f;
			}
			if (rateX > 1) {
				rateX = 1.0f;
			}

			if (rateY < 0) {
				rateY = 0.0f;
			}
			if (rateY > 1) {
				rateY = 1.0f;
			}

			// A zoom point outside pages 1 to mPageCount has its ratios zeroed and its page number
			// clamped into that range before reporting.
			if (mPageNoInZoomAction <= 0
					|| mPageNoInZoomAction > mViewer.mState.mPageCount) {
				// ページ外をズームした場合
				rateX = 0.0f;
				rateY = 0.0f;
			}

			int PageNo = mPageNoInZoomAction;
			if (PageNo <= 0) {
				PageNo = 1;
			}
			if (PageNo > mViewer.mState.mPageCount) {
				PageNo = mViewer.mState.mPageCount;
			}

			// The reported zoom is relative to minimum scale; scale 1.6 with mMinScale 0.8 reports
			// 2.0.
			mViewer.mTracker.trackZoomInEvent(PageNo, mState.isLandscape(),
					mCurrentScale / mMinScale,
					rateX,
					rateY);		}
	}

	public void trackZoomInMovingEvent() {
		float mCurrentScale = getCurrentScale();

		// Tracks only while zoomed in; the point tracked is the screen center converted into page
		// ratios.
		if (mCurrentScale > mMinScale) {
			float axis_x = MatrixUtil.getTransX(mMatrix);
			float axis_y = MatrixUtil.getTransY(mMatrix);

			Rect rect = new Rect();
			getWindowVisibleDisplayFrame(rect);
			// 画面中央の位置を画像上の座標に変換する。rect.top はステータスバーの分
			axis_y = ((mViewer.getWindowManager().getDefaultDisplay().getHeight() - rect.top) / 2) - axis_y;
			axis_x = (mState.mDisplayInfo.getWidthPixels() / 2f) - axis_x;

			int nowPageNo = mViewer.mState.getCurrentPageNo();
			if (nowPageNo > mViewer.mState.mPageCount) {
				nowPageNo = mViewer.mState.mPageCount;
			}

			if (mState.isLandscape() && mState.mIsSpread) {
				float mPageWidth = mState.getBookWf() * mState.mPageSize * MatrixUtil.getScale(mMatrix);
				int mLeftPageNo = mState.getSpreadLeftPageNo(mState.getCurrentPageNo());
				int mRightPageNo = mState.getSpreadRightPageNo(mState.getCurrentPageNo());

				float diff = axis_x - mPageWidth;
				if (diff > 0) {
					axis_x -= mPageWidth;
					if (mRightPageNo >= 0 && mRightPageNo <= mState.mPageCount) {
						nowPageNo = mRightPageNo;
					} else {
						// Page number 0 marks a center outside the spread's valid pages, and the
						// check below then skips reporting.
						nowPageNo = 0;
					}
				} else {
					if (mLeftPageNo >= 0 && mLeftPageNo <= mState.mPageCount) {
						nowPageNo = mLeftPageNo;
					} else {
						nowPageNo = 0;
					}
				}
			}

			// ページ内での割合を出します。
			float rateX = axis_x / (mState.getBookWf() * mState.mPageSize * MatrixUtil.getScale(mMatrix));
			float rateY = axis_y / (mState.getBookHf() * mState.mPageSize * MatrixUtil.getScale(mMatrix));

			// ページ外の場合は送信しない
			if (nowPageNo != 0) {

				mViewer.mTracker.trackZoomInMovingEvent(nowPageNo, mState.isLandscape(), mCurrentScale / mMinScale,
						rateX,
						rateY);
			}
		}
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * タッチ位置の座標の和の平方根を計算
	 */
	public final float spacing(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		return FloatMath.sqrt(x + y);
	}

	/**
	 * タッチ位置を設定
	 */
	public final void midPoint(PointF point, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		point.set(x, y);
	}

	/**
	 * ２点間距離を計算
	 */
	public final float spacing2(MotionEvent event) {
		// Same distance as culcDistance; needs two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * 中点を計算
	 */
	public final void midPoint2(PointF point, MotionEvent event) {
		float x = (event.getX(0) + event.getX(1));
		float y = (event.getY(0) + event.getY(1));
		x = x / 2;
		y = y / 2;
		Log.d("mid", "x=" + x);
		Log.d("mid", "y=" + y);
		point.set(x, y);
	}

	/**
	 * Returns a scale factor trimmed so the matrix's scale times it stays within the limits; scale
	 * 2 and factor 2 with maximum 3.2 returns 1.6.
	 */
	public float filter(Matrix m, float s) {
		float[] values = new float[9];
		m.getValues(values);
		float scaleX = values[0];
		float newScaleX = (scaleX * s);
		if (newScaleX > mMaxScale) {
			// values[0] is MSCALE_X, so this limits only against the horizontal scale.
			s = mMaxScale / values[0];
		} else if (newScaleX < mMinScale) {
			s = mMinScale / values[0];
		}
		return s;
	}
}
