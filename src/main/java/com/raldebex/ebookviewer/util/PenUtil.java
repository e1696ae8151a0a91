package com.raldebex.ebookviewer.util;

import android.graphics.Matrix;
import android.util.Log;

import com.raldebex.ebookviewer.component.DisplayInfo;

/**
 * ペン関連のユーティリティクラス
 */
public class PenUtil {
	
	/**
	 * 書籍が画面の表示範囲の外に出そうになったら画面の表示範囲内に収まるように写像を修正する。
	 * @param matrix 修正対象のマトリックス
	 * @param scrollableAreaHeight スクロール可能領域の縦幅
	 * @param scrollableAreaWidth スクロール可能領域の横幅
	 * @param isImageWidthLargerThanDisplayWidth 画像の幅が画面の幅より長いか否か（画面の幅 < (書籍幅 * 拡大率) ← true）
	 * @param isImageHeightLargerThanDisplayHeight 画像の高さが画面の高さより長いか否か（画面の高さ < (書籍高さ * 拡大率) ← true）
	 */
	public static void keepInsideDisplay(
			Matrix matrix
			, float scrollableAreaHeight
			, float scrollableAreaWidth
			, boolean isImageWidthLargerThanDisplayWidth
			, boolean isImageHeightLargerThanDisplayHeight) {
		Log.d("keep", "transX=" + MatrixUtil.getTransX(matrix));
		Log.d("keep", "scrAr=" + scrollableAreaWidth);
		
		// 横方向のテコ入れ
		if (isImageWidthLargerThanDisplayWidth) {
			// Here the scaled book is wider than the display, so scrollableAreaWidth is negative
			// and transX is clamped to [scrollableAreaWidth, 0]. Example: display 1080, scaled
			// width 1600 gives scrollableAreaWidth -520, so transX stays within [-520, 0].
			if (MatrixUtil.getTransX(matrix) > 0) {
				matrix.postTranslate(0 - MatrixUtil.getTransX(matrix), 0);
			}
			if (MatrixUtil.getTransX(matrix) < scrollableAreaWidth) {
				matrix.postTranslate(scrollableAreaWidth - MatrixUtil.getTransX(matrix), 0);
			}
		} else {
			// Here the book fits, so scrollableAreaWidth is positive and transX is clamped to [0,
			// scrollableAreaWidth].
			if (MatrixUtil.getTransX(matrix) < 0) {
				matrix.postTranslate(0 - MatrixUtil.getTransX(matrix), 0);
			}
			if (scrollableAreaWidth < MatrixUtil.getTransX(matrix)) {
				matrix.postTranslate(scrollableAreaWidth - MatrixUtil.getTransX(matrix), 0);
			}
		}
		
		// 縦方向のテコ入れ、上下に余白を持たせてテコ入れを行う
		float marginHeight = 60;
		// A 60 px margin lets the page go past the top and bottom edges. Example: display 1920,
		// scaled height 2400 gives -480, so transY stays within [-540, 60].
		if (isImageHeightLargerThanDisplayHeight) {
			if (marginHeight < MatrixUtil.getTransY(matrix)) {
				matrix.postTranslate(0, marginHeight - MatrixUtil.getTransY(matrix));
			}
			if (MatrixUtil.getTransY(matrix) < scrollableAreaHeight - marginHeight) {
				matrix.postTranslate(0, (scrollableAreaHeight - marginHeight - MatrixUtil.getTransY(matrix)));
			}
		} else {
			// If scrollableAreaHeight is below 120 this range is empty. The second check runs last
			// and wins, leaving transY at scrollableAreaHeight - 60.
			if (MatrixUtil.getTransY(matrix) < marginHeight) {
				matrix.postTranslate(0, marginHeight - MatrixUtil.getTransY(matrix));
			}
			if (scrollableAreaHeight - marginHeight < MatrixUtil.getTransY(matrix)) {
				matrix.postTranslate(0, (scrollableAreaHeight - marginHeight - MatrixUtil.getTransY(matrix)));
			}
		}
	}
	
	/**
	 * スクロール可能領域の横幅を算出する。
	 * <br>
	 * <br>「表示画面の横幅 - (書籍幅 x 拡大率)」を返す。
	 * @param bookW 書籍の横幅
	 * @param scale 現在のMatrixから算出した拡大率
	 * @return スクロール可能領域の横幅
	 */
	public static float getScrollableAreaWidth(DisplayInfo displayInfo, float bookW, Float scale) {
		// The result is negative when the scaled book is wider than the display, e.g. 1080 - 800 *
		// 2.0 = -520.
		float scrollableAreaWidth =
				displayInfo.getWidthPixels() - (bookW * scale); 
		return scrollableAreaWidth;
	}
	
	/**
	 * スクロール可能領域の縦幅を算出する。
	 * <br>
	 * <br>「表示画面の縦幅 - (書籍縦幅 x 拡大率)」を返す。
	 * @param bookH 書籍の縦幅
	 * @param scale 現在のMatrixから算出した拡大率
	 * @return スクロール可能領域の縦幅
	 */
	public static float getScrollableAreaHeight(DisplayInfo displayInfo, float bookH, Float scale) {
		float scrollableAreaHeight =
				displayInfo.getHeightPixels() - (bookH * scale); 
		return scrollableAreaHeight;
	}
	
	/**
	 * 現在の画像の横幅は画面の横幅にくらべて長いか否かを判定する。
	 * @param bookW 書籍幅
	 * @param scale 変倍率
	 * @return true: 写像後の横幅は画面幅より長い、false: 写像後の横幅は画面幅より短い 
	 */
	public static boolean isImageWidthLargerThanDisplayWidth(DisplayInfo displayInfo, float bookW, float scale) {
		return (displayInfo.getWidthPixels() < (bookW * scale)); 
	}

	/**
	 * 現在の画像の縦幅は画面の縦幅にくらべて長いか否かを判定する。
	 * @param bookH 書籍の縦幅
	 * @param scale 変倍率
	 * @return true: 写像後の縦幅は画面の縦幅より長い、false: 写像後の縦幅は画面の縦幅より短い 
	 */
	public static boolean isImageHeightLargerThanDisplayHeight(DisplayInfo displayInfo, float bookH, float scale) {
		return (displayInfo.getHeightPixels() < (bookH * scale)); 
	}

}
