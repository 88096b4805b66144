/*
 * Wraps Apache HttpClient for GET and POST calls that return a raw HttpResponse, a body string or
 * a content stream. Each public call trims the url and escapes its spaces as %20. It then builds a
 * request through the getHttpGet/getHttpPost helpers, which set a keep-alive header and a
 * 10-second read timeout, and sends it through execute, which opens a fresh client configured by
 * getHttpClient. POST bodies are form-encoded, or multipart when files are given, and the
 * multipart parts are built by addStringBody and addFileBody. Failures are mostly printed and
 * surface as null results rather than exceptions, and isRedirect with handleRedirect lets a caller
 * follow a Location header with one more GET.
 */
package com.solrebex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AndroidClient {
	
	public static final String UTF_8 = "UTF-8";
	public static final String ASC = "ascend";
	public static final String DESC = "descend";
	
	/**
	 * Both timeouts are in milliseconds, so connecting and reading each wait up to 10 seconds.
	 */
	private final static int TIMEOUT_CONNECTION = 10000;
	private final static int TIMEOUT_SOCKET = 10000;

	
	/**
	 * A new client is built on every execute call, so cookies and pooled connections are not
	 * carried from one request to the next; the retry handler resends a failed request up to three
	 * times, even one already sent.
	 */
	private static DefaultHttpClient getHttpClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // 设置浏览器兼容性
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
                CookiePolicy.BROWSER_COMPATIBILITY);
        // 设置链接建立超时时间
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT_CONNECTION);
        // 设置连接请求超时时间
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT_SOCKET);
        // 设置编码方式
        httpClient.getParams().setParameter(HTTP.CONTENT_TYPE, "text/html; charset=utf-8");
        // 启用重发请求
        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
        return httpClient;
    }

    /**
     * get请求
     * 
     * @param sessionId
     * @param userAgentHeader
     * @return HttpGet
     */
    private static HttpGet getHttpGet(String url, String sessionId,
            String userAgentHeader) {
        HttpGet httpGet = new HttpGet(url);
        // 设置读取超时时间
        httpGet.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                TIMEOUT_SOCKET);
        // 设置重复链接
        httpGet.setHeader("Connection", "Keep-Alive");
        // sessionId is copied verbatim as the Cookie header, so it must already be in name=value
        // form.
        httpGet.setHeader("Cookie", sessionId);
        httpGet.setHeader("User-Agent", userAgentHeader);
        return httpGet;
    }

    /**
     * get请求
     * 
     * @param url
     * @return
     */
    public static HttpGet getHttpGet(String url) {
        HttpGet httpGet = new HttpGet(url);
        // 设置读取超时时间
        httpGet.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                TIMEOUT_SOCKET);
        // 设置重复链接
        httpGet.setHeader("Connection", "Keep-Alive");
        return httpGet;
    }

    /**
     * post请求
     * 
     * @param url
     * @param nameValuePairs
     * @return
     */
    public static HttpPost getHttpPost(String url,
            List<NameValuePair> nameValuePairs) {
        // Only a zero-length url returns null; the check runs before trim, so a null url throws
        // and a blank one goes on as an empty url.
        if (url.length() == 0)
            return null;

        // Trimming removes outer whitespace and inner spaces are then escaped, so " a b.php "
        // becomes "a%20b.php"; no other characters are encoded.
        url = url.trim().replaceAll(" ", "%20");
        HttpPost httppost = getHttpPost(url);

        try {
            // If UTF-8 encoding is refused, the post is still returned, just with no body.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return httppost;
    }

    /**
     * 指定url的post请求
     * 
     * @param url
     * @return
     */
    private static HttpPost getHttpPost(String url) {
        HttpPost httpPost = new HttpPost(url);
        // 设置读取超时时间
        httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                TIMEOUT_SOCKET);
        // 设置重复链接
        httpPost.setHeader("Connection", "Keep-Alive");

        return httpPost;
    }

    /**
     * post请求
     * 
     * @param url
     * @param nameValuePairs
     * @param fileMap
     * @return
     */
    public static HttpPost getHttpPost(String url,
            List<NameValuePair> nameValuePairs, Map<String, InputStream> fileMap) {
        if (url.length() == 0)
            return null;

        url = url.trim().replaceAll(" ", "%20");
        HttpPost httppost = getHttpPost(url);
        // A null boundary lets the library generate one; text fields are added before file parts.
        MultipartEntity mm = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE, null,
                Charset.forName("UTF-8"));
        mm = addStringBody(mm, nameValuePairs,UTF_8);
        mm = addFileBody(mm, fileMap);
        httppost.setEntity(mm);

        return httppost;
    }

	@Deprecated
	@SuppressWarnings("unused")
	private static String _MakeURL(String p_url, Map<String, Object> params) {
		StringBuilder url = new StringBuilder(p_url);
		if (url.indexOf("?") < 0)
			url.append('?');

		for (String name : params.keySet()) {
			url.append('&');
			url.append(name);
			url.append('=');
			url.append(String.valueOf(params.get(name)));
			// 不做URLEncoder处理
		}

		return url.toString().replace("?&", "?");
	}

	/**
	 * get请求，并且返回请求流
	 * 
	 * @param url
	 * @return
	 */
	public static HttpResponse doGet(String url) {
		HttpResponse response = null;
		if (url.length() == 0)
			return response;

		url = url.trim().replaceAll(" ", "%20");
		HttpGet httpget = getHttpGet(url);
		// The response is returned whatever its status code; null means the request itself failed
		// inside execute.
		response = execute(httpget);

		return response;
	}
	
	/**
	 * get请求，并且返回字符串
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static String doGetWithString(String url) throws Exception {
		String str = null;
		if (url.length() == 0)
			return str;

		url = url.trim().replaceAll(" ", "%20");
		HttpGet httpget = getHttpGet(url);
		HttpResponse response = execute(httpget);
		
		// A body is read only for a 200; any other status or a failed request yields null, as does
		// a read error below.
		if (null != response && HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
			try {
				str = EntityUtils.toString(response.getEntity(), UTF_8);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return str;
	}

	/**
	 * get请求，InputStream
	 * @param url
	 * @param start
	 * @param end
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse doGetInputStream(String url, int start, int end)
			throws Exception {
		HttpResponse response = null;
		if (url.length() == 0)
			return response;

		url = url.trim().replaceAll(" ", "%20");
		HttpGet httpget = getHttpGet(url);
		// HTTP range bounds are inclusive, so start 0 and end 1023 send "bytes=0-1023" and ask for
		// the first 1024 bytes.
		httpget.setHeader("Range", "bytes=" + start + "-" + end);
		response = execute(httpget);

		return response;
	}
	
	/**
	 * get请求，InputStream
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static InputStream doGetWithInputStream(String url) throws Exception {
		InputStream is = null;
		if (url.length() == 0)
			return is;

		url = url.trim().replaceAll(" ", "%20");
		HttpGet httpget = getHttpGet(url);
		HttpResponse response = execute(httpget);
		
		// The stream is handed back for any status code, and the caller owns it and should close
		// it.
		if (null != response) {
			try {
				is = response.getEntity().getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// Read errors reach the caller, unlike the IllegalStateException above, which is
				// printed and leaves the result null.
				throw e;
			}
		}

		return is;
	}

	/**
	 * post请求，并且返回请求流
	 * @param url
	 * @param params
	 * @return
	 * @throws Exception 
	 */
	public static HttpResponse doPost(String url, List<NameValuePair> params)
			throws Exception {
		HttpResponse response = null;
		if (url.length() == 0)
			return response;

		url = url.trim().replaceAll(" ", "%20");
		HttpPost httppost = getHttpPost(url);
		try {
			httppost.setEntity(new UrlEncodedFormEntity(params, UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Parameters go as UTF-8 form encoding, so a=1 and b="x y" are sent as a=1&b=x+y.
		response = execute(httppost);

		return response;
	}

	/**
	 * post请求，并且返回请求流
	 * @param url
	 * @param params
	 * @param fileMap
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse doPost(String url, List<NameValuePair> params,
			Map<String, InputStream> fileMap) throws Exception {
		HttpResponse response = null;
		if (url.length() == 0)
			return response;

		url = url.trim().replaceAll(" ", "%20");
		HttpPost httppost = getHttpPost(url);
		MultipartEntity mm = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, null,
				Charset.forName("UTF-8"));
		mm = addStringBody(mm, params,UTF_8);
		mm = addFileBody(mm, fileMap);
		httppost.setEntity(mm);

		response = execute(httppost);

		return response;
	}
	
	/**
	 * post请求，并且返回字符串
	 * @param url
	 * @param params
	 * @param fileMap
	 * @return
	 * @throws Exception
	 */
	public static String doPostWithString(String url, List<NameValuePair> params,
			Map<String, InputStream> fileMap) throws Exception {
		HttpResponse response = null;
		// Multipart is used only when at least one file entry exists; a null or empty map falls
		// back to the form-encoded doPost.
		if (null != fileMap && fileMap.size() > 0)
			response = doPost(url, params, fileMap);
		else
			response = doPost(url, params);
		// execute returns null when the request fails.
		if (null == response)
			return null;

		try {
			// The body is returned for any status code, unlike doGetWithString, which keeps only
			// 200 responses.
			return EntityUtils.toString(response.getEntity(), UTF_8);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * post请求，并且返回字符串
	 * @param url
	 * @param params
	 * @return
	 * @throws Exception 
	 */
	public static String doPostWithString(String url, List<NameValuePair> params) throws Exception {
		try {
			// Passing a null file map always selects the form-encoded branch.
			return doPostWithString(url, params, null);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 添加文件上传实体
	 * @param mm
	 * @param fileMap
	 * @return
	 */
	private static MultipartEntity addFileBody(MultipartEntity mm,
			Map<String, InputStream> fileMap) {
		// Entries with a null stream are skipped; each map key serves as both the part name and
		// the file name sent.
		if (null != fileMap && fileMap.size() > 0) {
			Iterator<String> iter = fileMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				InputStream is = fileMap.get(key);
				if (is != null) {
					InputStreamBody body = new InputStreamBody(is, key);
					mm.addPart(key, body);
				}
			}
		}
		return mm;
	}

	/**
	 * 添加字符实体
	 * @param mm
	 * @param nvps
	 * @param charset
	 * @return
	 */
	private static MultipartEntity addStringBody(MultipartEntity mm,
			List<NameValuePair> nvps, String charset) {
		try {
			// nvps must be non-null because it is iterated directly; a null value is sent as an
			// empty string rather than the text "null".
			for (NameValuePair nvp : nvps) {
				StringBody sbody = new StringBody(nvp.getValue() == null ? ""
						: nvp.getValue(), Charset.forName(charset));
				mm.addPart(nvp.getName(), sbody);
			}
		} catch (UnsupportedEncodingException e) {
		}
		return mm;
	}

	public static boolean isRedirect(HttpResponse response) {
		int statuscode = response.getStatusLine().getStatusCode();
		// True only for 301, 302, 303 and 307; other 3xx codes such as 300 or 304 count as no
		// redirect, and a null response throws.
		return statuscode == HttpStatus.SC_MOVED_TEMPORARILY
				|| statuscode == HttpStatus.SC_MOVED_PERMANENTLY
				|| statuscode == HttpStatus.SC_SEE_OTHER
				|| statuscode == HttpStatus.SC_TEMPORARY_REDIRECT;
	}

	public HttpResponse handleRedirect(HttpResponse response) {
		// Only the first Location header is used, matched without regard to case. It goes through
		// doGet, so it is trimmed and space-escaped, and the new response is not checked for a
		// further redirect.
		if (response.containsHeader("Location")) {
			String newuri = null;
			Header[] headers = response.getAllHeaders();
			for (int i = 0; i < headers.length; i++) {
				Header header = headers[i];
				if (header.getName().equalsIgnoreCase("Location")) {
					newuri = header.getValue();
					break;
				}
			}

			return doGet(newuri);
		} else {
			return null;
		}
	}

	/**
	 * Returns the response for any status the server sends; null means an exception was thrown,
	 * including after the retries ran out, and its stack trace is printed rather than passed on.
	 */
	public static HttpResponse execute(HttpUriRequest obj) {
		HttpResponse response = null;

		DefaultHttpClient httpClient = AndroidClient.getHttpClient();
		try {
			response = httpClient.execute(obj);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {

				Header[] headers = response.getHeaders("UserInfo");
				if (headers != null && headers.length > 0) {
					boolean userInfo = Boolean.parseBoolean(headers[0]
							.getValue());
				}

				List<Cookie> cookies = httpClient.getCookieStore().getCookies();
				for (Cookie ck : cookies) {
					if ("SHAREJSESSIONID".equalsIgnoreCase(ck.getName())) {
						String Cookie_Session = ck.getName() + "="
								+ ck.getValue();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
}
