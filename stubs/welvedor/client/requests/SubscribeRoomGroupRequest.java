// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): starts receiving the
// rooms (and their changes) of a room group.
package welvedor.client.requests;

import welvedor.client.ISmartFox;

public class SubscribeRoomGroupRequest extends BaseRequest {
	private final String groupId;

	public SubscribeRoomGroupRequest(String groupId) {
		super(SUBSCRIBE_GROUP);
		this.groupId = groupId;
	}

	@Override
	public void execute(ISmartFox sfs) {
		sfso.putUtfString("g", groupId);
	}
}
