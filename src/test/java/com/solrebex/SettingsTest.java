/*
 * Robolectric tests of the settings page, run against a local stub server that each test starts
 * before it runs and stops after it ends. Stub.start points HttpUtils and the update agent's URL
 * at that server. serveNewerVersion swaps in a server whose update.json carries versionCode 2. The
 * tests click views, then read back stored preferences, drawable ids, toasts, dialogs and started
 * intents.
 */
package com.solrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Stub.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns the resource id that the ImageView's drawable was created from, read through
	 * Robolectric's shadow, so switch states can be compared with R.drawable ids.
	 */
	private static int icon(SettingActivity page, int id) {
		return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Serves a latest version newer than the installed one. */
	private void serveNewerVersion() throws Exception {
		// The old server must stop first; the replacement binds a new free port, and Stub.start
		// repoints the app and the update URL at it.
		server.stop();
		server = Stub.start("update.json",
				"{\"versionCode\":2,\"version\":\"2.0\",\"path\":\"files/solrebex.apk\"}");
	}

	@Test
	public void switchesStoreTheirFlagsAndIconsFollow() {
		// setup() runs create, start and resume, so the switches are drawn from the stored flags:
		// wifi off and update on for a fresh install.
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity page = controller.get();
		assertEquals(R.drawable.states_off, icon(page, R.id.wifiBtn));
		assertEquals(R.drawable.states_on, icon(page, R.id.updateBtn));
		assertEquals("V 1.0", ((TextView) page.findViewById(R.id.versionTextView)).getText());
		page.findViewById(R.id.wifiBtn).performClick();
		page.findViewById(R.id.updateBtn).performClick();
		SharedPreferences settings = page.getSharedPreferences("settings", 0);
		// Each read uses the opposite of the expected value as its default, so only a stored flag
		// can pass.
		assertTrue(settings.getBoolean("wifi", false));
		assertFalse(settings.getBoolean("update", true));
		// Pausing and resuming makes the page draw its switches again; the icons must then match
		// the flags just stored.
		controller.pause().resume();
		assertEquals(R.drawable.states_on, icon(page, R.id.wifiBtn));
		assertEquals(R.drawable.states_off, icon(page, R.id.updateBtn));
	}

	@Test
	public void versionTapChecksForAnUpdate() throws Exception {
		SettingActivity page = Robolectric.buildActivity(SettingActivity.class).setup().get();
		page.findViewById(R.id.versionLayout).performClick();
		// With the default data the check finds nothing newer; Stub.await idles the main looper
		// for up to ten seconds until this toast shows.
		Stub.awaitToast("没有更新");
		serveNewerVersion();
		page.findViewById(R.id.versionLayout).performClick();
		Stub.await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 V2.0", shadowOf(offer).getTitle());
		// With no server, the next check fails and the page is expected to report "超时".
		server.stop();
		page.findViewById(R.id.versionLayout).performClick();
		Stub.awaitToast("超时");
	}

	@Test
	public void appPageChecksAtStartOnlyWithAutoUpdateOn() throws Exception {
		final List<Integer> statuses = new ArrayList<Integer>();
		// The agent keeps one static listener, so it is cleared at the end of the test to keep it
		// out of other tests.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				statuses.add(updateStatus);
			}
		});
		serveNewerVersion();
		Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildActivity(AppPage.class).setup();
		Stub.await(new Callable<Boolean>() {
			public Boolean call() {
				// Exactly one check comes from the first AppPage start; status 0 means a newer
				// version was found.
				return statuses.size() == 1;
			}
		});
		assertEquals(0, (int) statuses.get(0));
		// Tapping the switch turns auto-update off, since it starts on; the flag stays in the
		// shared preferences for the next activity.
		Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.updateBtn).performClick();
		Robolectric.buildActivity(AppPage.class).setup();
		// The test waits a second and drains the looper, so a check started by this AppPage would
		// have reported by now; the count must still be one.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertEquals(1, statuses.size());
		UmengUpdateAgent.setUpdateListener(null);
	}

	@Test
	public void helpOpensTheGuideWhichEndsBackAtSettings() {
		SettingActivity page = Robolectric.buildActivity(SettingActivity.class).setup().get();
		page.findViewById(R.id.helpLayout).performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		// The guide is told it came from settings, so its final button only closes it.
		assertEquals("settings", intent.getStringExtra("settings"));
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
		ViewFlipper pager = (ViewFlipper) guide.findViewById(R.id.pager);
		guide.findViewById(R.id.img).performClick();
		guide.findViewById(R.id.img2).performClick();
		// Tapping the first two images advances the flipper twice, from child 0 to child 2.
		assertEquals(2, pager.getDisplayedChild());
		guide.findViewById(R.id.txt_start).performClick();
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());
	}
}
