/*
 * Queues detail-page download tasks and starts them one by one from the single thread of mService,
 * sleeping mThreadSleepTime milliseconds between loop passes. addTask appends and submits a DoTask
 * worker when isRunning is false. The worker sets isRunning, starts the head task only while
 * DetailPageBitmapDownloadTask.isAvailable() is true, and clears the flag on finding the queue
 * empty. deleteTasks stops the loop early by emptying the queue, and destroy stops further workers
 * from being submitted.
 */
package com.raldebex.ebookviewer.service.asynctask.mgr;

import android.util.Log;

import com.raldebex.ebookviewer.service.asynctask.DetailPageBitmapDownloadTask;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class DetailPageBitmapDownloadManager {

	private ConcurrentLinkedQueue<DetailPageBitmapDownloadTask> tasks = new ConcurrentLinkedQueue<DetailPageBitmapDownloadTask>();
	private boolean isRunning = false;
	private int mThreadSleepTime = 1000;
	/**
	 * The pool has one thread, so if two workers are submitted they run one after the other; the
	 * later one finds the queue empty or drains what remains.
	 */
	ExecutorService mService = Executors.newFixedThreadPool(1);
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
	 * Add a new DetailPageBitmapDownloadTask to the DownloadManager
	 *
	 * @param task
	 *            the DetailPageBitmapDownloadTask.
	 */

	public void addTask(DetailPageBitmapDownloadTask task) {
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
	public void deleteTasks() {
		this.tasks.clear();
	}
	public void destroy() {
		if(!mService.isShutdown()) {
			mService.shutdown();
		}
	}
	class DoTask implements Runnable
	{
		public void run()
		{
			isRunning = true;
			while (!tasks.isEmpty()) {
				try {
					if (DetailPageBitmapDownloadTask.isAvailable()) {
						DetailPageBitmapDownloadTask task = tasks.poll();
						if (task != null)
							task.execute(new String[]{});
					}
					// The sleep also runs when nothing was started, so a false isAvailable() is
					// rechecked every mThreadSleepTime milliseconds, not in a busy loop.
					Thread.sleep(mThreadSleepTime);
				}
				catch (InterruptedException ie){
					// An interrupt during the sleep is printed and the loop carries on while tasks
					// remain.
					System.out.println(ie);
				}
			}
			isRunning = false;
		}
	}
}
