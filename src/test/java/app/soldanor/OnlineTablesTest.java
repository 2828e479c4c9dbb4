package app.soldanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static app.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.game.Screen;
import app.game2.LobbyClient;
import app.lobby.AvatarInfoScreen;
import app.lobby.InvitationDialog;
import app.lobby.JoinRoomDialogFragment;
import app.lobby.PauseDialogFragment;
import app.lobby.RatedLobbyFragment;
import app.lobby.RatedRoomListFragment;
import app.lobby.RatingRulesDialog;
import app.lobby.RoomCreatorFragment;
import app.lobby.RoomFragment;
import app.lobby.RoomListFragment;
import app.lobby.SitOutDialog;
import app.lobby.TakeSeatDialog;
import app.lobby.UserMenuFragment;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welvedor.client.entities.Room;
import welvedor.client.entities.User;
import welvedor.server.LocalServer;

/**
 * Online tables (issue 10) with several clients of the app on the server stand-in, each driven
 * through the lobby screens: a friendly table created, joined and played, the rated rooms, an
 * invitation.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTablesTest {
    private final java.util.List<MainActivity> players = new java.util.ArrayList<MainActivity>();

    @Before
    public void setUp() {
        LocalServer.reset();
        LobbyClient.serverHost = "127.0.0.1";
    }

    @After
    public void stopLoops() {
        for (MainActivity activity : players)
            activity.finishing = true;
    }

    /** Registers through the app (Ext r), which then logs the player in and shows the online menu. */
    private MainActivity player(String nick) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        players.add(activity);
        shadowOf(Looper.getMainLooper()).idle();
        activity.gameController.sendHashedLogin(nick.toLowerCase() + "@example.com", nick, "secret1");
        waitFor(() -> activity.gameController.isLoggedInUser());
        return activity;
    }

    private static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null)
                return type.cast(f);
        return null;
    }

    private static void click(MainActivity activity, Class<? extends Fragment> type, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        View button = shown(activity, type).getView().findViewById(id);
        assertTrue(button.isShown());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates a friendly table for three or four, a game to 1000, from the room list, with the players set in the rules. */
    private Room createTable(MainActivity owner, int seats) throws InterruptedException {
        owner.showScreen(Screen.FRIENDLY_GAMES);
        click(owner, RoomListFragment.class, R.id.button_new_table);
        RoomCreatorFragment creator = shown(owner, RoomCreatorFragment.class);
        RulesSettingsFragment rules = (RulesSettingsFragment) creator.getChildFragmentManager().findFragmentById(R.id.rules_group);
        Spinner count = rules.getView().findViewById(R.id.players_spinner);
        count.setSelection(seats - 3);
        count.getOnItemSelectedListener().onItemSelected(count, null, seats - 3, seats - 3);
        Spinner finalScore = rules.getView().findViewById(R.id.final_score_spinner);
        finalScore.getOnItemSelectedListener().onItemSelected(finalScore, null, 0, 0);   // a game to 1000
        click(owner, RoomCreatorFragment.class, R.id.button_ok);
        waitFor(() -> shown(owner, RoomFragment.class) != null && shown(owner, RoomFragment.class).room.isJoined());
        return owner.gameController.currentRoom;
    }

    /** Opens the table from the friendly room list and presses Join (or Observe). */
    private static void joinFromList(MainActivity guest, int roomId, int button) throws InterruptedException {
        guest.showScreen(Screen.FRIENDLY_GAMES);
        waitFor(() -> shown(guest, RoomListFragment.class) != null
                && ((ListView) shown(guest, RoomListFragment.class).getView().findViewById(R.id.room_list)).getCount() > 0);
        ListView list = shown(guest, RoomListFragment.class).getView().findViewById(R.id.room_list);
        int position = 0;
        while (((Room) list.getItemAtPosition(position)).getId() != roomId)
            position++;
        list.performItemClick(null, position, position);
        waitFor(() -> shown(guest, RoomFragment.class) != null);
        click(guest, RoomFragment.class, button);
        waitFor(() -> guest.gameController.currentRoom != null && guest.gameController.currentRoom.getId() == roomId
                && shown(guest, RoomFragment.class) != null && shown(guest, RoomFragment.class).room.isJoined());
    }

    /** Ann's table for three, joined by Bob and Cid; all press Start and are dealt from the seed (the same deal every run). */
    private void startTable(long seed) throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        MainActivity cid = player("Cid");
        LocalServer.get().random = new java.util.Random(seed);
        Room table = createTable(ann, 3);
        assertEquals(3, table.getMaxUsers());
        joinFromList(bob, table.getId(), R.id.button_join);
        joinFromList(cid, table.getId(), R.id.button_join);
        for (MainActivity p : players)
            click(p, RoomFragment.class, R.id.button_start);
        for (MainActivity p : players)
            waitFor(() -> p.getSupportFragmentManager().findFragmentByTag("GAME") instanceof GameTableFragment);
    }

    /** Presses Start and, once the partner picker shows the other players in the table's order, picks the partner. */
    private static void pickPartner(MainActivity p, String partner) throws InterruptedException {
        click(p, RoomFragment.class, R.id.button_start);
        ViewGroup picker = shown(p, RoomFragment.class).getView().findViewById(R.id.partners_container);
        waitFor(() -> {
            String shown = "", players = "";
            for (int i = 0; i < picker.getChildCount(); i++)
                shown += ((TextView) picker.getChildAt(i).findViewById(R.id.name)).getText() + " ";
            for (User user : p.gameController.currentRoom.getPlayerList())
                if (!user.isItMe())
                    players += p.gameController.getRegistryNick(LobbyClient.getPlayerId(user)) + " ";
            return shown.equals(players);
        });
        for (int i = 0; i < picker.getChildCount(); i++)
            if (((TextView) picker.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(partner))
                picker.getChildAt(i).performClick();
    }

    /** Taps the card where the player's table shows it in the hand. */
    private static void tap(MainActivity activity, int card) throws Exception {
        GameTableFragment table = (GameTableFragment) activity.getSupportFragmentManager().findFragmentByTag("GAME");
        Field f = GameTableFragment.class.getDeclaredField("animations");
        f.setAccessible(true);
        int[] where = null;
        for (int i = 0; i < 300 && where == null; i++) {
            Thread.sleep(10);
            int[][] animations = (int[][]) f.get(table);
            if (animations != null)
                for (int[] a : animations)
                    if (a[0] == card && a[1] == a[3] && a[2] == a[4]) where = a;
        }
        assertNotNull("card " + card + " not shown", where);
        int x = where[1] + activity.cacheManager.getCardWidth() / 2, y = where[2] + activity.cacheManager.getCardHeight() / 2;
        long now = SystemClock.uptimeMillis();
        activity.dialogManager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dialogManager.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> activity.gameListener.currentPlayer != 0 || activity.gameListener.state != 1);
    }

    @Test
    public void friendlyTableIsCreatedJoinedAndPlayed() throws Exception {
        startTable(2);

        // Each turn is taken where the player's table offers it: the bid popup (the first bidder
        // bids, the others pass), play instead of surrender; the kitty and the trump are left to
        // the clock (the round's own timeout move), after which the player comes back from the
        // sit-out dialog. Then the player to lead taps a card.
        MainActivity leader = null;
        boolean bid = false;
        for (long end = System.currentTimeMillis() + 120000; leader == null && System.currentTimeMillis() < end; ) {
            for (MainActivity p : players) {
                SoldanorRound r = p.gameListener;
                Fragment popup = p.getSupportFragmentManager().findFragmentByTag("POPUP");
                if (r.currentPlayer != 0 || leader != null)
                    continue;
                if (r.state == 1)
                    leader = p;
                else if (r.state == 6 && popup instanceof BidPanelFragment && popup.getView() != null) {
                    popup.getView().findViewById(bid ? R.id.button_pass : R.id.button_bid).performClick();
                    bid = true;
                } else if (r.state == 18 && popup instanceof SurrenderDialogFragment && popup.getView() != null)
                    popup.getView().findViewById(R.id.button_play).performClick();
                else if (r.state != 6 && r.state != 18 && r.isTimerActive()) {
                    synchronized (r) {
                        r.onTimeout();
                    }
                    waitFor(() -> shown(p, SitOutDialog.class) != null);
                    click(p, SitOutDialog.class, R.id.button_cancel);
                    assertFalse(r.timerRunning);
                }
            }
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(leader);

        SoldanorRound round = leader.gameListener;
        int card;
        synchronized (round) {
            int i = 0;
            while (!round.isCardSafe(i))
                i++;
            card = round.hands[0][i];
        }
        GameSettingsStore.tapToPlay = true;
        tap(leader, card);
        assertEquals(card, round.playedCards[0]);
        int leaderId = leader.gameController.getMyPlayerId();
        for (MainActivity p : players)
            if (p != leader)
                waitFor(() -> p.gameListener.playedCards[p.gameController.findSeatIndex(leaderId)] == card);
    }

    /** The scores a client shows, by player id (its seats count from its own). */
    private static java.util.Map<Integer, Integer> scoresById(MainActivity p) {
        java.util.Map<Integer, Integer> scores = new java.util.HashMap<Integer, Integer>();
        for (int k = 0; k < p.gameListener.playerCount; k++)
            scores.put(p.gameController.seatIds[k], p.gameListener.roundScores[k]);
        return scores;
    }

    @Test
    public void friendlyGameWithAKittyIsPlayedToItsEndWithTheSameScores() throws Exception {
        startTable(7);
        MainActivity ann = players.get(0), bob = players.get(1), cid = players.get(2);
        // the fastest play the settings offer: short pauses after cards and tricks, no card flight
        GameSettingsStore.handSize = GameSettingsStore.roundLimit = GameSettingsStore.maxPoints = 95;
        GameSettingsStore.animationSpeed = 100;

        // Everybody passes, so the dealer is stuck with the bid; every other move is the round's
        // own timeout move, and the clock of the shown melds and scores runs out at once. The
        // declarer moves on from the kitty only once its cards arrived.
        int kitties = 0, deals = 0;
        java.util.Map<MainActivity, java.util.Map<Integer, Integer>> handEnd = new java.util.HashMap<>();
        for (long end = System.currentTimeMillis() + 300000; System.currentTimeMillis() < end; ) {
            boolean over = true;
            for (MainActivity p : players) {
                SoldanorRound r = p.gameListener;
                over &= r.state == 11;
                if (r.state == 14)
                    handEnd.put(p, scoresById(p));
                else if (r.state == 6 && handEnd.containsKey(p)) {   // dealt again: the server's totals are the client's
                    assertEquals(handEnd.remove(p), scoresById(p));
                    deals++;
                }
                if (r.state == 12 || r.state == 7)
                    synchronized (r) {   // the melds and the deal's score are not waited for
                        r.timeLeftMs = 0;
                    }
                Fragment popup = p.getSupportFragmentManager().findFragmentByTag("POPUP");
                if (r.currentPlayer != 0 || r.state == 5 && r.pendingCards[0] >= 100)
                    continue;
                if (r.state == 6 && popup instanceof BidPanelFragment && popup.getView() != null)
                    popup.getView().findViewById(R.id.button_pass).performClick();
                else if (r.state == 18 && popup instanceof SurrenderDialogFragment && popup.getView() != null)
                    popup.getView().findViewById(R.id.button_play).performClick();
                else if (r.state != 6 && r.state != 18 && r.isTimerActive()) {
                    if (r.state == 5)
                        kitties++;
                    boolean asks = !r.timerRunning;   // the sit-out dialog comes once a run of the clock
                    synchronized (r) {
                        r.onTimeout();
                    }
                    if (asks) {
                        waitFor(() -> shown(p, SitOutDialog.class) != null);
                        click(p, SitOutDialog.class, R.id.button_cancel);
                    }
                }
            }
            if (over)
                break;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(11, ann.gameListener.state);
        assertTrue(deals > 0 && kitties > 1);
        assertEquals(scoresById(ann), scoresById(bob));
        assertEquals(scoresById(ann), scoresById(cid));
    }

    @Test
    public void playerWhoQuitsLeavesASeatTheWatcherTakes() throws Exception {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        MainActivity cid = player("Cid");
        MainActivity dan = player("Dan");
        Room table = createTable(ann, 3);
        joinFromList(bob, table.getId(), R.id.button_join);
        joinFromList(cid, table.getId(), R.id.button_join);
        joinFromList(dan, table.getId(), R.id.button_observe);
        for (MainActivity p : new MainActivity[] { ann, bob, cid })
            click(p, RoomFragment.class, R.id.button_start);
        for (MainActivity p : players)
            waitFor(() -> p.getSupportFragmentManager().findFragmentByTag("GAME") instanceof GameTableFragment && p.gameListener.started);
        int cidId = cid.gameController.getMyPlayerId(), danId = dan.gameController.getMyPlayerId();
        int annSeat = ann.gameController.findSeatIndex(cidId), seat = dan.gameController.findSeatIndex(cidId);

        // Pause, Quit during the bidding leaves the table for the online menu.
        cid.showScreen(Screen.DIALOG_LEAVE_GAME);
        assertEquals(6, cid.gameListener.state);
        click(cid, PauseDialogFragment.class, R.id.button_quit);
        waitFor(() -> cid.runtimeHelper.currentScreen instanceof AvatarInfoScreen && cid.gameController.currentRoom == null);
        waitFor(() -> ann.gameController.seatIds[annSeat] == -1);   // marked as left by packet 1

        // The watcher taps the empty seat and confirms.
        GameTableFragment view = (GameTableFragment) dan.getSupportFragmentManager().findFragmentByTag("GAME");
        waitFor(() -> dan.gameListener.isSeatFree(seat));
        java.lang.reflect.Method left = GameTableFragment.class.getDeclaredMethod("getPlayerLeft", int.class);
        java.lang.reflect.Method top = GameTableFragment.class.getDeclaredMethod("getPlayerTop", int.class);
        left.setAccessible(true);
        top.setAccessible(true);
        int x = (Integer) left.invoke(view, seat) + 5, y = (Integer) top.invoke(view, seat) + 5;
        long now = SystemClock.uptimeMillis();
        dan.dialogManager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dan.dialogManager.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> shown(dan, TakeSeatDialog.class) != null);
        click(dan, TakeSeatDialog.class, R.id.button_yes);
        waitFor(() -> dan.gameController.findSeatIndex(danId) == 0 && ann.gameController.seatIds[annSeat] == danId);
    }

    @Test
    public void partnersChosenAtATableForFourSitAcrossFromEachOther() throws InterruptedException {
        MainActivity ann = player("Ann"), bob = player("Bob"), cid = player("Cid"), dan = player("Dan");
        Room table = createTable(ann, 4);
        for (MainActivity p : new MainActivity[] { bob, cid, dan })
            joinFromList(p, table.getId(), R.id.button_join);
        pickPartner(ann, "Bob");
        pickPartner(cid, "Dan");
        pickPartner(bob, "Ann");
        pickPartner(dan, "Cid");
        // every client has its partner at seat 2, across from its own seat 0
        for (MainActivity[] pair : new MainActivity[][] { { ann, bob }, { bob, ann }, { cid, dan }, { dan, cid } })
            waitFor(() -> pair[0].gameController.findSeatIndex(pair[1].gameController.getMyPlayerId()) == 2);
    }

    /** Opens the rated rooms from the online menu's first item and joins the room for three. */
    private static void joinRated(MainActivity ann, boolean rated) throws InterruptedException {
        waitFor(() -> ann.runtimeHelper.currentScreen instanceof AvatarInfoScreen);
        AvatarInfoScreen menu = (AvatarInfoScreen) ann.runtimeHelper.currentScreen;
        int x = menu.getItemX(0) + menu.getItemWidth(0) / 2, y = menu.getItemY(0) + menu.getItemHeight(0) / 2;
        long now = SystemClock.uptimeMillis();
        ann.dialogManager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ann.dialogManager.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        // A new player (no rating, no games) first reads the rating rules.
        if (!rated) {
            waitFor(() -> shown(ann, RatingRulesDialog.class) != null);
            click(ann, RatingRulesDialog.class, R.id.button_ok);
        }
        waitFor(() -> shown(ann, RatedRoomListFragment.class) != null);
        ListView list = shown(ann, RatedRoomListFragment.class).getView().findViewById(R.id.room_list);
        assertEquals(2, list.getCount());
        int three = 0;
        while (!((Room) list.getItemAtPosition(three)).getName().equals("Rated_3_players"))
            three++;
        list.performItemClick(null, three, three);
        waitFor(() -> shown(ann, JoinRoomDialogFragment.class) != null);
        click(ann, JoinRoomDialogFragment.class, R.id.button_join);
        // the lobby, unless the room held the players for a table
        waitFor(() -> shown(ann, RatedLobbyFragment.class) != null || ann.gameListener.started);
    }

    @Test
    public void firstRatedGameExplainsTheRulesThenListsTheRatedRooms() throws InterruptedException {
        MainActivity ann = player("Ann");
        joinRated(ann, false);
        assertEquals("Rated_3_players", ann.gameController.currentRoom.getName());
    }

    @Test
    public void threePlayersInTheRatedRoomSeeTheirBandAndAreDealtARatedGame() throws InterruptedException {
        MainActivity ann = player("Ann");
        LocalServer.get().account(ann.gameController.getMyPlayerId()).user.vars.put("r", 5700);
        joinRated(ann, true);
        // the wait timer runs on (it restarted every 3 s without the bands) under the band 50+
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        View lobby = shown(ann, RatedLobbyFragment.class).getView();
        assertEquals("0:04", ((android.widget.TextView) lobby.findViewById(R.id.time)).getText().toString());
        assertTrue(((android.widget.TextView) lobby.findViewById(R.id.title)).getText().toString().contains("50+"));

        joinRated(player("Bob"), false);
        joinRated(player("Cid"), false);
        for (MainActivity p : players)
            waitFor(() -> p.getSupportFragmentManager().findFragmentByTag("GAME") instanceof GameTableFragment
                    && p.gameListener.started && !p.gameListener.isInRoom() && !p.gameListener.isSpectator()
                    && p.gameListener.playerCount == 3 && p.gameListener.hands[0].length == 15);
    }

    @Test
    public void moderatorInTheRatedRoomIsDealtOnlyOncePlayIsPressed() throws InterruptedException {
        MainActivity ann = player("Ann");
        LocalServer.get().setPrivilege("ann@example.com", 2);
        joinRated(ann, false);
        joinRated(player("Bob"), false);
        joinRated(player("Cid"), false);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        for (MainActivity p : players)
            assertFalse(p.gameListener.started);

        click(ann, RatedLobbyFragment.class, R.id.button_next);   // Play
        for (MainActivity p : players)
            waitFor(() -> p.getSupportFragmentManager().findFragmentByTag("GAME") instanceof GameTableFragment && p.gameListener.started);
    }

    @Test
    public void invitationReachesThePlayerWhoJoinsFromIt() throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        int bobId = bob.gameController.getMyPlayerId();
        Room table = createTable(ann, 3);

        ann.showScreenWithValue(Screen.USER_MENU, bobId);
        click(ann, UserMenuFragment.class, R.id.button_invite);

        waitFor(() -> shown(bob, InvitationDialog.class) != null);
        click(bob, InvitationDialog.class, R.id.button_yes);
        waitFor(() -> shown(bob, RoomFragment.class) != null);
        click(bob, RoomFragment.class, R.id.button_join);
        waitFor(() -> ann.gameController.currentRoom.getUserCount() == 2
                && bob.gameController.currentRoom != null && bob.gameController.currentRoom.getId() == table.getId());
    }
}
