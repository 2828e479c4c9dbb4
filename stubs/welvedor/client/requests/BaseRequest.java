// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): base of every
// request: a type id and the object (sfso) that execute fills with the request's values. The ids
// are this stand-in's own; the server stand-in reads the same keys the requests write.
package welvedor.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import welvedor.client.ISmartFox;
import welvedor.client.exceptions.SFSValidationException;

public abstract class BaseRequest implements IRequest {
	public static final int LOGIN = 1, LOGOUT = 2, LEAVE_ROOM = 3, PUBLIC_MESSAGE = 4, PRIVATE_MESSAGE = 5,
			ADMIN_MESSAGE = 6, KICK_USER = 7, SUBSCRIBE_GROUP = 8, UNSUBSCRIBE_GROUP = 9, CREATE_ROOM = 10,
			ADD_BUDDY = 11, REMOVE_BUDDY = 12, BLOCK_BUDDY = 13, INVITATION_REPLY = 14, EXTENSION = 15;

	protected ISFSObject sfso = new SFSObject();
	private final int id;

	public BaseRequest(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void validate(ISmartFox sfs) throws SFSValidationException {
	}

	public void execute(ISmartFox sfs) throws SFSException {
	}

	public Message getMessage() {
		return new Message(id, sfso);
	}

	/** What is sent: the request id and its content. */
	public static class Message {
		private final int id;
		private final ISFSObject content;

		Message(int id, ISFSObject content) {
			this.id = id;
			this.content = content;
		}

		public int getId() {
			return id;
		}

		public ISFSObject getContent() {
			return content;
		}
	}
}
