package com.raldebex.ebookviewer.service.asynctask.mgr;

import android.util.Log;

import com.raldebex.ebookviewer.service.asynctask.DownloadBitmapTask;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

/**
 * 下载功能管理类，负责下载的管理。
 *
 */
public class DownloadManager {

	/**
	 * Unbounded, so it holds every rejected task until a later addTask call retries it.
	 */
	private Queue<DownloadBitmapTask> tasks = new LinkedBlockingQueue<DownloadBitmapTask>();

	public DownloadManager() {
    }

    /**
     * Add a new DownloadBitmapTask to the DownloadManager
     *
     * @param task
     *            the DownloadBitmapTask.
     */

    public void addTask(DownloadBitmapTask task) {
    	// The new task starts first. Held tasks are retried only here, on a later addTask call.
    	try {
			task.execute(new String[]{});
			while(!tasks.isEmpty())
			{
				task = tasks.remove();
				task.execute(new String[]{});
			}

		} catch(RejectedExecutionException ree) {
			Log.i("DownloadManager", "Caught RejectedExecutionException Exception - Adding task to Queue");
			tasks.add(task);
		}
	}

}
