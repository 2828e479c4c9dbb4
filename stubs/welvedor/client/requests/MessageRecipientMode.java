// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): who gets an admin
// message: mode 0 one user, 1 a room, 2 a room group, 3 the whole zone; target is the User, Room or
// group name.
package welvedor.client.requests;

public class MessageRecipientMode {
	private final int mode;
	private final Object target;

	public MessageRecipientMode(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	public int getMode() {
		return mode;
	}

	public Object getTarget() {
		return target;
	}
}
