package com.raldebex.ebookviewer.service.asynctask.mgr;

import android.util.Log;

import com.raldebex.ebookviewer.service.asynctask.HDPageBitmapShowTask;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Starts queued HD page show tasks one at a time from a one-thread executor, about every 10 ms by
 * default. addTask appends the task and, if no worker is marked running, submits a DoTask. The
 * worker loops while the queue is non-empty, polling and starting a task only when
 * HDPageBitmapShowTask.isAvailable() is true. It clears isRunning once the queue drains.
 * deleteTasks empties the queue and destroy shuts the executor.
 */
public class HDPageBitmapShowManager {
	private ConcurrentLinkedQueue<HDPageBitmapShowTask> tasks = new ConcurrentLinkedQueue<HDPageBitmapShowTask>();
	private boolean isRunning = false;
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
	 * Add a new HDPageBitmapShowTask to the manager
	 *
	 * @param task
	 *            the HDPageBitmapShowTask.
	 */

	public void addTask(HDPageBitmapShowTask task) {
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
			// Set inside the worker rather than in addTask, so isRunning reads true only once this
			// run has begun.
			isRunning = true;
			while (!tasks.isEmpty()) {
				try {
					if (HDPageBitmapShowTask.isAvailable()) {
						HDPageBitmapShowTask task = tasks.poll();
						if (task != null)
							task.execute(new String[]{});
					}
					// The same pause follows an unavailable check and a started task alike.
					Thread.sleep(mThreadSleepTime);
				}
				catch (InterruptedException ie){
					System.out.println(ie);
				}
			}
			isRunning = false;
		}
	}
}
