/*
 * Builds one coloured box per search hit in the viewer's highlight layer and lays the boxes over
 * the zoomed page. getTextHighLight must run first: it rebuilds the boxes hidden and records their
 * hits in mCurrentTexts in child order. changeTextHighLightScale, which displayTextHighLight
 * calls, reads those hits to size and place each box. scrollTextHighLight then follows the page's
 * pan.
 */
package com.raldebex.ebookviewer.activity.viewer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.raldebex.ebookviewer.activity.TextSearchActivity;
import com.raldebex.ebookviewer.entity.Text;
import com.raldebex.ebookviewer.global.AppInfo;

import java.util.ArrayList;

/**
 * Overlay of boxes, one per search hit (TextSearchActivity.matchTexts) on the shown page or
 * spread, in the TextHightLights layer. The boxes take no touches; the chosen hit is drawn in
 * pagesearch_color_selected and the others in pagesearch_color.
 */
public class TextHighLightAreasView extends AbsoluteLayout {
	private BaseViewerActivity mViewer;
	private ViewerState mState;
	/**
	 * Found in init; when the activity has no such layer it stays null and every method returns at
	 * once.
	 */
	private AbsoluteLayout mTextHighLightArea;
	/**
	 * Parallel to the layer's children: entry i is the hit drawn by child i.
	 */
	private ArrayList<Text> mCurrentTexts = new ArrayList<Text>();
	/** The matchTexts index of the chosen hit, -1 for none. */
	private int mChoice = -1;

	public TextHighLightAreasView(Context context) {
		super(context);
	}

	public void init(BaseViewerActivity viewer) {
		mViewer = viewer;
		// init must run before the other methods, which read mState and the layer.
		mState = mViewer.mState;
		mTextHighLightArea = (AbsoluteLayout) mViewer.findViewById(AppInfo
				.getIdIdentifier("TextHightLights"));
	}

	public void setChoiceTextHighLight(int choice) {
		mChoice = choice;
	}

	/** Rebuilds the boxes for the page, or for both pages of a spread. Row 0 is the status row. */
	public void getTextHighLight(int pageNo) {
		if (mTextHighLightArea == null) {
			return;
		}
		mTextHighLightArea.removeAllViews();
		mCurrentTexts = new ArrayList<Text>();
		ArrayList<Text> matches = TextSearchActivity.matchTexts;
		// Starting at 1 skips the status row, so i is the same matchTexts index that mChoice
		// holds.
		for (int i = 1; i < matches.size(); i++) {
			Text text = matches.get(i);
			// In portrait, or landscape without a spread, only hits on pageNo show; in a spread,
			// hits on either page of the pair show.
			boolean shown = (mState.isPortrait() || !mState.mIsSpread) ? text.getPageNum() == pageNo
					: text.getPageNum() == mState.getSpreadLeftPageNo(pageNo)
							|| text.getPageNum() == mState.getSpreadRightPageNo(pageNo);
			if (shown) {
				View box = new View(mViewer.getApplicationContext());
				box.setBackgroundColor(getColor(i == mChoice ? mState.mBook.getPageSearchSelectedColor()
						: mState.mBook.getPageSearchColor()));
				box.setVisibility(View.INVISIBLE);
				mTextHighLightArea.addView(box);
				mCurrentTexts.add(text);
			}
		}
	}

	public void displayTextHighLight(int pageNo) {
		displayTextHighLight(pageNo, false);
	}

	/**
	 * Shows the boxes that getTextHighLight built for the page or spread shown, which every caller
	 * has done when it changed the page.
	 */
	public void displayTextHighLight(int pageNo, boolean isPushMenu) {
		if (mTextHighLightArea == null) {
			return;
		}
		changeTextHighLightScale();
		for (int i = 0; i < mTextHighLightArea.getChildCount(); i++) {
			mTextHighLightArea.getChildAt(i).setVisibility(View.VISIBLE);
		}
	}

	public void hideTextHighLight() {
		if (mTextHighLightArea == null) {
			return;
		}
		for (int i = 0; i < mTextHighLightArea.getChildCount(); i++) {
			mTextHighLightArea.getChildAt(i).setVisibility(View.INVISIBLE);
		}
	}

	public void scrollTextHighLight() {
		if (mTextHighLightArea != null) {
			// Scrolling the layer by the negated translation keeps the boxes over the panned page.
			mTextHighLightArea.scrollTo((int) (-mState.getCurrentView().getTranslateX()),
					(int) (-mState.getCurrentView().getTranslateY()));
		}
	}

	/** Places the boxes as PageLinkAreasView places its links: book units to zoomed pixels. */
	public void changeTextHighLightScale() {
		if (mTextHighLightArea == null) {
			return;
		}
		float pageSize = mState.mPageSize;
		float scale = mState.getCurrentScale();
		float bookWidScale = mState.isHasHDBook() ? mState.getBookWf() / mState.mBook.getW() : 1f;
		for (int i = 0; i < mTextHighLightArea.getChildCount(); i++) {
			Text text = mCurrentTexts.get(i);
			// f turns book units into pixels. Example: width ratio 1, page size 0.5 and zoom 2
			// give f 1, so a hit at x 100 sits at 100 px.
			float f = bookWidScale * pageSize * scale;
			AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams((int) (text.getW() * f),
					(int) (text.getH() * f), (int) (text.getX() * f), (int) (text.getY() * f));
			if (mState.isLandscape() && mState.mIsSpread
					&& text.getPageNum() == mState.getSpreadRightPageNo(mState.getCurrentPageNo())) {
				lp.x += (int) (mState.getBookWf() * pageSize * scale);
			}
			mTextHighLightArea.getChildAt(i).setLayoutParams(lp);
		}
		mTextHighLightArea.scrollTo(0, 0);
		scrollTextHighLight();
	}

	/** RRRGGGBBB, as pagelink_color, half transparent; yellow where the book gives none. */
	private int getColor(String rgbCode) {
		// Shorter strings fall back to yellow. Otherwise the three-digit decimal groups give red,
		// green and blue, so "255128000" gives 255, 128, 0 at alpha 0x80.
		if (rgbCode == null || rgbCode.length() < 9) {
			return Color.argb(0x80, 255, 255, 0);
		}
		return Color.argb(0x80, Integer.valueOf(rgbCode.substring(0, 3)),
				Integer.valueOf(rgbCode.substring(3, 6)), Integer.valueOf(rgbCode.substring(6, 9)));
	}
}
