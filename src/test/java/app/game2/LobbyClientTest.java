package app.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.soldanor.GameSettingsStore;
import app.soldanor.Rules;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welvedor.server.LocalServer;

/** The lobby client against the game server stand-in, reached on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LobbyClientTest {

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

    /** Registers as TermsDialogFragment does on Accept; the client then logs in. */
    private static MainActivity register(String nick, String password) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // ends the frame loop thread, so received game packets stay queued for the asserts
        activity.finishing = true;
        activity.gameController.sendHashedLogin(nick.toLowerCase() + "@example.com", nick, password);
        waitFor(() -> activity.gameController.isLoggedInUser());
        return activity;
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static boolean dialogShows(MainActivity activity, String text) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && f.getView() != null && showsText(f.getView(), text))
                return true;
        return false;
    }

    @Test
    public void registeredPlayerLogsInAgainWithTheSavedAccount() throws Exception {
        MainActivity activity = register("Ann", "secret1");
        LobbyClient client = activity.gameController;
        assertEquals("Ann", client.getRegistryNick(client.getMyPlayerId()));
        assertEquals(1, client.credentialStore.getEntryCount());

        client.disconnect();
        waitFor(() -> !client.isActive());
        client.loginWithSlot(0);
        waitFor(() -> client.isLoggedInUser());
        assertEquals("ann@example.com", client.credentialStore.getEntry(0).accountId);
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        MainActivity activity = register("Bob", "secret1");
        LobbyClient client = activity.gameController;
        client.disconnect();
        waitFor(() -> !client.isActive());

        client.signInWithPassword("bob@example.com", "wrong");
        String error3 = activity.getString(R.string.Error3);
        waitFor(() -> dialogShows(activity, error3));
        assertFalse(client.isLoggedInUser());
    }

    @Test
    public void gamePacketReachesTheOtherPlayerAtAFriendlyTable() throws Exception {
        LobbyClient ann = register("Ann", "secret1").gameController;
        LobbyClient bob = register("Bob", "secret2").gameController;

        Rules rules = new Rules(GameSettingsStore.settings);
        ann.sendCreateRoom(null, null, 0, true, rules);
        waitFor(() -> ann.isFriendlyRoom());
        int roomId = ann.currentRoom.getId();
        bob.subscribeFriendlyGames();
        waitFor(() -> bob.smartFox.getRoomById(roomId) != null);
        bob.joinRoomWithPassword(roomId, null);
        waitFor(() -> bob.currentRoom != null && bob.currentRoom.getId() == roomId);
        assertEquals(2, ann.currentRoom.getUserCount());

        ann.sendSeatSwitch(0);
        bob.sendSeatSwitch(0);
        waitFor(() -> ann.gameStarted && bob.gameStarted);
        assertEquals(ann.getMyPlayerId(), ann.seatIds[0]);
        assertEquals(bob.getMyPlayerId(), bob.seatIds[0]);
        int annAsBobSeesIt = 0;
        while (bob.seatIds[annAsBobSeesIt] != ann.getMyPlayerId())
            annAsBobSeesIt++;

        PacketWriter bid = new PacketWriter();
        bid.writeByte(12);
        bid.writeShort(250);
        ann.sendGameUpdate(bid);
        // other packets (a timed-out seat's pass) may arrive too: the bid is looked up by its type
        byte[][] received = new byte[1][];
        waitFor(() -> {
            for (Object packet : bob.queuedGameMessages.toArray())
                if (((byte[]) packet)[0] == 12) received[0] = (byte[]) packet;
            return received[0] != null;
        });
        // the bid, with Ann's seat as Bob sees it after the type
        assertEquals(annAsBobSeesIt, received[0][1]);
    }
}
