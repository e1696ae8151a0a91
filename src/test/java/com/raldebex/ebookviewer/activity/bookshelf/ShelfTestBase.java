/*
 * Prepares the shelf tests by registering the sample book through its book link before each test,
 * then storing a second history record beside it so the shelf holds two covers. The static helpers
 * read the shelf grid. covers collects the cover layouts on show, and sampleCover picks the sample
 * book's cover by matching the sort number stored in HistoryBookModel. waitForCovers polls until
 * every cover's image is visible.
 */
package com.raldebex.ebookviewer.activity.bookshelf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.ServerTestBase;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.model.HistoryBookModel;

import java.util.ArrayList;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Registers the sample book and a second book on shelf 1, as the shelf tests start. */
public abstract class ShelfTestBase extends ServerTestBase {
	@Before
	public void registerBooks() throws Exception {
		// Written with commit rather than apply, so the value is stored before openLink runs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("message", true).commit();
		openLink("bid=" + BOOK_ID + "&pwd=" + PASSWORD);
		// Clears the dialogs that registration opened, so a later getLatestDialog call returns
		// only the test's own dialog.
		ShadowDialog.reset();
		// a second book on the same shelf, read from the same server folder
		HistoryBookModel model = HistoryBookModel.getInstance(RuntimeEnvironment.getApplication());
		HistoryBook second = model.getHistoryBookByBookId(BOOK_ID);
		second.setId("second");
		second.setTitle("Lighthouse Stories");
		second.setName("second");
		// Sort number 2 keeps this cover apart from the sample's cover, because sampleCover
		// matches covers by sort number.
		second.setSortNo(2);
		model.insertOrUpdateHistoryBook(second);
	}

	static ArrayList<DraggableRelativeLayout> covers(BookShelfActivity shelf) {
		ArrayList<DraggableRelativeLayout> covers = new ArrayList<DraggableRelativeLayout>();
		ViewGroup grid = (ViewGroup) shelf.findViewById(R.id.book_shelf_grid);
		// Hidden layouts and children of other types are skipped, so the list holds only the
		// covers on show, in grid order.
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i) instanceof DraggableRelativeLayout
					&& grid.getChildAt(i).getVisibility() == View.VISIBLE) {
				covers.add((DraggableRelativeLayout) grid.getChildAt(i));
			}
		}
		return covers;
	}

	/** The cover of the registered sample book: the one that holds its sort number. */
	static ImageView sampleCover(BookShelfActivity shelf) {
		int sortNo = HistoryBookModel.getInstance(shelf).getHistoryBookByBookId(BOOK_ID).getSortNo();
		for (DraggableRelativeLayout dRL : covers(shelf)) {
			if (dRL.getSortNo() == sortNo) {
				return cover(dRL);
			}
		}
		// Fails the test instead of returning null when no visible cover carries the sample book's
		// sort number.
		throw new AssertionError("not on the shelf");
	}

	static ImageView cover(DraggableRelativeLayout dRL) {
		return (ImageView) dRL.findViewById(BookShelfActivity.LAYOUT_ID_BOOK_IMAGE);
	}

	static void waitForCovers(BookShelfActivity shelf) throws InterruptedException {
		// With no covers the check passes at once; otherwise polling goes on while any cover's
		// image is not yet visible.
		waitUntil(() -> {
			for (DraggableRelativeLayout dRL : covers(shelf)) {
				if (cover(dRL).getVisibility() != View.VISIBLE) {
					return false;
				}
			}
			return true;
		});
	}

}
