/*
 * Shows the bundled help.html in a WebView with JavaScript on, with the layout and view ids looked
 * up by name through AppInfo. On resume it releases a media player that LinkListActivity left
 * paused, and it records in a static flag whether the back key was the last key pressed.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldebex.ebookviewer.global.AppInfo;

public class HelpActivity extends Activity {
	/**
	 * Static, so the value is shared by every instance; set by onKeyDown and cleared on each
	 * resume.
	 */
	static Boolean mIsBackKeyPushed = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// AppInfo needs the resources and package name before the name lookups below can resolve
		// ids.
		AppInfo.setResources(getResources());
		AppInfo.setPackageName(getPackageName());

		setContentView(AppInfo.getLayoutIdentifier("help"));
		WebView webview = (WebView) findViewById(AppInfo
				.getIdIdentifier("webview"));
		webview.setWebViewClient(new WebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.resumeTimers();

		webview.loadUrl("file:///android_asset/help.html");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reset Back key pushed flag
		mIsBackKeyPushed = false;

		// Release the media player left paused by the link list.
		if (LinkListActivity.mPaused == true) {
			// The player is released and the reference cleared together, and the flag is reset, so
			// the same player is never released twice.
			LinkListActivity.mMP.release();
			LinkListActivity.mMP = null;
			LinkListActivity.mPaused = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Remember whether the back key was pushed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mIsBackKeyPushed = true;

		} else {
			mIsBackKeyPushed = false;

		}
		return super.onKeyDown(keyCode, event);
	}

	final Boolean isPortrait() {
		return (getOrientation() == Configuration.ORIENTATION_PORTRAIT);
	}

	final int getOrientation() {
		return getResources().getConfiguration().orientation;
	}
}
