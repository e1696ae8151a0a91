/*
 * Drives book registration against the content server that ServerTestBase starts. A book link with
 * the right password registers the book, fills its cache and opens the slide viewer. The ID and
 * password screen alerts on a wrong password and stores the right one. The registration page keeps
 * its own links, and api.Viewer will not start until its book id, URL and save path are set.
 */
package com.raldebex.ebookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.raldebex.ebookviewer.activity.BookRegisterActivity;
import com.raldebex.ebookviewer.activity.BookRegisterTopActivity;
import com.raldebex.ebookviewer.activity.DirectLinkReceiverActivity;
import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;
import com.raldebex.ebookviewer.activity.viewer.SlideViewerActivity;
import com.raldebex.ebookviewer.api.Viewer;
import com.raldebex.ebookviewer.api.exception.Viewer_NotSetBookId_Exception;
import com.raldebex.ebookviewer.api.exception.Viewer_NotSetBookUrl_Exception;
import com.raldebex.ebookviewer.api.exception.Viewer_NotSetSavePath_Exception;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.model.HistoryBookModel;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.util.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A book link, the registration page and the ID/password screen register the book; api.Viewer. */
@RunWith(AppTestRunner.class)
public class RegistrationTest extends ServerTestBase {
	@Test
	public void bookLinkRegistersTheBookAndOpensTheViewer() throws Exception {
		DirectLinkReceiverActivity receiver = openLink("bid=" + BOOK_ID + "&pwd=" + PASSWORD);

		// The link alone is enough: by the time openLink returns, the history row already exists,
		// holds the title served for the book and is placed on the shelf.
		HistoryBook book = HistoryBookModel.getInstance(receiver).getHistoryBookByBookId(BOOK_ID);
		assertNotNull(book);
		assertEquals("Sample Book", book.getTitle());
		assertTrue(book.isInBookShelf());
		String dir = StorageUtil.getStorageInstance(receiver, BOOK_ID).getCacheDir();
		// Each of these files must be in the book's cache directory once registration finishes;
		// the file name is the assertion message, so a failure names the missing file.
		for (String file : new String[] { "ibook.xml", "link.xml", "pagelink.xml", "icontent.xml",
				"pages.xml", "cover.png" }) {
			assertTrue(file, FileCache.isExists(dir + "/" + file));
		}

		// read now? yes; then the reading mode: streaming
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog mode = (AlertDialog) ShadowDialog.getLatestDialog();
		mode.findViewById(R.id.streeming).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// getBooleanExtra defaults to true below, so that check passes only if the intent carries
		// is_download_mode as false after the streaming choice.
		Intent viewer = shadowOf(receiver).getNextStartedActivity();
		assertEquals(SlideViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(BOOK_ID, viewer.getStringExtra("book_id"));
		assertEquals("http://contents.example/books/sample1/", viewer.getStringExtra("book_url"));
		assertFalse(viewer.getBooleanExtra("is_download_mode", true));
		assertTrue(HistoryBookModel.getInstance(receiver).getHistoryBookByBookId(BOOK_ID).isReaded());
	}

	@Test
	public void idAndPasswordScreenRegistersOrAlerts() throws Exception {
		BookRegisterActivity wrong = Robolectric.buildActivity(BookRegisterActivity.class).setup().get();
		((EditText) wrong.findViewById(R.id.ContentId)).setText(BOOK_ID);
		((EditText) wrong.findViewById(R.id.Password)).setText("guess");
		wrong.findViewById(R.id.regist_button).performClick();
		// waitFor stops at the first dialog or when the screen finishes; a wrong password shows
		// the alert and leaves no history row.
		waitFor(wrong);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(alert);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.book_alert_dialog_message),
				shadowOf(alert).getMessage().toString());
		assertNull(HistoryBookModel.getInstance(wrong).getHistoryBookByBookId(BOOK_ID));
		// Without this reset the next waitFor would return at once, because the alert from the
		// failed attempt would still be the latest dialog.
		ShadowDialog.reset();

		BookRegisterActivity right = Robolectric.buildActivity(BookRegisterActivity.class).setup().get();
		((EditText) right.findViewById(R.id.ContentId)).setText(BOOK_ID);
		((EditText) right.findViewById(R.id.Password)).setText(PASSWORD);
		right.findViewById(R.id.regist_button).performClick();
		waitFor(right);
		// With the right password the screen finishes with result code 1009, and the row keeps the
		// password that was entered.
		assertEquals(1009, shadowOf(right).getResultCode());
		assertEquals(PASSWORD,
				HistoryBookModel.getInstance(right).getHistoryBookByBookId(BOOK_ID).getPassword());
	}

	@Test
	public void registrationPageFollowsItsOwnLinks() {
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		// The shelf's first start queues the tutorial; clearing it makes the next started activity
		// the one the latestbook click launches.
		shadowOf(shelf).clearNextStartedActivities();
		shelf.findViewById(R.id.latestbook).performClick();
		BookRegisterTopActivity top = Robolectric
				.buildActivity(BookRegisterTopActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
		WebView page = (WebView) top.findViewById(R.id.webview);
		assertEquals(top.getString(R.string.idpass_regist_url), shadowOf(page).getLastLoadedUrl());
		// A false result means the page's WebViewClient lets the WebView load the book page
		// itself.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"http://contents.example/books/sample1/page.html"));
	}

	@Test
	public void viewerChecksItsSettingsInOrder() throws Exception {
		// The activity is only created, not set up, and serves as the context that Viewer starts
		// from.
		BookRegisterActivity activity = Robolectric.buildActivity(BookRegisterActivity.class).get();
		Viewer viewer = new Viewer(activity);
		// start checks its settings one at a time, so each call fails on the first one still
		// missing: book id, then book URL, then save path.
		try {
			viewer.start();
			throw new AssertionError("no book id");
		} catch (Viewer_NotSetBookId_Exception expected) {
		}
		viewer.setBookId(BOOK_ID);
		try {
			viewer.start();
			throw new AssertionError("no book url");
		} catch (Viewer_NotSetBookUrl_Exception expected) {
		}
		viewer.setBookUrl("http://contents.example/books/sample1/");
		try {
			viewer.start();
			throw new AssertionError("no save path");
		} catch (Viewer_NotSetSavePath_Exception expected) {
		}
		viewer.setBookPath("/tmp/sample1");
		viewer.setPageNo(3);
		viewer.start();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(RuntimeEnvironment.getApplication().getPackageName()
				+ ".activity.viewer.RichViewerActivity", started.getComponent().getClassName());
		// The page number was set as 3 and is sent as page_no 2, one less; the -1 default would
		// expose a missing extra.
		assertEquals(2, started.getIntExtra("page_no", -1));
		// The false default means only an extra that is present and true passes.
		assertTrue(started.getBooleanExtra("is_download_mode", false));
	}

	@Test
	public void aDrmBookStaysDrmInItsHistoryRow() {
		com.raldebex.ebookviewer.entity.Book drm = new com.raldebex.ebookviewer.entity.Book();
		drm.setIsDrm(true);
		HistoryBook row = new HistoryBook();
		// The row starts fresh, so its DRM flag can only come from the book passed in.
		HistoryBookModel.getInstance(RuntimeEnvironment.getApplication()).setHistoryBookData(row, drm, false, true);
		assertTrue(row.isDrm());
	}
}
