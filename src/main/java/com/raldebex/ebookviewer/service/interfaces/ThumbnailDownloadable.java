package com.raldebex.ebookviewer.service.interfaces;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 *サムネイル取得完了通知用インターフェース
 *<p/>
 */
public interface ThumbnailDownloadable {
    /**
     *サムネイル取得完了通知
     *
     * @param thumbnail thumbnail view
     * @param bmp thumbnail Bitmap
     * @param progress progress bar
     */
    void thumbnailDownloaded(ImageView thumbnail,Bitmap bmp,ProgressBar progress);
}
