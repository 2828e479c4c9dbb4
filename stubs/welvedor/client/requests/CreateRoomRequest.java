// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): creates a room from
// its settings, optionally joining it and leaving another room.
package welvedor.client.requests;

import java.util.ArrayList;
import java.util.List;

import welvedor.client.ISmartFox;
import welvedor.client.entities.Room;
import welvedor.client.exceptions.SFSValidationException;

public class CreateRoomRequest extends BaseRequest {
	private final RoomSettings settings;
	private final boolean autoJoin;
	private final Room roomToLeave;

	public CreateRoomRequest(RoomSettings settings, boolean autoJoin, Room roomToLeave) {
		super(CREATE_ROOM);
		this.settings = settings;
		this.autoJoin = autoJoin;
		this.roomToLeave = roomToLeave;
	}

	@Override
	public void validate(ISmartFox sfs) throws SFSValidationException {
		List<String> errors = new ArrayList<String>();
		if (settings == null)
			errors.add("RoomSettings is null");
		else {
			if (settings.getName() == null || settings.getName().length() == 0)
				errors.add("Missing room name");
			if (settings.getMaxUsers() <= 0)
				errors.add("maxUsers must be greater than 0");
		}
		if (!errors.isEmpty())
			throw new SFSValidationException("CreateRoom request error", errors);
	}

	@Override
	public void execute(ISmartFox sfs) {
		sfso.putUtfString("n", settings.getName());
		sfso.putUtfString("g", settings.getGroupId());
		sfso.putUtfString("p", settings.getPassword());
		sfso.putInt("m", settings.getMaxUsers());
		sfso.putInt("s", settings.getMaxSpectators());
		sfso.putBool("G", settings.isGame());
		sfso.putBool("j", autoJoin);
		if (roomToLeave != null)
			sfso.putInt("l", roomToLeave.getId());
	}
}
