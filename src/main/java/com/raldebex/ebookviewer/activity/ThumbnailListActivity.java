/*
 * Shows a book's page thumbnails in a grid and returns the tapped page index to the calling
 * activity. onCreate and onConfigurationChanged both rebuild the layout, read the intent extras,
 * size the grid by orientation and then wire the menu bar, in that order. When the book reads
 * right to left, each grid row is mirrored through toRightPosition, both when cells are built and
 * when they are clicked. Each visible page cell queues a ThumbnailPageBitmapDownloadTask on a
 * shared manager, whose callback swaps the spinner for the bitmap. Pending tasks are dropped on
 * back, rotation and destroy.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.service.asynctask.ThumbnailPageBitmapDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.mgr.ThumbnailPageBitmapDownloadManager;
import com.raldebex.ebookviewer.service.interfaces.ThumbnailDownloadable;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.Util;

public class ThumbnailListActivity extends Activity {
	GridView imagegrid;
	private String mBookPath;
	String mBookUrl;
	String mBookId;
	int mPageCount;
	Storage mStorage;
	String mAuthorString;
	int mTotal;
	/**
	 * Shared by every adapter built for this activity, so deleteTasks here cancels all queued
	 * thumbnail loads.
	 */
	ThumbnailPageBitmapDownloadManager mDownloadManager = new ThumbnailPageBitmapDownloadManager();
	/**
	 * Default used only if the device orientation is neither landscape nor portrait; otherwise
	 * replaced from resources in init_phone_image_grid.
	 */
	int columns = 4;
	boolean mIsToRight = false;
	boolean mIsIndexExists = false;
	boolean mIsTextExists = false;
	private String mKey;
	private boolean mIsDrm;

	/**
	 * Static, so it is shared across instances; it lets onPause tell a back-key exit apart from
	 * other pauses.
	 */
	static Boolean mIsBackKeyPushed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppInfo.getLayoutIdentifier("thumbnail"));
		mBookPath = getIntent().getStringExtra("book_path");
		mStorage = new Storage(this, mBookPath);
		mKey = Util.getDeviceId(this);
		init_phone_image_grid();
		setMenu();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDownloadManager.deleteTasks();
		mDownloadManager.destroy();
		Util.cleanupView(findViewById(AppInfo.getIdIdentifier("layout_main")));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pending downloads still hold the old ImageViews, so they are cancelled before those
		// views are cleaned up and the layout is inflated again.
		mDownloadManager.deleteTasks();
		Util.cleanupView(findViewById(AppInfo.getIdIdentifier("layout_main")));
		System.gc();
		setContentView(AppInfo.getLayoutIdentifier("thumbnail"));
		mStorage = new Storage(this, mBookPath);
		mKey = Util.getDeviceId(this);
		init_phone_image_grid();
		setMenu();
	}

	/**
	 * Must run before setMenu, because the menu reads mIsIndexExists and mIsTextExists, which are
	 * filled only here.
	 */
	private void getIntentExtra() {
		// 準備
		// インテントを取得
		Intent intent = getIntent();
		mBookUrl = intent.getStringExtra("book_url");
		mBookId = intent.getStringExtra("book_id");
		mAuthorString = intent.getStringExtra("author_string");
		// Defaults to 0 when absent, which gives an empty grid.
		mTotal = intent.getIntExtra("total", 0);
		mIsToRight = intent.getBooleanExtra("is_to_right", false);
		mIsIndexExists = intent.getBooleanExtra("isIndexExists", false);
		mIsTextExists = intent.getBooleanExtra("isTextExists", false);
		mIsDrm = intent.getBooleanExtra("is_drm", false);
	}

	private void init_phone_image_grid() {
		getIntentExtra();
		imagegrid = (GridView) findViewById(AppInfo.getIdIdentifier("PhoneImageGrid"));

		// 横向き・縦向き
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columns = Integer.parseInt(AppInfo.getString("book_thumbnail_colmus_landscape"));
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			columns = Integer.parseInt(AppInfo.getString("book_thumbnail_colmus_portrait"));
		}

		imagegrid.setNumColumns(columns);
		// In right-to-left mode the cell count is padded up to a full last row so that mirrored
		// positions stay inside the adapter. Example: mTotal 10 with 4 columns leaves remainder 2,
		// so 2 cells are added and the count is 12.
		if (mIsToRight) {
			int addcolumns = 0;
			if (mTotal % columns > 0) {
				addcolumns = (columns - (mTotal % columns));
			}

			imagegrid.setAdapter(new ImageAdapter(this.getApplicationContext(),
					(mTotal + addcolumns), mBookUrl));
		} else {
			imagegrid.setAdapter(new ImageAdapter(this.getApplicationContext(),
					mTotal, mBookUrl));
		}

		imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v,
					int position, long id) {
				// The clicked cell is mirrored the same way getView mirrored it, so the index
				// matches the thumbnail the user saw. Padding cells map to indexes of mTotal or
				// more and are ignored.
				if (mIsToRight) {
					position = toRightPosition(position);
				}
				if (position < mTotal) {
					Intent intent = new Intent();
					intent.putExtra("index", position);
					intent.putExtra("isTextExists", mIsTextExists);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	/**
	 * Mirrors a cell within its row. position / columns is integer division, so Math.ceil has no
	 * effect, and rowNum is the 1-based row. solt is the 1-based index of the row's first cell;
	 * both branches give the same value. Example with 4 columns: position 5 gives rowNum 2, solt
	 * 5, result 8+5-6-1 = 6. Position 0 gives 3, and position 3 gives 0.
	 */
	public int toRightPosition(int position) {

		int rowNum = 0;

		// 整数除算で行番号(1始まり)を求める
		rowNum = (int) (Math.ceil(position / columns) + 1);
		int solt = 0;
		if (rowNum > 1) {
			solt = ((rowNum - 1) * columns) + 1;
		} else {
			solt = rowNum;
		}
		return (((columns * rowNum) + solt) - (position + 1)) - 1;
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsBackKeyPushed = false;
		Util.resumeMediaPlayer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// After a back press the media player is left running, presumably because the next screen
		// resumes it. Only other pauses stop it.
		if (!mIsBackKeyPushed) {
			Util.pauseMediaPlayer();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancels queued thumbnail loads before the activity finishes, so no task keeps
			// running for a closed screen.
			mDownloadManager.deleteTasks();
			mIsBackKeyPushed = true;
		} else {
			mIsBackKeyPushed = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setMenu() {

		// メニュー生成
		LinearLayout view = (LinearLayout) findViewById(AppInfo.getIdIdentifier("MenuBar"));
		ImageButton thumbnailButton = (ImageButton) view
				.findViewById(AppInfo.getIdIdentifier("ThumbnailButton"));
		ImageButton indexButton = (ImageButton) view
				.findViewById(AppInfo.getIdIdentifier("IndexButton"));
		ImageButton textviewerButton = (ImageButton) view
				.findViewById(AppInfo.getIdIdentifier("TextViewerButton"));

		// The thumbnail button refers to this screen itself.
		thumbnailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		indexButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(AppConstants.RESULT_TRANSITION_TO_INDEX);
				finish();
			}
		});

		textviewerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(AppConstants.RESULT_TRANSITION_TO_TEXTVIEWER);
				finish();
			}
		});

		// INVISIBLE keeps the button's space in the menu bar, while the text button below uses
		// GONE and collapses its space.
		if (mIsIndexExists == false) {
			indexButton.setVisibility(View.INVISIBLE);
		}

		if (mIsTextExists == false) {
			textviewerButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one cell per grid position and receives finished thumbnails through the
	 * ThumbnailDownloadable callback.
	 */
	public class ImageAdapter extends BaseAdapter implements
			ThumbnailDownloadable {
		private Context mContext;
		private int mCount;
		private String mBookUrl;

		public ImageAdapter(Context c, int count, String bookUrl) {
			mContext = c;
			mCount = count;
			mBookUrl = bookUrl;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int imgWidth = Integer.parseInt(AppInfo
					.getString("book_thumbnail_img_width"));
			int imgHight = Integer.parseInt(AppInfo
					.getString("book_thumbnail_img_hight"));

			LinearLayout ll = new LinearLayout(mContext.getApplicationContext());
			ll.setLayoutParams(new AbsListView.LayoutParams(imgWidth, imgHight));
			ll.setGravity(Gravity.CENTER);

			ProgressBar progressBar = new ProgressBar(
					mContext.getApplicationContext()); // プログレスリング
			progressBar.setId(AppInfo
					.getIdentifier("ProgressBar", "view"));

			ImageView iView = new ImageView(mContext.getApplicationContext());
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 without alpha halves the memory of each thumbnail compared with ARGB_8888.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			iView.setId(AppInfo.getIdentifier("imageview",
					"ImageView"));
			iView.setVisibility(View.GONE);

			if (mIsToRight) {
				position = toRightPosition(position);
			}

			// Positions at or beyond mTotal are the right-to-left padding cells. They get no
			// download, and the empty ImageView is shown in place of the spinner.
			if (position < mTotal) {
				// File names and cache paths use 1-based page numbers, so index 0 loads thumbnail
				// 1. mAuthorString is appended after ".jpg".
				String uri = mBookUrl
						+ AppInfo
								.getString("book_thumbnail_img")
						+ (position + 1) + ".jpg"
						+ mAuthorString;
				String cacheFilePath = mStorage
						.getCacheThumbnailPath(position + 1);
				ThumbnailPageBitmapDownloadTask task = new ThumbnailPageBitmapDownloadTask(
						this, iView, opt, cacheFilePath, progressBar,
						mKey, mIsDrm);
				task.setUri(uri);
				mDownloadManager.addTask(task);
			} else {
				progressBar.setVisibility(View.GONE);
				iView.setVisibility(View.VISIBLE);
			}

			ll.addView(progressBar);
			ll.addView(iView, createParam(imgWidth, imgHight));
			return ll;
		}

		private LinearLayout.LayoutParams createParam(int w, int h) {

			return new LinearLayout.LayoutParams(w, h);

		}

		@Override
		public void thumbnailDownloaded(ImageView iView, Bitmap bit,
				ProgressBar progressBar) {
			// A null bitmap leaves the spinner showing and the image hidden.
			if (bit != null) {
				progressBar.setVisibility(View.GONE);
				iView.setImageBitmap(bit);
				iView.setVisibility(View.VISIBLE);
			}
		}
	}

}
