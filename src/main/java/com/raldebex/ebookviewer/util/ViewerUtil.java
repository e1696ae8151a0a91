/*
 * Computes page-viewer geometry: the scale that fits a page image or a two-page spread onto the
 * screen, the translations that center it, the free area left around it, and the clamping of a
 * Matrix's translation. getDefaultPostScale, getDefaultTransX and getDefaultTransY multiply the
 * book size by a tile count and feed it to getPostScale and the translate helpers, which use the
 * margin and scrollable-area formulas. keepInsideDisplay reads the Matrix through MatrixUtil and
 * clamps its translation between zero and caller-given limits. Page stepping and HD tile counts
 * are computed separately from the same book and layout values.
 */
package com.raldebex.ebookviewer.util;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;

import com.raldebex.ebookviewer.component.DisplayInfo;
import com.raldebex.ebookviewer.entity.Book;

import java.util.ArrayList;

public class ViewerUtil {

	/**
	 * Returns current divided by previous; for example 1.5 then 3.0 gives 2.0. A current value of
	 * 0 is returned unchanged as 0.
	 */
	public static float getPreAndCurrentMagnificationDiff(float preMagnification, float currentMagnification){

		// 拡大率の差分を取得
		if(currentMagnification != 0){
			currentMagnification = currentMagnification / preMagnification;
		}

		return currentMagnification;
	}

	/**
	 * Level 0 returns the first list entry itself rather than a ratio. Higher levels return the
	 * ratio of adjacent entries: list [1, 2, 4] at level 2 gives 4 / 2 = 2. The level must be
	 * below the list size.
	 */
	public static float getPreAndCurrentMagnificationDiff(int zoomLevel, ArrayList<Float> magnification){

		// 拡大率の差分を取得
		float currentMagnification = 0;
		float preMagnification = 0;
		if(zoomLevel == 0){
			currentMagnification = magnification.get(0);
			return currentMagnification;
		} else {
			currentMagnification = magnification.get(zoomLevel);
			preMagnification = magnification.get(zoomLevel - 1);
			return currentMagnification / preMagnification;
		}
	}
	/**
	 * ポストスケールを取得する。
	 *
	 * ※ここではポストスケールの値を返す（貼り付け画像の属性とかは設定しない)
	 *
	 * @param width
	 * @param height
	 * @param outW
	 * @param outH
	 * @return ポストスケール
	 */
	public final static float getPostScale(float width, float height, float outW, float outH, int orientation,float maginiication, boolean isDoublePage) {

		// スプレッドのときかデフォルトサイズ以外は見開き時の横幅を参照する
		float ratioW = 0;
		// width and height are the screen size and outW, outH the content size, as
		// getDefaultPostScale passes them. In landscape the width ratio fits two page widths
		// across the screen whenever zoomed or showing a double page.
		if((orientation != Configuration.ORIENTATION_PORTRAIT) && (maginiication != 1 || isDoublePage)){
			ratioW = width / (outW * 2);
		}else{
			ratioW = width / outW;
		}
		float ratioH = height / outH;
		// A landscape single page may fill rather than fit. Since && binds tighter than ||, the
		// larger ratio is taken for wide content on an extra-large tablet, or for content more
		// than twice as tall as wide outside the two named devices. Otherwise the height ratio
		// replaces the width ratio when it lies closer to 1.
		if(!isDoublePage && (orientation == Configuration.ORIENTATION_LANDSCAPE)){
			float ratioInc = 1;
			if(outW > outH && ViewerUtil.isXlargeTablet(width,height, orientation) || outH > (outW * 2) && !Build.DEVICE.equals("LifeTouch_D1") && !Build.DEVICE.equals("streak")){
				ratioW = (Math.abs(ratioW) < Math.abs(ratioH))? ratioH : ratioW;
			}else if(Math.abs(ratioInc - ratioW) > Math.abs(ratioInc - ratioH) ){
				ratioW = ratioH;
			}
		}else{
			// Portrait or double page fits, so the smaller ratio wins: screen 800 by 1280 and
			// content 1000 by 2000 give 0.8 and 0.64, so 0.64.
			ratioW = (Math.abs(ratioW) > Math.abs(ratioH)) ? ratioH : ratioW;
		}

		// Magnification multiplies the chosen fit scale, so 1 gives the default size.
		return ratioW * maginiication;
	}

	// Y(縦)方向の余白を半分にした値を返す
	public final static float getPostTranslateY(float width, float height, float postScale, int orientation) {

		// Both branches compute (height - content height * scale) / 2, so the page is centered
		// vertically in either orientation. For example 1280 - 2000 * 0.64 = 0 gives no offset.
		return (orientation == Configuration.ORIENTATION_PORTRAIT)? getPortraitMarginHeight(width, height, postScale) / 2 : getLandscapeScrollableAreaHeight(width, height, postScale);
	}

	// X(横)方向の余白を半分にした値を返す
	public final static float getPostTranslateX(float width, float height, float postScale, int orientation, boolean isRefresh, boolean isLandscapeSingle) {

		// Portrait centers horizontally with (width - content * scale) / 2. In landscape, a
		// refresh that is not single-page returns 0 and pins the content to the left edge.
		// Otherwise half the landscape margin is used, with the single-page flag passed as the
		// spread flag that doubles the content width.
		return (orientation == Configuration.ORIENTATION_PORTRAIT)?
				getPortraitScrollableAreaWidth(width, height, postScale) : (!isLandscapeSingle && isRefresh)? 0 : (getLandscapeMarginWidth(width, height, postScale, isLandscapeSingle) / 2);
	}

	// 横向きのときのX方向の移動量
	public final static float getLandscapePostTranslationX(float width, float height,float postScale, boolean isSpread) {

		return getLandscapeMarginWidth(width, height, postScale, isSpread) / 2;
	}

	/**
	 * [横向きの横の 余白]スプレッドの場合は横幅の2倍で計算する
	 *
	 * @param scrW
	 * @param outW
	 * @param scale
	 * @param isSpread
	 */
	public final static float getLandscapeMarginWidth(float scrW, float outW, float scale, boolean isSpread){

		// Negative when the scaled content is wider than the screen.
		return isSpread ? (scrW - (outW * 2) * scale) : (scrW - outW * scale);
	}

	/**
	 * [縦向きの縦の余白]
	 *
	 * @param scrW
	 * @param outW
	 * @param scale
	 */
	public final static float getPortraitMarginHeight(float scrW, float outW, float scale){

		return scrW - outW * scale;
	}

	/**
	 * [縦向きの横の 移動可能領域]
	 *
	 * @param scrW
	 * @param outW
	 * @param scale
	 */
	public final static float getPortraitScrollableAreaWidth(float scrW, float outW, float scale){

		return (scrW - outW * scale) / 2;

	}

	/**
	 * [縦向きの縦の 移動可能領域]
	 *
	 * @param scrH
	 * @param outH
	 * @param scale
	 */
	public final static float getPortraitScrollableAreaHeight(float scrH, float outH, float scale){

		return (scrH - outH * scale) / 2;
	}

	/**
	 * [横向きの横の 移動可能領域]
	 *
	 * @param scrW
	 * @param outW
	 * @param scale
	 * @param pageNo
	 */
	public final static float getLandscapeScrollableAreaWidth(float scrW, float outW, float scale, int pageNo, boolean isSpread){

		return (isSpread) ? ((scrW - (outW * 2) * scale) / 2) : (scrW - outW * scale) / 2;
	}

	/**
	 * [横向きの縦の 移動可能領域]
	 *
	 * @param scrW
	 * @param outH
	 * @param scale
	 */
	public final static float getLandscapeScrollableAreaHeight(float scrW, float outH, float scale){

		return (scrW - outH * scale) / 2;
	}

	/**
	 * Bounds are inclusive: with a current scale of 2 and a factor of 1.5, the next scale 3 is
	 * accepted when scaleMax is 3.
	 */
	public final static boolean canChangeScale(Matrix m, float scale, float scaleMin, float scaleMax){

		float setScalingRatio = getNextScale(m, scale);

		if(setScalingRatio < scaleMin || scaleMax < setScalingRatio){

			return false;

		}
		return true;
	}

	public final static float getNextScale(Matrix m, float scale){

		float[] v = new float[9];
		m.getValues(v);
		// Only MSCALE_X is read, so a uniform, unrotated scale is taken as the zoom.
		float nowScale = v[Matrix.MSCALE_X];
		return nowScale * scale;

	}

	/**
	 * A referencePageNo of -1 means no move and returns pageNo unchanged. Otherwise 1 steps toward
	 * higher pages in a left-to-right book and toward lower pages in a right-to-left one, and any
	 * other value steps the opposite way. The step is 2 for a landscape spread and 1 otherwise.
	 */
	public final static int getNextPageNo(int pageNo, int maxPageNo, int referencePageNo, boolean isBookRTL, boolean isSpread, boolean isPortrait){

		int nextPageNo = -1;
		if(referencePageNo != -1){
			if(isBookRTL){
				if(isPortrait || !isSpread){
					nextPageNo = (referencePageNo == 1)? pageNo - 1 : pageNo + 1;
				}else{
					nextPageNo = (referencePageNo == 1)? pageNo - 2 : pageNo + 2;
				}
			}else{
				if(isPortrait || !isSpread){
					nextPageNo = (referencePageNo == 1)? pageNo + 1 : pageNo - 1;
				}else{
					nextPageNo = (referencePageNo == 1)? pageNo + 2 : pageNo - 2;
				}
			}
			// Clamped to 1..maxPageNo: page 9 of 10 stepping by 2 gives 11, returned as 10.
			nextPageNo = (nextPageNo <= 0) ? 1: nextPageNo > maxPageNo ? maxPageNo : nextPageNo;
		}else{
			nextPageNo = pageNo;
		}

		return nextPageNo;
	}

	/**
	 * デフォルトのポストスケールを取得する
	 * @param bookH
	 * @param bookW
	 * @param row
	 * @param di
	 * @param orientation
	 * @param isDoublePage
	 */
	public final static float getDefaultPostScale(int bookH, int bookW, int row, DisplayInfo di, int orientation, boolean isDoublePage){

		// Content size is the book page times the row count in both dimensions, and the screen
		// size comes from DisplayInfo; magnification 1 yields the plain fit scale.
		float caretBookH = bookH * row;
		float caretBookW = bookW * row;
		float postScale = getPostScale(di.getWidthPixels(), di.getHeightPixels(), caretBookW, caretBookH, orientation, 1, isDoublePage);
		return postScale;
	}

	/**
	 * デフォルトのX方向の移動量を取得する
	 * @param bookW
	 * @param postScale
	 * @param col
	 * @param di
	 * @param orientation
	 */
	public final static float getDefaultTransX(int bookW, float postScale, int col, DisplayInfo di, int orientation){

		float caretBookW = bookW * col;
		// isRefresh true with isLandscapeSingle false makes landscape return 0, so only portrait
		// centers horizontally. The content width goes in the second slot, which getPostTranslateX
		// treats as the content size.
		float transX =  getPostTranslateX(
				di.getWidthPixels(),
				caretBookW,
				postScale, orientation, true, false);
		return transX;
	}

	/**
	 * デフォルトのY方向の移動量を取得する
	 * @param bookH
	 * @param postScale
	 * @param row
	 * @param di
	 * @param orientation
	 */
	public final static float getDefaultTransY(int bookH, float postScale, int row, DisplayInfo di, int orientation){

		float caretBookH = bookH * row;
		float transY = getPostTranslateY(
				di.getHeightPixels(),
				caretBookH,
				postScale, orientation);
		return transY;
	}

	/**
	 * 横移動可能領域を取得します。
	 * @param di
	 * @param baseW
	 * @param scale
	 */
	public static float getScrollableAreaWidth(DisplayInfo di, float baseW, Float scale){

		// Screen width minus scaled width, negative when the content overflows: 800 - 1000 * 1.2 =
		// -400. The boxed scale is unboxed, so null throws NullPointerException.
		float outW = baseW * scale;
		return di.getWidthPixels() - outW;
	}

	/**
	 * 縦移動可能領域を取得します。
	 * @param di
	 * @param baseH
	 * @param scale
	 */
	public static float getScrollableAreaHeight(DisplayInfo di, float baseH, Float scale){

		float outH = baseH * scale;
		return di.getHeightPixels() - outH;
	}

	/**
	 * 移動の限界を設定します。
	 * @param m
	 * @param h
	 * @param w
	 * @param isOverrideMovableAreaWidth
	 * @param isOverrideMovableAreaHeight
	 * @param isMinScale
	 */
	public static void keepInsideDisplay(Matrix m, float h, float w,
			boolean isOverrideMovableAreaWidth, boolean isOverrideMovableAreaHeight, boolean isMinScale){

		// 横方向の移動がdisplayからはみ出ないように制御する
		Log.d("keep", "transX=" + MatrixUtil.getTransX(m));
		Log.d("keep", "scrAr=" + w);
		// When the content overflows, w is the lowest allowed offset and transX is clamped into
		// [w, 0]: with w = -400, a transX of 50 becomes 0 and -500 becomes -400. When it fits,
		// transX is clamped into [0, w] instead.
		if(isOverrideMovableAreaWidth){
			//拡大率が画面からはみ出る場合の制御
			// 左方向の移動量が画面外にあるときに左方向に移動量を補正
			if (MatrixUtil.getTransX(m) > 0){
				m.postTranslate(-MatrixUtil.getTransX(m), 0);
			}
			// 右方向の移動量が許容領域を超える場合に補正
			if (MatrixUtil.getTransX(m) < w){
				m.postTranslate(w - MatrixUtil.getTransX(m), 0);
			}
		} else {
			//拡大率が画面内に収まる場合（実質移動しない）
			// 左方向の移動量が画面外にあるときに左方向に移動量を補正
			if (MatrixUtil.getTransX(m) < 0){
				m.postTranslate(-MatrixUtil.getTransX(m), 0);
			}
			// 左方向の移動量が許容領域より左にある場合に右方向に補正
			if (w < MatrixUtil.getTransX(m)) {
				m.postTranslate(w - MatrixUtil.getTransX(m), 0);
			}
		}

		// 縦方向の移動がdisplayからはみ出さないように制御する
		float scrollMargin = 0;
		if(isMinScale){
			scrollMargin = 0;
		}
		// Vertical clamping mirrors the horizontal one: overflowing content keeps transY within
		// [h, 0], and content that fits keeps it within [0, h].
		if(isOverrideMovableAreaHeight){
			// 上のほうの移動量が画面外になるとき上方向に移動量を補正
			if(scrollMargin < MatrixUtil.getTransY(m)){
				m.postTranslate(0, scrollMargin - MatrixUtil.getTransY(m));
			}
			// 下のほうの移動量が画面外になるとき下方向に移動量を補正
			if(MatrixUtil.getTransY(m) < h - scrollMargin){
				m.postTranslate(0, (h - scrollMargin) - MatrixUtil.getTransY(m));
			}
		} else {
			// 上のほうの移動量が画面外になるとき上方向に移動量を補正
			if(MatrixUtil.getTransY(m) < scrollMargin){
				m.postTranslate(0, scrollMargin - MatrixUtil.getTransY(m));
			}
			// 下のほうの移動量が画面外になるとき下方向に移動量を補正
			if(h - scrollMargin < MatrixUtil.getTransY(m)){
				m.postTranslate(0, (h - scrollMargin) - MatrixUtil.getTransY(m));
			}
		}
	}

	/**
	 * 画面の横幅から大型タブレットかどうかを判定する
	 * @param currentWidth
	 * @param currentHeight
	 * @param orientation
	 */
	public final static boolean isXlargeTablet(float currentWidth, float currentHeight, int orientation){

		if(Build.DEVICE.equals("SHI03")){
			return false;
		}
		// Thresholds apply to the given width only: 600 in portrait, 1024 otherwise. The named
		// device is excluded first.
		return (orientation == Configuration.ORIENTATION_PORTRAIT)? currentWidth >= 600 : currentWidth >= 1024;
	}

	/**
	 * HD画像の行と列の数を計算する
	 * @param book
	 */
	public static int[] calculateHDImageCount(Book book) {

		// Returns {rows, columns}, or {0, 0} when a folder or division size is empty. The book
		// size times 4 is divided by the tile size and rounded up; for example, 600 * 4 / 512 =
		// 4.69, which gives 5.
		int[] hdiLength = new int[]{0,0};
		// Height sets the row count and width the column count. A division size that is not a
		// number makes parseFloat throw NumberFormatException.
		if( book != null &&
			(!book.getZoomhdFolder().equals("")) &&
			(!book.getDivW().equals("")) &&
			(!book.getDivH().equals("")) ){
				hdiLength[0] = (int)Math.ceil(book.getH() * 4 / Float.parseFloat(book.getDivH()));
				hdiLength[1] = (int)Math.ceil(book.getW() * 4 / Float.parseFloat(book.getDivW()));
		}
		return hdiLength;
	}
}
