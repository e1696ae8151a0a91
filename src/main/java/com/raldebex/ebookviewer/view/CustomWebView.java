/*
 * A WebView subclass with no added behaviour; the attribute constructor is the one layout
 * inflation uses.
 */
package com.raldebex.ebookviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the registration page, inflated from its layout.
 */
public class CustomWebView extends WebView {
	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
