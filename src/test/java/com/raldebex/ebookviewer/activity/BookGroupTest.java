/*
 * Creates, renames, reorders and deletes book groups through their screens, and checks
 * BookGroupModel after each step. register and names read the model directly. list opens a fresh
 * group list with its rows laid out, because each later step touches child views by index.
 */
package com.raldebex.ebookviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.ebookviewer.AppTestBase;
import com.raldebex.ebookviewer.AppTestRunner;
import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;
import com.raldebex.ebookviewer.entity.BookGroup;
import com.raldebex.ebookviewer.model.BookGroupModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The book groups, reached from the shelf's display dialog. */
@RunWith(AppTestRunner.class)
public class BookGroupTest extends AppTestBase {
	/**
	 * Submits one name on a fresh register screen. A dialog appears whether the name is accepted
	 * or refused, so only the group count tells the two apart: it grows by one when the name is
	 * accepted and stays the same otherwise.
	 */
	private static void register(String name, boolean accepted) {
		// Clears earlier dialogs so the check below sees a dialog shown by this attempt.
		ShadowDialog.reset();
		BookGroupRegisterActivity regist = Robolectric.buildActivity(BookGroupRegisterActivity.class)
				.setup().get();
		((EditText) regist.findViewById(R.id.book_group_name_edit)).setText(name);
		int before = BookGroupModel.getInstance(regist).getBookGroups().size();
		regist.findViewById(R.id.book_group_add_button).performClick();
		assertNotNull(ShadowDialog.getLatestDialog());
		assertEquals(before + (accepted ? 1 : 0), BookGroupModel.getInstance(regist).getBookGroups().size());
	}

	/**
	 * Joins the group names in the model's order, each followed by a semicolon; for example, two
	 * groups give Travel;Cooking;.
	 */
	private static String names() {
		StringBuilder names = new StringBuilder();
		for (BookGroup group : BookGroupModel.getInstance(RuntimeEnvironment.getApplication()).getBookGroups()) {
			names.append(group.getBookGroupName()).append(';');
		}
		return names.toString();
	}

	private static BookGroupListActivity list() {
		BookGroupListActivity list = Robolectric.buildActivity(BookGroupListActivity.class).setup().get();
		// Idling lets the list lay out its rows, so getChildAt returns views.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	@Test
	public void addRejectRenameReorderAndDelete() {
		// Marks the tutorial as seen, so the shelf's next started activity is the group list and
		// not the tutorial.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("message", true).commit();
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		shelf.findViewById(R.id.displayconfig_button).performClick();
		// Item 3 of the shelf's display dialog opens the group list.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		Intent toGroups = shadowOf(shelf).getNextStartedActivity();
		assertEquals(BookGroupListActivity.class.getName(), toGroups.getComponent().getClassName());
		BookGroupListActivity groups = Robolectric.buildActivity(BookGroupListActivity.class, toGroups)
				.setup().get();
		assertEquals("( 0冊 )", ((TextView) groups.findViewById(R.id.my_book_group_books)).getText().toString());
		groups.findViewById(R.id.book_group_add).performClick();
		assertEquals(BookGroupRegisterActivity.class.getName(),
				shadowOf(groups).getNextStartedActivity().getComponent().getClassName());

		// An empty name, my本棚 and a second Travel are refused; Travel and Cooking are added, in
		// that order.
		register("", false);
		register("my本棚", false);
		register("Travel", true);
		register("Travel", false);
		register("Cooking", true);
		assertEquals("Travel;Cooking;", names());

		// rename the first group through its row
		BookGroupListActivity list = list();
		ListView rows = list.getListView();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent toUpdate = shadowOf(list).getNextStartedActivity();
		BookGroupUpdateActivity update = Robolectric.buildActivity(BookGroupUpdateActivity.class, toUpdate)
				.setup().get();
		((EditText) update.findViewById(R.id.book_group_name_update_edit)).setText("Trips");
		update.findViewById(R.id.book_group_update_button).performClick();
		assertEquals("Trips;Cooking;", names());

		// drag the second row's image above the first
		list = list();
		rows = list.getListView();
		View second = rows.getChildAt(1);
		long t = SystemClock.uptimeMillis();
		// The drag starts with a touch on the second row's image and ends with the list's own move
		// and up events over the first row, which swaps the two groups.
		second.findViewById(R.id.listitem_book_group_image).dispatchTouchEvent(
				MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		int y = rows.getChildAt(0).getTop() + 5;
		rows.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y, 0));
		rows.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, y, 0));
		assertEquals("Cooking;Trips;", names());

		// delete the first group in edit mode
		list = list();
		rows = list.getListView();
		// Edit mode brings up the rows' delete buttons; the looper is idled so the rows show them
		// before one is clicked.
		list.findViewById(R.id.book_group_list_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		rows.getChildAt(0).findViewById(R.id.book_group_delete_button).performClick();
		confirmDeleteWhileDragging(rows, (AlertDialog) ShadowDialog.getLatestDialog());
		// Cooking was first after the reorder, so deleting row 0 leaves only Trips.
		assertEquals("Trips;", names());
	}
}
