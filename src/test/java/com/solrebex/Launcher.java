package com.solrebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part for MainActivity under Robolectric. It checks each radio button,
 * starts the activity of the selected tab's Intent (and of a nested tab), waits for what it loads
 * and prints the texts the screen shows. The server is the one the "solrebex.server" and
 * "umeng.update.url" properties name (the stub server on this machine by default).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		TabActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int id : new int[] { R.id.appBtn, R.id.newsBtn, R.id.settingsBtn }) {
			RadioButton button = (RadioButton) main.findViewById(id);
			button.performClick();
			System.out.println("== " + button.getText() + " (tab " + main.getTabHost().getCurrentTab() + ")");
			show(main);
		}
	}

	private void show(TabActivity host) throws Exception {
		Intent intent = shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		Activity page = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println(page.getClass().getSimpleName() + ":");
		print(page.getWindow().getDecorView());
		if (page instanceof TabActivity) {
			show((TabActivity) page);
		}
	}

	private void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
