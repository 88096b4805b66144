/*
 * Tests the app list page against a stub server started in setUp. Each test builds AppPage, waits
 * for its background load to set the adapter, then inspects or clicks the rows. Installed
 * packages, network state and the "settings" preferences are set through Robolectric shadows
 * before the page is built. Downloads are checked by the installer Intent the page starts and by
 * comparing the saved bytes with the stub's files.
 */
package com.solrebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.util.HttpUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppPageTest {
	StubServer server;
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = Stub.start();
		// Stored before MainActivity is built, so its start sees update set to false.
		context.getSharedPreferences("settings", 0).edit().putBoolean("update", false).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static PackageInfo installed(String name, String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionName = version;
		return info;
	}

	private AppPage start() throws Exception {
		// The list comes from a background request, so the adapter is null until the reply is
		// handled; waiting for it keeps row lookups from failing.
		final AppPage page = Robolectric.buildActivity(AppPage.class).setup().get();
		Stub.await(new Callable<Boolean>() {
			public Boolean call() {
				return page.listView.getAdapter() != null;
			}
		});
		return page;
	}

	private static View row(AppPage page, int position) {
		// Passing null asks the adapter to make a new row instead of reusing one.
		return page.listView.getAdapter().getView(position, null, page.listView);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void awaitInstaller(final AppPage page, File apk) throws Exception {
		Stub.await(new Callable<Boolean>() {
			public Boolean call() {
				// The installer starts only after the background download ends, so the test polls
				// for a started activity before taking it.
				return shadowOf(page).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(apk.getPath(), intent.getData().getPath());
	}

	@Test
	public void listShowsEachAppWithItsCountRangeAndStars() throws Exception {
		AppPage page = start();
		// One header row plus five apps.
		assertEquals(6, page.listView.getAdapter().getCount());
		assertEquals("精品推荐", ((TextView) row(page, 0)).getText());
		String[] counts = { "5千次下载", "5万次下载", "5百万次下载", "5千万次下载", "5亿次下载" };
		int[] stars = { R.drawable.xing2, R.drawable.xing3, R.drawable.xing4, R.drawable.xing5,
				R.drawable.xing5 };
		for (int i = 0; i < counts.length; i++) {
			// Row 0 is the header, so app i sits at position i + 1.
			View row = row(page, i + 1);
			assertEquals(counts[i], text(row, R.id.downloadNum));
			assertEquals(stars[i], shadowOf(((ImageView) row.findViewById(R.id.xing)).getDrawable())
					.getCreatedFromResId());
		}
		View row = row(page, 1);
		assertEquals("记事本", text(row, R.id.appName));
		assertEquals("1.2M", text(row, R.id.size));
		assertEquals("版本1.0", text(row, R.id.version));
		assertEquals("介绍：简单好用的记事本，随手记下每一件事。", text(row, R.id.content));
		final ImageView logo = (ImageView) row.findViewById(R.id.logo);
		// The logo loads after the row is made, so the test waits for a drawable.
		Stub.await(new Callable<Boolean>() {
			public Boolean call() {
				return logo.getDrawable() != null;
			}
		});
	}

	@Test
	public void emptyListAndNoNetworkAreToldApart() throws Exception {
		server.stop();
		Robolectric.buildActivity(AppPage.class).setup();
		// A stopped server gives the same no-data toast as an empty list.
		Stub.awaitToast("暂无数据...");
		// Cleared so the next wait can only match the toast from the empty list.
		ShadowToast.reset();
		server = Stub.start("apps.json", "[]");
		Robolectric.buildActivity(AppPage.class).setup();
		Stub.awaitToast("暂无数据...");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(AppPage.class).setup();
		// With no active network, the toast is checked right after setup without waiting.
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installedAppsShowOpenOrUpdateAndOpenLaunchesThem() throws Exception {
		shadowOf(context.getPackageManager()).installPackage(installed("com.demo.notes", "1.0"));
		shadowOf(context.getPackageManager()).installPackage(installed("com.demo.weather", "2.0"));
		ComponentName notes = new ComponentName("com.demo.notes", "com.demo.notes.Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(notes);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// The launcher filter gives the page an activity to start for the notes package.
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(notes, filter);
		AppPage page = start();
		// The columns are open, down and update: the notes row shows open, the weather row shows
		// update and the third row shows download.
		int[][] shown = { { View.VISIBLE, View.GONE, View.GONE }, { View.GONE, View.GONE, View.VISIBLE },
				{ View.GONE, View.VISIBLE, View.GONE } };
		for (int i = 0; i < shown.length; i++) {
			View row = row(page, i + 1);
			assertArrayEquals(shown[i], new int[] { row.findViewById(R.id.openLayout).getVisibility(),
					row.findViewById(R.id.downLayout).getVisibility(),
					row.findViewById(R.id.updateLayout).getVisibility() });
		}
		row(page, 1).findViewById(R.id.openBtn).performClick();
		assertEquals(notes, shadowOf(page).getNextStartedActivity().getComponent());
	}

	@Test
	public void downloadFetchesTheApkShowsProgressAndOpensTheInstaller() throws Exception {
		AppPage page = start();
		row(page, 1).findViewById(R.id.downBtn).performClick();
		File apk = new File(AppPage.tmpFile, "app1.apk");
		awaitInstaller(page, apk);
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/app1.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download posts its progress notification under id 1.
		assertNotNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void secureLinksKeepTheirScheme() throws Exception {
		server.stop();
		// The stub gets one app whose url keeps https and contains ${host}; the expected link
		// shows the stub replaces it with its host and port.
		server = Stub.start("apps.json", "[{\"app\": \"com.demo.notes\", \"name\": \"记事本\", \"logo\": \"\", \"sl\": \"5000\", "
				+ "\"v\": \"1.0\", \"level\": \"2\", \"url\": \"https://${host}/files/app1.apk\"}]");
		View row = row(start(), 1);
		String link = "https://127.0.0.1:" + server.getPort() + "/files/app1.apk";
		row.findViewById(R.id.downBtn).performClick();
		assertEquals(link, AppPage.url);
		// Cleared so the next assertion shows that the update button sets url by itself.
		AppPage.url = "";
		row.findViewById(R.id.updateBtn).performClick();
		assertEquals(link, AppPage.url);
	}

	@Test
	public void wifiOnlyStopsTheUpdateOffWifi() throws Exception {
		shadowOf(context.getPackageManager()).installPackage(installed("com.demo.weather", "2.0"));
		context.getSharedPreferences("settings", 0).edit().putBoolean("wifi", true).commit();
		AppPage page = start();
		View row = row(page, 2);
		row.findViewById(R.id.updateBtn).performClick();
		// Wifi-only is on and the shadow network is not wifi yet, so the update is refused with a
		// toast.
		assertEquals("您设置了非Wifi下不许下载，如需下载请在管理里面修改设置。", ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a connected wifi network, the same click starts the download and ends at the
		// installer for app2.apk.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		row.findViewById(R.id.updateBtn).performClick();
		awaitInstaller(page, new File(AppPage.tmpFile, "app2.apk"));
	}

	@Test
	public void introOpensAndCloses() throws Exception {
		View row = row(start(), 1);
		row.findViewById(R.id.open).performClick();
		// The open button swaps the short intro for the full one, and close swaps them back.
		assertEquals(View.VISIBLE, row.findViewById(R.id.contentMax).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.content).getVisibility());
		row.findViewById(R.id.close).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.contentMax).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.open).getVisibility());
	}

	@Test
	public void publicDownloadFetchesFourPartsIntoSaveFile() throws Exception {
		AppPage page = start();
		// Called on the test thread; the file is read right after, so download must have finished
		// by the time it returns.
		page.download(HttpUtils.host + "/files/app3.apk");
		// SaveFile is joined to the name by plain string concatenation.
		File apk = new File(AppPage.SaveFile + "app3.apk");
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/app3.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
		assertEquals(apk.getPath(), shadowOf(page).getNextStartedActivity().getData().getPath());
	}
}
