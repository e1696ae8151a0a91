package com.raldebex.ebookviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.raldebex.ebookviewer.activity.BookRegisterActivity;
import com.raldebex.ebookviewer.activity.DirectLinkReceiverActivity;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the content server stand-in on this machine (ports 80 and 443, the app's server name). */
public abstract class ServerTestBase extends AppTestBase {
	public static final String BOOK_ID = "sample1";
	public static final String PASSWORD = "reader";
	private Object mServer;

	/** The server is in the default package, so it is reached by name. */
	@Before
	public void startServer() throws Exception {
		mServer = Class.forName("ContentServer").getConstructor(int.class, Path.class, int.class, Path.class)
				.newInstance(80, Paths.get("stubs/books"), 443, Paths.get("stubs/contents.p12"));
		mServer.getClass().getMethod("start").invoke(mServer);
	}

	@After
	public void stopServer() throws Exception {
		mServer.getClass().getMethod("stop").invoke(mServer);
	}

	/** Idles the main looper until the activity finishes or shows a dialog, or 20 s pass. */
	public static void waitFor(Activity activity) throws InterruptedException {
		waitUntil(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != null);
	}

	/** Idles the main looper until the condition holds, or 20 s pass. */
	public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the book link as the browser does and runs the registration it starts. */
	public static DirectLinkReceiverActivity openLink(String query) throws InterruptedException {
		String scheme = RuntimeEnvironment.getApplication().getString(R.string.scheme);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + ":///" + query));
		DirectLinkReceiverActivity receiver = Robolectric
				.buildActivity(DirectLinkReceiverActivity.class, link).setup().get();
		Intent regist = shadowOf(receiver).getNextStartedActivity();
		BookRegisterActivity register = Robolectric.buildActivity(BookRegisterActivity.class, regist)
				.setup().get();
		waitFor(register);
		assertTrue(register.isFinishing());
		shadowOf(receiver).receiveResult(regist, shadowOf(register).getResultCode(),
				shadowOf(register).getResultIntent());
		return receiver;
	}
}
