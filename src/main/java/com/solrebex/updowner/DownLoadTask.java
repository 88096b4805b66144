/*
 * Downloads url into one file by splitting its bytes among threadCount threads. run learns the
 * total length, sizes the file, starts one thread per range and joins them all. Each thread writes
 * at its own offsets and counts bytes through the synchronized addProgress. A failure in any
 * thread leaves its text in error, and run then reports that error instead of success.
 */
package com.solrebex.updowner;

import com.solrebex.util.AndroidClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * Downloads url into savePath/fileName in threadCount ranged parts, one thread each.
 */
public class DownLoadTask extends Task {
	private int threadCount;
	private String savePath;
	private int contentLength;
	private int completeLength;
	private int lastPercent = -1;
	private String error;

	public DownLoadTask(int threadCount, String url, String fileName, String savePath)
			throws MalformedURLException {
		super(url, fileName);
		new URL(url);
		this.threadCount = threadCount;
		this.savePath = savePath;
	}

	@Override
	public void run() {
		try {
			contentLength = getContentLength();
			File dir = new File(savePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			final RandomAccessFile file = new RandomAccessFile(new File(dir, fileName), "rw");
			file.setLength(contentLength);
			// Rounds up so the ranges cover every byte: 10 bytes over 4 threads gives part 3 and
			// ranges 0-2, 3-5, 6-8, 9-9.
			int part = (contentLength + threadCount - 1) / threadCount;
			Thread[] threads = new Thread[threadCount];
			for (int i = 0; i < threadCount; i++) {
				final int start = i * part;
				final int end = Math.min(start + part, contentLength) - 1;
				threads[i] = new Thread(new Runnable() {
					public void run() {
						// A range is empty when there are more threads than ranges: 5 bytes over 4
						// threads gives the last thread start 6 and end 4, so it does nothing.
						if (start <= end) {
							downloadPart(file, start, end);
						}
					}
				});
				threads[i].start();
			}
			for (Thread thread : threads) {
				thread.join();
			}
			file.close();
		} catch (Exception e) {
			error = e.toString();
		}
		if (error != null) {
			notifyError(error);
		} else {
			notifyDownloaded(savePath);
		}
	}

	/** 总长度: from the Content-Range of the first byte, or the whole reply's length */
	private int getContentLength() throws Exception {
		HttpResponse response = AndroidClient.doGetInputStream(url, 0, 0);
		if (response == null) {
			throw new IOException("无法连接 " + url);
		}
		int status = response.getStatusLine().getStatusCode();
		Header range = response.getFirstHeader("Content-Range");
		EntityUtils.consume(response.getEntity());
		if (status == HttpStatus.SC_PARTIAL_CONTENT && range != null) {
			String value = range.getValue();
			// A Content-Range such as "bytes 0-0/12345" yields 12345, the number after the last
			// slash.
			return Integer.parseInt(value.substring(value.lastIndexOf("/") + 1).trim());
		}
		if (status == HttpStatus.SC_OK) {
			return (int) response.getEntity().getContentLength();
		}
		throw new IOException("HTTP " + status + " " + url);
	}

	private void downloadPart(RandomAccessFile file, int start, int end) {
		try {
			HttpResponse response = AndroidClient.doGetInputStream(url, start, end);
			if (response == null
					|| response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
				throw new IOException("下载分段失败 " + start + "-" + end);
			}
			InputStream is = response.getEntity().getContent();
			byte[] buf = new byte[8192];
			int pos = start;
			int len;
			while ((len = is.read(buf)) > 0) {
				// seek and write use the one file pointer of the shared RandomAccessFile, so
				// another thread's seek must not come between them.
				synchronized (file) {
					file.seek(pos);
					file.write(buf, 0, len);
				}
				pos += len;
				addProgress(len);
			}
			is.close();
			// A stream that ends early leaves pos short of end + 1, and the range counts as
			// failed.
			if (pos != end + 1) {
				throw new IOException("下载分段不完整 " + start + "-" + end);
			}
		} catch (Exception e) {
			error = e.toString();
		}
	}

	private synchronized void addProgress(int len) {
		completeLength += len;
		// 100L keeps the product in long; listeners hear only when the whole percent changes, so
		// there are at most about 101 updates.
		int percent = (int) (completeLength * 100L / contentLength);
		if (percent != lastPercent) {
			lastPercent = percent;
			notifyProgress(completeLength, contentLength);
		}
	}
}
