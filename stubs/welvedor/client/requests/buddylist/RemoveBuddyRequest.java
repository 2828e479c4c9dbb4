// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): removes a player (by
// name, i.e. player id) from the own buddy list.
package welvedor.client.requests.buddylist;

import welvedor.client.ISmartFox;
import welvedor.client.requests.BaseRequest;

public class RemoveBuddyRequest extends BaseRequest {
	private final String buddyName;

	public RemoveBuddyRequest(String buddyName) {
		super(REMOVE_BUDDY);
		this.buddyName = buddyName;
	}

	@Override
	public void execute(ISmartFox sfs) {
		sfso.putUtfString("n", buddyName);
	}
}
