/*
 * Drives the slide and rich viewer activities under Robolectric with taps, drags, double taps and
 * button clicks, and checks the pages, tiles, music and cached files that result. Most tests get a
 * launch intent from openBook or openSlideViewer by a menu button id, build the activity from it,
 * then poll with waitUntil until background fetches land before asserting. Preferences such as
 * is_spread and is_rich are written before the viewer is built. Static state on BaseViewerActivity
 * and TextSearchActivity is read directly, so the tests observe shared music players and search
 * hits.
 */
package com.raldebex.ebookviewer.activity.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.raldebex.ebookviewer.AppTestRunner;
import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.HelpActivity;
import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;
import com.raldebex.ebookviewer.model.HistoryBookModel;
import com.raldebex.ebookviewer.util.FileCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The viewers, opened on the sample book from a book link. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends ViewerTestBase {
	@Test
	public void slideViewerShowsFetchedPagesAndTurnsOnEdgeTaps() throws Exception {
		// With no preference set, the streaming button is expected to route to the slide viewer.
		Intent intent = openBook(R.id.streeming);
		assertEquals(SlideViewerActivity.class.getName(), intent.getComponent().getClassName());
		SlideViewerActivity viewer = Robolectric.buildActivity(SlideViewerActivity.class, intent).setup().get();
		SlidePageView page = (SlidePageView) viewer.findViewById(R.id.current_view);
		// Page images arrive asynchronously; waitUntil polls for a bitmap, and the assert after it
		// is what fails the test if none came.
		waitUntil(() -> page.getDrawable() instanceof BitmapDrawable);
		assertTrue(page.getDrawable() instanceof BitmapDrawable);
		assertEquals("1", pageNo(viewer));
		assertEquals("4", ((TextView) viewer.findViewById(R.id.TotalPageNo)).getText().toString());
		assertEquals("Opening", ((TextView) viewer.findViewById(R.id.PageName)).getText().toString());

		long t = SystemClock.uptimeMillis();
		// An ACTION_UP at x=310 is a tap near the right edge and turns forward; the tap at x=5
		// further down is the left edge and turns back.
		viewer.onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 310, 200, 0));
		assertEquals("2", pageNo(viewer));
		// Cached pages sit under the book path as p/g_<n>.jpg, so showing page 2 must also write
		// that file.
		String secondPage = intent.getStringExtra("book_path") + "/p/g_2.jpg";
		waitUntil(() -> FileCache.isExists(secondPage));
		assertTrue(FileCache.isExists(secondPage));
		viewer.onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 200, 0));
		// idle(50) lets pending work settle before the page number is read.
		idle(50);
		assertEquals("1", pageNo(viewer));

		// a double tap zooms in and fetches the page's 3x3 detail tiles
		float scale = page.getCurrentScale();
		viewer.onDoubleTap(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
		idle(50);
		assertTrue(page.getCurrentScale() > scale);
		// Page 1's detail tiles are expected in z/g_1, named x<n>y<n>.jpg, nine of them for the
		// 3x3 grid.
		java.io.File tiles = new java.io.File(intent.getStringExtra("book_path") + "/z/g_1");
		waitUntil(() -> tileCount(tiles) == 9);
		assertEquals(9, tileCount(tiles));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "land")
	public void landscapeWithSpreadShowsTwoPagesSideBySide() throws Exception {
		// commit writes synchronously, so the flag is set before the viewer is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("is_spread", true).commit();
		SlideViewerActivity viewer = openSlideViewer(R.id.streeming);
		SlidePageView page = (SlidePageView) viewer.findViewById(R.id.current_view);
		waitUntil(() -> page.getDrawable() instanceof BitmapDrawable);
		// the sample's pages are 240 x 320: two of them side by side are 3:2
		android.graphics.Bitmap spread = ((BitmapDrawable) page.getDrawable()).getBitmap();
		// Two 240 x 320 pages side by side give 480 x 320, and 320 * 3 / 2 = 480.
		assertEquals(spread.getHeight() * 3 / 2, spread.getWidth());
	}

	/**
	 * Counts only names matching x1-3 y1-3 .jpg, so other files are ignored; a missing folder
	 * makes list() return null, which the loop guard turns into 0.
	 */
	private static int tileCount(java.io.File folder) {
		String[] names = folder.list();
		int tiles = 0;
		for (int i = 0; names != null && i < names.length; i++) {
			tiles += names[i].matches("x[1-3]y[1-3]\\.jpg") ? 1 : 0;
		}
		return tiles;
	}

	@Test
	public void richViewerTurnsThePageOnADragPastTheTurnPoint() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("is_rich", true).commit();
		Intent intent = openBook(R.id.streeming);
		assertEquals(RichViewerActivity.class.getName(), intent.getComponent().getClassName());
		RichViewerActivity viewer = Robolectric.buildActivity(RichViewerActivity.class, intent).setup().get();
		idle(50);
		assertEquals("1", pageNo(viewer));
		long t = SystemClock.uptimeMillis();
		// The drag starts at x=300 and moves 28 px left every 30 ms for ten steps, to x=20; the
		// turning flag must hold after every move, and the UP at x=20 completes the turn and
		// clears it.
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		for (int i = 1; i <= 10; i++) {
			viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, 300 - i * 28, 200, 0));
			assertTrue(viewer.mState.mIsTurningPage);
		}
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 20, 200, 0));
		idle(50);
		assertFalse(viewer.mState.mIsTurningPage);
		assertEquals("2", pageNo(viewer));
	}

	@Test
	public void downloadModeFetchesEveryPageAndMarksTheBookCompleted() throws Exception {
		Intent intent = openBook(R.id.download);
		// The download button marks its intent with is_download_mode, which the slide viewer
		// receives.
		assertTrue(intent.getBooleanExtra("is_download_mode", false));
		SlideViewerActivity viewer = Robolectric.buildActivity(SlideViewerActivity.class, intent).setup().get();
		waitUntil(() -> HistoryBookModel.getInstance(viewer).getHistoryBookByBookId(BOOK_ID).getIsDownloadCompleted());
		assertTrue(HistoryBookModel.getInstance(viewer).getHistoryBookByBookId(BOOK_ID).getIsDownloadCompleted());
		// The sample book has four pages, the same total the first test reads from TotalPageNo.
		for (int n = 1; n <= 4; n++) {
			assertTrue(FileCache.isExists(intent.getStringExtra("book_path") + "/p/g_" + n + ".jpg"));
		}
	}

	@Test
	public void bookMusicPlaysWhileOpenAndHelpOpensItsPage() throws Exception {
		SlideViewerActivity viewer = Robolectric.buildActivity(SlideViewerActivity.class,
				openBook(R.id.streeming)).setup().get();
		idle(50);
		// mMPBGM is static, so the background player is read from the class rather than from the
		// activity.
		assertTrue(BaseViewerActivity.mMPBGM.isPlaying());
		// page 2 has music of its own, fetched when the page shows
		viewer.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 310, 200, 0));
		waitUntil(() -> BaseViewerActivity.mPageMusic != null && BaseViewerActivity.mPageMusic.isPlaying());
		assertTrue(BaseViewerActivity.mPageMusic.isPlaying());

		viewer.findViewById(R.id.OtherButton).performClick();
		Intent help = shadowOf(viewer).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertEquals("file:///android_asset/help.html",
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		viewer.findViewById(R.id.TransitionToBookShelfButton).performClick();
		assertEquals(BookShelfActivity.class.getName(),
				shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		// Leaving for the bookshelf must stop the background music; the page music may have been
		// set to null or just stopped, and either passes.
		assertFalse(BaseViewerActivity.mMPBGM.isPlaying());
		assertTrue(BaseViewerActivity.mPageMusic == null || !BaseViewerActivity.mPageMusic.isPlaying());
	}

	@Test
	public void hdTileGridIsRowsThenColumnsAndDownloadsFailOnAMissingFile() throws Exception {
		// Sizes are set as strings, and zoomhdFolder 4 is the factor in the grid arithmetic below.
		com.raldebex.ebookviewer.entity.Book tall = new com.raldebex.ebookviewer.entity.Book();
		tall.setW("600");
		tall.setH("800");
		tall.setDivW("512");
		tall.setDivH("512");
		tall.setZoomhdFolder("4");
		// 800 * 4 / 512 rounds up to 7 rows, 600 * 4 / 512 to 5 columns
		assertEquals("[7, 5]", java.util.Arrays.toString(
				com.raldebex.ebookviewer.util.ViewerUtil.calculateHDImageCount(tall)));

		// Both download tasks get file names absent from the sample book and must report false
		// rather than throw.
		SlideViewerActivity viewer = openSlideViewer(R.id.streeming);
		assertFalse(new com.raldebex.ebookviewer.service.asynctask.PageMusicDownloadTask(viewer, "gone.wav",
				BOOK_ID, viewer.mState.mBookUrl, viewer.mState.mStorage, "", "key", 2, false).downloadPageMusic());
		assertFalse(new com.raldebex.ebookviewer.service.asynctask.VideoDownloadTask(viewer, "gone.mp4",
				viewer.mState.mStorage.getCacheSystemPath("gone.mp4"), BOOK_ID, viewer.mState.mBookUrl, "", "key",
				4, false).downloadVideo());
	}

	@Test
	public void aLinkWithAWordAndAPageShowsThatPageWithItsHits() throws Exception {
		// The link carries the book id, password, page 4 and keyword Plain; the first dialog's
		// positive button accepts it, the second offers the streaming choice, and each idle(1)
		// lets the next dialog or started activity appear.
		com.raldebex.ebookviewer.activity.DirectLinkReceiverActivity receiver = openLink(
				"bid=" + BOOK_ID + "&pwd=" + PASSWORD + "&pageno=4&keyword=Plain");
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.findViewById(R.id.streeming).performClick();
		idle(1);
		SlideViewerActivity viewer = Robolectric.buildActivity(SlideViewerActivity.class,
				shadowOf(receiver).getNextStartedActivity()).setup().get();
		// the search is done when the status row and the three hits are in
		waitUntil(() -> com.raldebex.ebookviewer.activity.TextSearchActivity.matchTexts.size() == 4);
		// After the hits arrive, idle(30) gives the viewer time to jump to page 4 and lay out the
		// highlight boxes.
		idle(30);
		assertEquals("4", pageNo(viewer));
		// page 4's text is a single block, and it counts and is boxed
		int onPage4 = 0;
		for (com.raldebex.ebookviewer.entity.Text hit : com.raldebex.ebookviewer.activity.TextSearchActivity.matchTexts) {
			onPage4 += hit.getPageNum() == 4 ? 1 : 0;
		}
		assertEquals(1, onPage4);
		// The single hit on page 4 should yield exactly one highlight view.
		assertEquals(1, ((android.view.ViewGroup) viewer.findViewById(R.id.TextHightLights)).getChildCount());
	}

	@Test
	public void aBookWhoseXmlCannotBeReadIsClosedWithAMessage() throws Exception {
		Intent open = openBook(R.id.streeming);
		java.nio.file.Path xml = java.nio.file.Paths.get(open.getStringExtra("book_path"), "ibook.xml");
		// an error page saved in its place, then no file at all
		java.nio.file.Files.write(xml, "<html><body>Error</body></html>".getBytes());
		// The first pass reads the error page; the file is then deleted so the second pass covers
		// a missing file. Both must finish the activity during create and toast
		// bookdata_not_found.
		for (int i = 0; i < 2; i++) {
			org.robolectric.android.controller.ActivityController<SlideViewerActivity> viewer = Robolectric
					.buildActivity(SlideViewerActivity.class, open).create();
			assertTrue(viewer.get().isFinishing());
			assertEquals(viewer.get().getString(R.string.bookdata_not_found),
					org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			// The activity is destroyed before the next pass builds a new one from the same
			// intent.
			viewer.destroy();
			java.nio.file.Files.deleteIfExists(xml);
		}
	}
}
