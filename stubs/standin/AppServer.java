// Stands in for the app's own server (update check and feedback): serves a folder under
// /download/android/ and keeps each feedback POSTed to /feedback.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * start stops any running server first and listens only on 127.0.0.1. A POST to /feedback stores
 * its content and name form fields, null when absent. Any request under the download path gets the
 * file, typed by its extension, and everything else gets 404.
 */
public class AppServer {
	private static final String DL = "/download/android/";
	private static final List<String[]> feedbacks = new CopyOnWriteArrayList<>();
	private static HttpServer server;
	private static File dir;

	public static synchronized void start(int port, File folder) throws IOException {
		stop();
		dir = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", AppServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** Each feedback as {content, name}, in arrival order. */
	public static List<String[]> feedbacks() { return feedbacks; }

	private static void handle(HttpExchange x) throws IOException {
		String p = x.getRequestURI().getPath(), type = "text/plain; charset=utf-8";
		byte[] b = null;
		if ("POST".equals(x.getRequestMethod()) && p.equals("/feedback")) {
			Map<String, String> m = new HashMap<>();
			for (String kv : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
			feedbacks.add(new String[] { m.get("content"), m.get("name") });
			b = "ok".getBytes(UTF_8);
		} else if (p.startsWith(DL) && !p.contains("..")) {
			File f = new File(dir, p.substring(DL.length()));
			if (f.isFile()) {
				b = Files.readAllBytes(f.toPath());
				type = p.endsWith(".xml") ? "text/xml; charset=utf-8"
						: p.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
			}
		}
		x.getResponseHeaders().set("Content-Type", type);
		if (b == null) {
			b = "not found".getBytes(UTF_8);
			x.sendResponseHeaders(404, b.length);
		} else x.sendResponseHeaders(200, b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}
}
