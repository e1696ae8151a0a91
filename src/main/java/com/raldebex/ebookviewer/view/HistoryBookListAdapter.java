/*
 * Shows the reading history as rows built from the static mItems list of BookBean: title, a
 * formatted history date and a cover. The cover is read from an on-disk cache or, on a miss,
 * fetched by HistoryBookListCoverBitmapDownloadTask, which is handed this adapter and the row's
 * views. coverBitmapDownloaded crops the cover to the page's aspect ratio, scales it and adds a
 * blurred shadow. A long press looks up the matching HistoryBook and, once the user confirms,
 * deletes it and refreshes the list.
 */
package com.raldebex.ebookviewer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.HistoryBookListActivity;
import com.raldebex.ebookviewer.component.DisplayInfo;
import com.raldebex.ebookviewer.entity.BookBean;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.model.BookmarkModel;
import com.raldebex.ebookviewer.model.HistoryBookModel;
import com.raldebex.ebookviewer.model.LinkModel;
import com.raldebex.ebookviewer.service.asynctask.HistoryBookListCoverBitmapDownloadTask;
import com.raldebex.ebookviewer.util.BookUtil;
import com.raldebex.ebookviewer.util.JPEGFileCache;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.StorageUtil;
import com.raldebex.ebookviewer.util.Util;

import java.util.ArrayList;
import java.util.List;

public class HistoryBookListAdapter extends BaseAdapter
		implements AdapterView.OnItemLongClickListener {

	/** 本のイメージの幅(dpi) */
	private static final int BOOK_IMAGE_WIDTH = 240;
	/** 本のイメージの高さ(dpi) */
	private static final int BOOK_IMAGE_HEIGHT = 120;
	/** 本のイメージのマージン(dpi) */
	private static final int BOOK_IMAGE_MARGIN = 1;
	/** テキスト＋ダウンロード状態のv高さ */
	private static final int TXT_DOWNLOAD_STATE_HEIGHT = 25;

	/**
	 * Static, so setList on any instance replaces the list every adapter reads; it stays null
	 * until setList is called, and getCount would throw before then.
	 */
	static List<BookBean> mItems = null;

	private Context mContext = null;
	private HistoryBookModel mHistoryBookModel;
	private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	private Storage mStorage;
	private DisplayInfo mDisplayInfo;
	private float mDensityRate;
	private BitmapFactory.Options mOptions;
	String mKey;
	
	public HistoryBookListAdapter(final Activity context,
			HistoryBookModel historyBookModel, BookmarkModel bookmarkModel,
			final LinkModel linkModel) {

		mKey = Util.getDeviceId(context);
		mContext = context;
		
		//ブックパスの取得
		String bookPath = context.getIntent().getStringExtra("book_path");
		//ストレージインスタンス取得
		this.mStorage = StorageUtil.getStorageInstance(context, bookPath);
		

		mDisplayInfo = new DisplayInfo(context, 0f);
		// Scale against a scaled density of 1.5, e.g. 3.0 gives 2.0, so the 240 width becomes 480
		// px.
		mDensityRate = mDisplayInfo.getScaledDensity() / 1.5f;
		
		//インスタンス
		mHistoryBookModel = historyBookModel;

	}

	public List<BookBean> getItems() {
		return mItems;
	}

	public void setList(List<BookBean> items) {
		this.mItems = items;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = null;
		BookBean bookBean = mItems.get(position);

		//表紙画像のURL
		String bookUrl;
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// インフレータでレイアウトファイルを読み込む
		view = inflater.inflate(R.layout.history_book_listitem, parent, false);
		TextView txt= (TextView) view.findViewById(R.id.history_book_title);
		TextView historyDateText= (TextView) view.findViewById(R.id.history_date);

		txt.setText(bookBean.getName());
		txt.setTextColor(Color.BLACK);
		if (bookBean.getHistoryDate() !=null) {
			// Needs at least 12 characters: positions 0–3, 4–5, 6–7, 8–9 and 10–11 become
			// "AAAA/BB/CC DD:EE", and a shorter string throws StringIndexOutOfBoundsException.
			historyDateText.setText(bookBean.getHistoryDate().substring(0,4)
					+"/"+bookBean.getHistoryDate().substring(4,6)
					+"/"+bookBean.getHistoryDate().substring(6,8)
					+" "+bookBean.getHistoryDate().substring(8,10)
					+":"+bookBean.getHistoryDate().substring(10,12));
		}
		historyDateText.setTextColor(Color.BLACK);

		ImageView img = (ImageView) view.findViewById(R.id.history_bookcover_image);
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.history_book_progressbar);

		
		// An empty author keeps the cover uri from getting the text "null" appended.
		if (bookBean.getAuthorString() == null ) {
			bookBean.setAuthorString("");
		}
	
		bookUrl = bookBean.getBookUrl() + "cover.jpg";

		// イメージURI取得
		String uri = bookUrl + bookBean.getAuthorString();

		//ローカルストレージを設定
		mStorage = StorageUtil.getStorageInstance((Activity)mContext, bookBean.getId());
		//キャッシュファイル名を指定してキャッシュファイルのパスを取得
		String coverBitFileName = mStorage.getCachePath("cover.png");
		//キャッシュファイルからイメージデータを取得
		Bitmap bit = JPEGFileCache.getImage(coverBitFileName, mOptions ,mKey, bookBean.isDrm());
		
		if (bit == null) {
			// キャッシュデータがない場合 ダウンロードしてデータ作成
			HistoryBookListCoverBitmapDownloadTask mTask = new HistoryBookListCoverBitmapDownloadTask(this, img, progress, position, mOptions, coverBitFileName, mKey, bookBean.isDrm());
			mTask.setUri(uri);
			mTask.execute();
		} else {
			// キャッシュデータがある場合
			if (img.getDrawable() == null) {
				coverBitmapDownloaded(img, progress , position, bit );
			}
		}

		// RGB_565 uses 2 bytes per pixel instead of 4, and inPurgeable lets the system drop
		// decoded pixels under memory pressure.
		mOptions = new BitmapFactory.Options();
		mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mOptions.inPurgeable = true;

		// 空のエントリは非表示
		if (bookBean.getTitle().equals("Empty entry")) {
			// Rows titled "Empty entry" keep their slot but hide cover and title; the date view
			// stays visible.
			img.setVisibility(View.INVISIBLE);
			txt.setVisibility(View.INVISIBLE);

		}

		return view;

	}

	/**
	 * ダウンロードした画像から表紙用のBitmapを取得する
	 * @param bookImage
	 * @param progressBar
	 * @param histryBookIdx
	 */
	public void coverBitmapDownloaded(ImageView bookImage, ProgressBar progressBar, int histryBookIdx, Bitmap bit) {
		
		int imageW;
		int imageH;
		int offSetX;
		int offSetY;
		int intendH;
		int intendW;
		float pageH;
		float pageW;
		float paseOfExpansion;
		
		// A null bitmap only hides the progress bar; the row keeps whatever image it had.
		if (bit == null) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		} else {
			imageW = bit.getWidth();
			imageH = bit.getHeight();

			// ページサイズを取得
			if (!(mItems.get(histryBookIdx).getH().equals(""))) {
				pageH = Float.parseFloat(mItems.get(histryBookIdx).getH());
			} else {
				pageH = Float.parseFloat(mItems.get(histryBookIdx).getDivH());
			}

			if (!(mItems.get(histryBookIdx).getW().equals(""))) {
				pageW = Float.parseFloat(mItems.get(histryBookIdx).getW());
			} else {
				pageW = Float.parseFloat(mItems.get(histryBookIdx).getDivW());
			}


			paseOfExpansion= pageW/ pageH;
	
			//ページの幅が高さより大きい場合
			if( paseOfExpansion > 1) {
				// Landscape page: keep full width and cut a centred band of height imageW / ratio.
				// E.g. page 800x600 (ratio 1.333) on a 300x400 image gives height 225 at y 87, and
				// at mDensityRate 1 a scale of 240/300 = 0.8.
				offSetX = 0;
				offSetY = (int) (imageH / 2 - (imageW / paseOfExpansion) / 2);
				intendH = (int) (imageW / paseOfExpansion);
				intendW = imageW;
				
				//幅を基準に拡大率を算出
				paseOfExpansion = (int) (BOOK_IMAGE_WIDTH * mDensityRate) / (float) intendW ;	
			} else {
				// Portrait or square page: keep full height and cut a centred column. E.g. ratio
				// 0.75 on a 400x400 image gives width 300 at x 50; the scale maps that width to
				// BOOK_IMAGE_HEIGHT * mDensityRate, 120/300 = 0.4 at rate 1, giving 120x160.
				offSetX = (int) (imageW / 2 - (imageH * paseOfExpansion) / 2);
				offSetY = 0;
				intendH = imageH;
				intendW = (int) (imageH * paseOfExpansion);
				
				//幅を基準に拡大率を算出
				paseOfExpansion =  BOOK_IMAGE_HEIGHT * mDensityRate / (float) intendW;
			}

			
			// X軸とY軸オフセット値は0未満にしない
			if (offSetX < 0) {
		        offSetX = 0;
		    }
			if (offSetY < 0) {
		        offSetY = 0;
		    }
			// 切り出したイメージのW,Hがもとの画像より大きい場合を修正
			if (intendH > imageH) {
				intendH = imageH;
		    }
			if (intendW > imageW) {
				intendW = imageW;
		    }
			// 幅のサイズが1未満のときに修正
			if (intendW < 1) {
				intendW = 1;
		    }
			// 高さのサイズが1未満のときに修正
			if (intendH < 1) {
				intendH = 1;
		    }
			
			 Bitmap trimBitmap = Bitmap.createBitmap(bit, offSetX, offSetY, intendW, intendH);

			int dstW = (int) (intendW * paseOfExpansion);
			int dstH = (int) (intendH * paseOfExpansion);

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(trimBitmap, dstW, dstH, true);

			//影を付けるため、加工前のbitmapより一回り大きくする
			int width = scaledBitmap.getWidth();
			int height = scaledBitmap.getHeight();
			
			//影の分サイズを増した空のBitmap
			Bitmap bmpWithShadow = Bitmap.createBitmap(width + 20, height
					+ 20, Bitmap.Config.ARGB_4444);
			
			//描写用
			Paint Shadowpaint = new Paint();
			BlurMaskFilter Shadowblur = new BlurMaskFilter(8.0f,
					BlurMaskFilter.Blur.OUTER);
			//アルファの濃さ
			Shadowpaint.setMaskFilter(Shadowblur);
			Shadowpaint.setAlpha(125);

			// The canvas is 20 px larger each way and the cover sits at (8, 8), leaving 8 px above
			// and left and 12 px below and right for the shadow.
			Canvas canvas = new Canvas(bmpWithShadow);
			//8px平行移動
			canvas.drawBitmap(scaledBitmap, 8.0f, 8.0f, null);
			//枠だけの四角形を描写(影の範囲を作りたいRECT + 影の大きさで作る)
			canvas.drawRect(8.0f, 8.0f,
					width + 8, height + 8,
					Shadowpaint);
			
			scaledBitmap.recycle();

			// Unlike the null-bitmap branch, this path needs a non-null progressBar.
			progressBar.setVisibility(View.GONE);
			bookImage.setImageBitmap(bmpWithShadow);      
			bookImage.setBackgroundDrawable(null);    
			
			bookImage.setVisibility(View.VISIBLE);
			
			// 配列にデータをセットする
			mItems.get(histryBookIdx).setBitmap(bmpWithShadow);

		}

	}

	private ViewGroup.LayoutParams createBookImageParamWC() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.WC, this.WC);
		// Top margin is BOOK_IMAGE_MARGIN*rate+5 and bottom is TXT_DOWNLOAD_STATE_HEIGHT*rate; at
		// rate 2 that is 7 and 50 px.
		lp.setMargins(0, (int) (BOOK_IMAGE_MARGIN * mDensityRate) + 5, 0, (int) (TXT_DOWNLOAD_STATE_HEIGHT * mDensityRate));
		return lp;
	}

	public void showAlertForDelete(final HistoryBook deleteBook) {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.mContext);

		alertDialogBuilder.setTitle(deleteBook.getName() + "を削除");
		alertDialogBuilder.setMessage(R.string.confirm_delete);

		// はいが押された時
		alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Order is database, then the first mItems entry with the same id, then cache
				// files unless the book is on a shelf, then the adapter and the activity's static
				// mListView are refreshed.
				String bookId = deleteBook.getId();
				
				//DBから履歴を削除
				mHistoryBookModel.deleteHistoryBookFromHistoryBookList(deleteBook);

				//mItemsから削除
				for (int i = 0; i < mItems.size(); i++) {
					if (bookId.equals(mItems.get(i).getId())) {
						mItems.remove(i);
						break;
					}
				}

				//本棚に入れていない場合のみキャッシュ削除
				if (!deleteBook.isInBookShelf()) {
					//キャッシュファイルを削除
					BookUtil.deleteCacheFileOfBook(mStorage, bookId);
				}

				//画面更新
				notifyDataSetChanged();
				// HistoryBookListActivity.mListView must already be set, since it is dereferenced
				// here.
				HistoryBookListActivity.mListView.invalidateViews();

			}
		});

		// いいえが押された時
		alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//何もしない
			}
		});

		// ダイアログの設定
		alertDialogBuilder.setCancelable(true); // 戻るボタンでキャンセル可能

		// ダイアログの作成と表示
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		// arg2 is the row position. If no history book has the same id, no dialog opens, yet the
		// long press is still consumed; false is returned only for a null item.
		BookBean bookBean = (BookBean) getItem(arg2);
		if (bookBean != null) {
			ArrayList<HistoryBook> historyBooks = mHistoryBookModel.getHistoryBooksInHistoryBookListDescendingHistoryDate();
			for (HistoryBook historyBook : historyBooks) {
				if (historyBook.getId().equals(bookBean.getId())) {
					showAlertForDelete(historyBook);
					break;
				}
				
			}
			return true;
		}

		return false;
	}

}
