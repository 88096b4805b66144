package com.solrebex.updowner;

/**
 * Callbacks of a Task, called on the main thread.
 */
public interface TaskListener {
	void onTaskFinished(Task task);

	void onProgressUpdate(Task task, int progress, int contentLength);

	void onFileDownloaded(Task task, String fileName, String filePath);

	void onTaskError(Task task, String msg);
}
