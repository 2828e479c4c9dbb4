// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): stops receiving the
// rooms (and their changes) of a room group.
package welvedor.client.requests;

import welvedor.client.ISmartFox;

public class UnsubscribeRoomGroupRequest extends BaseRequest {
	private final String groupId;

	public UnsubscribeRoomGroupRequest(String groupId) {
		super(UNSUBSCRIBE_GROUP);
		this.groupId = groupId;
	}

	@Override
	public void execute(ISmartFox sfs) {
		sfso.putUtfString("g", groupId);
	}
}
