package com.raldebex.ebookviewer.activity.paint;

import android.app.Activity;

/**
 * Base of the drawing screens.
 */
public class GraphicsActivity extends Activity {
}
