package welvedor.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.ArrayList;
import java.util.List;

import welvedor.client.ISmartFox;
import welvedor.client.entities.Room;
import welvedor.client.entities.match.MatchExpression;
import welvedor.client.exceptions.SFSValidationException;

/**
 * Sends the match expression, group list and full room settings together so the server can join a
 * matching Room or create one from the settings when none matches.
 */
public class QuickJoinOrCreateRoomRequest extends BaseRequest
{
	/** @exclude */
	public static final String KEY_MATCH_EXPRESSION = "me";
	/** @exclude */
	public static final String KEY_GROUP_LIST = "gl";
	/** @exclude */
	public static final String KEY_ROOM_SETTINGS = "rs";
	/** @exclude */
	public static final String KEY_ROOM_TO_LEAVE = "tl";
	
	private final MatchExpression exp;
	private final List<String> groupList;
	private final RoomSettings settings;
	private final Room roomToLeave;
	private final CreateRoomRequest createRoomRequest;
	
	/**
	 * Creates a QuickJoinOrCreateRoomRequest request instance.
	 * 
	 * <p>Builds an internal CreateRoomRequest from the given settings.
	 * 
	 * @param exp The exp used by the SmartFoxServer engine to select a group of Rooms to look up.
	 * @param groupList The groups of Rooms where the extension should look for the new Room.
	 * @param roomSettings The RoomSettings instance to create the Room with, in case it's 
	 * not found.
	 */
	public QuickJoinOrCreateRoomRequest(MatchExpression exp, List<String> groupList, RoomSettings roomSettings)
	{
		this(exp, groupList, roomSettings, null);
	}
	
	/**
	 * Creates a QuickJoinOrCreateRoom request instance.
	 * 
	 * <p>Like {@linkplain QuickJoinOrCreateRoomRequest#QuickJoinOrCreateRoomRequest(MatchExpression, List, RoomSettings) QuickJoinOrCreateRoomRequest}
	 * but also allows the caller to specify a Room to leave.</p>
	 * 
	 * @param exp The exp used by the SmartFoxServer engine to select a group of Rooms to look up.
	 * @param groupList The groups of Rooms where the extension should look for the new Room.
	 * @param roomSettings The RoomSettings instance to create the Room with, in case it's 
	 * not found.
	 * @param roomToLeave the Room to leave.
	 */
	public QuickJoinOrCreateRoomRequest(MatchExpression exp, List<String> groupList, RoomSettings roomSettings, Room roomToLeave)
	{
		super(31);

		this.exp = exp;
		this.groupList = groupList;
		this.settings = roomSettings;
		this.roomToLeave = roomToLeave;
		
		// The inner CreateRoomRequest is built up front so that validate and execute can reuse it;
		// with null settings it is still created here, and its own validation reports the problem.
		createRoomRequest = new CreateRoomRequest(settings, false, null);
	}
	
	@Override
	public void execute(ISmartFox sfs) throws SFSException
	{
		// The inner request is executed only to serialize the settings; its message content is
		// then nested under KEY_ROOM_SETTINGS instead of being sent on its own.
		createRoomRequest.execute(sfs);
		ISFSObject fullSettingsSFSObject = createRoomRequest.getMessage().getContent();
		
		// Assumes validate has run: with a null exp or groupList these calls fail here rather than
		// giving a validation error.
		sfso.putSFSArray(KEY_MATCH_EXPRESSION, exp.toSFSArray());
		sfso.putUtfStringArray(KEY_GROUP_LIST, groupList);
		sfso.putSFSObject(KEY_ROOM_SETTINGS, fullSettingsSFSObject);
		
		// The room-to-leave id is sent only when a Room was given; the three-argument constructor
		// passes null, so that key is left out.
		if (roomToLeave != null)
			sfso.putInt(KEY_ROOM_TO_LEAVE, roomToLeave.getId());
	}

	@Override
	public void validate(ISmartFox sfs) throws SFSValidationException
	{
		List<String> errors = new ArrayList<String>();
		
		if (exp == null)
			errors.add("Missing MatchExpression parameter");
		
		if (groupList == null)
			errors.add("List of groups to search is null");
		
		else if (groupList.isEmpty())
			errors.add("Empty list of groups to search");
		
		if (settings == null)
			errors.add("No Room settings provided");

		// Validate the internal CreateRoomRequest object
		try
		{
			// Errors from the inner request are merged into this request's list, so the caller
			// gets every problem in one exception instead of stopping at the first.
			createRoomRequest.validate(sfs);
		}
		catch (SFSValidationException ve)
		{
			errors.addAll(ve.getErrors());
		}

		// Stop here and throw an exception
		if (!errors.isEmpty())
			throw new SFSValidationException("QuickJoinOrCreateRoom request error", errors);	
	}
}
