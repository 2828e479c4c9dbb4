/*
 * Drives the online lobby: it wraps a SmartFox client, connects and logs in, and turns each server
 * event into screen actions on the MainActivity. A session starts in initConnection and
 * connectToServer. The "connection" event leads to onConnected, then optional crypto setup, then
 * either a login or a guest login. onLogin uses the guest session to replay the request recorded
 * in pendingAction: login, registration, password recovery or account deletion. dispatch routes
 * each event type and each extension command to a handler, and outgoing requests are SFSObjects
 * with single-letter keys. Room, chat, seat and leaderboard state lives in fields that the
 * handlers share. Chat and game requests made while the round forbids interaction wait in
 * queuedRequests until flushQueuedRequests runs, and step must be called regularly to enforce the
 * ping and connect timeouts.
 */
package app.game2;

import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.util.Hex;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.DeviceChecker;
import com.cyvanor.soldanor.utils.SettingsUtils;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.soldanor.GameConstants;
import app.soldanor.GameSettingsStore;
import app.soldanor.SoldanorRound;
import app.soldanor.Rules;

import app.game.MainMenu;
import app.game.Screen;

import app.lobby.AvatarInfoScreen;
import app.lobby.ChatFragment;
import app.lobby.RatedLobbyFragment;
import app.lobby.RoomFragment;

import y1.AuthClient;
import y1.AuthRequestBuilder;
import y1.AuthToken;

import welvedor.client.SmartFox;
import welvedor.client.core.BaseEvent;
import welvedor.client.core.IEventListener;
import welvedor.client.entities.Buddy;
import welvedor.client.entities.Room;
import welvedor.client.entities.SFSRoom;
import welvedor.client.entities.User;
import welvedor.client.entities.invitation.Invitation;
import welvedor.client.requests.AdminMessageRequest;
import welvedor.client.requests.BaseRequest;
import welvedor.client.requests.ExtensionRequest;
import welvedor.client.requests.IRequest;
import welvedor.client.requests.KickUserRequest;
import welvedor.client.requests.LeaveRoomRequest;
import welvedor.client.requests.LoginRequest;
import welvedor.client.requests.LogoutRequest;
import welvedor.client.requests.MessageRecipientMode;
import welvedor.client.requests.PrivateMessageRequest;
import welvedor.client.requests.PublicMessageRequest;
import welvedor.client.requests.SubscribeRoomGroupRequest;
import welvedor.client.requests.UnsubscribeRoomGroupRequest;
import welvedor.client.requests.buddylist.AddBuddyRequest;
import welvedor.client.requests.buddylist.BlockBuddyRequest;
import welvedor.client.requests.buddylist.RemoveBuddyRequest;
import welvedor.client.requests.game.InvitationReplyRequest;
import welvedor.client.util.ConfigData;
import welvedor.client.util.PasswordUtil;
import welvedor.client.util.SFSErrorCodes;

/**
 * Listens to SmartFox events through dispatch and to the AuthClient token task: onSuccess forwards
 * the token to the server, and onFailure shows the check dialog.
 */
public class LobbyClient implements IEventListener, OnFailureListener, OnSuccessListener {
	// game server address, a setting: runs and tests point it at this machine (-Dsoldanor.server.host=127.0.0.1)
	public static String serverHost = System.getProperty("soldanor.server.host", "lobby.server.example");
	/**
	 * A value of 0 means no override, and connectToServer then picks 9933 or 9930 according to
	 * useSecurePort.
	 */
	public static int serverPort = Integer.getInteger("soldanor.server.port", 0);
	MainActivity activity;
	public UserCardBinder userCardBinder;
	public UserCache playerRegistry;
	public AchievementTracker achievementTracker;
	public CredentialManager credentialStore;
	/**
	 * Rebuilt by buildDeviceId before each login and each registration request.
	 */
	private String deviceInfo;
	public boolean providerInstalled = false;
	/**
	 * Sent with sendPendingToken right after a non-guest login, then cleared.
	 */
	public byte[] pendingToken;
	private int pendingAction;	// 1: login, 2: register, 3: password reset, 4: account deletion, 5: logged out
	public boolean autoLogin = true;
	/**
	 * Hash of the requested new password; it becomes pendingLogin.origin only when
	 * onPasswordChanged receives a reply without an error code.
	 */
	private String pendingPasswordHash;
	/**
	 * useSecurePort is persisted by saveState and loadState; searchPending blocks overlapping
	 * leaderboard requests; searchExhausted marks the end of the leaderboard.
	 */
	public boolean voiceEnabled, useSecurePort = true, searchPending, searchExhausted, chatMuted, chatDelayed;
	/**
	 * True when the login data has no "t" key, or after a passed check in onCheckResponse;
	 * checkAndHandleLimit then lets every action through without a check.
	 */
	private boolean lobbyOnly = false;
	/**
	 * connectPending lasts from initConnection until a login or login error, and lets
	 * onConnectionLost fall back to an unencrypted connection; retryAllowed permits one automatic
	 * relogin per connection.
	 */
	public boolean gameStarted, leavingGame, connectPending, retryAllowed, reconnectPending, roomDirty, isHost;
	/**
	 * Set on connect and cleared on loss; step only watches pings while it is true, and
	 * onConnectionResumed runs the full onConnected when it is false.
	 */
	private boolean connectionActive;
	public SmartFox smartFox;
	/**
	 * The credential in use; after login it also carries the account's mute tags, block tags and
	 * the last rated room alias and room count.
	 */
	public SavedCredential pendingLogin;
	public Room currentRoom;
	/**
	 * Both lists are recreated by resetRoomState on every non-chat room join, so they stay null
	 * until the first such join.
	 */
	public ArrayList queuedGameMessages, queuedRequests;
	/**
	 * seatIds holds the player id per seat, with -1 for a cleared seat, and stays null until the
	 * first "o" seat update; observerIds holds the optional "C" values.
	 */
	public int[] seatIds, observerIds;
	/**
	 * Maps a thread id (the other player's id for private chats, or activeChatId for a moderator
	 * search) to its ResultBatch.
	 */
	public HashMap chatThreads;
	/**
	 * Player ids from "G" replies; each is removed when that player enters a rated room, and the
	 * set is cleared on each joinRatedRoom.
	 */
	public SortedSet<Integer> blockedIds;
	/**
	 * Recreated on each non-guest login, so it is null before the first one; a buddy added through
	 * flagBuddy is blocked as soon as its buddyAdd event arrives.
	 */
	SortedSet<Integer> flaggedBuddyIds;
	/**
	 * Invitation waiting for the Friendly_Games subscription; onRoomGroupSubscribed then shows its
	 * room details.
	 */
	private Invitation pendingInvitation;
	/**
	 * inRoomSync marks that this client created, joined or started the game; skipGameMessages lets
	 * the next state message through instead of queuing it; ratedSubscribePending means the
	 * moderator search subscribed to Rated_Games itself and must unsubscribe; joinRequested means
	 * the searched room was joined only for its history and must be left; cryptoEnabled turns
	 * false after a failed check.
	 */
	private boolean inRoomSync, skipGameMessages, ratedSubscribePending, joinRequested, cryptoEnabled = true;
	/**
	 * searchRoomId is the room the moderator search is reading; roomCursor indexes the sorted room
	 * list and starts at -1; tamperReason is the purpose of the running check (0 for none, 1 from
	 * login, 4 from sendNameChange, while 2 and 3 select the chat and avatar texts).
	 */
	private int searchRoomId, roomCursor, tamperReason;
	/**
	 * searchStart is the rank of the first loaded leaderboard entry, or -1 when nothing is loaded;
	 * searchPosition is the "p" value from the server.
	 */
	public int searchPosition, searchStart;
	/**
	 * Rules read from room variable "u" when a game room is joined; its players count sets the
	 * size of seatIds.
	 */
	protected Rules gameSnapshot;
	/**
	 * gameType 2 turns off public chat and voice, and 1 turns off chat outside game rooms.
	 * seatMode 2 drops private messages, and 1 accepts them only from buddies. inviteMode 2
	 * declines every invitation, and 1 accepts only buddies. The two limits are compared with
	 * achievementTracker.bestScore.
	 */
	public int gameType, seatMode, inviteMode, activeChatId = 0, nameChangeLimit = 10, avatarChangeLimit = 50;
	public boolean sslEnabled, isPrivate, allowInvites, observersAllowed, joinPending;
	/**
	 * Refreshed by pings, connects and resumes; step treats 30 seconds without a refresh as a dead
	 * link.
	 */
	public long lastMessageTime;
	/**
	 * Player ids in rank order, starting at rank searchStart; readers and writers synchronize on
	 * the list itself.
	 */
	public final List leaderboardEntries;
	public String savedText;
	/**
	 * Taken from each leaderboard page and sent back with later page requests.
	 */
	private long searchTimestamp;
	/**
	 * Zero when no connect is in progress; step reports a failure once it is more than 60 seconds
	 * old.
	 */
	private long connectStartTime;
	/**
	 * Nickname to apply after a registration; onCheckResponse sends it once the account has played
	 * enough hands.
	 */
	private String pendingName;
	/**
	 * PlayerState per room name, created lazily by getRoomState and cleared on each login.
	 */
	private final HashMap roomStates;

	/**
	 * Builds the helper objects and installs localized texts for SmartFox error codes before
	 * registerEventListeners creates the first SmartFox instance, so smartFox is never null after
	 * construction.
	 */
	public LobbyClient(MainActivity activity) {
		this.activity = activity;
		userCardBinder = new UserCardBinder(activity);
		playerRegistry = new UserCache(activity);
		achievementTracker = new AchievementTracker(activity);
		credentialStore = new CredentialManager(activity);
		SFSErrorCodes.setErrorMessage((short) 2, activity.getString(R.string.Error2));
		SFSErrorCodes.setErrorMessage((short) 3, activity.getString(R.string.Error3));
		// Code 4 shows its second argument unchanged; onLoginError parses that argument as the ban
		// time.
		SFSErrorCodes.setErrorMessage((short) 4, "%2$s");
		SFSErrorCodes.setErrorMessage((short) 9, activity.getString(R.string.Error9));
		SFSErrorCodes.setErrorMessage((short) 12, activity.getString(R.string.Error12));
		SFSErrorCodes.setErrorMessage((short) 15, activity.getString(R.string.Error15));
		SFSErrorCodes.setErrorMessage((short) 17, activity.getString(R.string.Error17));
		SFSErrorCodes.setErrorMessage((short) 20, activity.getString(R.string.Error20));
		SFSErrorCodes.setErrorMessage((short) 21, activity.getString(R.string.Error21));
		SFSErrorCodes.setErrorMessage((short) 22, activity.getString(R.string.Error22));
		SFSErrorCodes.setErrorMessage((short) 37, activity.getString(R.string.Error37));
		SFSErrorCodes.setErrorMessage((short) 38, activity.getString(R.string.Error38));
		SFSErrorCodes.setErrorMessage((short) 40, activity.getString(R.string.Error40));
		registerEventListeners();
		roomStates = new HashMap();
		chatThreads = new HashMap();
		blockedIds = new ConcurrentSkipListSet();
		leaderboardEntries = new ArrayList();
	}

	/**
	 * Works in three stages. If not connected it connects; if connected but not logged in it logs
	 * in as a guest; onLogin then calls this method again with pendingAction 4, and the last
	 * branch sends "D".
	 */
	private void sendDeleteAccount(SavedCredential login) {
		pendingLogin = login;
		pendingAction = 4;
		if (!smartFox.isConnected())
			initConnection();
		else if (smartFox.getMySelf() == null)
			sendAnonymousLogin();
		else {
			SFSObject message = new SFSObject();
			message.putUtfString("e", pendingLogin.accountId);
			// The code is sent only when given; requestAccountDeletion passes the user's code as
			// origin, and an empty string leaves "p" out.
			if (!pendingLogin.origin.isEmpty())
				message.putUtfString("p", pendingLogin.origin);
			smartFox.send(new ExtensionRequest("D", message));
		}
	}

	/**
	 * Follows the same staging as the other account requests, except that a logged-in session is
	 * first logged out. The "logout" event reaches ensureChatThreadsReset, which calls this method
	 * again and now reaches the LoginRequest branch.
	 */
	private void startLogin(SavedCredential login) {
		autoLogin = true;
		activity.showScreen(Screen.CONNECTING);
		pendingLogin = login;
		pendingAction = 1;
		if (!smartFox.isConnected())
			initConnection();
		else if (smartFox.getMySelf() != null)
			smartFox.send(new LogoutRequest());
		else {
			SFSObject message = new SFSObject();
			deviceInfo = buildDeviceId();
			message.putUtfString("d", deviceInfo);
			// "w" is put as an explicit null when the DRM id is unavailable, so the key is always
			// present.
			String drmId = readDrmDeviceId();
			if (drmId != null)
				message.putUtfString("w", drmId);
			else
				message.putNull("w");
			message.putUtfString("c", DeviceChecker.callerChain);
			message.putUtfString("s", GameConstants.storeNames[1]);
			message.putInt("o", Build.VERSION.SDK_INT);
			message.putInt("v", activity.settingsStore.getVersionCode());
			message.putInt("f", 2);
			// The account id is the user name, the stored MD5 hash is the password, and the device
			// data travels as login parameters.
			smartFox.send(new LoginRequest(pendingLogin.accountId, pendingLogin.origin, "Soldanor", message));
		}
	}

	/**
	 * roomDirty is read by onGameMessage to skip the vibration in friendly rooms; currentRoom must
	 * be set when an "s" reply arrives.
	 */
	private void onRoomStateUpdate(SFSObject message) {
		roomDirty = true;
		activity.showScreenWithValue(Screen.ROOM_CHANGES, currentRoom.getId());
	}

	/**
	 * Reason 1 runs silently, while other reasons show CONNECTING. When a check is already running
	 * only the reason is replaced, and the reply handlers act on whatever tamperReason holds when
	 * they finish. With cryptoEnabled false after a failed check, the error is shown at once and
	 * no request is sent.
	 */
	private void handleTamperCheck(int reason, byte[] token) {
		if (tamperReason != 0) {
			if (reason != 1)
				activity.showScreen(Screen.CONNECTING);
			tamperReason = reason;
			return;
		}// a check is already running
		tamperReason = reason;
		if (!cryptoEnabled)
			showTamperError();
		else
			authenticateWithGoogle(token);
	}

	/**
	 * Trusts the bundled CA keystore plus the system CAs. The first merge source is
	 * AndroidCAStore, with the default TrustManager's issuers as a fallback. It returns null on
	 * any exception, and onConnected passes that result straight to setDefaultSSLSocketFactory.
	 */
	private SSLSocketFactory buildSslSocketFactory() {
		try {
			KeyStore trustStore = KeyStore.getInstance("BKS");
			InputStream caStream = activity.getResources().openRawResource(R.raw.karman_ca);
			try {
				trustStore.load(caStream, "111111".toCharArray());
			} finally {
				caStream.close();
			}
			// Add the certificates the system trusts to the bundled CA
			KeyStore androidStore = null;
			try {
				androidStore = KeyStore.getInstance("AndroidCAStore");
			} catch (Throwable ignore) {
			}
			if (androidStore != null) {
				androidStore.load(null, null);
				Enumeration aliases = androidStore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = (String) aliases.nextElement();
					Certificate cert = androidStore.getCertificate(alias);
					try {
						// An alias that is already present keeps the bundled certificate.
						if (!trustStore.containsAlias(alias))
							trustStore.setCertificateEntry(alias, cert);
					} catch (Exception ignore) {
					}
				}
			} else {
				// fall back to the issuers of the default TrustManager
				try {
					TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					defaultTmf.init((KeyStore) null);
					X509Certificate[] defaultCAs = ((X509TrustManager) defaultTmf.getTrustManagers()[0]).getAcceptedIssuers();
					int counter = 0;
					for (X509Certificate defaultCA : defaultCAs)
						trustStore.setCertificateEntry("" + ++counter, defaultCA);
				} catch (Exception ignore) {
				}
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			SSLContext tlsCtx = SSLContext.getInstance("SSL");
			tlsCtx.init(null, tmf.getTrustManagers(), new SecureRandom());
			return tlsCtx.getSocketFactory();
		} catch (Exception e) {
			return null;
		}
	}

	private void onUserCountChange(BaseEvent event) {
		activity.showScreenWithValue(Screen.ROOM_CHANGES, ((Room) (event.getArguments().get("room"))).getId());
	}

	/**
	 * The id has the form serial~BRAND DEVICE ANDROID_ID; a null serial leaves the part before "~"
	 * empty. When DeviceChecker reports an emulator, its value and "|" are put in front, for
	 * example "E|S~B D A".
	 */
	private String buildDeviceId() {
		String serial = Build.SERIAL;
		String id = ((serial == null) ? "" : serial) + "~" + Build.BRAND + " " + Build.DEVICE + " " + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		String emu = DeviceChecker.detectEmulator(activity);
		if (emu != null)
			id = emu + "|" + id;
		return id;
	}

	/**
	 * For other users, moderators get a player refresh. In the current room the user is cached
	 * with flag 8, observers arriving during a game are announced, a player entering a friendly
	 * room before the start triggers a vibration, and in rated rooms the id leaves blockedIds. The
	 * room list refreshes in every case.
	 */
	private void onUserEnterRoom(BaseEvent arg0) {
		User user = (User) (arg0.getArguments().get("user"));
		if (!user.isItMe()) {
			Room room = (Room) (arg0.getArguments().get("room"));
			if (isModerator())
				activity.showScreenWithValue(Screen.PLAYER_CHANGES, getPlayerId(user));
			if (currentRoom != null && currentRoom.equals(room)) {
				playerRegistry.cacheUser(user, 8);
				if (gameStarted && user.isSpectatorInRoom(room)) {
					String message = String.format(activity.getString(R.string.ObserverJoined), getPlayerName(user));
					postChat(room.getName(), getPlayerId(user), 0, message, false);
					activity.navigator.postAction(Screen.SHOW_TOAST, message);
				}
				if (isFriendlyRoom() && !gameStarted && user.isPlayerInRoom(room))
					activity.vibrate();
				if (room.getGroupId().equals("Rated_Games"))
					blockedIds.remove(getPlayerId(user));
			}
		}
		refreshRoomIfCurrent(arg0);
	}

	/**
	 * When this client leaves a room, the room's chat state is dropped and cleanup depends on the
	 * kind of room. When someone else leaves, the departure is announced or the game screen is
	 * marked for redraw.
	 */
	private void onUserExitRoom(BaseEvent arg0) {
		User user = (User) (arg0.getArguments().get("user"));
		Room room = (Room) (arg0.getArguments().get("room"));
		if (user.isItMe()) {
			roomStates.remove(room.getName());
			if (isModerator() && activeChatId != 0) {
				// A moderator search moves on to the next room once the room it joined only for
				// history has been left.
				if (room.getId() == searchRoomId)
					processRatedRoomQueue();// check next room
			} else if (isChatRoom(room))
				playerRegistry.clearFlags(1);
			else {
				// leaving a game from the rated lobby keeps the rated room as the current one
				if (currentRoom != null && currentRoom.equals(room) && room.isGame() && !leavingGame && activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RatedLobbyFragment) {
					// Returns early so the rated room keeps its cached members (flag 8).
					for (Room joinedRoom : smartFox.getJoinedRooms()) {
						if (joinedRoom.getGroupId().equals("Rated_Games")) {
							currentRoom = joinedRoom;
							return;
						}
					}
				}
				// Clears flag 8 only when the room left was the current room, or when there is
				// none.
				if (currentRoom == null || currentRoom.equals(room))
					playerRegistry.clearFlags(8);
			}
		} else {
			if (isModerator())
				activity.showScreenWithValue(Screen.PLAYER_CHANGES, getPlayerId(user));
			if (currentRoom != null && currentRoom.equals(room) && gameStarted) {
				// findSeatIndex returns -1 for unseated users, so only observers are announced,
				// and a seated player's departure just redraws the game screen.
				if (findSeatIndex(getPlayerId(user)) < 0) {
					String message = String.format(activity.getString(R.string.ObserverLeft), getPlayerName(user));
					postSystemMessage(room.getName(), 0, message);
					activity.navigator.postAction(Screen.SHOW_TOAST, message);
				} else if (activity.gameLoop.currentScreen != null)
					activity.gameLoop.currentScreen.dirty = true;
			}
			refreshRoomIfCurrent(arg0);
		}
	}

	/**
	 * Key "a" invalidates another user's cached photo, "n" updates the name, and "r" the rating;
	 * any of the three refreshes the registry entry and the player views.
	 */
	private void onUserVariablesUpdate(BaseEvent arg0) {
		List vars = null;
		if (arg0.getArguments().get("changedVars") instanceof List)
			vars = (List) (arg0.getArguments().get("changedVars"));
		if (vars == null)
			return;
		User user = (User) (arg0.getArguments().get("user"));
		int id = getPlayerId(user);
		if (!user.isItMe() && vars.contains("a"))
			activity.cacheManager.invalidateIfPhoto(getRegistryName(id));
		if (user.isItMe() && vars.contains("n")) {
			// Keeps the saved credential's display name equal to the server's nickname; a null
			// saved name counts as a change.
			if (pendingLogin.name == null || !pendingLogin.name.equals(getRegistryNick(getMyPlayerId()))) {// changed name
				pendingLogin.name = getRegistryNick(getMyPlayerId());
				credentialStore.saveEntry(pendingLogin);
			}
		}
		if (vars.contains("a") || vars.contains("n") || vars.contains("r")) {
			activity.showScreenWithValue(Screen.PLAYER_CHANGES, id);
			playerRegistry.refreshUser(user);
		}
		// An update of "r" alone reports the new rating, for example r=152300, which gives 1523.0
		// and then the int 1523.
		if (user.isItMe() && vars.contains("r") && vars.size() == 1)
			achievementTracker.onScoreAdded((int) getPlayerRating(user));
	}

	/**
	 * Returns the DRM unique device id as lowercase hex, or null when the MediaDrm cannot be
	 * created or queried; the MediaDrm is released in either case.
	 */
	private String readDrmDeviceId() {
		// Widevine device id
		UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
		String id = null;
		MediaDrm drm = null;
		try {
			drm = new MediaDrm(WIDEVINE);
			byte[] raw = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
			id = Hex.bytesToStringLowercase(raw);
		} catch (Exception e) {
		}
		try {
			if (drm != null && Build.VERSION.SDK_INT >= 28)
				drm.release();
			else if (drm != null)
				drm.release();
		} catch (Throwable t) {
		}
		return id;
	}

	/**
	 * Packet keys: "i" is the sender, "d" the audio bytes, and "t" the value for the seat label.
	 * Audio plays only with a positive talk volume and gameType other than 2; otherwise the
	 * sender's seat is labelled "chat_off". Senders this account muted are ignored.
	 */
	private void onChatVoiceMessage(SFSObject message) {
		if (!voiceEnabled)
			return;
		int id = message.getInt("i");
		if (isMuted(id))
			return;
		int index = findSeatIndex(id);
		if (message.containsKey("d") && GameSettingsStore.talkVolume > 0 && gameType != 2)
			activity.soundPlayer.playBytes(index, message.getByteArray("d"));
		else
			activity.gameListener.setPlayerLabel(index, "chat_off", message.getInt("t"));
	}

	/**
	 * Takes one step of the moderator search. It first makes sure Rated_Games is subscribed; the
	 * subscription event returns here through onRoomGroupSubscribed. The rooms are then sorted
	 * with compareRooms, and the cursor advances. For example, with [Chat, a Chats room, one rated
	 * room], cursor values 0 to 2 select rooms and 3 ends the search.
	 */
	private void processRatedRoomQueue() {
		if (!smartFox.getRoomManager().getRoomGroups().contains("Rated_Games")) {
			ratedSubscribePending = true;
			smartFox.send(new SubscribeRoomGroupRequest("Rated_Games"));
		} else {
			List<Room> rooms = smartFox.getRoomListFromGroup("Chats");
			if (!rooms.contains(smartFox.getRoomByName("Chat")))
				rooms.add(smartFox.getRoomByName("Chat"));
			rooms.addAll(smartFox.getRoomListFromGroup("Rated_Games"));
			Collections.sort(rooms, (lhs, rhs) -> compareRooms(lhs, rhs));

			if (++roomCursor >= rooms.size()) {
				// Past the last room, the search thread gets a closing line, activeChatId returns
				// to 0, and a group this search subscribed to itself is unsubscribed.
				ArrayList items = ((ResultBatch) chatThreads.get(activeChatId)).items;
				ServerMessage m = new ServerMessage();
				m.code = 0;
				m.text = "Search complete";
				items.add(m);
				activity.showScreenWithValue(Screen.UPDATE_CHAT, activeChatId);
				activeChatId = 0;
				if (ratedSubscribePending)
					unsubscribeRatedGames();
				return;
			}
			Room room = rooms.get(roomCursor);
			searchRoomId = room.getId();
			// A joined room is asked for history directly; a room that is not joined is joined
			// silently through loadRoomHistory, and joinRequested tells onRoomHistory to leave it
			// afterwards.
			if (room.isJoined()) {
				joinRequested = false;
				requestRoomJoin(room.getName());
			} else {
				joinRequested = true;
				loadRoomHistory(room.getName());
			}
		}
	}

	/**
	 * Buddy names are numeric player ids. A buddy added through flagBuddy is blocked right away
	 * instead of being shown.
	 */
	private void onBuddyAdded(BaseEvent arg0) {
		if (arg0.getArguments().get("buddy") == null)
			return;
		int id = Integer.parseInt((((Buddy) (arg0.getArguments().get("buddy"))).getName()));
		if (flaggedBuddyIds.contains(id))
			smartFox.send(new BlockBuddyRequest("" + id, true));
		else
			activity.showScreenWithValue(Screen.PLAYER_CHANGES, id);
	}

	private void onBuddyChanged(BaseEvent arg0) {
		if (arg0.getArguments().get("buddy") == null)
			return;
		playerRegistry.refreshBuddy((Buddy) (arg0.getArguments().get("buddy")));
		activity.showScreenWithValue(Screen.PLAYER_CHANGES, Integer.parseInt(((Buddy) (arg0.getArguments().get("buddy"))).getName()));
	}

	/**
	 * Handles the reply to "p". On error the stored password for the account is reset to null,
	 * because sendPasswordChange already stored the new one; on success the pending hash becomes
	 * the credential's origin and is saved.
	 */
	private void onPasswordChanged(SFSObject message) {
		if (message.containsKey("c")) {
			showServerError(message);
			credentialStore.setAccount(pendingLogin.accountId, null);
		} else {
			activity.showScreen(Screen.REMOVE_CONNECTING);
			pendingLogin.origin = pendingPasswordHash;
			credentialStore.saveEntry(pendingLogin);
			activity.navigator.postAction(Screen.DIALOG_SHOW_TEXT, activity.getString(R.string.PasswordChanged));
		}
	}

	private void onAvatarResponse(SFSObject message) {
		int id = message.getInt("i");
		activity.cacheManager.invalidatePhoto(id);
	}

	/**
	 * The negative code maps to a tip index as -code - 1, so -3 gives index 2. The flags set here
	 * make isTipUnlocked reject the same tip afterwards until resetRoomState clears them.
	 */
	private void applyChatTemplateFlags(int code) {
		int stringResId = GameConstants.tipStringIds[-code - 1];
		if (stringResId == R.string.SuggestPlayAgain)
			activity.gameListener.inRoom = true;
		if (stringResId == R.string.ChatTemplateDelay) {
			chatDelayed = true;
		}
		if (stringResId == R.string.ChatTemplateSwitchOffVoice) {
			voiceEnabled = false;
			if (activity.gameLoop.currentScreen != null)
				activity.gameLoop.currentScreen.dirty = true;
		}
		activity.gameListener.onTurnChanged(stringResId);
	}

	/**
	 * Key "d" holds a template code: 0 to 14 index the ChatTemplates array, and -1 down to
	 * -tipStringIds.length are tips. With 6 tips, -6 is accepted as index 5 and -7 is dropped. A
	 * tip also has to pass isTipUnlocked locally before its flags apply.
	 */
	private void onChatTemplateMessage(SFSObject message) {
		int id = message.getInt("i");
		byte code = message.getByte("d");
		if (code >= 15 || code < -GameConstants.tipStringIds.length)
			return;
		String text;
		if (code >= 0)
			text = activity.getResources().getStringArray(R.array.ChatTemplates)[code];
		else {
			int index = -code - 1;
			if (!isTipUnlocked(index))
				return;
			applyChatTemplateFlags(code);
			text = activity.getString(GameConstants.tipStringIds[index]);
		}
		postSystemMessage(currentRoom.getName(), id, text);
	}

	/**
	 * Uses the same staging as sendDeleteAccount; onLogin re-enters through pendingAction 3, and
	 * the reply "R" is handled by onPasswordSent.
	 */
	private void sendPasswordRecovery(SavedCredential login) {
		pendingLogin = login;
		pendingAction = 3;
		if (!smartFox.isConnected())
			initConnection();
		else if (smartFox.getMySelf() == null)
			sendAnonymousLogin();
		else {
			SFSObject message = new SFSObject();
			message.putUtfString("e", pendingLogin.accountId);
			smartFox.send(new ExtensionRequest("R", message));
		}
	}

	/**
	 * SmartFox user names are the numeric player ids.
	 */
	public static int getPlayerId(User user) {
		return Integer.parseInt(user.getName());
	}

	/**
	 * Resets the timers and retry flags for a fresh connection. Without encryption it logs in at
	 * once; with encryption, on API levels below 24 it installs the security provider and default
	 * socket factory once per process, then initCrypto, whose cryptoInit event continues in
	 * onCryptoInit.
	 */
	private void onConnected() {
		connectStartTime = 0L;
		lastMessageTime = System.currentTimeMillis();
		connectionActive = true;
		joinPending = true;
		reconnectPending = false;
		retryAllowed = true;
		if (!sslEnabled)
			retryLogin();
		else {
			if (Build.VERSION.SDK_INT < 24 && !providerInstalled) {
				try {
					ProviderInstaller.installIfNeeded(activity.getApplicationContext());
				} catch (Exception e) {
				}
				HttpsURLConnection.setDefaultSSLSocketFactory(buildSslSocketFactory());
				providerInstalled = true;
			}
			smartFox.initCrypto();
		}
	}

	/**
	 * Detaches this object from the old client and then creates a new SmartFox, so events from the
	 * old connection no longer reach dispatch.
	 */
	private void resetSmartFox() {
		if (smartFox != null) {
			try {
				smartFox.setDebug(false);
				smartFox.removeAllEventListeners();
			} catch (Exception e) {
			}
		}
		registerEventListeners();
	}

	public static String getPlayerName(User user) {
		return user.getVariable("n").getStringValue();
	}

	/**
	 * Also called by step when connecting takes longer than 60 seconds. Before the first
	 * successful login it shows CannotConnectServer, afterwards the disconnected dialog; either
	 * way the client is replaced.
	 */
	private void onConnectionFailed() {
		connectStartTime = 0L;
		activity.showScreen(Screen.REMOVE_CONNECTING);
		if (!activity.initialized)
			activity.navigator.postAction(Screen.DIALOG_SHOW_TEXT, activity.getString(R.string.CannotConnectServer));
		else
			activity.showScreenWithValue(Screen.DIALOG_DISCONNECTED_FROM_SERVER, R.string.DisconnectedUnknown);
		resetSmartFox();
	}

	/**
	 * When connectionActive is set, SmartFox has resumed an existing session: the lag monitor is
	 * restarted, the current room's pending-history flag is cleared, and a running game is told
	 * the client is ready. Otherwise the event is handled as a new connection.
	 */
	private void onConnectionResumed() {
		if (connectionActive) {
			lastMessageTime = System.currentTimeMillis();
			reconnectPending = false;
			if (isLoggedInUser())
				smartFox.enableLagMonitor(true, 3);
			activity.showScreen(Screen.REMOVE_CONNECTING);
			searchPending = false;
			activity.cacheManager.clearPending();
			if (currentRoom != null)
				getRoomState(currentRoom.getName()).muted = false;
			if (currentRoom != null && currentRoom.isGame() && activity.gameListener.started)
				activity.gameListener.sendReady();
		} else
			onConnected();
	}

	/**
	 * Uses the same staging as sendDeleteAccount. The message carries the same device fields as
	 * the login plus "u" true, and the reply "r" reaches onLoginResponse, which logs in with the
	 * same credential.
	 */
	private void sendRegistration(SavedCredential login) {
		pendingLogin = login;
		pendingAction = 2;
		if (!smartFox.isConnected())
			initConnection();
		else if (smartFox.getMySelf() == null)
			sendAnonymousLogin();
		else {
			deviceInfo = buildDeviceId();
			SFSObject message = new SFSObject();
			message.putUtfString("n", login.name);
			message.putUtfString("p", login.origin);
			message.putUtfString("e", login.accountId);
			message.putUtfString("d", deviceInfo);
			String drmId = readDrmDeviceId();
			if (drmId != null)
				message.putUtfString("w", drmId);
			else
				message.putNull("w");
			message.putUtfString("c", DeviceChecker.callerChain);
			message.putUtfString("s", GameConstants.storeNames[1]);
			message.putInt("o", Build.VERSION.SDK_INT);
			message.putInt("v", activity.settingsStore.getVersionCode());
			message.putInt("f", 2);
			message.putBool("u", true);
			smartFox.send(new ExtensionRequest("r", message));
		}
	}

	/**
	 * reconnectPending lets onConnectionLost attempt an automatic relogin and stops step from
	 * firing its ping timeout again.
	 */
	private void onConnectionRetry() {
		reconnectPending = true;
		smartFox.enableLagMonitor(false);
		if (activity.initialized)
			activity.showScreen(Screen.CONNECTING);
	}

	/**
	 * After a failed crypto setup sslEnabled turns off, so a later loss does not take the
	 * encrypted fallback path; the login continues either way.
	 */
	private void onCryptoInit(BaseEvent event) {
		if (!(Boolean) (event.getArguments().get("success")))
			sslEnabled = false;
		retryLogin();
	}

	/**
	 * "t" is a delay that formatTime adds to the current time; all saved entries for the account
	 * are removed once it is marked for deletion.
	 */
	private void onAccountDeletionResponse(SFSObject message) {
		activity.showScreen(Screen.REMOVE_CONNECTING);
		if (message.containsKey("c"))
			showServerError(message);
		else if (message.containsKey("t")) { // marked for deletion
			credentialStore.removeEntriesFor(pendingLogin.accountId);
			activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.MarkedForDeletion), formatTime(message.getLong("t"))));
		} else
			activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, activity.getString(R.string.SentCode));
	}

	/**
	 * The fallback check has to run before the connectionActive test, because connectionActive is
	 * still false while the first connect is in progress.
	 */
	private void onConnectionLost(BaseEvent event) {
		if (sslEnabled && connectPending) {// encrypted connection failed while connecting, retry without it
			sslEnabled = false;
			registerEventListeners();
			connectToServer();
			return;
		}
		if (!connectionActive)
			return;
		smartFox.disconnect();
		resetSmartFox();
		connectionActive = false;
		String reason = (String) event.getArguments().get("reason");
		// For example, after a connectionRetry a loss with reason "unknown" and pendingAction 1
		// calls startLogin, which reconnects. connectionActive is set again so that a later loss
		// is handled, and retryAllowed false means a second loss shows the dialog.
		if (reconnectPending && (reason.equals("unknown") || reason.equals("manual")) && retryAllowed && pendingAction == 1) {
			connectionActive = true;
			retryAllowed = false; // only one retry
			startLogin(pendingLogin);
			return;
		}
		activity.showScreen(Screen.REMOVE_CONNECTING);
		// A manual disconnect, as from disconnect(), evicts caches and shows no dialog.
		if (reason.equals("manual"))
			activity.cacheManager.evictCache(false, true, true);
		else {
			int code;
			switch (reason) {
			case "ban":
				code = 1;
				break;
			case "kick":
				code = 2;
				break;
			case "unknown":
				code = 0;
				break;
			default:// idle
				code = -1;
				break;
			}
			int messageId;
			switch (code) {
			case 0:
				messageId = R.string.DisconnectedUnknown;
				break;
			case 1:
				messageId = R.string.DisconnectedBanned;
				break;
			case 2:
				// Being kicked while in a friendly room uses the table-specific text.
				messageId = (currentRoom != null && isFriendlyRoom()) ? R.string.DisconnectedKickedFromTable : R.string.DisconnectedKicked;
				break;
			default:
				messageId = R.string.DisconnectedIdle;
				break;
			}
			if (activity.initialized)
				activity.showScreenWithValue(Screen.DIALOG_DISCONNECTED_FROM_SERVER, messageId);
		}
	}

	/**
	 * For example, serverPort 0 with useSecurePort true connects to port 9933; a positive
	 * serverPort is used instead of either default.
	 */
	private void connectToServer() {
		connectStartTime = System.currentTimeMillis();
		ConfigData cfg = new ConfigData();
		cfg.setHost(serverHost);
		cfg.setPort(serverPort > 0 ? serverPort : useSecurePort ? 9933 : 9930);
		cfg.setZone("Soldanor");
		smartFox.connect(cfg);
	}

	/**
	 * Also handles the roomCreationError and roomJoinError events. Code 28 asks for an update;
	 * code 4 is a ban whose message is a time delta or "type"; code 19 is ignored; code 20 on a
	 * MainMenu screen other than AvatarInfoScreen just opens ONLINE_MENU; codes 2 and 3 delete the
	 * stored credential before the message is shown.
	 */
	private void onLoginError(BaseEvent arg0) {
		connectPending = false;
		activity.showScreen(Screen.REMOVE_CONNECTING);
		if ((Short) (arg0.getArguments().get("errorCode")) == 28)
			activity.navigator.postAction(Screen.DIALOG_UPDATE_VERSION, true);
		else if ((Short) (arg0.getArguments().get("errorCode")) == 4) {
			try {
				long time = Long.parseLong((String) (arg0.getArguments().get("errorMessage")));
				activity.navigator.postAction(Screen.DIALOG_ERROR, activity.getString(R.string.Error4) + "\n\n" + formatBanExpiration(time));
			} catch (Exception exception) {
				try {
					// A null or non-numeric message other than "type" falls through to the plain
					// Error4 text.
					if (arg0.getArguments().get("errorMessage").equals("type"))
						activity.navigator.postAction(Screen.DIALOG_ERROR, activity.getString(R.string.DeviceNotSupported));
					else
						activity.navigator.postAction(Screen.DIALOG_ERROR, activity.getString(R.string.Error4));
				} catch (Exception e) {
					activity.navigator.postAction(Screen.DIALOG_ERROR, activity.getString(R.string.Error4));
				}
			}
		} else if ((Short) (arg0.getArguments().get("errorCode")) == 19)
			return;
		else {
			if ((Short) (arg0.getArguments().get("errorCode")) == 20) {
				if (activity.gameLoop.currentScreen != null && activity.gameLoop.currentScreen instanceof MainMenu && !(activity.gameLoop.currentScreen instanceof AvatarInfoScreen)) {
					activity.showScreen(Screen.ONLINE_MENU);
					return;
				}
			}
			if ((Short) (arg0.getArguments().get("errorCode")) == 2 || (Short) (arg0.getArguments().get("errorCode")) == 3) {
				credentialStore.deleteCredential(pendingLogin.accountId);
			}
			activity.navigator.postAction(Screen.DIALOG_ERROR, arg0.getArguments().get("errorMessage"));
		}
	}

	/**
	 * Empty name and password give a guest session; onLogin sees the guest and replays
	 * pendingAction.
	 */
	private void sendAnonymousLogin() {
		smartFox.send(new LoginRequest("", "", "Soldanor"));
	}

	/**
	 * Format arguments come from "d", either each element of an array or one single value. For
	 * example, c=100 and d="abc" show Error100 formatted with "abc". Code 99 leaves text null, so
	 * the server's "e" string is shown; any exception falls back to "e" too, and if that also
	 * fails nothing is shown.
	 */
	private void showServerError(SFSObject message) {
		activity.showScreen(Screen.REMOVE_CONNECTING);
		String text = null;
		try {
			if (message.containsKey("c")) {
				int code = message.getInt("c");
				Object[] objects = new Object[0];
				if (message.containsKey("d")) {
					if (message.get("d").getTypeId() == SFSDataType.SFS_ARRAY) {
						ISFSArray array = message.getSFSArray("d");
						int count = array.size();
						objects = new Object[count];
						for (int i = 0; i < count; i++)
							objects[i] = array.getElementAt(i);
					} else {
						objects = new Object[1];
						objects[0] = message.get("d").getObject();
					}
				}
				switch (code) {
				case 4:
					text = activity.getString(R.string.Error4);
					if (message.containsKey("t"))
						text += "\n\n" + formatBanExpiration(message.getLong("t"));
					else if (message.containsKey("i"))
						text = activity.getString(R.string.DeviceNotSupported);
					break;
				case 99:
					break;
				case 100:
					text = String.format(activity.getString(R.string.Error100), objects[0]);
					break;
				case 101:
					activity.navigator.postAction(Screen.DIALOG_UPDATE_VERSION, true);
					return;
				case 102:
					text = activity.getString(R.string.IncorrectCode);
					break;
				case 103:
					text = String.format(activity.getString(R.string.TooManyDeleteAttempts), formatTime(message.getLong("t")));
					break;
				default:
					text = SFSErrorCodes.getErrorMessage((short) code, objects);
					break;
				}
			}
		} catch (Exception e) {
		}
		try {
			String Text;
			if (text == null)
				Text = message.getUtfString("e");
			else
				Text = text;
			activity.navigator.postAction(Screen.DIALOG_ERROR, Text);
		} catch (Exception e) {
		}
	}

	/**
	 * "t" and "i" arrive as absolute times and are turned into deltas for formatTime; a zero shows
	 * "...".
	 */
	private void onFindPlayersResult(SFSObject message) {
		activity.showScreen(Screen.REMOVE_CONNECTING);
		if (!message.containsKey("d"))
			activity.showScreenWithValue(Screen.SHOW_TOAST, R.string.NobodyFound);
		else {
			long searchTime = message.getLong("t");
			long idle = message.getLong("i");
			activity.showScreenWithMessage(Screen.SHOW_TOAST, String.format(activity.getString(R.string.GameTime), searchTime == 0 ? "..." : formatTime(searchTime - System.currentTimeMillis()), idle == 0 ? "..." : formatTime(idle - System.currentTimeMillis())));
			onSearchResultList(message);
		}
	}

	/**
	 * Each record is int id, byte avatar, short score, UTF name and one more UTF string that is
	 * skipped; "s" gives the record count. Short data ends the loop early, and the ids read so far
	 * are still posted.
	 */
	private void onSearchResultList(SFSObject message) {
		int count = message.getInt("s");
		List ids = new ArrayList(count);
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(message.getByteArray("d")));
		try {
			for (int i = 0; i < count; i++) {
				int id = input.readInt();
				int avatar = input.readByte();
				int score = input.readShort();
				String name = input.readUTF();
				input.readUTF();
				playerRegistry.updateCachedUser(id, name, avatar, score, 64);
				ids.add(id);
			}
		} catch (Exception e) {
		}
		activity.navigator.postAction(Screen.SEARCH_RESULT, ids);
	}

	/**
	 * Data is ignored while leaving. During a running game it is queued for the game loop, unless
	 * this client just started the game. Before the seats are known, a seat snapshot is requested,
	 * whose "o" reply reaches onSeatUpdate. Otherwise command 0 loads a full state, and any other
	 * command is answered with a one-byte update.
	 */
	private void onGameMessage(SFSObject message) {
		byte[] array = message.getByteArray("d");
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(array));
		try {
			if (leavingGame)
				return;
			if (gameStarted && !skipGameMessages) {
				synchronized (queuedGameMessages) {
					queuedGameMessages.add(array);
				}
			} else if (seatIds == null)
				requestGameSnapshot();
			else {
				byte command = input.readByte();
				if (command == 0) {
					gameStarted = true;
					// Each full state builds a new SoldanorRound and installs it as the game
					// listener before loading, so the previous round stops receiving data.
					SoldanorRound round = new SoldanorRound(activity);
					synchronized (round) {
						activity.gameListener = round;
						round.startGame(gameSnapshot);
						round.readState(input);
						// Points are refunded only for a state this client did not trigger itself
						// by creating, joining or starting the game.
						if (!inRoomSync)
							round.refundPoints();
					}
					synchronized (queuedGameMessages) {
						// Messages queued before the full state are dropped, because the loaded
						// state replaces them.
						queuedGameMessages.clear();
					}
					activity.showScreen(Screen.GAME);
					sendGameReady();
					for (int seat : seatIds) {
						if (isMuted(seat))
							refreshMutedState(seat);
					}
					if (activity.gameListener.isCountingDown())
						activity.soundPlayer.playSound(R.raw.turn);
					if (inRoomSync && !skipGameMessages && (!isFriendlyRoom() || !roomDirty))
						activity.vibrate();
					if (!skipGameMessages && gameType != 2)
						postSystemMessage(currentRoom.getName(), 0, activity.getString(R.string.ChatTips));
					// For example, in a friendly room bidderWon is true unless this client just
					// created or joined the game without starting it.
					round.bidderWon = (isFriendlyRoom() && !(inRoomSync && !skipGameMessages));
					skipGameMessages = false;
					if (observerIds != null) {
						for (int observer : observerIds)
							applyChatTemplateFlags(observer);
					}
				} else if (!skipGameMessages)
				{
					PacketWriter output = new PacketWriter();
					output.writeByte(0);
					sendGameUpdate(output);
				}
			}
		} catch (Exception ex) {
			System.out.println("Error reading game message " + ex);
		}
	}

	/**
	 * Invitations are ignored during a game (the game screen is shown again) and from guests. They
	 * are declined while in a room, from blocked inviters, with inviteMode 2, or with inviteMode 1
	 * when the inviter is not a buddy.
	 */
	private void onInvitation(BaseEvent event) {
		if (isInGame()) {
			if (activity.gameListener.started)
				activity.showScreen(Screen.GAME);
			return;
		}
		Invitation invitation = (Invitation) event.getArguments().get("invitation");
		if (invitation.getInviter().isGuest())
			return;
		if (currentRoom != null) {
			replyInvitation(invitation, false);
			return;
		}
		if (isBuddyBlocked(Integer.parseInt(invitation.getInviter().getName()))) {
			replyInvitation(invitation, false);
			return;
		}
		if (inviteMode == 2 || (inviteMode == 1 && !isBuddyAllowed(Integer.parseInt(invitation.getInviter().getName())))) {
			replyInvitation(invitation, false);
			return;
		}
		activity.soundPlayer.playSound(R.raw.turn);
		activity.vibrate();
		activity.navigator.postAction(Screen.INVITATION, invitation);
	}

	public static boolean isChatRoom(Room room) {
		return room != null && (room.getName().equals("Chat") || room.getGroupId().equals("Chats"));
	}

	/**
	 * "i" is the page's first rank, "s" its size, and "p" the optional own position. With ranks 40
	 * to 79 loaded, a page at i=0 is inserted at index 0 and searchStart becomes 0; a page at i=80
	 * with s=12 is appended and sets searchExhausted.
	 */
	private void onLeaderboardPage(SFSObject message) {
		synchronized (leaderboardEntries) {
			if (message.containsKey("p"))
				searchPosition = message.getInt("p");
			int count = message.getInt("s");
			if (count < 40 && (searchStart < 0 || message.getInt("i") > searchStart))
				searchExhausted = true;
			int index = (searchStart < 0 || message.getInt("i") < searchStart) ? 0 : leaderboardEntries.size();
			if (searchStart < 0 || message.getInt("i") < searchStart)
				searchStart = message.getInt("i");
			searchTimestamp = message.getLong("t");
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(message.getByteArray("d")));
			try {
				for (int i = 0; i < count; i++) {
					int id = input.readInt();
					int avatar = input.readByte();
					int score = input.readShort();
					String name = input.readUTF();
					playerRegistry.updateCachedUser(id, name, avatar, score, 32);
					leaderboardEntries.add(index++, id);
				}
			} catch (Exception e) {
			}
		}
		activity.showScreen(Screen.UPDATE_LEADERBOARD);
	}

	/**
	 * Posts the delay notice once, then clears enabled, so further queued messages for the room
	 * add no notice.
	 */
	private void notifyMessageDelayed(String roomName) {
		PlayerState state = getRoomState(roomName);
		if (!state.enabled)
			return;
		postSystemMessage(roomName, 0, activity.getString(R.string.MessageDelayed));
		state.enabled = false;
	}

	private void onAvatarData(SFSObject message)
	{
		int id = message.getInt("i");
		byte[] jpeg = message.getByteArray("d");
		activity.cacheManager.decodePhoto(id, jpeg);
	}

	/**
	 * A guest login replays pendingAction. A user login resets the per-session state and reads the
	 * account settings from the login data.
	 */
	private void onLogin(BaseEvent event) {
		connectPending = false;
		if (smartFox.getMySelf().isGuest()) {// guest session: continue with the pending request
			switch (pendingAction) {
			case 4:
				sendDeleteAccount(pendingLogin);
				break;
			case 3:
				sendPasswordRecovery(pendingLogin);
				break;
			case 2:
				sendRegistration(pendingLogin);
				break;
			case 1:
				startLogin(pendingLogin);
				break;
			}
		} else {
			credentialStore.saveEntry(pendingLogin);
			activity.initialized = true;
			roomStates.clear();
			chatThreads.clear();
			playerRegistry.clearCache();
			searchPending = false;
			inRoomSync = false;
			skipGameMessages = false;
			flaggedBuddyIds = new ConcurrentSkipListSet();
			leavingGame = false;
			ISFSObject data = (ISFSObject) (event.getArguments().get("data"));
			// "m" is scaled by 100, so m=152345 restores 1523.
			achievementTracker.restore(data.getInt("m") / 100, data.getInt("g"));
			boolean returning = data.getBool("v");
			isPrivate = data.getBool("b");
			// A missing "L" or "F" counts as true.
			allowInvites = !data.containsKey("L") || data.getBool("L");
			observersAllowed = !data.containsKey("F") || data.getBool("F");
			// With "F" false, gameType and seatMode are forced to 2, which blocks public chat,
			// voice and private messages in the handlers.
			if (observersAllowed) {
				gameType = data.containsKey("c") ? data.getInt("c") : 0;
				seatMode = data.containsKey("p") ? data.getInt("p") : 0;
			} else {
				gameType = 2;
				seatMode = 2;
			}
			boolean pendingDeletion = data.containsKey("D");
			inviteMode = data.containsKey("I") ? data.getInt("I") : 0;
			boolean chatRoom = data.getBool("s");
			if (pendingToken != null) {
				sendPendingToken(pendingToken);
				pendingToken = null;
			}
			// When "s" is false the current room is dropped and the online menu opens; otherwise
			// the current room is kept.
			if (!chatRoom) {
				currentRoom = null;
				activity.navigator.postAction(Screen.ONLINE_MENU, returning);
			}
			// A "t" key resets the check state and limits, and a missing "rn" or "ra" gives 0,
			// which any bestScore reaches. A byte-array "t" starts a silent check with reason 1.
			if (data.containsKey("t")) {
				lobbyOnly = false;
				cryptoEnabled = true;
				tamperReason = 0;
				nameChangeLimit = data.containsKey("rn") ? data.getInt("rn") : 0;
				avatarChangeLimit = data.containsKey("ra") ? data.getInt("ra") : 0;
				if (data.getClass("t") instanceof byte[])
					handleTamperCheck(1, data.getByteArray("t"));
			} else
				lobbyOnly = true;
			if (data.containsKey("fg"))
				achievementTracker.handsPlayed = data.getInt("fg");
			if (data.containsKey("gn"))
				achievementTracker.nameChangeHands = data.getInt("gn");
			if (data.containsKey("ga"))
				achievementTracker.avatarChangeHands = data.getInt("ga");
			if (data.containsKey("gr"))
				achievementTracker.ratedChatHands = data.getInt("gr");
			if (data.containsKey("gc"))
				achievementTracker.publicChatHands = data.getInt("gc");
			smartFox.enableLagMonitor(true, 3);
			// The account's own id never stays in its block list.
			pendingLogin.blockedTags.remove(getMyPlayerId());
			if (pendingDeletion)
				activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, activity.getString(R.string.DeletionCanceled));
		}
	}

	/**
	 * Runs on logout: private threads are dropped, and a pending login calls startLogin, which now
	 * sends the LoginRequest.
	 */
	private void ensureChatThreadsReset() {
		chatThreads.clear();
		if (pendingAction == 1)
			startLogin(pendingLogin);
	}

	private void postChatMessage(String roomName, int playerId, int threadId, String text) {
		postChat(roomName, playerId, threadId, text, true);
	}

	private void onBuddyError(BaseEvent event) {
		activity.navigator.postAction(Screen.SHOW_TOAST, event.getArguments().get("errorMessage"));
	}

	/**
	 * "i" is either an int room id or a room name string, and "d" is the join flag: true for
	 * password attempts, false for joins made to load history.
	 */
	private void sendJoinRequest(Object target, String password, boolean autoJoin) {
		SFSObject request = new SFSObject();
		if (target instanceof Integer)
			request.putInt("i", (Integer) target);
		else
			request.putUtfString("i", (String) target);
		if (password != null)
			request.putUtfString("p", password);
		request.putBool("d", autoJoin);
		smartFox.send(new ExtensionRequest("j", request));
	}

	/**
	 * Thread 0 is passed because room messages are stored under the room name, not in a thread.
	 */
	private void postSystemMessage(String roomName, int code, String text) {
		postChatMessage(roomName, code, 0, text);
	}

	/**
	 * The "N" reply carries the bytes used as the nonce when authenticateWithGoogle is called
	 * again.
	 */
	private void onGameDataRaw(SFSObject message) {
		authenticateWithGoogle(message.getByteArray("d"));
	}

	private void requestGameSnapshot()
	{
		smartFox.send(new ExtensionRequest("o", null, currentRoom));
	}

	private void onPingPong(BaseEvent event) {
		lastMessageTime = System.currentTimeMillis();
	}

	private void onBanStatus(SFSObject message) {
		int id = message.getInt("i");
		// A missing "t" is stored as 0.
		long time = message.containsKey("t") ? message.getLong("t") : 0;
		playerRegistry.setBanInfo(id, time, message.containsKey("d"), message.getUtfString("n"));
		activity.showScreenWithValue(Screen.PLAYER_CHANGES, id);
	}

	private void onRemovedAvatar(SFSObject message) {
		if (message.containsKey("d"))
			activity.navigator.postAction(Screen.USER_PHOTO, message.getByteArray("d"));
		else
			activity.showScreenWithMessage(Screen.SHOW_TOAST, "No removed photos");
	}

	/**
	 * Sorts "Chat" first, then other chat rooms, then the rest, with ties broken by name; for
	 * example, [Rated_B, a Chats room X, Chat, Rated_A] becomes Chat, X, Rated_A, Rated_B.
	 */
	private static int compareRooms(Room lhs, Room rhs) {
		if (lhs.getName().equals("Chat"))
			return -1;
		if (rhs.getName().equals("Chat"))
			return 1;
		if (isChatRoom(lhs) && !isChatRoom(rhs))
			return -1;
		if (!isChatRoom(lhs) && isChatRoom(rhs))
			return 1;
		return lhs.getName().compareTo(rhs.getName());
	}

	private void onRatedPlayers(SFSObject message) {
		// Ignored while a moderator search is running, because that search joins rated rooms.
		if (isModerator() && activeChatId != 0)
			return;
		Collection<Integer> blocked = message.getIntArray("i");
		blockedIds.addAll(blocked);
		if (currentRoom != null && currentRoom.getGroupId().equals("Rated_Games"))
			activity.navigator.postAction(Screen.ROOM_CHANGES, currentRoom.getId());
	}

	private String formatBanExpiration(long time) {
		return String.format(activity.getString(R.string.BanExpiration), formatTime(time));
	}

	private void onPasswordSent(SFSObject message) {
		if (message.containsKey("c"))
			showServerError(message);
		else {
			activity.showScreen(Screen.REMOVE_CONNECTING);
			activity.navigator.postAction(Screen.DIALOG_SHOW_TEXT, activity.getString(R.string.PasswordSent));
		}
	}

	/**
	 * Reply to a registration: on success the chosen nickname is kept for onCheckResponse, and the
	 * same credential logs in.
	 */
	private void onLoginResponse(SFSObject message) {
		if (message.containsKey("c"))
			showServerError(message);
		else {
			pendingName = pendingLogin.name;
			startLogin(pendingLogin);
		}
	}

	private void onRoomAdded(BaseEvent event)
	{
		activity.showScreenWithValue(Screen.ROOM_CHANGES, ((Room) event.getArguments().get("room")).getId());
	}

	/**
	 * A pending invitation always takes priority, whichever group was subscribed. For Rated_Games,
	 * a running moderator search continues. Otherwise the stored room is rejoined when it is still
	 * unchanged; if it is not, the alias is reset and the user chooses a room.
	 */
	private void onRoomGroupSubscribed(BaseEvent event) {
		if (pendingInvitation != null) {
			activity.showScreen(Screen.REMOVE_CONNECTING);
			activity.navigator.postAction(Screen.ROOM_DETAILS, pendingInvitation);
			pendingInvitation = null;
			return;
		}
		if (event.getArguments().get("groupId").equals("Rated_Games")) {
			if (isModerator() && activeChatId != 0)
			{
				processRatedRoomQueue();
				return;
			}
			// rejoin the last rated room if the room list did not change
			if (pendingLogin.enabled && smartFox.getRoomListFromGroup("Rated_Games").size() == pendingLogin.index
					&& smartFox.getRoomManager().containsRoomInGroup(pendingLogin.alias, "Rated_Games")) {
				// For example, with stored index 3 and alias Rated_A, a list still holding 3 rooms
				// including Rated_A with "f" of 2 or less, or absent, is rejoined directly and the
				// group is unsubscribed.
				Room lastRoom = smartFox.getRoomByName(pendingLogin.alias);
				if (!lastRoom.containsVariable("f") || 2 >= lastRoom.getVariable("f").getIntValue()) {
					joinRatedRoom(smartFox.getRoomByName(pendingLogin.alias));
					unsubscribeRatedGames();
					return;
				}
			}
			pendingLogin.alias = "";
			pendingLogin.index = smartFox.getRoomListFromGroup("Rated_Games").size();
			if (smartFox.getRoomListFromGroup("Rated_Games").size() == 1)
				activity.navigator.postAction(Screen.DIALOG_RATED_RULES, (Object) smartFox.getRoomListFromGroup("Rated_Games").get(0));
			else
				activity.showScreen(Screen.RATED_ROOMS_CHOICE);
		}
		activity.showScreenWithValue(Screen.ROOM_CHANGES, 0);
	}

	/**
	 * Joins made by a running moderator search are ignored. A joined chat room only has its stored
	 * messages cleared, so the history reply fills it from scratch.
	 */
	private void onRoomJoined(BaseEvent event) {
		SFSRoom room = (SFSRoom) (event.getArguments().get("room"));
		if (isModerator() && activeChatId != 0)
			return;
		if (!isChatRoom(room)) {
			currentRoom = room;
			// The room state is reset before the rules load, so requests queued for the previous
			// room are discarded.
			resetRoomState();
			if (room.isGame()) {
				gameSnapshot = new Rules(GameSettingsStore.settings);
				gameSnapshot.load(room.getVariable("u").getSFSObjectValue().getByteArray("u"));
			}
			for (User user : room.getUserList())
			{
				playerRegistry.cacheUser(user, 8);
			}
			// Game rooms can also list players in variable "p" as objects with "id", "n", "a" and
			// "r", which are cached even when those users are not in the room's user list.
			if (room.isGame() && room.containsVariable("p") && room.getVariable("p").getValue() instanceof ISFSArray) {
				ISFSArray serverArray = room.getVariable("p").getSFSArrayValue();
				for (int j = 0; j < serverArray.size(); j++) {
					ISFSObject serverObj = serverArray.getSFSObject(j);
					playerRegistry.updateCachedUser(serverObj.getInt("id"), serverObj.getUtfString("n"), serverObj.getInt("a"), serverObj.getInt("r"), 8);
				}
			}
			if (room.getGroupId().equalsIgnoreCase("Friendly_Games")) {
				unsubscribeFriendlyGames();
				// A friendly room whose "s" variable is true does not open the room screen here.
				if (!room.getVariable("s").getBoolValue()) {
					activity.showScreen(Screen.REMOVE_CONNECTING);
					activity.showScreen(Screen.SHOW_ROOM);
				}
			} else if (room.getGroupId().equalsIgnoreCase("Rated_Games")) {
				// The rated room name is saved as the alias that onRoomGroupSubscribed tries to
				// rejoin later.
				if (!pendingLogin.alias.equals(room.getName())) {
					pendingLogin.alias = room.getName();
					credentialStore.saveEntry(pendingLogin);
				}
				activity.showScreen(Screen.RATED_LOBBY);
			}
			activity.showScreen(Screen.SET_FLAG_KEEP_SCREEN_ON);
		} else {
			activity.showScreen(Screen.REMOVE_CONNECTING);
			getRoomState(room.getName()).items.clear();
		}
	}

	/**
	 * Reads the "serverSSL" remote setting anew on each connect, and connectPending lets a failed
	 * encrypted connect fall back to a plain one.
	 */
	private void initConnection() {
		DeviceChecker.isXposedInstalled(activity);
		sslEnabled = activity.getRemoteConfig().getBoolean("serverSSL");
		connectPending = true;
		connectToServer();
	}

	private void onRoomRemoved(BaseEvent event) {
		activity.showScreenWithValue(Screen.ROOM_CHANGES, ((Room) event.getArguments().get("room")).getId());
	}

	/**
	 * If Play services is available, a null token asks the server for a nonce with "N", whose
	 * reply returns here; otherwise the token is used as the nonce and the AuthClient result goes
	 * to onSuccess or onFailure. If the services are unavailable, a reason-1 check ends silently,
	 * and any other reason shows the error.
	 */
	private void authenticateWithGoogle(byte[] token) {
		int queryResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
		if (queryResult == ConnectionResult.SUCCESS) {
			if (tamperReason != 1)
				activity.showScreen(Screen.CONNECTING);
			if (token == null)
				smartFox.send(new ExtensionRequest("N", null));
			else {
				String tokenText = new String(token);
				while (tokenText.length() < 16) // nonce must be at least 16 characters
					tokenText = '0' + tokenText;
				String base64Nonce = Base64.encodeToString(tokenText.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
				AuthClient.create(activity).requestToken(AuthRequestBuilder.newBuilder().setNonce(base64Nonce).build()).addOnSuccessListener(activity, this).addOnFailureListener(activity, this);
			}
		} else if (tamperReason != 1) {
			if (GoogleApiAvailability.getInstance().isUserResolvableError(queryResult)) {
				activity.showScreen(Screen.REMOVE_CONNECTING);
				GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, queryResult, 0);
				showTamperError();
			} else
				showTamperError();
		} else
			tamperReason = 0;
	}

	private void refreshRoomIfCurrent(BaseEvent arg0) {
		if (currentRoom != null && currentRoom.equals(arg0.getArguments().get("room")))
			activity.showScreenWithValue(Screen.ROOM_CHANGES, ((Room) arg0.getArguments().get("room")).getId());
	}

	private void onRoomVariablesChanged(BaseEvent event) {
		activity.showScreenWithValue(Screen.ROOM_CHANGES, ((Room) event.getArguments().get("room")).getId());
	}

	/**
	 * Creates a new SmartFox on every call and subscribes this object to each event type that
	 * dispatch handles.
	 */
	private void registerEventListeners() {
		smartFox = new SmartFox();
		smartFox.addEventListener("connection", this);
		smartFox.addEventListener("connectionLost", this);
		smartFox.addEventListener("connectionRetry", this);
		smartFox.addEventListener("connectionResume", this);
		smartFox.addEventListener("cryptoInit", this);
		smartFox.addEventListener("login", this);
		smartFox.addEventListener("loginError", this);
		smartFox.addEventListener("logout", this);
		smartFox.addEventListener("userEnterRoom", this);
		smartFox.addEventListener("userExitRoom", this);
		smartFox.addEventListener("userCountChange", this);
		smartFox.addEventListener("publicMessage", this);
		smartFox.addEventListener("privateMessage", this);
		smartFox.addEventListener("moderatorMessage", this);
		smartFox.addEventListener("adminMessage", this);
		smartFox.addEventListener("roomAdd", this);
		smartFox.addEventListener("roomCreationError", this);
		smartFox.addEventListener("roomJoin", this);
		smartFox.addEventListener("roomRemove", this);
		smartFox.addEventListener("roomJoinError", this);
		smartFox.addEventListener("roomGroupSubscribe", this);
		smartFox.addEventListener("roomVariablesUpdate", this);
		smartFox.addEventListener("userVariablesUpdate", this);
		smartFox.addEventListener("roomNameChange", this);
		smartFox.addEventListener("invitation", this);
		smartFox.addEventListener("pingPong", this);
		smartFox.addEventListener("extensionResponse", this);
		smartFox.addEventListener("buddyError", this);
		smartFox.addEventListener("buddyAdd", this);
		smartFox.addEventListener("buddyBlock", this);
		smartFox.addEventListener("buddyRemove", this);
		smartFox.addEventListener("buddyVariablesUpdate", this);
	}

	/**
	 * Handles the "F" check reply. When "d" is false the check failed: cryptoEnabled turns off so
	 * later checks fail at once, and the server text is shown. When it passed, lobbyOnly turns on,
	 * the settings are read again and the deferred action runs: 3 opens the avatar chooser, and 2
	 * opens the chat when gameType and seatMode allow it.
	 */
	private void onCheckResponse(SFSObject message) {
		lobbyOnly = message.getBool("d");
		activity.showScreen(Screen.REMOVE_CONNECTING);
		if (!lobbyOnly) {
			cryptoEnabled = false;
			showTamperDialog(message.getUtfString("e"));
		} else {
			observersAllowed = !message.containsKey("F") || message.getBool("F");
			// This line requires a current screen to exist when the reply arrives.
			activity.gameLoop.currentScreen.dirty = true;
			if (observersAllowed) {
				gameType = message.containsKey("c") ? message.getInt("c") : 0;
				seatMode = message.containsKey("p") ? message.getInt("p") : 0;
			} else {
				gameType = 2;
				seatMode = 2;
			}
			switch (tamperReason) {
			case 3:
				SettingsUtils.openAvatarChooser(activity);
				break;
			case 2:
				if (gameType == 0 || seatMode != 2)
					activity.showScreen(Screen.CHAT);
				break;
			}
			// A nickname stored by onLoginResponse is sent only if it differs from the current one
			// and the account has played the required number of hands.
			if (pendingName != null && !pendingName.equals(getRegistryNick(getMyPlayerId()))) {
				if (achievementTracker.handsPlayed >= achievementTracker.nameChangeHands)
					sendNameChange(pendingName);
			}
			pendingName = null;
			tamperReason = 0;
		}
	}

	/**
	 * Takes a delta from now, not an absolute time. For example, 3600000 formats the time one hour
	 * ahead, showing the time only when that falls today and the date and time otherwise.
	 */
	public static String formatTime(long deltaTime) {
		long time = System.currentTimeMillis() + deltaTime;
		java.text.DateFormat dateFormat = DateUtils.isToday(time) ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		return dateFormat.format(time);
	}

	private void showTamperError() {
		showTamperDialog(null);
	}

	/**
	 * Reasons 0 and 1 have no text, so they only hide the connecting screen; tamperReason is reset
	 * in every case.
	 */
	private void showTamperDialog(String reason) {
		String text = null;
		activity.showScreen(Screen.REMOVE_CONNECTING);
		switch (tamperReason) {
		case 2:
			text = activity.getString(R.string.CantAccessChatOnTamperedDevice);
			break;
		case 3:
			text = String.format(activity.getString(R.string.ChangeAvatarOnTamperedDevice), avatarChangeLimit);
			break;
		case 4:
			text = String.format(activity.getString(R.string.ChangeNameOnTamperedDevice), nameChangeLimit);
			break;
		}
		if (text != null) {
			if (reason != null)
				text += "\n" + reason;
			activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, text);
		}
		tamperReason = 0;
	}

	/**
	 * Used once the connection is ready: a pending login goes straight to startLogin, and every
	 * other action starts with a guest login.
	 */
	private void retryLogin() {
		if (pendingAction == 1)
			startLogin(pendingLogin);
		else
			sendAnonymousLogin();
		activity.cacheManager.clearPending();
	}

	/**
	 * Returns false when automatic login is off or no credential is stored; otherwise it starts a
	 * login with the first slot.
	 */
	public boolean tryAutoLogin() {
		if (!autoLogin || credentialStore.getEntryCount() <= 0)
			return false;
		loginWithSlot(0); // first saved slot
		return true;
	}

	public void step() {
		if (connectionActive)
		{// no ping answer for 30 seconds
			// Suppressed while a reconnect is running, so a retry is not interrupted.
			if (!reconnectPending && (activity.initialized && isLoggedInUser()) && (lastMessageTime + 30000 < System.currentTimeMillis())) {
				lastMessageTime = System.currentTimeMillis();
				// On the secure port the connection is killed. Otherwise the retry state is set
				// before disconnecting, so onConnectionLost sees reconnectPending and may log in
				// again.
				if (useSecurePort)
					smartFox.killConnection();
				else {
					onConnectionRetry();
					smartFox.disconnect();
				}
			}
		}
		if (connectStartTime > 0 && connectStartTime + 60000 < System.currentTimeMillis())
			onConnectionFailed(); // connecting took too long
	}

	public void deletePlayer(int id) {
		SFSObject message = new SFSObject();
		message.putInt("i", id);
		smartFox.send(new ExtensionRequest("admin_delete_account", message));
	}

	public void onAdminMessage(BaseEvent event) {
		String text = event.getArguments().get("message").toString();
		// Without a current room, the message goes to the room named by pendingLogin.token when
		// that is non-empty, and otherwise to "Chat".
		String roomName = currentRoom != null ? currentRoom.getName() : (!pendingLogin.token.isEmpty() ? pendingLogin.token : "Chat");
		postSystemMessage(roomName, 0, text);
		activity.navigator.postAction(Screen.DIALOG_SHOW_TEXT, text);
	}

	public void sendGoogleToken(AuthToken result) {
		SFSObject message = new SFSObject();
		message.putUtfString("d", result.token());
		smartFox.send(new ExtensionRequest("E", message));
	}

	public void shutdown() {
		try {
			smartFox.removeAllEventListeners();
			if (smartFox.isConnected())
				smartFox.disconnect();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true for a cleared seat (-1) or when the seat's player is in the current room, and
	 * false when that player is unknown or absent. seatIds must be set before calling.
	 */
	public boolean isSeatFree(int seat) {
		if (isSeatBlocked(seat))
			return true;
		User user = smartFox.getUserManager().getUserByName("" + seatIds[seat]);
		if (user == null || !currentRoom.containsUser(user))
			return false;
		return true;
	}

	/**
	 * The mute list is stored per account in pendingLogin.tags, and refreshMutedState tells the
	 * game room.
	 */
	public void mutePlayer(int playerId) {
		pendingLogin.tags.add(playerId);
		refreshMutedState(playerId);
		activity.showScreenWithValue(Screen.PLAYER_CHANGES, playerId);
	}

	public void unsubscribeFriendlyGames() {
		smartFox.send(new UnsubscribeRoomGroupRequest("Friendly_Games"));
	}

	public boolean isLobbyOnly() {
		return lobbyOnly;
	}

	/**
	 * Returns 0 when nobody is logged in.
	 */
	public int getMyPlayerId() {
		User me = smartFox.getMySelf();
		return me == null ? 0 : Integer.parseInt(me.getName());
	}

	public void unsubscribeRatedGames() {
		smartFox.send(new UnsubscribeRoomGroupRequest("Rated_Games"));
	}

	/**
	 * Returns true when the action may go ahead now: when lobbyOnly is set, for reason 2 during a
	 * game, or for reason 4 or 3 once bestScore reaches the limit, for example 12 against a
	 * nameChangeLimit of 10. Otherwise a check starts, the method returns false, and
	 * onCheckResponse continues the action.
	 */
	public boolean checkAndHandleLimit(int reason) {
		if (!lobbyOnly && (reason != 2 || !gameStarted))
		{
			if (reason == 4 && achievementTracker.bestScore >= nameChangeLimit)
				return true;
			if (reason == 3 && achievementTracker.bestScore >= avatarChangeLimit)
				return true;
			handleTamperCheck(reason, null);
			return false;
		} else
			return true;
	}

	public boolean isBuddyVisible() {
		try {
			// A "$o" value of -1 means hidden; any failure counts as visible.
			return smartFox.getBuddyManager().getMyVariable("$o").getIntValue() != -1;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Sets the flags so that the next game state is applied directly instead of being queued.
	 */
	public void sendStartGame(int playerId) {
		inRoomSync = true;
		skipGameMessages = true;
		SFSObject message = new SFSObject();
		message.putInt("i", playerId);
		smartFox.send(new ExtensionRequest("S", message, currentRoom));
	}

	public void sendPasswordAttempt(int roomId, String password) {
		activity.showScreen(Screen.CONNECTING);
		sendJoinRequest(roomId, password, true);
	}

	public void disconnect() {
		autoLogin = false;
		// pendingAction 5 stops onConnectionLost from logging in again, because its relogin
		// requires pendingAction 1.
		pendingAction = 5;
		if (smartFox.isConnected() && smartFox.getMySelf() != null)
			smartFox.disconnect();
	}

	public void unmutePlayer(int playerId) {
		pendingLogin.tags.remove(playerId);
		refreshMutedState(playerId);
		activity.showScreenWithValue(Screen.PLAYER_CHANGES, playerId);
	}

	/**
	 * Returns -1 when the buddy list is not ready, the player is no buddy, or the buddy has no
	 * "$o" variable.
	 */
	public int getBuddyVisibilityFlag(int playerId) {
		if (!smartFox.getBuddyManager().isInited())
			return -1;
		Buddy buddy = smartFox.getBuddyManager().getBuddyByName("" + playerId);
		if (buddy == null || !buddy.containsVariable("$o"))
			return -1;
		return buddy.getVariable("$o").getIntValue();
	}

	/**
	 * A tip is refused once its flag is set, or in friendly rooms for the delay and voice tips;
	 * otherwise the round decides.
	 */
	public boolean isTipUnlocked(int index) {
		int stringResId = GameConstants.tipStringIds[index];
		if (stringResId == R.string.SuggestPlayAgain && activity.gameListener.inRoom)
			return false;
		if (stringResId == R.string.ChatTemplateDelay && (chatDelayed || isFriendlyRoom()))
			return false;
		if (stringResId == R.string.ChatTemplateSwitchOffVoice && (!voiceEnabled || isFriendlyRoom()))
			return false;
		return activity.gameListener.isAutoPlayAllowed(stringResId);
	}

	public void sendAdminLookup(int playerId) {
		if (!isAdmin())
			return;
		activity.showScreen(Screen.CONNECTING);
		SFSObject message = new SFSObject();
		message.putInt("id", playerId);
		smartFox.send(new ExtensionRequest("f", message));
	}

	public int findSeatIndex(int code) {
		if (seatIds == null || !activity.gameListener.started)
			return -1;
		for (int i = 0; i < seatIds.length; i++) {
			if (code == seatIds[i]) {
				return i;
			}
		}
		return -1;
	}

	public void sendAdminLookupByEmail(String email) {
		activity.showScreen(Screen.CONNECTING);
		SFSObject message = new SFSObject();
		message.putUtfString("e", email.toLowerCase());
		smartFox.send(new ExtensionRequest("f", message));
	}

	public String getRegistryName(int playerId) {
		return playerRegistry.getAvatarName(playerId);
	}

	public void sendAdminLookupById(int playerId) {
		activity.showScreen(Screen.CONNECTING);
		SFSObject message = new SFSObject();
		message.putInt("i", playerId);
		smartFox.send(new ExtensionRequest("f", message));
	}

	public String getRegistryNick(int playerId) {
		return playerRegistry.getName(playerId);
	}

	public void sendAdminLookupByName(String name) {
		activity.showScreen(Screen.CONNECTING);
		SFSObject message = new SFSObject();
		message.putUtfString("n", name);
		smartFox.send(new ExtensionRequest("f", message));
	}

	public void sendFindPlayersInGame(int playerId, int h, int m) {
		if (!isAdmin())
			return;
		activity.showScreen(Screen.CONNECTING);
		SFSObject message = new SFSObject();
		message.putInt("i", playerId);
		// For example, at 10:00 local time with h=12 and m=0, the local midnight plus 12 hours
		// gives 12:00 today, which is not yet past, so one day is subtracted and the request uses
		// yesterday at 12:00.
		long time = System.currentTimeMillis();
		// the given local time of day, on the latest day it has already passed
		long userTime = time - (time + TimeZone.getDefault().getOffset(time)) % 86400000;
		userTime += (h * 60L + m) * 60L * 1000L;
		if (userTime >= time)
			userTime -= 24 * 60 * 60 * 1000;
		message.putLong("t", userTime);
		smartFox.send(new ExtensionRequest("admin_find_players_in_game", message));
	}

	/**
	 * Room history arrives only with gameType 0 and enough hands played; rooms outside the rated
	 * group also need the public-chat hand count.
	 */
	public void onRoomHistory(SFSObject message, int sourceRoom) {
		if (gameType != 0 || achievementTracker.handsPlayed < achievementTracker.ratedChatHands)
			return;
		if (!smartFox.getRoomById(sourceRoom).getGroupId().equals("Rated_Games") && achievementTracker.handsPlayed < achievementTracker.publicChatHands)
			return;
		String name = smartFox.getRoomById(sourceRoom).getName();
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(message.getByteArray("d")));
		ServerMessage m;
		PlayerState state = getRoomState(smartFox.getRoomById(sourceRoom).getName());
		ArrayList items = state.items;
		synchronized (items)
		{
			int index = 0;
			boolean added = false;
			try {
				// The history starts with a long timestamp followed by records until the data
				// ends: int author, byte avatar, short rating, long time, UTF name and UTF text.
				long time = input.readLong();
				// a moderator's search collects the history into the search thread
				if (isModerator() && time == 0 && activeChatId != 0 && items.size() > 0)
					items = ((ResultBatch) chatThreads.get(activeChatId)).items;
				else
					state.timestamp = time;
				state.muted = false;
				int code, avatar;
				long messageTime;
				String userName, text;
				while (true) {
					code = input.readInt();
					avatar = input.readByte();
					int rating = input.readShort();
					messageTime = input.readLong();
					userName = input.readUTF();
					text = input.readUTF();
					// In a moderator search, a header with the room name is added to the search
					// thread before the room's first message.
					if (items != state.items && !added) { // room name line before the room's messages
						m = new ServerMessage();
						m.code = 0;
						if (name.equals("Chat"))
							m.text = activity.getString(R.string.Common);
						else
							m.text = (isChatRoom(smartFox.getRoomById(sourceRoom)) ? "" : "Rated: ") + name.replace('_', ' ');
						items.add(m);
						index = items.size();
						added = true;
					}
					// Older history is inserted in front of existing entries at index. A record
					// joins the previous entry when it has the same author within 5 minutes in a
					// room, or 1 minute in a search; for example, author 7 at 1000000 and again at
					// 1200000 gives a gap of 200000, which is within 300000, so the two merge.
					if (index > 0 && ((ServerMessage) items.get(index - 1)).code == code && ((ServerMessage) items.get(index - 1)).time >= messageTime - ((items == state.items) ? 300000 : 60000)) {
						m = (ServerMessage) items.get(index - 1);
						m.text += "\n" + text;
					} else {
						m = new ServerMessage();
						m.code = code;
						m.text = text;
						m.time = messageTime;
						items.add(index, m);
						index++;
					}
					// Authors in the current room are cached with flag 8, and others with flag 1.
					playerRegistry.updateCachedUser(code, userName, avatar, rating, (currentRoom != null && currentRoom.getName().equals(name)) ? 8 : 1);
				}
			} catch (Exception ex) {
			}
			// merge the loaded messages with the following ones of the same author
			if (index > 0 && index < items.size() && ((ServerMessage) items.get(index - 1)).code == ((ServerMessage) items.get(index)).code && ((ServerMessage) items.get(index - 1)).time >= ((ServerMessage) items.get(index)).time - 300000) {
				ServerMessage msg = (ServerMessage) items.get(index - 1);
				msg.text += "\n" + ((ServerMessage) items.get(index)).text;
				items.remove(index);
			}
		}
		if (isModerator() && activeChatId != 0 && sourceRoom == searchRoomId)
		{
			// When the history went into the search thread, the step is finished: a room joined
			// only for this is left (its exit continues the queue), and a room already joined
			// moves straight to the next one. Otherwise the search request is sent now.
			if (items != state.items) {
				activity.showScreenWithValue(Screen.UPDATE_CHAT, activeChatId);
				if (joinRequested)
					leaveRoom(smartFox.getRoomById(sourceRoom));
				else
					processRatedRoomQueue();
			} else
				requestRoomJoin(name);
		}
		activity.showScreenWithMessage(Screen.UPDATE_CHAT, name);
	}

	public void startPasswordRecovery(String email) {
		activity.showScreen(Screen.CONNECTING);
		sendPasswordRecovery(new SavedCredential(email, null, null));
	}

	public PlayerState getRoomState(String roomName) {
		PlayerState state = (PlayerState) roomStates.get(roomName);
		if (state == null) {
			state = new PlayerState();
			roomStates.put(roomName, state);
		}
		return state;
	}

	public void register(String email, String nickname, String password) {
		activity.showScreen(Screen.CONNECTING);
		// Only the MD5 hash of the password is kept in the credential and sent to the server.
		sendRegistration(new SavedCredential(email, nickname, PasswordUtil.MD5Password(password)));
	}

	public double getPlayerScore(int playerId) {
		return playerRegistry.getRating(playerId);
	}

	public static double getPlayerRating(User user) {
		// The "r" variable holds the rating times 100, so 152300 reads as 1523.0.
		return user.getVariable("r").getIntValue() / 100.0;
	}

	public void sendRemoveAvatar(int playerId, boolean preview) {
		SFSObject message = new SFSObject();
		message.putInt("i", playerId);
		message.putBool("d", preview);
		smartFox.send(new ExtensionRequest("admin_remove_avatar", message));
	}

	public boolean hasPhoto(int playerId) {
		return playerRegistry.hasPhoto(playerId);
	}

	/**
	 * The local block list and the server are updated together through "c", with "d" false.
	 */
	public void unblockPlayer(int playerId) {
		pendingLogin.blockedTags.remove(playerId);
		activity.showScreenWithValue(Screen.PLAYER_CHANGES, playerId);
		SFSObject message = new SFSObject();
		message.putInt("i", playerId);
		message.putBool("d", false);
		smartFox.send(new ExtensionRequest("c", message));
	}

	/**
	 * Returns true only when the Chats group lists more than one room.
	 */
	public boolean hasOtherChats() {
		return smartFox.getRoomListFromGroup("Chats").size() > 1;
	}

	public void sendRemoveBuddy(int playerId) {
		smartFox.send(new RemoveBuddyRequest("" + playerId));
	}

	public boolean isBlocked(int playerId) {
		return pendingLogin.blockedTags.contains(playerId);
	}

	/**
	 * Clears the flag first, so that a later buddyAdd event is not turned into a block.
	 */
	public void removeBuddy(int playerId) {
		flaggedBuddyIds.remove(playerId);
		sendRemoveBuddy(playerId);
	}

	public void sendChangeName(int playerId) {
		SFSObject message = new SFSObject();
		message.putInt("i", playerId);
		smartFox.send(new ExtensionRequest("admin_change_name", message));
	}

	public void sendChangeTableName(int playerId) {
		SFSObject message = new SFSObject();
		message.putInt("i", playerId);
		smartFox.send(new ExtensionRequest("admin_change_table_name", message));
	}

	public void sendSeatRequest(int playerId) {
		SFSObject message = new SFSObject();
		message.putInt("i", playerId);
		message.putInt("d", currentRoom.getId());
		smartFox.send(new ExtensionRequest("i", message));
	}

	/**
	 * Creates new queues for each room, so anything queued for the previous room is dropped.
	 */
	public void resetRoomState() {
		gameStarted = leavingGame = roomDirty = chatDelayed = chatMuted = false;
		voiceEnabled = true;
		queuedGameMessages = new ArrayList();
		queuedRequests = new ArrayList();
	}

	public boolean isAdmin() {
		User user = smartFox.getMySelf();
		return user != null && user.isAdmin();
	}

	/**
	 * loadState must read the same layout: the credential entries, then the secure-port flag.
	 */
	public void saveState(DataOutputStream output) throws IOException {
		credentialStore.writeEntries(output);
		output.writeBoolean(useSecurePort);
	}

	/**
	 * Returns false until the buddy list is ready, even for flagged ids.
	 */
	public boolean isBuddyBlocked(int playerId) {
		if (!smartFox.getBuddyManager().isInited())
			return false;
		Buddy buddy = smartFox.getBuddyManager().getBuddyByName("" + playerId);
		return (buddy != null && buddy.isBlocked()) || flaggedBuddyIds.contains(playerId);
	}

	/**
	 * An online player gets a direct admin message; otherwise the server is asked through
	 * "admin_send_message".
	 */
	public void sendAdminMessage(int playerId, String message) {
		User find = smartFox.getUserManager().getUserByName("" + playerId);
		if (find != null) {
			MessageRecipientMode mode = new MessageRecipientMode(0, find);
			smartFox.send(new AdminMessageRequest(message, mode));
		} else {
			SFSObject objectWrite = new SFSObject();
			objectWrite.putInt("i", playerId);
			objectWrite.putUtfString("d", message);
			smartFox.send(new ExtensionRequest("admin_send_message", objectWrite));
		}
	}

	public boolean isSeatBlocked(int seat) {
		return seatIds[seat] == -1;
	}

	public void sendRoomMessage(Room room, String message) {
		MessageRecipientMode mode = new MessageRecipientMode(1, room);
		smartFox.send(new AdminMessageRequest(message, mode));
	}

	/**
	 * Leaves a rated room first. An unknown room is reached by subscribing to Friendly_Games, and
	 * onRoomGroupSubscribed then shows the invitation's details.
	 */
	public void handleInvitation(Invitation invitation) {
		int roomId = invitation.getParams().getInt("i");
		if (currentRoom != null && currentRoom.getGroupId().equals("Rated_Games")) {
			activity.gameController.leaveRoom(currentRoom);
		}
		Room room = activity.gameController.smartFox.getRoomById(roomId);
		if (room != null) {
			if (room.isJoined())
				activity.showScreen(Screen.SHOW_ROOM);
			else
				activity.navigator.showFragment(new RoomFragment(invitation, activity, false));
		} else {
			pendingInvitation = invitation;
			subscribeFriendlyGames();
		}
	}

	/**
	 * While a round is running and the player may not interact, the message is queued and a single
	 * delay notice is posted; any exception is swallowed.
	 */
	public void sendPublicMessage(String roomName, String text) {
		try {
			PublicMessageRequest request = new PublicMessageRequest(text, null, smartFox.getRoomByName(roomName));
			if (activity.gameListener.started && !activity.gameListener.canInteract()) {
				synchronized (queuedRequests) {
					queuedRequests.add(request);
				}
				notifyMessageDelayed(roomName);
			} else
				smartFox.send(request);
		} catch (Exception e) {
		}
	}

	public boolean isChatDisabled() {
		return chatDelayed || chatMuted;
	}

	public void sendTurnChoice(boolean chatFlag, int templateId)
	{
		SFSObject message = new SFSObject();
		// Tips are encoded as negative values, so templateId 2 becomes -3, which matches the
		// decoding in onChatTemplateMessage. Tips are never queued.
		message.putByte("d", (byte) (chatFlag ? (-templateId - 1) : templateId));
		ExtensionRequest req = new ExtensionRequest("t", message, currentRoom);
		if (activity.gameListener.started && !chatFlag && !activity.gameListener.canInteract()) {
			synchronized (queuedRequests) {
				queuedRequests.add(req);
			}
			notifyMessageDelayed(currentRoom.getName());
		} else
			smartFox.send(req);
	}

	public void addBuddy(int playerId) {
		flaggedBuddyIds.remove(playerId);
		smartFox.send(new AddBuddyRequest("" + playerId));
	}

	public boolean isBuddyAllowed(int playerId) {
		if (!smartFox.getBuddyManager().isInited())
			return false;
		Buddy buddy = smartFox.getBuddyManager().getBuddyByName("" + playerId);
		return (buddy != null && !buddy.isBlocked());
	}

	/**
	 * Sends the queued requests in the order they were added.
	 */
	public void flushQueuedRequests() {
		synchronized (queuedRequests) {
			while (queuedRequests.size() > 0) {
				smartFox.send((IRequest) queuedRequests.get(0));
				queuedRequests.remove(0);
			}
		}
	}

	/**
	 * Each event type is compared in turn, and several types share one handler. An exception in
	 * any handler is swallowed here, so the later handlers for that event do not run.
	 */
	@Override
	public void dispatch(BaseEvent event) {
		try {
			if (event.getType().equalsIgnoreCase("connection")) {
				if (event.getArguments().get("success").equals(true))
					onConnected();
				else
					onConnectionFailed();
			}
			if (event.getType().equalsIgnoreCase("login")) {
				onLogin(event);
			}
			if (event.getType().equalsIgnoreCase("loginError")) {
				onLoginError(event);
			}
			if (event.getType().equalsIgnoreCase("logout")) {
				ensureChatThreadsReset();
			}
			if (event.getType().equalsIgnoreCase("connectionRetry")) {
				onConnectionRetry();
			}
			if (event.getType().equalsIgnoreCase("connectionResume")) {
				onConnectionResumed();
			}
			if (event.getType().equalsIgnoreCase("connectionLost")) {
				onConnectionLost(event);
			}
			if (event.getType().equalsIgnoreCase("cryptoInit"))
			{
				onCryptoInit(event);
			}
			if (event.getType().equalsIgnoreCase("pingPong")) {
				onPingPong(event);
			}
			if (event.getType().equalsIgnoreCase("buddyAdd")) {
				onBuddyAdded(event);
			}
			if (event.getType().equalsIgnoreCase("buddyRemove")) {
				onBuddyChanged(event);
			}
			if (event.getType().equalsIgnoreCase("buddyBlock")) {
				onBuddyChanged(event);
			}
			if (event.getType().equalsIgnoreCase("buddyVariablesUpdate")) {
				onBuddyChanged(event);
			}
			if (event.getType().equalsIgnoreCase("buddyError")) {
				onBuddyError(event);
			}
			if (event.getType().equalsIgnoreCase("roomAdd")) {
				onRoomAdded(event);
			}
			if (event.getType().equalsIgnoreCase("roomCreationError")) {
				onLoginError(event);
			}
			if (event.getType().equalsIgnoreCase("roomJoin")) {
				onRoomJoined(event);
			}
			if (event.getType().equalsIgnoreCase("roomJoinError")) {
				onLoginError(event);
			}
			if (event.getType().equalsIgnoreCase("roomRemove")) {
				onRoomRemoved(event);
			}
			if (event.getType().equalsIgnoreCase("publicMessage")) {
				onPublicMessage(event);
			}
			if (event.getType().equalsIgnoreCase("adminMessage")) {
				onAdminMessage(event);
			}
			if (event.getType().equalsIgnoreCase("moderatorMessage")) {
				onAdminMessage(event);
			}
			if (event.getType().equalsIgnoreCase("privateMessage")) {
				onPrivateMessage(event);
			}
			if (event.getType().equalsIgnoreCase("invitation")) {
				onInvitation(event);
			}
			if (event.getType().equalsIgnoreCase("userVariablesUpdate")) {
				onUserVariablesUpdate(event);
			}
			if (event.getType().equalsIgnoreCase("roomGroupSubscribe")) {
				onRoomGroupSubscribed(event);
			}
			if (event.getType().equalsIgnoreCase("userCountChange")) {
				onUserCountChange(event);
			}
			if (event.getType().equalsIgnoreCase("userEnterRoom")) {
				onUserEnterRoom(event);
			}
			if (event.getType().equalsIgnoreCase("userExitRoom")) {
				onUserExitRoom(event);
			}
			if (event.getType().equalsIgnoreCase("roomVariablesUpdate")) {
				onRoomVariablesChanged(event);
			}
			if (event.getType().equalsIgnoreCase("roomNameChange")) {
				onRoomVariablesChanged(event);
			}
			if (event.getType().equalsIgnoreCase("extensionResponse")) {
				SFSObject message;
				String cmd = (String) event.getArguments().get("cmd");
				if (event.getArguments().get("params") instanceof SFSObject)
					message = (SFSObject) event.getArguments().get("params");
				else
					message = null;
				if (cmd.equals("r")) {
					onLoginResponse(message);
				}
				if (cmd.equals("R")) {
					onPasswordSent(message);
				}
				if (cmd.equals("a")) {
					onAvatarResponse(message);
				}
				if (cmd.equals("A")) {
					onAvatarData(message);
				}
				if (cmd.equals("D")) {
					onAccountDeletionResponse(message);
				}
				if (cmd.equals("p")) {
					onPasswordChanged(message);
				}
				if (cmd.equals("h")) {
					// History replies need the "sourceRoom" argument to find the room they belong
					// to.
					onRoomHistory(message, (Integer) event.getArguments().get("sourceRoom"));
				}
				if (cmd.equals("m")) {
					showServerError(message);
				}
				if (cmd.equals("j")) {
					showServerError(message);
				}
				if (cmd.equals("G")) {
					onRatedPlayers(message);
				}
				if (cmd.equals("l")) {
					onLeaderboardPage(message);
				}
				if (cmd.equals("f")) {
					onSearchResultList(message);
				}
				if (cmd.equals("s")) {
					onRoomStateUpdate(message);
				}
				if (cmd.equals("g")) {
					onGameMessage(message);
				}
				if (cmd.equals("o")) {
					onSeatUpdate(message);
				}
				if (cmd.equals("t")) {
					onChatTemplateMessage(message);
				}
				if (cmd.equals("v")) {
					onChatVoiceMessage(message);
				}
				if (cmd.equals("M")) {
					onChatLockUpdate(message);
				}
				if (cmd.equals("admin_check_ban")) {
					// Admin replies are processed only when this user has moderator or admin
					// rights.
					if (isModerator())
						onBanStatus(message);
				}
				if (cmd.equals("admin_find_players_in_game")) {
					if (isAdmin())
						onFindPlayersResult(message);
				}
				if (cmd.equals("admin_show_removed_avatar")) {
					if (isAdmin())
						onRemovedAvatar(message);
				}
				if (cmd.equals("N")) {
					onGameDataRaw(message);
				}
				if (cmd.equals("F")) {
					onCheckResponse(message);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * A new thread starts with a hint line, and the player is marked with registry flag 2.
	 */
	public void ensureChatThread(int threadId) {
		synchronized (chatThreads) {
			if (chatThreads.containsKey(threadId))
				return;
			playerRegistry.addFlags(threadId, 2);
			ResultBatch batch = new ResultBatch();
			ServerMessage message = new ServerMessage();
			message.text = activity.getString(R.string.PrivateMessagesHint);
			batch.items.add(message);
			chatThreads.put(threadId, batch);
		}
	}

	public boolean isFriendlyRoom() {
		return currentRoom != null && currentRoom.getGroupId().equals("Friendly_Games");
	}

	/**
	 * The update is dropped when no room is current.
	 */
	public void sendGameUpdate(PacketWriter writer)
	{
		byte[] data = writer.toByteArray();
		SFSObject message = new SFSObject();
		message.putByteArray("d", data);
		Room room = currentRoom;
		if (room != null)
			smartFox.send(new ExtensionRequest("g", message, room));
	}

	public boolean isLoggedInUser() {
		return smartFox.isConnected() && smartFox.getMySelf() != null && !smartFox.getMySelf().isGuest();
	}

	/**
	 * Decides first whether to alert, then shows the message in the game or as a toast, and
	 * finally appends it to the room's list or the private thread.
	 */
	public void postChat(String roomName, int code, int targetThreadId, String text, boolean usePermanent) {
		boolean shouldAlert = false;
		ServerMessage message;
		ChatFragment body = null;
		try {
			body = ((ChatFragment) activity.navigator.findFragmentByTag("CHAT"));
		} catch (Exception e) {
		}
		// No alert for muted senders, for this user, or for system messages with a code of 0 or
		// less.
		if (isMuted(code) || isMe(code) || code <= 0)
			shouldAlert = false;
		else if (roomName != null && !activity.paused && !(body != null && (body.roomName == null || roomName.equals(body.roomName))) && (!isChatRoom(smartFox.getRoomByName(roomName)) || (body != null && isChatRoom(smartFox.getRoomByName(body.roomName))))) {
			// the room's chat is not on screen
			activity.soundPlayer.playSound(R.raw.chat);
			shouldAlert = true;
		} else if (roomName != null || (body != null && body.targetId == code))
			shouldAlert = false;
		else {
			activity.soundPlayer.playSound(R.raw.chat);
			shouldAlert = true;
		}
		if (currentRoom != null && currentRoom.getName().equals(roomName) && !isMe(code))
		{
			if (gameStarted) {
				if (findSeatIndex(code) >= 0)
				{
					// A seated sender in a running game appears as a speech bubble on their seat;
					// observers appear as a toast.
					if (!isMuted(code))
						if (usePermanent)
							activity.gameListener.addChatMessage(findSeatIndex(code), text, usePermanent);
				} else if (shouldAlert) {
					if (usePermanent)
						activity.navigator.postAction(Screen.SHOW_TOAST, String.format(activity.getString(R.string.ObserverSaid), getRegistryNick(code)) + " " + text);
				}
			} else if (shouldAlert)
				activity.navigator.postAction(Screen.SHOW_TOAST, getRegistryNick(code) + ": " + text);
		} else if (shouldAlert)
			activity.navigator.postAction(Screen.SHOW_TOAST, ((roomName != null && isChatRoom(smartFox.getRoomByName(roomName))) ? ((roomName.equals("Chat") ? activity.getString(R.string.Common) : roomName) + ": ") : "") + getRegistryNick(code) + ": " + text);
		ArrayList list = null;
		if (roomName != null)
			list = getRoomState(roomName).items;
		else {
			ResultBatch thread;
			synchronized (chatThreads) {
				ensureChatThread(targetThreadId);
				thread = (ResultBatch) chatThreads.get(targetThreadId);
				list = thread.items;
			}
			// The unread count rises only for private messages from others while their thread is
			// not on screen.
			if (code != 0 && code != getMyPlayerId() && (body == null || body.targetId != code)) {
				thread.count++;
			}
		}
		long time = System.currentTimeMillis();
		if (list != null) {
			synchronized (list) {
				// Messages from the same author less than 5 minutes apart are merged; for example,
				// "a" and then "b" two minutes later form one entry "a\nb".
				if (list.size() > 0 && ((ServerMessage) list.get(list.size() - 1)).code == code && ((ServerMessage) list.get(list.size() - 1)).time >= time - 300000) {
					message = (ServerMessage) list.get(list.size() - 1);
					message.text += "\n" + text;
				} else {
					message = new ServerMessage();
					message.code = code;
					message.text = text;
					message.time = time;
					list.add(message);
				}
			}
		}
		if (roomName != null)
			activity.showScreenWithMessage(Screen.UPDATE_CHAT, roomName);
		else
			activity.showScreenWithValue(Screen.UPDATE_CHAT, targetThreadId);
	}

	public boolean isMe(int id) {
		return id == getMyPlayerId();
	}

	public void onChatLockUpdate(SFSObject message) {
		chatMuted = message.getBool("d");
	}

	/**
	 * Only sent when the player is in the current game room.
	 */
	public void refreshMutedState(int playerId) {
		if (currentRoom != null && currentRoom.isGame() && currentRoom.getUserByName("" + playerId) != null) {
			SFSObject message = new SFSObject();
			message.putInt("i", playerId);
			message.putBool("d", isMuted(playerId));
			smartFox.send(new ExtensionRequest("M", message, currentRoom));
		}
	}

	public boolean isModerator() {
		User user = smartFox.getMySelf();
		return user != null && (user.isAdmin() || user.isModerator());
	}

	public void flagBuddy(int playerId) {
		flaggedBuddyIds.add(playerId);
		smartFox.send(new AddBuddyRequest("" + playerId));
	}

	public boolean isMuted(int playerId) {
		// This user's own id is never treated as muted.
		return pendingLogin.tags.contains(playerId) && !isMe(playerId);
	}

	/**
	 * The message is echoed locally first. An online user gets a PrivateMessageRequest, and anyone
	 * else is reached through the "P" extension. The request is queued during a running round when
	 * it is not this user's turn and the recipient is seated.
	 */
	public void sendPrivateMessage(int userId, String text) {
		postChatMessage(null, getMyPlayerId(), userId, text);
		User user = smartFox.getUserManager().getUserByName("" + userId);
		BaseRequest request = null;
		if (user != null)
			request = new PrivateMessageRequest(text, user.getId());
		else {
			SFSObject message = new SFSObject();
			message.putInt("i", userId);
			message.putUtfString("d", text);
			request = new ExtensionRequest("P", message);
		}
		if (activity.gameListener.started && !activity.gameListener.isMyTurn() && findSeatIndex(userId) >= 0) {
			synchronized (queuedRequests) {
				queuedRequests.add(request);
			}
		} else
			smartFox.send(request);
	}

	public void sendAdminPlay() {
		smartFox.send(new ExtensionRequest("admin_play", null, currentRoom));
	}

	/**
	 * Only for rooms not yet joined: the request is marked pending, stored messages are cleared,
	 * and a silent join is requested.
	 */
	public void loadRoomHistory(String roomName) {
		Room room = smartFox.getRoomByName(roomName);
		if (room != null && !room.isJoined()) {
			PlayerState state = getRoomState(roomName);
			state.muted = true;
			synchronized (state.items)
			{
				state.items.clear();
			}
			sendJoinRequest(roomName, null, false);
		}
	}

	public void sendSeatSwitch(int seatNo) {
		SFSObject message = new SFSObject();
		message.putInt("i", seatNo);
		smartFox.send(new ExtensionRequest("s", message, currentRoom));
	}

	public void joinRatedRoom(Room room) {
		// joinPending is set again on each connect, so at most one rated join goes out per
		// connection.
		if (!joinPending)
			return;
		joinPending = false;
		activity.showScreen(Screen.CONNECTING);
		blockedIds.clear();
		joinRoomWithPassword(room.getId(), null);
	}

	public void sendGameReady() {
		SFSObject message = new SFSObject();
		// Tells the room whether this client can play voice.
		message.putBool("d", GameSettingsStore.talkVolume > 0 && gameType != 2);
		smartFox.send(new ExtensionRequest("T", message, currentRoom));
	}

	public void sendAdminAllowAvatar(int playerId) {
		SFSObject message = new SFSObject();
		message.putInt("i", playerId);
		smartFox.send(new ExtensionRequest("admin_allow_avatar", message));
	}

	public void joinRoomWithPassword(int roomId, String password) {
		activity.showScreen(Screen.CONNECTING);
		inRoomSync = true;
		sendJoinRequest(roomId, password, false);
	}

	/**
	 * The first gameSnapshot.players values of "d" become the seats, and "C" is optional.
	 * gameSnapshot must already be loaded, and data arriving while leaving is ignored.
	 */
	public void onSeatUpdate(SFSObject message) {
		if (leavingGame)
			return;
		Object[] objects = message.getIntArray("d").toArray();
		seatIds = new int[gameSnapshot.players];
		for (int i = 0; i < seatIds.length; i++)
			seatIds[i] = (int) objects[i];
		activity.gameListener.removeStaleCards(seatIds);
		observerIds = null;
		if (message.containsKey("C")) {
			objects = message.getIntArray("C").toArray();
			observerIds = new int[objects.length];
			for (int j = 0; j < objects.length; j++)
				observerIds[j] = (int) (objects[j]);
		}
	}

	public void sendVoice(byte[] b, int destinationUserId) {
		if (!voiceEnabled)
			return;
		SFSObject message = new SFSObject();
		message.putByteArray("d", b);
		message.putInt("t", destinationUserId);
		smartFox.send(new ExtensionRequest("v", message, currentRoom));
	}

	public boolean isInGame() {
		List<Room> rooms = smartFox.getJoinedRooms();
		for (Room room : rooms) {
			if (room.isGame())
				return true;
		}
		return false;
	}

	public void kickPlayer(int playerId) {
		User find = smartFox.getUserManager().getUserByName("" + playerId);
		if (find != null)
			smartFox.send(new KickUserRequest(find.getId()));
		else
			activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, activity.getString(R.string.PlayerAbsentMessage));
	}

	public void onPrivateMessage(BaseEvent arg0) {
		int id = getPlayerId((User) (arg0.getArguments().get("sender")));
		if (id == getMyPlayerId())
			return;
		// Private messages are dropped when seatMode is 2, when it is 1 and the sender is not a
		// buddy, or before the required number of hands has been played.
		if (seatMode == 2 || (seatMode == 1 && !isBuddyAllowed(id)))
			return;
		if (achievementTracker.handsPlayed < achievementTracker.publicChatHands)
			return;
		playerRegistry.cacheUser((User) arg0.getArguments().get("sender"), 2);
		postChatMessage(null, id, id, arg0.getArguments().get("message").toString());
	}

	public void sendAcknowledge(int actionId) {
		SFSObject message = new SFSObject();
		message.putInt("a", actionId);
		smartFox.send(new ExtensionRequest("a", message));
	}

	public void replyInvitation(Invitation invitation, boolean accept) {
		// A reply of 0 accepts the invitation and 1 declines it.
		smartFox.send(new InvitationReplyRequest(invitation, accept ? 0 : 1));
	}

	public void onPublicMessage(BaseEvent arg0) {
		int id = getPlayerId((User) (arg0.getArguments().get("sender")));
		String text = arg0.getArguments().get("message").toString();
		Room room = (Room) (arg0.getArguments().get("room"));
		// gameType 2 drops every public message, and 1 drops those outside game rooms. Non-game
		// rooms also need ratedChatHands, and non-rated rooms publicChatHands.
		if (gameType == 2 || (gameType == 1 && !room.isGame()))
			return;
		if (!room.isGame()) {
			if (achievementTracker.handsPlayed < achievementTracker.ratedChatHands)
				return;
			if (!room.getGroupId().equals("Rated_Games")) {
				if (achievementTracker.handsPlayed < achievementTracker.publicChatHands)
					return;
			}
		}
		playerRegistry.cacheUser((User) arg0.getArguments().get("sender"), !isChatRoom(room) ? 8 : 1);
		postSystemMessage(room.getName(), id, text);
	}

	public void sendPendingToken(byte[] auth) {
		SFSObject message = new SFSObject();
		message.putByteArray("a", auth);
		smartFox.send(new ExtensionRequest("a", message));
	}

	public void sendBanPlayer(int code, int durationHours, boolean permanent) {
		SFSObject message = new SFSObject();
		message.putInt("i", code);
		message.putBool("f", true);
		// The long cast comes before the multiplication so that large hour values do not overflow
		// an int; 24 hours gives 86400000.
		message.putLong("t", (long) durationHours * 60 * 60 * 1000);
		message.putBool("s", permanent);
		smartFox.send(new ExtensionRequest("admin_ban", message));
	}

	public void leaveChatRooms() {
		List<Room> rooms = smartFox.getJoinedRooms();
		if (rooms == null)
			return;
		for (Room room : rooms) {
			if (isChatRoom(room)) {
				smartFox.send(new LeaveRoomRequest(room));
			}
		}
	}

	public void setAllowInvites(boolean allow) {
		allowInvites = allow;
		SFSObject message = new SFSObject();
		message.putBool("d", allow);
		smartFox.send(new ExtensionRequest("L", message));
	}

	@Override
	public void onFailure(Exception arg0) {
		if (pendingAction != 0)
			activity.showScreen(Screen.REMOVE_CONNECTING);
		// The failure text is added to the dialog only when it is longer than 5 characters.
		showTamperDialog(arg0.getMessage() != null && arg0.getMessage().length() > 5 ? arg0.getMessage() : null);
	}

	@Override
	public void onSuccess(Object arg0) {
		sendGoogleToken((AuthToken) arg0);
	}

	public void leaveCurrentRoom() {
		leaveRoom(currentRoom);
	}

	public boolean isActive() {
		return connectionActive;
	}

	/**
	 * pendingName is stored first, so a check started by checkAndHandleLimit(4) can resend the
	 * name from onCheckResponse. With a requirement of 20 hands and 5 played, nothing is sent.
	 */
	public void sendNameChange(String name) {
		pendingName = name;
		AchievementTracker limits = activity.gameController.achievementTracker;
		int required = limits.nameChangeHands;
		if ((required > 0 && limits.handsPlayed < required) || (required == 0 && !checkAndHandleLimit(4)))
			return;
		SFSObject message = new SFSObject();
		message.putUtfString("d", name);
		smartFox.send(new ExtensionRequest("n", message));
	}

	public boolean canSpeakTo(int userId) {
		SoldanorRound round = activity.gameListener;
		// Returns false while the round is running and the target is seated; otherwise seatMode
		// decides.
		if (!gameStarted || !round.started || round.isRoundEnding() || findSeatIndex(userId) < 0 || round.isInRoom())
			return seatMode == 0 || (seatMode == 1 && isBuddyAllowed(userId));
		return false;
	}

	public void leaveRoom(Room room)
	{
		if (room == null)
			return;
		if (!isChatRoom(room)) {
			// leavingGame makes onGameMessage and onSeatUpdate ignore later data, and keeps
			// onUserExitRoom from switching back to the rated room.
			leavingGame = true;
		}
		smartFox.send(new LeaveRoomRequest(room));
	}

	public void sendPasswordChange(String oldPassword, String newPassword) {
		// The new password is stored before the reply; onPasswordChanged clears it again if the
		// server reports an error.
		credentialStore.setAccount(pendingLogin.accountId, newPassword);
		String token = PasswordUtil.MD5Password(oldPassword);
		String hash = PasswordUtil.MD5Password(newPassword);
		pendingPasswordHash = hash;
		SFSObject message = new SFSObject();
		message.putUtfString("p", token);
		message.putUtfString("d", hash);
		smartFox.send(new ExtensionRequest("p", message));
	}

	public void sendAdminBanCheck(int playerId) {
		// Clears the last result before asking the server again.
		playerRegistry.banned = null;
		SFSObject message = new SFSObject();
		message.putInt("i", playerId);
		smartFox.send(new ExtensionRequest("admin_check_ban", message));
	}

	public void sendLiftBan(int playerId) {
		SFSObject message = new SFSObject();
		message.putInt("i", playerId);
		smartFox.send(new ExtensionRequest("admin_lift_ban", message));
	}

	public void sendSeatCount(int count) {
		SFSObject message = new SFSObject();
		message.putInt("d", count);
		smartFox.send(new ExtensionRequest("G", message, currentRoom));
	}

	/**
	 * Files written before save version 10 hold no lobby data, and the secure-port flag exists
	 * only from version 36 on.
	 */
	public void loadState(DataInputStream input) throws Exception {
		if (GameSettingsStore.saveVersion < 10)
			return;
		credentialStore.readEntries(input);
		if (GameSettingsStore.saveVersion >= 36)
			useSecurePort = input.readBoolean();
	}

	public void setGameMode(int mode) {
		gameType = mode;
		SFSObject message = new SFSObject();
		message.putInt("d", mode);
		smartFox.send(new ExtensionRequest("C", message));
	}

	public void blockPlayer(int playerId) {
		pendingLogin.blockedTags.add(playerId);
		activity.showScreenWithValue(Screen.PLAYER_CHANGES, playerId);
		SFSObject message = new SFSObject();
		message.putInt("i", playerId);
		message.putBool("d", true);
		smartFox.send(new ExtensionRequest("c", message));
	}

	public void sendRatingChange(int playerId, int score) {
		SFSObject message = new SFSObject();
		message.putInt("i", playerId);
		message.putInt("s", score);
		smartFox.send(new ExtensionRequest("A", message));
	}

	public void setInviteMode(int mode) {
		inviteMode = mode;
		SFSObject message = new SFSObject();
		message.putInt("d", mode);
		smartFox.send(new ExtensionRequest("I", message));
	}

	/**
	 * Sends the timestamp from the previous history reply; a second request while one is pending
	 * is skipped.
	 */
	public void requestRoomHistory(String roomName) {
		PlayerState state = getRoomState(roomName);
		if (state.muted) // a request is already running
			return;
		state.muted = true;
		SFSObject message = new SFSObject();
		message.putLong("d", state.timestamp);
		Room room = smartFox.getRoomByName(roomName);
		if (room != null)
			smartFox.send(new ExtensionRequest("h", message, room));
	}

	/**
	 * Sets the value locally and sends it to the server with the "M" command, without a room.
	 */
	public void setSeatMode(int mode) {
		seatMode = mode;
		SFSObject message = new SFSObject();
		message.putInt("d", mode);
		smartFox.send(new ExtensionRequest("M", message));
	}

	public void openChat(int userId) // searches the chat rooms for the player's messages
	{
		// Starting at -1 makes the first step of processRatedRoomQueue select index 0; earlier
		// results in the thread are replaced.
		roomCursor = -1;
		activeChatId = userId;
		synchronized (chatThreads) {
			ensureChatThread(activeChatId);
			ResultBatch batch = (ResultBatch) chatThreads.get(activeChatId);
			batch.items = new ArrayList();
		}
		activity.showScreenWithValue(Screen.CHAT, activeChatId);
		ratedSubscribePending = false;
		processRatedRoomQueue();
	}

	public void sendSetting(boolean auto)
	{
		SFSObject message = new SFSObject();
		message.putBool("d", auto);
		smartFox.send(new ExtensionRequest("O", message));
	}

	public void sendCreateRoom(String owner, String password, int targetPlayers, boolean cacheOnly, Rules rules) {
		activity.showScreen(Screen.CONNECTING);
		inRoomSync = true;
		SFSObject message = new SFSObject();
		if (owner != null && !owner.isEmpty())
			message.putUtfString("n", owner);
		// The player count is sent as a single byte and the rules as their serialized bytes.
		message.putByte("r", (byte) targetPlayers);
		message.putBool("o", cacheOnly);
		message.putByteArray("u", rules.toBytes());
		if (password != null && password.length() > 0)
			message.putUtfString("p", password);
		smartFox.send(new ExtensionRequest("m", message));
	}

	/**
	 * Sends a history request "h" carrying activeChatId and marks the room's history as pending.
	 */
	public void requestRoomJoin(String roomName)
	{
		getRoomState(roomName).muted = true;
		SFSObject message = new SFSObject();
		message.putInt("i", activeChatId);
		smartFox.send(new ExtensionRequest("h", message, smartFox.getRoomByName(roomName)));
	}

	public void clearSeat(int position) {
		seatIds[position] = -1;
	}

	/**
	 * A negative id clears everything and loads the first 40 entries. Otherwise the page starts at
	 * the requested rank; a rank before searchStart asks only for the gap, so with searchStart 80
	 * a request for 50 sends s=30.
	 */
	public void requestLeaderboardPage(int playerId) {
		synchronized (leaderboardEntries) {
			if (searchPending)
				return;
			// the requested position is already loaded
			if (playerId >= 0 && playerId >= searchStart && playerId < searchStart + leaderboardEntries.size())
				return;
			searchPending = true;
			SFSObject message = new SFSObject();
			if (playerId < 0) {
				searchPosition = -1;
				searchStart = -1;
				leaderboardEntries.clear();
				searchExhausted = false;
			} else {
				message.putInt("i", playerId);
				message.putLong("t", searchTimestamp);
			}
			message.putInt("s", ((playerId >= 0 && playerId < searchStart) ? (searchStart - playerId) : 40));
			smartFox.send(new ExtensionRequest("l", message, null));
		}
	}

	public void sendShowRemovedAvatar(int playerId) {
		SFSObject message = new SFSObject();
		message.putInt("i", playerId);
		smartFox.send(new ExtensionRequest("admin_show_removed_avatar", message));
	}

	public void loginWithSlot(int slot) {
		pendingName = null;
		// The slot's stored password is cleared before logging in with its saved hash.
		credentialStore.setAccount(credentialStore.getEntry(slot).accountId, null);
		startLogin(credentialStore.getEntry(slot));
	}

	public void subscribeFriendlyGames() {
		smartFox.send(new SubscribeRoomGroupRequest("Friendly_Games"));
	}

	public void requestAccountDeletion(String email, String code)
	{
		activity.showScreen(Screen.CONNECTING);
		// The code is passed as the credential's origin, which sendDeleteAccount sends as "p".
		sendDeleteAccount(new SavedCredential(email, "", code));
	}

	public void signInWithPassword(String email, String password) {
		pendingName = null;
		credentialStore.setAccount(email, password);
		startLogin(new SavedCredential(email, null, PasswordUtil.MD5Password(password)));
	}

	/**
	 * Requires joinPending, and while in a game it only returns to the game screen; the group
	 * subscription event then selects or rejoins a rated room.
	 */
	public void subscribeRatedGames() {
		if (!joinPending)
			return;
		if (isInGame())
		{
			if (activity.gameListener.started)
				activity.showScreen(Screen.GAME);
			return;
		}
		activity.showScreen(Screen.CONNECTING);
		smartFox.send(new SubscribeRoomGroupRequest("Rated_Games"));
	}
}
