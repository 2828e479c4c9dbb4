/*
 * Runs end-to-end Robolectric tests in which several MainActivity clients register against
 * LocalServer, are driven through the lobby fragments by setting text and clicking views, and are
 * checked against what another client or the server then holds. Each action that shows a screen is
 * followed by idling the main looper, so fragment transactions finish before views are looked up.
 * Cross-client effects arrive asynchronously and are polled with waitFor rather than checked at
 * once. The helpers find the latest fragment of a type, search adapters for an item and walk view
 * trees for text. LocalServer's shared instance and the static LobbyClient.serverHost are reset
 * before each test, so accounts and privileges never carry over between tests.
 */
package app.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import androidx.fragment.app.Fragment;

import app.game.Screen;
import app.game.TableFragment;
import app.game2.LobbyClient;
import app.game2.ServerMessage;
import app.soldanor.GameSettingsStore;
import app.soldanor.Rules;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.SettingsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welvedor.server.LocalServer;

/**
 * Two clients of the app on the server stand-in: chat, friends list and player search, each
 * driven through the lobby screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyScreensTest {

    /**
     * serverHost is static and read by every client, so it has to be set before player() builds
     * any activity; reset() clears the accounts left by the previous test.
     */
    @Before
    public void setUp() {
        LocalServer.reset();
        LobbyClient.serverHost = "127.0.0.1";
    }

    /** Registers through the app (Ext r), which then logs the player in. */
    private static MainActivity player(String nick) throws InterruptedException {
        // setup() takes the activity through create, start and resume. The looper is then idled so
        // work it posted runs before registration starts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.gameController.register(nick.toLowerCase() + "@example.com", nick, "secret1");
        waitFor(() -> activity.gameController.isLoggedInUser()
                && activity.gameLoop.currentScreen instanceof AvatarInfoScreen);
        return activity;
    }

    /** The topmost fragment of this type. */
    private static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        // Keeps the last match in the manager's fragment list rather than the first. Returns null
        // when none matches, which several waits and an assertEquals(null, ...) rely on.
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                found = type.cast(f);
        return found;
    }

    private static boolean lists(View root, int listId, Object item) {
        // Items are compared with equals, so a boxed int player id matches an adapter that holds
        // Integer ids. An empty adapter gives false.
        Adapter adapter = ((AdapterView) root.findViewById(listId)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (item.equals(adapter.getItem(i)))
                return true;
        return false;
    }

    private static boolean roomShows(MainActivity activity, String roomName, String text) {
        // Iterates over a copy of the room's items, and casts each one to ServerMessage, so any
        // other item type throws.
        for (Object item : new ArrayList<Object>(activity.gameController.getRoomState(roomName).items))
            if (((ServerMessage) item).text.contains(text))
                return true;
        return false;
    }

    private static boolean showsText(View view, String text) {
        // Searches depth first and matches substrings. Buttons and EditTexts are TextViews, so
        // their text counts too.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static boolean dialogShows(MainActivity activity, String text) {
        // Only dialog fragments whose view already exists are searched, so a dialog still being
        // created reads as not shown.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && f.getView() != null && showsText(f.getView(), text))
                return true;
        return false;
    }

    /** Opens the player menu on another player and taps one of its buttons. */
    private static void menuTap(MainActivity activity, int playerId, int buttonId) {
        // The player id is handed to the menu screen as its value, and the looper is idled so the
        // fragment's view exists before lookup.
        activity.showScreenWithValue(Screen.USER_MENU, playerId);
        shadowOf(Looper.getMainLooper()).idle();
        View button = shown(activity, UserMenuFragment.class).getView().findViewById(buttonId);
        // Requiring the button to be visible makes the test fail when the menu does not offer this
        // action to the current player, for example without moderator rights.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in again with the account saved for this e-mail address. */
    private static void logInAgain(MainActivity activity, String email) {
        LobbyClient client = activity.gameController;
        // Finds the saved credential slot whose accountId is the e-mail. loginWithSlot only starts
        // the login, so callers wait for isLoggedInUser themselves.
        for (int slot = 0; slot < client.credentialStore.getEntryCount(); slot++)
            if (client.credentialStore.getEntry(slot).accountId.equals(email)) {
                client.loginWithSlot(slot);
                return;
            }
        throw new AssertionError("no saved account " + email);
    }

    private static boolean showsMessage(MainActivity activity, String text) {
        ChatFragment chat = shown(activity, ChatFragment.class);
        // Returns false instead of throwing while the chat fragment or its view does not exist
        // yet, so the check can be polled inside waitFor.
        if (chat == null || chat.getView() == null)
            return false;
        Adapter adapter = ((AdapterView) chat.getView().findViewById(R.id.chat_messages)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof ServerMessage && ((ServerMessage) adapter.getItem(i)).text.contains(text))
                return true;
        return false;
    }

    @Test
    public void chatMessageReachesTheOtherPlayerOnce() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        ann.showScreen(Screen.CHAT);
        bob.showScreen(Screen.CHAT);
        // Both clients must have joined "Chat" before Ann sends, so Bob gets the message live
        // rather than only from history.
        waitFor(() -> ann.gameController.smartFox.getRoomByName("Chat").isJoined()
                && bob.gameController.smartFox.getRoomByName("Chat").isJoined());

        View chat = shown(ann, ChatFragment.class).getView();
        ((EditText) chat.findViewById(R.id.edit_text)).setText("hello Bob");
        chat.findViewById(R.id.button_send).performClick();

        waitFor(() -> showsMessage(bob, "hello Bob"));
        // the list's top rows ask for older history (Ext h), which has nothing before Bob joined;
        // once that request is out, the message has not come back as history
        waitFor(() -> bob.gameController.getRoomState("Chat").muted);
        // A message's code holds the sender's player id. The list must come out as exactly "[hello
        // Bob]"; a second delivery would show up as "[hello Bob, hello Bob]".
        ArrayList<String> fromAnn = new ArrayList<>();
        for (Object item : new ArrayList<Object>(bob.gameController.getRoomState("Chat").items))
            if (((ServerMessage) item).code == ann.gameController.getMyPlayerId())
                fromAnn.add(((ServerMessage) item).text);
        assertEquals("[hello Bob]", fromAnn.toString());
    }

    @Test
    public void chatLanguagePopupStopsFollowingTheLayoutOnceClosed() throws Exception {
        MainActivity ann = player("Ann");
        ann.showScreen(Screen.CHAT);
        shadowOf(Looper.getMainLooper()).idle();
        // The language popup is shown on top of the chat fragment it belongs to, then closed with
        // Back.
        ann.navigator.showFragment(new ChatLanguageFragment(shown(ann, ChatFragment.class)));
        shadowOf(Looper.getMainLooper()).idle();
        ann.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shown(ann, ChatLanguageFragment.class));
        // Reads the decor view's private global-layout listener list through reflection, since
        // ViewTreeObserver gives no public way to list its listeners. The closed popup must not be
        // among them.
        Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        Object listeners = field.get(ann.getWindow().getDecorView().getViewTreeObserver());
        field = listeners.getClass().getDeclaredField("mData");
        field.setAccessible(true);
        for (Object listener : (ArrayList<?>) field.get(listeners))
            assertFalse(listener instanceof ChatLanguageFragment);
    }

    @Test
    public void translateItemIsAddedBesideItemsWhoseIntentHasNoAction() {
        // A PopupMenu with no anchor is built only to get a Menu instance to prepare.
        Menu menu = new PopupMenu(RuntimeEnvironment.getApplication(), null).getMenu();
        // The item's intent names a component but carries no action.
        menu.add("Share").setIntent(new Intent().setClassName("com.example.notes", "com.example.notes.Share"));
        new TranslateMenuCallback("Translate", new Intent(Intent.ACTION_PROCESS_TEXT)).onPrepareActionMode(null, menu);
        // The translate item must land at index 1, right after the existing Share item.
        assertEquals("Translate", menu.getItem(1).getTitle().toString());
    }

    @Test
    public void privateMessageReachesTheOtherPlayer() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        int annId = ann.gameController.getMyPlayerId();

        ann.showScreenWithValue(Screen.USER_MENU, bob.gameController.getMyPlayerId());
        shadowOf(Looper.getMainLooper()).idle();
        // The menu's send button on another player opens the private chat with him.
        shown(ann, UserMenuFragment.class).getView().findViewById(R.id.button_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View chat = shown(ann, ChatFragment.class).getView();
        ((EditText) chat.findViewById(R.id.edit_text)).setText("psst Bob");
        chat.findViewById(R.id.button_send).performClick();

        // Bob's client must hold a chat thread keyed by Ann's id before the chat screen for her is
        // opened.
        waitFor(() -> bob.gameController.chatThreads.containsKey(annId));
        bob.showScreenWithValue(Screen.CHAT, annId);
        waitFor(() -> showsMessage(bob, "psst Bob"));
    }

    @Test
    public void chatHistoryShowsEarlierMessages() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        ann.showScreen(Screen.CHAT);
        waitFor(() -> ann.gameController.smartFox.getRoomByName("Chat").isJoined());
        View chat = shown(ann, ChatFragment.class).getView();
        ((EditText) chat.findViewById(R.id.edit_text)).setText("before you came");
        chat.findViewById(R.id.button_send).performClick();
        // The message has to be in Ann's own list before Bob opens the chat, so it already exists
        // when he joins.
        waitFor(() -> showsMessage(ann, "before you came"));

        // Bob joins afterwards: the room's history (Ext h) brings the message
        bob.showScreen(Screen.CHAT);
        waitFor(() -> showsMessage(bob, "before you came"));
    }

    @Test
    public void quickChatReachesTheTable() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        // Creates a friendly table with no name and no password, using the stored game settings as
        // rules.
        ann.gameController.sendCreateRoom(null, null, 0, true, new Rules(GameSettingsStore.settings));
        waitFor(() -> ann.gameController.isFriendlyRoom());
        int roomId = ann.gameController.currentRoom.getId();
        String table = ann.gameController.currentRoom.getName();
        // Bob's client learns of friendly rooms only after subscribing, hence the wait for the
        // room id before joining with no password.
        bob.gameController.subscribeFriendlyGames();
        waitFor(() -> bob.gameController.smartFox.getRoomById(roomId) != null);
        bob.gameController.joinRoomWithPassword(roomId, null);
        waitFor(() -> bob.gameController.currentRoom != null && bob.gameController.currentRoom.getId() == roomId);

        ann.showScreen(Screen.CHAT_TEMPLATES);
        shadowOf(Looper.getMainLooper()).idle();
        ListView templates = shown(ann, ChatTemplatesFragment.class).getView().findViewById(R.id.chat_templates);
        // The text of the first template is read before it is tapped, so the check does not depend
        // on the template strings.
        String text = (String) templates.getAdapter().getItem(0);
        templates.performItemClick(null, 0, 0);

        // Bob's room state for the table is looked up by the room name Ann's client reported.
        waitFor(() -> roomShows(bob, table, text));
    }

    @Test
    public void wrongTablePasswordSaysSo() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        // This table is protected with "secret", and Bob types "guess" below.
        ann.gameController.sendCreateRoom(null, "secret", 0, true, new Rules(GameSettingsStore.settings));
        waitFor(() -> ann.gameController.isFriendlyRoom());
        int roomId = ann.gameController.currentRoom.getId();
        bob.gameController.subscribeFriendlyGames();
        waitFor(() -> bob.gameController.smartFox.getRoomById(roomId) != null);

        // the table picked in the list, as RoomListFragment opens it
        bob.navigator.postAction(Screen.ROOM_DETAILS, bob.gameController.smartFox.getRoomById(roomId));
        shadowOf(Looper.getMainLooper()).idle();
        View details = shown(bob, RoomFragment.class).getView();
        ((EditText) details.findViewById(R.id.edit_password)).setText("guess");
        details.findViewById(R.id.button_join).performClick();
        // The wrong password must raise the error dialog with the Error21 text.
        waitFor(() -> dialogShows(bob, bob.getString(R.string.Error21)));
    }

    @Test
    public void friendAddedShowsInTheList() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        int bobId = bob.gameController.getMyPlayerId();

        ann.showScreenWithValue(Screen.USER_MENU, bobId);
        shadowOf(Looper.getMainLooper()).idle();
        shown(ann, UserMenuFragment.class).getView().findViewById(R.id.button_add_friend).performClick();
        // The friends screen is opened only after Ann's client counts Bob as an allowed buddy.
        waitFor(() -> ann.gameController.isBuddyAllowed(bobId));

        ann.showScreen(Screen.FRIENDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lists(shown(ann, FriendsListFragment.class).getView(), R.id.friends_list, bobId));
    }

    @Test
    public void playerPutOnTheStopListShowsThere() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        int bobId = bob.gameController.getMyPlayerId();

        menuTap(ann, bobId, R.id.button_add_to_stop_list);
        // Buddy names are player ids written as strings. The wait needs the buddy both to exist
        // and to be marked blocked.
        waitFor(() -> ann.gameController.smartFox.getBuddyManager().getBuddyByName("" + bobId) != null
                && ann.gameController.smartFox.getBuddyManager().getBuddyByName("" + bobId).isBlocked());

        ann.showScreen(Screen.BLACK_LIST);
        shadowOf(Looper.getMainLooper()).idle();
        // The stop list and the friends screen both use FriendsListFragment with the same list id.
        // Bob must be listed in the first and absent from the second.
        View stopList = shown(ann, FriendsListFragment.class).getView();
        assertTrue(lists(stopList, R.id.friends_list, bobId));
        ann.showScreen(Screen.FRIENDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lists(shown(ann, FriendsListFragment.class).getView(), R.id.friends_list, bobId));
    }

    @Test
    public void privateMessagesFromFriendsOnlyKeepOthersOut() throws Exception {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        int annId = ann.gameController.getMyPlayerId(), bobId = bob.gameController.getMyPlayerId();
        ann.showScreen(Screen.EDIT_NAME_AND_PASSWORD);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) shown(ann, AccountSettingsFragment.class).getView().findViewById(R.id.pm_status_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> LocalServer.get().account(annId).pmMode == 1);

        bob.gameController.sendPrivateMessage(annId, "from a stranger");
        // Ann's client handles the message before she adds Bob (the stand-in's buddy list is read live).
        java.lang.reflect.Method events = welvedor.client.SmartFox.class.getDeclaredMethod("worker");
        events.setAccessible(true);
        ((java.util.concurrent.ExecutorService) events.invoke(ann.gameController.smartFox)).submit(() -> { }).get();
        ann.gameController.addBuddy(bobId);
        waitFor(() -> ann.gameController.isBuddyAllowed(bobId));
        bob.gameController.sendPrivateMessage(annId, "from a friend");

        ann.showScreenWithValue(Screen.CHAT, bobId);
        waitFor(() -> showsMessage(ann, "from a friend"));
        // This is checked only after the later message from the same sender has shown, so the
        // earlier one has had its chance to arrive.
        assertFalse(showsMessage(ann, "from a stranger"));
    }

    @Test
    public void stopListedPlayersPrivateMessageDoesNotArrive() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        int annId = ann.gameController.getMyPlayerId(), bobId = bob.gameController.getMyPlayerId();
        menuTap(ann, bobId, R.id.button_add_to_stop_list);
        // Waits for both the client's own flag and the SmartFox buddy's blocked state.
        waitFor(() -> ann.gameController.isBuddyBlocked(bobId)
                && ann.gameController.smartFox.getBuddyManager().getBuddyByName("" + bobId).isBlocked());

        bob.gameController.sendPrivateMessage(annId, "while stopped");
        // Bob is unblocked between the two messages, so only the one sent while blocked should be
        // missing.
        menuTap(ann, bobId, R.id.button_remove_from_stop_list);
        waitFor(() -> !ann.gameController.isBuddyBlocked(bobId));
        bob.gameController.sendPrivateMessage(annId, "after the stop");

        ann.showScreenWithValue(Screen.CHAT, bobId);
        waitFor(() -> showsMessage(ann, "after the stop"));
        assertFalse(showsMessage(ann, "while stopped"));
    }

    @Test
    public void mutedPlayersChatMessagesAreHidden() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        int bobId = bob.gameController.getMyPlayerId();
        ann.showScreen(Screen.CHAT);
        bob.showScreen(Screen.CHAT);
        // Ann's client must see Bob in the Chat room before he sends, so his message reaches her.
        waitFor(() -> ann.gameController.smartFox.getRoomByName("Chat").getUserByName("" + bobId) != null);
        View chat = shown(bob, ChatFragment.class).getView();
        ((EditText) chat.findViewById(R.id.edit_text)).setText("noise");
        chat.findViewById(R.id.button_send).performClick();
        waitFor(() -> showsMessage(ann, "noise"));

        menuTap(ann, bobId, R.id.button_mute);
        ListView messages = shown(ann, ChatFragment.class).getView().findViewById(R.id.chat_messages);
        // Scans up to the first ServerMessage row from Bob. The loop has no bound and relies on
        // that row being in the adapter.
        int row = 0;
        while (!(messages.getAdapter().getItem(row) instanceof ServerMessage)
                || ((ServerMessage) messages.getAdapter().getItem(row)).code != bobId)
            row++;
        // A fresh row is built with no convertView, so its visibility comes only from the
        // adapter's binding for a muted sender.
        View shownRow = messages.getAdapter().getView(row, null, messages);
        assertEquals(View.GONE, shownRow.findViewById(R.id.message).getVisibility());
    }

    @Test
    public void achievementsShowWhatThePlayedGamesUnlocked() throws InterruptedException {
        MainActivity ann = player("Ann");
        // The game count is changed on the server only, so Ann disconnects and logs in again for
        // her client to load it.
        LocalServer.get().accountByEmail("ann@example.com").games = 10;
        ann.gameController.disconnect();
        waitFor(() -> !ann.gameController.isActive());
        logInAgain(ann, "ann@example.com");
        waitFor(() -> ann.gameController.isLoggedInUser());

        ann.showScreen(Screen.ACHIEVEMENTS);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shown(ann, AchievementsFragment.class).getView().findViewById(R.id.achievements);
        // 10 games: the first (10 games) is won, the second (100 games) is a tenth done
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.title).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.progress).getVisibility());
        // The second achievement needs 100 games, and 10 of 100 is shown as "10%".
        assertEquals("10%", ((TextView) second.findViewById(R.id.seekbar_value)).getText().toString());
    }

    @Test
    public void changedPasswordLetsThePlayerBackIn() throws InterruptedException {
        MainActivity ann = player("Ann");
        ann.showScreen(Screen.EDIT_NAME_AND_PASSWORD);
        shadowOf(Looper.getMainLooper()).idle();
        View settings = shown(ann, AccountSettingsFragment.class).getView();
        ((EditText) settings.findViewById(R.id.edit_password)).setText("secret1");
        ((EditText) settings.findViewById(R.id.new_password)).setText("secret2");
        settings.findViewById(R.id.button_change_password).performClick();
        String changed = ann.getString(R.string.PasswordChanged);
        waitFor(() -> dialogShows(ann, changed));

        ann.gameController.disconnect();
        waitFor(() -> !ann.gameController.isActive());
        // Logging in from the saved slot has to succeed after the password change.
        logInAgain(ann, "ann@example.com");
        waitFor(() -> ann.gameController.isLoggedInUser());
    }

    /** Ann, a moderator, and Bob, both in the common chat room. */
    private static MainActivity[] moderatorAndPlayerInChat() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        int bobId = bob.gameController.getMyPlayerId();
        // Privilege level 2 is given on the server after Ann has logged in, and the moderator
        // tests below use that level.
        LocalServer.get().setPrivilege("ann@example.com", 2);
        ann.showScreen(Screen.CHAT);
        bob.showScreen(Screen.CHAT);
        waitFor(() -> ann.gameController.smartFox.getRoomByName("Chat").getUserByName("" + bobId) != null);
        return new MainActivity[] { ann, bob };
    }

    @Test
    public void openChatWithAFewMessagesAsksForHistoryOnlyOnceOrTwice() throws InterruptedException {
        MainActivity[] both = moderatorAndPlayerInChat();
        // each history answer (Ext h) lets the chat list's top rows ask again
        AtomicInteger answers = new AtomicInteger();
        // Counts every extensionResponse whose cmd is "h" on both clients, so the limit below
        // covers their sum.
        for (MainActivity p : both)
            p.gameController.smartFox.addEventListener("extensionResponse", e -> {
                if ("h".equals(e.getArguments().get("cmd")))
                    answers.incrementAndGet();
            });
        View chat = shown(both[0], ChatFragment.class).getView();
        for (String text : new String[] { "one", "two", "three" }) {
            ((EditText) chat.findViewById(R.id.edit_text)).setText(text);
            chat.findViewById(R.id.button_send).performClick();
        }
        waitFor(() -> showsMessage(both[0], "three") && showsMessage(both[1], "three"));
        // Keeps idling the main looper for about a second, every 20 ms, so any further history
        // request the list would make gets to run before counting.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue("history answers: " + answers.get(), answers.get() <= 2);
    }

    @Test
    public void moderatorSendsAMessageBlocksThePhotoAndKicks() throws InterruptedException {
        MainActivity[] both = moderatorAndPlayerInChat();
        MainActivity ann = both[0], bob = both[1];
        int bobId = bob.gameController.getMyPlayerId();

        // The admin-message button opens AdminMessageDialog on Ann's side; Bob must then see the
        // text in a dialog.
        menuTap(ann, bobId, R.id.button_admin_msg);
        View dialog = shown(ann, AdminMessageDialog.class).getView();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("mind your language");
        // the keyboard's Done comes with no key event and sends nothing
        ((EditText) dialog.findViewById(R.id.edit_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        dialog.findViewById(R.id.button_send).performClick();
        waitFor(() -> dialogShows(bob, "mind your language"));

        // Bob's three token bytes must show up for Ann as the registry name "photo_" plus Bob's id
        // before the photo can be blocked.
        bob.gameController.sendPendingToken(new byte[] { 1, 2, 3 });
        waitFor(() -> ("photo_" + bobId).equals(ann.gameController.getRegistryName(bobId)));
        menuTap(ann, bobId, R.id.button_block_avatar);
        shown(ann, ConfirmDialog.class).getView().findViewById(R.id.button_yes).performClick();
        // Once confirmed, the block replaces Bob's registry name with "avatar0".
        waitFor(() -> "avatar0".equals(ann.gameController.getRegistryName(bobId)));

        menuTap(ann, bobId, R.id.button_kick);
        shown(ann, ConfirmDialog.class).getView().findViewById(R.id.button_yes).performClick();
        // A confirmed kick must end Bob's login.
        waitFor(() -> !bob.gameController.isLoggedInUser());
    }

    @Test
    public void moderatorRemovesANicknameAndATableName() throws InterruptedException {
        MainActivity[] both = moderatorAndPlayerInChat();
        MainActivity ann = both[0], bob = both[1];
        int bobId = bob.gameController.getMyPlayerId();

        menuTap(ann, bobId, R.id.button_remove_nickname);
        // A removed nickname comes back as the player id written as a string.
        waitFor(() -> ("" + bobId).equals(ann.gameController.getRegistryNick(bobId)));

        bob.gameController.sendCreateRoom("Rude words", null, 0, true, new Rules(GameSettingsStore.settings));
        // Waits until Bob's client shows the room screen, since the rename is checked in that
        // view's room_name.
        waitFor(() -> bob.gameController.isFriendlyRoom() && shown(bob, RoomFragment.class) != null);
        int roomId = bob.gameController.currentRoom.getId();
        ann.gameController.subscribeFriendlyGames();
        waitFor(() -> ann.gameController.smartFox.getRoomById(roomId) != null);
        // Opens the table details the way the room list does, by posting the room itself as the
        // action value.
        ann.navigator.postAction(Screen.ROOM_DETAILS, ann.gameController.smartFox.getRoomById(roomId));
        shadowOf(Looper.getMainLooper()).idle();
        shown(ann, RoomFragment.class).getView().findViewById(R.id.button_remove_name).performClick();
        // the player at the table sees the new name
        waitFor(() -> ((TextView) shown(bob, RoomFragment.class).getView().findViewById(R.id.room_name))
                .getText().toString().equals("" + roomId));
    }

    @Test
    public void adminFindsThePlayersOfAGame() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        MainActivity cid = player("Cid");
        int bobId = bob.gameController.getMyPlayerId(), cidId = cid.gameController.getMyPlayerId();
        // Privilege level 3 is given to Ann on the server for the admin search.
        LocalServer.get().setPrivilege("ann@example.com", 3);
        bob.gameController.sendCreateRoom(null, null, 0, true, new Rules(GameSettingsStore.settings));
        waitFor(() -> bob.gameController.isFriendlyRoom());
        int roomId = bob.gameController.currentRoom.getId();
        cid.gameController.subscribeFriendlyGames();
        waitFor(() -> cid.gameController.smartFox.getRoomById(roomId) != null);
        cid.gameController.joinRoomWithPassword(roomId, null);
        waitFor(() -> cid.gameController.currentRoom != null && cid.gameController.currentRoom.getId() == roomId);
        bob.gameController.sendSeatSwitch(0);
        cid.gameController.sendSeatSwitch(0);
        // Bob and Cid both ask for a seat switch, and the search runs only once Bob's client
        // reports the game started.
        waitFor(() -> bob.gameController.gameStarted);

        // the time picked in the player menu (its button shows only to admins with an id below 10)
        ann.showScreenWithValue(Screen.USER_MENU, bobId);
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the menu's time-picker callback directly, with no picker and a time of 0:00.
        shown(ann, UserMenuFragment.class).onTimeSet(null, 0, 0);
        waitFor(() -> shown(ann, SearchResultFragment.class) != null);
        // The search is on Bob, and the result must list Cid, the other player at his table.
        assertTrue(lists(shown(ann, SearchResultFragment.class).getView(), R.id.friends_list, cidId));
    }

    @Test
    public void bannedPlayerIsToldWhenTheBanEnds() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        int bobId = bob.gameController.getMyPlayerId();
        LocalServer.get().setPrivilege("ann@example.com", 2);

        menuTap(ann, bobId, R.id.button_ban);
        // the default: 24 hours, all games
        shown(ann, BanDialog.class).getView().findViewById(R.id.button_yes).performClick();
        // The ban must log Bob out before he tries to log back in.
        waitFor(() -> !bob.gameController.isLoggedInUser());

        logInAgain(bob, "bob@example.com");
        waitFor(() -> dialogShows(bob, bob.getString(R.string.Error4)));
        // The ban end is expected to be shown as the medium-format date 24 hours (86,400,000 ms)
        // from now.
        String tomorrow = DateFormat.getDateInstance(DateFormat.MEDIUM).format(System.currentTimeMillis() + 24 * 3600 * 1000L);
        assertTrue(dialogShows(bob, tomorrow));
        assertFalse(bob.gameController.isLoggedInUser());
    }

    @Test
    public void friendsCardReusedForAnotherFriendDropsTheBanText() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        MainActivity cid = player("Cid");
        int bobId = bob.gameController.getMyPlayerId(), cidId = cid.gameController.getMyPlayerId();
        LocalServer.get().setPrivilege("ann@example.com", 2);
        ann.gameController.addBuddy(bobId);
        ann.gameController.addBuddy(cidId);
        waitFor(() -> ann.gameController.isBuddyAllowed(bobId) && ann.gameController.isBuddyAllowed(cidId));
        menuTap(ann, bobId, R.id.button_ban);
        shown(ann, BanDialog.class).getView().findViewById(R.id.button_yes).performClick();
        waitFor(() -> !bob.gameController.isLoggedInUser());
        // the moderator's menu on Bob asks for his ban
        ann.showScreenWithValue(Screen.USER_MENU, bobId);
        // String.valueOf turns a null answer into "null", so the wait polls without throwing until
        // the ban text with " until " arrives.
        waitFor(() -> String.valueOf(ann.gameController.playerRegistry.getBanMessage(bobId)).contains(" until "));
        // the menu on Cid, who is not banned, shows no ban; asking for Bob's again marks its answer in
        ann.showScreenWithValue(Screen.USER_MENU, cidId);
        shadowOf(Looper.getMainLooper()).idle();
        ann.gameController.sendAdminBanCheck(bobId);
        waitFor(() -> ann.gameController.playerRegistry.getBanMessage(bobId) != null);
        shadowOf(Looper.getMainLooper()).idle();
        // Cid's menu is now on top, and Bob's ban answer, arriving after it opened, must not show
        // in its ban_info.
        assertEquals(View.GONE, shown(ann, UserMenuFragment.class).getView().findViewById(R.id.ban_info).getVisibility());

        ann.showScreen(Screen.FRIENDS);
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> grid = shown(ann, FriendsListFragment.class).getView().findViewById(R.id.friends_list);
        // The grid's items are Integer player ids, and with two friends Bob is either at 0 or at
        // 1.
        int bobAt = bobId == (Integer) grid.getAdapter().getItem(0) ? 0 : 1;
        View card = grid.getAdapter().getView(bobAt, null, grid);
        assertEquals(View.VISIBLE, card.findViewById(R.id.ban_info).getVisibility());
        // the grid hands Bob's card on to Cid
        card = grid.getAdapter().getView(1 - bobAt, card, grid);
        assertEquals(View.GONE, card.findViewById(R.id.ban_info).getVisibility());
    }

    @Test
    public void searchByNameFindsThePlayer() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        int bobId = bob.gameController.getMyPlayerId();

        ann.showScreen(Screen.FIND_FRIENDS);
        shadowOf(Looper.getMainLooper()).idle();
        View find = shown(ann, FindFriendsFragment.class).getView();
        ((EditText) find.findViewById(R.id.edit_nickname)).setText("Bob");
        find.findViewById(R.id.button_find_name).performClick();

        // The search button opens SearchResultFragment once the answer arrives; until then the
        // wait sees null.
        waitFor(() -> shown(ann, SearchResultFragment.class) != null);
        assertTrue(lists(shown(ann, SearchResultFragment.class).getView(), R.id.friends_list, bobId));
    }

    @Test
    public void leaderboardListsBothPlayers() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");

        ann.showScreen(Screen.LEADERBOARD);
        // Waits both for the leaderboard fragment and for Bob's row, since the list fills in after
        // the screen opens.
        waitFor(() -> shown(ann, LeaderboardFragment.class) != null
                && lists(shown(ann, LeaderboardFragment.class).getView(), R.id.players, bob.gameController.getMyPlayerId()));
        assertTrue(lists(shown(ann, LeaderboardFragment.class).getView(), R.id.players, ann.gameController.getMyPlayerId()));
    }

    @Test
    public void changedNicknameShowsToTheOther() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        int annId = ann.gameController.getMyPlayerId();
        // Bob adds Ann as a buddy before the change, and the wait checks that his registry entry
        // for her becomes "Annie".
        bob.gameController.addBuddy(annId);
        waitFor(() -> bob.gameController.isBuddyAllowed(annId));

        ann.showScreen(Screen.EDIT_NAME_AND_PASSWORD);
        shadowOf(Looper.getMainLooper()).idle();
        View settings = shown(ann, AccountSettingsFragment.class).getView();
        ((EditText) settings.findViewById(R.id.edit_nickname)).setText("Annie");
        settings.findViewById(R.id.button_change_name).performClick();

        waitFor(() -> "Annie".equals(bob.gameController.getRegistryNick(annId)));
    }

    @Test
    public void uploadedPhotoComesBackAsThePlayersPhoto() throws Exception {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        int annId = ann.gameController.getMyPlayerId();
        bob.gameController.addBuddy(annId);
        waitFor(() -> bob.gameController.isBuddyAllowed(annId));
        // A 300 by 200 solid red PNG is written to a temporary file for the picker's result.
        File picture = File.createTempFile("photo", ".png");
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // the avatar chooser's photo button asks the system picker, which answers with the file
        ann.showScreenWithValue(Screen.CHOOSE_AVATARS, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup chooser = (ViewGroup) shown(ann, SettingsUtils.class).getView();
        chooser.getChildAt(0).performClick();
        // Robolectric records the picker intent the app started for a result, and the test answers
        // it with the file's Uri.
        Intent picker = shadowOf(ann).getNextStartedActivityForResult().intent;
        shadowOf(ann).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> ann.gameLoop.currentScreen instanceof AvatarCropper);
        AvatarCropper cropper = (AvatarCropper) ann.gameLoop.currentScreen;
        // Aims at the centre of the round button in the bottom-right corner. The centre sits one
        // radius (half the button width) plus the scaled margin in from the right and bottom
        // edges.
        int radius = cropper.getRoundButtonWidth() / 2, margin = TableFragment.scaleToScreen(2, 480);
        float x = TableFragment.screenWidth - margin - radius, y = TableFragment.screenHeight - margin - radius;
        // Taps again on each poll, pressing and releasing 50 ms apart, until the server account
        // holds a photo.
        waitFor(() -> {
            long now = SystemClock.uptimeMillis();
            ann.gameView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            ann.gameView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            return LocalServer.get().account(annId).photo != null;
        });

        // Bob, told of Ann's new avatar, opens her photo: it is asked for (Ext A) and arrives
        waitFor(() -> ("photo_" + annId).equals(bob.gameController.getRegistryName(annId)));
        bob.showScreenWithValue(Screen.USER_PHOTO, annId);
        // Bob's cache manager must end up holding Ann's photo under the key "photo_" plus her id.
        waitFor(() -> bob.cacheManager.isCached("photo_" + annId));
    }
}
