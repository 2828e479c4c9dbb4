// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): answers an
// invitation: 0 accept, 1 refuse.
package welvedor.client.requests.game;

import welvedor.client.ISmartFox;
import welvedor.client.entities.invitation.Invitation;
import welvedor.client.requests.BaseRequest;

public class InvitationReplyRequest extends BaseRequest {
	private final Invitation invitation;
	private final int reply;

	public InvitationReplyRequest(Invitation invitation, int reply) {
		super(INVITATION_REPLY);
		this.invitation = invitation;
		this.reply = reply;
	}

	@Override
	public void execute(ISmartFox sfs) {
		sfso.putInt("i", invitation.getId());
		sfso.putInt("r", reply);
	}
}
