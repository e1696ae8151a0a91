/*
 * Runs a full-text search over a book's cached page texts and lists the hits so the reader can
 * jump to one. A search click clears the list, adds a status row at position 0, and queues one
 * SearchTask per page with the SearchTaskManager. Hits arrive through showResult, and
 * searchCompleted then turns the status row into a hit count or a not-found message. The static
 * matchTexts, searchWordText and choiceText outlive the activity, so onCreate refills the field,
 * the list and the scroll position from the last search. Tapping a hit returns its zero-based page
 * index and highlight box to the caller.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldebex.ebookviewer.component.DisplayInfo;
import com.raldebex.ebookviewer.component.GoogleAnalyticsTrackerWrapper;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.entity.Text;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.service.asynctask.SearchTask;
import com.raldebex.ebookviewer.service.asynctask.mgr.SearchTaskManager;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.Util;

import java.util.ArrayList;

public class TextSearchActivity extends Activity{

	/**
	 * Static so results outlive the activity; index 0 is the status row, so a size of 1 means a
	 * search that matched nothing.
	 */
	public static ArrayList<Text> matchTexts = new ArrayList<Text>();
	/**
	 * List position of the last tapped hit, which showPreviousResult scrolls back to.
	 */
	public static int choiceText;
	public static String searchWordText;
	private String mKey;
	private DisplayInfo mDisplayInfo;
	private String mBookUrl;
	private String mBookId;
	private String mAuthorString;
	private int mPageCount;
	private int[] mIndexPages;
	private String[] mIndexLabels;
	private Storage mStorage;
	private ProgressBar progressBar;
	private CustomAdapter adapter;
	private LayoutInflater mInflater;
	private TextView book_search_info;
	private String mGAId;
	/**
	 * Set by the back key so onPause leaves media playing while leaving; it is reset in onCreate,
	 * in onResume and on any other key.
	 */
	public static Boolean mIsBackKeyPushed = false;

	private SearchTaskManager searchTaskManager = new SearchTaskManager(this);
	protected static final String TAG = "Text Search";
	/**
	 * True from the search click until searchStart has queued every page task; searchCompleted
	 * does nothing while it is set.
	 */
	private boolean mIsSearching = false;
	/**
	 * Blocks further search clicks until searchCompleted or the clear button resets it.
	 */
	private boolean mIshowResult = false;
	private boolean isDeleteMode = false;
	Handler mHandler = new Handler();
	
	public GoogleAnalyticsTrackerWrapper mTracker = new GoogleAnalyticsTrackerWrapper();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(AppInfo.getLayoutIdentifier("textsearch"));
	    mDisplayInfo = new DisplayInfo(this,0);
	    mKey = Util.getDeviceId(this);
	    TextSearchActivity.mIsBackKeyPushed = false;
	    
	    Intent intent = getIntent();
	    mBookUrl = intent.getStringExtra("book_url");
	    mBookId = intent.getStringExtra("book_id");
	    mAuthorString = intent.getStringExtra("author_string");
	    mPageCount = intent.getIntExtra("total", 0);
	    mIndexLabels = intent.getStringArrayExtra("indexLabels");
	    mIndexPages = intent.getIntArrayExtra("indexPages");
	    mGAId = intent.getStringExtra("ga_id");
	    mStorage = new Storage(this,intent.getStringExtra("book_path"));
	    
	    final EditText searchWord = (EditText)findViewById(AppInfo.getIdIdentifier("SearchWord"));
	    searchWord.setText(searchWordText);
	    
	    mTracker.start(mGAId, this);
	    
	    // A size of 1 means the previous search kept only its status row, so the not-found message
	    // replaces the list at once.
	    if(matchTexts.size() == 1){
	    	book_search_info = (TextView)findViewById(AppInfo.getIdIdentifier("text_search_info"));
			book_search_info.setText(AppInfo.getStringIdentifier("search_not_found_message"));
			book_search_info.setVisibility(View.VISIBLE);
			ListView list = (ListView)findViewById(AppInfo.getIdIdentifier("ListView"));
			list.setVisibility(View.GONE);		    	
	    }
	    
	    ImageView search = (ImageView)findViewById(AppInfo.getIdIdentifier("search"));
	    progressBar = (ProgressBar)findViewById(AppInfo.getIdIdentifier("text_search_progressbar"));
	    book_search_info = (TextView)findViewById(AppInfo.getIdIdentifier("text_search_info"));
	    
	    search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A new search starts only when no task is queued or running and no earlier search
				// is still being queued or shown.
				if(searchTaskManager.size() <= 0 && (searchTaskManager.getmLastTask() == null || !searchTaskManager.getmLastTask().isTask()) && !mIsSearching && !mIshowResult){
					
						if(book_search_info.getVisibility() != View.GONE){
							book_search_info.setVisibility(View.GONE);
						}	
					
					ListView list = (ListView)findViewById(AppInfo.getIdIdentifier("ListView"));
					if(list.getVisibility() == View.GONE){
						list.setVisibility(View.VISIBLE);				    	
					}
					
					mIsSearching = true;
					mIshowResult = true;
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchWord.getWindowToken(), 0);
					
					// Trimmed so a word made only of spaces counts as empty and shows the no-word
					// message instead of searching.
					searchWordText = searchWord.getText().toString().trim();

					adapter.clear();
					matchTexts = new ArrayList<Text>();
					
					if(searchWordText.equals("")){
						book_search_info.setText(AppInfo.getStringIdentifier("search_not_word_message"));
						book_search_info.setVisibility(View.VISIBLE);
						mIsSearching = false;
						mIshowResult = false;
					} else {
						searchStart(searchWordText);
					}
				}
			}
			
		});
	    

	    ImageView clear = (ImageView)findViewById(AppInfo.getIdIdentifier("clear"));
	    clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(!book_search_info.equals("")){
					book_search_info.setVisibility(View.GONE);
				}
				
				// Lets the search button start again even if the previous run has not reported
				// completion.
				mIshowResult = false;
				
				searchWord.setText("");
				adapter.clear();
				matchTexts = new ArrayList<Text>();
				searchWordText = "";
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchWord.getWindowToken(), 0);			
			}

		});
	    
	    // Runs after the listeners are set and before a forced search, because it builds the
	    // adapter that the search click clears and fills.
	    showPreviousResult();
	    
	    // A forced search uses searchWordText, which onCreate has already put in the field.
	    if (intent.getBooleanExtra("force_search", false)) {
	    	search.performClick();
	    }
	}
	
	public void searchStart(String searchWord){
		mTracker.trackSearchEvent(searchWordText);

		// Checked again here because searchStart is public and can be called while tasks remain.
		if( searchTaskManager.size() <= 0 && ( searchTaskManager.getmLastTask() == null || !searchTaskManager.getmLastTask().isTask() ) ){
			// The first row is a status entry that later shows the result count
			Text searchInfo = new Text();
			searchInfo.setText(AppInfo.getString("in_search"));
			adapter.add(searchInfo);
			matchTexts.add(searchInfo);
			
			// Pages are numbered from 1; with a total of 0 only the status row is added and no
			// task is queued.
			for (int pageno = 1; pageno <= mPageCount; pageno ++) {
				String textFilePath = mStorage.getCacheTextPath(pageno);
				
				SearchTask searchTask = new SearchTask(this, textFilePath, mBookId, mBookUrl, mAuthorString, mKey, searchWord,pageno);
				searchTaskManager.addTask(searchTask);
				
			}

			// Cleared only after all tasks are queued, so a completion reported before this point
			// is ignored by searchCompleted.
			mIsSearching = false;
		}
	}

	/**
	 * Posts the list update to the thread that created mHandler, the UI thread, so the adapter and
	 * views are changed there even when this is called from elsewhere.
	 */
	public void searchCompleted(TextSearchActivity textSearch) {

		if(mIsSearching){
			return;
		}
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mIshowResult = false;

				// One row means only the status row is present: no page matched.
				if(adapter.getCount() == 1){
					adapter.getItem(0).setText("");
					book_search_info.setText(AppInfo.getStringIdentifier("search_not_found_message"));
					book_search_info.setVisibility(View.VISIBLE);
					ListView list = (ListView)findViewById(AppInfo.getIdIdentifier("ListView"));
					list.setVisibility(View.GONE);
				} else if(adapter.getCount() > 1){
				
					String sResultFormat = AppInfo.getString("search_result");
					// The status row is not a hit, so 3 rows give a count of 2.
					String sResultCount = String.format(sResultFormat, adapter.getCount()-1);

					adapter.getItem(0).setText(sResultCount);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Builds the adapter on whatever matchTexts holds, so results from an earlier instance
	 * reappear, and choiceText restores the scroll position.
	 */
	public void showPreviousResult() {
		ListView list = (ListView)findViewById(AppInfo.getIdIdentifier("ListView"));
		list.setScrollingCacheEnabled(false);
		
		adapter = new CustomAdapter(this, AppInfo.getLayoutIdentifier("textsearch_cell"), matchTexts);
		list.setAdapter(adapter);
		list.setSelection(choiceText);
	}
	/**
	 * Appends one batch of hits to the adapter and to matchTexts; an empty batch changes nothing.
	 */
	public void showResult(ArrayList<Text> texts){	
		if(texts.size() > 0){
			ListView list = (ListView)findViewById(AppInfo.getIdIdentifier("ListView"));
			
            int position = 0;
			for(int i = position;i<texts.size();i++){
				adapter.add(texts.get(i));
				list.invalidateViews();
				matchTexts.add(texts.get(i));
			}
		}
	}
	
	
	/**
	 * Inner class so each row can read the activity's index tables, page count and tracker.
	 */
	public class CustomAdapter extends ArrayAdapter<Text> {
		
        public CustomAdapter(Context context, int textViewResourceId, ArrayList<Text> texts) {
            super(context, textViewResourceId, texts);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Text text = (Text)getItem(position);
            // A fresh row view is inflated for every position; convertView is not reused.
            View v = mInflater.inflate(AppInfo.getLayoutIdentifier("textsearch_cell"), null);
          
            TextView textName = (TextView) v.findViewById(AppInfo.getIdIdentifier("text_txt"));
            textName.setEllipsize(TextUtils.TruncateAt.END);
            textName.setSingleLine(true);
            textName.setText(text.getText());
            textName.setTextColor(Color.rgb(50, 50, 50));

            // Default label is "第N" plus "ページ", replaced by the index label whose page matches;
            // e.g. indexPages {1, 5} with labels {A, B} turns page 5 into B.
            String page_name = "第"  + text.getPageNum() + "ページ";
            // Only hits have a positive page; the status row hides both page fields.
            if (text.getPageNum() > 0) {
	    		for (int i = 0; i < mIndexPages.length; i ++) {
	    			if (text.getPageNum() == mIndexPages[i]) {
	    				page_name = mIndexLabels[i];
	    				break;
	    			}
	    		}
            	TextView pageName = (TextView) v.findViewById(AppInfo.getIdIdentifier("page_name_txt"));
            	// Label width is 80% of screen width, e.g. 576 px on a 720 px display.
            	pageName.setLayoutParams(new RelativeLayout.LayoutParams((int)(mDisplayInfo.getWidthPixels() * 0.8), RelativeLayout.LayoutParams.WRAP_CONTENT));
            	pageName.setEllipsize(TextUtils.TruncateAt.END);
            	pageName.setSingleLine(true);
            	pageName.setText(page_name);
                
                TextView pageNum = (TextView) v.findViewById(AppInfo.getIdIdentifier("page_num_txt"));
                pageNum.setText(text.getPageNum() + " / " + String.valueOf(mPageCount));
            } else {
                TextView pageName = (TextView) v.findViewById(AppInfo.getIdIdentifier("page_name_txt"));
                TextView pageNum = (TextView) v.findViewById(AppInfo.getIdIdentifier("page_num_txt"));
                pageName.setVisibility(View.GONE);
                pageNum.setVisibility(View.GONE);
            }
            
            v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Taps on a row with page 0, such as the status row, are ignored.
					if (text.getPageNum() != 0) {
						choiceText = position;
						
						mTracker.trackTurnPageAfterSearchEvent(searchWordText, text.getPageNum());
						
						Intent intent = new Intent();
						// The caller gets a zero-based index, so page 1 becomes 0, plus the hit
						// box x, y, w, h for highlighting.
						intent.putExtra("index", text.getPageNum()-1);
						intent.putExtra("choice_highlight", choiceText);
						intent.putExtra("x", text.getX());
						intent.putExtra("y", text.getY());
						intent.putExtra("w", text.getW());
						intent.putExtra("h", text.getH());
						
						setResult(AppConstants.RESULT_RETURN_FROM_TEXTSEARCH, intent);
						finish();
					}
				}
				
			});
                        
            return v;
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		TextSearchActivity.mIsBackKeyPushed = false;
		Util.resumeMediaPlayer();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Leaving by the back key keeps media playing; any other pause stops it.
		if(!TextSearchActivity.mIsBackKeyPushed){
			Util.pauseMediaPlayer();
		}
		
		Log.i(TAG, "Google Analytics dispatch start!!!");
		boolean dispatchResult = mTracker.dispatch();
		Log.i(TAG, "Google Analytics dispatchResult : " + dispatchResult);
	}
	
	@Override
	protected void onDestroy(){
		

			// On teardown the status row takes the count, so the static matchTexts shows it when
			// the activity is opened again.
			String sResultFormat = AppInfo.getString("search_result");
			String sResultCount = String.format(sResultFormat, adapter.getCount()-1);

			if(adapter.getCount() > 1){
				adapter.getItem(0).setText(sResultCount);
			
				adapter.notifyDataSetChanged();
			}

		mTracker.stop();
		// Pending search tasks are removed so none report to this finished activity.
		searchTaskManager.deleteTasks();
		searchTaskManager.destroy();		
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back stops the tracker and the tasks before onPause runs and sets the search result code
		// with no page extras; super then handles the key as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			mTracker.stop();
			searchTaskManager.deleteTasks();
			searchTaskManager.destroy();
			TextSearchActivity.mIsBackKeyPushed = true;
			
			Intent intent = new Intent();
			setResult(AppConstants.RESULT_RETURN_FROM_TEXTSEARCH, intent);
		} else {
			TextSearchActivity.mIsBackKeyPushed = false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
