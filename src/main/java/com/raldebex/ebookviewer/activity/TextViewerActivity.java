/*
 * Shows one book page as plain text, with page stepping and an adjustable font size. Each page
 * change queues a TextPageDownloadTask for that page's cache path. The task hands the text back
 * through textPageDownloaded, which fills the scrolling view only if that page is still current
 * and then refreshes the navigation bar. The font size in sp is kept in the default shared
 * preferences under font_size, so it carries across pages and launches. Menu buttons and the back
 * key end the activity with a result code that tells the caller where to go next.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldebex.ebookviewer.component.DisplayInfo;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.service.asynctask.TextPageDownloadTask;
import com.raldebex.ebookviewer.service.interfaces.TextPageDownloadable;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.Util;
import com.raldebex.ebookviewer.xmlparser.TextXMLParser;

public class TextViewerActivity extends Activity implements TextPageDownloadable {
	
	private SharedPreferences mSp;
	DisplayInfo mDisplayInfo;
	
	String mBookId;
	String mBookUrl;
	String mAuthorString;
	String mKey;
	int mPageNo;
	int mTotal;
	int[] mIndexPages;
	String[] mIndexLabels;
	Storage mStorage;
	
	boolean mIsIndexExists = false;
	boolean mIsTextExists = false;
	TextXMLParser textParser = new TextXMLParser();
	
	/**
	 * Sizes are in sp; plus and minus step by addFontScale and stay between MIN_FONT_SIZE and
	 * MAX_FONT_SIZE.
	 */
	float mDefaultScale = 24.5F;
	float addFontScale = 3.25F;
	final float MAX_FONT_SIZE = 37.5F;
	final float MIN_FONT_SIZE = 5.0F;
	
	private boolean mIsDrm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppInfo.getLayoutIdentifier("text_page_portrait"));
		mDisplayInfo = new DisplayInfo(this, AppInfo.getStatusBarHeight());
		
		mSp = PreferenceManager.getDefaultSharedPreferences(this);
		// Seeds the preference once so later reads start from the default.
		if(!mSp.contains("font_size")) {
			mSp.edit().putFloat("font_size", mDefaultScale).commit();
		}
		
		mKey = Util.getDeviceId(this);

		Intent intent = getIntent();
		
		mBookId = intent.getStringExtra("book_id");
		mBookUrl = intent.getStringExtra("book_url");
		mAuthorString = intent.getStringExtra("author_string");
		mTotal = intent.getIntExtra("total", 0);
		// Treated as one-based: onBack stops at 1 and the back key returns mPageNo - 1.
		mPageNo = intent.getIntExtra("index", 0);
		mIndexLabels = intent.getStringArrayExtra("indexLabels");
		mIndexPages = intent.getIntArrayExtra("indexPages");
		mIsIndexExists = intent.getBooleanExtra("isIndexExists", false);
		mIsTextExists = intent.getBooleanExtra("isTextExists", false);
		mIsDrm = intent.getBooleanExtra("is_drm", false);
		mStorage = new Storage(this, intent.getStringExtra("book_path"));
		
		setMenu();
		
		getBindText(mPageNo);
	}
	
	/**
	 * Passes this activity as the task's receiver; nothing is shown until textPageDownloaded runs.
	 */
	public void getBindText(int page_num) {
		String cacheFilePath = mStorage.getCacheTextPath(page_num);
		TextPageDownloadTask task = new TextPageDownloadTask(this, cacheFilePath, mBookId, mBookUrl, mAuthorString, mKey, page_num, mIsDrm);
		task.execute();
	}
	
	public void getNavigation(){
		int page_num = mPageNo;
		// Clamped for display only; mPageNo itself is left unchanged.
		if (page_num > mTotal) {
			page_num = mTotal;
		}
		String page_name = "第" + page_num + "ページ";
		for (int i = 0; i < mIndexPages.length; i ++) {
			if (page_num == mIndexPages[i]) {
				page_name = mIndexLabels[i];				
				break;
			}
		}

	    RelativeLayout view = (RelativeLayout)findViewById(AppInfo.getIdIdentifier("NavigationBar"));
		LinearLayout layout1 = (LinearLayout)view.findViewById(AppInfo.getIdIdentifier("LinearLayout01"));
	    TextView pageNameView = (TextView)layout1.findViewById(AppInfo.getIdIdentifier("PageName"));
	    // The page name takes 45% of screen width, e.g. 324 px of 720.
	    pageNameView.setLayoutParams(new LinearLayout.LayoutParams((int)(mDisplayInfo.getWidthPixels() * 0.45), LinearLayout.LayoutParams.WRAP_CONTENT));
	    pageNameView.setText(page_name);
	    
	    LinearLayout layout2 = (LinearLayout)view.findViewById(AppInfo.getIdIdentifier("LinearLayout02"));
	    TextView currentPageNoView = (TextView)layout2.findViewById(AppInfo.getIdIdentifier("CurrentPageNo"));
	    TextView totalPageNoView = (TextView)layout2.findViewById(AppInfo.getIdIdentifier("TotalPageNo"));
	    
	    currentPageNoView.setText(String.valueOf(page_num));
	    totalPageNoView.setText(String.valueOf(mTotal));
	}

	@Override
	public void textPageDownloaded(int pageNo, StringBuffer buffertext) {
		// Downloads for pages already stepped past are dropped: paging twice quickly queues two
		// tasks, and only the current page's text is shown.
		if (pageNo == mPageNo) {
			ScrollView scrollview = (ScrollView)findViewById(AppInfo.getIdIdentifier("ScrollView01"));
			// Each new page starts scrolled to the top.
			scrollview.scrollTo(0, 0);
	
			TextView text = (TextView)findViewById(AppInfo.getIdIdentifier("TextView01"));
			text.setText(buffertext.toString());
			// The size is read from preferences on every page, so a change made with plus or minus
			// carries to the next page.
			text.setTextSize(mSp.getFloat("font_size", mDefaultScale)); 
			
			getNavigation();
		}
	}
	
	public void onPlus(View view) {
		TextView text = (TextView)findViewById(AppInfo.getIdIdentifier("TextView01"));
		// getTextSize is in pixels, so dividing by scaled density gives sp; e.g. 49 px at density
		// 2 is 24.5 sp, and adding 3.25 makes 27.75.
		float fontSize = text.getTextSize() / mDisplayInfo.getScaledDensity() + addFontScale;
		
		// From 35 sp a step would give 38.25, which is held at 37.5.
		if(fontSize > MAX_FONT_SIZE) {
			fontSize = MAX_FONT_SIZE;
		}
		text.setTextSize(fontSize);
		mSp.edit().putFloat("font_size", fontSize).commit();
	}
	
	public void onMinus(View view) {
		TextView text = (TextView)findViewById(AppInfo.getIdIdentifier("TextView01"));
		float fontSize = text.getTextSize() / mDisplayInfo.getScaledDensity() - addFontScale;
		
		// From 7 sp a step would give 3.75, which is raised to 5.
		if(fontSize < MIN_FONT_SIZE) {
			fontSize = MIN_FONT_SIZE;
		}
		text.setTextSize(fontSize);
		mSp.edit().putFloat("font_size", fontSize).commit();
	}
	
	public void onBack(View view) {
		mPageNo--;
		// Stepping back from page 1 stays on page 1 but still reloads it.
		if (mPageNo < 1) {
			mPageNo = 1;
		}
		getBindText(mPageNo);
	}
	
	public void onNext(View view) {
		mPageNo++;
		// Stepping past the last page stays on it and reloads it.
		if (mPageNo > mTotal) {
			mPageNo = mTotal;
		}
		getBindText(mPageNo);
	}
	
	public void setMenu(){
		
	    LinearLayout view = (LinearLayout)findViewById(AppInfo.getIdIdentifier("MenuBar"));
	    
	    ImageButton thumbnailButton = (ImageButton)view.findViewById(AppInfo.getIdIdentifier("ThumbnailButton"));
	    ImageButton indexButton = (ImageButton)view.findViewById(AppInfo.getIdIdentifier("IndexButton"));
	    ImageButton textviewerButton = (ImageButton)view.findViewById(AppInfo.getIdIdentifier("TextViewerButton"));
	    
	    thumbnailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				setResult(AppConstants.RESULT_TRANSITION_TO_THUMBNAIL);
				finish();
				
			}
			
		});
		
	    indexButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				setResult(AppConstants.RESULT_TRANSITION_TO_INDEX);
				finish();
				
			}
			
		});
	    
	    // The activity is already the text viewer, so its own button does nothing.
	    textviewerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
			
		});

		// インデックスがない場合はIndexボタンを含む要素を不可視にする
		if (! mIsIndexExists) {
			// INVISIBLE rather than GONE, so the button keeps its space in the menu bar.
			indexButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		// Back returns RESULT_OK with the zero-based page, e.g. page 3 gives index 2, and whether
		// text exists.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			
			Intent intent = new Intent();
			intent.putExtra("index", mPageNo-1);
			intent.putExtra("isTextExists", mIsTextExists);
			setResult(Activity.RESULT_OK,intent);
			finish();

		}
		return super.onKeyDown(keyCode, event);
	}
	
}
