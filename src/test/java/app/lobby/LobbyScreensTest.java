package app.lobby;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.game.Screen;
import app.game2.LobbyClient;
import app.game2.ServerMessage;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welvedor.server.LocalServer;

/**
 * Two clients of the app on the server stand-in: chat, friends list and player search, each
 * driven through the lobby screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyScreensTest {

    @Before
    public void setUp() {
        LocalServer.reset();
        LobbyClient.serverHost = "127.0.0.1";
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Registers through the app (Ext r), which then logs the player in. */
    private static MainActivity player(String nick) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.gameController.sendHashedLogin(nick.toLowerCase() + "@example.com", nick, "secret1");
        waitFor(() -> activity.gameController.isLoggedInUser());
        return activity;
    }

    private static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    private static boolean lists(View root, int listId, Object item) {
        Adapter adapter = ((AdapterView) root.findViewById(listId)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (item.equals(adapter.getItem(i)))
                return true;
        return false;
    }

    private static boolean showsMessage(MainActivity activity, String text) {
        ChatFragment chat = shown(activity, ChatFragment.class);
        if (chat == null || chat.getView() == null)
            return false;
        Adapter adapter = ((AdapterView) chat.getView().findViewById(R.id.chat_messages)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof ServerMessage && ((ServerMessage) adapter.getItem(i)).text.contains(text))
                return true;
        return false;
    }

    @Test
    public void chatMessageReachesTheOtherPlayer() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        ann.showScreen(Screen.CHAT);
        bob.showScreen(Screen.CHAT);
        waitFor(() -> ann.gameController.smartFox.getRoomByName("Chat").isJoined()
                && bob.gameController.smartFox.getRoomByName("Chat").isJoined());

        View chat = shown(ann, ChatFragment.class).getView();
        ((EditText) chat.findViewById(R.id.edit_text)).setText("hello Bob");
        chat.findViewById(R.id.button_send).performClick();

        waitFor(() -> showsMessage(bob, "hello Bob"));
    }

    @Test
    public void friendAddedShowsInTheList() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        int bobId = bob.gameController.getMyPlayerId();

        ann.showScreenWithValue(Screen.USER_MENU, bobId);
        shadowOf(Looper.getMainLooper()).idle();
        shown(ann, UserMenuFragment.class).getView().findViewById(R.id.button_add_friend).performClick();
        waitFor(() -> ann.gameController.isBuddyAllowed(bobId));

        ann.showScreen(Screen.FRIENDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lists(shown(ann, FriendsListFragment.class).getView(), R.id.friends_list, bobId));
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

        waitFor(() -> shown(ann, SearchResultFragment.class) != null);
        assertTrue(lists(shown(ann, SearchResultFragment.class).getView(), R.id.friends_list, bobId));
    }
}
