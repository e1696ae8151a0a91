package com.raldebex.ebookviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;

/**
 * The models are process-wide singletons; each test gets a fresh app and database, so the
 * singletons of the last test are closed and dropped.
 */
public abstract class AppTestBase {
	/**
	 * Confirms a delete while a finger on the list drags it: the drag comes after the delete has
	 * run and before the list's next layout, and the looper is idled after it.
	 */
	public static void confirmDeleteWhileDragging(ListView rows, AlertDialog confirm) {
		long t = SystemClock.uptimeMillis();
		rows.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		int before = rows.getAdapter().getCount();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		while (rows.getAdapter().getCount() == before) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		rows.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 20, 80, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void dropModels() throws Exception {
		for (String name : new String[] { "HistoryBookModel", "BookGroupModel", "BookmarkModel",
				"LinkModel", "PageModel" }) {
			Class<?> model = Class.forName("com.raldebex.ebookviewer.model." + name);
			for (Field field : model.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == model) {
					field.setAccessible(true);
					Object instance = field.get(null);
					if (instance != null) {
						model.getMethod("close").invoke(instance);
					}
					field.set(null, null);
				}
			}
		}
	}
}
