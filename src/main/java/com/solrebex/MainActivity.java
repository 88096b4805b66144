/*
 * Hosts the app list, news and settings screens as three tabs of a TabHost, switched by a radio
 * group, and records in preferences that the app has been loaded. The activity keeps itself in a
 * static field so other screens, such as AppPage's download notifications, can reach it through
 * getActivityInstance.
 */
package com.solrebex;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TabHost;

public class MainActivity extends TabActivity{
	private static MainActivity mainActivity;
	public TabHost mth;
	public RadioGroup radioGroup;
	AppPage appPage1;
	MyNewsPage newsPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_act);
		SharedPreferences loaded = getSharedPreferences("loaded", MODE_PRIVATE);
		// commit writes the flag at once, before the tabs are built.
		loaded.edit().putString("isLoaded", "true").commit();
        mainActivity = this;
		mth =  getTabHost();
		// Tabs have empty tags and indicators and are addressed by index: 0 app list, 1 news, 2
		// settings, matching the radio switch below.
		TabHost.TabSpec ts1 = mth.newTabSpec("").setIndicator("");
        Intent intent1 = new Intent(this, AppPage.class);
        ts1.setContent(intent1);
        mth.addTab(ts1);
		mth.setCurrentTab(0);
		
		  TabHost.TabSpec ts2 = mth.newTabSpec("").setIndicator("");
		  Intent intent2 = new Intent(this, NewsTabPage.class);
		  ts2.setContent(intent2);
		  mth.addTab(ts2);
		  
		  TabHost.TabSpec ts3 = mth.newTabSpec("").setIndicator("");
		  Intent intent3 = new Intent(this, SettingActivity.class);
		  ts3.setContent(intent3);
		  mth.addTab(ts3); 
		
		radioGroup = (RadioGroup) findViewById(R.id.checkpage_radio);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.appBtn:
							mth.setCurrentTab(0);
							break;
						case R.id.newsBtn:
							mth.setCurrentTab(1);
							break;
						case R.id.settingsBtn:
							mth.setCurrentTab(2);
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static MainActivity getActivityInstance(){
	    return mainActivity;
	}
}
