/*
 * Queues thumbnail page download tasks in a bounded list and starts them one by one from a
 * one-thread executor, sleeping a fixed 100 ms between loop passes. addTask discards the oldest
 * queued task once the list holds MAX_TASK_COUNT entries, then appends the new one, so the most
 * recent requests are kept. It submits a DoTask worker if isRunning is false. The worker polls
 * under the list's lock and starts a task only when ThumbnailPageBitmapDownloadTask.isAvailable()
 * is true. deleteTasks clears the list, and destroy shuts the executor.
 */
package com.raldebex.ebookviewer.service.asynctask.mgr;

import android.util.Log;

import com.raldebex.ebookviewer.service.asynctask.ThumbnailPageBitmapDownloadTask;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ThumbnailPageBitmapDownloadManager {


	/**
	 * Limit on queued, not-yet-started tasks. Tasks already passed to execute are not counted.
	 */
	private static int MAX_TASK_COUNT = 70;

    private LinkedList<ThumbnailPageBitmapDownloadTask> tasks = new LinkedList<ThumbnailPageBitmapDownloadTask>();
	private boolean isRunning = false;
    ExecutorService mService = Executors.newFixedThreadPool(1);

    public void deleteTasks() {
        synchronized (tasks) {
            this.tasks.clear();
        }
    }

    public void destroy() {
        if(!mService.isShutdown())
            mService.shutdown();
    }

	/**
	 * Add a new ThumbnailPageBitmapDownloadTask to the DownloadManager
	 *
	 * @param task
	 *            the ThumbnailPageBitmapDownloadTask.
	 */

	public void addTask(ThumbnailPageBitmapDownloadTask task) {
        try {
            // drop the oldest queued task when the queue is full
            synchronized (tasks) {
                // With 70 tasks queued, adding a 71st first polls away the head, the oldest, so
                // the size goes 70 to 69 to 70 and never exceeds the limit.
                if(tasks.size()>=MAX_TASK_COUNT) tasks.poll();
                this.tasks.offer(task);
                Log.d("queue_NO", Integer.toString(this.tasks.size()));
            }
        } catch(RejectedExecutionException ree) {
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


    class DoTask implements Runnable
    {
        public void run()
        {
            // Marked running only once the worker starts, so addTask calls made before then may
            // submit further workers. These wait in the one-thread executor and find the queue
            // already drained or carry on draining it.
            isRunning = true;
            while (!tasks.isEmpty()) {
                try {
                    if (ThumbnailPageBitmapDownloadTask.isAvailable()) {
                        ThumbnailPageBitmapDownloadTask task;
                        synchronized (tasks) {
                            task = tasks.poll();
                        }
                        if (task != null)
                            task.execute(new String[]{});
                    }
                    // The pause is fixed here, as the class has no setter for it: at most ten
                    // tasks start per second.
                    Thread.sleep(100);
                }
                catch (InterruptedException ie){
                    System.out.println(ie);
                }
            }
            isRunning = false;
        }
    }

}
