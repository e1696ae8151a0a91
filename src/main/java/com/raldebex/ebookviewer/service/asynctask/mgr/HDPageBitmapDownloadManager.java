/*
 * Runs HD page download tasks one after another on a dedicated single thread, with a configurable
 * pause after each loop pass. addTask appends the task to a concurrent queue and, while isRunning
 * is false, submits a DoTask worker. The worker starts the head task only when
 * HDPageBitmapDownloadTask.isAvailable() returns true, sleeps, and repeats until the queue is
 * empty, then clears isRunning. deleteTasks ends the current run early by emptying the queue.
 * destroy shuts the executor; tasks added after that are queued but never started.
 */
package com.raldebex.ebookviewer.service.asynctask.mgr;

import android.util.Log;

import com.raldebex.ebookviewer.service.asynctask.HDPageBitmapDownloadTask;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * 下载功能管理类，负责下载的管理，通过一个间隔创建下一个任务。
 *
 */
public class HDPageBitmapDownloadManager {

	private ConcurrentLinkedQueue<HDPageBitmapDownloadTask> tasks = new ConcurrentLinkedQueue<HDPageBitmapDownloadTask>();
	private boolean isRunning = false;
	private int mThreadSleepTime = 1000;
	ExecutorService mService = Executors.newFixedThreadPool(1);

	public	HDPageBitmapDownloadManager(){
	}

	/**
	 * Set the interval time of next task.
	 *
	 * @param millisecond
	 *            millisecond.
	 */
	public void setThreadSleepTime(int millisecond) {
		// Read by the worker before every sleep, so a change takes effect from the next loop pass.
		mThreadSleepTime = millisecond;
	}

	/**
	 * Add a new HDPageBitmapDownloadTask to the DownloadManager
	 *
	 * @param task
	 *            the HDPageBitmapDownloadTask.
	 */


	public void addTask(HDPageBitmapDownloadTask task) {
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
					if (HDPageBitmapDownloadTask.isAvailable()) {
						// poll can return null if deleteTasks emptied the queue after the
						// emptiness check, so the null test guards execute.
						HDPageBitmapDownloadTask task = tasks.poll();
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
