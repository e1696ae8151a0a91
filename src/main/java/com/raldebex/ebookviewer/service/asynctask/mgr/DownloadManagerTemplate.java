/*
 * Starts each page download task at once, and if starting throws RejectedExecutionException, keeps
 * that task in a queue. Each later addTask that starts its own task then starts every queued task,
 * and re-queues, at the tail, whichever one is refused next.
 */
package com.raldebex.ebookviewer.service.asynctask.mgr;

import android.util.Log;

import com.raldebex.ebookviewer.service.asynctask.PageBitmapDownloadTask;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.RejectedExecutionException;

public class DownloadManagerTemplate {

	private Queue<PageBitmapDownloadTask> tasks = new LinkedList<PageBitmapDownloadTask>();


	public void addTask(PageBitmapDownloadTask task) {
        try {
			task.execute(new String[]{});
			while(!tasks.isEmpty())
			{
				task = tasks.remove();
				task.execute(new String[]{});
			}

		} catch(RejectedExecutionException ree) {
			Log.i("DownloadManager", "Caught RejectedExecutionException Exception - Adding PageBitmapDownloadTask to Queue");
			tasks.add(task);
		}
	}
}
