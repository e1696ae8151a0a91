/*
 * Displays a web page for registering books, hands its custom-scheme links to other activities,
 * and once one of those returns a book result, opens the book in the viewer. onCreate takes the
 * URL and title from the launching intent, sets up the web view and footer buttons, and loads a
 * blank page when no network is active. A connectivity receiver is registered in onResume and
 * dropped in onPause, and it keeps mIsConnected current, which decides whether links are followed.
 * Results flow from onActivityResult to showReadingModeSelectDialog, directly or through
 * BookReloadConfirmed, then to streamingModeSelected or downloadModeSelected, then to
 * transitionToViewer. Those steps share mHistoryBookForReloadConfirmed, mStorage and
 * mHistoryBookModel, so the result path relies on onStart having already set them.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;
import com.raldebex.ebookviewer.api.Viewer;
import com.raldebex.ebookviewer.api.exception.Viewer_Exception;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.entity.Book;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.model.HistoryBookModel;
import com.raldebex.ebookviewer.service.DownloadHelper;
import com.raldebex.ebookviewer.util.BookReloadConfirmable;
import com.raldebex.ebookviewer.util.BookUtil;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.StorageUtil;
import com.raldebex.ebookviewer.util.Util;
import com.raldebex.ebookviewer.view.CustomWebView;
import com.raldebex.ebookviewer.xmlparser.BookXMLParser;

/**
 * Passes itself to BookUtil.showReloadConfirmDialog as both context and BookReloadConfirmable, and
 * BookReloadConfirmed below continues the reload path.
 */
public class BookRegisterTopActivity extends Activity implements BookReloadConfirmable {
	/**
	 * Gates the latestbook_selected click handler; onCreate resets it to false on every launch.
	 */
	private boolean mIsChangeViewPage = false;
	protected String mUrl;
	private String mTitle;
	private String mSearchWord = "";
	/**
	 * mPageNo and the category and company fields below are written by JavaScriptBridge when page
	 * script calls it.
	 */
	private int mPageNo = 1;
	private String mSortOrder = SORT_ORDER_TITLE;
	private String mCategoryId = "";
	private String mCategoryName = "";
	private String mCompanyId = "";
	private String mCompanyName = "";
	/**
	 * Intent extra keys; the footer handlers put the literals "url" and "title", which match
	 * EXTRA_URL and EXTRA_TITLE.
	 */
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_SEARCH_WORD = "searchWord";
	public static final String EXTRA_PAGE_NO = "pageNo";
	public static final String EXTRA_CATEGORY_ID = "categoryId";
	public static final String EXTRA_CATEGORY_NAME = "categoryName";
	public static final String EXTRA_COMPANY_ID = "companyId";
	public static final String EXTRA_COMPANY_NAME = "companyName";
	/**
	 * Sort orders are query fragments in name=value form, with the title order as the default.
	 */
	private static final String SORT_ORDER_TITLE = "contents_sort=title";
	private static final String SORT_ORDER_UPDATE = "contents_sort=update";
	private static final String URLENCODE_CHARSET = "UTF-8";
	/**
	 * Device id from Util.getDeviceId, passed as the key argument to BookXMLParser.parse when a
	 * book's metadata is read.
	 */
	private String mKey;
	private SharedPreferences mSharedPreferences;
    private String mCalledClassName;
	/**
	 * Reassigned in onStart, showReadingModeSelectDialog and transitionToViewer; getBookFilePath
	 * reads it, so it must point at the book's storage before the metadata is parsed.
	 */
	private Storage mStorage;
    private BroadcastReceiver mConnectivityReceiver = null;
    /**
     * Starts true, is set false in onCreate when no network is active, and is then kept current by
     * mConnectivityReceiver.
     */
    private boolean mIsConnected = true;
    private HistoryBookModel mHistoryBookModel;
    /**
     * The history entry that the result path works on, set by the reload branch of
     * onActivityResult or from the "book_id" extra; when showReadingModeSelectDialog gets null
     * data it must already be set.
     */
    private HistoryBook mHistoryBookForReloadConfirmed;
    /**
     * Title and URL that were actually loaded, so mHistoryUrl is "about:blank" when the activity
     * starts offline.
     */
    private String mHistoryTitle;
    private String mHistoryUrl;
    private String id;
    CustomWebView mWebView;

    
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	
    	super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.bookregist);
    	mKey = Util.getDeviceId(this);
    	Intent intent = getIntent();
    	String url = intent.getStringExtra(EXTRA_URL);
    	mTitle = intent.getStringExtra(EXTRA_TITLE);
    	// Turns HTML-escaped ampersands into real ones so the query string is sent correctly, for
    	// example "list?a=1&amp;b=2" becomes "list?a=1&b=2". The launching intent must carry
    	// EXTRA_URL, because a null value is dereferenced here.
    	url = url.replaceAll("&amp;", "&");    	
    	mSearchWord = intent.getStringExtra(EXTRA_SEARCH_WORD);
		// A missing search word becomes "", so later string use never sees null.
		if (mSearchWord == null) {
			mSearchWord = "";
		}
        // Name of the screen that launched this one; the home button uses it to choose where to
        // go, and the latest-book handlers forward it.
        mCalledClassName = intent.getStringExtra("CalledClass");
		
    	mIsChangeViewPage = false;
        // Home is shown as a plain button, not in its selected state.
        ImageView Selected = (ImageView) findViewById(R.id.home_selected);
        Selected.setVisibility(View.INVISIBLE);
        ImageButton Button = (ImageButton) findViewById(R.id.home_button);
        Button.setVisibility(View.VISIBLE);
        
		// When opened with the registration title, the latest-book footer item shows its selected
		// image instead of its button; EXTRA_TITLE must be present, or this comparison throws.
		if(mTitle.equals(getString(R.string.idpass_regist_title))){
			ImageView Selected2 = (ImageView) findViewById(R.id.latestbook_selected);		
	        ImageButton Button2 = (ImageButton) findViewById(R.id.latestbook);
	        Button2.setVisibility(View.INVISIBLE);
	        Selected2.setVisibility(View.VISIBLE);;		
		}	

        mWebView = (CustomWebView) findViewById(R.id.webview);
    	mWebView.getSettings().setLoadWithOverviewMode(true);
    	mWebView.getSettings().setUseWideViewPort(true);
        // Page script reaches JavaScriptBridge as "bridge" and uses it to store page state in this
        // activity's fields.
        mWebView.addJavascriptInterface(new JavaScriptBridge(), "bridge");
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only "actibook:" links are handled, rewritten to the app's own scheme
				if (url.startsWith("actibook:")) {
		    		// While offline the link is still consumed (returns true) but nothing is
		    		// launched. String.replace swaps every "actibook" in the URL for the
		    		// R.string.scheme value, not only the leading one.
		    		if (mIsConnected) {
						String appScheme = getString(R.string.scheme);
		    			url = url.startsWith("actibook") ? (url).replace("actibook", appScheme) : (url);
		    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));		    			
		    			// Request code 0 is the only one onActivityResult handles.
		    			startActivityForResult(intent, 0);
		    		}
					return true;
				}
				// Returning false lets the WebView load every other URL itself.
				return false;
			}
		});
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginsEnabled(true);
    	ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
    	// No active network means no connection: the alert ends the activity with RESULT_OFFLINE,
    	// and a blank page is loaded in the meantime.
    	if (cm.getActiveNetworkInfo() == null) {
			mIsConnected = false;                
			showOfflineAlert();
            url = "about:blank";
        }
		mWebView.loadUrl(url);
        mHistoryTitle = mTitle;
        mHistoryUrl = url;
        mWebView.getSettings().setBuiltInZoomControls(true);
        setTranslationToBookShelfButtonClickEvent();
		setTranslationToLatestBookListButtonClickEvent(); 
        setTranslationToConfigButtonClickEvent();
        
    }
    
    /**
     * Pressing OK sets RESULT_OFFLINE before finishing, so a caller that used
     * startActivityForResult sees the offline case.
     */
    public void showOfflineAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.addbook_at_offline);
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                setResult(AppConstants.RESULT_OFFLINE);
                finish();
            }
        });
        builder.show();
    }
    
    
	@Override
	public void onStart() {
		super.onStart();
		
	    // Storage comes first from the "book_path" extra; once a book is chosen it is switched to
	    // that book's id.
	    mStorage = StorageUtil.getStorageInstance(this,
	            getIntent().getStringExtra("book_path"));
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(BookRegisterTopActivity.this);
		// Model singleton used by streamingModeSelected, downloadModeSelected and
		// transitionToViewer.
		mHistoryBookModel = HistoryBookModel.getInstance(this);
	}
	
	
    @Override
    protected void onPause() {
        super.onPause();
        // WebView.pauseTimers pauses JavaScript timers for all WebViews in the process, and
        // onResume resumes them.
        mWebView.pauseTimers();

        // When the activity is finishing, the page is replaced with a blank one and the web view
        // is detached by swapping the content view.
        if (isFinishing()) {
            mWebView.loadUrl("about:blank");
            setContentView(new FrameLayout(this));
        }
				
		// Pairs with the registration in onResume; clearing the field means each resume builds a
		// new receiver.
		unregisterReceiver(mConnectivityReceiver);
        mConnectivityReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.resumeTimers();
        // Reads the NetworkInfo extra of each connectivity broadcast and copies its connected
        // state into mIsConnected.
        mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(
                		ConnectivityManager.EXTRA_NETWORK_INFO);
                mIsConnected = ni.isConnected();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectivityReceiver, filter);

    }
    
    @Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {

    	// Only results from the scheme-link launch (request code 0) are handled; other codes and
    	// unknown result codes are ignored.
    	if(requestCode==0){

    		// After a book is registered, asks whether to view it; yes passes the result intent
    		// on, so the entry is looked up by its "book_id" extra.
    		if(resultCode == AppConstants.RESULT_BOOK_ADD_DIALOG) {
    			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BookRegisterTopActivity.this);
        		alertDialogBuilder.setMessage(getString(R.string.view_book_check_dialog_message));
        		alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    			        showReadingModeSelectDialog(data);
    				}
        		});
    			alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();
    				}
        		});

    			AlertDialog alertDialog = alertDialogBuilder.create();
    			// show
    			alertDialog.show();
            } else if (resultCode == AppConstants.RESULT_BOOK_ADDED_DIALOG) {
            	// Same confirmation with a different message; the empty "no" handler leaves the
            	// default dismissal to close the dialog.
            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BookRegisterTopActivity.this);

            	alertDialogBuilder.setMessage(getString(R.string.book_added_dialog_message));
				alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showReadingModeSelectDialog(data);
					}
				});
        		alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        			}
        		});

        		AlertDialog alertDialog = alertDialogBuilder.create();
        		alertDialog.show();
            } else if (resultCode == AppConstants.RESULT_BOOK_RELOAD_DIALOG) {
            	// Stores the entry for the returned "book_id" before asking; after confirmation
            	// BookReloadConfirmed calls showReadingModeSelectDialog(null), which reuses this
            	// entry.
            	HistoryBookModel	historyBookModel = HistoryBookModel.getInstance(this);
            	mHistoryBookForReloadConfirmed = historyBookModel.getHistoryBookByBookId(data.getStringExtra("book_id"));
            	BookUtil.showReloadConfirmDialog(this, this);
            }



        }
				
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes the three footer items for the new orientation. Each size is a string resource
        // scaled by scaledDensity and rounded by adding 0.5 before truncation; for example 53 at
        // scale 1.5 gives 79.5 + 0.5 = 80.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scale = dm.scaledDensity;
        
    	if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            // Each item's image and button share one params object, and each item needs its own
            // object.
            lp.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_home_width_port)) *  scale + 0.5f);
            lp.height = (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_port)) *  scale + 0.5f);
            ImageView iv = (ImageView) this.findViewById(R.id.home_selected);
            iv.setBackgroundResource(R.drawable.home_button_selected);
            ImageButton ib = (ImageButton)this.findViewById(R.id.home_button);
            ib.setBackgroundResource(R.xml.home);
            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);
            
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(0, 0);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp1.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_latest_width_port)) *  scale + 0.5f);
            lp1.height = (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_port)) *  scale + 0.5f);
            ImageView iv1 = (ImageView) this.findViewById(R.id.latestbook_selected);
            iv1.setBackgroundResource(R.drawable.latestbook_button_selected);
            ImageButton ib1 = (ImageButton)this.findViewById(R.id.latestbook);
            ib1.setBackgroundResource(R.xml.latestbook);
            iv1.setLayoutParams(lp1);
            ib1.setLayoutParams(lp1);
            
            // A fresh params object is needed because the previous one is already attached to the
            // home views, so changing it would resize them too.
            lp = new RelativeLayout.LayoutParams(0, 0);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_config_width_port)) *  scale + 0.5f);
            lp.height = (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_port)) *  scale + 0.5f);
            iv = (ImageView) this.findViewById(R.id.config_selected);
            iv.setBackgroundResource(R.drawable.config_button_selected);
            ib = (ImageButton)this.findViewById(R.id.config);
            ib.setBackgroundResource(R.xml.config);
            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);
    	}else{
            // Landscape does the same with the _land size resources and drawables.
            lp.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_home_width_land)) *  scale + 0.5f);
            lp.height = (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_land)) *  scale + 0.5f);
            ImageView iv = (ImageView) this.findViewById(R.id.home_selected);
            iv.setBackgroundResource(R.drawable.home_button_selected_land);
            ImageButton ib = (ImageButton)this.findViewById(R.id.home_button);
            ib.setBackgroundResource(R.xml.home_land);
            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);
            
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(0, 0);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp1.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_latest_width_land)) *  scale + 0.5f);
            lp1.height = (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_land)) *  scale + 0.5f);
            ImageView iv1 = (ImageView) this.findViewById(R.id.latestbook_selected);
            iv1.setBackgroundResource(R.drawable.latestbook_button_selected_land);
            ImageButton ib1 = (ImageButton)this.findViewById(R.id.latestbook);
            ib1.setBackgroundResource(R.xml.latestbook_land);
            iv1.setLayoutParams(lp1);
            ib1.setLayoutParams(lp1);
            
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(0, 0);
            lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp2.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_config_width_land)) *  scale + 0.5f);
            lp2.height = (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_land)) *  scale + 0.5f);
            iv = (ImageView) this.findViewById(R.id.config_selected);
            iv.setBackgroundResource(R.drawable.config_button_selected_land);
            ib = (ImageButton)this.findViewById(R.id.config);
            ib.setBackgroundResource(R.xml.config_land);
            iv.setLayoutParams(lp2);
            ib.setLayoutParams(lp2);
    	}       
    }	


	/**
	 * Methods called by page script through "bridge"; null ids and names are stored as "", so the
	 * fields are never null.
	 */
	final class JavaScriptBridge {
		public JavaScriptBridge() {
		}
		
    	public void savePageNo(String message) {		
			// Integer.valueOf parses the text, so "3" gives 3, and non-numeric text throws
			// NumberFormatException.
			mPageNo = Integer.valueOf(message);
    	}
    	
    	public void saveCategoryId(String id) {
			mCategoryId = id == null ? "" : id;
    	}
    	
    	public void saveCategoryName(String name) {
			mCategoryName = name == null ? "" : name;
    	}
    	
    	public void saveCompanyId(String id) {
			mCompanyId = id == null ? "" : id;
    	}
    	
    	public void saveCompanyName(String name) {
			mCompanyName = name == null ? "" : name;
    	}
    }

	/**
	 * setTranslationToBookShelfButtonClickEvent
	 */	
	private void setTranslationToBookShelfButtonClickEvent() {
		// Goes to BookShelfActivity by default. A CalledClass of "BookListActivity" or
		// "HistoryBookListActivity" picks that list instead, and any other value or null keeps the
		// bookshelf.
		ImageView listButton = (ImageView) findViewById(R.id.home_button);
		listButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
						System.out.println("647home_button");
		    			Intent intent = new Intent();                	
		                intent.setClass(BookRegisterTopActivity.this.getApplicationContext(), BookShelfActivity.class);
		                if (mCalledClassName != null) {
		                    if (mCalledClassName.equals("BookListActivity")) {
		                        intent.setClass(BookRegisterTopActivity.this.getApplicationContext(), BookListActivity.class);
		                    }
		                    else if (mCalledClassName.equals("HistoryBookListActivity")) {
		                        intent.setClass(BookRegisterTopActivity.this.getApplicationContext(), HistoryBookListActivity.class);
		                    }
		                }
		                startActivity(intent);
	
				
				
			}
		});
	}	
	
	/**
	 *  ListenerSettingLatestBookListButtonClickEvent
	 */
	private void setTranslationToLatestBookListButtonClickEvent() {
			// Relaunches this activity with the registration URL and title and forwards
			// CalledClass; finish() keeps the instances from stacking. The new instance's title
			// matches idpass_regist_title, so its onCreate shows this footer item as selected.
			ImageButton latestBookButton = (ImageButton) findViewById(R.id.latestbook);
			latestBookButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					System.out.println("776");
					Intent intent = new Intent(BookRegisterTopActivity.this.getApplicationContext(),
							BookRegisterTopActivity.class);			
					intent.putExtra("url",BookRegisterTopActivity.this.getResources().getString(R.string.idpass_regist_url));
					intent.putExtra("title",BookRegisterTopActivity.this.getResources().getString(R.string.idpass_regist_title));
		            intent.putExtra("CalledClass", mCalledClassName);
		            startActivity(intent);
		            finish();
				}
			});
	
			// The selected image opens the latest-book URL and title, but only when
			// mIsChangeViewPage is true.
			ImageView selected = (ImageView) findViewById(R.id.latestbook_selected);
			selected.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					System.out.println("679latestbook_selected");
					if (mIsChangeViewPage) {
						Intent intent = new Intent(BookRegisterTopActivity.this.getApplicationContext(),
								BookRegisterTopActivity.class);
						
						intent.putExtra("url",BookRegisterTopActivity.this.getResources().getString(R.string.latestbook_regist_url));
				    	intent.putExtra("title",BookRegisterTopActivity.this.getResources().getString(R.string.latestbook_regist_title));	
			            intent.putExtra("CalledClass", mCalledClassName);
			            startActivity(intent);
			            finish();
					}
				}
			});
	}
	
	/**
	 * ListenerSettingSettingButtonForTranslationClickEvent
	 */
	private void setTranslationToConfigButtonClickEvent() {
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing ConfigActivity in the task to the front
			// and clears activities above it, instead of stacking a second one.
			ImageButton translationConfigButton = (ImageButton) findViewById(R.id.config);
			translationConfigButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BookRegisterTopActivity.this.getApplicationContext(),
							ConfigActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
	}
	
    /**
     * Picks a reading mode and opens the book. Non-null data resets the entry from its "book_id"
     * extra, and null keeps the current one. If the book lacks download mode it streams, if it
     * lacks streaming it downloads, and if it has both, was opened from a result and was read
     * before, it reuses the stored mode. Otherwise a chooser is shown, which is what always
     * happens with null data when both modes exist.
     */
    private void showReadingModeSelectDialog(final Intent data){
    	
        if(data != null) {
        	HistoryBookModel historyBookModel = HistoryBookModel.getInstance(this);
    		mHistoryBookForReloadConfirmed = historyBookModel.getHistoryBookByBookId(data.getStringExtra("book_id"));
        }
    	
		// Must come before getBookFilePath, which resolves the metadata file against mStorage.
		mStorage = StorageUtil.getStorageInstance(this, mHistoryBookForReloadConfirmed.getId());
		BookXMLParser bookXMLParser = new BookXMLParser();
		// Parses the book's "ibook.xml" with the device key and uses the first parsed entry as the
		// Book.
		final Book book = (Book) bookXMLParser.parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()), mKey, false).get(0);        

        if(!book.getIsHavingDownloadMode()){
        	
        	streamingModeSelected(book);
        
        }else if(!book.getIsHavingStreamingMode()){

        	downloadModeSelected(book);
        	
        }else if(data != null && mHistoryBookForReloadConfirmed.isReaded()){

        	// A book already read reopens in the mode chosen last time, with no dialog.
        	if(mHistoryBookForReloadConfirmed.isDownloadModeSelected()){
				downloadModeSelected(book);
        	}else{
				streamingModeSelected(book);
        	}
        	
        }else{
			ViewGroup root =
					(ViewGroup) this.findViewById(R.id.layout_about_root);
			View layout = getLayoutInflater().inflate(R.layout.about, root);
			// Dialog padding depends on the device manufacturer, via Util.getDialogPadding.
			int pad = Util.getDialogPadding(Build.MANUFACTURER);
			layout.setPadding(pad, pad, pad, pad);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			// set layout
			alertDialogBuilder.setView(layout);
			// Not cancelable, so the dialog closes only through its three buttons. Its buttons are
			// looked up after show(), because the dialog's views can be found only once it is
			// shown.
			alertDialogBuilder.setCancelable(false);
			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			alertDialog.findViewById(R.id.streeming).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
							streamingModeSelected(book);
						}
					});

			alertDialog.findViewById(R.id.download).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
							downloadModeSelected(book);
						}
					});

			// Cancel only closes the dialog; no history is written and no viewer starts.
			alertDialog.findViewById(R.id.cancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
        }
    }
    
    
    /**
     * Stamps the current time, marks the entry read, fills it from the parsed Book, saves it and
     * opens the viewer. It differs from downloadModeSelected only in the third argument, false
     * here.
     */
    public void streamingModeSelected(Book book){
    	
       	
    	mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
		mHistoryBookForReloadConfirmed.setReaded(true);
	    mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);
		
    	mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
	    
	    transitionToViewer(mHistoryBookForReloadConfirmed);
    	
    }
    
    /**
     * Mirror of streamingModeSelected with the third argument true, so transitionToViewer sees the
     * download choice through isDownloadModeSelected.
     */
    public void downloadModeSelected(Book book){
    	
		
    	mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());;
    	mHistoryBookForReloadConfirmed.setReaded(true);
    
	    mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);
		 
	    mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);

	    transitionToViewer(mHistoryBookForReloadConfirmed);
	    
    }
    
	/**
	 * Builds a Viewer from the history entry and preferences, then starts it. Storage is switched
	 * to the book id so its cache dir becomes the book path, and the status bar height is saved
	 * into AppInfo before start.
	 */
	private void transitionToViewer(HistoryBook historyBook) {
		// A missing "is_rich" preference reads as false, which gives turn style 2.
		boolean mIsRich = mSharedPreferences.getBoolean("is_rich", false);
		Viewer viewer = new Viewer(this);
    	mStorage = StorageUtil.getStorageInstance(this, historyBook.getId());

		if (mIsRich == true) { 
			viewer.setTurnStyle(1);
		} else {
			viewer.setTurnStyle(2);
		}

		viewer.setBookUrl(historyBook.getBookUrl());
		viewer.setUserID(historyBook.getUserID());
		viewer.setUserGroupID(historyBook.getUserGroupID());
		viewer.setBookId(historyBook.getId());
		viewer.setAuthorString(historyBook.getAuthorString());
		viewer.setIsDrm(historyBook.isDrm());
		viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());
		viewer.setBookPath(mStorage.getCacheDir());
		
		/*
		 * Set view mode (3: download, 4: streaming).
		 */
		if (historyBook.isDownloadModeSelected()) {
			viewer.setViewMode(3);
		} else {
			viewer.setViewMode(4);
		}

		// The download listener is passed as a class name, not an instance.
		viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		viewer.setIsSpread(PreferenceManager.getDefaultSharedPreferences(this).
				getBoolean("is_spread", false));
		AppInfo.setStatusBarHeight(Util.getStatusBarHeight(getWindow()));
		
		// Each flag that is still unset is set and saved, so one launch can write the entry up to
		// two more times after the earlier insert or update.
		if(!historyBook.isInBookShelf()){
			historyBook.setIsInBookShelf(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
		}
		if(!historyBook.isInHistoryList()){
			historyBook.setIsInHistoryList(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
		}
		
		// A Viewer_Exception is only printed; the user sees nothing and stays on this page.
		try {
			viewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * change Title Layout by the visibility of the HistoryBack and display config buttons
	 */
	private void changeTitleLayout() {
		// When either the history-back or display-config button is visible, the title wraps its
		// content between linearLayout1 and linearLayout2; otherwise it fills the parent. The
		// first branch expects both layouts to exist.
		ImageButton historyBack = (ImageButton) findViewById(R.id.historyback);
		ImageButton displayconfig = (ImageButton) findViewById(R.id.displayconfig_button);
		if ((historyBack != null && historyBack.getVisibility() == View.VISIBLE) || (displayconfig != null && displayconfig.getVisibility() == View.VISIBLE)) {
			LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
			LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
			TextView title = (TextView) findViewById(R.id.title);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.RIGHT_OF, linearLayout1.getId());
			layoutParams.addRule(RelativeLayout.LEFT_OF, linearLayout2.getId());
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			title.setLayoutParams(layoutParams);
		} else {
			TextView title = (TextView) findViewById(R.id.title);
			if (title != null) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				title.setLayoutParams(layoutParams);
			}
		}
	}
	
	/**
	 * Returns the path of the book metadata file in the current storage cache.
	 * 
	 * @param bookId   
	 * @return FilePath 
	 */
	private final String getBookFilePath(String bookId) {
		// The path comes from mStorage alone, so callers must first point mStorage at the book, as
		// showReadingModeSelectDialog does.
		return mStorage.getCachePath("ibook.xml");
	}

	@Override
	public void BookReloadConfirmed() {
		
		// Null data makes the dialog reuse the entry stored by the reload branch and skip the
		// reuse-previous-mode case.
		showReadingModeSelectDialog(null);
		
	}
}
