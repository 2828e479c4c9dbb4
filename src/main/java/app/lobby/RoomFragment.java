/*
 * Shows one room's name, the rule differences, the player, invited and observer avatars, and the
 * join, observe, start and partner-seat controls. It is built from a Room, or from an Invitation
 * whose params give the room id ("i") and the password ("p"). onCreateView parses the rules, then
 * calls onRoomsChanged, which rebuilds the avatar lists and finishes with updateControls to set
 * which controls are visible. Room and player callbacks repeat this refresh. onClick sends join,
 * observe, start and seat-switch requests, and onBackPressed closes the partner layer first, then
 * leaves the room or declines the invitation.
 */
package app.lobby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.game.Screen;
import app.game.ScreenController;
import app.game2.LobbyClient;
import app.game2.RoomVariables;
import app.soldanor.BitmapCache;
import app.soldanor.GameSettingsStore;
import app.soldanor.Rules;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.List;

import welvedor.client.entities.Room;
import welvedor.client.entities.User;
import welvedor.client.entities.invitation.Invitation;

public class RoomFragment extends BaseFragment implements BackHandler, View.OnClickListener, PlayerSelectionListener, RoomsListener {

    /**
     * With the invitation constructor, this is looked up by the id kept in the invitation's "i"
     * param.
     */
    public Room room;
    /**
     * Null for the Room constructor. When set, the password comes from the invitation's "p" param,
     * the password field stays hidden, and back declines the invitation.
     */
    private Invitation invitation;
    /**
     * Read only in onDetach, where it decides whether friendly games are unsubscribed.
     */
    private boolean leaveOnDetach = false;
    /**
     * Built in onCreateView only when the room's "f" variable is absent or at most 2; otherwise it
     * stays null.
     */
    private Rules gameRules;

    public RoomFragment(Room room) {
        this.room = room;
    }

    public RoomFragment(Invitation invitation, MainActivity activity, boolean leaveOnDetach) {
        this.invitation = invitation;
        this.leaveOnDetach = leaveOnDetach;
        this.room = activity.gameController.smartFox.getRoomById(invitation.getParams().getInt("i"));
    }

    /**
     * Reads a room variable holding an array of objects with keys id, n, a and r. Each user is
     * cached in the player registry and then added as a small avatar bound by that id. A missing
     * variable or a value that is not an array adds nothing.
     */
    private void addAvatarsFromVariable(String name, float alpha, LinearLayout container) {
        MainActivity activity = (MainActivity)getActivity();

        if (activity == null) {
            return;
        }

        if (!room.containsVariable(name)) {
            return;
        }

        if (!(room.getVariable(name).getValue() instanceof ISFSArray)) {
            return;
        }

        ISFSArray sfsArray = room.getVariable(name).getSFSArrayValue();

        for (int i = 0; i < sfsArray.size(); i++) {
            ISFSObject sfsObj = sfsArray.getSFSObject(i);

            activity.gameController.playerRegistry.updateCachedUser(sfsObj.getInt("id"), sfsObj.getUtfString("n"), sfsObj.getInt("a"), sfsObj.getInt("r"), 8);

            View v = activity.getLayoutInflater().inflate(R.layout.avatar_with_name_small, container, false);

            activity.gameController.userCardBinder.bindUser(sfsObj.getInt("id"), v);

            // An alpha of 1 leaves the view as is; lower values dim it, such as the 0.6 used for
            // invited entries.
            if (alpha < 1) {
                ScreenController.setViewAlpha(v, alpha);
            }

            container.addView(v);
        }

    }

    /**
     * The list is raw, and each element is cast to User. A null list or a missing activity adds
     * nothing.
     */
    private void addUserAvatars(List list, LinearLayout container) {
        MainActivity activity = (MainActivity)getActivity();

        if (list == null || activity == null) {
            return;
        }

        for (Object o : list) {
            User user = (User)o;

            View v = activity.getLayoutInflater().inflate(R.layout.avatar_with_name_small, container, false);

            activity.gameController.userCardBinder.bindUser(LobbyClient.getPlayerId(user), v);

            container.addView(v);
        }
    }

    /**
     * For example, a room with one user gives false, which hides the start button and blocks
     * partner-seat clicks.
     */
    private boolean hasEnoughUsers() {
        return room.getUserCount() >= 2;
    }

    /**
     * A joined room shows its own controls and hides the view-room ones. A room that is not joined
     * shows join, observe and password depending on its variables and the local player's standing.
     */
    private void updateControls() {
        MainActivity activity = (MainActivity)getActivity();

        if (room.isJoined()) {
            rootView.findViewById(R.id.joined_room_controls).setVisibility(View.VISIBLE);

            if (activity != null) {
                rootView.findViewById(R.id.button_start).setVisibility(activity.gameController.roomDirty && hasEnoughUsers() ? View.VISIBLE : View.GONE);
            }

            rootView.findViewById(R.id.view_room_controls).setVisibility(View.GONE);
            rootView.findViewById(R.id.password_item).setVisibility(View.GONE);

            // The partner layer opens by itself once a four-player room is full and roomDirty is
            // set. It vibrates only when the layer goes from hidden to shown, so later refreshes
            // do not vibrate again. Below two users the layer is hidden; otherwise it is left as
            // it was.
            if (activity != null && activity.gameController.roomDirty && room.getUserCount() >= room.getMaxUsers() && gameRules.isFourPlayers()) {
                if (rootView.findViewById(R.id.choose_partner_layer).getVisibility() != View.VISIBLE) {
                    rootView.findViewById(R.id.choose_partner_layer).setVisibility(View.VISIBLE);
                    activity.vibrate();
                }
            } else if (!hasEnoughUsers()) {
                rootView.findViewById(R.id.choose_partner_layer).setVisibility(View.GONE);
            }
        } else {
            rootView.findViewById(R.id.joined_room_controls).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_room_controls).setVisibility(View.VISIBLE);

            // The password field is shown only for protected rooms reached without an invitation,
            // because an invitation supplies the password itself.
            rootView.findViewById(R.id.password_item).setVisibility(room.isPasswordProtected() && invitation == null ? View.VISIBLE : View.GONE);

            rootView.findViewById(R.id.button_join).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.space_between_buttons).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.button_observe).setVisibility(View.VISIBLE);

            // rooms of a newer game version can be neither joined nor observed
            if (room.containsVariable("f") && 2 < room.getVariable("f").getIntValue()) {
                rootView.findViewById(R.id.button_join).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_observe).setVisibility(View.GONE);
                rootView.findViewById(R.id.password_item).setVisibility(View.GONE);
            } else {
                // Joining needs a free seat. It is then ruled out when "s" is true, or for
                // non-admins when the room's "r" value exceeds their score or they are already
                // listed in the room variables. For example, with "r" at 1500 and a score of 1200,
                // join is hidden.
                boolean canJoin = room.getUserCount() < room.getMaxUsers();

                if (room.getVariable("s").getBoolValue()) {
                    canJoin = false;
                }

                if (activity != null && !activity.gameController.isAdmin()) {
                    if (room.containsVariable("r") && room.getVariable("r").getIntValue() > activity.gameController.getPlayerScore(activity.gameController.getMyPlayerId())) {
                        canJoin = false;
                    }

                    if (RoomVariables.containsUser(activity.gameController.getMyPlayerId(), room)) {
                        canJoin = false;
                    }
                }

                if (!canJoin) {
                    rootView.findViewById(R.id.button_join).setVisibility(View.GONE);
                    rootView.findViewById(R.id.space_between_buttons).setVisibility(View.GONE);
                }

                // Observing is hidden when the spectator slots are full, or for non-admins who are
                // already listed or below the "r" threshold. The password field is hidden too only
                // when join is also unavailable, since joining still needs it.
                if (room.getSpectatorCount() >= room.getMaxSpectators()
                        || ((activity != null && RoomVariables.containsUser(activity.gameController.getMyPlayerId(), room) ||
                        room.containsVariable("r") && room.getVariable("r").getIntValue() > activity.gameController.getPlayerScore(activity.gameController.getMyPlayerId()))
                        && !activity.gameController.isAdmin())) {
                    if (!canJoin) {
                        rootView.findViewById(R.id.password_item).setVisibility(View.GONE);
                    }

                    rootView.findViewById(R.id.button_observe).setVisibility(View.GONE);
                    rootView.findViewById(R.id.space_between_buttons).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onPlayerSelected(int id) {
        MainActivity activity = (MainActivity)getActivity();

        if (activity == null) {
            return;
        }

        int[] containerIds = new int[] {R.id.players_container, R.id.observers_container, R.id.partners_container};

        for (int containerId : containerIds) {
            ViewGroup container = rootView.findViewById(containerId);
            View child = container.findViewWithTag(id);
            if (child == null) {
                continue;
            }
            activity.gameController.userCardBinder.bindUser(id, child);
            if (containerId == R.id.partners_container) {
                child.setOnClickListener(this);
            }

            refreshAvatars();
        }
    }

    @Override
    public void onRoomsChanged(int roomId) {
        if (roomId != room.getId()) {
            return;
        }

        MainActivity activity = (MainActivity)getActivity();

        if (activity == null) {
            return;
        }

        ((TextView)rootView.findViewById(R.id.room_name)).setText(room.getName());

        LinearLayout container = (LinearLayout)rootView.findViewById(R.id.players_container);

        container.removeAllViews();

        List list = room.getPlayerList();

        if (list != null && list.size() > 0) {
            addUserAvatars(list, container);
        } else {
            addAvatarsFromVariable("p", 1, container);
        }

        if (!room.getVariable("s").getBoolValue()) {
            addAvatarsFromVariable("i", 0.6f, container);
        }

        // For joined four-player rooms, one partner view is made per seat index below
        // gameRules.players, skipping the local player's seat. Seats past the list's end are bound
        // with id -1. For example, with 4 seats, 3 users and the local player at index 0, views
        // are made for seats 1, 2 and 3, with seat 3 bound to -1.
        if (list != null && list.size() > 0 && room.isJoined() && gameRules.isFourPlayers()) {
            container = (LinearLayout)rootView.findViewById(R.id.partners_container);

            container.removeAllViews();

            for (int i = 0; i < gameRules.players; i++) {
                User user = null;

                if (i < list.size()) {
                    user = (User)list.get(i);
                }

                if (user != null && user.isItMe()) {
                    continue;
                }

                View v = activity.getLayoutInflater().inflate(R.layout.avatar_with_name, container, false);

                // The binding tags the view with the player id, which onPlayerSelected looks for;
                // the seat index goes under its own key.
                activity.gameController.userCardBinder.bindUser(user != null ? LobbyClient.getPlayerId(user) : -1, v);
                v.setTag(R.id.seats, i);
                v.setOnClickListener(this);

                container.addView(v);
            }
        }

        // The observer title and row are shown only when there are spectators.
        list = room.getSpectatorList();

        if (list != null && list.size() > 0) {
            rootView.findViewById(R.id.observers_title).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.observers_container).setVisibility(View.VISIBLE);

            container = (LinearLayout)rootView.findViewById(R.id.observers_container);

            container.removeAllViews();

            addUserAvatars(list, container);
        } else {
            rootView.findViewById(R.id.observers_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.observers_container).setVisibility(View.GONE);
        }

        // Runs after the lists are rebuilt so the visibility checks use the new counts.
        updateControls();
    }

    @Override
    public boolean onBackPressed() {
        if (rootView.findViewById(R.id.choose_partner_layer).getVisibility() != View.GONE) {
            rootView.findViewById(R.id.choose_partner_layer).setVisibility(View.GONE);
            return true;
        }

        MainActivity activity = (MainActivity)getActivity();

        if (activity != null) {
            if (room.isJoined()) {
                if (!activity.gameController.gameStarted) {
                    activity.gameController.leaveRoom(room);
                    activity.showScreen(Screen.ONLINE_MENU);
                }
            } else {
                if (invitation != null) {
                    activity.gameController.replyInvitation(invitation, false);
                }
                activity.navigator.resumeGameIfVisible(this);
            }
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity)getActivity();

        if (activity == null) {
            return;
        }

        activity.soundPlayer.playSound(R.raw.click);
        if (v.getId() == R.id.button_remove_name) {
            activity.gameController.sendChangeTableName(room.getId());
            return;
        }
        // Before joining, the password comes from the field or from the invitation's "p" param. On
        // a protected room an empty password shows an error and stops here.
        if (!room.isJoined()) {
            String pass = "";

            if (invitation == null) {
                pass = ((TextView) rootView.findViewById(R.id.edit_password)).getText().toString();
            } else {
                pass = invitation.getParams().getUtfString("p");
            }

            if (room.isPasswordProtected() && pass.length() == 0) {
                activity.navigator.postAction(Screen.DIALOG_ERROR, String.format(getString(R.string.PasswordTooShort), pass));
                return;
            }

            if (v.getId() == R.id.button_join) {
                activity.gameController.joinRoomWithPassword(room.getId(), pass);
            }

            if (v.getId() == R.id.button_observe) {
                activity.gameController.sendPasswordAttempt(room.getId(), pass);
            }
        }

        // A tap on the partner layer closes it through the same path as back.
        if (v.getId() == R.id.choose_partner_layer) {
            onBackPressed();
        }

        if (v.getId() == R.id.button_chat) {
            activity.showScreen(Screen.CHAT);
        }

        if (v.getId() == R.id.button_friends) {
            activity.showScreen(Screen.FRIENDS);
        }

        if (v.getId() == R.id.button_start) {
            // Four-player rules open the partner picker. Otherwise seat 0 is requested right away.
            if (gameRules.isFourPlayers()) {
                rootView.findViewById(R.id.choose_partner_layer).setVisibility(View.VISIBLE);
            } else {
                activity.showScreen(Screen.CONNECTING);
                activity.gameController.sendSeatSwitch(0);
            }
        }

        // The partner view's seat index, kept under the seats key, is sent in the seat-switch
        // request.
        if (v.getId() == R.id.player && hasEnoughUsers()) {
            activity.showScreen(Screen.CONNECTING);
            activity.gameController.sendSeatSwitch((Integer)v.getTag(R.id.seats));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        enableRotationHandling();

        rootView = inflater.inflate(R.layout.room, container, false);

        // For rooms of a newer version, a notice replaces the rules and gameRules stays null.
        if (room.containsVariable("f") && 2 < room.getVariable("f").getIntValue()) {
            ((TextView)rootView.findViewById(R.id.rules)).setText(R.string.NewerVersionGame);
        } else {
            gameRules = new Rules(GameSettingsStore.settings);
            gameRules.load(room.getVariable("u").getSFSObjectValue().getByteArray("u"));
            gameRules.describeDifferences(rootView, getResources(), GameSettingsStore.settings);
        }

        MainActivity activity = (MainActivity)getActivity();

        // When the room's "r" value exceeds the local player's score, a message naming the room is
        // put above the rules text.
        if (activity != null && room.containsVariable("r") && room.getVariable("r").getIntValue() > activity.gameController.getPlayerScore(activity.gameController.getMyPlayerId())) {
            ((TextView)rootView.findViewById(R.id.rules)).setText(String.format(getString(R.string.Error40), room.getName()) + "\n\n" + ((TextView)rootView.findViewById(R.id.rules)).getText());
        }

        ((TextView)rootView.findViewById(R.id.room_name)).setText(room.getName());

        // Passing the room's own id gets past onRoomsChanged's id check, so the first build reuses
        // the refresh path.
        onRoomsChanged(room.getId());

        if (!room.isJoined() && room.isPasswordProtected() && invitation == null) {
            rootView.findViewById(R.id.edit_password).requestFocus();
        } else {
            rootView.findViewById(R.id.password_item).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.button_join).setOnClickListener(this);
        rootView.findViewById(R.id.button_observe).setOnClickListener(this);
        rootView.findViewById(R.id.button_chat).setOnClickListener(this);
        rootView.findViewById(R.id.button_friends).setOnClickListener(this);
        rootView.findViewById(R.id.button_start).setOnClickListener(this);
        rootView.findViewById(R.id.choose_partner_layer).setOnClickListener(this);

        if (activity != null) {
            // Only moderators see the button that sends the table-name change.
            if (activity.gameController.isModerator()) {
                rootView.findViewById(R.id.button_remove_name).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.button_remove_name).setOnClickListener(this);
            }

            ScreenController.setViewBackground(rootView.findViewById(R.id.button_chat), activity.cacheManager.buttonDrawable("key_chat"));
            ScreenController.setViewBackground(rootView.findViewById(R.id.button_friends), activity.cacheManager.buttonDrawable("key_smile"));

            activity.navigator.updateContainerBackground();

            if (activity.gameController.gameType == 2
                    && activity.gameController.seatMode == 2) {
                // INVISIBLE hides the chat button but keeps its space in the layout.
                rootView.findViewById(R.id.button_chat).setVisibility(View.INVISIBLE);
            }
        }

        ScreenController.setViewBackground(rootView.findViewById(R.id.background), BitmapCache.makeGradient(GameSettingsStore.tableColor));

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity activity = (MainActivity)getActivity();

        if (activity != null) {
            activity.gameController.playerRegistry.clearFlags(16);
        }

        if (activity != null && leaveOnDetach) {
            activity.gameController.unsubscribeFriendlyGames();
        }
    }
}
