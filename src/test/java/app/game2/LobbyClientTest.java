/*
 * Robolectric tests of LobbyClient, the activity's gameController, against a LocalServer running
 * in this process and reached through the loopback address. setUp resets the server and points the
 * client at that address before each test. Flows run either through the real screens, driven by
 * clicks and filled fields on LoginScreen and its dialogs, or through register, which calls the
 * client directly. Because replies arrive on other threads, the tests use waitFor on conditions
 * such as a fragment appearing, a dialog showing a text or a server account changing. They also
 * reach into LocalServer to read mail, set versions and privileges, or drop users.
 */
package app.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.game.Screen;
import app.lobby.AvatarInfoScreen;
import app.lobby.ConfirmDeleteDialog;
import app.lobby.ConnectingFragment;
import app.lobby.LoginScreen;
import app.lobby.MessageDialog;
import app.lobby.TermsDialogFragment;
import app.lobby.UpdateVersionDialog;
import app.soldanor.GameSettingsStore;
import app.soldanor.Rules;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.DrawContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welvedor.server.Account;
import welvedor.server.LocalServer;
import welvedor.server.ServerUser;

/** The lobby client against the game server stand-in, reached on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LobbyClientTest {

    @Before
    public void setUp() {
        // Each test starts from an empty server. serverHost is static, so resetting it here keeps
        // a test that changes the host from leaking into the next one.
        LocalServer.reset();
        LobbyClient.serverHost = "127.0.0.1";
    }

    /** Registers as TermsDialogFragment does on Accept; the client then logs in. */
    private static MainActivity register(String nick, String password) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // ends the frame loop thread, so received game packets stay queued for the asserts
        activity.finishing = true;
        activity.gameController.register(nick.toLowerCase() + "@example.com", nick, password);
        // Registration finishes on other threads; waitFor polls until the client reports a
        // logged-in user.
        waitFor(() -> activity.gameController.isLoggedInUser());
        return activity;
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals the string; a
     * partial match does not count.
     */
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
        // Only dialog fragments with a created view are searched, so text shown in other fragments
        // is ignored.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && f.getView() != null && showsText(f.getView(), text))
                return true;
        return false;
    }

    private static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    /** Online from the main menu, as its item posts it. */
    private static MainActivity online(MainActivity activity) {
        // A null activity means a fresh app start, so a new activity is built; a given activity is
        // reused, and its client and saved accounts carry over.
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.finishing = true;
        }
        activity.showScreen(Screen.ONLINE);
        // 100 ms of looper time lets the posted screen change and short delayed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static View loginScreen(MainActivity activity) {
        return shown(activity, LoginScreen.class).getView();
    }

    /** A tap on the login or forget button of a row of the saved accounts list. */
    private static void tapRow(MainActivity activity, int row, int buttonId) {
        // Rows are list children by position. The list holds one row per saved account plus a last
        // row for the login choices, so with one saved account row 0 is that account and row 1 the
        // choices.
        ListView list = loginScreen(activity).findViewById(R.id.accounts_list);
        list.getChildAt(row).findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(View form, int fieldId, String text) {
        ((EditText) form.findViewById(fieldId)).setText(text);
    }

    private static void tap(View form, int buttonId) {
        form.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OK on the message shown. */
    private static void closeMessage(MainActivity activity) {
        shown(activity, MessageDialog.class).getView().findViewById(R.id.button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the online menu draws. */
    private static List<String> drawnTexts(AvatarInfoScreen menu) {
        List<String> texts = new ArrayList<>();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The menu is drawn into an offscreen 480 by 800 bitmap with a DrawContext whose
        // drawTextWithEmoji only records its strings, so the test reads the texts without looking
        // at pixels.
        menu.onDraw(new DrawContext(new Canvas(bitmap), new Paint()) {
            @Override
            public void drawTextWithEmoji(String str, float x, float y, int alignment) {
                texts.add(str);
            }
        });
        return texts;
    }

    /** Register on the login screen, accept the terms: the new player is logged in. */
    private static MainActivity registerOnTheLoginScreen(String email, String nick, String password)
            throws InterruptedException {
        MainActivity activity = online(null);
        View form = loginScreen(activity);
        // The first tap on register switches the form to its registration fields; the second,
        // after they are filled, submits and brings up the terms dialog.
        tap(form, R.id.button_register);
        fill(form, R.id.edit_email, email);
        fill(form, R.id.edit_nickname, nick);
        fill(form, R.id.edit_password, password);
        tap(form, R.id.button_register);
        shown(activity, TermsDialogFragment.class).getView().findViewById(R.id.button_yes).performClick();
        // The avatar screen appears only once the server has logged the new player in.
        waitFor(() -> shown(activity, AvatarInfoScreen.class) != null);
        return activity;
    }

    @Test
    public void newPlayerRegistersSignsOutAndLogsInAgainWithTheSavedAccount() throws Exception {
        MainActivity activity = registerOnTheLoginScreen("Ann@Example.com", "Ann", "secret1");
        assertTrue(drawnTexts(shown(activity, AvatarInfoScreen.class)).contains("Ann"));
        // a player with the current version is offered no update
        assertNull(shown(activity, UpdateVersionDialog.class));

        LobbyClient client = activity.gameController;
        // Signing out must both stop the client and close the online menu before Online is opened
        // again.
        activity.showScreen(Screen.SIGN_OUT);
        waitFor(() -> !client.isActive() && shown(activity, AvatarInfoScreen.class) == null);

        online(activity);
        // Row 0 is the account saved by the registration.
        tapRow(activity, 0, R.id.button_login_with_account);
        waitFor(() -> shown(activity, AvatarInfoScreen.class) != null);
        // The saved account id is the email lowercased, though it was typed with capitals.
        assertEquals("ann@example.com", client.credentialStore.getEntry(0).accountId);
        assertTrue(drawnTexts(shown(activity, AvatarInfoScreen.class)).contains("Ann"));
    }

    @Test
    public void onlineLogsInAtOnceWithTheAccountSavedOnThisDevice() throws Exception {
        // finish() ends the first activity, but the saved account is still found by the next
        // start.
        registerOnTheLoginScreen("cid@example.com", "Cid", "secret1").finish();
        // the app started again: Online tries the first saved account
        MainActivity activity = online(null);
        waitFor(() -> shown(activity, AvatarInfoScreen.class) != null);
        assertNull(shown(activity, LoginScreen.class));
        // The registry's nick for the player's own id is the registered one, so the login used
        // that saved account.
        assertEquals("Cid", activity.gameController.getRegistryNick(activity.gameController.getMyPlayerId()));
    }

    @Test
    public void loginFormRefusesEmptyEmailUnknownEmailAndWrongPassword() throws Exception {
        MainActivity activity = registerOnTheLoginScreen("bob@example.com", "Bob", "secret1");
        activity.showScreen(Screen.SIGN_OUT);
        waitFor(() -> !activity.gameController.isActive());
        online(activity);
        // the last row opens the choices; Login asks Smart Lock, which finds none: the form stays
        tapRow(activity, 1, R.id.button_login_with_account);
        View form = loginScreen(activity);
        tap(form, R.id.button_login);
        assertEquals(View.VISIBLE, form.findViewById(R.id.edit_password).getVisibility());

        fill(form, R.id.edit_password, "secret1");
        // With the email still empty the login is refused at once; InvalidEmail is formatted with
        // an empty string to match that message.
        tap(form, R.id.button_login);
        assertTrue(dialogShows(activity, activity.getString(R.string.InvalidEmail, "")));
        closeMessage(activity);

        fill(form, R.id.edit_email, "nobody@example.com");
        tap(form, R.id.button_login);
        // An unknown email gets Error2 and a wrong password Error3; both come back asynchronously,
        // hence waitFor.
        waitFor(() -> dialogShows(activity, activity.getString(R.string.Error2)));
        closeMessage(activity);

        fill(form, R.id.edit_email, "bob@example.com");
        fill(form, R.id.edit_password, "wrong");
        tap(form, R.id.button_login);
        waitFor(() -> dialogShows(activity, activity.getString(R.string.Error3)));
        assertFalse(activity.gameController.isLoggedInUser());
    }

    /** Signs out, opens Online again and takes the list's last row to the login choices. */
    private static View signOutToTheChoices(MainActivity activity) throws InterruptedException {
        activity.showScreen(Screen.SIGN_OUT);
        waitFor(() -> !activity.gameController.isActive());
        online(activity);
        // The row index equals the saved account count, which is the list's last row, the one that
        // opens the login choices.
        tapRow(activity, activity.gameController.credentialStore.getEntryCount(), R.id.button_login_with_account);
        return loginScreen(activity);
    }

    private static String lastMail(String address) {
        // Takes the newest mail sent to the address and returns the text after its last space; the
        // recovery and deletion tests use that word as the new password or the code.
        List<String> box = LocalServer.get().mailbox.get(address);
        String mail = box.get(box.size() - 1);
        return mail.substring(mail.lastIndexOf(' ') + 1);
    }

    @Test
    public void recoveredPasswordArrivesByMailAndLogsIn() throws Exception {
        View form = signOutToTheChoices(registerOnTheLoginScreen("dan@example.com", "Dan", "secret1"));
        MainActivity activity = (MainActivity) form.getContext();
        // The first tap opens the form; recovery then needs only the email.
        tap(form, R.id.button_login);
        fill(form, R.id.edit_email, "dan@example.com");
        tap(form, R.id.button_recover);
        waitFor(() -> dialogShows(activity, activity.getString(R.string.PasswordSent)));
        closeMessage(activity);

        // The mailed password logs in.
        fill(form, R.id.edit_password, lastMail("dan@example.com"));
        tap(form, R.id.button_login);
        waitFor(() -> shown(activity, AvatarInfoScreen.class) != null);
    }

    @Test
    public void accountIsDeletedFromTheServerWithTheMailedCode() throws Exception {
        View form = signOutToTheChoices(registerOnTheLoginScreen("eve@example.com", "Eve", "secret1"));
        MainActivity activity = (MainActivity) form.getContext();
        // The first tap shows the deletion fields, and the second sends the code request for the
        // filled email.
        tap(form, R.id.button_delete_from_server);
        fill(form, R.id.edit_email, "eve@example.com");
        tap(form, R.id.button_delete_from_server);
        waitFor(() -> dialogShows(activity, activity.getString(R.string.SentCode)));
        closeMessage(activity);

        // A wrong code is refused with IncorrectCode and the account stays.
        fill(form, R.id.edit_code, "0");
        tap(form, R.id.button_delete_from_server);
        waitFor(() -> dialogShows(activity, activity.getString(R.string.IncorrectCode)));
        closeMessage(activity);

        fill(form, R.id.edit_code, lastMail("eve@example.com"));
        tap(form, R.id.button_delete_from_server);
        // A deletionTime above zero on the server account marks it for deletion.
        waitFor(() -> LocalServer.get().accountByEmail("eve@example.com").deletionTime > 0);
        String marked = activity.getString(R.string.MarkedForDeletion);
        // MarkedForDeletion is a format string, so only its text up to the first % is compared;
        // the rest is filled in at run time.
        waitFor(() -> shown(activity, MessageDialog.class) != null && ((TextView) shown(activity, MessageDialog.class)
                .getView().findViewById(R.id.text)).getText().toString().startsWith(marked.substring(0, marked.indexOf('%'))));
        // The deleted account is also removed from the saved list on the device.
        assertEquals(0, activity.gameController.credentialStore.getEntryCount());
        // the emptied list leaves the login screen at its choices
        assertEquals(1, ((ListView) form.findViewById(R.id.accounts_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, form.findViewById(R.id.button_login).getVisibility());
    }

    @Test
    public void forgottenAccountLeavesTheSavedList() throws Exception {
        MainActivity activity = registerOnTheLoginScreen("gus@example.com", "Gus", "secret1");
        activity.showScreen(Screen.SIGN_OUT);
        waitFor(() -> !activity.gameController.isActive());
        online(activity);
        // Forget asks for confirmation first, and only Yes removes the entry.
        tapRow(activity, 0, R.id.button_delete);
        shown(activity, ConfirmDeleteDialog.class).getView().findViewById(R.id.button_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.gameController.credentialStore.getEntryCount());
        // with no saved account the login screen offers its choices
        assertEquals(View.GONE, loginScreen(activity).findViewById(R.id.accounts_list).getVisibility());
        assertEquals(View.VISIBLE, loginScreen(activity).findViewById(R.id.button_login).getVisibility());
    }

    @Test
    public void loginRunsTheDeviceCheck() throws Exception {
        MainActivity activity = registerOnTheLoginScreen("hal@example.com", "Hal", "secret1");
        // the login's nonce went through the integrity stand-in to Ext E; the server answered F
        waitFor(() -> LocalServer.get().accountByEmail("hal@example.com").deviceVerified);
        waitFor(() -> activity.gameController.checkAndHandleLimit(2));
    }

    @Test
    public void droppedPlayerIsToldWhy() throws Exception {
        MainActivity first = registerOnTheLoginScreen("ivy@example.com", "Ivy", "secret1");
        // the same account started on another device
        MainActivity second = online(null);
        waitFor(() -> dialogShows(first, first.getString(R.string.DisconnectedKicked)));

        MainActivity moderator = register("Mod", "secret1");
        // The server gives this account privilege 2, and the ban it then sends reaches the second
        // session, which shows the banned message.
        LocalServer.get().setPrivilege("mod@example.com", 2);
        moderator.gameController.sendBanPlayer(second.gameController.getMyPlayerId(), 1, false);
        waitFor(() -> dialogShows(second, second.getString(R.string.DisconnectedBanned)));

        // Dropping idle users reaches the moderator's session, which shows the idle message.
        LocalServer.get().dropIdleUsers(0);
        waitFor(() -> dialogShows(moderator, moderator.getString(R.string.DisconnectedIdle)));
    }

    @Test
    public void silentConnectionIsResumedOrLoggedInAgain() throws Exception {
        MainActivity activity = registerOnTheLoginScreen("jan@example.com", "Jan", "secret1");
        LobbyClient client = activity.gameController;
        Account account = LocalServer.get().accountByEmail("jan@example.com");
        // The server-side user of the session is kept to tell a resumed session from a new login.
        ServerUser session = account.user;

        // no ping for 30 s: the socket is dropped and resumed
        client.lastMessageTime = 0;
        client.step();
        waitFor(() -> shown(activity, ConnectingFragment.class) != null);
        // The connecting screen shows and goes; the account still holds the same user object, so
        // the session was resumed, not replaced.
        waitFor(() -> shown(activity, ConnectingFragment.class) == null);
        assertTrue(client.isLoggedInUser());
        assertEquals(session, account.user);

        // without the secure port the client disconnects and logs in once more
        client.useSecurePort = false;
        client.lastMessageTime = 0;
        client.step();
        waitFor(() -> account.user != null && account.user != session && client.isLoggedInUser());
        assertFalse(dialogShows(activity, activity.getString(R.string.DisconnectedUnknown)));
    }

    @Test
    public void serverAsksForANewerVersion() throws Exception {
        MainActivity activity = registerOnTheLoginScreen("kim@example.com", "Kim", "secret1");
        activity.showScreen(Screen.SIGN_OUT);
        waitFor(() -> !activity.gameController.isActive());
        // a newer version is offered after the login
        LocalServer.get().latestVersion = 1000;
        online(activity);
        tapRow(activity, 0, R.id.button_login_with_account);
        waitFor(() -> shown(activity, AvatarInfoScreen.class) != null && shown(activity, UpdateVersionDialog.class) != null);
        // The update dialog after login can be cancelled, so the player may go on with the older
        // version.
        assertTrue(shown(activity, UpdateVersionDialog.class).isCancelable());
        shown(activity, UpdateVersionDialog.class).dismiss();

        // below the lowest version served, the login is refused (error 28)
        activity.showScreen(Screen.SIGN_OUT);
        waitFor(() -> !activity.gameController.isActive());
        // With the lowest served version raised to 1000, the dialog cannot be cancelled and the
        // player stays logged out.
        LocalServer.get().minVersion = 1000;
        online(activity);
        tapRow(activity, 0, R.id.button_login_with_account);
        waitFor(() -> shown(activity, UpdateVersionDialog.class) != null);
        assertFalse(shown(activity, UpdateVersionDialog.class).isCancelable());
        assertFalse(activity.gameController.isLoggedInUser());
    }

    @Test
    public void serverNotOnThisMachineCannotBeReached() throws Exception {
        // This host is not the local server, so the connection fails and CannotConnectServer is
        // shown.
        LobbyClient.serverHost = "lobby.server.example";
        MainActivity activity = online(null);
        View form = loginScreen(activity);
        // The first tap opens the form and the second submits it.
        tap(form, R.id.button_login);
        fill(form, R.id.edit_email, "lea@example.com");
        fill(form, R.id.edit_password, "secret1");
        tap(form, R.id.button_login);
        waitFor(() -> dialogShows(activity, activity.getString(R.string.CannotConnectServer)));
    }

    @Test
    public void gamePacketReachesTheOtherPlayerAtAFriendlyTable() throws Exception {
        LobbyClient ann = register("Ann", "secret1").gameController;
        LobbyClient bob = register("Bob", "secret2").gameController;

        Rules rules = new Rules(GameSettingsStore.settings);
        ann.sendCreateRoom(null, null, 0, true, rules);
        // The room id is read only once the creator's client reports a friendly room.
        waitFor(() -> ann.isFriendlyRoom());
        int roomId = ann.currentRoom.getId();
        // The joining player only finds the room after subscribing to friendly games and seeing it
        // in its room list.
        bob.subscribeFriendlyGames();
        waitFor(() -> bob.smartFox.getRoomById(roomId) != null);
        bob.joinRoomWithPassword(roomId, null);
        waitFor(() -> bob.currentRoom != null && bob.currentRoom.getId() == roomId);
        assertEquals(2, ann.currentRoom.getUserCount());

        // Each player asks for seat 0, and the game starts once both are seated.
        ann.sendSeatSwitch(0);
        bob.sendSeatSwitch(0);
        waitFor(() -> ann.gameStarted && bob.gameStarted);
        // Each client lists itself in seat 0, so where the other player sits has to be searched in
        // the receiver's own seat list.
        assertEquals(ann.getMyPlayerId(), ann.seatIds[0]);
        assertEquals(bob.getMyPlayerId(), bob.seatIds[0]);
        int annAsBobSeesIt = 0;
        while (bob.seatIds[annAsBobSeesIt] != ann.getMyPlayerId())
            annAsBobSeesIt++;

        // The packet is a type byte of 12 followed by a short of 250.
        PacketWriter bid = new PacketWriter();
        bid.writeByte(12);
        bid.writeShort(250);
        ann.sendGameUpdate(bid);
        // other packets (a timed-out seat's pass) may arrive too: the bid is looked up by its type
        byte[][] received = new byte[1][];
        waitFor(() -> {
            // Scans a copy of the queue made by toArray; the last packet whose first byte is 12 is
            // kept.
            for (Object packet : bob.queuedGameMessages.toArray())
                if (((byte[]) packet)[0] == 12) received[0] = (byte[]) packet;
            return received[0] != null;
        });
        // the bid, with Ann's seat as Bob sees it after the type
        assertEquals(annAsBobSeesIt, received[0][1]);
    }
}
