package appserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app server, which can't be had here: a small HTTP server on this machine. Each
 * area's handler keeps what it is sent and answers from what it holds; the app reaches it through
 * the SERVER_URL setting (GameEngine.getServerUrl()).
 */
public class AppServer {
	/** Answers one request: the path below the base URL, the query parameters and the body. */
	public interface Handler {
		Reply handle(String path, Map<String, String> params, byte[] body) throws Exception;
	}

	/** A reply: status and body. */
	public static class Reply {
		public final int status;
		public final byte[] body;

		public Reply(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}

		public static Reply json(String text) {
			return new Reply(200, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
	}

	private final HttpServer http;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();

	/** Starts on the given port of this machine (0 picks a free one). */
	public AppServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.start();
	}

	/** Requests whose path starts with prefix (e.g. "tracks/") go to handler. */
	public AppServer route(String prefix, Handler handler) {
		routes.put(prefix, handler);
		return this;
	}

	/** The base URL the app's SERVER_URL setting takes. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange ex) throws java.io.IOException {
		Reply reply;
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			if ("application/x-www-form-urlencoded".equals(ex.getRequestHeaders().getFirst("Content-Type"))) {
				params.putAll(parse(new String(body, "UTF-8")));
			}
			Handler handler = null;
			String best = null;
			for (Map.Entry<String, Handler> e : routes.entrySet()) {
				if (path.startsWith(e.getKey()) && (best == null || e.getKey().length() > best.length())) {
					best = e.getKey();
					handler = e.getValue();
				}
			}
			reply = handler == null ? new Reply(404, new byte[0]) : handler.handle(path, params, body);
		} catch (Exception e) {
			reply = new Reply(500, String.valueOf(e).getBytes("UTF-8"));
		}
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	static Map<String, String> parse(String query) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		if (query == null || query.isEmpty()) {
			return m;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			m.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return m;
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
