/*
 * Feeds detail-page show tasks to a single worker thread that starts them one at a time, in the
 * order they were added, with a short pause between loop passes. addTask queues a task and submits
 * a DoTask to the one-thread executor when isRunning is false. The worker keeps polling while the
 * queue holds tasks, but it only takes one when DetailPageBitmapShowTask.isAvailable() allows.
 * deleteTasks drops pending tasks, and destroy shuts the executor.
 */
package com.raldebex.ebookviewer.service.asynctask.mgr;

import android.util.Log;

import com.raldebex.ebookviewer.service.asynctask.DetailPageBitmapShowTask;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class DetailPageBitmapShowManager {
	private ConcurrentLinkedQueue<DetailPageBitmapShowTask> tasks = new ConcurrentLinkedQueue<DetailPageBitmapShowTask>();
	private boolean isRunning = false;
	/**
	 * The 10 ms default allows roughly 100 loop passes per second, far quicker than the 1000 ms
	 * used by the download managers.
	 */
	private int mThreadSleepTime = 10;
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
	 * Add a new DetailPageBitmapShowTask to the manager
	 *
	 * @param task
	 *            the DetailPageBitmapShowTask.
	 */

	public void addTask(DetailPageBitmapShowTask task) {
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
			// The flag stays true for the whole loop, so an addTask made meanwhile only queues its
			// task, and this loop picks it up.
			isRunning = true;
			while (!tasks.isEmpty()) {
				try {
					if (DetailPageBitmapShowTask.isAvailable()) {
						DetailPageBitmapShowTask task = tasks.poll();
						if (task != null)
							task.execute(new String[]{});
					}
					Thread.sleep(mThreadSleepTime);
				}
				catch (InterruptedException ie){
					System.out.println(ie);
				}
			}
			// After this, a later addTask submits a fresh worker.
			isRunning = false;
		}
	}
}
