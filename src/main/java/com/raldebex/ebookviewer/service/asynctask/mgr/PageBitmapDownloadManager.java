/*
 * Queues page download tasks and starts them one by one from a single worker thread, with
 * mThreadSleepTime milliseconds between loop passes. The queue and isRunning are only read or
 * changed while holding the manager's own lock: addTask and deleteTasks are synchronized methods,
 * and DoTask locks on PageBitmapDownloadManager.this for every check and poll. The worker clears
 * isRunning in the same locked step that finds the queue empty. A task's execute call runs outside
 * the lock.
 */
package com.raldebex.ebookviewer.service.asynctask.mgr;

import android.util.Log;

import com.raldebex.ebookviewer.service.asynctask.PageBitmapDownloadTask;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * 下载功能管理类，负责下载的管理，通过一个间隔创建下一个任务。
 *
 */
public class PageBitmapDownloadManager {

	/**
	 * A plain LinkedList, so each access below holds the manager's lock.
	 */
	private LinkedList<PageBitmapDownloadTask> tasks = new LinkedList<PageBitmapDownloadTask>();
	private boolean isRunning = false;
	ExecutorService mService = Executors.newFixedThreadPool(1);
	private int mThreadSleepTime = 1000;

	/**
	 * Set the interval time of next task.
	 *
	 * @param millisecond
	 *            millisecond.
	 */
	public void setThreadSleepTime(int millisecond) {
		mThreadSleepTime = millisecond;
	}

	/**
	 * Add a new PageBitmapDownloadTask to the DownloadManager
	 *
	 * @param task
	 *            the PageBitmapDownloadTask.
	 */

	public synchronized void addTask(PageBitmapDownloadTask task) {
		try {
			this.tasks.offer(task);
			Log.d("queue_NO", Integer.toString(this.tasks.size()));
		} catch (RejectedExecutionException ree) {
			System.out.println(ree);
		}
		if(isRunning)
		{}
		else
		{
			if(!mService.isShutdown())
			mService.submit(new DoTask());
		}
	}
	public synchronized void deleteTasks() {
		this.tasks.clear();
	}

	public void destroy() {
		if(!mService.isShutdown())
			mService.shutdown();
	}

	class DoTask implements Runnable
	{
		public void run()
		{
			synchronized (PageBitmapDownloadManager.this) {
				isRunning = true;
			}
			while (true) {
				synchronized (PageBitmapDownloadManager.this) {
					// Because addTask queues and reads isRunning under this same lock, an addTask
					// that saw isRunning true has already queued its task before this check, so
					// the task is not left without a worker.
					if (tasks.isEmpty()) {
						isRunning = false;
						break;
					}
				}
				try {
					if (PageBitmapDownloadTask.isAvailable()) {
						PageBitmapDownloadTask task;
						synchronized (PageBitmapDownloadManager.this) {
							task = tasks.poll();
						}
						// The lock is released before execute, so a slow start does not block
						// addTask callers.
						if (task != null)
							task.execute(new String[]{});
					}
					Thread.sleep(mThreadSleepTime);
				}
				catch (InterruptedException ie){
					System.out.println(ie);
				}
			}
		}
	}
}
