/*
 * Places transparent buttons over the page image for the links parsed from the cached
 * pagelink.xml, and flashes them with a colored fade to show where they are. init must run first:
 * it loads the links and finds the PageLinks layout. getPageLink then fills that layout with one
 * button per link on the shown page or spread. displayPageLink sizes each button from the link's
 * book coordinates, page size and current zoom, scrolls the layer to follow the page view's
 * translation, and starts the fade; hidePageLink clears it. A tap that stays within 30 pixels
 * opens LinkListActivity for that link.
 */
package com.raldebex.ebookviewer.activity.viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import com.raldebex.ebookviewer.activity.LinkListActivity;
import com.raldebex.ebookviewer.entity.PageLink;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.util.ViewerUtil;
import com.raldebex.ebookviewer.xmlparser.PageLinkXMLParser;

import java.util.ArrayList;
import java.util.Iterator;

public class PageLinkAreasView extends AbsoluteLayout {
	private BaseViewerActivity mViewer;
	private ViewerState mState;
	private AbsoluteLayout mPageLinkArea;
	/**
	 * Every link parsed in init, across all pages; getPageLink filters it on each page change.
	 */
	private ArrayList<PageLink> mPagelinks;
	private PageLinkXMLParser pagelinkParser = new PageLinkXMLParser();
	/**
	 * Kept in the same order as the buttons in mPageLinkArea, so child i is the button for element
	 * i; changePageLinkScale and displayPageLink index both by the same i.
	 */
	private ArrayList<PageLink> mCurrentPagelinks;

	public PageLinkAreasView(Context context) {
		super(context);
	}

	/**
	 * Takes mState from the viewer, so the viewer's state must already be set up with storage, key
	 * and DRM flag before this runs.
	 */
	public void init(BaseViewerActivity viewer) {
		mViewer = viewer;
		mState = mViewer.mState;

		String pagelinkFilePath = mState.mStorage.getCachePath("pagelink.xml");
		mPagelinks = pagelinkParser.parse(pagelinkFilePath, mState.mKey,
				mState.mIsDrm);

		mPageLinkArea = (AbsoluteLayout) mViewer.findViewById(AppInfo
				.getIdIdentifier("PageLinks"));
	}

	/**
	 * Only swaps the state; the parsed links and the button layer stay as they are.
	 */
	public void setViewerState(ViewerState state) {
		mState = state;
	}

	public Button createPageLink(final PageLink pagelink) {
		final Button link = new Button(mViewer.getApplicationContext());
		link.setBackgroundColor(Color.argb(0, 0, 0, 0));

		link.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {
				final int action = motionevent.getAction();
				// Masking drops the pointer index bits, so the cases compare against the base
				// action codes.
				switch (action & MotionEvent.ACTION_MASK) {
				// Records where the tap began and marks a link tap as pending; a later move or up
				// decides whether it stays one.
				case MotionEvent.ACTION_DOWN:
					mState.startChild.set(motionevent.getX(),
							motionevent.getY());
					mState.mIsChildEvent = true;
					break;
				case MotionEvent.ACTION_UP:
					// The flag is still set only if no move went beyond 30 pixels. This branch
					// returns before the forwarding below, so the viewer never sees the up of a
					// link tap.
					if (mState.mIsChildEvent) {
						Intent intent = new Intent(mViewer
								.getApplicationContext(),
								LinkListActivity.class);
						intent.putExtra("book_id", mState.mBookId);
						intent.putExtra("page_no", pagelink.getPage());
						intent.putExtra("isPageLink", true);
						intent.putExtra("title", pagelink.getTitle());
						intent.putExtra("kind", pagelink.getKind());
						intent.putExtra("url", pagelink.getUrl());
						intent.putExtra("ga_id", mState.mBook.getGAID());
						intent.putExtra("book_path", mState.mStorage
								.getCacheDir());

						mViewer.startActivityForResult(intent, 0);

						mState.mIsChildEvent = false;
						return true;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// A finger that moved too far is a drag, not a tap on the link
					float dx = motionevent.getX() - mState.startChild.x;
					float dy = motionevent.getY() - mState.startChild.y;
					float distance = FloatMath.sqrt((dx * dx) + (dy * dy));
					// Example: dx 20 and dy 25 give a distance of about 32, which cancels the
					// pending tap.
					if (distance > 30) {
						mState.mIsChildEvent = false;
					}
					break;
				}
				// Pass the event on to the viewer in screen coordinates
				motionevent.setLocation(motionevent.getRawX(),
						motionevent.getRawY());
				// The event is rewritten in place to raw screen coordinates, because the viewer
				// expects them rather than the button-local ones. The listener always returns
				// true, so the button keeps receiving the rest of the gesture.
				mViewer.onTouchEvent(motionevent);
				return true;
			}
		});
		return link;
	}

	/**
	 * Realigns the link layer with the page on each scroll and returns false so the gesture is not
	 * consumed here.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		scrollPageLink();
		Log.v("INFO", "onScroll");
		return false;
	}

	public void onActionPointerDown(MotionEvent event) {
	}

	public void onActionDown(MotionEvent event) {
	}

	/**
	 * Rebuilds the buttons for a page: clears any highlight, removes the old buttons and walks
	 * every link. In portrait or single-page mode it keeps links on PageNo; in a landscape spread
	 * it keeps links on either the spread's left page or its right page. Buttons are added in step
	 * with mCurrentPagelinks to keep their indexes aligned.
	 */
	public void getPageLink(int PageNo) {
		hidePageLink();

		Iterator<PageLink> iterator = mPagelinks.iterator();
		mPageLinkArea.removeAllViews();
		mCurrentPagelinks = new ArrayList<PageLink>();
		while (iterator.hasNext()) {
			PageLink pagelink = iterator.next();
			if (mState.isPortrait() || !mState.mIsSpread) {
				if (pagelink.getPage() == PageNo) {
					mPageLinkArea.addView(createPageLink(pagelink));
					mCurrentPagelinks.add(pagelink);
				}
			} else {
				if (pagelink.getPage() == mState.getSpreadLeftPageNo(PageNo)) {
					mPageLinkArea.addView(createPageLink(pagelink));
					mCurrentPagelinks.add(pagelink);
				}
				if (pagelink.getPage() == mState.getSpreadRightPageNo(PageNo)) {
					mPageLinkArea.addView(createPageLink(pagelink));
					mCurrentPagelinks.add(pagelink);
				}
			}
		}
	}

	/**
	 * Highlights links on pageNo and on the page before it. Each call also re-lays out and
	 * re-scrolls the layer.
	 */
	public void displayPageLink(final int pageNo) {
		displayPageLink(pageNo, false);
		displayPageLink(pageNo - 1, false);
	}

	/**
	 * With isPushMenu true, every current button is highlighted whatever its page.
	 */
	public void displayPageLink(final int pageNo, boolean isPushMenu) {
		changePageLinkScale();
		scrollPageLink();

		mState.mIsVisiblePageLink = true;

		int childCount = mPageLinkArea.getChildCount();

		int PageLinkHighLightCount = 0;
		try {
			// With REVERSE mode, a repeat count of n*2-1 gives n full fade-in-and-out blinks: for
			// example n=1 gives 1 repeat (fade in then out), and n=3 gives 5. A highlight value
			// that fails to parse gives 0, so no button is colored or animated.
			PageLinkHighLightCount = getPageLinkHighLightCount() * 2 - 1;
		} catch (Exception e) {
			PageLinkHighLightCount = 0;
		}

		for (int i = 0; i < childCount; i++) {
			final PageLink pagelink = mCurrentPagelinks.get(i);
			if (pageNo == pagelink.getPage() || isPushMenu) {
				final int animationTime = 1000;
				AlphaAnimation alpha = new AlphaAnimation(0.0F, 0.9F);
				alpha.setDuration(animationTime);
				alpha.setRepeatCount(PageLinkHighLightCount);
				alpha.setRepeatMode(Animation.REVERSE);
				// The odd repeat count ends on a fade-out, so fill-after leaves the buttons at
				// alpha 0.
				alpha.setFillAfter(true);
				alpha.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// Once the blink finishes, the visible flag is cleared and hidePageLink
						// has nothing left to undo.
						mState.mIsVisiblePageLink = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				if (PageLinkHighLightCount > 0) {
					mPageLinkArea.getChildAt(i).setBackgroundColor(
							mState.getPageLinkColor());
					mPageLinkArea.getChildAt(i).setAnimation(alpha);
				}
			}
		}
	}

	/**
	 * Acts only while a highlight is marked visible: it makes every button transparent again and
	 * drops its animation.
	 */
	public void hidePageLink() {
		if (mState.mIsVisiblePageLink) {
			mState.mIsVisiblePageLink = false;

			int childCount = mPageLinkArea.getChildCount();

			for (int i = 0; i < childCount; i++) {
				mPageLinkArea.getChildAt(i).setBackgroundColor(
						Color.argb(0, 0, 0, 0));
				mPageLinkArea.getChildAt(i).setAnimation(null);
			}
		}
	}

	public void scrollPageLink() {
		if (mPageLinkArea != null) {
			// Scrolling by the negative translation moves the links with the page: a page
			// translated to x = -200 gives scrollTo(200, …), shifting the buttons 200 pixels left.
			// The null check covers calls before init.
			mPageLinkArea.scrollTo((int) (-mState.getCurrentView().getTranslateX()), (int) (-mState.getCurrentView().getTranslateY()));
		}
	}

	public void changePageLinkScale() {
		int childCount = mPageLinkArea.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final PageLink pagelink = mCurrentPagelinks.get(i);

			float pageSize = mState.mPageSize;
			final int top = (int) ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(), mState.getBookHf(), pageSize, mState.getOrientation());
			final int lift = (int) ViewerUtil.getPostTranslateX(mState.mDisplayInfo.getWidthPixels(), mState.getBookWf(), pageSize, mState.getOrientation(), mState.isMinScale(), mState.mIsSpread);
			final float scale = mState.getCurrentScale();
			float bookWidScale = 1f;
			if (mState.isHasHDBook()) {
				// For an HD book, link coordinates are scaled by the ratio of getBookWf to the
				// book's getW.
				bookWidScale = mState.getBookWf() / mState.mBook.getW();
			}

			// Example: x 100 with ratio 2 and pageSize 0.5 gives 100, and then scale 1.5 gives
			// final_x 150. Each step truncates to int.
			int width = (int) (pagelink.getW() * bookWidScale * pageSize);
			int height = (int) (pagelink.getH() * bookWidScale * pageSize);
			int x = (int) (pagelink.getX() * bookWidScale * pageSize);
			int y = (int) (pagelink.getY() * bookWidScale * pageSize);
			final int final_top = (int) (top * scale);
			final int final_lift = (int) (lift * scale);
			final int final_width = (int) (width * scale);
			final int final_height = (int) (height * scale);
			final int final_x = (int) (x * scale);
			final int final_y = (int) (y * scale);

			AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(final_width,
					final_height, final_x, final_y);

			// Links on the right page of a spread are shifted by one page width
			if (mState.isLandscape()
					&& mState.mIsSpread
					&& pagelink.getPage() == mState.getSpreadRightPageNo(mState.getCurrentPageNo())
					) {
				// Links on the right page of a spread are pushed right by one page width at the
				// current zoom.
				lp.x += (int) (mState.getBookWf() * pageSize * scale);
			}

			mPageLinkArea.getChildAt(i).setLayoutParams(lp);
		}
		// Resets the scroll so that scrollPageLink applies the current translation from zero.
		mPageLinkArea.scrollTo(0, 0);

		scrollPageLink();
	}

	/**
	 * Missing setting means a single blink. A non-numeric value makes Integer.valueOf throw, which
	 * displayPageLink catches.
	 */
	final int getPageLinkHighLightCount() {
		if (mState.mBook.getPageLinkHighLight() == null) {
			return 1;
		} else {
			return Integer.valueOf(mState.mBook.getPageLinkHighLight());
		}
	}
}
