// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): leaves a joined room.
package welvedor.client.requests;

import welvedor.client.ISmartFox;
import welvedor.client.entities.Room;

public class LeaveRoomRequest extends BaseRequest {
	private final Room room;

	public LeaveRoomRequest(Room room) {
		super(LEAVE_ROOM);
		this.room = room;
	}

	@Override
	public void execute(ISmartFox sfs) {
		sfso.putInt("r", room != null ? room.getId() : -1);
	}
}
