/*
 * Robolectric tests of the screens the viewer opens for bookmarks, thumbnails, contents and page
 * text. Each screen finishes with a result that returnTo passes to the viewer, and the viewer's
 * page number then shows where that result took it. Some screens are reached through thumbnails:
 * its buttons finish it, and the viewer then starts the next screen.
 */
package com.raldebex.ebookviewer.activity.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.ebookviewer.AppTestRunner;
import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.BookmarkListActivity;
import com.raldebex.ebookviewer.activity.IndexListActivity;
import com.raldebex.ebookviewer.activity.TextViewerActivity;
import com.raldebex.ebookviewer.activity.ThumbnailListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Bookmarks, thumbnails, contents and page text, each back into the viewer. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerScreensTest extends ViewerTestBase {
	private SlideViewerActivity mViewer;

	@Before
	public void openViewer() throws Exception {
		mViewer = openSlideViewer(R.id.streeming);
	}

	/** Hands the screen's result back to the viewer, as the system does when it finishes. */
	private void returnTo(Intent started, Activity screen) throws InterruptedException {
		assertTrue(screen.isFinishing());
		shadowOf(mViewer).receiveResult(started, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		idle(30);
	}

	@Test
	public void bookmarkIsAddedListedDeletedAndJumpedTo() throws Exception {
		// A tap at x 310 turns from page 1 to 2, the page the bookmark will hold.
		mViewer.onSingleTapConfirmed(android.view.MotionEvent.obtain(0, 0, 1, 310, 200, 0));
		idle(30);
		assertEquals("2", pageNo(mViewer));
		mViewer.findViewById(R.id.PersonalButton).performClick();
		// Item 0 of the personal menu opens the bookmark list, which starts out empty.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent toBookmarks = shadowOf(mViewer).getNextStartedActivity();
		BookmarkListActivity bookmarks = Robolectric.buildActivity(BookmarkListActivity.class, toBookmarks)
				.setup().get();
		ListView rows = (ListView) bookmarks.findViewById(R.id.ListView);
		assertEquals(0, rows.getAdapter().getCount());
		// the page is stored once
		bookmarks.findViewById(R.id.TransitionToAddBookmarkButton).performClick();
		// The second add on the same page must not add a second row.
		bookmarks.findViewById(R.id.TransitionToAddBookmarkButton).performClick();
		rows = (ListView) bookmarks.findViewById(R.id.ListView);
		assertEquals(1, rows.getAdapter().getCount());
		shadowOf(rows).populateItems();
		// The row text shows the current page over the book's four pages.
		assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.bookmark_page_num_txt)).getText()
				.toString().contains("2 / 4"));
		rows.getChildAt(0).findViewById(R.id.bookmark_delete_button).performClick();
		rows = (ListView) bookmarks.findViewById(R.id.ListView);
		assertEquals(0, rows.getAdapter().getCount());
		// The bookmark for page 2 is added again after the delete, so there is a row to jump from.
		bookmarks.findViewById(R.id.TransitionToAddBookmarkButton).performClick();
		rows = (ListView) bookmarks.findViewById(R.id.ListView);

		// The viewer moves back to page 1 first, so returning to page 2 shows the jump took
		// effect.
		mViewer.onSingleTapConfirmed(android.view.MotionEvent.obtain(0, 0, 1, 5, 200, 0));
		idle(30);
		assertEquals("1", pageNo(mViewer));
		shadowOf(rows).populateItems();
		rows.getChildAt(0).performClick();
		returnTo(toBookmarks, bookmarks);
		assertEquals("2", pageNo(mViewer));
	}

	@Test
	public void thumbnailsContentsAndTextBringTheViewerToTheirPage() throws Exception {
		mViewer.findViewById(R.id.BookInfoButton).performClick();
		Intent toThumbnails = shadowOf(mViewer).getNextStartedActivity();
		ThumbnailListActivity thumbnails = Robolectric.buildActivity(ThumbnailListActivity.class, toThumbnails)
				.setup().get();
		idle(30);
		GridView grid = (GridView) thumbnails.findViewById(R.id.PhoneImageGrid);
		// The grid has one cell per page. Position 2 is the third cell and brings the viewer to
		// page 3.
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(null, 2, 2);
		returnTo(toThumbnails, thumbnails);
		assertEquals("3", pageNo(mViewer));

		// thumbnails -> contents (1001) -> a row
		mViewer.findViewById(R.id.BookInfoButton).performClick();
		toThumbnails = shadowOf(mViewer).getNextStartedActivity();
		thumbnails = Robolectric.buildActivity(ThumbnailListActivity.class, toThumbnails).setup().get();
		// The index button finishes the thumbnail screen. Given that result, the viewer starts
		// IndexListActivity, whose first row leads to page 1.
		thumbnails.findViewById(R.id.IndexButton).performClick();
		returnTo(toThumbnails, thumbnails);
		Intent toIndex = shadowOf(mViewer).getNextStartedActivity();
		IndexListActivity index = Robolectric.buildActivity(IndexListActivity.class, toIndex).setup().get();
		ListView rows = (ListView) index.findViewById(R.id.ListView);
		assertEquals(2, rows.getAdapter().getCount());
		rows.performItemClick(null, 0, 0);
		returnTo(toIndex, index);
		assertEquals("1", pageNo(mViewer));

		// thumbnails -> page text (1003): next shows page 2's text, back returns on page 2
		mViewer.findViewById(R.id.BookInfoButton).performClick();
		toThumbnails = shadowOf(mViewer).getNextStartedActivity();
		thumbnails = Robolectric.buildActivity(ThumbnailListActivity.class, toThumbnails).setup().get();
		// The text button must be visible for this book before it is pressed.
		assertEquals(View.VISIBLE, thumbnails.findViewById(R.id.TextViewerButton).getVisibility());
		thumbnails.findViewById(R.id.TextViewerButton).performClick();
		returnTo(toThumbnails, thumbnails);
		Intent toText = shadowOf(mViewer).getNextStartedActivity();
		TextViewerActivity text = Robolectric.buildActivity(TextViewerActivity.class, toText).setup().get();
		TextView body = (TextView) text.findViewById(R.id.TextView01);
		// The page text loads in the background, so the test waits for page 1's sentence before
		// changing the size and turning the page.
		waitUntil(() -> body.getText().toString().contains("Page 1 of the sample book"));
		assertTrue(body.getText().toString().contains("Page 1 of the sample book"));
		float size = body.getTextSize();
		text.findViewById(R.id.PlusButton).performClick();
		idle(10);
		assertTrue(body.getTextSize() > size);
		text.findViewById(R.id.next).performClick();
		waitUntil(() -> body.getText().toString().contains("Page 2 of the sample book"));
		assertTrue(body.getText().toString().contains("Page 2 of the sample book"));
		// Back is sent through onKeyDown so the text viewer finishes with the page it last showed,
		// page 2, in its result.
		text.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		returnTo(toText, text);
		assertEquals("2", pageNo(mViewer));
	}
}
