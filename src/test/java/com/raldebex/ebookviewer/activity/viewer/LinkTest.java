/*
 * Robolectric tests of page link areas and user links in a SlideViewerActivity opened in streaming
 * mode. Setup waits until registration has cached chime.wav, the sound a link plays. tapLink
 * touches one link area, builds the link screen from the viewer's started intent, and passes its
 * result back when the screen finished during setup. The tests cover a web link, a page jump and a
 * sound link, and a user link added through RegistryLinkActivity, listed and deleted. A further
 * test stores a user link directly and checks that the link button is visible on that page.
 */
package com.raldebex.ebookviewer.activity.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.ebookviewer.AppTestRunner;
import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.BrowserActivity;
import com.raldebex.ebookviewer.activity.LinkListActivity;
import com.raldebex.ebookviewer.activity.RegistryLinkActivity;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** Page link areas of each kind, and a user link added, listed and deleted. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkTest extends ViewerTestBase {
	private SlideViewerActivity mViewer;

	@Before
	public void openViewer() throws Exception {
		// read while loading: registration alone fetches the sound files that links play
		mViewer = openSlideViewer(R.id.streeming);
		// Polls until FileCache reports the sound file under the book's system cache path.
		String chime = StorageUtil.getStorageInstance(mViewer, BOOK_ID).getCacheSystemPath("chime.wav");
		waitUntil(() -> FileCache.isExists(chime));
	}

	/** Taps the page's link area at the index and runs the link screen it starts. */
	private LinkListActivity tapLink(int index) {
		// Touches the area at (2, 2) in its own coordinates, so the touch lands inside it whatever
		// its size. The index is the child's position in the PageLinks container.
		View area = ((ViewGroup) mViewer.findViewById(R.id.PageLinks)).getChildAt(index);
		long t = SystemClock.uptimeMillis();
		area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
		Intent toLink = shadowOf(mViewer).getNextStartedActivity();
		assertTrue(toLink.getBooleanExtra("isPageLink", false));
		LinkListActivity link = Robolectric.buildActivity(LinkListActivity.class, toLink).setup().get();
		// A link screen that acts at once finishes during setup. Its result is passed to the
		// viewer the way the system would, which is how jump links move the viewer.
		if (link.isFinishing()) {
			shadowOf(mViewer).receiveResult(toLink, shadowOf(link).getResultCode(), shadowOf(link).getResultIntent());
		}
		return link;
	}

	@Test
	public void pageLinksJumpBrowseAndPlay() throws Exception {
		// Page 1 has two link areas. Area 1 leads to the browser with the book's page.html, and
		// area 0 jumps to page 3.
		assertEquals(2, ((ViewGroup) mViewer.findViewById(R.id.PageLinks)).getChildCount());
		LinkListActivity web = tapLink(1);
		Intent browser = shadowOf(web).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
		assertEquals("http://contents.example/books/sample1/page.html",
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		tapLink(0);
		idle(30);
		assertEquals("3", pageNo(mViewer));

		// A tap at x 5 turns one page back, from 3 to 2, where area 0 plays a sound.
		mViewer.onSingleTapConfirmed(MotionEvent.obtain(0, 0, 1, 5, 200, 0));
		idle(30);
		assertEquals("2", pageNo(mViewer));
		tapLink(0);
		// Runs the main looper so the playback started through the static player mMP is under way
		// before isPlaying is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(LinkListActivity.mMP.isPlaying());
	}

	@Test
	public void userLinkIsAddedListedAndDeleted() throws Exception {
		mViewer.findViewById(R.id.LinkButton).performClick();
		Intent toList = shadowOf(mViewer).getNextStartedActivity();
		LinkListActivity list = Robolectric.buildActivity(LinkListActivity.class, toList).setup().get();
		ListView rows = list.getListView();
		// The list first holds the book's own two links. A user link is added after them.
		int bookLinks = rows.getAdapter().getCount();
		assertEquals(2, bookLinks);

		// MENU_LINK starts RegistryLinkActivity. There the outside-link option is chosen before
		// the URL and comment are filled in.
		list.onOptionsItemSelected(new RoboMenuItem(AppConstants.MENU_LINK));
		Intent toRegist = shadowOf(list).getNextStartedActivity();
		assertEquals(RegistryLinkActivity.class.getName(), toRegist.getComponent().getClassName());
		RegistryLinkActivity regist = Robolectric.buildActivity(RegistryLinkActivity.class, toRegist).setup().get();
		regist.findViewById(R.id.btn_outlink).performClick();
		((EditText) regist.findViewById(R.id.registlink_url)).setText("http://contents.example/books/regist.html");
		((EditText) regist.findViewById(R.id.registlink_comment)).setText("my note");
		regist.findViewById(R.id.btn_addlink).performClick();
		// The registry screen's result is passed to the list so it reloads with the new link.
		shadowOf(list).receiveResult(toRegist, shadowOf(regist).getResultCode(), shadowOf(regist).getResultIntent());

		rows = list.getListView();
		assertEquals(bookLinks + 1, rows.getAdapter().getCount());
		// populateItems lays out the rows so getChildAt works. The user's link is the row just
		// after the book's links, at index bookLinks.
		shadowOf(rows).populateItems();
		View mine = rows.getChildAt(bookLinks);
		assertEquals("my note", ((TextView) mine.findViewById(R.id.link_comment)).getText().toString());
		mine.findViewById(R.id.delete_button).performClick();
		assertEquals(bookLinks, list.getListView().getAdapter().getCount());
	}

	@Test
	public void aPageWithOnlyTheUsersLinkShowsTheLinkButton() throws Exception {
		// A kind 1 link on page 3 for the sample book, stored through LinkModel before the pages
		// are turned.
		com.raldebex.ebookviewer.entity.Link mine = new com.raldebex.ebookviewer.entity.Link();
		mine.setBookId(BOOK_ID);
		mine.setPage(3);
		mine.setKind(1);
		mine.setUrl("http://contents.example/books/regist.html");
		mine.setComment("my note");
		com.raldebex.ebookviewer.model.LinkModel.getInstance(mViewer).insertLink(mine);
		// Two forward taps at x 310 go from page 1 to page 3.
		for (int i = 0; i < 2; i++) {
			mViewer.onSingleTapConfirmed(MotionEvent.obtain(0, 0, 1, 310, 200, 0));
			idle(20);
		}
		assertEquals("3", pageNo(mViewer));
		assertEquals(View.VISIBLE, mViewer.findViewById(R.id.LinkButton).getVisibility());
	}
}
