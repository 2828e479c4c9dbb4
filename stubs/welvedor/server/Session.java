// Stand-in for the game server (not rebuilt): one client connection to LocalServer, with the room
// groups it follows and the user logged in on it.
package welvedor.server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.smartfoxserver.v2.entities.data.ISFSObject;

public class Session {
	/** The client side of a connection. */
	public interface Client {
		void deliver(String type, Map<String, Object> args);

		void dropped(String reason);
	}

	/** An invitation on its way to a client. */
	public static class InvitationData {
		public final int id;
		public final ServerUser inviter;
		public final ISFSObject params;

		InvitationData(int id, ServerUser inviter, ISFSObject params) {
			this.id = id;
			this.inviter = inviter;
			this.params = params;
		}
	}

	public final Client client;
	public final String zone;
	public final Set<String> groups = new CopyOnWriteArraySet<String>();
	public volatile ServerUser user;
	/** Nonce of the running device check (Ext N / login "t"), answered by Ext E. */
	byte[] nonce;
	/** When the client last sent a request (the idle check). */
	long lastRequest = System.currentTimeMillis();

	Session(Client client, String zone) {
		this.client = client;
		this.zone = zone;
	}
}
