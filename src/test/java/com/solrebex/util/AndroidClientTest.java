/*
 * Tests AndroidClient's GET and POST helpers against an in-process JDK HttpServer. For each
 * request the server echoes one line of method, Range and Content-Type, with "null" for a missing
 * header, followed by the body. Any request carrying Range gets status 206, and /moved answers 302
 * with a Location pointing at /echo. The tests compare the client's output with that echo to see
 * which headers and encoding each call sent.
 */
package com.solrebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AndroidClientTest {
	HttpServer server;
	String url;

	/** Echoes method, Range, Content-Type and body; /moved redirects to /echo. */
	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port; url is read back only once the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			if (ex.getRequestURI().getPath().equals("/moved")) {
				// The handler reads url at request time, when setUp has already set it.
				ex.getResponseHeaders().set("Location", url + "/echo");
				// A length of -1 sends the 302 with no body.
				ex.sendResponseHeaders(302, -1);
			} else {
				byte[] body = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Range") + " "
						+ ex.getRequestHeaders().getFirst("Content-Type") + "\n"
						+ new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
				// The echo never slices the body; the 206 only shows that a Range header arrived.
				ex.sendResponseHeaders(ex.getRequestHeaders().containsKey("Range") ? 206 : 200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void postsFormsAndMultipart() throws Exception {
		List<NameValuePair> params = Arrays.<NameValuePair>asList(new BasicNameValuePair("Page", "页 1"));
		String form = AndroidClient.doPostWithString(url + "/echo", params);
		assertTrue(form, form.startsWith("POST null application/x-www-form-urlencoded"));
		// The form is encoded as UTF-8 with a space sent as "+", so "页 1" arrives as %E9%A1%B5+1.
		assertTrue(form, form.endsWith("\nPage=%E9%A1%B5+1"));
		Map<String, InputStream> files = new HashMap<String, InputStream>();
		files.put("a.txt", new ByteArrayInputStream("file body".getBytes()));
		// Passing a file map switches the call to multipart; the map key becomes the part's
		// filename, and the text fields still travel in the body.
		String multipart = AndroidClient.doPostWithString(url + "/echo", params, files);
		assertTrue(multipart, multipart.startsWith("POST null multipart/form-data"));
		assertTrue(multipart, multipart.contains("filename=\"a.txt\"") && multipart.contains("file body")
				&& multipart.contains("页 1"));
		assertEquals(200, AndroidClient.doPost(url + "/echo", params).getStatusLine().getStatusCode());
	}

	@Test
	public void getsAsResponseStringStreamAndRange() throws Exception {
		// All four GET entry points reach the same echo; "null null" shows they send neither Range
		// nor Content-Type.
		assertEquals("GET null null\n", EntityUtils.toString(AndroidClient.doGet(url + "/echo").getEntity()));
		assertEquals("GET null null\n", AndroidClient.doGetWithString(url + "/echo"));
		assertEquals("GET null null\n", new String(AndroidClient.doGetWithInputStream(url + "/echo").readAllBytes()));
		// The two numbers become an inclusive "bytes=10-19" header.
		HttpResponse part = AndroidClient.doGetInputStream(url + "/echo", 10, 19);
		assertEquals(206, part.getStatusLine().getStatusCode());
		assertEquals("GET bytes=10-19 null\n", EntityUtils.toString(part.getEntity()));
	}

	@Test
	public void checksAndFollowsRedirects() throws Exception {
		// The client follows a GET's redirect itself, a POST's it leaves to these calls.
		HttpResponse moved = AndroidClient.doPost(url + "/moved", Arrays.<NameValuePair>asList());
		assertTrue(AndroidClient.isRedirect(moved));
		// Following the 302 issues a GET to the Location, which the echo confirms by answering
		// "GET".
		HttpResponse followed = new AndroidClient().handleRedirect(moved);
		assertFalse(AndroidClient.isRedirect(followed));
		assertEquals("GET null null\n", EntityUtils.toString(followed.getEntity()));
	}
}
