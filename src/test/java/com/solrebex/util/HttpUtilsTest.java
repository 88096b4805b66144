/*
 * Tests HttpUtils.sendPostMessage with JsonUtil parsing against StubServer over stubs/data. Type 1
 * returns the app list, and types 2 and 3 return news lists paged by the "Page" form field at
 * StubServer.PAGE_SIZE (five) items a page.
 */
package com.solrebex.util;

import static org.junit.Assert.assertEquals;

import com.solrebex.modl.AppModl;
import com.solrebex.modl.NewsModl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import stubserver.StubServer;

public class HttpUtilsTest {
	private static ArrayList<NewsModl> news(int type, String page) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("Page", page);
		return JsonUtil.getNewsModlList(HttpUtils.sendPostMessage(params, "utf-8", type));
	}

	@Test
	public void listsComeBackAsModelsAndNewsIsPagedByPage() throws Exception {
		StubServer server = new StubServer(0, new File("stubs/data"));
		HttpUtils.host = "http://127.0.0.1:" + server.getPort();
		ArrayList<AppModl> apps = JsonUtil.getAppsModlList(
				HttpUtils.sendPostMessage(new HashMap<String, String>(), "utf-8", 1));
		assertEquals(5, apps.size());
		AppModl maps = apps.get(4);
		assertEquals("com.demo.maps 地图 500000000 4.2 5", maps.getApp() + " " + maps.getName() + " "
				+ maps.getSl() + " " + maps.getV() + " " + maps.getLevel());
		assertEquals("127.0.0.1:" + server.getPort() + "/files/app5.apk", maps.getUrl());
		assertEquals("本站资讯1", news(2, "0").get(0).getName());
		// Page 1 starts at index 5, the sixth item, whose id is "6".
		assertEquals("6", news(2, "1").get(0).getId());
		// Page 2 starts at index 10; only two items are left there, and page 3 starts past the
		// end, so it is empty.
		assertEquals(2, news(3, "2").size());
		assertEquals("业界资讯11", news(3, "2").get(0).getName());
		assertEquals(0, news(3, "3").size());
		server.stop();
		// With the server gone, sendPostMessage returns an empty string instead of throwing.
		assertEquals("", HttpUtils.sendPostMessage(new HashMap<String, String>(), "utf-8", 1));
	}
}
