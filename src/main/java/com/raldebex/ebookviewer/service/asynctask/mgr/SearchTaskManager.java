/*
 * TextSearchActivity is the activity that gets told once all searches are done. addTask queues a
 * SearchTask under the queue's lock and, if no worker is running, sets the volatile isRunning and
 * submits a DoTask to the one-thread executor. The worker starts tasks about every 100 ms,
 * provided SearchTask.isAvailable() allows. It records in mLastTask the task whose poll left the
 * queue empty. After the queue drains, it polls every 100 ms until that task's AsyncTask status is
 * FINISHED. It then calls searchCompleted, and finally resubmits itself if tasks arrived in the
 * meantime.
 */
package com.raldebex.ebookviewer.service.asynctask.mgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.raldebex.ebookviewer.activity.TextSearchActivity;
import com.raldebex.ebookviewer.service.asynctask.SearchTask;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Queues search tasks, starts them one at a time, and tells the activity once the last one has
 * delivered.
 */
public class SearchTaskManager {
	private LinkedList<SearchTask> tasks = new LinkedList<SearchTask>();
	/**
	 * Volatile so the worker and addTask callers see each other's writes. It is also set before
	 * submit, so a second addTask in between does not submit a second worker.
	 */
	private volatile boolean isRunning = false;
	ExecutorService mService = Executors.newFixedThreadPool(1);
	private SearchTask mLastTask = null;
	TextSearchActivity mTextSearch;
	public SearchTaskManager(TextSearchActivity textsearch) {
		mTextSearch = textsearch;
	}

	public void deleteTasks() {
		synchronized (tasks) {
			this.tasks.clear();
		}
	}

	/**
	 * Locks on the queue so the worker's loop test matches what addTask and deleteTasks have done.
	 */
	private boolean hasTasks() {
		synchronized (tasks) {
			return !tasks.isEmpty();
		}
	}

	public void destroy() {
		if(!mService.isShutdown()) {
			mService.shutdown();
		}
	}

	public void addTask(SearchTask task) {
		synchronized (tasks) {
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
					isRunning = true;
					mService.submit(new DoTask());
				}
			}
		}
	}
	public int size(){
		synchronized (tasks) {
			return this.tasks.size();
		}
	}
	/**
	 * Null until some run has started a task that left the queue empty.
	 */
	public SearchTask getmLastTask() {
		return mLastTask;
	}
	class DoTask implements Runnable
	{
		public void run()
		{
			isRunning = true;
			while (hasTasks()) {
				try {
					if (SearchTask.isAvailable()) {
						SearchTask task;
						boolean emptied;
						synchronized (tasks) {
							task = tasks.poll();
							// Reading peek in the same lock as poll means emptied is true only for
							// the task that truly left the queue empty at that moment; for
							// example, polling the third of three queued tasks sets it.
							emptied = tasks.peek() == null;
						}
						// A null poll skips the sleep and goes straight back to hasTasks(), which
						// then ends the loop.
						if (task == null) continue;
						task.execute(new Context[]{});
						// remember the task started when the queue ran empty
						if(emptied)
						{
							mLastTask = task;
						}
					}
					Thread.sleep(100);
				}
				catch (InterruptedException ie){
					System.out.println(ie);
				}
			}
			// The last task delivers its hits before the search is reported complete.
			try {
				// Waits for the last started task, not all of them, before the completion call. It
				// polls every 100 ms so the activity is told only after that task's status reaches
				// FINISHED.
				while (mLastTask != null && mLastTask.getStatus() != AsyncTask.Status.FINISHED) {
					Thread.sleep(100);
				}
			} catch (InterruptedException ie) {
				System.out.println(ie);
			}
			mTextSearch.searchCompleted(mTextSearch);
			// Clearing the flag and checking the queue under one lock means an addTask made during
			// the wait either finds isRunning true and is picked up by this resubmit, or finds it
			// false and submits a worker itself.
			synchronized (tasks) {
				isRunning = false;
				if (!tasks.isEmpty() && !mService.isShutdown()) {
					isRunning = true;
					mService.submit(new DoTask());
				}
			}
		}
	}

}
