/*
 * Shows a page bundled in the app's assets in a full-screen WebView with no title bar.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldebex.ebookviewer.R;

/**
 * The manual that the settings screen's help link opens: a page shipped in the assets.
 */
public class ManualActivity extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.manual);
		WebView webview = (WebView) findViewById(R.id.webview);
		// Keeps links followed from the manual inside this WebView.
		webview.setWebViewClient(new WebViewClient());
		// Overlay scrollbars sit over the page instead of taking width from it.
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.loadUrl("file:///android_asset/manual.html");
	}
}
