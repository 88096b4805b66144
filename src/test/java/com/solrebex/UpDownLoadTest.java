/*
 * Tests the download helper. While a task for a URL is still running, a second task for the same
 * URL is refused with AddTaskException. A connection failure reaches onTaskError, and a malformed
 * URL fails when the task is built. Every listener callback appends to the shared errors buffer,
 * which the test polls.
 */
package com.solrebex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrebex.updowner.AddTaskException;
import com.solrebex.updowner.DownLoadTask;
import com.solrebex.updowner.Task;
import com.solrebex.updowner.TaskListener;
import com.solrebex.updowner.UpDownLoadHelper;

import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpDownLoadTest {
	final StringBuilder errors = new StringBuilder();

	private DownLoadTask task(String url) throws MalformedURLException {
		// The constructor parses the URL, so "no url" throws MalformedURLException here, before
		// the task reaches the helper.
		DownLoadTask task = new DownLoadTask(2, url, "a.apk", "build/none");
		task.setTaskListener(new TaskListener() {
			public void onTaskFinished(Task task) {
				errors.append("finished");
			}

			public void onProgressUpdate(Task task, int progress, int contentLength) {
			}

			public void onFileDownloaded(Task task, String fileName, String filePath) {
				errors.append("downloaded");
			}

			public void onTaskError(Task task, String msg) {
				errors.append(msg);
			}
		});
		return task;
	}

	@Test
	public void sameUrlIsRefusedWhileRunningAndAFailureReachesOnTaskError() throws Exception {
		// The socket is bound but never accepts, so the first task stays in progress while the
		// duplicate add is refused; closing the socket then makes its connection fail.
		ServerSocket silent = new ServerSocket(0);
		String url = "http://127.0.0.1:" + silent.getLocalPort() + "/a.apk";
		UpDownLoadHelper.getLoadHelper().addTask(task(url));
		try {
			UpDownLoadHelper.getLoadHelper().addTask(task(url));
			fail("same url added twice");
		} catch (AddTaskException e) {
		}
		silent.close();
		Stub.await(new Callable<Boolean>() {
			public Boolean call() {
				return errors.length() > 0;
			}
		});
		// The buffer is passed as the message, so a failure shows which callbacks fired.
		assertTrue(errors.toString(), errors.toString().contains("无法连接"));
		try {
			task("no url");
			fail("malformed url taken");
		} catch (MalformedURLException e) {
		}
	}
}
