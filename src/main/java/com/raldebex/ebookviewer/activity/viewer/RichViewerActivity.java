/*
 * Shows book pages as bitmaps inside a page-turn view, turning pages by swipe or tap and passing
 * pinch, drag and zoom touches on to the page view. setPage is the hub. It cancels pending
 * download and show tasks and loads the page, or the two-page spread in landscape, into mRichPage.
 * It also gives the page turner the next page as its background and the current page as its back
 * page, then reapplies the zoom matrix. Downloads arrive through bitmapDownloaded, which calls
 * getHDBitmap or getDetailBitmap once the base image is complete. detailBitmapDownloaded and
 * hdBitmapDownloaded paint those tiles, plus any pen overlay, onto the shown bitmap, and every
 * callback recycles results whose page number no longer matches the current page held in mState.
 */
package com.raldebex.ebookviewer.activity.viewer;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.raldebex.ebookviewer.activity.LinkListActivity;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.util.DebugUtil;

public class RichViewerActivity extends BaseViewerActivity {
	/**
	 * The page image view, rebuilt by initRichPageView; every method except initRichPageView and
	 * cleanImage reaches it and its page turner without a null check, so it must exist before
	 * touches, downloads or lifecycle callbacks arrive.
	 */
	RichPageView mRichPage;
	public static String TAG = "RichViewerActivity";
	/**
	 * Set when a second finger lands on the visible menu bar, so that the matching pointer-up is
	 * swallowed instead of being passed to the page view as the end of a pinch.
	 */
	private boolean mIsMenuTouch;
	
	/**
	 * Called by RichPageView when a swipe page-turn animation completes: the displayed page is
	 * advanced, reloaded and handed back to the turner.
	 */
	RichPageView.Callback pageturncallback = new RichPageView.Callback() {
		
		public void onDrawBackPage(Canvas canvas) {
		}
		
		public void onDrawBackground(Canvas canvas) {
		}
		
		public void onPageTurnFinished(Canvas canvas) {
			
			// The display id must be advanced first so that getCurrentPageNo below already returns
			// the new page.
			mState.forwardDisplayId();
			mPreviousPageNo = mState.getCurrentPageNo();
			
			setPage(mState.getCurrentPageNo());			
			// setPage has just cleared and refilled the turner's background and back page, so the
			// view is bound to the turner again.
			mRichPage.getPageTurner().setPage(mRichPage);	
					
			if (mState.isBookmarked())
			{
				showBookmarkAnimation();
			}
		}
	};
	

	
	@Override       
	public void onCreate(Bundle savedInstanceState) {
		Log.d("junban", "RV_onCreate");
		super.onCreate(savedInstanceState);
		// beginOnCreate may finish the activity, in which case no layout is inflated.
		super.beginOnCreate();
		if (isFinishing()) {
			return;
		}
		
		// Only the layout is set here; the page view itself is built by initRichPageView, which
		// showCurrentPage calls.
		initContentView();	
	
		super.endOnCreate();
	}
	
	@Override             
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		beginOnConfigurationChanged();
				
		//download task delete
		
		mState.mDetailPageBitmapDownloadManager.deleteTasks();
		mState.mHDPageBitmapDownloadManager.deleteTasks();
		mState.mDetailPageBitmapShowManager.deleteTasks();
		mState.mHDPageBitmapShowManager.deleteTasks();
		
		// Any drag, zoom or turn in progress cannot continue across the rebuilt layout, so the
		// mode and turning flag are reset.
		mState.mMode = ViewerState.MODE_NONE;
		mState.mIsPageTurning = false;
		
		if (mRichPage.getPageTurner() != null)
		{
			mRichPage.getPageTurner().cancelPageTurn();
			mRichPage.getPageTurner().invalidate();
		}
		
		// The layout is reinflated for the new orientation; the page view that referenced the old
		// layout is rebuilt later by initRichPageView.
		initContentView();
		
		endOnConfigurationChanged();
	}
			
	@Override
	public void onStart() {
		Log.d("junban", "RV_onStart");
		super.onStart();
		Log.d(TAG, "onstart");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// An unfinished pinch zoom is ended as if the second finger had lifted; no event exists
		// here, so null is passed.
		if (mState.mMode == ViewerState.MODE_ZOOM)
			mRichPage.onActionPointerUp(null);
		mState.mIsPageTurning = false;
		if (mRichPage.getPageTurner() != null){
			mRichPage.getPageTurner().cancelPageTurn();
		}
		mState.mMode = ViewerState.MODE_NONE;		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Cleanup runs only when the base class reports the key as handled and the key is back; in
		// every other case the base result is returned unchanged.
		boolean result = super.onKeyDown(keyCode, event);
		if (result == false) {
			
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				mState.mIsPageTurning = false;
				if (mRichPage.getPageTurner() != null)
					mRichPage.getPageTurner().cancelPageTurn();
				mState.mMode = ViewerState.MODE_NONE;
			}
		}
		return result;
	}
		
	private void initRichPageView()
	{
		
		// The previous view's turner bitmaps, drawing cache and child views are released first, so
		// the old view and its drawables are no longer referenced when the new one is created.
		if (mRichPage != null)
		{
			mRichPage.getPageTurner().setBackground(null);
			mRichPage.getPageTurner().setBackPage(null);
			mRichPage.getPageTurner().destroyDrawingCache();
			mRichPage.getPageTurner().removeAllViews();
			mRichPage.setImageDrawable(null);
			mRichPage = null;
			System.gc();
		}
		mRichPage = new RichPageView(this);
		mRichPage.init(this, mState.mDisplayInfo, mState.getBookHi(), mState.getBookDivWi());
		mRichPage.setRichViewer(this);
		
		// Default scale comes from the base class for the current page size and is stored on the
		// view for later zoom resets.
		float postScale = super.getDefaultPostScale(mState.mPageSize);
		mRichPage.setDefaultScale(postScale);
		
		// Base-class code refers to the shown page through mCurrentPageView, so it has to point at
		// the new view.
		mCurrentPageView = mRichPage;

		RelativeLayout view = (RelativeLayout)findViewById(AppInfo.getIdIdentifier("layout_main"));	
				
		// The turner is looked up in the inflated layout, so initContentView must have run before
		// this method.
		mRichPage.setPageTurner((PageTurner) view.findViewById(AppInfo.getIdIdentifier("PageTurner")));
		mRichPage.getPageTurner().destroyDrawingCache();
		mRichPage.getPageTurner().removeAllViews();
		
		// Turner margins are computed at the default-size scale, not the current zoom.
		float defaltSizePostScale = mRichPage.getDefaultSizePostScale();  
		mRichPage.getPageTurner().setMarginWidth(mRichPage.getMarginWidth(defaltSizePostScale));
		mRichPage.getPageTurner().setMarginHeight(mRichPage.getMarginHeight(defaltSizePostScale));
		mRichPage.setScaleType(ImageView.ScaleType.MATRIX);	
		
		// Turn steps equal the screen width minus both margins; for example a width of 1080 with a
		// margin of 60 gives 960, and onScroll clamps drags just below this value.
		mRichPage.getPageTurner().setTimeSteps((int)mState.mDisplayInfo.getWidthPixels() - (int)(mRichPage.getPageTurner().getMarginWidth())*2);
		
		// Turn mode 0 is used in portrait, 1 for a landscape spread and 2 for a single landscape
		// page; if neither orientation test passes, no mode is set.
		if(mState.isPortrait()){		
			mRichPage.getPageTurner().setTurnMode(0);			
		}
		else if(mState.isLandscape())
		{
			if (mState.mIsSpread)
			{
				mRichPage.getPageTurner().setTurnMode(1);
			}
			else
			{
				mRichPage.getPageTurner().setTurnMode(2);
			}
		}
		
		
		mRichPage.setCallback(pageturncallback); 
    	
		// Corner 0 is used for isToRight books and corner 1 otherwise, matching what onScroll sets
		// at the start of each drag.
		if (mState.isToRight())
		{
			setCorner(0);
		}
		else
		{
			setCorner(1);
		}
		
		// The view is both registered as the turner's page and added as its only child, because
		// removeAllViews cleared the turner above.
		mRichPage.getPageTurner().setPage(mRichPage);
		
		mRichPage.getPageTurner().addView(mRichPage);
		mRichPage.setMinimumWidth((int) mState.mDisplayInfo.getWidthPixels());
		mRichPage.setMinimumHeight((int) mState.mDisplayInfo.getHeightPixels());
	}
	
	private void initContentView()
	{
		// If mState reports neither portrait nor landscape, no layout is set.
		if(mState.isPortrait())
		{
			setContentView(AppInfo.getIdentifier("rich_page_portrait", "layout"));
		}
		else if(mState.isLandscape())
		{
			setContentView(AppInfo.getIdentifier("rich_page_landscape", "layout"));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The turner and view drop their drawables so they no longer hold page bitmaps after
		// destruction.
		mRichPage.getPageTurner().setBackground(null);
		mRichPage.getPageTurner().setBackPage(null);
		
		mRichPage.setImageDrawable(null);
	}
	
	@Override
	public void onStop() {
		Log.d("junban", "RV_onStop");
		super.onStop();
		
		
		// Stopping abandons any page turn in progress; unlike onPause, the interaction mode is
		// left as it is.
		mState.mIsPageTurning = false;
		if (mRichPage.getPageTurner() != null){
			mRichPage.getPageTurner().cancelPageTurn();
			mRichPage.getPageTurner().invalidate();
		}		
	}
		

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		
		// The gesture detector sees each event first; onScroll and the tap callbacks below return
		// values that decide whether the raw event also reaches the page view.
		if (gestureDetector.onTouchEvent(event)) {
			// Handled by gesture detector, do nothing						
		} else if (mState.mIsTurning){
			
		} else {
			
			// Masking strips the pointer index, so secondary-pointer actions match the pointer
			// cases below.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
		    	case MotionEvent.ACTION_DOWN:
				{
					mRichPage.onActionDown(event);
					break;
				}
		    	case MotionEvent.ACTION_UP:  
		    	{
		    		// After a finger lifts, highlights for the current page are fetched again and
		    		// the link and highlight overlays are rescaled to the page's final zoom.
		    		mRichPage.onActionUp(event);
					mPageLinkAreasView.changePageLinkScale();
					mTextHighLightAreasView.getTextHighLight(mState.getCurrentPageNo());
					mTextHighLightAreasView.changeTextHighLightScale();
					break;
				}
		    	case MotionEvent.ACTION_MOVE:
		    	{
		    		mRichPage.onActionMove(event);
					mPageLinkAreasView.changePageLinkScale();
					mTextHighLightAreasView.changeTextHighLightScale();
					break;
		    	}
		    	
		    	case MotionEvent.ACTION_POINTER_1_DOWN:
		    	{
					LinearLayout menuBar = (LinearLayout)findViewById(AppInfo.getIdIdentifier("MenuBar"));  
					int menuBarHeight = menuBar.getHeight();
					// A second finger counts as a menu touch when the bar is visible and it lands
					// in the bottom strip of bar height; with a display height of 1920 and a bar
					// of 120, any y above 1800 qualifies.
					if (menuBar.getVisibility() == View.VISIBLE && event.getY(1) > mState.mDisplayInfo.getHeightPixels() - menuBarHeight)
					{
						mIsMenuTouch = true;
					}
					else
					{
						mRichPage.onActionPointerDown(event);
					}	
					break;
				}
		    	
		    	case MotionEvent.ACTION_POINTER_1_UP:
		    	{
		    		if (mIsMenuTouch)
		    		{
		    			mIsMenuTouch = false;
		    			break;
		    		}
		    		else
		    		{
		    			mRichPage.onActionPointerUp(event);
		    			break;
		    		}
				}
			}
			// The base handler still sees every event that reached this branch, and its result
			// becomes the return value.
			result = super.onTouchEvent(event);	
		}
		return result;
	}
	
	public boolean onDoubleTap(MotionEvent event){
		return mRichPage.onDoubleTap(event);
	}

	
	public boolean onDown(MotionEvent e) {
		return false;
	}

	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	
	public void onLongPress(MotionEvent e) {		
	}

	
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
    	// A scroll turns the page only at minimum scale in drag mode; when zoomed, scrolling is
    	// left to the page view's own move handling.
    	if(mState.isMinScale() && mState.mMode == ViewerState.MODE_DRAG){
    		
    		// In landscape single-page mode a drag turns the page only if it began outside the
    		// central turn band; otherwise the start point follows the finger and no turn happens.
    		if (mState.mIsSpread || !mState.isLandscape() || getX(e1) > getRightTurnArea() || getX(e1) < getLeftTurnArea())
    		{
        		
        		if (mState.isToRight()) {
        			mRichPage.getPageTurner().setCorner(0);
        		} else {
        			mRichPage.getPageTurner().setCorner(1);
        		}
        		
        		// Positions go through getX, so for books that are not isToRight the screen is
        		// mirrored; a drag starting beyond the right turn area turns backward.
        		if (getX(e1) > getRightTurnArea()) {
        			
        			// Page 1 has no previous page, so a backward drag there is not started.
        			if(mState.getCurrentPageNo() == 1 && !mState.mBackPage) {
        				return false;
        			}
        			
        			// mBackPage is set so that later scroll events of the same drag skip this
        			// block while it stays true; the index moves back and the earlier page is
        			// loaded once.
        			if (!mState.mBackPage) {       			
        				mState.mBackPage = true;
        				previousIndex();
        				setPage(mState.getCurrentPageNo());
        				mRichPage.getPageTurner().stepPageTurn(getX(e2));
        				if (mState.isBookmarked())
        				{
        					showBookmarkAnimation();
        				}
        			}  			
        		}
        		
        		// The turn can follow the finger up to the screen width minus both margins minus
        		// 2; with 1080 and 60 that is 958. A finger past that limit steps the turn to the
        		// limit itself, unless getTimeSteps already equals it.
        		if (getX(e2) <= (int) mState.mDisplayInfo.getWidthPixels() - (int)(mRichPage.getPageTurner().getMarginWidth())*2 -2) {
        			mRichPage.getPageTurner().stepPageTurn(getX(e2));
    				mPageLinkAreasView.hidePageLink();
    				mTextHighLightAreasView.hideTextHighLight();
        		} else if (mRichPage.getPageTurner().getTimeSteps() != (int)mState.mDisplayInfo.getWidthPixels() - (int)(mRichPage.getPageTurner().getMarginWidth())*2 -2){
        			mRichPage.getPageTurner().stepPageTurn((int) mState.mDisplayInfo.getWidthPixels() - (int)(mRichPage.getPageTurner().getMarginWidth())*2 -2);
    				mPageLinkAreasView.hidePageLink();
    				mTextHighLightAreasView.hideTextHighLight();
        		}
    		}
    		else
    		{
    			mStart.set(e2.getX(), e2.getY());
    		}
    	}

		// Returning false leaves the scroll unconsumed, so onTouchEvent also passes the event to
		// the page view's move handling.
		return false;
	}
	
	/**
	 * The turn area starts at 75 percent of the screen width, or 55 percent for a landscape
	 * spread; on a 1920-pixel spread that is 1056.
	 */
	private int getRightTurnArea(){
		int RightTurnArea = (int) (mState.mDisplayInfo.getWidthPixels() * 0.75);
		if (mState.isLandscape() && mState.mIsSpread) {
			RightTurnArea = (int) (mState.mDisplayInfo.getWidthPixels() * 0.55);
		}
		return RightTurnArea;
	}
	
	/**
	 * The turn area ends at 25 percent of the width, or 45 percent for a landscape spread; on a
	 * 1920-pixel spread that is 864, leaving a narrow central band.
	 */
	private int getLeftTurnArea(){
		int LeftTurnArea = (int) (mState.mDisplayInfo.getWidthPixels() * 0.25);
		if (mState.isLandscape() && mState.mIsSpread) {
			LeftTurnArea = (int) (mState.mDisplayInfo.getWidthPixels() * 0.45);
		}
		
		return LeftTurnArea;
	}

	
	public void onShowPress(MotionEvent e) {
		Log.d(TAG, "onShowPress");
	}

	
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d(TAG, "onSingleTapUp");	
		return false;
	}
	

	public boolean onSingleTapConfirmed(MotionEvent e) {
		Log.d(TAG, "onSingleTapConfirmed in");	
		// Any confirmed tap cancels a page turn still in progress, even when the tap does not turn
		// a page.
		mRichPage.getPageTurner().cancelPageTurn();
    	// Tap zones are used only at minimum scale and differ from the drag zones: outer quarters
    	// in portrait and outer 35 percent in landscape, so on a 1920-pixel landscape screen a tap
    	// below 672 or above 1248 turns.
    	if (mState.isMinScale()) {
    		int LeftTurnArea = (int) (mState.mDisplayInfo.getWidthPixels() * 0.25);
    		if (mState.isLandscape())
    		{
    			LeftTurnArea = (int) (mState.mDisplayInfo.getWidthPixels() * 0.35);
    		}
    		int RightTurnArea = (int) (mState.mDisplayInfo.getWidthPixels() * 0.75);
    		if (mState.isLandscape())
    		{
    			RightTurnArea = (int) (mState.mDisplayInfo.getWidthPixels() * 0.65);
    		}
    		
    		// A tap on the right side turns in course 1 and a tap on the left in course 0, using
    		// raw x without getX mirroring.
    		if (e.getX() > RightTurnArea) {
    			int nextPageNo = getNextPageNo(1);
    			if (!isTurnable(1))
    			{
    				return false;
    			}
    			turnPage(nextPageNo,1);
   				// mDisplayId is a zero-based index, so page n is stored as n-1; the zoom level is
   				// then reset because the new page starts unzoomed.
   				mState.mDisplayId = nextPageNo -1;
   				setPage(mState.getCurrentPageNo());	
   				mState.mZoomLevel = 0;
   				if (mState.isBookmarked())
   				{
   					showBookmarkAnimation();
   				}
    		} else if (e.getX() < LeftTurnArea) {
    			int nextPageNo = getNextPageNo(0);
    			if (!isTurnable(0))
    			{
    				return false;
    			}
    			turnPage(nextPageNo, 0);
				mState.mDisplayId = nextPageNo -1;
				setPage(mState.getCurrentPageNo());	
				mState.mZoomLevel = 0;
   				if (mState.isBookmarked())
   				{
   					showBookmarkAnimation();
   				}

    		}
    	} 		
		// The viewer mode is reset and the tap is always reported as consumed, so a single tap
		// never reaches the page view's raw handlers.
		mViewerMode = 0;
		Log.d(TAG, "onSingleTapConfirmed out");	
		return true;
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * The view is rebuilt from scratch before loading, so this needs the layout from
	 * initContentView; at minimum scale the page is moved to its default position, which differs
	 * for no-spread display.
	 */
	public void showCurrentPage() {
		initRichPageView();
		setPage(mState.getCurrentPageNo());
		if (mState.isMinScale()) {
    		if(mState.isNoSpread()){
    			mRichPage.moveDefaultSizeNoSpreadPosition();
    		} else {
    			mRichPage.moveDefaultSizePosition();
    		}
    	}
		if (mState.isBookmarked())
		{
			showBookmarkAnimation();
		}
	}
	
    /**
     * Corner is stored on the turner, so the turner must already be attached by initRichPageView.
     */
    public void setCorner(int corner) {
    	mRichPage.getPageTurner().setCorner(corner);
    }
    
    public int getCorner() {
    	return mRichPage.getPageTurner().getCorner();
    }
    
	public void bitmapDownloaded(Bitmap bit, int pageNo, int viewType) {
		
		// While the viewer is stopped, arriving bitmaps are recycled at once; only the detail
		// signal (type 4) carries on, since it needs no bitmap.
		if (ViewerState.mIsStopped)
		{
			if (bit != null)
			{
				bit.recycle();	
			}
			if (viewType != 4)
			{
				return;
			}
		}
		
		// viewType: 0 current, 1 previous, 2 left, 3 right, 4 detail
		if(bit != null || viewType == 4)
		{
			if(viewType == 0)
			{		
				
				// A bitmap for a page that is no longer current is stale and is recycled instead
				// of shown.
				if (pageNo != mState.getCurrentPageNo()) {
					bit.recycle();
					return;
				} else {
					Log.v("CLM_HD", "common;type:[current]; page:["+pageNo + "];position:[1] downloaded");
					// The image is resized to book width and height times mPageSize and serves as
					// both the view image and the turner's back page.
					Bitmap _bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
					mRichPage.setImageDrawable(null);
					mRichPage.setImageBitmap(_bit);
					mRichPage.getPageTurner().setBackPage(new BitmapDrawable(_bit));
					mRichPage.invalidate();
				}
			}
			else if(viewType == 1) {
					// Type 1 must be the page after the current one; it becomes the turner
					// background and returns early, so download status and tile requests are not
					// updated for it.
					if (pageNo != mState.getCurrentPageNo() + 1)
		      	{
						bit.recycle();
						return;
					} else {
						Log.v("CLM_HD", "common;type:[previous]; page:["+pageNo + "];position:[1] downloaded");
						Bitmap _bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
		      		mRichPage.getPageTurner().setBackground(new BitmapDrawable(_bit));
		      		mRichPage.invalidate();
		      		return;
					}
			}
			else if(viewType == 2) {
					// The left page is drawn at x=0 into the existing spread bitmap; when the view
					// has no image yet, the single page is shown alone.
					if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()))
					{
						bit.recycle();
						return;
					} else {	
						Log.v("CLM_HD", "common;type:[left]; page:["+pageNo + "];position:[1] downloaded");
						Bitmap _bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
						// The current spread bitmap is detached, painted with the new half, re-set
						// and the temporary resized copy recycled.
						if (mRichPage.getDrawable() != null) {
							Bitmap _curBit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
							mRichPage.setImageDrawable(null);
							Canvas tempCanvas = new Canvas(_curBit);
							if (_bit != null)
				        {
				        	tempCanvas.drawBitmap(_bit, 0 , 0, null);
				        	mRichPage.setImageBitmap(_curBit);	
				        	_bit.recycle();
				        }
						} else {
							mRichPage.setImageBitmap(_bit);
						}
						mRichPage.invalidate();
					}
			}
			else if (viewType == 3) {
					if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()))
					{
						bit.recycle();
						return;
					} else {
						Log.v("CLM_HD", "common;type:[right]; page:["+pageNo + "];position:[1] downloaded");
						Bitmap _bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
						if (mRichPage.getDrawable() != null) {
							Bitmap _curBit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
							mRichPage.setImageDrawable(null);
							Canvas tempCanvas = new Canvas(_curBit);
							if (_bit != null)
				        {
				        	// The right half starts one scaled page width in; for example a book
				        	// width of 600 with mPageSize 2 places it at x=1200.
				        	tempCanvas.drawBitmap(_bit, mState.getBookWi() * mState.mPageSize , 0, null);
				        	mRichPage.setImageBitmap(_curBit);
				        	_bit.recycle();
				        }
						} else {
							mRichPage.setImageBitmap(_bit);
						}
						mRichPage.invalidate();
					}
			}
			else if (viewType == 4) {		
					// Type 4 carries only a signal: the next refinement stage is requested for the
					// page and nothing is recorded.
					if (bit != null)
					{
						bit.recycle();
					}	
					if (mState.needHDBitmap()) {
						if (!mState.mHasGetHDBitmap)
							getHDBitmap(pageNo);
					} else {
						if (!mState.mHasGetDetailBitmap)
							getDetailBitmap(pageNo);
					}
					
					return;
			}

	      	// The part that arrived is recorded. Once the state reports the page's base images
	      	// complete, HD or detail tiles are requested unless the matching mHasGet flag is
	      	// already set; setPage clears these flags for each new page.
	      	mState.setCommonBitmapDownloadStatus(pageNo, viewType);
			
			if (mState.isCommonBitmapDownloaded(pageNo, viewType) ) {
				if (mState.needHDBitmap()) {
					if (!mState.mHasGetHDBitmap)
						getHDBitmap(pageNo);
				} else {
					if (!mState.mHasGetDetailBitmap)
						getDetailBitmap(pageNo);
				}
			}
			
			// Link and highlight overlays are shown for the page whose image just arrived.
			mPageLinkAreasView.displayPageLink(pageNo);
			mTextHighLightAreasView.displayTextHighLight(pageNo);

	    }
	}
	
	public void detailBitmapDownloaded(Bitmap detailPageBit, int pageNo, int position, int viewType) {

		if(detailPageBit != null) {
			// The base class decides whether this tile may still be applied; a rejected tile is
			// recycled.
			if (!super.isDetailPageBitmapUpdatable(detailPageBit)) {
				detailPageBit.recycle();
				return;
			} 
			// Tile coordinates are in source units; with an HD book they are scaled to the shown
			// size, for example 600 times 2 over 800 times 3 gives 0.5, otherwise the rate stays
			// 1.
			float imageSizeRate = 1;
			if(mState.isHasHDBook()){	
				imageSizeRate = mState.getBookWf() * mState.mPageSize / (mState.mBook.getW() * 3.0F);
			}
			if (viewType == 0) { 
				
				// Current-page tiles apply only to single-page display; in a landscape spread,
				// tiles come as left or right types instead.
				if (pageNo == mState.getCurrentPageNo() && (!mState.isLandscape() || !mState.mIsSpread)) {
					if (mRichPage.getDrawable() == null) {
						detailPageBit.recycle();
						return;
					}
					Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
					if (_bit == null)
					{
						detailPageBit.recycle();
						return;
					}
					Log.v("CLM_HD", "detail;type:[current]; page:["+pageNo + "];position:["+position+"] downloaded");
					int baseW = mState.getBookDivWi();
					int baseH = mState.getBookDivHi();
					int imageW = detailPageBit.getWidth();
	        		int imageH = detailPageBit.getHeight();
					Rect srcRect = new Rect(0, 0, imageW, imageH);
					// A Canvas can only draw into a mutable bitmap, so an immutable image is
					// replaced by a mutable RGB_565 copy.
					if (!_bit.isMutable())
					{
						_bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);

					}
					Canvas tempCanvas = new Canvas(_bit);
					// Tiles are numbered from 1 and laid out three to a column: the column is
					// (position-1)/3 and the row the remainder. For example position 5 with tiles
					// of 400 by 500 starts at (400, 500) before scaling.
					int stX = (int)((position - 1) / 3) * baseW ;
					int stY = ((position - 1) % 3) * baseH ;
					int enX = imageW + stX;
					int enY = imageH + stY;
					Rect _DstRect = new Rect((int) ((float)stX * imageSizeRate), 
	        				(int) ((float)stY * imageSizeRate), 
	        				(int) ((float)enX * imageSizeRate), 
	        				(int) ((float)enY * imageSizeRate));					
					tempCanvas.drawBitmap(detailPageBit, srcRect, _DstRect, null);	
		        	// The pen overlay is redrawn over the tile so annotations stay on top: the
		        	// same rectangle is divided by penSizeRate, the shown page width over the pen
		        	// bitmap width, to read the matching part of the pen bitmap.
		        	if(mCurrentPenBitmap != null){
		        		float penSizeRate;
		        		if(mState.isHasHDBook()){	
		        			penSizeRate = (mState.getBookWf() * mState.mPageSize) / mCurrentPenBitmap.getWidth();
		        		} else {
		        			penSizeRate = (mState.mBook.getW() * 3.0F) / mCurrentPenBitmap.getWidth();
		        		}
		        		stX = (int)((float)stX * imageSizeRate / penSizeRate);
			        	stY = (int)((float)stY * imageSizeRate / penSizeRate);
			        	enX = (int)((float)enX * imageSizeRate / penSizeRate);
			        	enY = (int)((float)enY * imageSizeRate / penSizeRate);
	        			Rect _SrcRect = new Rect(stX, stY, enX, enY);
		        		tempCanvas.drawBitmap(mCurrentPenBitmap, _SrcRect , _DstRect, null);
	            	}	
					// The tile is no longer needed once drawn; the view is then re-bound to the
					// modified bitmap and redrawn.
					detailPageBit.recycle();
					
					mRichPage.setImageDrawable(null);
	        		mRichPage.setImageBitmap(_bit);
		        	mRichPage.invalidate();  
				} else {
					detailPageBit.recycle();
					return;
				}			
								
			} else	if (viewType == 2) {
				// Left tiles apply only outside portrait and only to the left page of the spread
				// currently shown.
				if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
					detailPageBit.recycle();
					return;
				}
				
				
				// A left page number past the page count is the blank filler slot, which has no
				// tiles.
				if (pageNo > mState.mPageCount) {
					detailPageBit.recycle();
					return;
				}
				
				if (mRichPage.getDrawable() == null) {
					detailPageBit.recycle();
					return;
				}
				Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
				
				if (_bit == null)
				{
					detailPageBit.recycle();
					return;
				}
				
				Log.v("CLM_HD", "detail;type:[left]; page:["+pageNo + "];position:["+position+"] downloaded");
				
				// The image is detached from the view before drawing and set again afterwards,
				// whether or not a copy was made.
				mRichPage.setImageDrawable(null);
				
				if (!_bit.isMutable())
				{
					_bit = _bit.copy(Bitmap.Config.RGB_565, true);
				}
				
				Canvas tempCanvas = new Canvas(_bit);
				int bookW = mState.getBookDivWi();
				int bookH = mState.getBookDivHi();
				int imageW = detailPageBit.getWidth();
        		int imageH = detailPageBit.getHeight();
				Rect srcRect = new Rect(0, 0, imageW, imageH);	
				
				// The tile grid is the same three-per-column layout as the current-page case,
				// scaled by the same rate.
				int stX = (int)((position - 1) / 3) * bookW;
				int stY = ((position - 1) % 3) * bookH;
				int enX = imageW + stX;
				int enY = imageH + stY;
				Rect _DstRect = new Rect((int) ((float)stX * imageSizeRate), 
										(int) ((float)stY * imageSizeRate), 
										(int) ((float)enX * imageSizeRate), 
										(int) ((float)enY * imageSizeRate));	

				tempCanvas.drawBitmap(detailPageBit, srcRect, _DstRect, null);
	        	// The left pen bitmap covers only the left page, so the tile rectangle maps into
	        	// it without any horizontal offset.
	        	if(mLeftPenBitmap != null){
	        		float penSizeRate;
	        		if(mState.isHasHDBook()){	
	        			penSizeRate = mState.getBookWf() * mState.mPageSize / (float)mLeftPenBitmap.getWidth();
	        		} else {
	        			penSizeRate = mState.mBook.getW() * 3.0F / (float)mLeftPenBitmap.getWidth();
	        		}
	        		stX = (int)((float)stX * imageSizeRate / penSizeRate);
		        	stY = (int)((float)stY * imageSizeRate / penSizeRate);
		        	enX = (int)((float)enX * imageSizeRate / penSizeRate);
		        	enY = (int)((float)enY * imageSizeRate / penSizeRate);
        			Rect _SrcRect = new Rect(stX, stY, enX, enY);
	        		tempCanvas.drawBitmap(mLeftPenBitmap, _SrcRect , _DstRect, null);		        		        			        	
            	}	
	        	
	        	detailPageBit.recycle();
				mRichPage.setImageDrawable(null);
				mRichPage.setImageBitmap(_bit);
				mRichPage.invalidate();	

			} else	if (viewType == 3) {
				if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
					detailPageBit.recycle();
					return;
				}
				
				// A right page number of 0 means the spread has no right page to refine.
				if (mState.getSpreadRightPageNo(mState.getCurrentPageNo()) == 0)
				{
					detailPageBit.recycle();
					return;
				}
				
				if (mRichPage.getDrawable() == null) {
					detailPageBit.recycle();
					return;
				}
				Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
				if (_bit == null)
				{	
					detailPageBit.recycle();	
					return;
				}
				
				Log.v("CLM_HD", "detail;type:[right]; page:["+pageNo + "];position:["+position+"] downloaded");
				
				mRichPage.setImageDrawable(null);
				
				int bookW = mState.getBookDivWi();
				int bookH = mState.getBookDivHi();
				int imageW = detailPageBit.getWidth();
        		int imageH = detailPageBit.getHeight();		
				Rect pageSrcRect = new Rect(0, 0, imageW, imageH);				
				if (!_bit.isMutable())
				{
					_bit = _bit.copy(Bitmap.Config.RGB_565, true);
				}
				Canvas tempCanvas = new Canvas(_bit);
				
				// the right page occupies the right half of the spread bitmap
				int dstMarginLeft = _bit.getWidth()/2;
				int stY = ((position - 1) % 3) * bookH;
				int enY = imageH + stY;
				
				// The tile's x offset is scaled first and then shifted by half the spread width;
				// on a 2400-pixel spread a tile in column 0 starts at x=1200.
				int SrcStX = (int)((position - 1) / 3) * bookW;
				int DstStX = dstMarginLeft + (int)((float)SrcStX * imageSizeRate);
				int DstEnX = DstStX + (int)((float)imageW * imageSizeRate);
				Rect _DstRect = new Rect(DstStX, 
									(int) ((float)stY * imageSizeRate), 
									DstEnX, 
									(int) ((float)enY * imageSizeRate));				
				
				tempCanvas.drawBitmap(detailPageBit, pageSrcRect, _DstRect, null);	
				
	        	if(mRightPenBitmap != null){
	        		float penSizeRate;
	        		if(mState.isHasHDBook()){	
	        			penSizeRate = mState.getBookWf() * mState.mPageSize / (float)mRightPenBitmap.getWidth();
	        		} else {
	        			penSizeRate = mState.mBook.getW() * 3.0F / (float)mRightPenBitmap.getWidth();
	        		}
	        		
	        		// For the right pen bitmap the half-width shift is removed before dividing by
	        		// penSizeRate, since the pen bitmap holds a single page; the x values are
	        		// already scaled, so imageSizeRate is not applied again.
	        		DstStX = (int)((float)(DstStX - dstMarginLeft) / penSizeRate);
		        	stY = (int)((float)stY * imageSizeRate / penSizeRate);
		        	DstEnX = (int)((float)(DstEnX - dstMarginLeft) / penSizeRate);
		        	enY = (int)((float)enY * imageSizeRate / penSizeRate);        			
        			Rect _PenDstRect = new Rect(DstStX, stY, DstEnX, enY);	
	        		tempCanvas.drawBitmap(mRightPenBitmap, _PenDstRect , _DstRect, null);	        		
	            }	
	        	detailPageBit.recycle();
				mRichPage.setImageDrawable(null);
				mRichPage.setImageBitmap(_bit);
				mRichPage.invalidate();	
			}
		}
	}

	public void hdBitmapDownloaded(Bitmap hdPageBit, int pageNo, int position, int viewType) {

		if(hdPageBit != null) {
			// The same gate as for detail tiles decides whether an HD tile is still wanted.
			if (!super.isHDPageBitmapUpdatable(hdPageBit)) {
				hdPageBit.recycle();
				return;
			} 
			// HD tiles are always drawn at half their source size onto the shown bitmap.
			float imageSizeRate = (float)0.5;
				
			if (viewType == 0) { 
				
				if (pageNo == mState.getCurrentPageNo() && (!mState.isLandscape() || !mState.mIsSpread)) {
					if (mRichPage.getDrawable() == null) {
						hdPageBit.recycle();
						return;
					}
					Log.v("CLM_HD", "HD;type:[current]; page:["+pageNo + "];position:["+position+"] downloaded");
					Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
					if (_bit == null)
					{
						hdPageBit.recycle();
						return;
					}
					// Tile width and height come from the HD book's division sizes, which are held
					// as strings and parsed here.
					float baseW = Float.parseFloat(mState.mHDBook.getDivW());
					float baseH = Float.parseFloat(mState.mHDBook.getDivH());
					int imageW = hdPageBit.getWidth();
	        		int imageH = hdPageBit.getHeight();
					Rect srcRect = new Rect(0, 0, imageW, imageH);
					
					if (!_bit.isMutable())
					{
						_bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
					}
					
					Canvas tempCanvas = new Canvas(_bit);
					// The grid works as for detail tiles, but with mHDDivPerPageArray[0] in place
					// of 3.
					float stX = (position - 1) / mState.mHDDivPerPageArray[0] * baseW ;
					float stY = ((position - 1) % mState.mHDDivPerPageArray[0]) * baseH ;
					float enX = (float)imageW + stX;
					float enY = (float)imageH + stY;
					Rect _DstRect = new Rect((int) (stX * imageSizeRate), 
	        				(int) (stY * imageSizeRate), 
	        				(int) (enX * imageSizeRate), 
	        				(int) (enY * imageSizeRate));
					tempCanvas.drawBitmap(hdPageBit, srcRect, _DstRect, null);	

		        	if(mCurrentPenBitmap != null){
		        		// Unlike the detail path, the pen rate always uses the book width times
		        		// mPageSize, with no non-HD alternative.
		        		float penSizeRate = (mState.getBookWf() * mState.mPageSize) / (float)mCurrentPenBitmap.getWidth();
		        		int _stX = (int)(stX * imageSizeRate / penSizeRate);
			        	int _stY = (int)(stY * imageSizeRate / penSizeRate);
			        	int _enX = (int)(enX * imageSizeRate / penSizeRate);
			        	int _enY = (int)(enY * imageSizeRate / penSizeRate);
	        			Rect _SrcRect = new Rect(_stX, _stY, _enX, _enY);
		        		tempCanvas.drawBitmap(mCurrentPenBitmap, _SrcRect , _DstRect, null);		        		
		        	}	
		        	hdPageBit.recycle();
					mRichPage.setImageDrawable(null);
					mRichPage.setImageBitmap(_bit);
					mRichPage.invalidate();	
				} else {
					hdPageBit.recycle();
				}			
			} else	if (viewType == 2) {
				// Left HD tiles face the same spread, orientation and page-count checks as left
				// detail tiles.
				if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
					hdPageBit.recycle();
					return;
				}
				
				if (pageNo > mState.mPageCount) {
					hdPageBit.recycle();
					return;
				}
				
				if (mRichPage.getDrawable() == null) {
					hdPageBit.recycle();
					return;
				}
				Log.v("CLM_HD", "HD;type:[left]; page:["+pageNo + "];position:["+position+"] downloaded");
				Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
				if (_bit == null)
				{
					hdPageBit.recycle();
					return;
				}
				mRichPage.setImageDrawable(null);	
				
				if (!_bit.isMutable())
				{
					_bit = _bit.copy(Bitmap.Config.RGB_565, true);
				}
				
				Canvas tempCanvas = new Canvas(_bit);
				
				float bookW = Float.parseFloat(mState.mHDBook.getDivW());
				float bookH = Float.parseFloat(mState.mHDBook.getDivH());
				int imageW = hdPageBit.getWidth();
        		int imageH = hdPageBit.getHeight();
				Rect srcRect = new Rect(0, 0, imageW, imageH);	
				
				float stX = (position - 1) / mState.mHDDivPerPageArray[0] * bookW;
				float stY = ((position - 1) % mState.mHDDivPerPageArray[0]) * bookH;
				float enX = (float)imageW + stX;
				float enY = (float)imageH + stY;
				Rect _DstRect = new Rect((int) (stX * imageSizeRate), 
													(int) (stY * imageSizeRate), 
													(int) (enX * imageSizeRate), 
													(int) (enY * imageSizeRate));
				tempCanvas.drawBitmap(hdPageBit, srcRect, _DstRect, null);	
	        	
	        	// The left pen overlay is mapped into pen-bitmap coordinates the same way as for
	        	// the current page.
	        	if(mLeftPenBitmap != null){
	        		float penSizeRate = mState.getBookWf() * mState.mPageSize / (float)mLeftPenBitmap.getWidth();
	        		int _stX = (int)(stX * imageSizeRate / penSizeRate);
		        	int _stY = (int)(stY * imageSizeRate / penSizeRate);
		        	int _enX = (int)(enX * imageSizeRate / penSizeRate);
		        	int _enY = (int)(enY * imageSizeRate / penSizeRate);
        			Rect _SrcRect = new Rect(_stX, _stY, _enX, _enY);
	        		tempCanvas.drawBitmap(mLeftPenBitmap, _SrcRect , _DstRect, null);		        		
	            }	
	        	hdPageBit.recycle();
	        	mRichPage.setImageDrawable(null);
				mRichPage.setImageBitmap(_bit);
				mRichPage.invalidate();	
			} else	if (viewType == 3) {
				// A right HD tile is dropped if its page is not the shown spread's right page, if
				// in portrait, or if the spread has no right page.
				if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
					hdPageBit.recycle();
					return;
				}
				
				if (mState.getSpreadRightPageNo(mState.getCurrentPageNo()) == 0)
				{
					hdPageBit.recycle();
					return;
				}
				
				if (mRichPage.getDrawable() == null) {
					hdPageBit.recycle();
					return;
				}
				Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
				if (_bit == null)
				{	
					hdPageBit.recycle();	
					return;
				}
				Log.v("CLM_HD", "HD;type:[right]; page:["+pageNo + "];position:["+position+"] downloaded");
				mRichPage.setImageDrawable(null);
									
				float bookW = Float.parseFloat(mState.mHDBook.getDivW());
				float bookH = Float.parseFloat(mState.mHDBook.getDivH());
				int imageW = hdPageBit.getWidth();
        		int imageH = hdPageBit.getHeight();
				Rect pageSrcRect = new Rect(0, 0, imageW, imageH);				
				if (!_bit.isMutable())
				{
					_bit = _bit.copy(Bitmap.Config.RGB_565, true);
				}
				Canvas tempCanvas = new Canvas(_bit);
				
				// the right page occupies the right half of the spread bitmap
				float dstMarginLeft = _bit.getWidth() / 2;
				float stY = ((position - 1) % mState.mHDDivPerPageArray[0]) * bookH;
				float enY = (float)imageH + stY;
				
 				// The x start combines half the spread width with the column offset scaled by
 				// imageSizeRate; the end adds the scaled tile width.
 				float dstStX = dstMarginLeft + (position - 1) / mState.mHDDivPerPageArray[0] * bookW * imageSizeRate;
				float dstEnX = dstStX + (float)imageW * imageSizeRate;
				Rect _DstRect = new Rect((int) dstStX, 
										(int) (stY * imageSizeRate), 
										(int) dstEnX, 
										(int) (enY * imageSizeRate));				
				
				tempCanvas.drawBitmap(hdPageBit, pageSrcRect, _DstRect, null);		
				
	        	if(mRightPenBitmap != null){
	        		float penSizeRate = mState.getBookWf() * mState.mPageSize / (float)mRightPenBitmap.getWidth();
	        		// The half-width shift is removed before mapping into the single-page right
	        		// pen bitmap.
	        		int _stX = (int)((dstStX - dstMarginLeft) / penSizeRate);
		        	int _stY = (int)(stY * imageSizeRate / penSizeRate);
		        	int _enX = (int)((dstEnX - dstMarginLeft) / penSizeRate);
		        	int _enY = (int)(enY * imageSizeRate / penSizeRate);        			
        			Rect _PenDstRect = new Rect(_stX, _stY, _enX, _enY);	
	        		tempCanvas.drawBitmap(mRightPenBitmap, _PenDstRect , _DstRect, null);	        		
	            }	
				hdPageBit.recycle();
				mRichPage.setImageDrawable(null);
				mRichPage.setImageBitmap(_bit);
				mRichPage.invalidate();	
			}
		}
	}

	
			
	public void turnPage(int nextPageNo, int course) {
		// After the base class changes page, the paint bitmap is cleared and all five task queues
		// are emptied, so tiles still pending for the old page are never drawn.
		super.turnPage(nextPageNo, course);
		cleanPaintBitmap();
		
		mState.mPageBitmapDownloadManager.deleteTasks();
		mState.mDetailPageBitmapDownloadManager.deleteTasks();
		mState.mHDPageBitmapDownloadManager.deleteTasks();
		mState.mDetailPageBitmapShowManager.deleteTasks();
		mState.mHDPageBitmapShowManager.deleteTasks();
		
		setTurnPageDelayTimer();
		// At zoom level 0 without a pinch, the turner's background (the next page) is shown at
		// once as a placeholder until setPage loads the real image.
		if (mState.mZoomLevel == 0 && mState.mIsNowPinchIn == false)
		{
			mRichPage.setImageDrawable(null);
    		mRichPage.setImageDrawable(mRichPage.getPageTurner().getPageBackground());
		}
		
		System.gc();
		
		// When zoomed, the view is offset by one scaled page before sliding in: positive x for
		// course 1 and negative for course 0. For example 600 times 2 times a scale of 1.5 gives
		// 1800.
		if (course == 1) {
			if (!mState.isMinScale()) {
				mRichPage.setTranslate(mState.getBookWf() * mState.mPageSize * mState.getCurrentScale(), mState.getBookHf() * mState.mPageSize * mState.getCurrentScale());
			}	
        	mRichPage.startAnimation(AnimationUtils.loadAnimation(this, AppInfo.getAnimIdentifier("push_left_in")));
        } else if (course == 0) {
        	if (!mState.isMinScale()) {
        		mRichPage.setTranslate(-mState.getBookWf() * mState.mPageSize * mState.getCurrentScale(), mState.getBookHf() * mState.mPageSize * mState.getCurrentScale());
        	}
        	mRichPage.startAnimation(AnimationUtils.loadAnimation(this, AppInfo.getAnimIdentifier("push_right_in")));
        } 
		// The new page is reported to the tracker with the book id and page number in the path.
		mTracker.trackPageView("/android_" + mState.mBookId + "_page"+ nextPageNo);
	}
	
	public Boolean turnPageCourseLeft() {
		int nextPageNo;
		// Course 1 is refused when the base class says it cannot turn; the target is clamped so it
		// never passes the last page.
		if (!isTurnable(1))
		{
			return false;
		}

		nextPageNo = getNextPageNo(1);
		if (nextPageNo > mState.mPageCount)
		{
			nextPageNo = mState.mPageCount;
		}

		turnPage(nextPageNo, 1);		
		mState.mDisplayId = nextPageNo -1;
		// The old image is dropped before setPage so the previous page is not shown with the new
		// matrix.
		mRichPage.setImageDrawable(null);
		setPage(mState.getCurrentPageNo());
		
		if (mState.isBookmarked())
		{
			showBookmarkAnimation();
		}
		return true;
	}
	
	public Boolean turnPageCourseRight() {
		int nextPageNo = getNextPageNo(0);
		if (!isTurnable(0))
		{
			return false;
		}	

		// Course 0 is clamped so the target never goes below page 1.
		if (nextPageNo < 1)
		{
			nextPageNo = 1;
		}
		
		turnPage(nextPageNo, 0);
		mState.mDisplayId = nextPageNo -1;
		mRichPage.setImageDrawable(null);
		setPage(mState.getCurrentPageNo());
		
		if (mState.isBookmarked())
		{
			showBookmarkAnimation();
		}
		return true;
	}
	
	Bitmap getSpreadPageBitmap(int pageNo, int viewType) {
        
		// Only the main spread (type 0) clears the paint bitmap, and only types other than 1 have
		// the pen overlay merged in.
		if (viewType == 0)
		{
			cleanPaintBitmap();
		}
		System.gc();
		
        Bitmap leftPageBitmap;
        Bitmap rightPageBitmap;
        int _viewType = 2;
        int _viewType_R = 3;
        
        if (viewType == 1)
        {
        	_viewType = 2;
        	_viewType_R = 3;
        }

		// The two halves are always fetched with view types 2 and 3, whatever viewType was passed.
		leftPageBitmap = getSpreadLeftPageBitmap(pageNo, _viewType);
		rightPageBitmap = getSpreadRightPageBitmap(pageNo, _viewType_R);

		boolean addPen = true;
		if (viewType == 1)
			addPen = false;
        return super.conflateSpreadLeftAndRightPageBitmap(leftPageBitmap, rightPageBitmap, addPen);
    }
	
	Bitmap getSpreadBackgroundPageBitmap(int pageNo, int viewType) {
		
		// Same as getSpreadPageBitmap, but the halves are combined with the page number through
		// the base class's original-spread method.
		if (viewType == 0)
		{
			cleanPaintBitmap();
		}
		System.gc();
		
        Bitmap leftPageBitmap;
        Bitmap rightPageBitmap;
        int _viewType = 2;
        int _viewType_R = 3;
        
        if (viewType == 1)
        {
        	_viewType = 2;
        	_viewType_R = 3;
        }

		leftPageBitmap = getSpreadLeftPageBitmap(pageNo, _viewType);
		rightPageBitmap = getSpreadRightPageBitmap(pageNo, _viewType_R);

		boolean addPen = true;
		if (viewType == 1)
			addPen = false;
        return super.conflateOriginalSpreadLeftAndRightPageBitmap(leftPageBitmap, rightPageBitmap, pageNo, addPen);
    }
	
	Bitmap getPageBitmapByPageNo(int pageNo, int viewType) {
		// The page is read from the cache path when possible and otherwise from the book URL; it
		// is resized to book size times mPageSize, and the pen annotations for that page are
		// merged into it.
		String url = mState.mBookUrl + "1/" + pageNo + ".jpg" + mState.mAuthorString;
		String cacheFilePath = mState.mStorage.getCachePagePath(pageNo);
        Bitmap bit = mState.GetPageBitmap(cacheFilePath, url, pageNo, viewType);
    	bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
        if (bit == null)
        {
        	bit = null;
        }
        else
        {
			Canvas tempCanvas = new Canvas(bit);
			mState.margePenBitmapToCanvas(tempCanvas, pageNo);
        }	
		
        return bit;
    }
	
	Bitmap getSpreadLeftPageBitmap(int pageNo, int viewType) {
		Bitmap bit = null;
		
		// A black filler is shown when the left slot has no page: page 0 for books that are not
		// isToRight, or past the last page for isToRight books.
		if(!mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) == 0) {
			
			bit = BitmapFactory.decodeResource(getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
			
		} else if(mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) > mState.mPageCount) {
			
			bit = BitmapFactory.decodeResource(getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
			
		} else {
			
			String url = mState.mBookUrl + "1/" + mState.getSpreadLeftPageNo(pageNo) + ".jpg" + mState.mAuthorString;
			String cacheFilePath = mState.mStorage.getCachePagePath(mState.getSpreadLeftPageNo(pageNo));
			bit = mState.GetPageBitmap(cacheFilePath, url, mState.getSpreadLeftPageNo(pageNo), viewType);
		
		}
		return bit;
	}
	Bitmap getSpreadRightPageBitmap(int pageNo, int viewType) {
		Bitmap bit = null;
		
			// A black filler is shown when the right slot has no page: page 0 for isToRight books,
			// or past the last page otherwise.
			if(mState.isToRight() && mState.getSpreadRightPageNo(pageNo) == 0) {
				
				bit = BitmapFactory.decodeResource(getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
				
			} else if(!mState.isToRight() && mState.getSpreadRightPageNo(pageNo) > mState.mPageCount) {
				
				bit = BitmapFactory.decodeResource(getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
				
			} else {
			
				String url = mState.mBookUrl + "1/" + mState.getSpreadRightPageNo(pageNo) + ".jpg" + mState.mAuthorString;
				String cacheFilePath = mState.mStorage.getCachePagePath(mState.getSpreadRightPageNo(pageNo));
				bit = mState.GetPageBitmap(cacheFilePath, url, mState.getSpreadRightPageNo(pageNo), viewType);
			
			}
			return bit;
	}
	
	
    public void setPage(int pageNo) {
    	// Clearing these flags lets bitmapDownloaded request detail or HD tiles again for the new
    	// page.
    	mState.mHasGetDetailBitmap = false;
    	mState.mHasGetHDBitmap = false;
    	mState.mHasGetCommonBitmap = false;
    	mState.mHasGetCommonLeftBitmap = false;
    	mState.mHasGetCommonRightBitmap = false;
    	Bitmap bit = null;
    	// Old turner and view images are dropped before loading, so two sets of page bitmaps are
    	// not held at once.
    	mRichPage.getPageTurner().setBackground(null);
    	mRichPage.getPageTurner().setBackPage(null);
    	mRichPage.getPageTurner().destroyDrawingCache();
		mRichPage.setImageDrawable(null);
		System.gc();
    	
    	// Pending tasks are cancelled so results for the previous page cannot be painted onto this
    	// one.
    	mState.mPageBitmapDownloadManager.deleteTasks();
    	mState.mDetailPageBitmapDownloadManager.deleteTasks();
		mState.mHDPageBitmapDownloadManager.deleteTasks();
		mState.mDetailPageBitmapShowManager.deleteTasks();
		mState.mHDPageBitmapShowManager.deleteTasks();
		
		mTextHighLightAreasView.getTextHighLight(pageNo);
		mPageLinkAreasView.getPageLink(pageNo);
    	mTextHighLightAreasView.getTextHighLight(pageNo);
    	
    	// In single-page display the turner background is the next page; on the last page it is
    	// the last page itself and turning is disabled. For example, with 100 pages, page 100
    	// shows page 100 beneath and cannot turn.
    	if(mState.isPortrait() || !mState.mIsSpread){
    		bit = getPageBitmapByPageNo(pageNo, 0);
    		
    		if (pageNo + 1 > mState.mPageCount)
    		{
    			
    			mRichPage.getPageTurner().setBackground(new BitmapDrawable(getOriginalPageBitmapByPageNo(mState.mPageCount, 1)));

    			mRichPage.getPageTurner().setTurnable(false);
    		}
    		else
    		{
    			mRichPage.getPageTurner().setBackground(new BitmapDrawable(getOriginalPageBitmapByPageNo(pageNo + 1, 1)));
    			mRichPage.getPageTurner().setTurnable(true);
    		}
    		mRichPage.getPageTurner().setBackPage(new BitmapDrawable(bit));
   		
        } else if(mState.isLandscape()){
        	// A spread is large; an OutOfMemoryError is logged and swallowed, leaving bit null so
        	// the view is cleared rather than the activity crashing.
        	try {
        		bit = getSpreadPageBitmap(pageNo, 0);
        		// The spread turner's background and back page are set only at minimum scale,
        		// since turning happens only there.
        		if(mState.isMinScale()){        	
        			setBackGround(mRichPage, pageNo);
        			setBackPage(mRichPage, pageNo);      			
        		}
        	} catch (OutOfMemoryError e) {
        		DebugUtil.writeLog(TAG, e.getMessage());
        		if(e.getMessage() != null){
        			Log.e(TAG, e.getMessage());
        		}
        	}
        }
    
		mRichPage.setImageBitmap(bit);
        
		// The image matrix comes from the pinch level during a pinch-in and from the zoom level
		// otherwise.
		if (mState.mIsNowPinchIn)
		{
			Matrix m = getPinchMatrix(pinchOutLevel);
			mRichPage.setImageMatrix(m);
		}
		else
		{
			Matrix m = getMatrix(mState.mZoomLevel);
			mRichPage.setImageMatrix(m);
		}
		mRichPage.invalidate();
		
		// The turner learns how far the page can scroll vertically at the scale now applied.
		float scale = getScaleByImageView(mRichPage);
		float bookH = mState.getBookHf() * mState.mPageSize;
		float scrollableAreaHeight = mState.getScrollableAreaHeight(bookH, scale);
		mRichPage.getPageTurner().setScrollableAreaHeight(scrollableAreaHeight);
    	
		getNavigation();
		getMenu();
		mPageLinkAreasView.changePageLinkScale();
		mTextHighLightAreasView.changeTextHighLightScale();
	}

    private void setBackPage(RichPageView page, int pageNo) {
    	
    	// For spreads the back page is one half of the spread two pages ahead: the right half for
    	// isToRight books and the left half otherwise, falling back to the last page when past the
    	// end.
    	if (mState.isToRight())
    	{	
    		if (pageNo + 1 > mState.mPageCount)
    		{
    			
    			page.getPageTurner().setBackPage(new BitmapDrawable(getSpreadRightPageBitmap(mState.mPageCount, 3)));
    			
    		}
    		else
    		{
    			page.getPageTurner().setBackPage(new BitmapDrawable(getSpreadRightPageBitmap(pageNo+2, 3)));
    		}
    	}
    	else
    	{
    		if (pageNo + 1 > mState.mPageCount)
    		{
    			
    			page.getPageTurner().setBackPage(new BitmapDrawable(getSpreadLeftPageBitmap(mState.mPageCount, 3)));
    			
    		}
    		else
    		{
    			page.getPageTurner().setBackPage(new BitmapDrawable(getSpreadLeftPageBitmap(pageNo+2, 3)));
    		}
    	}
    }
    
    private void setBackGround(RichPageView page, int pageNo) {
    	
		// When the spread's far page reaches the last page, the final spread becomes the
		// background and turning is disabled; otherwise the spread two pages ahead is used.
		if ( (!mState.isToRight() && mState.getSpreadRightPageNo(pageNo) >= mState.mPageCount) 
				|| (mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) >= mState.mPageCount ) ) {
			
			page.getPageTurner().setBackground(new BitmapDrawable(getSpreadBackgroundPageBitmap(mState.mPageCount, 1)));
			mRichPage.getPageTurner().setTurnable(false);
		} else {
			
			page.getPageTurner().setBackground(new BitmapDrawable(getSpreadBackgroundPageBitmap(pageNo + 2, 1)));
			mRichPage.getPageTurner().setTurnable(true);
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	System.gc();
    	
    	// The stopped flag is cleared so bitmapDownloaded draws arriving images again.
    	ViewerState.mIsStopped = false;
		
    	if(requestCode == 0) {
    		// After the video player returns, normally or with a media error, any turn is
    		// cancelled and the current page is reloaded.
    		if (resultCode == AppConstants.RESULT_RETURN_FROM_VIDEO_PLAYER || resultCode == AppConstants.RESULT_VIDEO_PLAYER_MEDIA_ERROR_OCCURRED ) {
    			mRichPage.getPageTurner().cancelPageTurn();
				setPage(mState.getCurrentPageNo());
    		} else if(resultCode == -1 || resultCode == AppConstants.RESULT_RETURN_FROM_TEXTSEARCH || resultCode == AppConstants.RESULT_RETURN_FROM_PEN) {
    			mState.mZoomLevel = 0;
    			mState.mIsNowPinchIn = false;
    			pinchOutLevel = 1.0f;
    			mRichPage.setDefaultScaleAndPosition();
				mState.mBookmarks = bookmarkModel.getBookmarks(mState.mBookId);
				mState.mDisplayId = data.getIntExtra("index", 0);
				
				transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(), -1);
				
				if(resultCode == -1 || resultCode == AppConstants.RESULT_RETURN_FROM_TEXTSEARCH){
					trackTurnPageEvent(mState.getCurrentPageNo());
				}
				
				if (mState.isBookmarked())
				{
					showBookmarkAnimation();
				}
				
	    		setPage(mState.getCurrentPageNo());	
				// In landscape single-page mode the link and highlight overlays are scrolled to
				// match the reloaded page.
				if (mState.isLandscape() && !mState.mIsSpread) {
					mPageLinkAreasView.scrollPageLink();
					mTextHighLightAreasView.scrollTextHighLight();
				}
    		}
    	}
    }

	@Override
	void cleanPageBitmap() {
		// Only the turner's two images are released; the view's own image is left in place.
		mRichPage.getPageTurner().setBackground(null);
		mRichPage.getPageTurner().setBackPage(null);
	}
	
	@Override
	protected void cleanImage() {
		// Every reference is null-checked, so this can run before the page view exists.
		if (mRichPage != null)
		{
			if (mRichPage.getPageTurner() != null)
			{
				mRichPage.getPageTurner().setBackground(null);
				mRichPage.getPageTurner().setBackPage(null);
				mRichPage.getPageTurner().destroyDrawingCache();
			}
			mRichPage.setImageDrawable(null);
		}
	}
	
	public void previousIndex() {

		// A spread moves back two pages and a single page one; the index never goes below 0.
		if(mState.isLandscape() && mState.mIsSpread){
			mState.mDisplayId = mState.mDisplayId - 2;
		}else{
			mState.mDisplayId = mState.mDisplayId - 1;
		}
		if (mState.mDisplayId < 0) {
			mState.mDisplayId = 0;
		}
		// Music Player reset
		if (LinkListActivity.mMP != null) {
			LinkListActivity.mMP.release();
			LinkListActivity.mMP=null;
			LinkListActivity.mPaused = false;
		}
		
		// Page Music stopped
		if (this.mPageMusic != null) {
			this.mPageMusicPaused = false;
			this.mPageMusic.release();
			this.mPageMusic = null;
		}
		
		// Video
		
		if (mState.isToRight()) {
			transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(), 1);
			final int rightVid = getVideoPageNoIfVideoExists(mState.getCurrentPageNo(), 1);
			
			String rightVideoFilePath = getVideoFileName(rightVid);
			if (rightVideoFilePath == null || (mState.mIsDownloadMode && mCollectiveFileDownloader == null && !mIsAllDownloadCompleted) || (mState.mIsDownloadMode && mCollectiveFileDownloader != null && mCollectiveFileDownloader.isDownloading()) || (!mState.mStorage.isExistInternalStorage() && !mState.mStorage.isSDCardMounted()))
    		{
				startPageMusicIfMusicExists(mState.getCurrentPageNo(), 1);
    		}
			
			
		} else {
			transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(), 0);
			final int leftVid = getVideoPageNoIfVideoExists(mState.getCurrentPageNo(), 0);
			
			String leftVideoFilePath = getVideoFileName(leftVid);
			if (leftVideoFilePath == null || (mState.mIsDownloadMode && mCollectiveFileDownloader == null && !mIsAllDownloadCompleted) || (mState.mIsDownloadMode && mCollectiveFileDownloader != null && mCollectiveFileDownloader.isDownloading()) || (!mState.mStorage.isExistInternalStorage() && !mState.mStorage.isSDCardMounted()))
    		{
				startPageMusicIfMusicExists(mState.getCurrentPageNo(), 0);
    		}

		}
	}
	
	/**
	 * Books that are not isToRight use mirrored x; the margin terms cancel out, so the result is
	 * the width minus x. For example, width 1080 and x 200 give 880.
	 */
	public int getX(MotionEvent e) {
		if (mState.isToRight()) {
			return (int) e.getX();
		} else {
			return (int) mState.mDisplayInfo.getWidthPixels() - (int)(mRichPage.getPageTurner().getMarginWidth())*2 - ((int) e.getX() - (int)(mRichPage.getPageTurner().getMarginWidth())*2);
		}
	}

}
