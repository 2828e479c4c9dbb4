// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): a chat message to
// everybody in a room.
package welvedor.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import welvedor.client.ISmartFox;
import welvedor.client.entities.Room;
import welvedor.client.exceptions.SFSValidationException;

import java.util.ArrayList;
import java.util.List;

public class PublicMessageRequest extends BaseRequest {
	private final String message;
	private final ISFSObject params;
	private final Room room;

	public PublicMessageRequest(String message, ISFSObject params, Room room) {
		super(PUBLIC_MESSAGE);
		this.message = message;
		this.params = params;
		this.room = room;
	}

	@Override
	public void validate(ISmartFox sfs) throws SFSValidationException {
		List<String> errors = new ArrayList<String>();
		if (message == null || message.length() == 0)
			errors.add("Public message is empty");
		if (room == null)
			errors.add("No room given");
		if (!errors.isEmpty())
			throw new SFSValidationException("PublicMessage request error", errors);
	}

	@Override
	public void execute(ISmartFox sfs) {
		sfso.putUtfString("m", message);
		sfso.putInt("r", room.getId());
		if (params != null)
			sfso.putSFSObject("p", params);
	}
}
