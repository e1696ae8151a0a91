/*
 * Walks the first-start path. With no "message" preference the shelf starts the tutorial, and the
 * tutorial's done button sets that preference and returns to the shelf. A shelf started afterwards
 * starts nothing further and shows its first shelf name.
 */
package com.raldebex.ebookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.raldebex.ebookviewer.activity.TutorialActivity;
import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The launcher shows the tutorial on the first start, then the shelf. */
@RunWith(AppTestRunner.class)
public class StartTest extends AppTestBase {
	@Test
	public void firstStartShowsTutorialThenShelf() {
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		Intent next = shadowOf(shelf).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
		TextView title = (TextView) tutorial.findViewById(R.id.title);
		// The title ends with the page counter, here １／４ in full-width digits; the done button
		// stays hidden until the last page.
		assertTrue(title.getText().toString().endsWith("１／４"));
		View done = tutorial.findViewById(R.id.doneButton);
		assertEquals(View.INVISIBLE, done.getVisibility());
		// Three clicks on the right arrow move from the first page to the fourth, where the
		// counter reads ４／４ and done becomes visible.
		for (int i = 0; i < 3; i++) {
			tutorial.findViewById(R.id.right_arrow_button).performClick();
		}
		assertTrue(title.getText().toString().endsWith("４／４"));
		assertEquals(View.VISIBLE, done.getVisibility());
		done.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("message", false));
		Intent toShelf = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(BookShelfActivity.class.getName(), toShelf.getComponent().getClassName());
		assertTrue(tutorial.isFinishing());

		BookShelfActivity later = Robolectric.buildActivity(BookShelfActivity.class, toShelf).setup().get();
		// A null here proves the tutorial is not started again once the preference is set.
		assertNull(shadowOf(later).getNextStartedActivity());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bookshelfname1),
				((TextView) later.findViewById(R.id.textView1)).getText().toString());
	}
}
