/*
 * Backs the bookshelf list: each row shows a book's title, a cover cropped to the page shape with
 * a soft shadow, an info icon, a delete button in edit mode, and a new-book icon until the book is
 * read. Covers come from a per-book cache file; on a miss, a ListCoverBitmapDownloadTask is
 * started with this adapter, the row's image and its progress bar, while a hit goes straight to
 * coverBitmapDownloaded. The static item list is shared with the static drag helpers, which insert
 * the moving entry or a placeholder at a list-view position. Deleting, from the row button or a
 * long press, asks for confirmation before clearing the book's records and cache. The info dialog
 * shows where the book's data is stored, and touching its cover opens the viewer.
 */
package com.raldebex.ebookviewer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.BookListActivity;
import com.raldebex.ebookviewer.api.Viewer;
import com.raldebex.ebookviewer.api.exception.Viewer_Exception;
import com.raldebex.ebookviewer.component.DisplayInfo;
import com.raldebex.ebookviewer.entity.Book;
import com.raldebex.ebookviewer.entity.BookBean;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.model.BookmarkModel;
import com.raldebex.ebookviewer.model.HistoryBookModel;
import com.raldebex.ebookviewer.model.LinkModel;
import com.raldebex.ebookviewer.model.PageModel;
import com.raldebex.ebookviewer.service.DownloadHelper;
import com.raldebex.ebookviewer.service.asynctask.ListCoverBitmapDownloadTask;
import com.raldebex.ebookviewer.util.BookUtil;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.util.JPEGFileCache;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.StorageUtil;
import com.raldebex.ebookviewer.util.Util;
import com.raldebex.ebookviewer.xmlparser.BookXMLParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 本棚一覧画面用のアダプタ
 *
 */
public class DraggableAdapter extends BaseAdapter 
implements
AdapterView.OnItemLongClickListener {
  /**
   * Set from the constructor's Activity; later cast to Activity for storage lookups and used to
   * build dialogs.
   */
  private Context mContext = null;
  /**
   * Static, so every adapter instance and the static drag helpers share one list; getCount fails
   * until setList has supplied one.
   */
  static List<BookBean> mItems = null;
  public List<BookBean> getItems() { return mItems; }
  /**
   * Keeps the caller's list itself, so later changes made through either reference are seen by
   * both.
   */
  public void setList(List<BookBean> list) { mItems = list; }
  /**
   * Reassigned to a single book's storage in getView, the info dialog and its cover touch, so it
   * always refers to whichever book was assigned last.
   */
  private Storage mStorage;
  private SharedPreferences mSharedPreferences;
  private HistoryBookModel mHistoryBookModel;
  // 書籍の大きさ設定
  private static final int BOOK_IMAGE_WIDTH = 120*2;
  /**
   * Used as the target cover width in portrait, not as a height: the crop is scaled so its width
   * becomes 120 times mDensityRate.
   */
  private static final int BOOK_IMAGE_HEIGHT = 120;
  private static final int BOOK_IMAGE_MARGIN = 1;

  private static final int TXT_DOWNLOAD_STATE_HEIGHT = 25;
  // ビットマップのデコードオプション設定を保存
  private BitmapFactory.Options mOptions;
  private DisplayInfo mDisplayInfo;
  /**
   * Scaled density divided by 1.5, so a 1.5 scaled density gives a rate of 1.0 and the base cover
   * sizes.
   */
  private float mDensityRate;
  private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
  public static View mEmptyView = null;
  /**
   * One placeholder instance shared by addEmptyEntry and removeEmptyEntry.
   */
  private static BookBean mEmptyEntry = new BookBean() ;
  /**
   * The scaled cover is drawn this far from the top-left corner, and the shadow blur reaches this
   * far.
   */
  final int SHADOW_RADIUS = 8;
  /**
   * Added to both the width and the height of the final bitmap to leave room for the shadow.
   */
  final int SHADOW_MARGIN = 20;
  /**
   * Set after the first touch on the info dialog's cover so that the rest of that gesture does
   * nothing; cleared each time the info icon opens a dialog.
   */
  private Boolean openbook = false;
  private BookListActivity mbookList;
  /**
   * Both set by showAlertBookMessage and read later by its cover touch listener to decide which
   * storage preference to save.
   */
  private Boolean isSDCard = false;
  private Boolean isBody =false;

  /**
   * 暗号化鍵
   */
  String mKey;

  /**
   * コンストラクタ
   * @param context 表示している画面
   * @param historyBookModel 履歴書籍のモデル
   * @param bookmarkModel ブックマークのモデル
   * @param linkModel リンクのモデル
   * @param bookGroupId 書棚のグループID
   */
  public DraggableAdapter( Activity context,HistoryBookModel historyBookModel,
      BookmarkModel bookmarkModel, LinkModel linkModel, int bookGroupId) {
    mKey = Util.getDeviceId(context);

    mContext = context;
    mHistoryBookModel = historyBookModel;
    mBookmarkModel = bookmarkModel;
    mLinkModel = linkModel;


    // Initial storage comes from the intent's "book_path" extra; rows and dialogs later replace it
    // with per-book storage.
    mStorage = StorageUtil
    .getStorageInstance(context, context.getIntent().getStringExtra(
        "book_path"));

    mDisplayInfo = new DisplayInfo(context,0);
    mDensityRate = mDisplayInfo.getScaledDensity()/1.5f;
    mBookGroupId = bookGroupId;
    // The context must be a BookListActivity, or this cast throws ClassCastException.
    mbookList= (BookListActivity)context;
  }

  @Override
  public int getCount() {
    return mItems.size();
  }

  @Override
  public Object getItem(int position){
    // Any exception, such as an out-of-range position, is swallowed and null is returned, which
    // onItemLongClick uses to ignore the press.
    Object obj = null;
      try{
        obj = mItems.get(position);
      }catch(Exception e){
      }
    return obj;
  }

  @Override
  public long getItemId(int position){
    // Every row reports id 0, so ids can't tell rows apart.
    return 0;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent){

    final BookBean bookBean = mItems.get(position);
    LayoutInflater inflater= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call; convertView is never reused.
    View view=inflater.inflate(R.layout.listitem, parent,false);
    TextView txt = (TextView)view.findViewById(R.id.book_title);
    txt.setText(bookBean.getName());
    txt.setTextColor(Color.BLACK);

    TextView bookIdText = (TextView)view.findViewById(R.id.book_id);

    // 書籍の画像
    ImageView img = (ImageView)view.findViewById(R.id.bookcover_image);
    // The tag lets coverBitmapDownloaded find this row's item again by indexOf after the list has
    // changed.
    img.setTag(bookBean);
    // 進捗インジケータ
    ProgressBar progress = (ProgressBar)view.findViewById(R.id.ProgressBar);
    // 削除ボタン
    Button deleteButton = (Button)view.findViewById(R.id.list_delete_button);
    ImageView mImageView = (ImageView)view.findViewById(R.id.list_mImageView);

    mImageView.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v){
        //表示したいダイアログ（アクティビティ)
        // Assumes every listed book has a history record.
        HistoryBook mbookmessage = mHistoryBookModel.getHistoryBook(mItems.get(position).getId());
        // The dialog is built and shown first; clearing openbook afterwards makes the first touch
        // on the new dialog's cover able to open the book.
        showAlertBookMessage(mbookmessage);
        openbook=false;
      }

    });

    // 編集モードの時だけ削除ボタンを表示
    if (BookListActivity.mListView.isEditMode){
      deleteButton.setVisibility(View.VISIBLE);
    }
    else{
      deleteButton.setVisibility(View.GONE);
    }

    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The item is read from mItems at click time using the position captured when the row was
        // built.
        HistoryBook deleteBook = mHistoryBookModel.getHistoryBook(mItems.get(position).getId());
        showAlertForDelete(deleteBook);
      }
    });


    // Java string concatenation would insert "null" for a null author, so an empty string is
    // stored on the bean instead.
    if (bookBean.getAuthorString() == null) {
      bookBean.setAuthorString("");
    }

    // Download address: book URL plus "cover.jpg" plus the author string.
    final String uri = bookBean.getBookUrl() + "cover.jpg"
        + bookBean.getAuthorString();
    // ストレージを設定する
    mStorage = StorageUtil.getStorageInstance((Activity)mContext, bookBean.getId());
    // ファイルパスを取得する
    final String cacheFilePath = mStorage.getCachePath("cover.png");
    Bitmap bit = JPEGFileCache.getImage(cacheFilePath, mOptions, mKey, bookBean
        .isDrm());

    //キャッシュがあるかチェック
    if (bit == null) {
      // Cache miss: the task is given this adapter, the row's image and progress bar, the
      // position, the decode options, the cache path, the key and the DRM flag.
      ListCoverBitmapDownloadTask tasks = new ListCoverBitmapDownloadTask(
          this, img, progress, position, mOptions,
          cacheFilePath, mKey, bookBean.isDrm());

      tasks.setUri(uri);

      tasks.execute(new String[] {});

    } else {
      if (img.getDrawable() == null) {
        // Cache hit: the crop, scale and shadow run at once on the UI thread.
        coverBitmapDownloaded(img, progress, position, bit);
      }
    }
    mOptions = new BitmapFactory.Options();
    // RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888; inPurgeable lets the decoded
    // pixels be reclaimed.
    mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    mOptions.inPurgeable = true;
    // 空エントリは画像とタイトルを隠す
    if(bookBean.getTitle().equals("Empty entry")){
      // INVISIBLE keeps the row's space, so a placeholder row keeps its height while showing no
      // cover or title.
      img.setVisibility(View.INVISIBLE);
      txt.setVisibility(View.INVISIBLE);


    }
    // 未読の場合は新着アイコンを表示
    if(mHistoryBookModel.getHistoryBook((mItems.get(position).getId())).isReaded()==false){
      ImageView newicon =(ImageView)view.findViewById(R.id.newicon);
      newicon.setVisibility(View.VISIBLE);

    }

    return view;
  }

  /**
   * 移動中のエントリを指定位置に追加する
   */
  public static void addEntry(int pos) {
    // pos counts header rows; it is clamped to [headers, size + headers] and then turned into a
    // list index. With 2 headers and 5 items, pos 10 becomes 7, index 5 (append); pos 1 becomes 2,
    // index 0.
    if (mItems.size() < pos - BookListActivity.mListView.getHeaderViewsCount()) {
      pos = mItems.size() + BookListActivity.mListView.getHeaderViewsCount() ;
    }
    else if ((pos - BookListActivity.mListView.getHeaderViewsCount()) < 0 ) {
      pos = BookListActivity.mListView.getHeaderViewsCount() ;
    }

    // Inserts the list view's moving entry, then redraws the rows.
    mItems.add(pos - BookListActivity.mListView.getHeaderViewsCount(), BookListActivity.mListView.mMoveEntry) ;
    BookListActivity.mListView.invalidateViews();
  }
  public static void addEmptyEntry(int pos){
    if (mItems.size() < pos - BookListActivity.mListView.getHeaderViewsCount()) {
      pos = mItems.size() + BookListActivity.mListView.getHeaderViewsCount() ;
    }
    else if ((pos - BookListActivity.mListView.getHeaderViewsCount()) < 0 ) {
      pos = BookListActivity.mListView.getHeaderViewsCount() ;
    }

    // Same clamping as addEntry, but inserts the shared placeholder.
    mItems.add(pos - BookListActivity.mListView.getHeaderViewsCount(),mEmptyEntry ) ;
    BookListActivity.mListView.invalidateViews();

  }

  public static void removeEmptyEntry() {
    // Removes the first element equal to the placeholder; no redraw happens here, so the caller
    // must refresh the list.
    mItems.remove(mEmptyEntry);
  }



  private BookmarkModel mBookmarkModel;
  private LinkModel mLinkModel;
  /**
   * 書棚のグループID
   */
  private int mBookGroupId;

  /**
   * Loaded from the "is_rich" preference just before the viewer starts; it chooses the page turn
   * style.
   */
  private boolean mIsRich;

  /**
   * カバー画像を設定
   *
   * @param bookImage 表示先の画像
   * @param progressBar 進捗インジケータ
   * @param histryBookIdx 一覧内の位置
   * @param bit カバー画像
   */
  public void coverBitmapDownloaded(ImageView bookImage,
      ProgressBar progressBar, int histryBookIdx, Bitmap bit) {
    // A null bitmap means no cover could be loaded; only the progress bar is hidden and the image
    // is left unchanged.
    if (bit == null) {

      /*
       *
       * 通信に失敗した場合
       */
      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }

    } else {
      float scaleX = 1.0f;
      float pageH = 0;
      float pageW = 0;

      // 生画像サイズ

      int imageW = bit.getWidth();
      int imageH = bit.getHeight();
          // Returning here leaves the row without a cover and the progress bar still visible.
          if (mItems == null || mItems.size() == 0) {
            return;
          }
          // The list may have changed since the row was built, so the item is looked up again.
          histryBookIdx = mItems.indexOf(bookImage.getTag());
          if (histryBookIdx < 0) {
            return;
          }
          // Page height comes from getH, falling back to getDivH when that is empty; a non-numeric
          // value makes parseFloat throw NumberFormatException.
          if (!mItems.get(histryBookIdx).getH().equals("")) {
            pageH = Float.parseFloat(mItems.get(histryBookIdx).getH());
          } else {
            pageH = Float.parseFloat(mItems.get(histryBookIdx).getDivH());
          }
          if (!mItems.get(histryBookIdx).getW().equals("")) {
            pageW = Float.parseFloat(mItems.get(histryBookIdx).getW());
          } else {
            pageW = Float.parseFloat(mItems.get(histryBookIdx).getDivW());
          }



      // Page aspect ratio, width over height; above 1 the page is landscape.
      float rate = pageW / pageH;
      int offSetX = 0;
      int offSetY = 0;
      int trimH = imageH;
      int trimW = imageW;
      scaleX = mDensityRate * BOOK_IMAGE_WIDTH;
      float paseOfExpansion = 0;// 画像の伸長・伸長率を設定

      if (rate > 1) {
        offSetX = 0;
        // Landscape page: keep the full width and cut a centred strip of height imageW / rate. For
        // a 1200x800 page (rate 1.5) and a 300x400 image, trimH = 200 and offSetY = 100; at
        // mDensityRate 1 the scale is 240 / 300 = 0.8, giving 240x160.
        offSetY = (int) ((float) (imageH / 2) - (float) (imageW / rate / 2f));
        trimH = (int) ((float) imageW / rate);
        trimW = imageW;
        paseOfExpansion =((int) scaleX/(float) trimW);
      } else {
        // Portrait page: keep the full height and cut a centred strip of width imageH * rate. For
        // an 800x1200 page (rate 0.667) and a 400x300 image, trimW = 200 and offSetX = 100. The
        // scale is mDensityRate * 120 / trimW, which is 0.6 at mDensityRate 1, giving 120x180.
        offSetX = (int) ((float) (imageW / 2) - (float) (imageH * rate / 2f));
        offSetY = 0;
        trimH = imageH;
        trimW = (int) ((float) imageH * rate);
        paseOfExpansion = (mDensityRate * BOOK_IMAGE_HEIGHT)/ (float) trimW;
      }

      // Keeps the crop inside the source bitmap and at least 1 pixel each way, since createBitmap
      // throws for a rectangle outside the bitmap or a zero size.
      if (offSetX < 0) {
        offSetX = 0;
      }
      if (offSetY < 0) {
        offSetY = 0;
      }
      if (trimH > imageH) {
        trimH = imageH;
      }
      if (trimW > imageW) {
        trimW = imageW;
      }
      if (trimW < 1) {
        trimW = 1;
      }
      if (trimH < 1) {
        trimH = 1;
      }
      //ここでトリミング
      Bitmap trimBitmap = Bitmap.createBitmap(bit, offSetX, offSetY, trimW,
          trimH);
      /*
       * 引数スケールは調整項目
       */
      int dstW = (int) ((float) trimW * paseOfExpansion);
      int dstH = (int) ((float) trimH * paseOfExpansion);
      if (dstW < 1) {
        dstW = 1;
      }
      if (dstH < 1) {
        dstH = 1;
      }
      Bitmap scaledBitmap = Bitmap.createScaledBitmap(trimBitmap, dstW, dstH,
          true); // 画像の伸長・拡張を実行
      final int width = scaledBitmap.getWidth();
      final int height = scaledBitmap.getHeight();
      // 戻り値で受け取るBitmap。影の分だけ横と縦をSHADOW_MARGIN広げる
      Bitmap newBitmap2 = Bitmap.createBitmap(width + SHADOW_MARGIN, height + SHADOW_MARGIN,
          Bitmap.Config.ARGB_4444);
      // 影生成用のPaintオブジェクトを生成
      Paint paint = new Paint();

      // ぼかし処理を行うマスクフィルタオブジェクトを生成
      BlurMaskFilter filter = new BlurMaskFilter(SHADOW_RADIUS, BlurMaskFilter.Blur.OUTER);
      paint.setMaskFilter(filter);
      // Bitmapパターンで描画する場合などに、アルファ値を設定するためのメソッド
      paint.setAlpha(125);

      // Bitmapを描画するためのCanvasオブジェクトを生成
      Canvas canvas = new Canvas(newBitmap2);

      // 影付きBitmapを描画
      canvas.drawBitmap(scaledBitmap, SHADOW_RADIUS, SHADOW_RADIUS, null);

      // ぼかしを行う矩形を描画
      canvas.drawRect(
          SHADOW_RADIUS,
          SHADOW_RADIUS,
          SHADOW_RADIUS + width,
          SHADOW_RADIUS + height,
          paint);

      // Only newBitmap2 is kept; the source bitmap is also recycled, so callers must not use it
      // after this call.
      scaledBitmap.recycle();
      trimBitmap.recycle();
      bit.recycle();

      progressBar.setVisibility(View.GONE);
      bookImage.setImageBitmap(newBitmap2);
      bookImage.setBackgroundDrawable(null);
      bookImage.setVisibility(View.VISIBLE);
      // The finished cover is also stored on the item itself.
      mItems.get(histryBookIdx).setBitmap(newBitmap2);

    }
    return;
  }


  private ViewGroup.LayoutParams createBookImageParamWC() {
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WC, WC);
    // Wrap-content size; at mDensityRate 1 the top margin is 1 + 5 = 6 and the bottom margin is
    // 25.
    lp.setMargins(0, (int) ((1) * mDensityRate) + 5, 0, (int) (25 * mDensityRate));
    return lp;
  }
  public void showAlertForDelete(final HistoryBook deleteBook)
  {
    // タイトル・メッセージを設定
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
      mContext);
    // The dialog title is the book name followed by "を削除".
    alertDialogBuilder.setTitle(deleteBook.getName()+"を削除");
    alertDialogBuilder.setMessage(R.string.confirm_delete);

    // はいが押された時の設定
    alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();

        // 削除処理
        final String bookId = deleteBook.getId();
        // Removes the book from this shelf group; bookmarks, links and page data for the id are
        // then deleted as well.
        mHistoryBookModel.deleteHistoryBookFromBookShelf(deleteBook, mBookGroupId);

        // ブックマーク・リンクも削除
        mBookmarkModel.deleteBookmarks(deleteBook.getId());
        mLinkModel.deleteLinks(deleteBook.getId());

        //ページ情報を削除
        PageModel.deletePagesByBookId(mContext, bookId);
        // キャッシュ削除
        if (deleteBook.isInHistoryList())
        {
          BookUtil.deleteCasheFileOfBookFromBookShelf(mStorage, deleteBook.getId());

          deleteBook.setReaded(false);
          deleteBook.setIsInBookShelf(false);
          deleteBook.setDownloadedFileCount("0");
          deleteBook.setDownloadCompleted(false);
          mHistoryBookModel.updateHistoryBook(deleteBook);
        }
        else
        {
          BookUtil.deleteCacheFileOfBook(mStorage, bookId);
        }

        // データ削除
        for (int i = 0; i < mItems.size(); i++)
        {
          if (bookId.equals(mItems.get(i).getId()))
          {
            mItems.remove(i);
            break;
          }
        }

        // 画面更新
        notifyDataSetChanged();
        BookListActivity.mListView.invalidateViews();
      }
    });

    // いいえが押された時の設定
    alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // 何もしない
      }
    });

    // ダイアログ生成
    alertDialogBuilder.setCancelable(true);
    AlertDialog alertDialog = alertDialogBuilder.create();

    // ダイアログの表示
    alertDialog.show();
  }

  /**
   *
   * 本の情報を表示
   *
   */
  private void showAlertBookMessage(final HistoryBook hBook) {
    // タイトル、メッセージを設定
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
    LayoutInflater factory = LayoutInflater.from(mContext);
    final View bookmessageView = factory.inflate(R.layout.bookinfo, null);

    // 本の情報区分を格納するオブジェクト
    TextView bookname = (TextView)bookmessageView.findViewById(R.id.bookname);
    final TextView booksave = (TextView)bookmessageView.findViewById(R.id.booksave);
    final ImageView coverImage = (ImageView)bookmessageView.findViewById(R.id.imageView1);
    // The storage is switched to this book before getBookFilePath and getBookFilePathRetry are
    // called, since both read mStorage.
    mStorage = StorageUtil.getStorageInstance((Activity)mContext, hBook.getId());
    final String cacheFilePath = mStorage.getCachePath("cover.png");
    final ImageView dismissArea = (ImageView)bookmessageView.findViewById(R.id.imageView2);
    bookname.setText(hBook.getTitle());

    mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

    //SDカードに書籍データが存在するかを取得
    if(mSharedPreferences.getBoolean("is_sd_card", false))
    {
      isSDCard = FileCache.isExists(getBookFilePath(hBook.getId()));
      if(!isSDCard){
        isBody = (FileCache.isExists(getBookFilePathRetry(hBook.getId())));
      }
      else{
        isBody = false;
      }
    }
    //本体にデータがあるか取得
    else{
      isBody = (FileCache.isExists(getBookFilePath(hBook.getId())));
      if(!isBody){
        isSDCard = (FileCache.isExists(getBookFilePathRetry(hBook.getId())));
      }
      else{
        isSDCard = false;
      }
    }



    // Label shown as the storage location: "SD", "本体", or "不明" when neither path has the book
    // file.
    String strBook = "";
    if(isSDCard){
      strBook ="SD";
    }else if(isBody){
      strBook ="本体";
    }
    else{
      strBook ="不明";
    }

    booksave.setText("保存先:" + strBook + "");
    final Bitmap bit = JPEGFileCache.getImage(cacheFilePath, mOptions, mKey, hBook
        .isDrm());
    if (bit != null) {
      coverImage.setImageBitmap(bit);
    }
    alertDialogBuilder.setView(bookmessageView);
    alertDialogBuilder.setCancelable(true);

    //ダイアログ生成
    final AlertDialog alertDialog = alertDialogBuilder.create();
    // Makes the dialog window 70 percent opaque.
    alertDialog.getWindow().getAttributes().alpha = 0.7f;

    //ダイアログ表示
    alertDialog.show();
    // Touch listeners receive every event of a gesture; the openbook flag lets only the first
    // event open a book, and the dialog is cancelled on each event.
    coverImage.setOnTouchListener(new View.OnTouchListener(){
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if(!openbook){

        if(!hBook.isReaded()){
          // Unread books are handed to the activity instead of being opened here.
          mbookList.onBookImageClicked(hBook);

        }
        else{
          // Saves the location where the book was found, so the preference matches the storage the
          // book opens from.
          if(isBody){
            mSharedPreferences.edit().putBoolean("is_sd_card", false).commit();
          }
          if(isSDCard){
            mSharedPreferences.edit().putBoolean("is_sd_card", true).commit();
          }

          hBook.setHistory_date(Util.getCurrentTime());

          mStorage = StorageUtil.getStorageInstance((Activity) mContext, hBook.getId());

          BookXMLParser xmlParser = new BookXMLParser();
          // The book XML is decrypted with the device key; an empty parse result makes get(0)
          // throw.
          List<?> bookList = xmlParser.parse(getBookFilePath(hBook.getId()), mKey, false);
          Book book = (Book) bookList.get(0);
          // The history record is refreshed from the parsed book and saved before the viewer
          // starts.
          mHistoryBookModel.setHistoryBookData(hBook, book, hBook.isDownloadModeSelected(), true);
          mHistoryBookModel.insertOrUpdateHistoryBook(hBook);

          // ビューワに移行
          transitionToViewer(hBook);

        }
        }
        alertDialog.cancel();
        openbook=true;


        // Returning false leaves the touch unconsumed.
        return false;
      }
    });

    // imageView2がタッチされた場合はダイアログを閉じる
    dismissArea.setOnTouchListener(new View.OnTouchListener(){
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Any touch on this image closes the dialog.
        alertDialog.cancel();
        return false;
      }
    });
    //ダイアログ以外の範囲をタッチしてもダイアログをキャンセル出来るようにする
    alertDialog.setCanceledOnTouchOutside(true);
  }
  private final String getBookFilePath(String bookId)
  {
    // bookId is not used; the path depends only on whichever storage mStorage holds at the time.
    return mStorage.getCachePath("ibook.xml");
  }


  //本体内とSDカード内
  private final String getBookFilePathRetry(String bookId)
  {
    // Unlike getBookFilePath, this passes the book id to the storage lookup.
    return mStorage.getCachePathRetry(bookId,"ibook.xml");
  }



  /**
   * ビューワに移行する
   * @param historyBook
   */
  private void transitionToViewer(final HistoryBook historyBook)
  {
    if (!historyBook.isInHistoryList())
    {
      // Opening a book from the shelf also marks it as in the history list.
      historyBook.setIsInHistoryList(true);
      mHistoryBookModel.updateHistoryBook(historyBook);
    }

    Viewer viewer = new Viewer((Activity) mContext);
    mIsRich = mSharedPreferences.getBoolean("is_rich", false);
    if (mIsRich)
    {
      // Rich mode picks turn style 1 and plain mode picks 2.
      viewer.setTurnStyle(1);
    }
    else
    {
      viewer.setTurnStyle(2);
    }
    viewer.setBookUrl(historyBook.getBookUrl());
    viewer.setBookId(historyBook.getId());
    viewer.setUserID(historyBook.getUserID());
    viewer.setUserGroupID(historyBook.getUserGroupID());
    viewer.setAuthorString(historyBook.getAuthorString());
    viewer.setIsDrm(historyBook.isDrm());
    viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());
    // Uses the cache directory of the storage set for this book in the cover touch listener.
    viewer.setBookPath(mStorage.getCacheDir());
    // ダウンロードサンプルの選択状態を設定
    if (historyBook.isDownloadModeSelected())
    {
      // View mode 3 when download mode is selected, otherwise 4.
      viewer.setViewMode(3);
    }
    else
    {
      viewer.setViewMode(4);
    }
    // The listener is passed as a class name, not as an instance.
    viewer.setDownloadProcessListener(DownloadHelper.class.getName());
    viewer.setIsSpread(mSharedPreferences.getBoolean("is_spread", false));

    //ビューワを起動
    try {
      viewer.start();
    } catch (Viewer_Exception e) {
      // A Viewer_Exception is printed and otherwise ignored, so the dialog has already closed
      // without opening a viewer.
      e.printStackTrace();
    }
  }


  //長押しした時のアクション
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // Null here means the position is outside the list, and the press is left unconsumed.
    BookBean bookBean = (BookBean) getItem(position);
    //本棚から本が選択されたかチェック
    if (bookBean != null){
      //本棚に存在するかを確認
      ArrayList<HistoryBook> historyBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);

      //本棚のリストループで回す
      for (HistoryBook historyBook : historyBooks){
        //本棚のリストのIDと候補になっているIDが一緒の場合（文字列　trimなし）
        if (historyBook.getId().equals(bookBean.getId())){
          showAlertForDelete(historyBook);
          break;
        }
      }
      return true;
    }else{

      return false;
    }
  }


}
