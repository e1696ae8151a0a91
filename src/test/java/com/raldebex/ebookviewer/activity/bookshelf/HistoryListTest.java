/*
 * Robolectric tests of the history list screen, seeded through the shared HistoryBookModel
 * singleton that the activities read from. The first test gives two history books dates a month
 * apart and reaches the list through the shelf's display dialog. It then checks sorting, putting a
 * removed book back on the shelf, and removing a book by long press. The second test goes offline,
 * taps a read book, cancels the offline notice and checks that the list is shown again. BOOK_ID,
 * waitFor and confirmDeleteWhileDragging come from ShelfTestBase.
 */
package com.raldebex.ebookviewer.activity.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.raldebex.ebookviewer.AppTestRunner;
import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.HistoryBookListActivity;
import com.raldebex.ebookviewer.entity.BookBean;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.model.HistoryBookModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The history list, reached from the shelf's display dialog. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryListTest extends ShelfTestBase {
	/**
	 * Reads the id of the adapter's first row. The cast relies on the adapter holding BookBean
	 * items, and an empty adapter makes getItem fail instead of returning null.
	 */
	private static String firstId(ListView rows) {
		return ((BookBean) rows.getAdapter().getItem(0)).getId();
	}

	@Test
	public void sortsPutsBackAndRemoves() throws Exception {
		// The model is a per-application singleton, so the changes saved here are the ones the
		// shelf and history screens load during setup.
		HistoryBookModel model = HistoryBookModel.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		HistoryBook older = model.getHistoryBookByBookId(BOOK_ID);
		older.setIsInHistoryList(true);
		// The two dates are a month apart, so "second" (February) is newer, and the default order
		// puts it first, as checked below.
		older.setHistory_date("2026/01/01 10:00:00");
		model.updateHistoryBook(older);
		HistoryBook newer = model.getHistoryBookByBookId("second");
		newer.setIsInHistoryList(true);
		// Taking "second" off the shelf is what makes a tap on its row offer to put it back.
		newer.setIsInBookShelf(false);
		newer.setHistory_date("2026/02/01 10:00:00");
		model.updateHistoryBook(newer);

		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		shelf.findViewById(R.id.displayconfig_button).performClick();
		// Item 2 of the display dialog asks for the history screen. Robolectric only records the
		// started intent, so the test builds the activity from it.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Intent toHistory = shadowOf(shelf).getNextStartedActivity();
		// Clearing the recorded dialogs makes the later getLatestDialog calls see only dialogs
		// raised by the history screen.
		ShadowDialog.reset();
		HistoryBookListActivity history = Robolectric
				.buildActivity(HistoryBookListActivity.class, toHistory).setup().get();
		ListView rows = (ListView) history.findViewById(android.R.id.list);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("second", firstId(rows));
		// Sorting up puts the older book (BOOK_ID, January) first. Sorting down restores the
		// newest-first order.
		history.findViewById(R.id.sortbutton_up).performClick();
		// The list is looked up again after each sort, so the assertion reads the list the screen
		// shows now.
		rows = (ListView) history.findViewById(android.R.id.list);
		assertEquals(BOOK_ID, firstId(rows));
		history.findViewById(R.id.sortbutton_down).performClick();
		rows = (ListView) history.findViewById(android.R.id.list);
		assertEquals("second", firstId(rows));

		// the removed book is offered back to the shelf
		rows.performItemClick(null, 0, 0);
		AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(history.getString(R.string.book_deleted_dialog_message),
				shadowOf(back).getMessage().toString());
		back.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the positive button on the main looper before the model is read
		// back.
		shadowOf(Looper.getMainLooper()).idle();
		HistoryBook putBack = model.getHistoryBookByBookId("second");
		assertTrue(putBack.isInBookShelf());
		assertEquals(0, putBack.getBookGroupId());

		// a long press removes a book from the history
		ShadowDialog.reset();
		// Calls the listener directly with position 1. After the down sort that row is BOOK_ID,
		// the older book.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 0);
		confirmDeleteWhileDragging(rows, (AlertDialog) ShadowDialog.getLatestDialog());
		assertFalse(model.getHistoryBookByBookId(BOOK_ID).isInHistoryList());
		// Only "second" remains, and it is still in the history list after being put back on the
		// shelf.
		assertEquals(1, rows.getCount());
	}

	@Test
	public void cancellingTheOfflineCopyShowsTheListAgain() throws Exception {
		HistoryBookModel model = HistoryBookModel.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		HistoryBook book = model.getHistoryBookByBookId(BOOK_ID);
		book.setIsInHistoryList(true);
		book.setReaded(true);
		model.updateHistoryBook(book);
		HistoryBookListActivity history = Robolectric.buildActivity(HistoryBookListActivity.class).setup().get();
		// A null active network makes the app's connectivity check report offline before the row
		// is tapped.
		shadowOf((ConnectivityManager) history.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		((ListView) history.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		// Lets the work started by the tap run until the offline dialog has been raised.
		waitFor(history);
		AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(history.getString(R.string.view_at_offline), shadowOf(offline).getMessage().toString());
		// Cancelling the dialog, rather than pressing a button, must still bring the list layout
		// back to visible.
		offline.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, history.findViewById(R.id.history_book_list_layout_main).getVisibility());
	}
}
