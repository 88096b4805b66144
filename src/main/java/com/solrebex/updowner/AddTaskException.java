package com.solrebex.updowner;

/**
 * Thrown by UpDownLoadHelper.addTask while a task for the same url is still running.
 */
public class AddTaskException extends Exception {
	public AddTaskException(String msg) {
		super(msg);
	}
}
