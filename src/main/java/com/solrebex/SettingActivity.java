/*
 * A settings screen that keeps two on/off flags, "wifi" and "update", in the private "settings"
 * preferences, shows the app version, can start a manual update check through the Umeng update
 * agent, and opens GuideActivity for help. onCreate loads the preferences and wires the click
 * listeners through findView. onResume then paints both switch icons from the stored values. Each
 * toggle click flips its flag, swaps the icon and commits.
 */
package com.solrebex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingActivity extends Activity{
	ImageView wifiBtn;
	ImageView updateBtn;
	RelativeLayout versionLayout;
	TextView versionTextView;
	RelativeLayout helpLayout;
	SharedPreferences sharedata;
	SharedPreferences.Editor sharedataEdit;
	private static final String SETTINGS = "settings";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both toggle listeners reuse this one editor, and each of them commits right after its
		// put.
		sharedata = getSharedPreferences(SETTINGS, MODE_PRIVATE);
		sharedataEdit = sharedata.edit();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_act);
		findView();
	}
	
	private void findView(){
		wifiBtn = (ImageView)findViewById(R.id.wifiBtn);
		updateBtn = (ImageView)findViewById(R.id.updateBtn);
		versionLayout = (RelativeLayout)findViewById(R.id.versionLayout);
		helpLayout = (RelativeLayout)findViewById(R.id.helpLayout);
		versionTextView = (TextView)findViewById(R.id.versionTextView);
		// If the version lookup throws, the exception is swallowed and the text view keeps
		// whatever its layout gives it.
		try {
			versionTextView.setText("V "+this.getVersionName());
		} catch (Exception e) {
		}
		wifiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unset "wifi" key counts as off, the same rule onResume and AppPage use, so the
				// first tap stores true and shows the on icon. The change is committed at once.
				if(sharedata.getBoolean("wifi", false)){
					sharedataEdit.putBoolean("wifi", false);
					wifiBtn.setImageResource(R.drawable.states_off);
				}else{
					sharedataEdit.putBoolean("wifi", true);
					wifiBtn.setImageResource(R.drawable.states_on);
				}
				sharedataEdit.commit();
			}
		});
		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unset "update" key counts as on, the same default onResume uses. So the first
				// tap stores false and shows the off icon.
				if(sharedata.getBoolean("update", true)){
					sharedataEdit.putBoolean("update", false);
					updateBtn.setImageResource(R.drawable.states_off);
				}else{
					sharedataEdit.putBoolean("update", true);
					updateBtn.setImageResource(R.drawable.states_on);
				}
				sharedataEdit.commit();
			}
		});
		versionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In the listener, status 1 and status 3 each show a short toast, and any other
				// status is ignored.
				UmengUpdateAgent.forceUpdate(SettingActivity.this);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
		            @Override
		            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		                switch (updateStatus) {
		                case 1: // has no update
		                	Toast.makeText(SettingActivity.this, "没有更新", Toast.LENGTH_SHORT).show();
		                    break;
		                case 3: // time out
		                	Toast.makeText(SettingActivity.this, "超时", Toast.LENGTH_SHORT).show();
		                    break;
		                default:
		                    break;
		                }
		            }
		        });
			}
		});
		helpLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent().setClass(SettingActivity.this, GuideActivity.class);
				Bundle b=new Bundle();
				b.putString("settings", "settings");
				it.putExtras(b);
				SettingActivity.this.startActivity(it);
			}
		});
		
	}
	
	@Override
	protected void onResume(){
		// The icons are repainted from the stored flags each time the screen resumes. The defaults
		// match the click handlers: update is on and wifi is off.
		if(sharedata.getBoolean("update", true)){
			updateBtn.setImageResource(R.drawable.states_on);
		}else{
			updateBtn.setImageResource(R.drawable.states_off);
		}
		if(sharedata.getBoolean("wifi", false)){
			wifiBtn.setImageResource(R.drawable.states_on);
		}else{
			wifiBtn.setImageResource(R.drawable.states_off);
		}
		
		super.onResume();
	}
	
	private String getVersionName() throws Exception {
		// Flags of 0 ask for no extra package details, because only versionName is read. A failed
		// lookup throws up to the caller in findView.
		return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	}
}
