/*
 * Displays a book one page or one spread at a time, slides between pages with animations and
 * sharpens the shown image step by step as downloads arrive. Touch input goes first to a gesture
 * detector. Anything it does not consume goes to the SlidePageView's raw action handlers and then
 * to the base class. A page turn clears the views, cancels pending bitmap tasks and loads a coarse
 * image. bitmapDownloaded places common images, and once a page's common image is complete it
 * starts either HD or detail requests. Their tiles are painted by detailBitmapDownloaded and
 * hdBitmapDownloaded onto a mutable copy of the displayed bitmap, together with any pen overlay.
 * Page, mode, fetch flags and task managers all live in the shared mState.
 */
package com.raldebex.ebookviewer.activity.viewer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.util.DebugUtil;

/**
 * Slide型ビューア.
 * 
 */
public class SlideViewerActivity extends BaseViewerActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	/** デフォルト倍率 */
	float mDefaultScale;

	/** スライドページビュー */
	SlidePageView mSlidePage;

	/**
	 * onCreate
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		//super
		super.onCreate( savedInstanceState );
		
		//onCreate開始
		super.beginOnCreate();
		// beginOnCreate in the base class may already have ended the activity, so returning here
		// avoids inflating a layout and touching mState for an activity that is closing.
		if (isFinishing()) {
			return;
		}

		// コンテンツビューの設定
		initContentView();

		// コンテンツ生成
		initSlidePageView();

		//onCreate終了
		super.endOnCreate();
	}
	
	/**
	 * コンテンツビューの設定処理
	 */
	private void initContentView() {
		// The layout resource follows the orientation stored in mState, so this must run after
		// mState reflects the current configuration; onConfigurationChanged relies on it to swap
		// between the portrait and landscape layouts.
		if ( mState.isPortrait() ) {
			setContentView( AppInfo.getLayoutIdentifier("slide_page_portrait") );
		} else {
			setContentView( AppInfo.getLayoutIdentifier("slide_page_landscape") );
		}
	}
	
	/**
	 * SlidePageView生成処理
	 */
	private void initSlidePageView() {
		//スライドページを取得し、本情報をセット
		mSlidePage = ( SlidePageView ) findViewById( AppInfo.getIdIdentifier("current_view") );
		// The view is looked up again because setContentView creates a fresh view tree. It
		// receives display info, book height and division width from mState before any scale or
		// translation is applied.
		mSlidePage.init( this, mState.mDisplayInfo, mState.getBookHi(), mState.getBookDivWi() );
		
		//表示する際の倍率を求める
		float postScale = super.getDefaultPostScale( mState.mPageSize );
		//表示する際の位置を求める
		float transX = getDefaultTransX( mState.mPageSize );
		// Scale and offset both derive from mPageSize, so the page starts at its default fitted
		// size and position.
		float transY = getDefaultTransY( mState.mPageSize );

		//スライドページを更新
		mSlidePage.setDefaultScale( postScale );
		mSlidePage.setTranslate( transX, transY );
		// invalidate redraws with the new scale and offset. The view is then published as
		// mCurrentPageView, whose mMinScale turnPage reads when building the outgoing page image.
		mSlidePage.invalidate();
		
		//通常テキストのページに現在のページを設定
		mCurrentPageView = mSlidePage;
	}
	
	/**
	 * ConfigurationChanged
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		//super
		super.onConfigurationChanged( newConfig );
		
		//onConfigurationChanged開始
		beginOnConfigurationChanged();
		
		//BitmapTaskManagerから各ページのタスクを削除する
		mState.mDetailPageBitmapDownloadManager.deleteTasks();
		// Pending detail and HD download and show tasks are dropped before the layout is rebuilt,
		// since the view they would paint into is about to be replaced. The mode returns to
		// MODE_NONE so a pinch in progress does not carry over.
		mState.mHDPageBitmapDownloadManager.deleteTasks();
		mState.mDetailPageBitmapShowManager.deleteTasks();
		mState.mHDPageBitmapShowManager.deleteTasks();
		//モードを初期状態へ戻す
		mState.mMode = ViewerState.MODE_NONE;
		
		// コンテンツビューの設定
		initContentView();
		
		// コンテンツ生成
		initSlidePageView();
		
		//スライドページの本の情報を更新
		mSlidePage.init( this, mState.mDisplayInfo, mState.getBookHi(), mState.getBookDivWi() );
		
		//onConfigurationChanged終了
		endOnConfigurationChanged();	
	}
	
	/**
	 * 画面一時停止イベント
	 */
	@Override
	public void onPause() {
		//super
		super.onPause();
		
		//2点指タッチモードのとき
		if ( mState.mMode == ViewerState.MODE_ZOOM ) {
			//2点指タッチのアップを呼び出す
			mSlidePage.onActionPointerUp( null );
		}
	}
	
	/**
	 * KeyDown
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		//super
		boolean result = super.onKeyDown( keyCode, event );
		
		//スーパークラスの結果が偽のとき、処理をしない
		if ( result == false ) {
			// When the base class does not handle the key, false is returned at once. Only a
			// handled Back key also resets the touch mode.
			return false;
		} else if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			mState.mMode = ViewerState.MODE_NONE;
		}
		//結果を返す
		return result;
	}
	
	/**
	 * ActivityResult(ここでは各メニューのインテントからの結果制御)
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		//super
		super.onActivityResult( requestCode, resultCode, data );
		
		//再開フラグを変更
		ViewerState.mIsStopped = false;
		
		//結果によって処理を分ける
		switch ( requestCode ) {
		// Only request code 0 is handled. Video player returns just redraw the current page. OK,
		// text search and pen returns reset zoom to level 0 and the pinch-out level to 1.0, reload
		// bookmarks, and then jump to the page index in the result's "index" extra, which defaults
		// to 0.
		case 0:
			if ( resultCode == AppConstants.RESULT_RETURN_FROM_VIDEO_PLAYER || resultCode == AppConstants.RESULT_VIDEO_PLAYER_MEDIA_ERROR_OCCURRED ) {
				//現在のページを更新
				showCurrentPage();
			} else if ( resultCode == Activity.RESULT_OK 
				|| resultCode == AppConstants.RESULT_RETURN_FROM_TEXTSEARCH 
				|| resultCode == AppConstants.RESULT_RETURN_FROM_PEN ) {

				//ズーム解除
				mState.mZoomLevel = 0;
				mState.mIsNowPinchIn = false;
				pinchOutLevel = 1.0F;
				
				//ページの倍率を設定
				mSlidePage.setDefaultScaleAndPosition();
				
				//ブックマークを取得
				mState.mBookmarks = bookmarkModel.getBookmarks( mState.mBookId );
			
				//表示ページを設定
				mState.mDisplayId = data.getIntExtra( "index", 0 );
				//ビデオがあれば遷移する
				transitionToVideoPlayerIfVideoExists( mState.getCurrentPageNo(), -1 );
				
				// Pen returns still redraw and may show the bookmark animation, but they are not
				// recorded as page turns.
				if ( resultCode == Activity.RESULT_OK || resultCode == AppConstants.RESULT_RETURN_FROM_TEXTSEARCH ) {
					//ページめくりイベントを記録
					trackTurnPageEvent( mState.getCurrentPageNo() );
				}
				//ブックマークの場合アニメーションを表示
				if ( mState.isBookmarked() ) {
					//ブックマークアニメーションの表示
					showBookmarkAnimation();
				}
				//現在のページを更新
				showCurrentPage();
			
				//ノンスプレッドの場合、リンクエリアスクロール
				if ( mState.isNoSpread() ) {
					// In non-spread mode the link and highlight overlays are scrolled to match the
					// page just drawn.
					mPageLinkAreasView.scrollPageLink();
					mTextHighLightAreasView.scrollTextHighLight();
				}
			}
			break;
		}
	}

	/**
	 * onTouchEvent
	 */
	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		boolean result = false;
		// The gesture detector sees every event first. When one of its callbacks consumes an
		// event, the raw handlers below and the base class are skipped for it. Because onDown,
		// onScroll and onDoubleTap return false, downs, moves and double-tap downs still reach the
		// raw handlers.
		if ( gestureDetector.onTouchEvent( event ) ) {
			result = true;
		} else {
			final int action = event.getAction();
			// Masking with ACTION_MASK drops the pointer index bits, so a second finger's down and
			// up match ACTION_POINTER_DOWN and ACTION_POINTER_UP whichever pointer it is. An up
			// event that onFling consumed does not reach onActionUp.
			switch ( action & MotionEvent.ACTION_MASK ) {
			case MotionEvent.ACTION_DOWN:
				mSlidePage.onActionDown( event );
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mSlidePage.onActionPointerDown( event );
				break;
			case MotionEvent.ACTION_MOVE:
				// After a move or an up, the link and highlight overlays are rescaled to follow
				// the page's new zoom and position.
				mSlidePage.onActionMove( event );
				//ドラッグ中の処理
				mPageLinkAreasView.changePageLinkScale();
				mTextHighLightAreasView.changeTextHighLightScale();
				break;
			case MotionEvent.ACTION_UP:
				mSlidePage.onActionUp( event );
				//アップの時の処理
				mPageLinkAreasView.changePageLinkScale();
				mTextHighLightAreasView.changeTextHighLightScale();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mSlidePage.onActionPointerUp( event );
				break;
			}
			// The base class still sees every event the detector did not consume, and its result
			// becomes this method's result.
			result = super.onTouchEvent( event );
		}
		return result;
	}
	
	/**
	 * ダブルタップ
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// The page view handles the double tap, but false is returned so the detector does not
		// report the event as consumed, and the same down still reaches onActionDown.
		mSlidePage.onDoubleTap(e);
		return false;
	}
	
	/**
	 * ダブルタップでイベント
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * フリック
	 */
	@Override
	public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
		// The page view's return value decides whether the detector consumes the up event. When it
		// returns true, onTouchEvent skips onActionUp and the overlay rescale for that event.
		return mSlidePage.onFling( e1, e2, velocityX, velocityY );
	}

	/**
	 * ダウン
	 */
	@Override
	public boolean onDown(MotionEvent e) {		
		return false;
	}

	/**
	 * ロングプレス
	 */
	@Override
	public void onLongPress(MotionEvent e) {	
	}
		
	/**
	 * ドラッグ
	 */
	@Override
	public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
		// Dragging is handled by onActionMove in the raw path, so false keeps move events flowing
		// there.
		return false;
	}

	/**
	 * プレス
	 */
	@Override
	public void onShowPress(MotionEvent e) {	
	}

	/**
	 * シングルタップコンファーム(ダブルタップの可能性がない場合に呼び出されるので、タップの場合はこちらを使う)
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Single taps reach the page view only here, after the detector has ruled out a double
		// tap, so the first tap of a double tap is not also handled as a single tap.
		return mSlidePage.onSingleTapConfirmed(e);
	}

	/**
	 * シングルタップアップ
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Returning false leaves the up event of a still unconfirmed tap in the raw path.
		return false;
	}

	/**
	 * ページをセットする
	 */
	@Override
	public void showCurrentPage() {
		//高解像度、詳細の取得フラグをリセット
		mState.mHasGetDetailBitmap = false;
		mState.mHasGetHDBitmap = false;
		// The fetch flags are cleared so the common, detail and HD stages start over for this
		// page. bitmapDownloaded reads the detail and HD flags before requesting more tiles.
		mState.mHasGetCommonBitmap = false;
		mState.mHasGetCommonLeftBitmap = false;
		mState.mHasGetCommonRightBitmap = false;

		//ページリンクとハイライトを取得
		mPageLinkAreasView.getPageLink( mState.getCurrentPageNo() );
		// Link and highlight data are loaded for the page before its image, so bitmapDownloaded
		// can display them when the image arrives.
		mTextHighLightAreasView.getTextHighLight( mState.getCurrentPageNo() );

		//画像を消す
		mSlidePage.setImageDrawable( null );
		//キャッシュをクリア
		mSlidePage.destroyDrawingCache();
		//メモリ開放
		System.gc();
		
		//見開きでないページのとき見開きでないページを表示
		if ( mState.isPortrait() || mState.isNoSpread() ) {
			// Portrait or non-spread layouts show a single page. Landscape builds one bitmap
			// combining the left and right pages of the spread.
			mSlidePage.setImageBitmap( mState.getPageBitmapByPageNo( mState.getCurrentPageNo() ) );
		} else if ( mState.isLandscape() ) {
			mSlidePage.setImageBitmap( getSpreadPageBitmap( mState.getCurrentPageNo() ) );
		}

		//デフォルトのスケールであれば、デフォルト位置へ動かす
		if ( mState.isMinScale() ) {
			// Only at minimum scale is the page snapped back to the default position; a zoomed
			// view keeps its offset.
			mSlidePage.moveDefaultSizePosition();
		}

		//ナビゲーションを更新
		getNavigation();

		//メニューを更新
		getMenu();
		
		//現在ページがブックマークされていたらブックマークを表示
		if ( mState.isBookmarked() ) {
			showBookmarkAnimation();
		}
	}

	/**
	 * ビットマップがダウンロードされたときのメソッド<br>
	 * ここで、ビットマップを画像にセットする。<br>
	 * 
	 * @param bit ビットマップ
	 * @param pageNo ページ
	 * @param viewType 種類
	 */
	@Override
	public void bitmapDownloaded( Bitmap bit, int pageNo, int viewType ) {
		//CommonPageViewをSlideViewとして取得
		mSlidePage = ( SlidePageView ) findViewById( AppInfo.getIdIdentifier("current_view") );
		
		//ダウンロードに失敗したとき、差し替え
		if ( bit == null && viewType != 4 ) {
			// A failed download is replaced by the blank-page drawable, except for viewType 4,
			// which is handled even when no bitmap arrives.
			int id = AppInfo.getDrawableIdentifier("blankpage"); 
			bit = BitmapFactory.decodeResource( this.getResources(), id );
		}

		//ストップしているとき
		if ( mState.mIsStopped ) {	
			//ビットマップを開放
			if ( bit != null ) {
				// While the viewer is stopped, arriving bitmaps are recycled at once and nothing
				// else happens, not even a status update.
				bit.recycle();
			}
		}
		//ビットマップが取得できている、またはマスクのみのとき
		else if ( bit != null || viewType == 4 ) {

			//どの種類のタスクからの帰りか
			if ( viewType == 0 ) {
				//現在のページでないとき、ビットマップを開放する
				if ( pageNo != mState.getCurrentPageNo() ) {
					// A late result for a page the user has already left is recycled and dropped,
					// so a slow download cannot overwrite the page now shown.
					bit.recycle();
					return;
				}
				
				// The bitmap is scaled to book width and height times mPageSize before display.
				// For example, 400x600 with mPageSize 2 gives 800x1200.
				Log.v( "CLM_HD", "common;type:[current]; page:[" + pageNo + "];position:[1] downloaded" );
				
				//ダウンロードされたビットマップを取得し、サイズを変更して背景画像にセット
				bit = mState.changeBitmapSize(
						bit, 
						mState.getBookWi() * mState.mPageSize, 
						mState.getBookHi() * mState.mPageSize );
				//古い画像を消す
				mSlidePage.setImageDrawable( null );
				//画像をセット
				mSlidePage.setImageBitmap( bit );
			} 
			//前のページがダウンロードされたとき 
			else if ( viewType == 1 ) {
				Log.v( "CLM_HD", "common;type:[previous]; page:[" + pageNo + "];position:[1] downloaded" );
				// The previous-page image is not checked against a page number, and it falls
				// through to the status update below like the other view types.
				mPreviousPageView = ( SlidePageView ) findViewById( AppInfo.getIdIdentifier("previous_view") );
				// 前ページの古い画像をクリアする
				mPreviousPageView.setImageDrawable( null );
				// 画像をセット
				mPreviousPageView.setImageBitmap( bit );
			} 
			//現在のページの左がダウンロードされたとき	
			else if ( viewType == 2 ) {
				//現在の左ページでないとき、ビットマップを開放
				if ( pageNo != mState.getSpreadLeftPageNo( mState.getCurrentPageNo() ) ) {
					// Left and right halves are only painted into a spread bitmap that is already
					// shown; if nothing is shown yet, the half is recycled and dropped.
					bit.recycle();
					return;
				}
				//左ビットマップをセット
				if ( mSlidePage.getDrawable() == null ) {
					bit.recycle();
					return;
				}
				BitmapDrawable bd = ( BitmapDrawable ) mSlidePage.getDrawable();
				if ( bd == null ) {
					bit.recycle();
					return;
				}
				// The left half is resized and drawn at the origin of the current spread bitmap.
				// That bitmap is written in place through a Canvas and then reattached to the
				// view, and the downloaded half is recycled afterwards.
				Log.v( "CLM_HD", "common;type:[left]; page:[" + pageNo + "];position:[1] downloaded" );

				//ダウンロードされたビットマップを取得し、サイズを変更して背景画像にセット
				bit = mState.changeBitmapSize(
						bit,
						mState.getBookWi() * mState.mPageSize,
						mState.getBookHi() * mState.mPageSize);
				//before画像を取得
				Bitmap currentView = bd.getBitmap();
				//古い画像を消す
				mSlidePage.setImageDrawable( null );									
				//画像を取得
				Canvas offCanvas = new Canvas( currentView );
				//コピー
				offCanvas.drawBitmap( bit, 0, 0, null );

				//画像をセット
				mSlidePage.setImageBitmap( currentView );
				//recycle
				bit.recycle();
			}
			//現在のページの右がダウンロードされたとき
			else if ( viewType == 3 ) {
				//現在の右ページでないとき、ビットマップを開放
				if ( pageNo != mState.getSpreadRightPageNo( mState.getCurrentPageNo() ) ) {
					if ( bit != null ) {
						bit.recycle();
					}
					return;
				}
				//画像がセットされていないとき
				if ( mSlidePage.getDrawable() == null ) {
					if ( bit != null ) {
						bit.recycle();
					}
					return;
				} 
				//サイズを変更
				bit = mState.changeBitmapSize(
						bit, 
						mState.getBookWi() * mState.mPageSize, 
						mState.getBookHi() * mState.mPageSize);
				//現在画像を取得
				BitmapDrawable bd;
				bd = ( BitmapDrawable ) mSlidePage.getDrawable();
				
				//ビットマップがnullのとき
				if ( bd == null ) {
					if ( bit != null ) {
						bit.recycle();
					}
					return;
				} else {
					// The right half is drawn at x equal to book width times mPageSize. With 400
					// and 2 it starts at pixel 800, directly after the left half.
					Log.v( "CLM_HD", "common;type:[right]; page:[" + pageNo + "];position:[1] downloaded" );
					// 右ビットマップをセット
					Bitmap b = bd.getBitmap();
					//古い画像を消す
					mSlidePage.setImageDrawable( null );									

					//画像を取得
					Canvas offCanvas = new Canvas( b );
					//コピー
					offCanvas.drawBitmap( bit, mState.getBookWi() * mState.mPageSize, 0, null );
					//画像をセット
					mSlidePage.setImageBitmap( b );
				}
				//recycle
				bit.recycle();
			}else if ( viewType == 4 ) {

				//マスク表示でもCommonBitmapのダウンロード完了は必要なので
				if ( bit != null ) {
					//ビットマップを開放
					bit.recycle();
				}
				
				// defaultMaskが表示される前にCommonのbitmapがダウンロード済みか判定
				if ( mState.isCommonBitmapDownloaded( pageNo, 0 ) ) {
					// viewType 4 is the masked case. Any bitmap is discarded, but if the page's
					// common image is already complete the HD or detail stage is still started.
					// The method then returns without setting status or showing links.
					if ( mState.needHDBitmap() ) {
						if ( mState.mHasGetHDBitmap == false ) {
							getHDBitmap( pageNo );
						}
					} else {
						if ( mState.mHasGetDetailBitmap == false ) {
							// 詳細を取得
							getDetailBitmap( pageNo );
						}
					}
				}
				// マスクが表示された場合、ここで処理を抜ける
				return;
			}
			
			//ページのダウンロードステータスをセット
			mState.setCommonBitmapDownloadStatus( pageNo, viewType );
			
			//通常の詳細/高解像度画像タスクを登録
			if ( mState.isCommonBitmapDownloaded( pageNo, viewType ) ) {
				// After this viewType's status is recorded, the next stage starts once
				// isCommonBitmapDownloaded reports the page complete. HD tiles are fetched when
				// needHDBitmap is true, otherwise detail tiles. Each is guarded by the flags that
				// showCurrentPage and turnPage reset.
				if ( mState.needHDBitmap() ) {
					if ( mState.mHasGetHDBitmap == false ) {
						// 高解像度を取得
						getHDBitmap( pageNo );
					}
				} else {
					if ( mState.mHasGetDetailBitmap == false ) {
						// 詳細を取得
						getDetailBitmap( pageNo );
					}
				}
			}
			//ページリンクを表示
			mPageLinkAreasView.displayPageLink( pageNo );
			// Links and highlights are shown for the page whenever a common image is accepted,
			// including the previous-page view type.
			mTextHighLightAreasView.displayTextHighLight( pageNo );
		}
	}
	
	/**
	 * 現在のページと前のページの画像を開放します。
	 */
	@Override
	protected void cleanImage() {
		//ここで現在のページと前のページで利用されているビットマップを開放する
		if( mSlidePage != null ) {
			// Either view may be null if this runs before the layout exists, so each is checked
			// before its drawable is cleared.
			mSlidePage.setImageDrawable( null );
		}
		if( mPreviousPageView != null ) {
			mPreviousPageView.setImageDrawable( null );
		}
	}
	
	/**
	 * ページ遷移 
	 * @param nextPageNo 遷移先ページ番号
	 * @param course 進行方向
	 */
	@Override
	public void turnPage( int nextPageNo, int course ) {
		//super
		super.turnPage( nextPageNo, course );
		
		//ページ遷移するので、詳細フラグをfalseへ
		mState.mHasGetDetailBitmap = false;
		// The flags are reset before the range check, so even a rejected page number leaves the
		// fetch stages cleared. Valid numbers run from 1 to mPageCount.
		mState.mHasGetHDBitmap = false;
		mState.mHasGetCommonBitmap = false;
		mState.mHasGetCommonLeftBitmap = false;
		mState.mHasGetCommonRightBitmap = false;

		//範囲外のページのときは処理しない
		if ( nextPageNo < 1 || nextPageNo > mState.mPageCount ) {			
			return;
		}

		//ページのダウンロードタスクを削除
		mState.mPageBitmapDownloadManager.deleteTasks();
		// All download and show queues are emptied so tiles for the page being left stop loading.
		mState.mDetailPageBitmapDownloadManager.deleteTasks();
		mState.mHDPageBitmapDownloadManager.deleteTasks();
		mState.mDetailPageBitmapShowManager.deleteTasks();
		mState.mHDPageBitmapShowManager.deleteTasks();
		 
		//ページめくり遅延タイマーを設定
		setTurnPageDelayTimer();

		//表示キャンバスと前ページ表示キャンバスを取得
		int currentPageNo = mState.getCurrentPageNo();
		//インデックスを更新
		mState.mDisplayId = nextPageNo - 1;
		// currentPageNo was read before mDisplayId changed, so it still names the outgoing page.
		// mDisplayId is zero-based, so page 5 becomes index 4. Both views are looked up again in
		// case the layout was rebuilt.
		mSlidePage = ( SlidePageView ) findViewById( AppInfo.getIdIdentifier("current_view") );
		mPreviousPageView = ( SlidePageView ) findViewById( AppInfo.getIdIdentifier("previous_view") );
		//リンクを取得
		mPageLinkAreasView.getPageLink( nextPageNo );
		mTextHighLightAreasView.getTextHighLight( nextPageNo );

		//最小倍率の時の処理(拡大中は前ページ画像を作成しない)
		if ( mState.isMinScale() ) {
			// At minimum scale the outgoing page is rebuilt from its original bitmap so the
			// previous view can slide out showing it. When zoomed, no copy is made and both views
			// are simply cleared.
			if ( mSlidePage.getDrawable() != null ) {
				Bitmap mCurrentBitmap = null;
				if ( mState.isPortrait() || mState.isNoSpread() ) {
					//現在のページのオリジナルビットマップを取得
					mCurrentBitmap = getOriginalPageBitmapByPageNo( currentPageNo, 1 );
				} else if ( mState.isLandscape() ) {
					try {
						Bitmap leftPageBitmap = mState.getSpreadLeftPageBitmap( currentPageNo );
						Bitmap rightPageBitmap = mState.getSpreadRightPageBitmap( currentPageNo );
						
						mCurrentBitmap = conflateOriginalSpreadLeftAndRightPageBitmap( leftPageBitmap, rightPageBitmap, currentPageNo, true );
					} catch ( java.lang.OutOfMemoryError e ) {
						// Running out of memory while merging the outgoing spread leaves
						// mCurrentBitmap null, so the previous view is not updated.
						DebugUtil.writeLog( "Actibook Viewer", e.getMessage() );
					}
				}

				// Both the rebuilt bitmap and the displayed one must exist, because the scale is
				// derived from their sizes.
				if ( mCurrentBitmap != null && ( ( BitmapDrawable ) mSlidePage.getDrawable() ).getBitmap() != null ) {
					// 表示中のページのbitmapサイズ
					float bookHeight = ( ( BitmapDrawable ) mSlidePage.getDrawable() ).getBitmap().getHeight() * mCurrentPageView.mMinScale;
					float bookWidth = ( ( BitmapDrawable ) mSlidePage.getDrawable() ).getBitmap().getWidth() * mCurrentPageView.mMinScale;
					
					//前ページ画像用Matrixを作成
					float widthScale = bookWidth/mCurrentBitmap.getWidth();
					// The original is scaled to the on-screen size of the displayed bitmap. With a
					// displayed width of 800 and mMinScale 0.5 the target is 400, so a 1600-wide
					// original gets a width scale of 0.25. It is then offset by the same margins
					// as the default-size page.
					float heightScale = bookHeight/mCurrentBitmap.getHeight();
					Matrix previousMatrix = new Matrix();
					previousMatrix.postScale( widthScale, heightScale );
					previousMatrix.postTranslate( mSlidePage.getMarginWidth( mSlidePage.getDefaultSizePostScale() ), mSlidePage.getMarginHeight( mSlidePage.getDefaultSizePostScale() ) );
							
					//画像設定						
					mPreviousPageView.setImageDrawable( null );
					mPreviousPageView.setImageBitmap( mCurrentBitmap );
					mPreviousPageView.setImageMatrix( previousMatrix );
				}
			}
			
			//現在ページ画像を開放
			mSlidePage.setImageDrawable( null );
			// The previous view is made visible for the slide-out animation only in the
			// minimum-scale path.
			mPreviousPageView.setVisibility( View.VISIBLE );
		
		//最小倍率以外の時の処理
		} else {
			mSlidePage.setImageDrawable( null );
			mPreviousPageView.setImageDrawable( null );
		}

		//メモリ開放
		System.gc();
		
		//ページ遷移に応じたアニメーション
		if ( course == 1 ) {
			//現在倍率が最小倍率でないときセンタリングを実行
			if ( !mState.isMinScale() ) {
				// Course 1 slides left. When zoomed, the incoming page is first shifted by book
				// width times mPageSize times the current scale: positive here, negative for
				// course 0.
				mSlidePage.setTranslate( mState.getBookWf() * mState.mPageSize * mState.getCurrentScale(), mState.getBookHf() * mState.mPageSize * mState.getCurrentScale() );
			}			
			mPreviousPageView.startAnimation( AnimationUtils.loadAnimation( this, AppInfo.getAnimIdentifier("push_left_out") ) );
			mSlidePage.startAnimation( AnimationUtils.loadAnimation( this, AppInfo.getAnimIdentifier("push_left_in") ) );
		} else if ( course == 0 ) {
			//現在倍率が最小倍率でないときセンタリングを実行
			if ( !mState.isMinScale() ) {
				mSlidePage.setTranslate( -mState.getBookWf() * mState.mPageSize * mState.getCurrentScale(), mState.getBookHf() * mState.mPageSize * mState.getCurrentScale() );
			}
			mPreviousPageView.startAnimation( AnimationUtils.loadAnimation( this, AppInfo.getAnimIdentifier("push_right_out") ) );
			mSlidePage.startAnimation( AnimationUtils.loadAnimation( this, AppInfo.getAnimIdentifier("push_right_in") ) );
		}
		
		//ページ画像の設定
		mSlidePage.setImageDrawable( null );
		//キャッシュをクリア
		mSlidePage.destroyDrawingCache();

		//メモリ回収を呼ぶ
		System.gc();
		
		//各ページごとの画像の設定
		//見開きでないページのとき見開きでないページを表示
		if ( mState.isPortrait() || mState.isNoSpread() ) {
			// The next page's image is loaded after the animations start. In landscape, running
			// out of memory while building the spread leaves the view empty instead of propagating
			// the error.
			mSlidePage.setImageBitmap( mState.getPageBitmapByPageNo( nextPageNo ) );
		} else if ( mState.isLandscape() ) {
			try {
				mSlidePage.setImageBitmap( getSpreadPageBitmap( nextPageNo ) );	
			} catch ( java.lang.OutOfMemoryError e ) {
				DebugUtil.writeLog( "Actibook Viewer", e.getMessage() );
			}
		}
		
		//メモリ回収を呼ぶ
		System.gc();

		//前ページのViewを隠す
		mPreviousPageView.setVisibility( View.GONE );

		//ナビゲーションをセット
		getNavigation();
		
		//メニューをセット(ページジャンプの値セットのため)
		getMenu();

		//アナリティクストラッキングを呼び出す
		mTracker.trackPageView( "/android_" + mState.mBookId + "_page" + nextPageNo );
	}
	
	/**
	 * 左送り
	 * 
	 */
	@Override
	public Boolean turnPageCourseLeft () {
		// isTurnable(1) is checked before any target is computed. getNextPageNo may pass the last
		// page, so the target is capped at mPageCount; for example, 121 of 120 becomes 120.
		Boolean b;
		//進行方向の指定
		if ( !isTurnable( 1 ) ) {
			return false;
		} else {
			//ページ遷移　ここで範囲外チェックを行う
			int nextPageNo = getNextPageNo( 1 );
			//上限ページを考慮
			if ( nextPageNo > mState.mPageCount ) {
				nextPageNo = mState.mPageCount;
			}
			turnPage( nextPageNo, 1 );
			//ブックマークの場合アニメーションを表示
			if ( mState.isBookmarked() ) {
				//ブックマークアニメーションの表示
				showBookmarkAnimation();
			}
			b = true;
		}
		return b;
	}

	/**
	 * 右送り
	 * 
	 */
	@Override
	public Boolean turnPageCourseRight() {
		// Here the target is computed before isTurnable(0) is checked, and a target below 1 is
		// raised to 1. The boxed result is false when turning is not allowed.
		Boolean b;
		//ページ遷移　ここで範囲外チェックも行う
		int nextPageNo = getNextPageNo( 0 );
		//進行方向の指定
		if ( !isTurnable( 0 ) ) {
			b = false;
		} else {
			//最小ページを調べる
			if ( nextPageNo < 1 ) {
				nextPageNo = 1;
			}
			//次ページを引数で渡し、方向を指定
			turnPage( nextPageNo, 0 );

			//ブックマークの場合アニメーションを表示
			if ( mState.isBookmarked() ) {
				//ブックマークアニメーションの表示
				showBookmarkAnimation();
			}
			b = true;
		}
		return b;
	}
	
	/**
	 * detail画像をセットするメソッド
	 */
	@Override
	public void detailBitmapDownloaded( Bitmap detailPageBit, int pageNo, int position, int viewType ) {
		//ページを取得
		mSlidePage = ( SlidePageView ) findViewById( AppInfo.getIdIdentifier("current_view") );

		// A null tile returns with no action, and a tile that isDetailPageBitmapUpdatable rejects
		// is recycled. In the branches for viewType 0, 2 and 3, each path recycles the tile,
		// either after drawing it or at a guard.
		if ( detailPageBit == null ) {
			return;
		} else if ( !isDetailPageBitmapUpdatable( detailPageBit ) ) {
			detailPageBit.recycle();
			return;
		} else {	
			float imageSizeRate = 1;
			
			// Without an HD book, tile coordinates are used directly as pixels (rate 1). With one,
			// they are rescaled to the displayed width over three times the book's pixel width:
			// 600 displayed over 400 times 3 gives 0.5.
			if ( mState.isHasHDBook() ) {
				//詳細のときのサイズレート: 表示サイズ（×拡大率）/（画素数 × 3　（詳細単位画像数で割って））
				imageSizeRate = mState.getBookWf() * mState.mPageSize / ( mState.mBook.getW() * 3.0F );
			}

			//現在ページの更新
			if ( viewType == 0 ) {
				// 現在のまたはspreadの場合は左のみ
				if ( pageNo == mState.getCurrentPageNo() && 
					( !mState.isLandscape() || !mState.mIsSpread ) ) {
					//画像がセットされていないとき、ビットマップを更新しない
					if ( mSlidePage.getDrawable() == null ) {
						// A viewType 0 tile is applied only if it belongs to the current page
						// outside landscape spread mode and a bitmap is already shown; otherwise
						// it is recycled.
						detailPageBit.recycle();
						return;
					}
					//背景画像を取得
					Bitmap _bit = ( ( BitmapDrawable ) mSlidePage.getDrawable() ).getBitmap();
					if ( _bit == null ) {
						detailPageBit.recycle();
						return;
					}
					
					Log.v( "CLM_HD", "detail;type:[current]; page:[" + pageNo + "];position:[" + position + "] downloaded" );

					//ビットマップがmutableでないとき、mutableなビットマップを再生成
					if ( !_bit.isMutable() ) {
						// Canvas needs a mutable bitmap, so an immutable one is copied as a
						// mutable RGB_565 bitmap, and that copy becomes the view's image.
						_bit = ( ( BitmapDrawable ) mSlidePage.getDrawable() ).getBitmap().copy( Bitmap.Config.RGB_565, true );
					}
				
					//横幅、縦幅についての大きい面
					int bookW = mState.getBookDivWi();
					int bookH = mState.getBookDivHi();

					//画像の幅サイズと高さサイズを取得
					int imageW = detailPageBit.getWidth();
					int imageH = detailPageBit.getHeight();

					//オリジナルの画像サイズ
					Rect srcRect = new Rect( 0, 0, imageW, imageH );

					//Canvasを作成
					Canvas canvas = new Canvas( _bit );

					//詳細の座標算出
					int stX = ( ( position - 1 )/3 ) * bookW;
					// Tiles are laid out three per column, numbered down then across. Position 5
					// gives stX = (4/3)*bookW = bookW and stY = (4%3)*bookH = bookH, the middle
					// tile of the second column.
					int stY = ( ( position - 1 )%3 ) * bookH;
					int enX = imageW + stX;
					int enY = imageH + stY;

					Rect dstRect = new Rect( 
							( int ) ( stX * imageSizeRate ),
							( int ) ( stY * imageSizeRate ),
							( int ) ( enX * imageSizeRate ),
							( int ) ( enY * imageSizeRate ) );
					
					// The tile's full source is stretched into dstRect, the tile box scaled by
					// imageSizeRate. With a rate of 0.5, a 300-pixel tile at stX 300 lands at x
					// 150 to 300.
					canvas.drawBitmap( detailPageBit, srcRect, dstRect, null );
					
					//ペイントの貼り付け 
					//ペイントする必要があるときのみ
					if ( mCurrentPenBitmap != null ) {
						float penSizeRate;
						
						// The pen bitmap has its own resolution, and penSizeRate converts display
						// pixels to pen pixels. With 600 display pixels and a 300-wide pen bitmap
						// the rate is 2, so a tile starting at display x 150 reads pen pixels from
						// 75. Without an HD book, three times the book pixel width is used instead
						// of the display width. The pen region is drawn over the same dstRect so
						// ink stays on top of the refined tile.
						if ( mState.isHasHDBook() ) {
							//表示サイズ（×拡大率）/ペン画像の幅
							penSizeRate = mState.getBookWf() * mState.mPageSize / mCurrentPenBitmap.getWidth();
						} else {
							//詳細のときのサイズレート: （画素数× 3）/ペン画像の幅
							penSizeRate = mState.mBook.getW() * 3.0F / mCurrentPenBitmap.getWidth();
						}
						
						//ペン描画の座標を設定
						int penStX = ( int ) ( stX * imageSizeRate / penSizeRate );
						int penStY = ( int ) ( stY * imageSizeRate / penSizeRate );
						int penEndX = ( int ) ( enX * imageSizeRate / penSizeRate );
						int PendEndY = ( int ) ( enY * imageSizeRate / penSizeRate );

						//ペン画像の転送元サイズを指定
						Rect penSrcRect = new Rect( 
								penStX, 
								penStY, 
								penEndX, 
								PendEndY );

						//抜き用ビットマップを利用してCanvasにコピー
						canvas.drawBitmap( mCurrentPenBitmap, penSrcRect, dstRect, null );
					}	
					//ここで、画像を開放
					detailPageBit.recycle();
					//画像を消す
					mSlidePage.setImageDrawable( null );
					//完成したビットマップをセット
					mSlidePage.setImageBitmap( _bit );
					
					//手動で再描画
					mSlidePage.invalidate();
				} else {
					detailPageBit.recycle();
				}
				return;
			} 
			//左ページ画像の更新
			else if ( viewType == 2 ) {
				//現在の左ページでないとき、または縦向きのときは処理しない
				if ( pageNo != mState.getSpreadLeftPageNo( mState.getCurrentPageNo() ) || mState.isPortrait() ) {
					// Left tiles apply only while the page is still the current spread's left
					// page, the view is not in portrait and the page number does not exceed
					// mPageCount.
					detailPageBit.recycle();
					return;
				}
				//mPageCountを過ぎる場合が有るのでrecycleする。
				if ( pageNo > mState.mPageCount ) {
					detailPageBit.recycle();
					return;
				}
				//currentBitがnullのとき
				if ( mSlidePage.getDrawable() == null ) {
					detailPageBit.recycle();
					return;
				}
				BitmapDrawable bd = ( BitmapDrawable) mSlidePage.getDrawable();
				if ( bd == null ) {
					detailPageBit.recycle();
					return;
				}
				
				Bitmap _bit = bd.getBitmap();
				
				//背景が取得できないとき、ビットマップを開放して終了
				if ( _bit == null ) {
					detailPageBit.recycle();
					return;
				}
				
				Log.v( "CLM_HD", "detail;type:[left]; page:[" + pageNo + "];position:[" + position + "] downloaded" );
				
				//ビットマップがmutableでないとき、mutableなビットマップを再生成
				if ( !_bit.isMutable() ) {
					_bit = ( ( BitmapDrawable ) mSlidePage.getDrawable() ).getBitmap().copy( Bitmap.Config.RGB_565, true );
				}
				
				//Canvasを作成
				Canvas canvas = new Canvas( _bit );		
				
				//横幅、縦幅についての大きい面
				int bookW = mState.getBookDivWi();
				int bookH = mState.getBookDivHi();
				
				//画像の幅サイズと高さサイズを取得
				int imageW = detailPageBit.getWidth();
				int imageH = detailPageBit.getHeight();
				
				//オリジナルの画像サイズ
				Rect srcRect = new Rect( 0, 0, imageW, imageH );
								
				//詳細の座標算出
				int stX = ( ( position - 1 )/3 ) * bookW;
				// Left tiles use the same three-per-column grid and rate as the current page,
				// since the left half sits at the origin of the spread bitmap.
				int stY = ( ( position - 1 )%3 ) * bookH;
				int enX = imageW + stX;
				int enY = imageH + stY;
				
				//転送先画像サイズ
				Rect dstRect = new Rect( 
						( int ) ( stX * imageSizeRate ),
						( int ) ( stY * imageSizeRate ),
						( int ) ( enX * imageSizeRate ),
						( int ) ( enY * imageSizeRate ) );
				
				//現在画像ビットマップにコピー	
				canvas.drawBitmap( detailPageBit, srcRect, dstRect, null );
				
				//ペンを描く
				if ( mLeftPenBitmap != null ) {
					float penSizeRate;
					
					if ( mState.isHasHDBook() ) {
						//表示サイズ（×拡大率）/ペン画像の幅
						penSizeRate = mState.getBookWf() * mState.mPageSize / mLeftPenBitmap.getWidth();
					} else {
						//詳細のときのサイズレート: （画素数× 3）/ペン画像の幅
						penSizeRate = mState.mBook.getW() * 3.0F / mLeftPenBitmap.getWidth();
					}
					
					int penStX = ( int ) ( stX * imageSizeRate / penSizeRate );
					int penStY = ( int ) ( stY * imageSizeRate / penSizeRate );
					int penEndX = ( int ) ( enX * imageSizeRate / penSizeRate );
					int PendEndY = ( int ) ( enY * imageSizeRate / penSizeRate );
					Rect penSrcRect = new Rect( 
							penStX, 
							penStY, 
							penEndX, 
							PendEndY );
					//抜き用ビットマップを利用してCanvasにコピー
					canvas.drawBitmap( mLeftPenBitmap, penSrcRect, dstRect, null );
				}	
				//画像を開放
				detailPageBit.recycle();
				//完成したビットマップをセット
				mSlidePage.setImageBitmap( _bit );
				
				//手動で再描画
				mSlidePage.invalidate();
			}
			//右ページ画像の更新 
			else if ( viewType == 3 ) {
				//現在の右ページでないとき、または縦向きのときは処理しない
				if ( pageNo != mState.getSpreadRightPageNo( mState.getCurrentPageNo() ) || mState.isPortrait() ) {
					detailPageBit.recycle();
					return;
				}
				//右ページ番号が0の場合、右ページが無いため、処理しない
				if ( mState.getSpreadRightPageNo( mState.getCurrentPageNo() ) == 0 ) {
					// A right page number of 0 marks a spread with no right page, so the tile has
					// nowhere to go.
					detailPageBit.recycle();
					return;
				}
				//currentBitがnullのとき
				if ( mSlidePage.getDrawable() == null ) {
					detailPageBit.recycle();
					return;
				}
				
				//現在ビットマップに値が存在しないとき
				BitmapDrawable bd = ( BitmapDrawable ) mSlidePage.getDrawable();
				if ( bd == null ) {
					detailPageBit.recycle();
					return;
				}
				
				Log.v( "CLM_HD", "detail;type:[right]; page:[" + pageNo + "];position:[" + position + "] downloaded" );
				//背景ビットマップを取得
				Bitmap _bit = bd.getBitmap();
				
				//ビットマップがmutableでないとき、mutableなビットマップを再生成
				if ( !_bit.isMutable() ) {
					_bit = ( ( BitmapDrawable ) mSlidePage.getDrawable() ).getBitmap().copy( Bitmap.Config.RGB_565, true );
				}
				
				//Canvasを作成
				Canvas canvas = new Canvas( _bit );
								
				//横幅、縦幅についての大きい面
				int bookW = mState.getBookDivWi();
				int bookH = mState.getBookDivHi();
				
				//画像の幅サイズと高さサイズを取得
				int imageW = detailPageBit.getWidth();
				int imageH = detailPageBit.getHeight();
				
				//オリジナルの画像サイズ
				Rect srcRect = new Rect( 0, 0, imageW, imageH );

				//右ページの左端位置
				int dstMarginLeft = _bit.getWidth() / 2;

				//左下の座標を指定
				int stY = ( ( position - 1 )%3 ) * bookH;
				// The right page starts at half the spread bitmap's width. In a 1600-wide spread
				// dstMarginLeft is 800, so a tile at scaled x 150 lands at 950, and its width is
				// imageW times the rate.
				int enY = imageH + stY;
				int srcStX = ( ( position - 1 )/3 ) * bookW;
				int dstStX = dstMarginLeft + ( int ) ( srcStX * imageSizeRate );
				int dstEnX = ( int ) ( imageW * imageSizeRate ) + dstStX;

				//画像の転送先サイズ
				Rect dstRect = new Rect(
						dstStX, 
						( int ) ( stY * imageSizeRate ),
						dstEnX, 
						( int ) ( enY * imageSizeRate ) );				
				
				//現在画像ビットマップにコピー	
				canvas.drawBitmap( detailPageBit, srcRect, dstRect, null );

				//ペンを描く
				if ( mRightPenBitmap != null ) {
					float penSizeRate;
					
					if ( mState.isHasHDBook() ) {
						//表示サイズ（×拡大率）/ペン画像の幅
						penSizeRate = mState.getBookWf() * mState.mPageSize / mRightPenBitmap.getWidth();
					} else {
						//詳細のときのサイズレート: （画素数× 3）/ペン画像の幅
						penSizeRate = mState.mBook.getW() * 3.0F / mRightPenBitmap.getWidth();
					}	
					
					// Subtracting dstMarginLeft maps spread coordinates back to right-page
					// coordinates before dividing by penSizeRate, because the right pen bitmap
					// covers only that page.
					int penStX = ( int ) ( ( dstStX - dstMarginLeft )/ penSizeRate );
					int penStY = ( int ) ( stY * imageSizeRate / penSizeRate );
					int penEndX = ( int ) ( ( dstEnX - dstMarginLeft ) / penSizeRate );
					int PendEndY = ( int ) ( enY * imageSizeRate / penSizeRate );
					Rect penSrcRect = new Rect( 
							penStX, 
							penStY, 
							penEndX, 
							PendEndY );
					//抜き用ビットマップを利用してCanvasにコピー
					canvas.drawBitmap( mRightPenBitmap, penSrcRect, dstRect, null );
				}				
				//画像を開放
				detailPageBit.recycle();
				//完成したビットマップをセット
				mSlidePage.setImageBitmap( _bit );
					
				//手動で再描画
				mSlidePage.invalidate();
			}
		}
	}
	
	/**
	 * 高解像度の画像をセットします。
	 */
	@Override
	public void hdBitmapDownloaded( Bitmap hdPageBit, int pageNo, int position, int viewType ) {
		//ページを取得
		mSlidePage = ( SlidePageView ) findViewById( AppInfo.getIdIdentifier("current_view") );
		// The guards mirror the detail path: null is ignored, tiles rejected by
		// isHDPageBitmapUpdatable are recycled, and each path of the viewType 0, 2 and 3 branches
		// recycles the tile.
		if ( hdPageBit == null ) {
			return;
		} else if ( !isHDPageBitmapUpdatable( hdPageBit ) ) { 
			hdPageBit.recycle();
			return;
		} else { 		
			// HD tiles are always drawn at half their pixel size; a 512-pixel tile covers 256
			// displayed pixels.
			float imageSizeRate = 0.5f;
			
			if ( viewType == 0 ) {
				//pageNoが現在ページの場合
				// 現在のまたはspreadの場合は左のみ
				if ( pageNo == mState.getCurrentPageNo() &&
					( !mState.isLandscape() || !mState.mIsSpread ) ) {

					//画像がセットされていないとき、ビットマップを更新しない
					if ( mSlidePage.getDrawable() == null ) {
						hdPageBit.recycle();
						return;
					}
					
					//背景画像を取得
					Bitmap _bit = ( ( BitmapDrawable ) mSlidePage.getDrawable() ).getBitmap();
					if ( _bit == null ) {
						hdPageBit.recycle();
						return;
					}
					
					Log.v( "CLM_HD", "HD;type:[current]; page:[" + pageNo + "];position:[" + position + "] downloaded" );

					//ビットマップがmutableでないとき、mutableなビットマップを再生成
					if ( !_bit.isMutable() ) {
						_bit = ( ( BitmapDrawable ) mSlidePage.getDrawable() ).getBitmap().copy( Bitmap.Config.RGB_565, true );
					}
				
					//サイズ算出
					float bookW = Float.parseFloat( mState.mHDBook.getDivW() );
					// The division sizes come from the HD book as strings, and Float.parseFloat
					// throws NumberFormatException if either is not a number.
					float bookH = Float.parseFloat( mState.mHDBook.getDivH() );
					
					//画像の幅サイズと高さサイズを取得
					int imageW = hdPageBit.getWidth();
					int imageH = hdPageBit.getHeight();
					
					//オリジナルの画像サイズ
					Rect srcRect = new Rect( 0, 0, imageW, imageH );
					
					//Canvasを作成
					Canvas canvas = new Canvas( _bit );
					
					float stX = ( ( position - 1 )/mState.mHDDivPerPageArray[0] ) * bookW;
					// The grid has mHDDivPerPageArray[0] tiles per column, numbered down then
					// across as in the detail path, but using the HD division size.
					float stY = ( ( position - 1 )%mState.mHDDivPerPageArray[0] ) * bookH;
					float enX = imageW + stX;
					float enY = imageH + stY;
						
					//転送先画像サイズ
					Rect dstRect = new Rect( 
							( int ) ( stX * imageSizeRate ),
							( int ) ( stY * imageSizeRate ),
							( int ) ( enX * imageSizeRate ),
							( int ) ( enY * imageSizeRate ) );
					
					//現在画像ビットマップにコピー	
					canvas.drawBitmap( hdPageBit, srcRect, dstRect, null );
										
					//ペンを描く
					if ( mCurrentPenBitmap != null ) {
						//表示サイズ（×拡大率）/ペン画像の幅
						float penSizeRate = mState.getBookWf() * mState.mPageSize / mCurrentPenBitmap.getWidth();
						// In the HD path penSizeRate always uses the displayed width over the pen
						// bitmap width, with no non-HD alternative.
						int penStX = ( int ) ( stX * imageSizeRate / penSizeRate );
						int penStY = ( int ) ( stY * imageSizeRate / penSizeRate );
						int penEndX = ( int ) ( enX * imageSizeRate / penSizeRate );
						int PendEndY = ( int ) ( enY * imageSizeRate / penSizeRate );
						Rect penSrcRect = new Rect( 
								penStX, 
								penStY, 
								penEndX, 
								PendEndY );
						//抜き用ビットマップを利用してCanvasにコピー
						canvas.drawBitmap( mCurrentPenBitmap, penSrcRect, dstRect, null );
					}	
					//ここで、画像を開放
					hdPageBit.recycle();
					//画像を消す
					mSlidePage.setImageDrawable( null );
					//完成したビットマップをセット
					mSlidePage.setImageBitmap( _bit );
					
					//手動で再描画
					mSlidePage.invalidate();					
				} else {
					hdPageBit.recycle();
				}
				return;
			} else if ( viewType == 2 ) { 
				//左ページ画像の更新
				//現在の左ページでないとき、または縦向きのときは処理しない
				if ( pageNo != mState.getSpreadLeftPageNo( mState.getCurrentPageNo() ) || mState.isPortrait() ) {
					// These are the same page, orientation and mPageCount guards as the detail
					// left path.
					hdPageBit.recycle();
					return;
				}
				//mPageCountを過ぎる場合が有るのでrecycleする。
				if ( pageNo > mState.mPageCount ) {
					hdPageBit.recycle();
					return;
				}
				//currentBitがnullのとき
				if ( mSlidePage.getDrawable() == null ) {
					hdPageBit.recycle();
					return;
				}
				
				Log.v( "CLM_HD", "HD;type:[left]; page:[" + pageNo + "];position:[" + position + "] downloaded" );
				
				//背景ビットマップオブジェクトを取得
				BitmapDrawable bd = ( BitmapDrawable) mSlidePage.getDrawable();
				if ( bd == null ) {
					hdPageBit.recycle();
					return;
				}
				Bitmap _bit = bd.getBitmap();				
				//背景が取得できないとき、ビットマップを開放して終了
				if ( _bit == null ) {
					hdPageBit.recycle();
					return;
				}
				
				//ビットマップがmutableでないとき、mutableなビットマップを再生成
				if ( !_bit.isMutable() ) {
					_bit = ( ( BitmapDrawable ) mSlidePage.getDrawable() ).getBitmap().copy( Bitmap.Config.RGB_565, true );
				}
				
				//Canvasを作成
				Canvas canvas = new Canvas( _bit );
				
				//サイズ算出
				float bookW = Float.parseFloat( mState.mHDBook.getDivW() );
				float bookH = Float.parseFloat( mState.mHDBook.getDivH() );
				
				//画像の幅サイズと高さサイズを取得
				int imageW = hdPageBit.getWidth();
				int imageH = hdPageBit.getHeight();
				
				//オリジナルの画像サイズ
				Rect srcRect = new Rect( 0, 0, imageW, imageH );
				
				//高解像度画像の座標算出
				float stX = ( ( position - 1 )/mState.mHDDivPerPageArray[0] ) * bookW;
				float stY = ( ( position - 1 )%mState.mHDDivPerPageArray[0] ) * bookH;
				float enX = imageW + stX;
				float enY = imageH + stY;
					
				//転送先画像サイズ
				Rect dstRect = new Rect( 
						( int ) ( stX * imageSizeRate ),
						( int ) ( stY * imageSizeRate ),
						( int ) ( enX * imageSizeRate ),
						( int ) ( enY * imageSizeRate ) );
				
				//現在画像ビットマップにコピー	
				canvas.drawBitmap( hdPageBit, srcRect, dstRect, null );

				//ペンを描く
				if ( mLeftPenBitmap != null ) {
					//表示サイズ（×拡大率）/ペン画像の幅
					float penSizeRate = mState.getBookWf() * mState.mPageSize / mLeftPenBitmap.getWidth();
					int penStX = ( int ) ( stX * imageSizeRate / penSizeRate );
					int penStY = ( int ) ( stY * imageSizeRate / penSizeRate );
					int penEndX = ( int ) ( enX * imageSizeRate / penSizeRate );
					int PendEndY = ( int ) ( enY * imageSizeRate / penSizeRate );
					Rect penSrcRect = new Rect( 
							penStX, 
							penStY, 
							penEndX, 
							PendEndY );
					//抜き用ビットマップを利用してCanvasにコピー
					canvas.drawBitmap( mLeftPenBitmap, penSrcRect, dstRect, null );
				}	
				
				//ここで、画像を開放
				hdPageBit.recycle();
				
				//完成したビットマップをセット
				mSlidePage.setImageBitmap( _bit );
				//手動で再描画
				mSlidePage.invalidate();
			} else if ( viewType == 3 ) {
				//右ページ画像の更新 
				//現在の右ページでないとき、または縦向きのときは処理しない
				if ( pageNo != mState.getSpreadRightPageNo( mState.getCurrentPageNo() ) || mState.isPortrait() ) {
					hdPageBit.recycle();
					return;
				} 
				
				//右ページ番号が0の場合、右ページが無いため、処理しない
				if ( mState.getSpreadRightPageNo( mState.getCurrentPageNo() ) == 0 ) {
					hdPageBit.recycle();
					return;
				} 
				
				if ( mSlidePage.getDrawable() == null ) {
					hdPageBit.recycle();
					return;
				}
				
				Log.v( "CLM_HD", "HD;type:[right]; page:[" + pageNo + "];position:[" + position + "] downloaded" );
				
				//背景ビットマップオブジェクトを取得
				BitmapDrawable bd = ( BitmapDrawable ) mSlidePage.getDrawable();
				if ( bd == null ) {
					hdPageBit.recycle();
					return;
				}
				//背景ビットマップ取得
				Bitmap _bit = bd.getBitmap();				
				//ビットマップがmutableでないとき、mutableなビットマップを再生成
				if ( !_bit.isMutable() ) {
					_bit = ( ( BitmapDrawable ) mSlidePage.getDrawable() ).getBitmap().copy( Bitmap.Config.RGB_565, true );
				}				
				//Canvasを作成
				Canvas canvas = new Canvas( _bit );
				
				//サイズ算出
				float bookW = Float.parseFloat( mState.mHDBook.getDivW() );
				float bookH = Float.parseFloat( mState.mHDBook.getDivH() );
				
				//画像の幅サイズと高さサイズを取得
				int imageW = hdPageBit.getWidth();
				int imageH = hdPageBit.getHeight();
				
				//オリジナルの画像サイズ
				Rect srcRect = new Rect( 0, 0, imageW, imageH );
				
				float dstMarginLeft = _bit.getWidth() / 2;
				
				//左下の座標を指定
				float stY = ( ( position - 1 )%mState.mHDDivPerPageArray[0] ) * bookH;
				float enY = imageH + stY;
				float srcStX = ( ( position - 1 )/mState.mHDDivPerPageArray[0] ) * bookW;
				// Right-page HD tiles are offset by half the spread width and scaled by 0.5, so a
				// tile at srcStX 512 in a 1600-wide spread starts at 800 + 256 = 1056.
				float dstStX = dstMarginLeft + srcStX * imageSizeRate;
				float dstEnX = imageW * imageSizeRate + dstStX;
				
				//画像の転送先サイズ
				Rect dstRect = new Rect(
						( int ) dstStX, 
						( int ) ( stY * imageSizeRate ),
						( int ) dstEnX, 
						( int ) ( enY * imageSizeRate ) 
						);
					
				//現在画像ビットマップにコピー	
				canvas.drawBitmap( hdPageBit, srcRect, dstRect, null );
				
				//ペンを描く
				if ( mRightPenBitmap != null ) {
					//表示サイズ（×拡大率）/ペン画像の幅
					float penSizeRate = mState.getBookWf() * mState.mPageSize / mRightPenBitmap.getWidth();
					// The margin is removed again so the pen rectangle is read in right-page
					// coordinates.
					int penStX = ( int ) ( ( dstStX - dstMarginLeft )/ penSizeRate );
					int penStY = ( int ) ( stY * imageSizeRate / penSizeRate );
					int penEndX = ( int ) ( ( dstEnX - dstMarginLeft ) / penSizeRate );
					int PendEndY = ( int ) ( enY * imageSizeRate / penSizeRate );
					Rect penSrcRect = new Rect( 
							penStX, 
							penStY, 
							penEndX, 
							PendEndY );
					//抜き用ビットマップを利用してCanvasにコピー
					canvas.drawBitmap( mRightPenBitmap, penSrcRect, dstRect, null );
				}
				//ここで、画像を開放
				hdPageBit.recycle();
				//完成したビットマップをセット
				mSlidePage.setImageBitmap( _bit );
					
				//手動で再描画
				mSlidePage.invalidate();
			}
		}
	}
	
	/**
	 * 見開きページのオリジナルBitmapを取得
	 * 
	 * @param pageNo ページ番号
	 * @return 見開きページオリジナルBitmap
	 */
	Bitmap getSpreadPageBitmap( int pageNo ) {
		//ペイントを一度初期化する
		cleanPaintBitmap();
		// Pen bitmaps are reset through cleanPaintBitmap before both halves are fetched from
		// mState. The base class then merges the halves into one spread with pen drawing enabled,
		// since addPen is true.
		System.gc();
				
		Log.v( "CLM_HD", "Common:[" + pageNo + "(left)] task added." );
		Log.v( "CLM_HD", "Common:[" + pageNo + "(right)] task added." );
		
		//左右ページビットマップを取得
		Bitmap leftPageBitmap = mState.getSpreadLeftPageBitmap( pageNo );
		Bitmap rightPageBitmap = mState.getSpreadRightPageBitmap( pageNo );
		
		//見開きページを合成したものを取得
		boolean addPen = true;
		return super.conflateSpreadLeftAndRightPageBitmap( leftPageBitmap, rightPageBitmap, addPen );
	}
}
