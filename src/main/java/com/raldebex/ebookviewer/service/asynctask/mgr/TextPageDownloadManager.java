/*
 * Runs queued text page download tasks one at a time on a single background thread, pausing
 * mThreadSleepTime milliseconds between loop passes. Every read and change of the queue and
 * isRunning happens under the manager's lock. addTask is synchronized and sets isRunning right
 * after submitting the worker. DoTask checks for an empty queue, clears the flag and returns in
 * one locked step, and polls in that same step when TextPageDownloadTask.isAvailable() is true. It
 * starts the task and sleeps outside the lock.
 */
package com.raldebex.ebookviewer.service.asynctask.mgr;

import android.content.Context;
import android.util.Log;

import com.raldebex.ebookviewer.service.asynctask.TextPageDownloadTask;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * 下载功能管理类，负责下载的管理，通过一个间隔创建下一个任务。
 *
 */
public class TextPageDownloadManager {

	private LinkedList<TextPageDownloadTask> tasks = new LinkedList<TextPageDownloadTask>();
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
	 * Add a new TextPageDownloadTask to the DownloadManager
	 *
	 * @param task
	 *            the TextPageDownloadTask.
	 */

	public synchronized void addTask(TextPageDownloadTask task) {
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
			if(!mService.isShutdown()) {
				mService.submit(new DoTask());
				// Setting the flag while still holding the lock is fine, because the worker cannot
				// enter its locked block until addTask returns.
				isRunning = true;
			}
		}
	}
	public synchronized void deleteTasks() {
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
			while (true) {
				try {
					TextPageDownloadTask task = null;
					synchronized (TextPageDownloadManager.this) {
						// An empty check and the flag reset in one step means any addTask after
						// this return sees isRunning false and submits a new worker.
						if (tasks.isEmpty()) {
							isRunning = false;
							return;
						}
						if (TextPageDownloadTask.isAvailable()) {
							task = tasks.poll();
						}
					}
					if (task != null) {
						// execute runs outside the lock, so addTask and deleteTasks are not held
						// up while a task starts.
						task.execute(new Context[]{});
					}
					// Default 1000 ms, so at most one task starts per second. The sleep also
					// covers passes where isAvailable() was false.
					Thread.sleep(mThreadSleepTime);
				}
				catch (InterruptedException ie){
					System.out.println(ie);
				}
			}
		}
	}
}
