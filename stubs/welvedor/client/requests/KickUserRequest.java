// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): a moderator removes
// a user from the server.
package welvedor.client.requests;

import welvedor.client.ISmartFox;

public class KickUserRequest extends BaseRequest {
	private final int userId;

	public KickUserRequest(int userId) {
		super(KICK_USER);
		this.userId = userId;
	}

	@Override
	public void execute(ISmartFox sfs) {
		sfso.putInt("u", userId);
	}
}
