// Stand-in for the app's server, which can't be had here: a small server on the JDK's own HTTP
// server that serves the app list, the two paged news lists, the news articles, files (with
// Range) and the app's latest version from a data folder (default stubs/data).
// Start: mvn -q compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.args="8080 stubs/data"
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {
	public static final int PAGE_SIZE = 5;
	private final HttpServer server;
	private final File data;

	public StubServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/data");
		new StubServer(port, data);
		System.out.println("stub server on http://127.0.0.1:" + port + "/ serving " + data);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/apps")) {
				sendJson(ex, read("apps.json"));
			} else if (path.equals("/news/my")) {
				sendJson(ex, page("mynews.json", form(ex).get("Page")));
			} else if (path.equals("/news/other")) {
				sendJson(ex, page("othernews.json", form(ex).get("Page")));
			} else if (path.equals("/news/info")) {
				JsonObject articles = JsonParser.parseString(read("articles.json")).getAsJsonObject();
				String id = query(ex).get("id");
				if (id == null || !articles.has(id)) {
					send(ex, 404, "text/plain", "no article".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "text/html; charset=utf-8",
							articles.get(id).getAsString().getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.startsWith("/files/")) {
				sendFile(ex, new File(data, "files/" + new File(path).getName()));
			} else if (path.equals("/update")) {
				sendJson(ex, read("update.json"));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (NumberFormatException e) {
			send(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
	}

	/** One page of a list: PAGE_SIZE items from page * PAGE_SIZE, empty past the end. */
	private String page(String name, String page) throws IOException {
		JsonArray all = JsonParser.parseString(read(name)).getAsJsonArray();
		int from = (page == null ? 0 : Integer.parseInt(page)) * PAGE_SIZE;
		JsonArray part = new JsonArray();
		for (int i = Math.max(from, 0); i < all.size() && i < from + PAGE_SIZE; i++) {
			part.add(all.get(i));
		}
		return part.toString();
	}

	private Map<String, String> form(HttpExchange ex) throws IOException {
		return decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private Map<String, String> query(HttpExchange ex) {
		return decode(ex.getRequestURI().getRawQuery());
	}

	private Map<String, String> decode(String text) {
		Map<String, String> map = new HashMap<>();
		if (text != null && text.length() > 0) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	/** The data names this server as ${host}, replaced by the address the client used. */
	private void sendJson(HttpExchange ex, String json) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		send(ex, 200, "application/json; charset=utf-8",
				json.replace("${host}", host).getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	/** A file, or the part that "Range: bytes=start-end" asks for with 206. */
	private void sendFile(HttpExchange ex, File file) throws IOException {
		if (!file.isFile()) {
			send(ex, 404, "text/plain", "no file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		long length = file.length();
		long start = 0;
		long end = length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=")) {
			String[] ends = range.substring(6).split("-", 2);
			start = Long.parseLong(ends[0].trim());
			if (ends.length > 1 && ends[1].trim().length() > 0) {
				end = Math.min(Long.parseLong(ends[1].trim()), length - 1);
			}
			if (start >= length || start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			OutputStream out = ex.getResponseBody();
			byte[] buf = new byte[8192];
			long left = end - start + 1;
			while (left > 0) {
				int len = in.read(buf, 0, (int) Math.min(buf.length, left));
				out.write(buf, 0, len);
				left -= len;
			}
		}
	}
}
