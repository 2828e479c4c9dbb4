package welvedor.client.requests.cluster;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.ArrayList;
import java.util.List;

import welvedor.client.ISmartFox;
import welvedor.client.entities.Buddy;
import welvedor.client.entities.User;
import welvedor.client.entities.match.MatchExpression;
import welvedor.client.exceptions.SFSValidationException;
import welvedor.client.requests.BaseRequest;
import welvedor.client.requests.CreateRoomRequest;
import welvedor.client.requests.RoomSettings;
import welvedor.client.requests.mmo.MMORoomSettings;

/**
 * All three inputs are optional: with no settings the request only searches and joins, and with no
 * match expression or groups those keys are simply not sent.
 */
public class ClusterJoinOrCreateRequest extends BaseRequest
{
	public static final String KEY_MATCH_EXPRESSION = "me";
	public static final String KEY_GROUP_LIST = "gl";
	public static final String KEY_ROOM_SETTINGS = "rs";
	public static final String KEY_IS_PUBLIC = "gip";
	public static final String KEY_MIN_PLAYERS = "gmp";
	public static final String KEY_INVITED_PLAYERS = "ginp";
    public static final String KEY_INVITATION_EXPIRY = "gie";
    public static final String KEY_NOTIFY_GAME_STARTED = "gns";
    public static final String KEY_INVITATION_PARAMS = "ip";
	
	private MatchExpression matchExpression;
	private List<String> groupNames;
	private RoomSettings settings;
	private CreateRoomRequest createRoomRequest;
	
	/**
	 * Creates a request instance.
	 * 
	 * @param matchExpression the MatchExpression used to select a list of Rooms to look up
	 * @param groupNames the groups of Rooms that the extension needs to look up
	 * @param settings a RoomSettings instance to create the Room with, in case it's not found
	 */
	public ClusterJoinOrCreateRequest(MatchExpression matchExpression, List<String> groupNames, RoomSettings settings)
	{
		super(500);
		
		this.matchExpression = matchExpression;
		this.groupNames = groupNames;
		this.settings = settings;

		// The inner CreateRoomRequest exists only when settings are given; execute and validate
		// guard every use with the same null check.
		if (settings != null)
			createRoomRequest = new CreateRoomRequest(settings, false, null);
	}
	 
	/**
	 * Creates a request instance.
	 * 
	 * @param matchExpression the MatchExpression used to select a list of Rooms to look up
	 * @param groupNames the groups of Rooms that the extension needs to look up
	 */
	public ClusterJoinOrCreateRequest(MatchExpression matchExpression, List<String> groupNames)
	{
		this(matchExpression, groupNames, null);
	}
	
	/**
	 * Creates a request instance.
	 * 
	 * @param matchExpression the MatchExpression used to select a list of Rooms to look up
	 */
	public ClusterJoinOrCreateRequest(MatchExpression matchExpression)
	{
		this(matchExpression, null, null);
	}
	
	/**
	 * Creates a request instance.
	 * 
	 * @param settings a RoomSettings instance to create the Room with, in case it's not found
	 */
	public ClusterJoinOrCreateRequest(RoomSettings settings)
	{
		this(null, null, settings);
	}
	
	/**
	 * @exclude 
	 */
	private void validateClusterRoom(ClusterRoomSettings settings, List<String> errors)
	{
		// Checks only the cluster-specific fields; the general room fields are checked by the
		// inner CreateRoomRequest.
		if (settings.getMinPlayersToStartGame() > settings.getMaxUsers())
		{
			errors.add("minPlayersToStartGame cannot be greater than maxUsers");
		}

		// The accepted expiry range is 5 to 300 seconds, which also keeps the short cast in
		// execute lossless.
		if (settings.getInvitationExpiryTime() < 5 || settings.getInvitationExpiryTime() > 300)
		{
			errors.add("Expiry time value is out of range (5-300)");
		}
		
		if (settings.getInvitedPlayers() != null &&
				settings.getInvitedPlayers().size() > ClusterInviteUsersRequest.MAX_INVITATIONS_FROM_CLIENT_SIDE)
		{
			errors.add("Cannot invite more than " + ClusterInviteUsersRequest.MAX_INVITATIONS_FROM_CLIENT_SIDE + " players from client side");
		}	
	}
	
	@Override
	public void execute(ISmartFox sfs) throws SFSException
	{
		if (matchExpression != null)
			sfso.putSFSArray(KEY_MATCH_EXPRESSION, matchExpression.toSFSArray());
		
		// An empty group list is left out instead of being sent as an empty array, so it is
		// treated the same as null.
		if (groupNames != null && !groupNames.isEmpty())
			sfso.putUtfStringArray(KEY_GROUP_LIST, groupNames);
			
		if (this.settings != null)
		{
			createRoomRequest.execute(sfs);
			ISFSObject fullSettingsSFSObject = createRoomRequest.getMessage().getContent();
			
			// MMORoomSettings get no extra keys; only ClusterRoomSettings add the game fields to
			// the nested settings object.
			if (this.settings instanceof ClusterRoomSettings)
			{
				ClusterRoomSettings crs = (ClusterRoomSettings)this.settings;

				fullSettingsSFSObject.putBool(KEY_IS_PUBLIC, crs.isPublic());
				fullSettingsSFSObject.putShort(KEY_MIN_PLAYERS, (short)crs.getMinPlayersToStartGame());
				
				fullSettingsSFSObject.putShort(KEY_INVITATION_EXPIRY, (short)crs.getInvitationExpiryTime());
				fullSettingsSFSObject.putBool(KEY_NOTIFY_GAME_STARTED, crs.getNotifyGameStarted());
				
				List<?> invitedPlayers = crs.getInvitedPlayers();
				if(invitedPlayers != null)
				{
					List<Integer> ids = new ArrayList<Integer>(invitedPlayers.size());
					// Entries that are neither User nor Buddy are skipped without error, and the
					// current user is not filtered out here, unlike ClusterInviteUsersRequest.
					for(Object entry : invitedPlayers)
					{
						if(entry instanceof User)
						{
							ids.add(Integer.valueOf(((User)entry).getId()));
						}
						else if(entry instanceof Buddy)
						{
							ids.add(Integer.valueOf(((Buddy)entry).getId()));
						}
					}
					fullSettingsSFSObject.putIntArray(KEY_INVITED_PLAYERS, ids);
				}
			
				if (crs.getInvitationParams() != null)
			       fullSettingsSFSObject.putSFSObject(KEY_INVITATION_PARAMS, crs.getInvitationParams());
			}
			
			// The cluster fields are written into the serialized settings object before it is
			// nested, so they travel inside KEY_ROOM_SETTINGS.
			sfso.putSFSObject(KEY_ROOM_SETTINGS, fullSettingsSFSObject);
		}
	}
	
	@Override
	public void validate(ISmartFox sfs) throws SFSValidationException
	{
		List<String> errors = new ArrayList<String>();
		
		if(this.settings != null)
		{
			boolean isClusterSettings = this.settings instanceof ClusterRoomSettings;
			boolean isMMOSettings = this.settings instanceof MMORoomSettings;
			
			// Only the cluster and MMO settings types are accepted; for any other type the inner
			// request is not validated, since the type error already rejects the request.
			if(!isClusterSettings && !isMMOSettings)
			{
				errors.add("Unsupported RoomSetting type: " + this.settings.getClass().getName() +
						   ". Accepted types are: ClusterRoomSettings and MMORoomSettings");
			}
			else
			{
				// Validate the internal CreateRoomRequest object
				try
				{
					createRoomRequest.validate(sfs);
				}
				catch (SFSValidationException ve)
				{
					errors.addAll(ve.getErrors());
				}
				
				// Validate setting's properties only for cluster requests
				if(isClusterSettings)
				{
					validateClusterRoom((ClusterRoomSettings)this.settings, errors);
				}
			}
		}
		
		// Stop here and throw an exception
		if (!errors.isEmpty())
			throw new SFSValidationException("ClusterJoinOrCreateRequest request error", errors);	
	}
}
