// Stand-in for the game server (not rebuilt): a logged-in user. The name is the player id (a
// negative number for guests); the variables n, a, r hold nickname, avatar and rating.
package welvedor.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerUser {
	public final int id;
	public final String name;
	public final Account account;
	public final Session session;
	public final Map<String, Object> vars = new ConcurrentHashMap<String, Object>();

	ServerUser(int id, Account account, Session session) {
		this.id = id;
		this.name = "" + id;
		this.account = account;
		this.session = session;
		vars.put("n", account != null ? account.nick : "");
		vars.put("a", account != null ? account.avatar : 0);
		vars.put("r", account != null ? account.rating : 0);
	}
}
