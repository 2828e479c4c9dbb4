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
import app.game.TableFragment;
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
    /**
     * Every client a test creates, so that stopLoops can set finishing on each one after the test.
     */
    private final java.util.List<MainActivity> players = new java.util.ArrayList<MainActivity>();

    @Before
    public void setUp() {
        // Clears the server's accounts and rooms so no test sees another's players, then points
        // every client at the loopback address.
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
        // Runs the main-thread work queued by setup before registering, so the game controller
        // acts on a created activity.
        shadowOf(Looper.getMainLooper()).idle();
        activity.gameController.register(nick.toLowerCase() + "@example.com", nick, "secret1");
        waitFor(() -> activity.gameController.isLoggedInUser());
        return activity;
    }

    /**
     * Counts only a fragment that has a view, so an instance without one is passed over. Returns
     * null when none of the type is shown.
     */
    private static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null)
                return type.cast(f);
        return null;
    }

    /**
     * Idles the main looper before the lookup so the fragment is attached, and again after the
     * click so its effects are posted.
     */
    private static void click(MainActivity activity, Class<? extends Fragment> type, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        View button = shown(activity, type).getView().findViewById(id);
        // isShown needs the button and all its ancestors visible, so a hidden button fails here
        // instead of being clicked.
        assertTrue(button.isShown());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates a friendly table for three or four, a game to 1000, from the room list, with the players and stick the dealer set in the rules. */
    private Room createTable(MainActivity owner, int seats, boolean stickTheDealer) throws InterruptedException {
        owner.showScreen(Screen.FRIENDLY_GAMES);
        click(owner, RoomListFragment.class, R.id.button_new_table);
        RoomCreatorFragment creator = shown(owner, RoomCreatorFragment.class);
        RulesSettingsFragment rules = (RulesSettingsFragment) creator.getChildFragmentManager().findFragmentById(R.id.rules_group);
        Spinner count = rules.getView().findViewById(R.id.players_spinner);
        // Position 0 is three players and 1 is four, so seats - 3 maps 3 to 0 and 4 to 1.
        count.setSelection(seats - 3);
        // Calls the listener directly so the rule takes effect at once, without waiting for the
        // spinner to report the selection.
        count.getOnItemSelectedListener().onItemSelected(count, null, seats - 3, seats - 3);
        Spinner finalScore = rules.getView().findViewById(R.id.final_score_spinner);
        finalScore.getOnItemSelectedListener().onItemSelected(finalScore, null, 0, 0);   // a game to 1000
        Spinner stick = rules.getView().findViewById(R.id.stick_the_dealer_spinner);
        // Position 0 turns stick the dealer on and 1 turns it off.
        stick.getOnItemSelectedListener().onItemSelected(stick, null, stickTheDealer ? 0 : 1, 0);
        click(owner, RoomCreatorFragment.class, R.id.button_ok);
        // The table exists for the owner only once the room fragment shows it joined.
        waitFor(() -> shown(owner, RoomFragment.class) != null && shown(owner, RoomFragment.class).room.isJoined());
        return owner.gameController.currentRoom;
    }

    /** Opens the table from the friendly room list and presses Join (or Observe: a started game shows its table). */
    private static void joinFromList(MainActivity guest, int roomId, int button) throws InterruptedException {
        guest.showScreen(Screen.FRIENDLY_GAMES);
        // Waits until the list holds at least one room, so the search below has items to walk.
        waitFor(() -> shown(guest, RoomListFragment.class) != null
                && ((ListView) shown(guest, RoomListFragment.class).getView().findViewById(R.id.room_list)).getCount() > 0);
        ListView list = shown(guest, RoomListFragment.class).getView().findViewById(R.id.room_list);
        int position = 0;
        // Walks the list until the table's id; the room is expected to be listed.
        while (((Room) list.getItemAtPosition(position)).getId() != roomId)
            position++;
        list.performItemClick(null, position, position);
        waitFor(() -> shown(guest, RoomFragment.class) != null);
        click(guest, RoomFragment.class, button);
        // && binds tighter than ||, so the client must be in this room and either shown it joined
        // or already in a started game, as an observer of a running table is.
        waitFor(() -> guest.gameController.currentRoom != null && guest.gameController.currentRoom.getId() == roomId
                && (shown(guest, RoomFragment.class) != null && shown(guest, RoomFragment.class).room.isJoined() || guest.gameListener.started));
    }

    /**
     * Ann's table for three, joined by Bob and Cid and watched by the watchers named; Ann, Bob and
     * Cid press Start and are dealt from the seed (the same deal every run).
     */
    private Room startTable(long seed, boolean stickTheDealer, String... watchers) throws InterruptedException {
        MainActivity ann = player("Ann");
        MainActivity bob = player("Bob");
        MainActivity cid = player("Cid");
        // Set before the table is created, so its deals draw from this generator and a given seed
        // repeats the same deal.
        LocalServer.get().random = new java.util.Random(seed);
        Room table = createTable(ann, 3, stickTheDealer);
        assertEquals(3, table.getMaxUsers());
        joinFromList(bob, table.getId(), R.id.button_join);
        joinFromList(cid, table.getId(), R.id.button_join);
        for (String name : watchers)
            joinFromList(player(name), table.getId(), R.id.button_observe);
        // Only the three seated players press Start; watchers do not.
        for (MainActivity p : new MainActivity[] { ann, bob, cid })
            click(p, RoomFragment.class, R.id.button_start);
        // Waits on every client, the watchers too, since all of them are in players.
        for (MainActivity p : players)
            waitFor(() -> p.getSupportFragmentManager().findFragmentByTag("GAME") instanceof GameTableFragment && p.gameListener.started);
        return table;
    }

    /** A tap on the player's screen (the table or the online menu) at x, y. */
    private static void touch(MainActivity activity, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart read as a tap.
        activity.gameView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.gameView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Presses Start and, once the partner picker shows the other players in the table's order, picks the partner. */
    private static void pickPartner(MainActivity p, String partner) throws InterruptedException {
        click(p, RoomFragment.class, R.id.button_start);
        ViewGroup picker = shown(p, RoomFragment.class).getView().findViewById(R.id.partners_container);
        waitFor(() -> {
            // This local players shadows the field. Both strings are built the same way with
            // trailing spaces, so they match only when the names and their order agree.
            String shown = "", players = "";
            for (int i = 0; i < picker.getChildCount(); i++)
                shown += ((TextView) picker.getChildAt(i).findViewById(R.id.name)).getText() + " ";
            for (User user : p.gameController.currentRoom.getPlayerList())
                if (!user.isItMe())
                    players += p.gameController.getRegistryNick(LobbyClient.getPlayerId(user)) + " ";
            return shown.equals(players);
        });
        // Clicks the first entry whose name equals partner; with no match nothing is clicked.
        for (int i = 0; i < picker.getChildCount(); i++)
            if (((TextView) picker.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(partner))
                picker.getChildAt(i).performClick();
    }

    /** Taps the card where the player's table shows it in the hand. */
    private static void tap(MainActivity activity, int card) throws Exception {
        GameTableFragment table = (GameTableFragment) activity.getSupportFragmentManager().findFragmentByTag("GAME");
        // Reads the private field animations, so renaming it breaks this lookup at run time.
        Field f = GameTableFragment.class.getDeclaredField("animations");
        f.setAccessible(true);
        int[] where = null;
        // Polls up to 300 times at 10 ms, about 3 s. An entry counts only once fields 1 and 2
        // equal fields 3 and 4, so a card still on its way is not tapped.
        for (int i = 0; i < 300 && where == null; i++) {
            Thread.sleep(10);
            int[][] animations = (int[][]) f.get(table);
            if (animations != null)
                for (int[] a : animations)
                    if (a[0] == card && a[1] == a[3] && a[2] == a[4]) where = a;
        }
        assertNotNull("card " + card + " not shown", where);
        // Taps the card's centre. For example, a card at x 100 that is 60 wide is tapped at x 130.
        int x = where[1] + activity.cacheManager.getCardWidth() / 2, y = where[2] + activity.cacheManager.getCardHeight() / 2;
        touch(activity, x, y);
        // Waits until the turn has left seat 0 or the state is no longer 1, so the play has
        // registered before the caller checks playedCards.
        waitFor(() -> activity.gameListener.currentPlayer != 0 || activity.gameListener.state != 1);
    }

    @Test
    public void friendlyTableIsCreatedJoinedAndPlayed() throws Exception {
        startTable(2, true);

        // Each turn is taken where the player's table offers it: the bid popup (the first bidder
        // bids, the others pass), play instead of surrender; the kitty and the trump are left to
        // the clock (the round's own timeout move), after which the player comes back from the
        // sit-out dialog. Then the player to lead taps a card.
        MainActivity leader = null;
        boolean bid = false;
        // Stops at the first leader found, or after two minutes; the assertion below fails if no
        // leader was found.
        for (long end = System.currentTimeMillis() + 120000; leader == null && System.currentTimeMillis() < end; ) {
            for (MainActivity p : players) {
                SoldanorRound r = p.gameListener;
                Fragment popup = p.getSupportFragmentManager().findFragmentByTag("POPUP");
                // Each client counts seats from its own, so currentPlayer 0 means it is this
                // client's turn.
                if (r.currentPlayer != 0 || leader != null)
                    continue;
                if (r.state == 1)
                    leader = p;
                else if (r.state == 6 && popup instanceof BidPanelFragment && popup.getView() != null) {
                    // The first bid popup seen on any client bids; every later one passes.
                    popup.getView().findViewById(bid ? R.id.button_pass : R.id.button_bid).performClick();
                    bid = true;
                } else if (r.state == 18 && popup instanceof SurrenderDialogFragment && popup.getView() != null)
                    popup.getView().findViewById(R.id.button_play).performClick();
                else if (r.state != 6 && r.state != 18 && r.isTimerActive()) {
                    // Holds the round's monitor while forcing the timeout, as the test's other
                    // reads of the round do.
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
        // Takes the first card in hand that isCardSafe accepts, reading the hand under the round's
        // lock.
        synchronized (round) {
            int i = 0;
            while (!round.isCardSafe(i))
                i++;
            card = round.hands[0][i];
        }
        // With tap to play on, the single tap below plays the card.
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
        // seatIds turns each client's seat into a player id, so maps from clients with different
        // seat orders can be compared.
        for (int k = 0; k < p.gameListener.playerCount; k++)
            scores.put(p.gameController.seatIds[k], p.gameListener.roundScores[k]);
        return scores;
    }

    /**
     * Takes the seated players' turns until done holds: the bid popup (with bid set, the first
     * bidder of a deal bids, the others pass), play instead of surrender, every other move the
     * round's own timeout move, coming back from the sit-out dialog once a run of the clock; the
     * clock of the shown melds and scores runs out at once, and a watcher, who has no clock, taps
     * on from them. The declarer moves on from the kitty only once its cards arrived. each sees
     * every client (watchers too) on every round, after that clock, so it may hold it.
     */
    private void playUntil(java.util.function.BooleanSupplier done, boolean bid, java.util.function.Consumer<MainActivity> each) throws Exception {
        // the fastest play the settings offer: short pauses after cards and tricks, no card flight
        GameSettingsStore.handSize = GameSettingsStore.roundLimit = GameSettingsStore.maxPoints = 95;
        GameSettingsStore.animationSpeed = 100;
        // Fails once five minutes pass without done holding.
        for (long end = System.currentTimeMillis() + 300000; !done.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < end);
            for (MainActivity p : players) {
                SoldanorRound r = p.gameListener;
                if (r.state == 12 || r.state == 7)
                    synchronized (r) {
                        r.timeLeftMs = 0;
                    }
                // Runs after the clock is zeroed and before any move is taken, so the callback can
                // set timeLeftMs back and keep a score shown.
                each.accept(p);
                if (r.isSpectator() && (r.state == 12 && r.roundCount <= 0 || r.state == 13 || r.state == 7))
                    touch(p, TableFragment.screenWidth / 2, TableFragment.screenHeight / 2);
                Fragment popup = p.getSupportFragmentManager().findFragmentByTag("POPUP");
                // && binds tighter than ||. Watchers, other players' turns, and state 5 while
                // pendingCards[0] is 100 or more are skipped.
                if (r.isSpectator() || r.currentPlayer != 0 || r.state == 5 && r.pendingCards[0] >= 100)
                    continue;
                if (r.state == 6 && popup instanceof BidPanelFragment && popup.getView() != null)
                    popup.getView().findViewById(bid && r.bidHistory.length == 0 ? R.id.button_bid : R.id.button_pass).performClick();
                else if (r.state == 18 && popup instanceof SurrenderDialogFragment && popup.getView() != null)
                    popup.getView().findViewById(R.id.button_play).performClick();
                else if (r.state != 6 && r.state != 18 && r.isTimerActive()) {
                    boolean asks;
                    synchronized (r) {
                        // Read before onTimeout. The sit-out dialog is waited for only when the
                        // timer was active but not running; otherwise the wait would time out.
                        asks = !r.timerRunning && r.isTimerActive();
                        r.onTimeout();
                    }
                    if (asks) {
                        waitFor(() -> shown(p, SitOutDialog.class) != null);
                        click(p, SitOutDialog.class, R.id.button_cancel);
                    }
                }
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void friendlyGameWithAKittyIsPlayedToItsEndWithTheSameScores() throws Exception {
        startTable(7, true);
        MainActivity ann = players.get(0), bob = players.get(1), cid = players.get(2);

        // Everybody passes, so the dealer is stuck with the bid.
        int[] kitties = { 0 }, deals = { 0 };
        java.util.Map<MainActivity, java.util.Map<Integer, Integer>> handEnd = new java.util.HashMap<>();
        playUntil(() -> ann.gameListener.state == 11 && bob.gameListener.state == 11 && cid.gameListener.state == 11, false, p -> {
            SoldanorRound r = p.gameListener;
            if (r.state == 14)
                handEnd.put(p, scoresById(p));
            else if (r.state == 6 && handEnd.containsKey(p)) {   // dealt again: the server's totals are the client's
                assertEquals(handEnd.remove(p), scoresById(p));
                deals[0]++;
            }
            // Counts each pass seen in this state, so one kitty can add more than one.
            if (r.state == 5 && r.currentPlayer == 0 && r.pendingCards[0] < 100 && r.isTimerActive())
                kitties[0]++;
        });
        assertTrue(deals[0] > 0 && kitties[0] > 1);
        assertEquals(scoresById(ann), scoresById(bob));
        assertEquals(scoresById(ann), scoresById(cid));
    }

    /** The ids of the cards a client shows on the table, in the order of the given players' seats. */
    private static java.util.List<Integer> tableCards(MainActivity p, MainActivity... seated) {
        java.util.List<Integer> cards = new java.util.ArrayList<Integer>();
        for (MainActivity s : seated)
            cards.add(p.gameListener.playedCards[p.gameController.findSeatIndex(s.gameController.getMyPlayerId())]);
        return cards;
    }

    @Test
    public void allPassingDealsAgainAndWatchersFollowTheDealToItsScore() throws Exception {
        Room table = startTable(3, false, "Dan");
        MainActivity ann = players.get(0), bob = players.get(1), cid = players.get(2), dan = players.get(3);
        // Stored as a player id, because seat numbers differ between clients.
        int dealer = ann.gameController.seatIds[ann.gameListener.dealer];

        // Stick the dealer off: everybody passes, and the next dealer deals again.
        playUntil(() -> ann.gameListener.state == 6 && ann.gameController.seatIds[ann.gameListener.dealer] != dealer, false, p -> { });
        // The first bidder bids, and the game goes on to the third trick, when Eve comes to watch.
        playUntil(() -> ann.gameListener.trickHistory != null && ann.gameListener.trickHistory.length == 2 && ann.gameListener.state == 1, true, p -> { });
        MainActivity eve = player("Eve");
        joinFromList(eve, table.getId(), R.id.button_observe);
        waitFor(() -> eve.gameListener.started && eve.gameListener.state == 1 && eve.gameListener.trickHistory != null);
        // Reads Ann's round under its lock so her trick history, trump and table cards come from
        // one moment.
        synchronized (ann.gameListener) {
            assertEquals(ann.gameListener.trickHistory.length, eve.gameListener.trickHistory.length);
            assertEquals(ann.gameListener.trumpSuit, eve.gameListener.trumpSuit);
            assertEquals(tableCards(ann, ann, bob, cid), tableCards(eve, ann, bob, cid));
        }
        // Each seated player knows its own hand only, a watcher none.
        assertTrue(ann.gameListener.hands[0].length > 0 && ann.gameListener.hands[1] == null && ann.gameListener.hands[2] == null);
        assertTrue(dan.gameListener.hands[0] == null && eve.gameListener.hands[0] == null);

        // The watchers are shown the deal's score (state 7), and the totals it makes are those the
        // players go on with; the players' score stays up until the watchers, who lag behind the
        // cards' flight, have theirs.
        java.util.Map<MainActivity, java.util.Map<Integer, Integer>> scored = new java.util.HashMap<>();
        playUntil(() -> scored.size() == 2 && (ann.gameListener.state == 6 || ann.gameListener.state == 11), true, p -> {
            // Keeps each player's score clock at 1000 ms until both watchers are recorded.
            // Otherwise playUntil zeroes it and the players move on first.
            if (!p.gameListener.isSpectator() && p.gameListener.state == 7 && scored.size() < 2)
                synchronized (p.gameListener) {
                    p.gameListener.timeLeftMs = 1000;
                }
            java.util.Map<Integer, Integer> totals = new java.util.HashMap<Integer, Integer>();
            // Runs only for a watcher in state 7, over the three seats, adding the deal's seat
            // score to the running total.
            for (int k = 0; k < 3 && p.gameListener.isSpectator() && p.gameListener.state == 7; k++)
                totals.put(p.gameController.seatIds[k], p.gameListener.roundScores[k] + p.gameListener.computeSeatScore(k));
            if (!totals.isEmpty())
                scored.putIfAbsent(p, totals);
        });
        assertEquals(scoresById(ann), scored.get(dan));
        assertEquals(scoresById(ann), scored.get(eve));
    }

    /** Pause, Quit: the player leaves the table for the online menu, and the others see the seat left. */
    private void quit(MainActivity player, MainActivity other) throws InterruptedException {
        // The seat as the other client numbers it, taken before the player leaves.
        int id = player.gameController.getMyPlayerId(), seat = other.gameController.findSeatIndex(id);
        player.showScreen(Screen.DIALOG_LEAVE_GAME);
        click(player, PauseDialogFragment.class, R.id.button_quit);
        waitFor(() -> player.gameLoop.currentScreen instanceof AvatarInfoScreen && player.gameController.currentRoom == null);
        waitFor(() -> other.gameController.seatIds[seat] == -1);   // marked as left by packet 1
        // Stops this client's loop and drops it from players, so later loops no longer drive it.
        player.finishing = true;
        players.remove(player);
    }

    /** The watcher taps the seat (counted from the watcher's view) and confirms. */
    private static void takeSeat(MainActivity watcher, int seat) throws Exception {
        GameTableFragment view = (GameTableFragment) watcher.getSupportFragmentManager().findFragmentByTag("GAME");
        waitFor(() -> watcher.gameListener.isSeatFree(seat));
        java.lang.reflect.Method left = GameTableFragment.class.getDeclaredMethod("getPlayerLeft", int.class);
        java.lang.reflect.Method top = GameTableFragment.class.getDeclaredMethod("getPlayerTop", int.class);
        left.setAccessible(true);
        top.setAccessible(true);
        // Aims at the middle of the seat's width, 5 px below its top. The two helpers are private
        // and called by reflection.
        int x = (Integer) left.invoke(view, seat) + view.getPlayerWidth(seat) / 2, y = (Integer) top.invoke(view, seat) + 5;
        touch(watcher, x, y);
        waitFor(() -> shown(watcher, TakeSeatDialog.class) != null);
        click(watcher, TakeSeatDialog.class, R.id.button_yes);
        int id = watcher.gameController.getMyPlayerId();
        // On the watcher's own client the seat taken becomes seat 0.
        waitFor(() -> watcher.gameController.findSeatIndex(id) == 0);
    }

    @Test
    public void playerWhoQuitsLeavesASeatTheWatcherTakes() throws Exception {
        startTable(2, true, "Dan");
        MainActivity ann = players.get(0), cid = players.get(2), dan = players.get(3);
        int cidId = cid.gameController.getMyPlayerId(), danId = dan.gameController.getMyPlayerId();
        // Cid's seat differs between Ann's and Dan's clients, so each is taken from its own.
        int annSeat = ann.gameController.findSeatIndex(cidId), seat = dan.gameController.findSeatIndex(cidId);

        // Quit during the bidding leaves the table for the online menu; the watcher takes the seat.
        assertEquals(6, cid.gameListener.state);
        quit(cid, ann);
        takeSeat(dan, seat);
        waitFor(() -> ann.gameController.seatIds[annSeat] == danId);
    }

    @Test
    public void watcherWhoTakesASeatLeftDuringTheTricksPlaysOnToTheNextDeal() throws Exception {
        startTable(7, true, "Dan");
        MainActivity ann = players.get(0), dan = players.get(3);
        playUntil(() -> ann.gameListener.trickHistory != null && ann.gameListener.trickHistory.length == 3, false, p -> { });
        // all passed: the dealer, stuck with the bid, took the kitty and set cards aside; he quits
        MainActivity declarer = players.stream().filter(p -> !p.gameListener.isSpectator() && p.gameListener.declarer == 0).findFirst().get();
        int seat = dan.gameController.findSeatIndex(declarer.gameController.getMyPlayerId());
        // The other client must differ from the quitter: Bob when Ann quits, Ann otherwise.
        quit(declarer, players.get(declarer == ann ? 1 : 0));
        takeSeat(dan, seat);

        // Dan plays the declarer's cards until the deal is scored (the server deals again once he,
        // too, has acknowledged its end) and the next one dealt.
        playUntil(() -> players.stream().allMatch(p -> p.gameListener.trickHistory == null), false, p -> { });
    }

    @Test
    public void partnersChosenAtATableForFourSitAcrossFromEachOther() throws InterruptedException {
        MainActivity ann = player("Ann"), bob = player("Bob"), cid = player("Cid"), dan = player("Dan");
        Room table = createTable(ann, 4, true);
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

    @Test
    public void partnerWhoChangesTheNameAtTheTableIsPickedUnderTheNewOne() throws InterruptedException {
        MainActivity ann = player("Ann"), bob = player("Bob"), cid = player("Cid"), dan = player("Dan");
        Room table = createTable(ann, 4, true);
        for (MainActivity p : new MainActivity[] { bob, cid, dan })
            joinFromList(p, table.getId(), R.id.button_join);
        int bobId = bob.gameController.getMyPlayerId();
        bob.gameController.sendNameChange("Bobby");   // the new nickname, as the account settings send it
        // pickPartner matches by name, so it waits until Ann's registry has the new nickname.
        waitFor(() -> "Bobby".equals(ann.gameController.getRegistryNick(bobId)));
        pickPartner(ann, "Bobby");
        // Ann takes the seat across from Bob
        waitFor(() -> {
            java.util.List<Integer> order = new java.util.ArrayList<Integer>();
            for (User user : table.getPlayerList())
                order.add(LobbyClient.getPlayerId(user));
            // At a table of four, places 2 apart sit across, such as 0 and 2 or 1 and 3.
            return Math.abs(order.indexOf(ann.gameController.getMyPlayerId()) - order.indexOf(bobId)) == 2;
        });
    }

    /** Opens the rated rooms from the online menu's first item and joins the room for three. */
    private static void joinRated(MainActivity ann, boolean rated) throws InterruptedException {
        waitFor(() -> ann.gameLoop.currentScreen instanceof AvatarInfoScreen);
        AvatarInfoScreen menu = (AvatarInfoScreen) ann.gameLoop.currentScreen;
        // Taps the centre of the menu's first item.
        int x = menu.getItemX(0) + menu.getItemWidth(0) / 2, y = menu.getItemY(0) + menu.getItemHeight(0) / 2;
        touch(ann, x, y);

        // A new player (no rating, no games) first reads the rating rules.
        if (!rated) {
            waitFor(() -> shown(ann, RatingRulesDialog.class) != null);
            click(ann, RatingRulesDialog.class, R.id.button_ok);
        }
        waitFor(() -> shown(ann, RatedRoomListFragment.class) != null);
        ListView list = shown(ann, RatedRoomListFragment.class).getView().findViewById(R.id.room_list);
        // Exactly two rated rooms are listed; the one for three is found by name.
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
        // Set before Ann joins, so her client enters the room with privilege 2.
        LocalServer.get().setPrivilege("ann@example.com", 2);
        joinRated(ann, false);
        joinRated(player("Bob"), false);
        joinRated(player("Cid"), false);
        // Gives the server half a second in which it could have dealt; no client may have started.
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
        Room table = createTable(ann, 3, true);

        ann.showScreenWithValue(Screen.USER_MENU, bobId);
        click(ann, UserMenuFragment.class, R.id.button_invite);

        waitFor(() -> shown(bob, InvitationDialog.class) != null);
        click(bob, InvitationDialog.class, R.id.button_yes);
        waitFor(() -> shown(bob, RoomFragment.class) != null);
        click(bob, RoomFragment.class, R.id.button_join);
        // The table counts two users, Ann and Bob, once Bob has joined from the invitation.
        waitFor(() -> ann.gameController.currentRoom.getUserCount() == 2
                && bob.gameController.currentRoom != null && bob.gameController.currentRoom.getId() == table.getId());
    }
}
