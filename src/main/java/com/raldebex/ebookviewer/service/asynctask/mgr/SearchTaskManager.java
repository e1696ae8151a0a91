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
	private boolean isRunning = false;
	ExecutorService mService = Executors.newFixedThreadPool(1);
	/**
	 * Null until a loop starts a task that leaves the queue empty.
	 */
	private SearchTask mLastTask = null;
	TextSearchActivity mTextSearch;
	public SearchTaskManager(TextSearchActivity textsearch) {
		mTextSearch = textsearch;
	}

	public void deleteTasks() {
		this.tasks.clear();
	}

	public void destroy() {
		if(!mService.isShutdown()) {
			mService.shutdown();
		}
	}

	public void addTask(SearchTask task) {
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
	public int size(){
		// Counts only tasks not yet started, since started ones have been polled out of the queue.
		return this.tasks.size();
	}
	public SearchTask getmLastTask() {
		return mLastTask;
	}
	class DoTask implements Runnable
	{
		public void run()
		{
			isRunning = true;
			while (!tasks.isEmpty()) {
				try {
					if (SearchTask.isAvailable()) {
						SearchTask task = tasks.poll();
						task.execute(new Context[]{});
						// remember the task started when the queue ran empty
						if(tasks.peek()==null)
						{
							mLastTask = task;
						}
					}
					// Fixed 100 ms pause between checks. This manager has no setter for it.
					Thread.sleep(100);
				}
				catch (InterruptedException ie){
					System.out.println(ie);
				}
			}
			// The last task delivers its hits before the search is reported complete.
			try {
				while (mLastTask != null && mLastTask.getStatus() != AsyncTask.Status.FINISHED) {
					Thread.sleep(100);
				}
			} catch (InterruptedException ie) {
				System.out.println(ie);
			}
			// Runs on the executor's worker thread once the queue is empty, including after
			// deleteTasks() has emptied it.
			mTextSearch.searchCompleted(mTextSearch);
			isRunning = false;
		}
	}

}
