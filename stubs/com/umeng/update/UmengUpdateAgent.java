// Stand-in for the Umeng update SDK, which can't be had here: it asks the stub server
// (stubserver.StubServer, GET /update) for the latest version and compares it with the
// installed versionCode.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UmengUpdateAgent {
	/** Where the latest version is asked for, set by the system property "umeng.update.url". */
	public static String updateUrl = System.getProperty("umeng.update.url",
			"http://127.0.0.1:8080/update");
	private static UmengUpdateListener listener;

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	public static void update(Context context) {
		check(context);
	}

	/**
	 * In this stub, forceUpdate runs the same check as update. In the Umeng SDK, forceUpdate
	 * ignores the Wi-Fi-only setting that update honours.
	 */
	public static void forceUpdate(Context context) {
		check(context);
	}

	private static void check(final Context context) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				UpdateResponse response = null;
				int status;
				try {
					response = fetch();
					int installed = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionCode;
					status = response.versionCode > installed ? 0 : 1;
				} catch (Exception e) {
					// This stub reports status 3 for any failure, including a bad reply or missing
					// package info. In the Umeng SDK, 3 stands for a timeout only.
					status = 3;
				}
				final int updateStatus = status;
				final UpdateResponse updateInfo = response;
				handler.post(new Runnable() {
					public void run() {
						if (updateStatus == 0) {
							showDialog(context, updateInfo);
						}
						if (listener != null) {
							listener.onUpdateReturned(updateStatus, updateInfo);
						}
					}
				});
			}
		}).start();
	}

	private static UpdateResponse fetch() throws Exception {
		URL url = new URL(updateUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		is.close();
		JSONObject json = new JSONObject(out.toString("UTF-8"));
		UpdateResponse response = new UpdateResponse();
		response.versionCode = json.getInt("versionCode");
		response.version = json.getString("version");
		response.updateLog = json.optString("updateLog");
		response.path = new URL(url, json.getString("path")).toString();
		return response;
	}

	private static void showDialog(final Context context, final UpdateResponse info) {
		new AlertDialog.Builder(context).setTitle("发现新版本 V" + info.version)
				.setMessage(info.updateLog)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.path)));
					}
				}).setNegativeButton("以后再说", null).show();
	}
}
