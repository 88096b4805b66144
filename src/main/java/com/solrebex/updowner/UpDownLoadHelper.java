package com.solrebex.updowner;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs tasks in the background, one thread each, and refuses a task whose url is still running.
 */
public class UpDownLoadHelper {
	private static UpDownLoadHelper helper = new UpDownLoadHelper();
	private final Set<String> running = new HashSet<String>();

	public static UpDownLoadHelper getLoadHelper() {
		return helper;
	}

	public void addTask(final Task task) throws AddTaskException {
		synchronized (running) {
			if (!running.add(task.getUrl())) {
				throw new AddTaskException("任务已在下载: " + task.getUrl());
			}
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					task.run();
				} finally {
					synchronized (running) {
						running.remove(task.getUrl());
					}
				}
			}
		}).start();
	}
}
