/*
 * Downloads a book's extra files from the book URL's "system/" folder in three passes, one after
 * another. The first pass covers kind-3 entries from the link XML, the second each page's music
 * and the third each page's movie, with the pages XML parsed once for each of the last two. Each
 * file is checked against the cache, then fetched, and reported through
 * systemFileDownloaded(true); skipped, invalid and 404 entries are reported the same way. The task
 * returns false on a stop request set by setIsStop or on any HTTP or IO exception, and true after
 * all three passes finish. onPostExecute reports that overall result again.
 */
package com.raldebex.ebookviewer.service.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.raldebex.ebookviewer.entity.Link;
import com.raldebex.ebookviewer.entity.Page;
import com.raldebex.ebookviewer.model.PageModel;
import com.raldebex.ebookviewer.service.interfaces.SystemFileDownloadable;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.xmlparser.LinkXMLParser;
import com.raldebex.ebookviewer.xmlparser.PagesXMLParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SystemFileDownloadTask extends AsyncTask<String, Integer, Boolean>{
	private SystemFileDownloadable mCaller;
	private String mLinkFilePath;
	private String mPagesFilePath;
	private String mBookUrl;
	private String mBookId;
	private Storage mStorage;
	private String mAuthorString;
	private String mKey;
	/**
	 * Checked once before each entry in every pass, so a stop takes effect between files rather
	 * than partway through a transfer in the first two passes.
	 */
	private boolean mIsStop = false;
	private boolean mIsDownloadMode;
	private Context mContext;
	private boolean mIsDrm;
	
	public SystemFileDownloadTask(SystemFileDownloadable caller, 
			String linkFilePath,
			String pagesFilePath,
			String bookUrl, 
			String bookId, 
			Storage storage,
			String authorString,
			String key,
			boolean isDownloadMode,
			boolean isDrm
			){
		mCaller = caller;
		mLinkFilePath = linkFilePath;
		mPagesFilePath = pagesFilePath;
		mBookUrl = bookUrl;
		mBookId = bookId;
		mStorage = storage;
		mAuthorString = authorString;
		mKey = key;
		mIsDownloadMode = isDownloadMode;
		mIsDrm = isDrm;
	}
	public void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * Runs on the AsyncTask worker thread, so each per-file systemFileDownloaded(true) call below
	 * is made off the UI thread.
	 */
	public Boolean downloadSystemFiles(){
		// Linkファイルダウンロード
		LinkXMLParser linkParser = new LinkXMLParser();
		ArrayList<Link> links = linkParser.parse(mLinkFilePath, mKey, mIsDrm);
		DefaultHttpClient http = new DefaultHttpClient();
		InputStream is;
		for(Link link : links){
			if(mIsStop){
				return false;
			}
			// Only link entries of kind 3 are fetched; all other kinds are passed over without a
			// callback.
			if(link.getKind() == 3){
				// Names that fail isRelativeFileName are not requested but are still reported as
				// success, just like 404s and files already cached.
				if(!isRelativeFileName(link.getUrl())){
					Log.e("SystemFileDownloadTask", "Invalid file name!");
					mCaller.systemFileDownloaded(true);
					continue;
				}
				String outFilePath = mStorage.getCacheSystemPath(link.getUrl());
				// The URL is built as bookUrl + "system/" + name + authorString, so a link named
				// "bg.png" is fetched from the book's system folder with the author string
				// appended as is.
				HttpGet request = new HttpGet(mBookUrl + "system/" + link.getUrl() + mAuthorString);
				HttpResponse response;
				try {
					response = http.execute(request);
					// Only 404 is skipped here; other non-200 codes fall through to the cache
					// check, which can delete a partial file, but the status check further down
					// then saves nothing and reports nothing for that entry.
					if(404 == response.getStatusLine().getStatusCode()){
						Log.e("SystemFileDownloadTask", "File Not Found!");
						mCaller.systemFileDownloaded(true);
						continue;
					}
						
					// ファイルがすでに存在し、Content-Lengthが同じ場合は何もせずtrueを通知する
					if(FileCache.isExists(outFilePath) && response.getEntity().getContentLength() == (new File(FileCache.replaceSystemFileName(outFilePath))).length()){
						mCaller.systemFileDownloaded(true);
						continue;
					}else if(FileCache.isExists(outFilePath) && response.getEntity().getContentLength() != (new File(FileCache.replaceSystemFileName(outFilePath))).length()){
						// ファイルがすでに存在し、Content-Lengthが違うとき、中途半端なファイル
						// ファイルを削除する
						this.deleteFile(outFilePath);
					}
					if(response.getStatusLine().getStatusCode()== HttpStatus.SC_OK){
						is = response.getEntity().getContent();
						FileCache.saveInputStream(outFilePath, is, mKey, mIsDrm);
						is.close();
						mCaller.systemFileDownloaded(true);
					}
				} catch (ClientProtocolException e) {
					// One protocol or IO failure ends the whole task with false; the remaining
					// links and both page passes are not attempted.
					Log.e("error", String.valueOf(e.getMessage()));
					return false;
				} catch (IOException e) {
					Log.e("error", String.valueOf(e.getMessage()));
					return false;
				}
			}
		}
		
		// pageMusicダウンロード
		PagesXMLParser pagesParser = new PagesXMLParser();
		// The pages file is read with the DRM flag false whatever mIsDrm is, while the downloaded
		// files themselves are saved with mIsDrm.
		ArrayList<Page> musicPages = pagesParser.parse(mPagesFilePath, mKey, false);
		http = new DefaultHttpClient();
		for(Page page : musicPages){
			if(mIsStop){
				return false;
			}
			// Music is fetched only in download mode and only for pages whose music name is
			// non-null and non-empty.
			if(mIsDownloadMode && page.getMusic() != null && ! page.getMusic().equals("")){
				if(!isRelativeFileName(page.getMusic())){
					Log.e("SystemFileDownloadTask", "Invalid file name!");
					mCaller.systemFileDownloaded(true);
					continue;
				}
				String outFilePath = mStorage.getCacheSystemPath(page.getMusic());
				HttpGet request = new HttpGet(mBookUrl + "system/" + page.getMusic() + mAuthorString);
				HttpResponse response;
				try {
					response = http.execute(request);
					if(404 == response.getStatusLine().getStatusCode()){
						Log.e("SystemFileDownloadTask", "File Not Found!");
						mCaller.systemFileDownloaded(true);
						continue;
					}

					// ファイルがすでに存在し、Content-Lengthが同じ場合は何もせずtrueを通知する
					if(FileCache.isExists(outFilePath) && response.getEntity().getContentLength() == (new File(FileCache.replaceSystemFileName(outFilePath))).length()){
						mCaller.systemFileDownloaded(true);
						continue;
					}else if(FileCache.isExists(outFilePath) && response.getEntity().getContentLength() != (new File(FileCache.replaceSystemFileName(outFilePath))).length()){
						// ファイルがすでに存在し、Content-Lengthが違うとき、中途半端なファイル
						// ファイルを削除する
						this.deleteFile(outFilePath);
					}
					if(response.getStatusLine().getStatusCode()== HttpStatus.SC_OK){
						is = response.getEntity().getContent();
						Log.e("pagemusicdowndloadtask", "outFilePath : " + outFilePath);
						FileCache.saveInputStream(outFilePath, is, mKey, mIsDrm);
						is.close();
						mCaller.systemFileDownloaded(true);
					}
				} catch (ClientProtocolException e) {
					Log.e("error", String.valueOf(e.getMessage()));
					return false;
				} catch (IOException e) {
					Log.e("error", String.valueOf(e.getMessage()));
					return false;
				}
			}
		}
		
		// pageVideoダウンロード
		pagesParser = new PagesXMLParser();
		// The pages file is parsed again here rather than reusing musicPages, so the video pass
		// works on fresh Page objects.
		ArrayList<Page> pages = pagesParser.parse(mPagesFilePath, mKey, false);
		http = new DefaultHttpClient();
		for(Page page : pages){
			if(mIsStop){
				return false;
			}
			if(mIsDownloadMode && page.getMovie() != null && ! page.getMovie().equals("")){
				if(!isRelativeFileName(page.getMovie())){
					Log.e("SystemFileDownloadTask", "Invalid file name!");
					mCaller.systemFileDownloaded(true);
					continue;
				}
				// Movies go to a per-book path keyed by mBookId, while links and music share the
				// system cache path.
				String outFilePath = mStorage.getCacheMoviePath(mBookId, page.getMovie());
				HttpGet request = new HttpGet(mBookUrl + "system/" + page.getMovie() + mAuthorString);
				HttpResponse response;
				try {
					response = http.execute(request);
					if(404 == response.getStatusLine().getStatusCode()){
						Log.e("SystemFileDownloadTask", "File Not Found!");
						mCaller.systemFileDownloaded(true);
						continue;
					}

					// ファイルがすでに存在し、Content-Lengthが同じ場合は何もせずtrueを通知する
					if(FileCache.isExists(outFilePath) && response.getEntity().getContentLength() == (new File(FileCache.replaceSystemFileName(outFilePath))).length()){
						mCaller.systemFileDownloaded(true);
						continue;
					}else if(FileCache.isExists(outFilePath) && response.getEntity().getContentLength() != (new File(FileCache.replaceSystemFileName(outFilePath))).length()){
						// ファイルがすでに存在し、Content-Lengthが違うとき、中途半端なファイル
						// ファイルを削除する
						this.deleteFile(outFilePath);
					}
					
					// The page row is written before the status check and before any bytes are
					// saved. It is skipped entirely when setContext was never called.
					if(mContext != null){
						PageModel pageModel = PageModel.getInstance(mContext);
						page.setBookID(mBookId);
						page.setDownloadVideo(true);
						// The size is stored as a decimal string of Content-Length, such as
						// "1048576", or a negative value if the server sent none.
						page.setMovieSize("" + response.getEntity().getContentLength());
						pageModel.insertOrUpdatePage(page);
						pageModel.close();
					}

					if(response.getStatusLine().getStatusCode()== HttpStatus.SC_OK){
						is = response.getEntity().getContent();
						// The task itself is handed to saveVideoInputStream along with the output
						// path, key and DRM flag.
						FileCache.saveVideoInputStream(this, outFilePath, is, mKey, mIsDrm);
						is.close();
						mCaller.systemFileDownloaded(true);
					}
				} catch (ClientProtocolException e) {
					Log.e("error", String.valueOf(e.getMessage()));
					return false;
				} catch (IOException e) {
					Log.e("error", String.valueOf(e.getMessage()));
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Accepts only names that stay inside the target folder. "img/a.png" passes, while "/a.png",
	 * "\\a.png", "../a.png" and "img\\..\\a.png" fail. "a..b" passes because only a whole segment
	 * equal to ".." is rejected.
	 */
	static boolean isRelativeFileName(String name) {
		if(name == null || name.startsWith("/") || name.startsWith("\\") || new File(name).isAbsolute()){
			return false;
		}
		// Splits on both forward slash and backslash so that ".." is caught with either separator.
		for(String part : name.split("[/\\\\]")){
			if(part.equals("..")){
				return false;
			}
		}
		return true;
	}

	/**
	 * ファイルを削除する
	 * @param outFilePath
	 */
	public void deleteFile(String outFilePath) {
		// The boolean from delete is ignored; if removal fails the old file stays and
		// saveInputStream writes to the same path.
		try{
			File file = new File(outFilePath);
			file.delete();
		}catch(Exception e){
			Log.e("SystemFileDownloadTask deleteFile", String.valueOf(e.getMessage()));
		}			
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// The execute arguments are not used; everything comes from the constructor fields.
		return downloadSystemFiles();
	}
	
	@Override
	protected void onPostExecute(Boolean isSuccess){
		// Runs on the UI thread after all per-file callbacks, passing false after a stop or
		// exception and true otherwise.
		mCaller.systemFileDownloaded(isSuccess);
	}
	public void setIsStop(boolean isStop) {
		mIsStop = isStop;
	}
	public boolean ismIsStop() {
		return mIsStop;
	}
}
