// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): adds a player (by
// name, i.e. player id) to the own buddy list.
package welvedor.client.requests.buddylist;

import welvedor.client.ISmartFox;
import welvedor.client.requests.BaseRequest;

public class AddBuddyRequest extends BaseRequest {
	private final String buddyName;

	public AddBuddyRequest(String buddyName) {
		super(ADD_BUDDY);
		this.buddyName = buddyName;
	}

	@Override
	public void execute(ISmartFox sfs) {
		sfso.putUtfString("n", buddyName);
	}
}
