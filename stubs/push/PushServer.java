package push;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the push message server that net.rendador.MessageNotifier keeps a registration
 * with: TCP on 127.0.0.1 (the app's MN_HOST and MN_PORT settings point at it). The app sends frames
 * of "GEOTRAK", a 4-byte length (the JSON plus the type byte), the type byte 1 and the JSON
 * {"cmd":"regester","session":id}; the server keeps each session's connection and, when asked,
 * sends it frames of a 4-byte length and JSON such as {"msg":"notify"} or
 * {"msg":"notify.loginStausChanged","user_id":n,"status":1}.
 */
public class PushServer {
	static final Pattern CMD = Pattern.compile("\"cmd\"\\s*:\\s*\"([^\"]*)\"");
	static final Pattern SESSION = Pattern.compile("\"session\"\\s*:\\s*\"([^\"]*)\"");

	final ServerSocket server;
	/** The connection each registered session last registered on, and its count of registrations. */
	final Map<String, DataOutputStream> sessions = new HashMap<String, DataOutputStream>();
	final Map<String, Integer> registrations = new HashMap<String, Integer>();

	/** Starts on the given port of this machine (0 picks a free one). */
	public PushServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						daemon(new Runnable() {
							public void run() {
								serve(s);
							}
						});
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "push");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	/** Reads the client's frames until it closes; the session is then no longer registered. */
	void serve(Socket s) {
		String session = null;
		DataOutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			byte[] tag = new byte[7];
			while (true) {
				in.readFully(tag);
				if (!"GEOTRAK".equals(new String(tag, StandardCharsets.UTF_8))) {
					break;
				}
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				String json = new String(body, 1, body.length - 1, StandardCharsets.UTF_8);
				Matcher cmd = CMD.matcher(json), id = SESSION.matcher(json);
				if (body[0] == 1 && cmd.find() && "regester".equals(cmd.group(1)) && id.find()) {
					synchronized (this) {
						session = id.group(1);
						sessions.put(session, out);
						registrations.put(session, registrations(session) + 1);
						notifyAll();
					}
				}
			}
		} catch (IOException e) {
			// the client closed
		}
		synchronized (this) {
			if (session != null) {
				sessions.remove(session, out);
				notifyAll();
			}
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	/** How many registrations the session has sent. */
	public synchronized int registrations(String session) {
		Integer n = registrations.get(session);
		return n == null ? 0 : n;
	}

	public synchronized boolean isRegistered(String session) {
		return sessions.containsKey(session);
	}

	/** Waits up to ms until the session's registration count reaches count (or, for 0, it is gone). */
	public synchronized boolean await(String session, int count, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (count == 0 ? isRegistered(session) : registrations(session) < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			wait(left);
		}
		return true;
	}

	/** Sends one message to the session's connection; false when the session is not registered. */
	public boolean send(String session, String json) {
		DataOutputStream out;
		synchronized (this) {
			out = sessions.get(session);
		}
		if (out == null) {
			return false;
		}
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		try {
			synchronized (out) {
				out.writeInt(b.length);
				out.write(b);
				out.flush();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Tells every registered session that the user went online (status 1) or offline (0). */
	public synchronized void loginStatusChanged(int userId, int status) {
		for (String session : sessions.keySet().toArray(new String[0])) {
			send(session, "{\"msg\":\"notify.loginStausChanged\",\"user_id\":" + userId + ",\"status\":" + status + "}");
		}
	}
}
