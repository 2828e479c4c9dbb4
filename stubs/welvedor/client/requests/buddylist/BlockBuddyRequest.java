// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): blocks or unblocks
// a buddy (by name, i.e. player id).
package welvedor.client.requests.buddylist;

import welvedor.client.ISmartFox;
import welvedor.client.requests.BaseRequest;

public class BlockBuddyRequest extends BaseRequest {
	private final String buddyName;
	private final boolean blocked;

	public BlockBuddyRequest(String buddyName, boolean blocked) {
		super(BLOCK_BUDDY);
		this.buddyName = buddyName;
		this.blocked = blocked;
	}

	@Override
	public void execute(ISmartFox sfs) {
		sfso.putUtfString("n", buddyName);
		sfso.putBool("b", blocked);
	}
}
