/*
 * Exercises the book list opened from the shelf's display dialog, with two books: the sample and
 * one titled second. One test opens the sample through its info dialog's cover and deletes the
 * other book by long press. The other holds cover downloads to show that a cover arriving after a
 * delete leaves the remaining row's image alone.
 */
package com.raldebex.ebookviewer.activity.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.ebookviewer.AppTestRunner;
import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.BookListActivity;
import com.raldebex.ebookviewer.activity.viewer.RichViewerActivity;
import com.raldebex.ebookviewer.activity.viewer.SlideViewerActivity;
import com.raldebex.ebookviewer.entity.BookBean;
import com.raldebex.ebookviewer.model.HistoryBookModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The book list, reached from the shelf's display dialog. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookListTest extends ShelfTestBase {
	/**
	 * Opens the list through item 1 of the shelf's display dialog. Dialogs are reset afterwards so
	 * later getLatestDialog calls see only the list's own, and the looper is idled so the rows
	 * exist.
	 */
	private BookListActivity openList() throws Exception {
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		shelf.findViewById(R.id.displayconfig_button).performClick();
		AlertDialog display = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(display).clickOnItem(1);
		Intent toList = shadowOf(shelf).getNextStartedActivity();
		assertEquals(BookListActivity.class.getName(), toList.getComponent().getClassName());
		ShadowDialog.reset();
		BookListActivity list = Robolectric.buildActivity(BookListActivity.class, toList).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/**
	 * Finds the row whose title text equals the given string and fails the test by name if none
	 * does; only rows currently attached as children are searched.
	 */
	private static int rowOf(ListView rows, String title) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.book_title);
			if (text.getText().toString().equals(title)) {
				return i;
			}
		}
		throw new AssertionError(title + " not listed");
	}

	@Test
	public void infoDialogCoverOpensTheBookAndLongPressDeletes() throws Exception {
		BookListActivity list = openList();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		assertEquals(2, rows.getAdapter().getCount());

		// the sample book is unread: its cover asks for the reading mode, as the shelf does
		rows.getChildAt(rowOf(rows, BOOK_ID)).findViewById(R.id.list_mImageView).performClick();
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		// Reset so that waitFor below stops at the reading-mode dialog rather than at this info
		// dialog.
		ShadowDialog.reset();
		long t = SystemClock.uptimeMillis();
		// A touch-down on the info dialog's cover is what opens the book; no click follows.
		info.findViewById(R.id.imageView1).dispatchTouchEvent(
				MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		waitFor(list);
		AlertDialog mode = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(mode.findViewById(R.id.streeming));
		mode.findViewById(R.id.streeming).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent viewer = shadowOf(list).getNextStartedActivity();
		assertEquals(SlideViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(BOOK_ID, viewer.getStringExtra("book_id"));
		// now read: the info cover opens it at once, with its id, page curl and spread as set
		PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("is_rich", true)
				.putBoolean("is_spread", true).commit();
		ShadowDialog.reset();
		rows.getChildAt(rowOf(rows, BOOK_ID)).findViewById(R.id.list_mImageView).performClick();
		info = (AlertDialog) ShadowDialog.getLatestDialog();
		info.findViewById(R.id.imageView1).dispatchTouchEvent(
				MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// No waitFor this time: a book that has been read starts the viewer straight from the
		// touch, and with is_rich set the rich viewer is the one started.
		viewer = shadowOf(list).getNextStartedActivity();
		assertEquals(RichViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertTrue(viewer.getBooleanExtra("is_spread", false));
		assertEquals(BOOK_ID, viewer.getStringExtra("book_id"));
		assertEquals(PASSWORD, HistoryBookModel.getInstance(list).getHistoryBookByBookId(BOOK_ID).getPassword());

		ShadowDialog.reset();
		int second = rowOf(rows, "second");
		// The listener is called directly, with the row's child index as its position; that
		// matches the adapter position while the list starts at its first row.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(second), second, 0);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirmDeleteWhileDragging(rows, confirm);
		assertNull(HistoryBookModel.getInstance(list).getHistoryBookByBookId("second"));
		// The adapter drops the deleted book even though the drag touched the list between the
		// delete and its next layout.
		assertEquals(1, rows.getAdapter().getCount());
	}

	@Test
	public void aCoverThatArrivesAfterADeleteStaysWithItsBook() throws Exception {
		// the second book's cover is not cached: its download is held until the book is deleted
		PausedExecutorService downloads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(downloads);
		BookListActivity list = openList();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		int second = rowOf(rows, "second");
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(second), second, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows.getAdapter().getCount());
		// The remaining row's image is kept so it can be compared by identity once the held
		// download runs.
		Bitmap cover = ((BookBean) rows.getAdapter().getItem(0)).getBitmap();
		downloads.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// assertSame fails if the late cover for the deleted book replaced the bitmap of the book
		// now at that position.
		assertSame(cover, ((BookBean) rows.getAdapter().getItem(0)).getBitmap());
	}
}
