/*
 * Plays one page's video and hands control back to the viewer that launched it through an activity
 * result. onCreate reads the page number, page count and direction from intent extras and the
 * spread setting from default shared preferences. It checks the local file against the page
 * record's stored movie size, rejects an empty file, then wires the touch, completion and error
 * listeners; onResume starts playback. Each path that leaves on its own stops playback, clears
 * BaseViewerActivity.mIsVideoPlay and finishes. Normal exits return
 * RESULT_RETURN_FROM_VIDEO_PLAYER with a target page; failures return
 * RESULT_VIDEO_PLAYER_MEDIA_ERROR_OCCURRED with the video's page number.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.raldebex.ebookviewer.activity.viewer.BaseViewerActivity;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.entity.Page;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.model.PageModel;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.util.ViewerUtil;

import java.io.File;

public class VideoPlayerActivity extends Activity {
    /**
     * X positions of the last ACTION_DOWN and ACTION_UP on the video, compared by
     * FlickTouchListener to tell the flick direction.
     */
    private float currentX;
    private float lastTouchX;

    /**
     * Page state taken from the launching intent and passed unchanged to ViewerUtil.getNextPageNo
     * when a flick or the back key picks the page to return to.
     */
    int mPageCount;
    int mPageNo;

    boolean mIsSpread;
    boolean mIsToRight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppInfo.getLayoutIdentifier("video_player"));
        
        Intent intent = getIntent();
        
        String videoFilePath = intent.getStringExtra("video_file_path");
        // Used with page_no to look up the Page record that holds the expected movie size.
        String mBookId = intent.getStringExtra("book_id");
        mPageNo = intent.getIntExtra("page_no", 0);
        mPageCount = intent.getIntExtra("total", 0);
        mIsToRight = intent.getBooleanExtra("is_to_right", false);
        // Spread mode comes from default shared preferences under "is_spread", not from the
        // intent, and is false when unset.
        mIsSpread = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_spread", false);
        
        VideoView vv = (VideoView) findViewById(AppInfo.getIdIdentifier("video"));
        videoFilePath =  FileCache.replaceSystemFileName(videoFilePath);
        
        PageModel pageModel = PageModel.getInstance(this);
        Page page = pageModel.getPage(mBookId, mPageNo);
        // The model is closed right after the lookup; only the returned Page is used afterwards.
        pageModel.close();
        
        //すでにダウンロード済みの場合はすでにムービーサイズがわかっているものは容量を比べる
        if(page.getMovieSize() != null && !page.getMovieSize().equals("0")) {
        	File file = new File(videoFilePath);
            // Example: stored size "2048" with a 1024-byte file on disk gives a mismatch, so the
            // partial file is reported as a media error and onCreate returns before any listener
            // is attached. A null or "0" size skips this check.
            if(file.length() != Long.parseLong(page.getMovieSize()) ) {
            	Log.e("VideoPlayer", AppInfo.getString("video_download_not_finished_message"));
    			transitionToViewerAndNotifyMediaError();
    			return;
            }
        }
    	
    	// Also catches an empty file when no movie size is recorded; File.length() is 0 for a file
    	// that does not exist.
    	if (new File(videoFilePath).length() == 0) {
    		transitionToViewerAndNotifyMediaError();
    		return;
    	}
  
        vv.setOnTouchListener(new FlickTouchListener());
        
        vv.requestFocus();
        
		// A failure here is only printed; the activity stays open and onResume still calls
		// start().
		try {
			vv.setVideoPath(videoFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        vv.requestFocusFromTouch();
        vv.setKeepScreenOn(true);
        // At the end of playback the viewer is sent back to the same page: index equals mPageNo
        // and course is -1. The back key instead goes through getNextPageNo(-1).
        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				VideoView vv = (VideoView) findViewById(AppInfo.getIdIdentifier("video"));
				vv.stopPlayback();
			
				Intent intent = new Intent();
	            intent.putExtra("pre_page_no", mPageNo);
	            intent.putExtra("index", mPageNo );
	            intent.putExtra("course", -1);
				setResult(AppConstants.RESULT_RETURN_FROM_VIDEO_PLAYER, intent);
				BaseViewerActivity.mIsVideoPlay = false;
				finish();
			}});
        
        // Every error code leads to the same media-error result; the switch only changes the log
        // text. Returning true marks the error as handled, so VideoView skips its own error
        // handling.
        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch(what){
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					Log.v("useVideoView", "ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
					transitionToViewerAndNotifyMediaError();
					break;		
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					Log.v("useVideoView", "ERROR_SERVER_DIED");
					transitionToViewerAndNotifyMediaError();
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					Log.v("useVideoView", "ERROR_UNKNOWN");
					transitionToViewerAndNotifyMediaError();
					break;
				default:
					Log.v("useVideoView", "UNKNOWN_ERROR");
					transitionToViewerAndNotifyMediaError();
					break;
				}
				return true;
			}});

    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VideoView vv = (VideoView) findViewById(AppInfo.getIdIdentifier("video"));

        // start() runs on every resume, not only once after onCreate.
        vv.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VideoView vv = (VideoView) findViewById(AppInfo.getIdIdentifier("video"));
        // Releases the player when the activity is destroyed, whichever path led here.
        vv.stopPlayback();
    }
 
    /**
     * Turns a direction into the normal result. 1 and 0 pass through, and any other value is
     * treated as -1. pre_page_no carries the current page and index carries the page chosen by
     * getNextPageNo.
     */
    private void transitionToViewer(int cource){

        VideoView vv = (VideoView) findViewById(AppInfo.getIdIdentifier("video"));
        vv.stopPlayback();
    	
        Intent intent = new Intent();
        intent.putExtra("pre_page_no", mPageNo);
        if (cource == 1){      	
        	int nextPageNo = getNextPageNo(1);
            intent.putExtra("index", nextPageNo );
            intent.putExtra("course", 1);
        }else if (cource == 0){
        	int nextPageNo = getNextPageNo(0);
            intent.putExtra("index", nextPageNo);
            intent.putExtra("course", 0);
        }else {
        	int nextPageNo = getNextPageNo(-1);
        	intent.putExtra("index", nextPageNo );
        	intent.putExtra("course", -1);
        }
        
        setResult(AppConstants.RESULT_RETURN_FROM_VIDEO_PLAYER, intent);
        BaseViewerActivity.mIsVideoPlay = false;
        finish();
    }
    
    /**
     * Failure exit: the result carries only the video's page number, with no index or course.
     */
    private void transitionToViewerAndNotifyMediaError() {
    	
        VideoView vv = (VideoView) findViewById(AppInfo.getIdIdentifier("video"));
        vv.stopPlayback();
    	
        Intent intent = new Intent();
        intent.putExtra("video_page_no", mPageNo);
        
        setResult(AppConstants.RESULT_VIDEO_PLAYER_MEDIA_ERROR_OCCURRED, intent);
        BaseViewerActivity.mIsVideoPlay = false;
        finish();
    }
    
    /**
     * Treats a horizontal move of at least FLICK_DIST pixels between press and release as a flick;
     * vertical movement is ignored. Example: down at x=100 and up at x=105 differ by 5, so the
     * touch is consumed with no effect. Up at x=150 is a rightward flick giving course 0, and up
     * at x=40 is leftward giving course 1.
     */
    private class FlickTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event){
            int FLICK_DIST = 10;

            switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                   lastTouchX = event.getX();

                   break;
               case MotionEvent.ACTION_UP:
                   currentX = event.getX();
                   
                   if (Math.abs(lastTouchX - currentX) < FLICK_DIST) {
                       return true;
                   }
                   if (lastTouchX < currentX) {
                       transitionToViewer(0);
                   }
                   if (lastTouchX > currentX) {
                       transitionToViewer(1);
                   }
                   break;
               default:
                   break;
            }
            
            // Every touch is consumed, so the VideoView's own onTouchEvent never runs.
            return true;
        }
    }  
    
    /**
     * The orientation is read at the moment of the call, not when the activity was created.
     */
    private int getNextPageNo(int cource) {

        return ViewerUtil.getNextPageNo(
            mPageNo, mPageCount, cource, mIsToRight, mIsSpread,
            isPortrait()
        );
    }
    
    final int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    final Boolean isPortrait() {
        // Any orientation other than portrait, including undefined, counts as not portrait.
        int orientation = getOrientation();
        return (orientation == Configuration.ORIENTATION_PORTRAIT);
    }   
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves through the normal result with course -1; other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            transitionToViewer(-1);
        }
        
        return false;
    }
}
