/*
 * Loads the page named by the intent's "url" extra into one WebView held in mWebView, then wires
 * the back, forward and reload buttons to that same WebView. Every button acts on the WebView's
 * own history, so the buttons only work after onCreate has set the field.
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
 * The in-app browser that a book's links open: it shows the "url" extra and keeps the pages that
 * it links to inside it.
 */
public class BrowserActivity extends Activity {
	private WebView mWebView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.browser);
		mWebView = (WebView) findViewById(R.id.webview);
		// With a WebViewClient set, followed links load in this WebView rather than in another
		// app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(getIntent().getStringExtra("url"));

		findViewById(R.id.historyback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		});
		findViewById(R.id.historynext).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
			}
		});
		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWebView.reload();
			}
		});
	}
}
