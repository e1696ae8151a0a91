/*
 * Opens the settings screen from the shelf and checks that each control writes its preference at
 * once. The spread box flips is_spread and the rich-text box sets is_rich. The storage choice sets
 * is_sd_card only while external storage is mounted, and the help link opens the bundled manual
 * page.
 */
package com.raldebex.ebookviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.RadioGroup;

import com.raldebex.ebookviewer.AppTestBase;
import com.raldebex.ebookviewer.AppTestRunner;
import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings screen, reached from the shelf's footer, stores what its boxes say. */
@RunWith(AppTestRunner.class)
public class ConfigTest extends AppTestBase {
	@Test
	public void boxesStoreTheirPreferencesAndHelpOpensTheManual() {
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(shelf);
		prefs.edit().putBoolean("message", true).commit();
		// The shelf queued the tutorial when it was created, before the flag was written; clearing
		// it leaves the config click as the next started activity.
		shadowOf(shelf).clearNextStartedActivities();
		shelf.findViewById(R.id.config).performClick();
		Intent toConfig = shadowOf(shelf).getNextStartedActivity();
		assertEquals(ConfigActivity.class.getName(), toConfig.getComponent().getClassName());
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, toConfig).setup().get();

		boolean spread = prefs.getBoolean("is_spread", false);
		config.findViewById(R.id.chkSpread).performClick();
		// Reading with the old value as the default means this passes only if the click wrote the
		// key with the opposite value.
		assertEquals(!spread, prefs.getBoolean("is_spread", spread));
		config.findViewById(R.id.chkRichText).performClick();
		assertTrue(prefs.getBoolean("is_rich", false));
		// The SD card choice takes effect only while external storage reports mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((RadioGroup) config.findViewById(R.id.radiogroup)).check(R.id.radiobutton_sd_card);
		assertTrue(prefs.getBoolean("is_sd_card", false));
		config.findViewById(R.id.radiobutton_main_body_text).performClick();
		assertFalse(prefs.getBoolean("is_sd_card", true));
		// without a card the label falls back to the main body, and so does the setting
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		config.findViewById(R.id.radiobutton_sd_card_text).performClick();
		assertFalse(prefs.getBoolean("is_sd_card", true));

		config.findViewById(R.id.helplink).performClick();
		Intent manual = shadowOf(config).getNextStartedActivity();
		assertEquals(ManualActivity.class.getName(), manual.getComponent().getClassName());
		ManualActivity page = Robolectric.buildActivity(ManualActivity.class, manual).setup().get();
		assertEquals("file:///android_asset/manual.html",
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
