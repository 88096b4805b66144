package com.solrebex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * The help guide: its pages one after another, a tap goes to the next; the last page's start
 * button ends it.
 */
public class GuideActivity extends Activity {
	ViewFlipper pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		pager = (ViewFlipper) findViewById(R.id.pager);
		View.OnClickListener next = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.showNext();
			}
		};
		findViewById(R.id.img).setOnClickListener(next);
		findViewById(R.id.img2).setOnClickListener(next);
		findViewById(R.id.txt_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 从管理打开时 ("settings")，关闭后回到管理
				finish();
			}
		});
	}
}
