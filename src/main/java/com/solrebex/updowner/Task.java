/*
 * Base for background tasks: a subclass runs on a worker thread and calls the notify methods. Each
 * notify posts to a main-looper Handler, so both listeners are called on the main thread, the
 * notification listener first.
 */
package com.solrebex.updowner;

import android.os.Handler;
import android.os.Looper;

/**
 * What every task has in common: its url, its file and its listeners, which are told on the main
 * thread.
 */
public abstract class Task {
	protected String url;
	protected String fileName;
	private TaskListener taskListener;
	private TaskListener notificationTaskListener;
	/**
	 * Bound to the main looper whichever thread constructs the task.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public Task(String url, String fileName) {
		this.url = url;
		this.fileName = fileName;
	}

	/** 在后台线程运行 */
	public abstract void run();

	public String getUrl() {
		return url;
	}

	public String getFileName() {
		return fileName;
	}

	public void setTaskListener(TaskListener listener) {
		taskListener = listener;
	}

	public void setNotificationTaskListener(TaskListener listener) {
		notificationTaskListener = listener;
	}

	protected void notifyProgress(final int progress, final int contentLength) {
		post(new Call() {
			public void call(TaskListener l) {
				l.onProgressUpdate(Task.this, progress, contentLength);
			}
		});
	}

	protected void notifyDownloaded(final String filePath) {
		post(new Call() {
			public void call(TaskListener l) {
				l.onFileDownloaded(Task.this, fileName, filePath);
				// Runs in the same posted runnable as onFileDownloaded, so a listener gets the two
				// back to back with finished last.
				l.onTaskFinished(Task.this);
			}
		});
	}

	protected void notifyError(final String msg) {
		post(new Call() {
			public void call(TaskListener l) {
				l.onTaskError(Task.this, msg);
			}
		});
	}

	private interface Call {
		void call(TaskListener l);
	}

	private void post(final Call call) {
		handler.post(new Runnable() {
			public void run() {
				// Both listener fields are read when the runnable runs, not when it is posted.
				if (notificationTaskListener != null) {
					call.call(notificationTaskListener);
				}
				if (taskListener != null) {
					call.call(taskListener);
				}
			}
		});
	}
}
