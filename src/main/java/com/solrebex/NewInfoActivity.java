/*
 * Shows one news article. onCreate sets the title from the "newsTitle" extra, then starts a
 * background thread that fetches the article for the "newsId" extra and sends the reply to
 * mHandler. mHandler loads the reply into the WebView on the main thread, or shows the no-network
 * toast.
 */
package com.solrebex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrebex.util.AndroidClient;
import com.solrebex.util.HttpUtils;

import java.net.URLEncoder;

/**
 * Shows one news article: the title from the "newsTitle" extra and the article for "newsId" from
 * the server.
 */
public class NewInfoActivity extends Activity {
	View backBtn;
	TextView newsTitleTextView;
	WebView webView;
	String newsId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_info_act);
		backBtn = findViewById(R.id.backBtn);
		newsTitleTextView = (TextView) findViewById(R.id.newsTitleTextView);
		webView = (WebView) findViewById(R.id.webView);
		Bundle b = getIntent().getExtras();
		newsId = b.getString("newsId");
		newsTitleTextView.setText(b.getString("newsTitle"));
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Started last, after newsId is read, because the runnable encodes newsId into the query.
		new Thread(runnable).start();
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// msg.obj stays null if the request throws, and handleMessage takes null to mean no
			// network.
			Message msg = new Message();
			try {
				msg.obj = AndroidClient.doGetWithString(HttpUtils.host + "/news/info?id="
						+ URLEncoder.encode(newsId, AndroidClient.UTF_8));
			} catch (Exception e) {
				e.printStackTrace();
			}
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so it uses the main looper and
	 * handleMessage may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(NewInfoActivity.this, "网络未连接", Toast.LENGTH_SHORT).show();
			} else {
				webView.loadDataWithBaseURL(HttpUtils.picHost, (String) msg.obj, "text/html",
						"utf-8", null);
			}
		}
	};
}
