/*
 * Lists a book's table of contents from labels and page numbers passed in the launching intent,
 * and hands the chosen page back to the caller. A tap returns RESULT_OK with a 0-based index,
 * while the menu buttons return codes that ask the caller to switch to the thumbnail or text view.
 * A static back-key flag set in onKeyDown decides in onPause whether the shared media player is
 * paused, and onResume resumes it.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.ebookviewer.activity.viewer.SlideViewerActivity;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.util.Util;

public class IndexListActivity extends Activity {
	static Boolean mIsBackKeyPushed = false;
	/**
	 * Page numbers, one for each label at the same position, with pages counted from 1.
	 */
	private int[] indexes;
	private int mPageCount = 0;
	boolean mIsTextExists = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppInfo.getLayoutIdentifier("index"));
		Intent mIntent = getIntent();
		String[] indexLabels = mIntent.getStringArrayExtra("indexLabels");
		indexes = mIntent.getIntArrayExtra("indexPages");
		mIsTextExists = mIntent.getBooleanExtra("isTextExists", false);
		// With no total extra the count is -1, so every tap falls outside the range check and
		// returns nothing.
		mPageCount = mIntent.getIntExtra(
				"total", -1);
		ListView listView = (ListView) findViewById(AppInfo
				.getIdIdentifier("ListView"));
		listView.setOnItemClickListener(new ClickEvent());
		listView.setScrollingCacheEnabled(false);
		// With no index entries, the list is hidden and the empty message is shown in its place.
		if (indexes.length == 0) {
			TextView textView = (TextView) findViewById(AppInfo
					.getIdIdentifier("empty"));
			listView.setVisibility(android.view.View.GONE);
			textView.setVisibility(android.view.View.VISIBLE);
		}

		CustomAdapter adapter = new CustomAdapter(this,
				android.R.layout.simple_list_item_1, indexLabels);

		listView.setAdapter(adapter);

		setMenuClickEvent();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reset Back key pushed flag
		mIsBackKeyPushed = false;

		// Resume the media player.
		Util.resumeMediaPlayer();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving by the back key keeps the player running; any other pause stops it, and the next
		// resume restarts it.
		if (mIsBackKeyPushed == false) {
			Util.pauseMediaPlayer();
		}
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

	public class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View tapView, int location,
				long id) {

			// Only pages from 0 to the page count are accepted. For example, with page 5 and 10
			// pages, index 4 is returned.
			if (indexes[location] >= 0 && indexes[location] <= mPageCount) {
				Intent intent = new Intent(getApplicationContext(),
						SlideViewerActivity.class);
				intent.putExtra("index",
						(indexes[location] - 1));
				intent.putExtra("isTextExists", mIsTextExists);
				// The intent is never started here; it only carries the index and text flag back
				// as result data.
				IndexListActivity.this.setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	}

	public void setMenuClickEvent() {
		LinearLayout menuBar = (LinearLayout) findViewById(AppInfo
				.getIdIdentifier("MenuBar"));
		ImageButton thumbnailButton = (ImageButton) menuBar
				.findViewById(AppInfo.getIdIdentifier("ThumbnailButton"));
		thumbnailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// return to thumbnail list
				IndexListActivity.this
						.setResult(AppConstants.RESULT_TRANSITION_TO_THUMBNAIL);
				finish();
			}
		});

		ImageButton textviewerButton = (ImageButton) menuBar
				.findViewById(AppInfo.getIdIdentifier("TextViewerButton"));
		textviewerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// move to Text viewer
				IndexListActivity.this
						.setResult(AppConstants.RESULT_TRANSITION_TO_TEXTVIEWER);
				finish();
			}
		});
		// The text viewer button is hidden when the book has no text, so that result code can only
		// be returned when text exists.
		if (!mIsTextExists) {
			textviewerButton.setVisibility(View.GONE);
		}

	}

	public class CustomAdapter extends ArrayAdapter<String> {
		public CustomAdapter(Context context, int listViewResourceId,
				String[] indexes) {
			super(context, listViewResourceId, indexes);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView textView = (TextView) v;
			// Keep each index on a single line within the frame.
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setSingleLine(true);
			textView.setTextColor(Color.rgb(50, 50, 50));
			return v;
		}
	}
}
