/*
 * A ScrollView subclass with no added behaviour. Its two constructors let it be built in code or
 * inflated from a layout with attributes.
 */
package com.raldebex.ebookviewer.activity.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The bookshelf's ScrollView, to which the shelf hands the touches of a dragged cover.
 */
public class DraggableInsideScrollView extends ScrollView {
	public DraggableInsideScrollView(Context context) {
		super(context);
	}

	public DraggableInsideScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
