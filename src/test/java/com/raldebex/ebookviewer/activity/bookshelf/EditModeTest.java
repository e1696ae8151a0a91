/*
 * Drags covers in shelf edit mode three ways. Dropping the sample onto the other cover changes its
 * sort number, and dropping it onto the second shelf icon moves it to group 1 and off this shelf.
 * Dropping the remaining book onto the trash deletes it once the deletion is confirmed.
 */
package com.raldebex.ebookviewer.activity.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.raldebex.ebookviewer.AppTestRunner;
import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.model.HistoryBookModel;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** In edit mode a dragged cover reorders the shelf, moves to another shelf or is deleted. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditModeTest extends ShelfTestBase {
	/**
	 * Set by the test before any helper runs; every helper reads views or the model through it.
	 */
	private BookShelfActivity mShelf;

	/** Long-presses the cover and drags it to the screen point, then lifts it there. */
	private void drag(ImageView cover, int x, int y) {
		cover.performLongClick();
		int[] at = new int[2];
		cover.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		// Touches start 10 pixels inside the cover's top-left corner.
		cover.dispatchTouchEvent(touch(t, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, at));
		cover.dispatchTouchEvent(touch(t, 300, MotionEvent.ACTION_MOVE, x, y, at));
		// the dragged image is laid out between two moves
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		cover.dispatchTouchEvent(touch(t, 400, MotionEvent.ACTION_MOVE, x, y, at));
		cover.dispatchTouchEvent(touch(t, 500, MotionEvent.ACTION_UP, x, y, at));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An event at the screen point, located relative to the view at the given screen position. */
	private static MotionEvent touch(long down, long after, int action, int x, int y, int[] view) {
		MotionEvent event = MotionEvent.obtain(down, down + after, action, x, y, 0);
		event.offsetLocation(-view[0], -view[1]);
		return event;
	}

	/** A point inside the given cover, in the screen coordinates the shelf's hit test takes. */
	private int[] pointOf(DraggableRelativeLayout target) {
		Rect r = new Rect();
		target.getHitRect(r);
		int subTool = mShelf.findViewById(R.id.sub_tool).getHeight();
		// getHitRect gives parent coordinates, so the point is pushed down by twice the sub tool
		// bar's height; with a 40-pixel bar, a centre at y 100 is sent as y 180.
		return new int[] { r.centerX(), r.centerY() + subTool * 2 };
	}

	private int[] pointOf(int iconId) {
		View icon = mShelf.findViewById(iconId);
		int[] at = new int[2];
		icon.getLocationInWindow(at);
		return new int[] { at[0] + icon.getWidth() / 2, at[1] + icon.getHeight() / 2 };
	}

	private int sortNo(String id) {
		return HistoryBookModel.getInstance(mShelf).getHistoryBookByBookId(id).getSortNo();
	}

	@Test
	public void reordersMovesAndDeletes() throws Exception {
		mShelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		waitForCovers(mShelf);
		int before = sortNo(BOOK_ID);
		// The target is the other of the first two covers: if the sample's sort number is 1 the
		// drop goes on index 1 and its number should become 2, otherwise on index 0 and it should
		// become 1.
		DraggableRelativeLayout other = covers(mShelf).get(before == 1 ? 1 : 0);
		int[] p = pointOf(other);
		drag(sampleCover(mShelf), p[0], p[1]);
		assertEquals(before == 1 ? 2 : 1, sortNo(BOOK_ID));
		// Leaving edit mode lets the next drag enter edit mode again through its long press.
		mShelf.findViewById(R.id.editmode_releasebutton).performClick();

		p = pointOf(R.id.hondana02);
		drag(sampleCover(mShelf), p[0], p[1]);
		HistoryBook moved = HistoryBookModel.getInstance(mShelf).getHistoryBookByBookId(BOOK_ID);
		assertEquals(1, moved.getBookGroupId());
		assertEquals(1, covers(mShelf).size());

		mShelf.findViewById(R.id.editmode_releasebutton).performClick();
		// After the move only the second book's cover is left on this shelf, so index 0 is that
		// cover.
		ImageView second = cover(covers(mShelf).get(0));
		p = pointOf(R.id.trash);
		drag(second, p[0], p[1]);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(HistoryBookModel.getInstance(mShelf).getHistoryBookByBookId("second"));
		assertEquals(0, covers(mShelf).size());
	}
}
