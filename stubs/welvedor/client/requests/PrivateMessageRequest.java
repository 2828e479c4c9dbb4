// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): a chat message to one
// user, given by user id.
package welvedor.client.requests;

import welvedor.client.ISmartFox;

public class PrivateMessageRequest extends BaseRequest {
	private final String message;
	private final int recipientId;

	public PrivateMessageRequest(String message, int recipientId) {
		super(PRIVATE_MESSAGE);
		this.message = message;
		this.recipientId = recipientId;
	}

	@Override
	public void execute(ISmartFox sfs) {
		sfso.putUtfString("m", message);
		sfso.putInt("r", recipientId);
	}
}
