/*
 * Robolectric tests of TextSearchActivity started from the viewer's search button. An empty search
 * shows a prompt. Searching "Plain" finds hits on pages 1, 2 and 4, and tapping the page-2 hit
 * returns 1008, which brings the viewer to that page with one highlight box. A word found nowhere
 * shows the not-found message.
 */
package com.raldebex.ebookviewer.activity.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.ebookviewer.AppTestRunner;
import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.TextSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** A word is searched across the book's pages and a hit brings the viewer to its page. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest extends ViewerTestBase {
	@Test
	public void wordIsFoundAcrossPagesAndAHitIsBoxedOnItsPage() throws Exception {
		SlideViewerActivity viewer = openSlideViewer(R.id.streeming);
		viewer.findViewById(R.id.SearchButton).performClick();
		Intent toSearch = shadowOf(viewer).getNextStartedActivity();
		TextSearchActivity search = Robolectric.buildActivity(TextSearchActivity.class, toSearch).setup().get();
		TextView info = (TextView) search.findViewById(R.id.text_search_info);

		// Searching with no word typed only sets the info text.
		search.findViewById(R.id.search).performClick();
		assertEquals(search.getString(R.string.search_not_word_message), info.getText().toString());

		((EditText) search.findViewById(R.id.SearchWord)).setText("Plain");
		search.findViewById(R.id.search).performClick();
		ListView rows = (ListView) search.findViewById(R.id.ListView);
		// done when the status row shows the count
		waitUntil(() -> TextSearchActivity.matchTexts.size() == 4
				&& TextSearchActivity.matchTexts.get(0).getText().equals(String.format(search.getString(R.string.search_result), 3)));
		// matchTexts is a static list filled by the search. Entry 0 is the status row, whose text
		// holds the hit count, and the three entries after it are hits.
		assertEquals(4, TextSearchActivity.matchTexts.size());
		int[] pages = new int[3];
		for (int i = 1; i < 4; i++) {
			pages[i - 1] = TextSearchActivity.matchTexts.get(i).getPageNum();
		}
		// The pages are sorted so the check does not depend on the order in which hits were added.
		java.util.Arrays.sort(pages);
		assertEquals("[1, 2, 4]", java.util.Arrays.toString(pages));

		// Starts at 1 to skip the status row. If no hit were on page 2, get would throw once the
		// index passes the end.
		int hit = 1;
		while (TextSearchActivity.matchTexts.get(hit).getPageNum() != 2) {
			hit++;
		}
		// Rows are laid out so the hit can be clicked by its matchTexts index, which the test
		// takes to be its list position.
		shadowOf(rows).populateItems();
		rows.getChildAt(hit).performClick();
		assertEquals(1008, shadowOf(search).getResultCode());
		// Passing the 1008 result to the viewer moves it to page 2. There the TextHightLights
		// container holds a single visible box.
		shadowOf(viewer).receiveResult(toSearch, 1008, shadowOf(search).getResultIntent());
		idle(30);
		assertEquals("2", pageNo(viewer));
		ViewGroup boxes = (ViewGroup) viewer.findViewById(R.id.TextHightLights);
		assertEquals(1, boxes.getChildCount());
		assertEquals(View.VISIBLE, boxes.getChildAt(0).getVisibility());
	}

	@Test
	public void aWordThatIsNowhereShowsNotFound() throws Exception {
		SlideViewerActivity viewer = openSlideViewer(R.id.streeming);
		viewer.findViewById(R.id.SearchButton).performClick();
		TextSearchActivity search = Robolectric.buildActivity(TextSearchActivity.class,
				shadowOf(viewer).getNextStartedActivity()).setup().get();
		((EditText) search.findViewById(R.id.SearchWord)).setText("zebra");
		search.findViewById(R.id.search).performClick();
		TextView info = (TextView) search.findViewById(R.id.text_search_info);
		// The search finishes in the background, so the test waits for the info text to appear
		// before reading it.
		waitUntil(() -> info.getVisibility() == View.VISIBLE);
		assertEquals(search.getString(R.string.search_not_found_message), info.getText().toString());
	}
}
