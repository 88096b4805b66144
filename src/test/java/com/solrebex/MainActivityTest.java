/*
 * Checks that MainActivity registers itself as the instance, and that each radio button moves its
 * TabHost to the tab whose Intent names the matching page.
 */
package com.solrebex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void eachRadioButtonSelectsItsTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main, MainActivity.getActivityInstance());
		int[] buttons = { R.id.newsBtn, R.id.settingsBtn, R.id.appBtn };
		Class<?>[] pages = { NewsTabPage.class, SettingActivity.class, AppPage.class };
		// Tab index and page for each button in order; ending on appBtn checks the move back to
		// tab 0.
		int[] tabs = { 1, 2, 0 };
		for (int i = 0; i < buttons.length; i++) {
			((RadioButton) main.findViewById(buttons[i])).performClick();
			assertEquals(tabs[i], main.mth.getCurrentTab());
			assertEquals(pages[i].getName(), shadowOf(shadowOf(main.mth).getCurrentTabSpec())
					.getContentAsIntent().getComponent().getClassName());
		}
	}
}
