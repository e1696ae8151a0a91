/*
 * Queues cover download tasks and starts them one at a time from a single background thread, with
 * a pause between starts. addTask appends to the queue and submits a DoTask worker to the
 * one-thread executor whenever isRunning is false. The worker runs until it finds the queue empty,
 * then clears isRunning so the next addTask submits a new worker. deleteTasks empties the queue,
 * so the worker stops at its next check. After destroy shuts the executor, addTask still queues
 * tasks but submits no worker.
 */
package com.raldebex.ebookviewer.service.asynctask.mgr;

import android.util.Log;

import com.raldebex.ebookviewer.service.asynctask.CoverBitmapDownloadTask;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * 下载功能管理类，负责下载的管理，通过一个间隔创建下一个任务。
 *
 */
public class CoverBitmapDownloadManager {

	private ConcurrentLinkedQueue<CoverBitmapDownloadTask> tasks = new ConcurrentLinkedQueue<CoverBitmapDownloadTask>();
	private boolean isRunning = false;
	ExecutorService mService = Executors.newFixedThreadPool(1);
	/**
	 * Pause in milliseconds after every loop pass, whether or not a task was started; at the
	 * default 1000, no more than one task starts per second.
	 */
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
	 * Add a new CoverBitmapDownloadTask to the DownloadManager
	 *
	 * @param task
	 *            the CoverBitmapDownloadTask.
	 */

	public void addTask(CoverBitmapDownloadTask task) {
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
			// Once destroy has run, this check skips the submit, so the new task stays in the
			// queue with no worker to take it.
			if(!mService.isShutdown())
				mService.submit(new DoTask());
		}
	}


	public void deleteTasks() {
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
			isRunning = true;
			while (!tasks.isEmpty()) {
				try {
					// When isAvailable() is false, nothing is polled and the loop sleeps and
					// checks again, so the task waits at the head of the queue.
					if (CoverBitmapDownloadTask.isAvailable()) {
						CoverBitmapDownloadTask task = tasks.poll();
						if (task != null)
							task.execute(new String[]{});
					}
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
