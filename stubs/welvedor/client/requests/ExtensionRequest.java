// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): a command for the
// zone's (or a room's) server extension, with its parameters.
package welvedor.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import welvedor.client.ISmartFox;
import welvedor.client.entities.Room;

public class ExtensionRequest extends BaseRequest {
	private final String cmd;
	private final ISFSObject params;
	private final Room room;

	public ExtensionRequest(String cmd, ISFSObject params) {
		this(cmd, params, null);
	}

	public ExtensionRequest(String cmd, ISFSObject params, Room room) {
		super(EXTENSION);
		this.cmd = cmd;
		this.params = params;
		this.room = room;
	}

	@Override
	public void execute(ISmartFox sfs) {
		sfso.putUtfString("c", cmd);
		sfso.putInt("r", room != null ? room.getId() : -1);
		if (params != null)
			sfso.putSFSObject("p", params);
	}
}
