/*
 * Hosts MyNewsPage and OtherNewsPage as two tabs of a TabHost, each started from an Intent, and
 * opens on the first tab. Both tabs get empty tags and labels, so a RadioGroup switches between
 * them by index: myNewsBtn selects tab 0 and otherNewsBtn selects tab 1.
 */
package com.solrebex;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

public class NewsTabPage extends TabActivity {
	Context context;
	public TabHost mth;
	public RadioGroup radioGroup;
	RadioButton mButton, oButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_tab);
		mth = getTabHost();
		TabHost.TabSpec ts1 = mth.newTabSpec("").setIndicator("");
		Intent intent1 = new Intent(this, MyNewsPage.class);
		ts1.setContent(intent1);
		mth.addTab(ts1);
		TabHost.TabSpec ts2 = mth.newTabSpec("").setIndicator("");
		Intent intent2 = new Intent(this, OtherNewsPage.class);
		ts2.setContent(intent2);
		mth.addTab(ts2);
		mth.setCurrentTab(0);
		// Called after both tabs are added, since the listener selects tabs by index.
		findView();

	}

	private void findView() {

		radioGroup = (RadioGroup) findViewById(R.id.checkpage_radio);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.myNewsBtn:
							mth.setCurrentTab(0);
							break;
						case R.id.otherNewsBtn:
							mth.setCurrentTab(1);
							break;
						}
					}
				});
	}
}
