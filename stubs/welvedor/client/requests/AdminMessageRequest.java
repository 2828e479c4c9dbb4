// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): a message from an
// administrator or moderator to the recipients the mode names.
package welvedor.client.requests;

import welvedor.client.ISmartFox;
import welvedor.client.entities.Room;
import welvedor.client.entities.User;

public class AdminMessageRequest extends BaseRequest {
	private final String message;
	private final MessageRecipientMode recipientMode;

	public AdminMessageRequest(String message, MessageRecipientMode recipientMode) {
		super(ADMIN_MESSAGE);
		this.message = message;
		this.recipientMode = recipientMode;
	}

	@Override
	public void execute(ISmartFox sfs) {
		sfso.putUtfString("m", message);
		sfso.putInt("t", recipientMode.getMode());
		Object target = recipientMode.getTarget();
		if (target instanceof User)
			sfso.putInt("g", ((User) target).getId());
		else if (target instanceof Room)
			sfso.putInt("g", ((Room) target).getId());
		else if (target != null)
			sfso.putUtfString("n", target.toString());
	}
}
