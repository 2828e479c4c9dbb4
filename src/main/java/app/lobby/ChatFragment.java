/*
 * Shows the chat panel, with three tabs: the current room's chat, a common chat room from the
 * server's "Chats" group, and private messages. showRoom is the single mode switch. It saves the
 * outgoing room's scroll position, resolves which room to show, relabels and highlights the tabs,
 * sets the adapter filter and restores the scroll position. The static notify methods find this
 * fragment by the tag "CHAT" and route new room or private messages to keepScrollPosition, which
 * refreshes the adapter without jumping away from what the user was reading. Sending goes through
 * gameController, gated by hands-played thresholds, and the unsent draft lives in
 * gameController.savedText across pauses.
 */
package app.lobby;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

import app.game.Screen;
import app.game2.ResultBatch;
import app.game2.LobbyClient;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import welvedor.client.entities.Room;

/**
 * The mode is held in roomName and targetId. A non-null roomName shows that room; a null roomName
 * with targetId above 0 shows a private conversation; null with targetId 0 shows the private tab
 * with the input controls hidden.
 */
public class ChatFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, PlayerSelectionListener, BackHandler {
    public View rootView;
    public String roomName;

    private ChatAdapter adapter;
    /**
     * Room timestamp from when the user last saw the room, or 0 in private mode;
     * keepScrollPosition compares it with the current timestamp to tell whether unread messages
     * arrived.
     */
    private long lastReadCount;
    /**
     * Index 0 is the room tab, 1 the common tab and 2 the private tab, matching selectedTab in
     * showRoom and the branches in onClick.
     */
    private final int[] tabButtonIds = { R.id.button_room, R.id.button_common, R.id.button_private };

    /**
     * Index of the last visible list item and the pixel top of its view, enough to put the list
     * back at the same place.
     */
    static class ScrollState {
        public int position;
        public int offset;
    }

    /**
     * Private conversation partner, 0 for none; the constructor value is only held until
     * onCreateView hands it to showRoom.
     */
    public int targetId = 0;
    /**
     * Set only by the boolean constructor; when true, onCreateView zeroes the layout margins,
     * clears the background and skips tap-to-go-back on the root view.
     */
    private boolean embedded = false;

    /**
     * Room name to ScrollState; a room has an entry only if it was left scrolled away from its
     * last message.
     */
    private final HashMap scrollStates = new HashMap();

    public ChatFragment(int target) {
        targetId = target;
    }

    /**
     * In a private conversation the tab shows the partner's nick; otherwise it shows the unread
     * total over unmuted threads, e.g. counts 2 and 1 plus a muted 5 give "(3) Private".
     */
    private void updatePrivateButton() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        if (roomName == null && targetId > 0)
            ((TextView) rootView.findViewById(R.id.button_private)).setText(activity.gameController.getRegistryNick(targetId));
        else {
            int totalMessages = 0;
            // Holds the map's monitor while iterating, so other code synchronizing on chatThreads
            // cannot change it mid-loop.
            synchronized (activity.gameController.chatThreads) {
                for (int threadId : (Set<Integer>) activity.gameController.chatThreads.keySet())
                    if (!activity.gameController.isMuted(threadId))
                        totalMessages += ((ResultBatch) activity.gameController.chatThreads.get(threadId)).count;
            }
            ((TextView) rootView.findViewById(R.id.button_private)).setText((totalMessages > 0 ? "(" + totalMessages + ") " : "") + getString(R.string.Private));
        }
    }

    /**
     * Each notifier does nothing when no fragment tagged "CHAT" is present.
     */
    public static void notifyNewMessage(MainActivity mainActivity) {
        ChatFragment fragment = (ChatFragment) mainActivity.navigator.findFragmentByTag("CHAT");
        if (fragment != null)
            fragment.keepScrollPosition();
    }

    public static void notifyPrivateChanged(MainActivity mainActivity, int senderId) {
        ChatFragment fragment = (ChatFragment) mainActivity.navigator.findFragmentByTag("CHAT");
        if (fragment != null)
            fragment.onPrivateUpdate(senderId);
    }

    public static void notifyRoomMessage(MainActivity mainActivity, String roomName) {
        ChatFragment fragment = (ChatFragment) mainActivity.navigator.findFragmentByTag("CHAT");
        if (fragment != null)
            fragment.onRoomMessage(roomName);
    }

    /**
     * Captures the last visible item's index, id and top offset, refreshes the adapter, then
     * repositions only if the user was scrolled above the last item; at the bottom the list is
     * left to follow new messages.
     */
    private void keepScrollPosition() {
        ListView listView = (ListView) rootView.findViewById(R.id.chat_messages);
        int itemIndex = -1;
        int lastId = -1;
        int offset = 0;
        int itemCount = adapter.getCount();
        if (itemCount > 0) {
            itemIndex = listView.getLastVisiblePosition();
            if (itemIndex >= 0) {
                lastId = (int) listView.getItemIdAtPosition(itemIndex);
                View lastView = listView.getChildAt(listView.getChildCount() - 1);
                if (lastView != null)
                    offset = lastView.getTop();
            }
        }
        adapter.refresh();
        MainActivity activity = (MainActivity) getActivity();
        if (itemCount > 0 && itemIndex >= 0 && itemIndex < itemCount - 1) {
            int nextIndex;
            // Unread messages shift the position by the number of items added, e.g. index 10 of 20
            // items becomes 13 once there are 23.
            if (activity != null && roomName != null && lastReadCount != activity.gameController.getRoomState(roomName).timestamp) {
                // some new messages are not read
                nextIndex = itemIndex + (adapter.getCount() - itemCount);
            } else {
                // whole chat is read, stay on the last chat
                nextIndex = Math.min(itemIndex, listView.getCount() - 1);
                // The id now at the old index differs from the saved one, so items were removed
                // and the saved item must be found again by id.
                if (listView.getItemIdAtPosition(nextIndex) != lastId) {
                    // chat was trimmed, scroll up to the same place
                    int newLastId = (int) listView.getItemIdAtPosition(nextIndex);
                    // The id found is newer than the saved one, so the search start is lowered,
                    // never below 0.
                    if (newLastId > lastId)
                        nextIndex = Math.max(0, nextIndex - newLastId - lastId);
                    int max = listView.getCount() - 1;
                    // do binary search
                    while (nextIndex < max) {
                        int middle = (max + nextIndex) / 2;
                        int middleId = (int) listView.getItemIdAtPosition(middle);
                        if (middleId == lastId) {
                            max = middle;
                            nextIndex = max;
                        }
                        else if (middleId < lastId)
                            nextIndex = middle + 1;
                        else {
                            // With distinct rising ids, lastId can sit no earlier than middle
                            // minus the id gap, e.g. middle 20 holding id 50 with lastId 45 puts
                            // it at 15 or later.
                            nextIndex = Math.max(nextIndex, middle - middleId + lastId);
                            max = middle;
                        }
                    }
                    nextIndex = max;
                }
            }
            if (nextIndex >= 0) {
                // getTop is measured from the list's edge while setSelectionFromTop counts from
                // inside the padding, hence the subtraction.
                listView.setSelectionFromTop(nextIndex, offset - listView.getPaddingTop());
                // Re-measures the list at its current exact width and height right after the
                // selection change.
                listView.measure(View.MeasureSpec.makeMeasureSpec(
                            listView.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(
                                listView.getHeight(), View.MeasureSpec.EXACTLY));
            }
        }
        // Marks everything now loaded as read, so the next call counts only later messages.
        if (activity != null && roomName != null)
            lastReadCount = activity.gameController.getRoomState(roomName).timestamp;
    }

    /**
     * Looks for a "Chats" room named like the device's display language, ignoring case, and
     * returns the server's spelling; with no match it falls back to "Chat". The local roomName
     * hides the field.
     */
    private String defaultRoomName() {
        String roomName = Locale.getDefault().getDisplayLanguage();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            List<Room> rooms = activity.gameController.smartFox.getRoomListFromGroup("Chats");
            if (rooms != null) {
                for (Room room : rooms)
                    if (room.getName().equalsIgnoreCase(roomName))
                        return room.getName();
            }
        }
        return "Chat";
    }

    /**
     * True only with an attached activity and when gameController reports other chats.
     */
    private boolean isConnected() {
        MainActivity activity = (MainActivity) getActivity();
        return activity != null && activity.gameController.hasOtherChats();
    }

    /**
     * Reattaches the adapter. A saved position is used only if it lies within the list and before
     * the last item; otherwise the list jumps to the last message.
     */
    private void applyScrollState() {
        if (roomName == null)
            return;
        ScrollState state = (ScrollState) scrollStates.get(roomName);
        ListView listView = (ListView) rootView.findViewById(R.id.chat_messages);
        listView.setAdapter(adapter);
        int index = adapter.getCount();
        if (state != null && index > 0 && state.position < index - 1 && state.position >= 0) {
            listView.setSelectionFromTop(state.position, state.offset - listView.getPaddingTop());
        } else
            listView.setSelection(adapter.getCount() - 1);
    }

    /**
     * Clears any old entry first, so an empty list or a view at the bottom leaves the room without
     * a saved state.
     */
    private void saveScrollState() {
        if (roomName == null)
            return;
        ListView listView = (ListView) rootView.findViewById(R.id.chat_messages);
        int index = adapter.getCount();
        scrollStates.remove(roomName);
        if (index > 0) {
            ScrollState state = new ScrollState();
            state.position = listView.getLastVisiblePosition();
            if (state.position < adapter.getCount() - 1) {
                // last message is not visible
                View lastView = listView.getChildAt(listView.getChildCount() - 1);
                state.offset = lastView == null ? 0 : lastView.getTop();
                // save exact scroll position in the room
                scrollStates.put(roomName, state);
            } else {
                // last message visible -- save no scrolling state. follow the chat from the beginning next time
                scrollStates.remove(roomName);
            }
        }
    }

    /**
     * Private messages need canSpeakTo(targetId); room messages are gated by the checks below.
     * Empty input is ignored.
     */
    private void sendMessage() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        String message = ((EditText) rootView.findViewById(R.id.edit_text)).getText().toString();
        if (message == null || message.length() <= 0)
            return;
        if (roomName != null || activity.gameController.canSpeakTo(targetId)) {
            ((EditText) rootView.findViewById(R.id.edit_text)).setText("");
            if (roomName == null)
                activity.gameController.sendPrivateMessage(targetId, message);
            else {
                // These checks use the player's current room, which need not be roomName; with no
                // current room the message goes to roomName through the last branch.
                Room room = activity.gameController.currentRoom;
                // In games that are not friendly, speaking needs ratedChatHands hands played, and in
                // rated groups publicChatHands hands; failing either shows a dialog with the required
                // and played counts.
                if (room != null && (!room.isGame() || activity.gameController.isFriendlyRoom() || activity.gameController.achievementTracker.handsPlayed >= activity.gameController.achievementTracker.ratedChatHands) && (!activity.gameController.currentRoom.getGroupId().equals("Rated_Games") || activity.gameController.achievementTracker.handsPlayed >= activity.gameController.achievementTracker.publicChatHands))
                    activity.gameController.sendPublicMessage(roomName, message);
                else if (activity.gameController.currentRoom != null && activity.gameController.currentRoom.isGame()) {
                    // The format takes the required hand count first and the played count second.
                    activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.CantChatInRated), activity.gameController.achievementTracker.ratedChatHands, activity.gameController.achievementTracker.handsPlayed));
                } else if (activity.gameController.currentRoom != null) {
                    activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.CantChatInPublic), activity.gameController.achievementTracker.publicChatHands, activity.gameController.achievementTracker.handsPlayed));
                } else
                    activity.gameController.sendPublicMessage(roomName, message);
            }
            // The draft is dropped so onCreateView does not restore text that was handled here.
            activity.gameController.savedText = null;
        }
    }

    /**
     * Only relabels while connected: the viewed room if it is a chat room, else pendingLogin.token
     * if set, else the language default; "Chat" is shown as the localized Common label.
     */
    private void updateCommonButton() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        String roomName;
        if (isConnected()) {
            if (this.roomName != null && LobbyClient.isChatRoom(activity.gameController.smartFox.getRoomByName(this.roomName)))
                roomName = this.roomName;
            else if (!activity.gameController.pendingLogin.token.isEmpty())
                roomName = activity.gameController.pendingLogin.token;
            else
                roomName = defaultRoomName();
            if (roomName.equals("Chat"))
                roomName = getString(R.string.Common);
            ((TextView) rootView.findViewById(R.id.button_common)).setText(roomName);
        }
    }

    /**
     * An empty roomName means "pick a common room": "Chat" when not connected, the token room if
     * it exists and tokenVersion equals the current "Chats" room count, otherwise the language
     * default plus the language picker.
     */
    public void showRoom(String roomName, int targetId) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;

        // && binds tighter than ||: return when the same room is asked for again, or when the same
        // private target is asked for again.
        if (roomName != null && roomName.equals(this.roomName) || roomName == null && this.roomName == null && this.targetId == targetId)
            return;
        // Must run before the fields change, so the scroll state is stored under the room being
        // left.
        saveScrollState();
        if (roomName != null && roomName.isEmpty()) {
            if (!isConnected())
                roomName = "Chat";
            else if (!activity.gameController.pendingLogin.token.isEmpty() && activity.gameController.smartFox.getRoomByName(activity.gameController.pendingLogin.token) != null && activity.gameController.pendingLogin.tokenVersion == activity.gameController.smartFox.getRoomListFromGroup("Chats").size())
                roomName = activity.gameController.pendingLogin.token;
            else {
                roomName = defaultRoomName();
                activity.navigator.showFragment(new ChatLanguageFragment(this));
            }
        }
        this.roomName = roomName;
        this.targetId = targetId;
        updateCommonButton();
        updatePrivateButton();

        if (roomName != null && LobbyClient.isChatRoom(activity.gameController.smartFox.getRoomByName(roomName)))
            activity.gameController.loadRoomHistory(roomName);
        ((ListView) rootView.findViewById(R.id.chat_messages)).setStackFromBottom(roomName != null || targetId != 0);
        // 2 for private, 1 for a room in the chat group, 0 for any other room such as the current
        // game.
        int selectedTab = roomName == null ? 2 : LobbyClient.isChatRoom(activity.gameController.smartFox.getRoomByName(roomName)) ? 1 : 0;
        // While connected the common tab uses arrow drawables, since a click on it can open the
        // language picker.
        for (int i = 0; i < 3; ++i)
            if (i == 1 && isConnected())
                rootView.findViewById(tabButtonIds[i]).setBackgroundResource(i == selectedTab ? R.drawable.chat_button_arrow_light : R.drawable.chat_button_arrow);
            else
                rootView.findViewById(tabButtonIds[i]).setBackgroundResource(i == selectedTab ? R.drawable.chat_send_button_light : R.drawable.chat_button);
        adapter.setFilter(roomName, targetId);
        // Messages already present when a room opens count as read.
        lastReadCount = roomName == null ? 0 : activity.gameController.getRoomState(roomName).timestamp;
        rootView.findViewById(R.id.chat_controls).setVisibility(roomName == null && targetId == 0 ? View.GONE : View.VISIBLE);
        // The plus button shows only while viewing the current room in a started game with
        // gameListener inactive.
        rootView.findViewById(R.id.button_plus).setVisibility(activity.gameController.gameStarted && !activity.gameListener.isActive() && roomName != null && activity.gameController.currentRoom != null && roomName.equals(activity.gameController.currentRoom.getName()) ? View.VISIBLE : View.GONE);
        // gameType 2 hides the send button and input everywhere except private conversations.
        rootView.findViewById(R.id.button_send).setVisibility(activity.gameController.gameType == 2 && targetId == 0 ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.edit_text).setVisibility(activity.gameController.gameType == 2 && targetId == 0 ? View.GONE : View.VISIBLE);
        // Runs last, after the filter change, so the adapter count belongs to the new room.
        applyScrollState();
    }

    /**
     * The private tab label is always refreshed. With no partner open the thread list is
     * re-filtered; in an open conversation only the partner's messages trigger a refresh.
     */
    public void onPrivateUpdate(int senderId) {
        updatePrivateButton();
        if (roomName == null)
            if (targetId == 0)
                adapter.setFilter(null, targetId);
            else if (senderId == targetId)
                keepScrollPosition();
    }

    /**
     * Messages for other rooms are ignored; roomName must not be null.
     */
    public void onRoomMessage(String roomName) {
        if (!roomName.equals(this.roomName))
            return;
        keepScrollPosition();
    }

    /**
     * Redraws the list only when a view tagged with that id is on screen, but refreshes avatars
     * every time.
     */
    @Override
    public void onPlayerSelected(int id) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        if (rootView.findViewWithTag(id) != null)
            adapter.notifyDataSetChanged();
        refreshAvatars();
    }

    /**
     * From a private conversation, back returns to the private tab; otherwise the navigator
     * decides. Back is always consumed.
     */
    @Override
    public boolean onBackPressed() {
        if (roomName == null && targetId != 0) {
            showRoom(null, 0);
            return true;
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.navigator.resumeGameIfVisible(this);
        return true;
    }

    /**
     * The checks are not exclusive, but each view id matches at most one of them. A tap on the
     * root view acts as back.
     */
    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        activity.soundPlayer.playSound(R.raw.click);
        if (v == rootView)
            onBackPressed();
        if (v.getId() == R.id.button_plus)
            activity.showScreen(Screen.CHAT_TEMPLATES);
        for (int i = 0; i < 3; ++i)
            if (v.getId() == tabButtonIds[i]) {
                if (i == 0) {
                    if (activity.gameController.currentRoom != null)
                        showRoom(activity.gameController.currentRoom.getName(), 0);
                }
                else if (i == 1) {
                    // Opens the language picker when connected and viewing a room other than the
                    // current one; otherwise shows the token room, and an empty token goes through
                    // showRoom's empty-name branch.
                    if (isConnected() && roomName != null && (activity.gameController.currentRoom == null || !activity.gameController.currentRoom.getName().equals(roomName)))
                        activity.navigator.showFragment(new ChatLanguageFragment(this));
                    else
                        showRoom(activity.gameController.pendingLogin.token, 0);
                }
                else if (i == 2)
                    showRoom(null, 0);
            }
        if (v.getId() == R.id.button_send)
            sendMessage();
    }

    /**
     * Chooses the first view: the current room when the game and hand thresholds allow, the
     * private tab when they don't, else a common room via the empty name.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chat, container, false);

        MainActivity activity = (MainActivity) getActivity();
        adapter = new ChatAdapter(activity);
        if (targetId == 0) {
            // show room first time
            String roomName = null;
            // targetId is set to 1 only so that showRoom's early return misses; showRoom then
            // stores 0 and opens the private tab.
            if (activity.gameController.currentRoom != null && (activity.gameController.gameType == 0 || activity.gameController.currentRoom.isGame() && !(activity.gameController.gameType == 2 && !activity.gameController.gameStarted)) && (activity.gameController.currentRoom.getGroupId().equals("Rated_Games") && activity.gameController.achievementTracker.handsPlayed >= activity.gameController.achievementTracker.ratedChatHands || activity.gameController.achievementTracker.handsPlayed >= activity.gameController.achievementTracker.publicChatHands || activity.gameController.currentRoom.isGame()))
                roomName = activity.gameController.currentRoom.getName();
            else if (activity.gameController.gameType != 0 || activity.gameController.achievementTracker.handsPlayed < activity.gameController.achievementTracker.publicChatHands)
                targetId = 1;
            else
                roomName = "";
            showRoom(roomName, 0);
        } else {
            // The field is reset to 0 so that showRoom(null, target) does not match its early
            // return.
            int target = targetId;
            targetId = 0;
            showRoom(null, target);
        }
        if (embedded) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.findViewById(R.id.chat_encompassing_layout).getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            rootView.findViewById(R.id.chat_encompassing_layout).setLayoutParams(params);
        } else if (activity.gameController.currentRoom == null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.findViewById(R.id.chat_encompassing_layout).getLayoutParams();
            if (getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels)
                params.setMargins(0, params.topMargin / 2, 0, params.bottomMargin);
            else
                params.setMargins(params.leftMargin, 0, params.rightMargin, 0);
            rootView.findViewById(R.id.chat_encompassing_layout).setLayoutParams(params);
        }
        // Hides the whole tab bar, the parent of the room button.
        if (activity.gameController.seatMode == 2 && (activity.gameController.gameType != 0 || activity.gameController.currentRoom == null && !isConnected()) || activity.gameController.achievementTracker.handsPlayed < activity.gameController.achievementTracker.publicChatHands)
            ((View) rootView.findViewById(R.id.button_room).getParent()).setVisibility(View.GONE);
        rootView.findViewById(R.id.button_room).setVisibility(activity.gameController.currentRoom == null || (activity.gameController.gameType != 0 || activity.gameController.achievementTracker.handsPlayed < activity.gameController.achievementTracker.publicChatHands) && (!activity.gameController.currentRoom.isGame() || activity.gameController.gameType == 2 && !activity.gameController.gameStarted) ? View.GONE : View.VISIBLE);
        // The common tab appears only in gameType 0 once publicChatHands hands are played.
        rootView.findViewById(R.id.button_common).setVisibility(activity.gameController.gameType == 0 && activity.gameController.achievementTracker.handsPlayed >= activity.gameController.achievementTracker.publicChatHands ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.button_private).setVisibility(activity.gameController.seatMode == 2 || activity.gameController.achievementTracker.handsPlayed < activity.gameController.achievementTracker.publicChatHands ? View.GONE : View.VISIBLE);
        ((ListView) rootView.findViewById(R.id.chat_messages)).setAdapter(adapter);
        // Restores the draft that onPause saved.
        if (activity.gameController.savedText != null)
            ((EditText) rootView.findViewById(R.id.edit_text)).setText(activity.gameController.savedText);
        ((EditText) rootView.findViewById(R.id.edit_text)).setOnEditorActionListener(this);
        rootView.findViewById(R.id.edit_text).requestFocus();
        rootView.findViewById(R.id.button_plus).setOnClickListener(this);
        rootView.findViewById(R.id.button_send).setOnClickListener(this);
        for (int i = 0; i < 3; ++i)
            rootView.findViewById(tabButtonIds[i]).setOnClickListener(this);
        // Standalone, a tap on the background closes the chat like back; embedded, the background
        // is transparent.
        if (!embedded)
            rootView.setOnClickListener(this);
        else
            rootView.setBackgroundColor(0);
        return rootView;
    }

    /**
     * Leaves the chat rooms, drops focus from the input and hides the soft keyboard if a view has
     * focus.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        activity.gameController.leaveChatRooms();
        rootView.findViewById(R.id.edit_text).clearFocus();
        if (activity.getCurrentFocus() != null)
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Sends on the IME send action or on an Enter key-down (action 0, key code 66) from a
        // hardware keyboard.
        if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND || event != null && event.getAction() == 0 && event.getKeyCode() == 66) {
            sendMessage();
            return true;
        }
        return false;
    }

    /**
     * Keeps the unsent input in gameController so it survives this fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.gameController.savedText = ((EditText) rootView.findViewById(R.id.edit_text)).getText().toString();
    }

    /**
     * targetId stays 0, so onCreateView picks the starting room itself.
     */
    public ChatFragment(boolean embedded) {
        this.embedded = embedded;
    }
}
