package welvedor.client.requests.cluster;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.ArrayList;
import java.util.List;

import welvedor.client.ISmartFox;
import welvedor.client.entities.Buddy;
import welvedor.client.entities.User;
import welvedor.client.exceptions.SFSValidationException;
import welvedor.client.requests.BaseRequest;

/**
 * Invites users to a Room on another cluster server, identified by the server id and room id in
 * the ClusterTarget.
 */
public class ClusterInviteUsersRequest extends BaseRequest
{
	/** Specifies the minimum expiry time */
	public static final int MIN_EXPIRY_TIME = 10;
	/** Specifies the maximum expiry time */
	public static final int MAX_EXPIRY_TIME = 300;
	/** Specifies the maximum number of invitations sent from the client side */
	public static final int MAX_INVITATIONS_FROM_CLIENT_SIDE = 8;
	
	/** @exclude */
	public static final String KEY_INVITED_USERS = "iu";
	/** @exclude */
	public static final String KEY_USER = "u";
	/** @exclude */
	public static final String KEY_USER_ID = "ui";
	/** @exclude */
	public static final String KEY_TIME = "t";
	/** @exclude */
	public static final String KEY_PARAMS = "p";
	/** @exclude */
	public static final String KEY_SERVER_ID = "ss";
	/** @exclude */
	public static final String KEY_ROOM_ID = "rr";
	/** @exclude */
	public static final String KEY_INVITATION_ID = "ii";
	/** @exclude */
	public static final String KEY_REPLY_ID = "ri";
	/** @exclude */
	public static final String KEY_INVITEE_ID = "ee";
	
	private List<Object> invitedUsers;
	private int secondsForAnswer;
	private ISFSObject params;
	private ClusterTarget target;
	
	/**
	 * <p>Sends invitations to a user or a list of users to join a given cluster room.
	 * 
	 * <p>The <code>invitedUsers</code> argument can contain instances of the User and
	 * Buddy classes; other entries and the current user are skipped.
	 * 
	 * @param target the server id and room id of the cluster room to invite users to
	 * @param invitedUsers a list containing the users to be invited
	 * @param secondsForAnswer the time in seconds to wait for the reply
	 * @param parameters user-defined parameters that will be sent along with the invitation
	 */
	public ClusterInviteUsersRequest(ClusterTarget target, List<Object> invitedUsers, int secondsForAnswer, ISFSObject parameters)
	{
		super(502);
				
		this.invitedUsers = invitedUsers;
		this.secondsForAnswer = secondsForAnswer;
		this.params = parameters;
		this.target = target;
	}

	@Override
	public void execute(ISmartFox sfs)
	{
		List<Integer> ids = new ArrayList<Integer>();
		// Entries that are neither User nor Buddy are dropped without error, so the id list can
		// end up shorter than invitedUsers, or even empty.
		for(Object entry : invitedUsers)
		{
			int id;
			if (entry instanceof User == false && entry instanceof Buddy == false)
			{
				continue;
			}
			else
			{
				id = (entry instanceof User) ? ((User)entry).getId() : ((Buddy)entry).getId();
				
				// It's a self-invitation; do not invite self, too 
				if(id == sfs.getMySelf().getId())
					continue;
				
				ids.add(id);
			}
		}
		
		sfso.putUtfString(KEY_SERVER_ID, this.target.getServerId());
		sfso.putInt(KEY_ROOM_ID, this.target.getRoomId());
		sfso.putIntArray(KEY_INVITED_USERS, ids);
		// The cast to short is lossless only within the range checked in validate (10 to 300); an
		// unvalidated larger value would wrap.
		sfso.putShort(KEY_TIME, (short)this.secondsForAnswer);
		if (this.params != null)
		{
			sfso.putSFSObject(KEY_PARAMS, this.params);
		}
	}

	@Override
	public void validate(ISmartFox sfs) throws SFSValidationException
	{
		List<String> errors = new ArrayList<String>();
		
		if (this.invitedUsers == null || this.invitedUsers.isEmpty())
		{
			errors.add("No invitation(s) to send");
		}
		
		// The limit of 8 is checked against the raw list size, before non-user entries and self
		// are removed in execute.
		if (this.invitedUsers != null && this.invitedUsers.size() > MAX_INVITATIONS_FROM_CLIENT_SIDE)
		{
			errors.add("Too many invitations. Max allowed from client side is: "
					+ MAX_INVITATIONS_FROM_CLIENT_SIDE);
		}
		
		if (this.secondsForAnswer < MIN_EXPIRY_TIME
				|| this.secondsForAnswer > MAX_EXPIRY_TIME)
		{
			errors.add("SecondsForAnswer value is out of range (" + MIN_EXPIRY_TIME + "-" + MAX_EXPIRY_TIME + ")");
		}
		
		if (this.target == null)
		{
			errors.add("Missing Cluster Target (server id and room id)");
		}
		
		if (!errors.isEmpty())
		{
			throw new SFSValidationException("ClusterInvitation request error", errors);
		}
	}

}
