/*
 * Viewer tests reach a viewer the way a user does from a book link: openBook passes the sample
 * book's ID and password to the link receiver, accepts its first dialog, clicks the chosen mode in
 * the next, and returns the Intent the receiver then started, which openSlideViewer launches.
 */
package com.raldebex.ebookviewer.activity.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.ServerTestBase;
import com.raldebex.ebookviewer.activity.DirectLinkReceiverActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Opens the sample book in a viewer from a book link, as the viewer tests start. */
public abstract class ViewerTestBase extends ServerTestBase {
	@Before
	public void playableMedia() {
		// the stand-in player plays any file for ten minutes
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	/** Registers the sample book by its link and opens it in the chosen mode. */
	public static Intent openBook(int mode) throws Exception {
		DirectLinkReceiverActivity receiver = openLink("bid=" + BOOK_ID + "&pwd=" + PASSWORD);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		// The click's work is queued on the main looper, so idling here lets the mode dialog
		// appear before getLatestDialog is read again.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(mode).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Null if the receiver started no activity after the mode click.
		return shadowOf(receiver).getNextStartedActivity();
	}

	/**
	 * Each round runs the queued main-looper work, then sleeps 20 ms so work from other threads
	 * can post; idle(30) waits at least 600 ms.
	 */
	public static void idle(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	public static String pageNo(Activity viewer) {
		return ((TextView) viewer.findViewById(R.id.CurrentPageNo)).getText().toString();
	}

	/** Opens the sample book in the slide viewer in the given mode (R.id.streeming or download). */
	public static SlideViewerActivity openSlideViewer(int mode) throws Exception {
		SlideViewerActivity viewer = Robolectric.buildActivity(SlideViewerActivity.class, openBook(mode))
				.setup().get();
		idle(30);
		return viewer;
	}
}
