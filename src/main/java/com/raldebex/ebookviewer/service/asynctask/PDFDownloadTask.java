package com.raldebex.ebookviewer.service.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.raldebex.ebookviewer.service.interfaces.PDFDownloadable;
import com.raldebex.ebookviewer.util.FileCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * PDFFileをダウンロードするタスク。
 *
 */
public class PDFDownloadTask extends AsyncTask<String, Integer, Boolean> {

	/** 呼び出し元。 */
	private PDFDownloadable mCaller;

	/** 対象とするURI。 */
	private String mPDFFileUri;

	/** ファイル名。 */
	private String mFileName;

	/** ファイルのパス。 */
	private String mFilePath;

	/** 暗号化キー。 */
	private String mKey;

	/** 暗号化フラグ。 */
	private boolean mIsDrm;

	/**
	 * コンストラクタ。
	 * @param caller 呼び出し元
	 * @param linkFileUri 対象とするURI
	 * @param filePath ファイルのパス
	 * @param fileName ファイル名
	 * @param key 暗号化キー
	 * @param isDrm 暗号化フラグ
	 */
	public PDFDownloadTask(PDFDownloadable caller, String linkFileUri, String filePath, String fileName, String key, boolean isDrm) {
		mCaller = caller;
		mPDFFileUri = linkFileUri;
		mFilePath = filePath;
		mFileName = fileName;
		mKey = key;
		mIsDrm = isDrm;
	}

	/**
	 * 実際にファイルをダウンロードする処理。
	 * @return ファイルが既に存在する場合や通信エラーの場合false それ以外はtrue
	 */
	public Boolean downloadPDF() {
		Boolean b = false;
		// Plain concatenation, so filePath must end with a separator: "dir/" and "a.pdf" give
		// "dir/a.pdf".
		String outFilePath = mFilePath + mFileName;
		File file = new File(outFilePath);
		// An existing file is not downloaded again and reports false, the same as an error.
		if (file.exists()) {
			return b;
		}
		HttpGet get = new HttpGet(mPDFFileUri);
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse res = client.execute(get);
			// Only 200 is saved. Any other status reports false with nothing
			// written.
			if (res.getStatusLine().getStatusCode() == 200) {
				InputStream input = res.getEntity().getContent();
				FileCache.saveInputStream(outFilePath, input, mKey, mIsDrm);
				input.close();
			} else {
				return false;
			}
		} catch (ClientProtocolException e) {
			// Protocol and I/O errors are logged and both end as false.
			Log.e("error", String.valueOf(e.getMessage()));
			return false;
		} catch (IOException e) {
			Log.e("error", String.valueOf(e.getMessage()));
			return false;
		}
		b = true;
		return b;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		return downloadPDF();
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		// Called on the UI thread; false means an existing file or an error.
		mCaller.pdfDownloaded(result);
	}
}
