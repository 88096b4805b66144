package com.solrebex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrebex.util.HttpUtils;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Starts the stub server on a free port over a data folder and points the app at it. */
public class Stub {
	public static StubServer start(File data) throws Exception {
		StubServer server = new StubServer(0, data);
		HttpUtils.host = "http://127.0.0.1:" + server.getPort();
		HttpUtils.picHost = HttpUtils.host + "/files/";
		UmengUpdateAgent.updateUrl = HttpUtils.host + "/update";
		return server;
	}

	/** Starts the stub server over a folder that holds only the named data file. */
	public static StubServer start(String name, String content) throws Exception {
		File data = Files.createTempDirectory("stub").toFile();
		Files.write(new File(data, name).toPath(), content.getBytes("UTF-8"));
		return start(data);
	}

	public static StubServer start() throws Exception {
		return start(new File("stubs/data"));
	}

	/** Runs the main looper until done is true, for at most ten seconds. */
	public static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	/** Runs the main looper until the latest toast shows text. */
	public static void awaitToast(final String text) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
