package appserver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the sign-in service (util.ServerApi.login, "account/login?user=&password="). A name
 * signs in for the first time with any password, which it then keeps; the reply is
 * [status, user id, session id]: status 0 with a new session id, 1 for a wrong password.
 */
public class AccountHandler {
	final Map<String, String> passwords = new HashMap<String, String>();
	final Map<String, Integer> ids = new HashMap<String, Integer>();

	public static void register(AppServer s) {
		final AccountHandler h = new AccountHandler();
		s.route("account/login", new AppServer.Handler() {
			public AppServer.Reply handle(String path, Map<String, String> params, byte[] body) {
				return AppServer.Reply.json(h.login(params.get("user"), params.get("password")));
			}
		});
	}

	synchronized String login(String user, String password) {
		if (!passwords.containsKey(user)) {
			passwords.put(user, password);
			ids.put(user, 1000 + ids.size() + 1);
		}
		if (!passwords.get(user).equals(password)) {
			return "[1,0,\"\"]";
		}
		return "[0," + ids.get(user) + ",\"" + UUID.randomUUID() + "\"]";
	}
}
