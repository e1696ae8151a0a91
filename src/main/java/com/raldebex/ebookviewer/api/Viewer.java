/*
 * Gathers book, user and display options through setters into mutable fields. start() then checks
 * that the book id, URL and save path are non-null and non-empty, and packs every option as Intent
 * extras to launch a viewer activity. The turn style picks RichViewerActivity or
 * SlideViewerActivity, while start(Class) launches whatever activity class the caller names. The
 * constructor first pushes the activity's resources and package name into AppInfo as shared static
 * state. Setters may run in any order, and only the values held at the moment start() runs are
 * sent, so the same Viewer can be changed and started again.
 */
package com.raldebex.ebookviewer.api;

import android.app.Activity;
import android.content.Intent;

import com.raldebex.ebookviewer.activity.viewer.RichViewerActivity;
import com.raldebex.ebookviewer.activity.viewer.SlideViewerActivity;
import com.raldebex.ebookviewer.api.exception.Viewer_Exception;
import com.raldebex.ebookviewer.api.exception.Viewer_NotSetBookId_Exception;
import com.raldebex.ebookviewer.api.exception.Viewer_NotSetBookUrl_Exception;
import com.raldebex.ebookviewer.api.exception.Viewer_NotSetSavePath_Exception;
import com.raldebex.ebookviewer.global.AppInfo;

public class Viewer
{
    /**
     * Page-turn styles and view modes use separate numbers (1 and 2 versus 3 and 4), so a value
     * from one set is rejected by the other setter.
     */
    public static final int TURN_STYLE_RICH  = 1;
    public static final int TURN_STYLE_SLIDE = 2;
    public static final int VIEW_MODE_DOWNLOAD  = 3;
    public static final int VIEW_MODE_STREAMING = 4;

    private final Activity mActivity;
    private String mUserID;
    private String mUserGroupID;
    private String mBookId;
    private String mBookUrl;
    private String mAuthorString;
    private boolean mIsDrm;
    private boolean mIsSpread;
    private int mTurnStyle;
    private int mViewMode;
    private String mBookPath;
    private boolean mDownloadCompleted;
    private String mListener;
    /**
     * One-based page number that stays 0 if setPageNo is never called, so start() then sends
     * page_no -1, while setPageNo(5) sends 4.
     */
    private int mPageNo;
    /**
     * Stays null unless setSearchWord is called, and start() then sends a null search_keyword.
     */
    private String mSearchWord;

    public Viewer( Activity activity )
    {
        mActivity = activity;

        //pass enviroment info
        AppInfo.setResources( mActivity.getResources() );
        AppInfo.setPackageName( mActivity.getPackageName() );

        // Empty defaults make start() throw until the book id, URL and save path are set; mPageNo
        // and mSearchWord are left at 0 and null.
        mBookId = "";
        mBookUrl = "";
        mUserID = "";
        mUserGroupID = "";
        mAuthorString = "";
        mIsDrm = false;
        mIsSpread = false;
        mTurnStyle = TURN_STYLE_RICH;
        mViewMode = VIEW_MODE_DOWNLOAD;
        mBookPath = "";
        mDownloadCompleted = false;
        mListener = "";
    }

    public void start() throws Viewer_Exception
    {
        Intent intent = new Intent();
        // Only TURN_STYLE_RICH picks the rich viewer; setTurnStyle admits no value but 1 or 2, so
        // the else branch means TURN_STYLE_SLIDE.
        if ( mTurnStyle == TURN_STYLE_RICH )
        {
            intent.setClass( mActivity, RichViewerActivity.class );
        }
        else
        {
            intent.setClass( mActivity, SlideViewerActivity.class );
        }

        // Checks run in the order id, URL, path, and the first one that is null or empty throws,
        // so a Viewer with none of them set reports only the missing id. The null author fallback
        // is reached only after all three checks pass.
        if ( mBookId == null || mBookId.equals( "" ) )
        {
            throw new Viewer_NotSetBookId_Exception();
        }
        else if ( mBookUrl == null || mBookUrl.equals( "" ) )
        {
            throw new Viewer_NotSetBookUrl_Exception();
        }
        else if ( mBookPath == null || mBookPath.equals( "" ) )
        {
            throw new Viewer_NotSetSavePath_Exception();
        }
        else if ( mAuthorString == null )
        {
            mAuthorString = "";
        }

        intent.putExtra( "book_id", mBookId );
        intent.putExtra( "book_url", mBookUrl );
        intent.putExtra( "userID", mUserID );
        intent.putExtra( "groupID", mUserGroupID );
        intent.putExtra( "author_string", mAuthorString );
        intent.putExtra( "is_drm", mIsDrm );
        intent.putExtra( "is_spread", mIsSpread );
        intent.putExtra( "book_path", mBookPath );
        intent.putExtra( "is_download_completed", mDownloadCompleted );
        // VIEW_MODE_STREAMING, the only other value setViewMode allows, yields false.
        intent.putExtra( "is_download_mode", ((mViewMode == VIEW_MODE_DOWNLOAD) ? true : false) );
        intent.putExtra( "download_process_listener", mListener );
        intent.putExtra( "page_no", mPageNo - 1 ); // passed on as a zero-based page index
        intent.putExtra( "search_keyword", mSearchWord);
        mActivity.startActivity( intent );
    }
    
    
    /**
     * Same checks and extras as start(), but launches the given activity class and sends no
     * page_no or search_keyword extras.
     */
    public void start( Class<?> activity ) throws Viewer_Exception
    {
        Intent intent = new Intent();
        intent.setClass( mActivity, activity );

        if ( mBookId == null || mBookId.equals( "" ) )
        {
            throw new Viewer_NotSetBookId_Exception();
        }
        else if ( mBookUrl == null || mBookUrl.equals( "" ) )
        {
            throw new Viewer_NotSetBookUrl_Exception();
        }
        else if ( mBookPath == null || mBookPath.equals( "" ) )
        {
            throw new Viewer_NotSetSavePath_Exception();
        }
        else if ( mAuthorString == null )
        {
            mAuthorString = "";
        }

        intent.putExtra( "book_id", mBookId );
        intent.putExtra( "book_url", mBookUrl );
        intent.putExtra( "userID", mUserID );
        intent.putExtra( "groupID", mUserGroupID );
        intent.putExtra( "author_string", mAuthorString );
        intent.putExtra( "is_drm", mIsDrm );
        intent.putExtra( "is_spread", mIsSpread );
        intent.putExtra( "book_path", mBookPath );
        intent.putExtra( "is_download_completed", mDownloadCompleted );
        intent.putExtra( "is_download_mode", ((mViewMode == VIEW_MODE_DOWNLOAD) ? true : false) );
        intent.putExtra( "download_process_listener", mListener );
        mActivity.startActivity( intent );
    }


    /**
     * Null is accepted here; start() treats it like an empty id and throws
     * Viewer_NotSetBookId_Exception.
     */
    public void setBookId( String id )
    {
        mBookId = id;
    }

    public void setUserID( String id )
    {
        mUserID = id;
    }
    public void setUserGroupID( String groupID )
    {
        mUserGroupID = groupID;
    }

    public void setBookUrl( String url )
    {
        mBookUrl = url;
    }
    
    public void setAuthorString( String pString )
    {
        mAuthorString = pString;
    }

    public void setIsDrm( boolean isDrm )
    {
        mIsDrm = isDrm;
    }
    
    public void setIsSpread( boolean pIsSpread )
    {
        mIsSpread = pIsSpread;
    }

    /**
     * Anything but TURN_STYLE_RICH or TURN_STYLE_SLIDE throws IllegalArgumentException and keeps
     * the previous style; setViewMode below follows the same rule for its two modes.
     */
    public void setTurnStyle( int pStyle )
    {
        if ( (pStyle == TURN_STYLE_RICH) || (pStyle == TURN_STYLE_SLIDE) )
        {
            mTurnStyle = pStyle;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    public void setViewMode( int pViewMode )
    {
        if ( (pViewMode == VIEW_MODE_DOWNLOAD) || (pViewMode == VIEW_MODE_STREAMING) )
        {
            mViewMode = pViewMode;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Null or empty makes start() throw Viewer_NotSetSavePath_Exception; the path is passed on as
     * book_path without being checked on disk here.
     */
    public void setBookPath( String path )
    {
        mBookPath = path;
    }

    public void setDownloadProcessListener( String pListener )
    {
        mListener = pListener;
    }

    public void setDownloadCompleted( boolean pCompleted )
    {
        mDownloadCompleted = pCompleted;
    }

	public void setPageNo(int pageNo) {
		mPageNo = pageNo;
	}

	public void setSearchWord(String searchWord) {
		mSearchWord = searchWord;
	}
}
