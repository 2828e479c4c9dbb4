// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): an invitation
// received from another user, with its parameters (i: room id, p: room password).
package welvedor.client.entities.invitation;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import welvedor.client.entities.User;

public class Invitation {
	private final int id;
	private final User inviter;
	private final ISFSObject params;

	public Invitation(int id, User inviter, ISFSObject params) {
		this.id = id;
		this.inviter = inviter;
		this.params = params;
	}

	public int getId() {
		return id;
	}

	public User getInviter() {
		return inviter;
	}

	public ISFSObject getParams() {
		return params;
	}
}
