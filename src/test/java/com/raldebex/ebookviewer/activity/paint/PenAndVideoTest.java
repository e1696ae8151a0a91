/*
 * Robolectric tests of the pen notes screen and the movie player, both reached from a
 * SlideViewerActivity that ViewerTestBase opens in streaming mode before each test. Ink is
 * measured by reading PenView's private bitmap by reflection, which lets the test check strokes,
 * undo across a pinch, erase-all and saving. Another test puts one red HD tile in the cache and
 * checks where it lands on the page. The movie test turns to the movie page and deletes the local
 * file, then follows the download offer through to a working player and its swipe result.
 */
package com.raldebex.ebookviewer.activity.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.raldebex.ebookviewer.AppTestRunner;
import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.VideoPlayerActivity;
import com.raldebex.ebookviewer.activity.viewer.SlideViewerActivity;
import com.raldebex.ebookviewer.activity.viewer.ViewerTestBase;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.util.PNGFileCache;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.Util;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Pen notes on a page, and a page's movie. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenAndVideoTest extends ViewerTestBase {
	private SlideViewerActivity mViewer;

	@Before
	public void openViewer() throws Exception {
		// Reports external storage as mounted before the viewer opens, so code that checks the
		// storage state sees it as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mViewer = openSlideViewer(R.id.streeming);
	}

	/**
	 * Draws a one-finger stroke from fromX to toX over 60 ms. It goes down at y 150, moves through
	 * the midpoint and ends at y 170.
	 */
	private static void stroke(View pen, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 150, 0));
		pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 160, 0));
		pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, 170, 0));
		pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 170, 0));
	}

	/** Fingers at the given x, all at y 150. */
	private static MotionEvent fingers(int action, float... xs) {
		// Pointer ids equal their array index. Callers add the pointer index to the action for
		// POINTER_DOWN and POINTER_UP.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xs[i];
			at[i].y = 150;
		}
		long t = SystemClock.uptimeMillis();
		// Passes the pointer count, then zero meta and button state, precision 1 in x and y, and
		// zero device, edge flags, source and flags.
		return MotionEvent.obtain(t, t, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Counts non-zero pixels on every second row and column, so it samples a quarter of the
	 * bitmap. Any stroke crossing those pixels gives a positive count. Renaming the field makes
	 * getDeclaredField throw.
	 */
	private static int inkedPixels(PenView pen) throws Exception {
		Field field = PenView.class.getDeclaredField("mPenBitmap");
		field.setAccessible(true);
		Bitmap bitmap = (Bitmap) field.get(pen);
		int inked = 0;
		for (int x = 0; x < bitmap.getWidth(); x += 2) {
			for (int y = 0; y < bitmap.getHeight(); y += 2) {
				inked += bitmap.getPixel(x, y) != 0 ? 1 : 0;
			}
		}
		return inked;
	}

	@Test
	public void strokesUndoClearAndSaveToThePage() throws Exception {
		mViewer.findViewById(R.id.PersonalButton).performClick();
		// Item 1 of the personal menu starts PaintActivity, which is built here from the recorded
		// intent.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent toPen = shadowOf(mViewer).getNextStartedActivity();
		assertEquals(PaintActivity.class.getName(), toPen.getComponent().getClassName());
		PaintActivity paint = Robolectric.buildActivity(PaintActivity.class, toPen).setup().get();
		idle(10);

		stroke(paint.mPaintView, 60, 200);
		assertTrue(inkedPixels(paint.mPaintView) > 0);
		assertTrue(paint.findViewById(R.id.btnUndo).isEnabled());
		// a pinch whose second finger is lifted and put back keeps the stroke's undo step
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		paint.mPaintView.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 60));
		for (int i = 0; i < 2; i++) {
			paint.mPaintView.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | second, 60, 160));
			paint.mPaintView.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | second, 60, 160));
		}
		paint.mPaintView.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 60));
		// One undo now leaves no ink at all, which shows the pinch pushed no undo steps on top of
		// the stroke.
		paint.findViewById(R.id.btnUndo).performClick();
		assertEquals(0, inkedPixels(paint.mPaintView));

		stroke(paint.mPaintView, 60, 200);
		ShadowDialog.reset();
		// Erase-all raises a confirm dialog. In this dialog the negative button is the one that
		// clears, as the check for zero ink shows.
		paint.findViewById(R.id.btnEraser).performClick();
		paint.findViewById(R.id.btnAllDelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(2);
		assertEquals(0, inkedPixels(paint.mPaintView));

		paint.findViewById(R.id.btnPen).performClick();
		stroke(paint.mPaintView, 60, 200);
		paint.findViewById(R.id.btnRelease).performClick();
		// Release ends the screen with result code 1005. The page's note is stored as
		// penimage/1.png under the book path, either as a plain file or through FileCache.
		assertEquals(1005, shadowOf(paint).getResultCode());
		File saved = new File(toPen.getStringExtra("book_path") + "/penimage/1.png");
		assertTrue(saved.exists() || FileCache.isExists(saved.getPath()));
	}

	@Test
	public void hdTilesOfATallPageLandInTheirRows() throws Exception {
		mViewer.findViewById(R.id.PersonalButton).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent toPen = shadowOf(mViewer).getNextStartedActivity();
		// an HD copy of 240 x 320 in 240 x 240 tiles: 4 columns and 6 rows
		toPen.putExtra("is_has_hdbitmap", true).putExtra("hdbook_w", 240f).putExtra("hdbook_h", 320f)
				.putExtra("hdbook_div_w", 240f).putExtra("hdbook_div_h", 240f);
		// The red tile is written under page 1's HD zoom cache as x1y5.png before the pen screen
		// is built, so setup can read it when it assembles the page.
		Bitmap tile = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		tile.eraseColor(Color.RED);
		Storage storage = new Storage(mViewer, toPen.getStringExtra("book_path"));
		PNGFileCache.saveImage(storage.getCacheHDZoomPagePath(1, "x1y5.png"), tile, Util.getDeviceId(mViewer));

		PaintActivity paint = Robolectric.buildActivity(PaintActivity.class, toPen).setup().get();
		Bitmap page = ((BitmapDrawable) paint.mPageView.getDrawable()).getBitmap();
		// Pixel (60, 540) must be the tile's red, so the x1y5 tile is placed at that position in
		// the assembled page bitmap.
		assertEquals(Color.RED, page.getPixel(60, 540));
	}

	@Test
	public void moviePageOpensThePlayerOnTheDownloadedFile() throws Exception {
		// Each tap at x 310 turns one page forward, so three taps go from page 1 to page 4, the
		// movie page.
		for (int i = 0; i < 3; i++) {
			mViewer.onSingleTapConfirmed(MotionEvent.obtain(0, 0, 1, 310, 200, 0));
			idle(20);
		}
		Intent toPlayer = shadowOf(mViewer).getNextStartedActivity();
		// Other activities may have been started along the way, so recorded intents are skipped
		// until the player's intent is found.
		while (toPlayer != null && !VideoPlayerActivity.class.getName().equals(toPlayer.getComponent().getClassName())) {
			toPlayer = shadowOf(mViewer).getNextStartedActivity();
		}
		assertNotNull(toPlayer);
		assertEquals(4, toPlayer.getIntExtra("page_no", -1));

		// the file is not there (the SD card outlives a test): the player reports 1007 and the
		// viewer offers the download
		new File(FileCache.replaceSystemFileName(toPlayer.getStringExtra("video_file_path"))).delete();
		VideoPlayerActivity missing = Robolectric.buildActivity(VideoPlayerActivity.class, toPlayer).setup().get();
		// Without the file, the player finishes during setup with 1007. Passing that result to the
		// viewer raises the dialog whose item 0 asks for the download.
		assertEquals(1007, shadowOf(missing).getResultCode());
		ShadowDialog.reset();
		shadowOf(mViewer).receiveResult(toPlayer, 1007, shadowOf(missing).getResultIntent());
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent again = null;
		// Polls for up to 20 seconds of wall time, idling between checks, until the viewer starts
		// the player again after the download.
		long end = System.currentTimeMillis() + 20000;
		while (again == null && System.currentTimeMillis() < end) {
			idle(5);
			again = shadowOf(mViewer).getNextStartedActivity();
		}
		assertNotNull(again);
		String path = again.getStringExtra("video_file_path");
		// The restarted intent must point at a file that now has content.
		assertTrue(new File(FileCache.replaceSystemFileName(path)).length() > 0);

		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, again).setup().get();
		assertFalse(player.isFinishing());
		View video = player.findViewById(R.id.video);
		long t = SystemClock.uptimeMillis();
		// A 150 px horizontal swipe on the video view, from x 50 to 200, ends the player with 1006
		// and an index of 3 in its result.
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 100, 0));
		assertEquals(1006, shadowOf(player).getResultCode());
		assertEquals(3, shadowOf(player).getResultIntent().getIntExtra("index", -1));
	}
}
