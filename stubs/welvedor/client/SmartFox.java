// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): the client.
// It reaches only the in-process server stand-in (welvedor.server.LocalServer), and only when the
// configured host is this machine; any other host fails to connect without touching the network.
// Events are dispatched in order on the client's own thread, like a socket client's.
package welvedor.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import welvedor.client.core.BaseEvent;
import welvedor.client.core.IEventListener;
import welvedor.client.entities.Buddy;
import welvedor.client.entities.Room;
import welvedor.client.entities.SFSRoom;
import welvedor.client.entities.User;
import welvedor.client.entities.Variable;
import welvedor.client.entities.invitation.Invitation;
import welvedor.client.exceptions.SFSValidationException;
import welvedor.client.requests.IRequest;
import welvedor.client.util.ConfigData;
import welvedor.server.Account;
import welvedor.server.LocalServer;
import welvedor.server.ServerRoom;
import welvedor.server.ServerUser;
import welvedor.server.Session;

public class SmartFox implements ISmartFox, Session.Client {
	private final Map<String, List<IEventListener>> listeners = new HashMap<String, List<IEventListener>>();
	private final Map<ServerUser, User> users = new HashMap<ServerUser, User>();
	private final Map<ServerRoom, SFSRoom> rooms = new HashMap<ServerRoom, SFSRoom>();
	private volatile Session session;
	private ScheduledExecutorService worker;
	private ScheduledFuture<?> lagMonitor;
	private boolean debug;

	public void addEventListener(String type, IEventListener listener) {
		synchronized (listeners) {
			List<IEventListener> list = listeners.get(type);
			if (list == null)
				listeners.put(type, list = new CopyOnWriteArrayList<IEventListener>());
			list.add(listener);
		}
	}

	public void removeAllEventListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	private synchronized ScheduledExecutorService worker() {
		if (worker == null)
			worker = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "SmartFox events");
				t.setDaemon(true);
				return t;
			});
		return worker;
	}

	public void connect(ConfigData config) {
		if (session == null && LocalServer.isThisMachine(config.getHost()))
			session = LocalServer.get().connect(this, config.getZone());
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("success", session != null);
		if (session == null)
			args.put("errorMessage", "Cannot reach " + config.getHost() + ":" + config.getPort());
		post(new BaseEvent("connection", args));
	}

	public boolean isConnected() {
		return session != null;
	}

	public void disconnect() {
		Session s = session;
		if (s != null) {
			LocalServer.get().disconnect(s);
			dropped("manual");
		}
	}

	/** A dropped socket: the client reconnects to the same session, which takes a moment. */
	public void killConnection() {
		if (session == null)
			return;
		post(new BaseEvent("connectionRetry", new HashMap<String, Object>()));
		// Resume always follows after a fixed 200 ms and keeps the session, while a real
		// reconnection can time out and end in connectionLost instead.
		worker().schedule(() -> post(new BaseEvent("connectionResume", new HashMap<String, Object>())), 200, TimeUnit.MILLISECONDS);
	}

	public void initCrypto() {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("success", session != null);
		// No key exchange or encryption takes place, and success only reflects whether a session
		// exists.
		post(new BaseEvent("cryptoInit", args));
	}

	public void enableLagMonitor(boolean enabled) {
		enableLagMonitor(enabled, 4);
	}

	public synchronized void enableLagMonitor(boolean enabled, int intervalSeconds) {
		if (lagMonitor != null)
			lagMonitor.cancel(false);
		lagMonitor = null;
		if (enabled && session != null)
			lagMonitor = worker().scheduleAtFixedRate(() -> {
				Map<String, Object> args = new HashMap<String, Object>();
				// The reported lag is always 0, since nothing crosses a network to be timed.
				args.put("lagValue", 0);
				if (session != null)
					dispatch(new BaseEvent("pingPong", args));
			}, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
	}

	public void send(IRequest request) {
		Session s = session;
		if (s == null) {
			if (debug)
				System.out.println("SmartFox: not connected, request dropped");
			return;
		}
		try {
			request.validate(this);
			request.execute(this);
			LocalServer.get().handle(s, request.getId(), request.getMessage().getContent());
		} catch (SFSValidationException e) {
			System.out.println("SmartFox: invalid request: " + e.getMessage());
		} catch (Exception e) {
			System.out.println("SmartFox: request failed: " + e);
		}
	}

	public ServerUser me() {
		Session s = session;
		return s != null ? s.user : null;
	}

	public User getMySelf() {
		ServerUser me = me();
		return me != null ? userView(me) : null;
	}

	public User userView(ServerUser user) {
		synchronized (users) {
			User view = users.get(user);
			if (view == null)
				users.put(user, view = new User(this, user));
			return view;
		}
	}

	public SFSRoom roomView(ServerRoom room) {
		synchronized (rooms) {
			SFSRoom view = rooms.get(room);
			if (view == null)
				rooms.put(room, view = new SFSRoom(this, room));
			return view;
		}
	}

	/** Rooms this client knows: those of the subscribed groups and the joined ones. */
	private List<Room> knownRooms() {
		List<Room> list = new ArrayList<Room>();
		Session s = session;
		if (s == null)
			return list;
		for (ServerRoom room : LocalServer.get().roomList())
			if (s.groups.contains(room.groupId) || (s.user != null && room.users.contains(s.user)))
				list.add(roomView(room));
		return list;
	}

	public List<Room> getJoinedRooms() {
		List<Room> list = new ArrayList<Room>();
		for (Room room : knownRooms())
			if (room.isJoined())
				list.add(room);
		return list;
	}

	public Room getRoomById(int id) {
		for (Room room : knownRooms())
			if (room.getId() == id)
				return room;
		return null;
	}

	public Room getRoomByName(String name) {
		for (Room room : knownRooms())
			if (room.getName().equals(name))
				return room;
		return null;
	}

	public List<Room> getRoomListFromGroup(String groupId) {
		List<Room> list = new ArrayList<Room>();
		for (Room room : knownRooms())
			if (room.getGroupId().equals(groupId))
				list.add(room);
		return list;
	}

	public RoomManager getRoomManager() {
		return new RoomManager();
	}

	public UserManager getUserManager() {
		return new UserManager();
	}

	public BuddyManager getBuddyManager() {
		return new BuddyManager();
	}

	public class RoomManager {
		public List<String> getRoomGroups() {
			Session s = session;
			return s != null ? new ArrayList<String>(s.groups) : new ArrayList<String>();
		}

		public boolean containsRoomInGroup(String roomName, String groupId) {
			for (Room room : getRoomListFromGroup(groupId))
				if (room.getName().equals(roomName))
					return true;
			return false;
		}
	}

	public class UserManager {
		/** Users this client knows: those in its joined rooms. */
		public User getUserByName(String name) {
			for (Room room : getJoinedRooms()) {
				User user = room.getUserByName(name);
				if (user != null)
					return user;
			}
			ServerUser me = me();
			return me != null && me.name.equals(name) ? userView(me) : null;
		}
	}

	public class BuddyManager {
		private Account mine() {
			ServerUser me = me();
			return me != null ? me.account : null;
		}

		public boolean isInited() {
			return mine() != null;
		}

		public List<Buddy> getBuddyList() {
			List<Buddy> list = new ArrayList<Buddy>();
			Account mine = mine();
			if (mine != null)
				for (Integer id : new ArrayList<Integer>(mine.buddies.keySet())) {
					Account account = LocalServer.get().account(id);
					if (account != null)
						list.add(new Buddy(mine, account));
				}
			return list;
		}

		public Buddy getBuddyByName(String name) {
			for (Buddy buddy : getBuddyList())
				if (buddy.getName().equals(name))
					return buddy;
			return null;
		}

		public Variable getMyVariable(String name) {
			Account mine = mine();
			Object value = mine != null ? mine.buddyVariable(name) : null;
			return value != null ? new Variable(name, value) : null;
		}
	}

	// ---- called by the server stand-in ----

	/** An event for this client; server objects among the arguments become this client's views. */
	public void deliver(String type, Map<String, Object> args) {
		Map<String, Object> converted = new HashMap<String, Object>();
		for (Map.Entry<String, Object> e : args.entrySet())
			converted.put(e.getKey(), convert(e.getValue()));
		post(new BaseEvent(type, converted));
	}

	private Object convert(Object value) {
		if (value instanceof ServerUser)
			return userView((ServerUser) value);
		if (value instanceof ServerRoom)
			return roomView((ServerRoom) value);
		if (value instanceof Account) {
			ServerUser me = me();
			return me != null && me.account != null ? new Buddy(me.account, (Account) value) : null;
		}
		if (value instanceof Session.InvitationData) {
			Session.InvitationData data = (Session.InvitationData) value;
			return new Invitation(data.id, userView(data.inviter), data.params);
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (List<?>) value)
				list.add(convert(o));
			return list;
		}
		return value;
	}

	/** The server closed this connection (kick, ban, idle, or the client's own disconnect). */
	public void dropped(String reason) {
		if (session == null)
			return;
		session = null;
		enableLagMonitor(false);
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("reason", reason);
		post(new BaseEvent("connectionLost", args));
		worker().execute(this::stopWorker);
	}

	private synchronized void stopWorker() {
		if (session == null && worker != null) {
			worker.shutdown();
			worker = null;
		}
	}

	private void post(final BaseEvent event) {
		if (debug)
			System.out.println("SmartFox event " + event);
		worker().execute(() -> dispatch(event));
	}

	private void dispatch(BaseEvent event) {
		List<IEventListener> list;
		synchronized (listeners) {
			list = listeners.get(event.getType());
		}
		if (list == null)
			return;
		for (IEventListener listener : list) {
			try {
				listener.dispatch(event);
			} catch (Exception e) {
				System.out.println("SmartFox: listener failed on " + event.getType() + ": " + e);
			}
		}
	}
}
