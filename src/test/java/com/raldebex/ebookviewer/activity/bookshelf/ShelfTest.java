/*
 * Robolectric tests of the bookshelf screen with the two books registered by ShelfTestBase. They
 * wait for the covers to load as bitmaps, fling between shelves and filter by search text. They
 * also tap an unread book, online to get the mode dialog and viewer intent, and offline to get the
 * notice.
 */
package com.raldebex.ebookviewer.activity.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raldebex.ebookviewer.AppTestRunner;
import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.viewer.SlideViewerActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The shelf shows the registered books, turns, searches and opens a book. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfTest extends ShelfTestBase {
	/**
	 * Sends a touch swipe of 50 ms across the view: down at fromX, moves at one third and two
	 * thirds of the way, then up at toX. The y value drifts only 5 px so the gesture stays
	 * horizontal. For example, 300 to 60 moves through 220 and 140.
	 */
	private static void fling(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX * 2 + toX) / 3, 302, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX * 2) / 3, 304, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 305, 0));
	}

	@Test
	public void showsCoversTurnsShelvesAndSearches() throws Exception {
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		// Covers are loaded in the background, so the test waits for them before counting covers
		// and checking drawables.
		waitForCovers(shelf);
		ArrayList<DraggableRelativeLayout> covers = covers(shelf);
		assertEquals(2, covers.size());
		for (DraggableRelativeLayout dRL : covers) {
			assertTrue(cover(dRL).getDrawable() instanceof BitmapDrawable);
		}

		// A leftward fling shows the second shelf, which holds neither sample book. The rightward
		// fling returns to the first shelf.
		fling(shelf.findViewById(R.id.bookshelf_scroll_view), 300, 60);
		assertEquals(shelf.getString(R.string.bookshelfname2),
				((TextView) shelf.findViewById(R.id.textView1)).getText().toString());
		assertEquals(0, covers(shelf).size());
		fling(shelf.findViewById(R.id.bookshelf_scroll_view), 60, 300);
		assertEquals(shelf.getString(R.string.bookshelfname1),
				((TextView) shelf.findViewById(R.id.textView1)).getText().toString());

		((EditText) shelf.findViewById(R.id.search_in_bookshelf)).setText("Lighthouse");
		// "Lighthouse" matches one of the two books. When there is a match, no dialog is raised.
		shelf.findViewById(R.id.searchglass).performClick();
		assertEquals(1, covers(shelf).size());
		// No dialog has been shown in this test so far, so a null here means the successful search
		// raised none.
		assertEquals(null, ShadowDialog.getLatestDialog());

		((EditText) shelf.findViewById(R.id.search_in_bookshelf)).setText("Nothing like it");
		shelf.findViewById(R.id.searchglass).performClick();
		// A search with no match raises a dialog with the no-books message instead of emptying the
		// shelf.
		AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(shelf.getString(R.string.no_books_fit_search_condition),
				shadowOf(none).getMessage().toString());
	}

	@Test
	public void tapOnAnUnreadBookAsksTheModeAndOpensTheViewer() throws Exception {
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		waitForCovers(shelf);
		sampleCover(shelf).performClick();
		// The tap on an unread book does its work in the background before the mode dialog
		// appears.
		waitFor(shelf);
		AlertDialog mode = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(mode.findViewById(R.id.download));
		// Choosing download must start SlideViewerActivity with the book id, the contents URL, a
		// storage path ending in the id and the download flag set.
		mode.findViewById(R.id.download).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent viewer = shadowOf(shelf).getNextStartedActivity();
		assertEquals(SlideViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(BOOK_ID, viewer.getStringExtra("book_id"));
		assertEquals("http://contents.example/books/sample1/", viewer.getStringExtra("book_url"));
		assertTrue(viewer.getStringExtra("book_path").endsWith(BOOK_ID));
		assertTrue(viewer.getBooleanExtra("is_download_mode", false));
	}

	@Test
	public void offlineUnreadBookShowsTheNotice() throws Exception {
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		waitForCovers(shelf);
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) shelf
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the same tap show the offline add-book notice instead
		// of the mode dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		sampleCover(shelf).performClick();
		waitFor(shelf);
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(shelf.getString(R.string.addbook_at_offline), shadowOf(notice).getMessage().toString());
	}
}
