/*
 * Per-player action menu that shows a user's card and a set of buttons, whose visibility depends
 * on the controller's relationship, room and role state for that user. Each tap becomes a
 * controller request or opens another screen. onCreateView inflates the view once, binds the user
 * card, sets flag 4 for this user in the player registry (onDetach clears it) and attaches
 * listeners by walking the view tree. onPlayerSelected rebinds the card and recomputes the buttons
 * when the same user is selected again. Most taps then close the menu through resumeGameIfVisible,
 * while find-players instead opens a time picker whose result onTimeSet sends.
 */
package app.lobby;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.game.Screen;
import app.game2.AchievementTracker;
import app.game2.LobbyClient;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

import java.util.TimeZone;

import welvedor.client.entities.Room;

public class UserMenuFragment extends BaseFragment implements PlayerSelectionListener,
        BackHandler, View.OnClickListener, TimePickerDialog.OnTimeSetListener {

    private View menuView;
    /**
     * The player this menu acts on; it is fixed for the fragment's lifetime and compared in
     * onPlayerSelected.
     */
    private final int userId;
    /**
     * The last time chosen in the picker. While both this and pickedMinute are zero, the picker
     * opens at the current local time instead.
     */
    private int pickedHour;
    private int pickedMinute;

    public UserMenuFragment(int userId) {
        this.userId = userId;
    }

    /**
     * Recomputes every button's visibility from the controller's current state. It runs at
     * creation and on reselection only, so the buttons do not change by themselves while the menu
     * stays open.
     */
    private void updateButtonVisibility() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) return;

        LobbyClient controller = activity.gameController;
        Room gameRoom = controller.currentRoom;
        // Invite is shown only in a game room that has a free user slot, where this user is not
        // already present (looked up by the id as a name string). The game must not have started
        // or spectator room must remain, and the room's "r" variable, when set, must not exceed
        // the user's score; for example r=1200 with a score of 1100 hides the button.
        boolean showInvitation = gameRoom!=null
                && (!controller.gameStarted
                     || gameRoom.getSpectatorCount() < gameRoom.getMaxSpectators())
                && gameRoom.isGame()
                && gameRoom.getUserCount() < gameRoom.getMaxUsers()
                && gameRoom.getUserByName(""+userId) == null
                && (!gameRoom.containsVariable("r") || gameRoom.getVariable("r").getIntValue() <= activity.gameController.getPlayerScore(userId))
                ;
        this.menuView.findViewById(R.id.button_invite).setVisibility(showInvitation?View.VISIBLE:View.GONE);

        this.menuView.findViewById(R.id.button_send).setVisibility(controller.canSpeakTo(userId) ? View.VISIBLE : View.GONE);
        // Add-friend here and add-to-stop-list below share one condition: the user must be neither
        // a blocked nor an allowed buddy. Once either state is set, the matching remove button
        // appears instead.
        this.menuView.findViewById(R.id.button_add_friend).setVisibility(!controller.isBuddyBlocked(userId) && !controller.isBuddyAllowed(userId) ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_remove_friend).setVisibility(controller.isBuddyAllowed(userId) ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_mute).setVisibility(!controller.isMuted(userId) ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_unmute).setVisibility(controller.isMuted(userId) ? View.VISIBLE : View.GONE);
        // A complaint is offered only for a user who has a photo and is not already blocked.
        this.menuView.findViewById(R.id.button_complaint).setVisibility(!controller.isBlocked(userId) && controller.hasPhoto(userId) ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_remove_complaint).setVisibility(controller.isBlocked(userId) ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_add_to_stop_list).setVisibility(!controller.isBuddyBlocked(userId) && !controller.isBuddyAllowed(userId) ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_remove_from_stop_list).setVisibility(controller.isBuddyBlocked(userId) ? View.VISIBLE : View.GONE);

        // Kick requires moderator rights and the user's presence in the client's user manager. A
        // moderator sees an absent user's kick button as INVISIBLE, which keeps its layout space,
        // while non-moderators get GONE.
        boolean showKick = controller.isModerator()
                && controller.smartFox.getUserManager().getUserByName("" + userId) != null;
        this.menuView.findViewById(R.id.button_kick).setVisibility(controller.isModerator() ? showKick?View.VISIBLE:View.INVISIBLE : View.GONE);

        this.menuView.findViewById(R.id.button_ban).setVisibility(controller.isModerator() ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_lift_ban).setVisibility(controller.isAdmin() ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_accounts).setVisibility(controller.isAdmin() ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_find_messages).setVisibility(controller.isModerator() ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_admin_msg).setVisibility(controller.isModerator() ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_admin_msg_to_room).setVisibility(controller.isModerator() ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_remove_nickname).setVisibility(controller.isModerator() ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_remove_avatar).setVisibility(controller.isModerator() && controller.hasPhoto(userId) ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_block_avatar).setVisibility(controller.isModerator() && controller.hasPhoto(userId) ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_allow_avatar).setVisibility(controller.isAdmin() && !controller.hasPhoto(userId) ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_show_removed_avatar).setVisibility(controller.isAdmin() ? View.VISIBLE : View.GONE);
        // Find-players here and delete below require admin rights and an own player id below 10.
        this.menuView.findViewById(R.id.button_find_players).setVisibility(controller.isAdmin() && controller.getMyPlayerId()<10 ? View.VISIBLE : View.GONE);
        this.menuView.findViewById(R.id.button_delete).setVisibility(controller.isAdmin() && controller.getMyPlayerId()<10 ? View.VISIBLE : View.GONE);
    }

    // PlayerSelectionListener
    @Override
    public void onPlayerSelected(int playerId) {
        // Reacts only to a selection of the player this menu was built for.
        if (this.userId != playerId) return;
        MainActivity activity = (MainActivity)getActivity();
        if (activity==null) return;
        // Rebinds the card, then reattaches the root listener and focus before recomputing the
        // buttons, so button state matches the fresh data.
        activity.gameController.userCardBinder.bindUser(this.userId, this.menuView);
        this.menuView.setOnClickListener(this);
        this.menuView.requestFocus();
        updateButtonVisibility();
    }

    // BackHandler
    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity!=null) {
            activity.navigator.resumeGameIfVisible(this);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) return;
        LobbyClient controller = activity.gameController;

        activity.soundPlayer.playSound(R.raw.click);

        switch (v.getId()) {
            case R.id.avatar:
                activity.showScreenWithValue(Screen.USER_PHOTO, userId);
                break;
            case R.id.button_invite :
                controller.sendSeatRequest(userId);
                break;
            case R.id.button_send :
                AchievementTracker lockInfo = activity.gameController.achievementTracker;
                // Private chat is refused while handsPlayed is below publicChatHands; the menu still
                // closes.
                if (lockInfo.handsPlayed < lockInfo.publicChatHands) {
                    // The format receives publicChatHands first and handsPlayed second.
                    String message = String.format(activity.getString(R.string.CantChatInPrivate),
                            activity.gameController.achievementTracker.publicChatHands,
                            activity.gameController.achievementTracker.handsPlayed);
                    activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, message);
                    break;
                }
                activity.showScreenWithValue(Screen.CHAT, userId);
                break;
            case R.id.button_add_friend :
                controller.addBuddy(userId);
                break;
            case R.id.button_remove_friend :
                controller.sendRemoveBuddy(userId);
                break;
            case R.id.button_mute :
                controller.mutePlayer(userId);
                ChatFragment.notifyNewMessage(activity);
                break;
            case R.id.button_complaint :
                controller.blockPlayer(userId);
                break;
            case R.id.button_remove_complaint :
                controller.unblockPlayer(userId);
                break;
            case R.id.button_unmute :
                controller.unmutePlayer(userId);
                ChatFragment.notifyNewMessage(activity);
                break;
            case R.id.button_add_to_stop_list :
                controller.flagBuddy(userId);
                break;
            case R.id.button_kick:
                activity.showScreenWithValue(Screen.DIALOG_KICK_PLAYER, userId);
                break;
            case R.id.button_ban:
                activity.showScreenWithValue(Screen.DIALOG_BAN_PLAYER, userId);
                break;
            case R.id.button_lift_ban:
                controller.sendLiftBan(userId);
                break;
            case R.id.button_find_messages:
                controller.openChat(userId);
                break;
            case R.id.button_remove_from_stop_list :
                controller.removeBuddy(userId);
                break;
            case R.id.button_block_avatar:
                activity.showScreenWithValue(Screen.DIALOG_BLOCK_PHOTO, userId);
                break;
            case R.id.button_remove_avatar:
                // The RemovePhotoMessage text is sent to the user before the removal request
                // itself.
                controller.sendAdminMessage(userId, getString(R.string.RemovePhotoMessage));
                controller.sendRemoveAvatar(userId, false);
                break;
            case R.id.button_admin_msg:
                // Unlike the room variant below, this posts the action with the user id, so the
                // message dialog is aimed at this player; the room variant opens the dialog
                // without a value.
                activity.navigator.postAction(Screen.DIALOG_ADMIN_MESSAGE, userId);
                break;
            case R.id.button_admin_msg_to_room:
                activity.showScreen(Screen.DIALOG_ADMIN_MESSAGE);
                break;
            case R.id.button_remove_nickname:
                controller.sendChangeName(userId);
                break;
            case R.id.button_allow_avatar:
                controller.sendAdminAllowAvatar(userId);
                break;
            case R.id.button_accounts:
                controller.sendAdminLookup(userId);
                break;
            case R.id.button_delete:
                activity.showScreenWithValue(Screen.DIALOG_ADMIN_DELETE_PLAYER, userId);
                break;
            case R.id.button_show_removed_avatar:
                controller.sendShowRemovedAvatar(userId);
                break;
            case R.id.button_find_players:
                // The default time is worked out from the current moment. Wall-clock millis plus
                // the default zone's offset give local millis, and dividing by 60000 gives
                // minutes; a minute count of 1000 yields hour (1000/60)%24 = 16 and minute 1000%60
                // = 40.
                if (pickedHour==0 && pickedMinute==0) {
                    long now = System.currentTimeMillis();
                    now += TimeZone.getDefault().getOffset(now);
                    now = now/60000L; // minutes
                    pickedHour = (int) ((now / 60L)%24);
                    pickedMinute = (int) (now % 60);
                }
                // The final true selects 24-hour mode.
                new TimePickerDialog(activity, this, pickedHour, pickedMinute, true).show();
                // Returns before resumeGameIfVisible so the menu stays behind the picker;
                // onTimeSet sends the request once a time is chosen.
                return;
        }
        activity.navigator.resumeGameIfVisible(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.menuView!=null) {
            if (this.menuView.getParent()!=null) {
                ((ViewGroup)this.menuView.getParent()).removeView(this.menuView);
            }
            return this.menuView;
        }

        this.menuView = inflater.inflate(R.layout.user_menu, container, false);

        // Show info and ban status screen:
        MainActivity activity = (MainActivity)getActivity();
        if (activity!=null) {
            if (activity.gameController.isModerator()) {
                // For moderators a ban check on this user is requested, and ban_info is made
                // scrollable so it can hold long text.
                activity.gameController.sendAdminBanCheck(userId);
                ((TextView)menuView.findViewById(R.id.ban_info)).setMovementMethod(new ScrollingMovementMethod());
            }
            activity.gameController.userCardBinder.bindUser(this.userId, this.menuView);
            // Flag 4 stays set for this user while the menu exists and is cleared in onDetach.
            activity.gameController.playerRegistry.addFlags(userId, 4);
        }
        this.menuView.setOnClickListener(this);
        // Walks the whole tree: every Button gets this listener, image views only when their
        // avatar is cached, and other leaf views none.
        attachClickListeners(menuView);
        // Runs last, after the card has been bound and the listeners attached.
        updateButtonVisibility();
        return this.menuView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity activity = (MainActivity) getActivity();
        if (activity!=null) {
            // Pairs with the addFlags call in onCreateView, using the same flag value.
            activity.gameController.playerRegistry.clearFlagsFor(userId, 4);
        }
    }


    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity==null) return;

        // The choice is remembered so the next picker opens at it. Hour and minute are sent
        // exactly as picked, in the local time the dialog shows.
        pickedHour = hour;
        pickedMinute = minute;
        activity.gameController.sendFindPlayersInGame(userId, hour, minute);
    }

    /**
     * Recursive walk in which the ImageView test comes first. An ImageButton is an ImageView, so
     * it follows the cached-avatar rule rather than the Button branch.
     */
    public void attachClickListeners(View v) {
        if (v instanceof ImageView) {
            MainActivity activity = (MainActivity)getActivity();
            if (  activity!=null
               && activity.cacheManager.isCached(activity.gameController.getRegistryName(userId)) ) {
                v.setOnClickListener(this); // only a cached avatar is clickable
            }
        } else if (v instanceof Button) {
            v.setOnClickListener(this);
        } else if (v instanceof ViewGroup) {
            ViewGroup another = (ViewGroup)v;
            for (int i=0, c=another.getChildCount(); i<c; i++) {
                attachClickListeners(another.getChildAt(i));
            }
        }
    }
}
