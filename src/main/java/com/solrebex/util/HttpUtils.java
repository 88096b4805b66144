package com.solrebex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Talks to the app's server: the lists are posted as forms through AndroidClient.
 */
public class HttpUtils {
	/** 服务器地址, set by the system property "solrebex.server". */
	public static String host = System.getProperty("solrebex.server", "http://127.0.0.1:8080");
	/** 图片地址前缀 */
	public static String picHost = host + "/files/";
	/** 1 应用列表, 2 MyNewsPage 的新闻, 3 OtherNewsPage 的新闻 */
	private static final String[] PATHS = { "", "/apps", "/news/my", "/news/other" };

	/**
	 * Posts params as a form to the path of type and returns the reply decoded with encode, or ""
	 * when the request fails.
	 */
	public static String sendPostMessage(Map<String, String> params, String encode, int type) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		try {
			HttpResponse response = AndroidClient.doPost(host + PATHS[type], pairs);
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity(), encode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
