/*
 * A form that adds a user link to the current page: either an in-book link to a page picked from a
 * spinner, or an external URL typed into a field. Two buttons switch mKindLink between 0 and 1 and
 * swap which input is visible. The add button builds a Link from book id, current page, target or
 * URL, comment and kind, stores it through LinkModel, and returns RESULT_OK.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.entity.Link;
import com.raldebex.ebookviewer.model.LinkModel;

public class RegistryLinkActivity extends Activity {
    
	private final static String TAG = "RegistryLink";
	private LinkModel mRegistLinkModel;
	/**
	 * Defaults to -1 when the caller passes no page.
	 */
	private static int mPageNo;
	private int mPageCount;
	static private String mBookId;
	/**
	 * 0 means in-book link and 1 means external URL; it starts at 0 to match the initially hidden
	 * URL field.
	 */
	private int mKindLink;

	public void onCreate(Bundle savedInstanceState) {
       
            super.onCreate(savedInstanceState);
            
            setContentView(R.layout.registlink);
            // LinkModelのインスタンス化
            mRegistLinkModel = LinkModel.getInstance(this);
            
            final Spinner linkpage = (Spinner)findViewById(R.id.registlink_page);
            final EditText linkUrl = (EditText)findViewById(R.id.registlink_url);
            final EditText linkcomment = (EditText)findViewById(R.id.registlink_comment);
            final TextView tView = (TextView)findViewById(R.id.registlink_text);
            
    		Intent intent = getIntent();
    		mBookId = intent.getStringExtra("book_id");
    		mPageNo = intent.getIntExtra("page_no", -1);
    		mPageCount = intent.getIntExtra("index", 0);
    		
    		mKindLink = 0;
    		linkUrl.setVisibility(View.GONE);
    		
    		// キャンセルボタン
    		final ImageView cancelButton = (ImageView) findViewById(R.id.cancel);
    		cancelButton.setOnClickListener(new android.view.View.OnClickListener()
    		{			
    			@Override
    			public void onClick(View v)
    			{				
    				// Finishes without setting a result, so the caller receives RESULT_CANCELED.
    				RegistryLinkActivity.this.finish();
    			}		
    		});
    		
    		
    		// 書籍内リンク追加
    		final Button btninlink = (Button)findViewById(R.id.btn_inlink);
    		btninlink.setOnClickListener(new android.view.View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				
    				//1.edit text 非表示 2. Splineer 表示
    				linkUrl.setVisibility(View.GONE);
    				linkpage.setVisibility(View.VISIBLE);
    				
    				tView.setText("対象ページ");
    				
    				mKindLink = 0;
    			}
    		});
    		
    		// 外部リンク追加
    		final Button btnoutlink = (Button)findViewById(R.id.btn_outlink);
    		btnoutlink.setOnClickListener(new android.view.View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				//2. edit text 表示 3.Splineer 非表示
    				linkUrl.setVisibility(View.VISIBLE);
    				linkpage.setVisibility(View.GONE);
    				
    				tView.setText("URL");
    				
    				mKindLink = 1;                  	
    			}
    		});
    		
    		// リンク追加ボタン
    		final Button btnaddlink = (Button)findViewById(R.id.btn_addlink);
    		btnaddlink.setOnClickListener(new android.view.View.OnClickListener() {
    			@Override
    			public void onClick(View v) { 
        			Link link = new Link();

        			link.setBookId(mBookId);
        			link.setPage(mPageNo);

        			
        			if(mKindLink == 0){
    	    			Spinner linkpage = (Spinner)findViewById(R.id.registlink_page);
    	    			//対象ページを選択したらセット
            			link.setGoToLinkPageNo(linkpage.getSelectedItemPosition() + 1);
            			
        			}else if(mKindLink == 1){
            			link.setUrl(linkUrl.getText().toString());
        			
        			}
        			link.setComment(linkcomment.getText().toString());

        			
        			
        			link.setKind(mKindLink);
        			// Only the field for the chosen kind is filled in; the other stays unset on
        			// the stored link.
        			mRegistLinkModel.insertLink(link);
        			
    				setResult(RESULT_OK);
					finish();
				
    			}
    		});
    		
    		initSpinners();
	}

	// ページ選択スピナー初期化
	private void initSpinners() {
		Spinner spinner = (Spinner) findViewById(R.id.registlink_page);
		
		// Offers pages 1 through mPageCount; a count of 0 leaves the spinner empty.
		String[] strList = new String[mPageCount];
		for(int i = 0; i < mPageCount; i++){
			strList[i] = Integer.toString(i + 1);
		}

		//setting arrayList adapter to the spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strList);
		spinner.setAdapter(adapter);
	}
}
