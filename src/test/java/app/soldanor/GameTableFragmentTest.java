/*
 * Robolectric tests that drive MainActivity's offline card table the way a player would, with
 * synthetic MotionEvents sent to the game view that the table's frame loop turns into moves on the
 * SoldanorRound it shares with the activity. The first two tests leave the activity's own GameLoop
 * thread running and poll the table's private animations array until a card has settled. The later
 * tests stop that thread in launch() and advance one GameLoop.tick per frame(), so touches,
 * computer seats and popups happen in a fixed order. Reflection reaches private layout methods,
 * the animations array and FileProvider's static cache.
 */
package app.soldanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.game.BannerAdView;
import app.game.GameLoop;
import app.game.MainMenu;
import app.game.Screen;
import app.game.TableFragment;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.DrawContext;
import com.cyvanor.soldanor.utils.ErrorReportDialog;
import com.cyvanor.soldanor.utils.YesNoDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The offline table (issue 7): New game from the running activity shows GameTableFragment, and its
 * touch handling (handleTouch, run by the frame loop) plays a legal card and refuses an illegal one.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTableFragmentTest {
    /**
     * Set by newGame or launch; JUnit builds a new instance for each test, so it never carries an
     * activity over from another test.
     */
    private MainActivity activity;

    @After
    public void stopLoop() {
        // Raising finishing ends the activity's loop thread (launch relies on the same flag), so
        // it does not keep running into the next test; activity stays null if a test failed before
        // building one.
        if (activity != null) activity.finishing = true;
    }

    /**
     * Builds and resumes a fresh activity, shows the new-game screen, and returns the fragment
     * tagged GAME; the loop thread keeps running, so later reads of the round race with it unless
     * taken under its lock.
     */
    private GameTableFragment newGame() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showScreen(Screen.NEW_GAME);
        // Runs the pending main-thread work so the fragment transaction has run before the lookup
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("GAME");
        assertTrue(String.valueOf(f), f instanceof GameTableFragment);
        return (GameTableFragment) f;
    }

    @Test
    public void newGameShowsTheDealtTable() {
        GameTableFragment table = newGame();

        assertTrue(table.isResumed());
        // The table is the loop's current screen, and the round it holds is the activity's
        // gameListener, one object shared by both.
        assertSame(table, activity.gameLoop.currentScreen);
        assertSame(activity.gameListener, table.game);
        assertTrue(table.game.hands[0].length > 0);
        // One frame of the table draws with the shipped card art and frames.
        Bitmap frame = Bitmap.createBitmap(TableFragment.screenWidth, TableFragment.screenHeight, Bitmap.Config.ARGB_8888);
        // Drawing under the round's monitor keeps the loop thread from changing the round in the
        // middle of this frame.
        synchronized (table.game) {
            table.onDraw(new DrawContext(new Canvas(frame), activity.cacheManager.paint));
        }
        // The cache key is built from the card-style setting, so a non-null bitmap means the draw
        // loaded the art for the style in use.
        assertNotNull(activity.cacheManager.getBitmap("cards_" + GameSettingsStore.cardStyle));
    }

    @Test
    public void tapPlaysALegalCardAndRefusesAnIllegalOne() throws Exception {
        GameTableFragment table = newGame();
        SoldanorRound game = table.game;
        // The seat just before seat 0 is the last seat, playerCount - 1.
        int leader = game.playerCount - 1;
        // Per the comment below, the second argument is the suit: led and follow share suit 1,
        // offSuit is suit 2.
        int led = SoldanorRound.cardIndexOf(2, 1), follow = SoldanorRound.cardIndexOf(0, 1), offSuit = SoldanorRound.cardIndexOf(3, 2);
        synchronized (game) {
            // The seat before me led a card of suit 1; I hold one card of that suit and one of suit 2,
            // so only the card of suit 1 may be played.
            game.state = 1;
            // Every edit is made under the round's lock, so the loop thread sees the new position
            // only as a whole.
            game.currentPlayer = 0;
            game.trumpSuit = 0;
            game.trickLeader = leader;
            // A fresh array filled with -1 leaves every slot empty except the leader's card.
            game.playedCards = new int[game.playerCount];
            Arrays.fill(game.playedCards, -1);
            game.playedCards[leader] = led;
            game.hands[0] = new int[] { follow, offSuit };
            game.ignoreNextTap = false;
            table.resetAnimations = true;
        }
        // A static setting: with it on, a single tap plays a card (a later test turns it off to
        // drag instead); it is not restored afterwards.
        GameSettingsStore.tapToPlay = true;

        // The card that does not follow suit is refused: the hand keeps both cards and seat 0's
        // slot stays -1.
        tap(table, offSuit);
        assertArrayEquals(new int[] { follow, offSuit }, game.hands[0]);
        assertEquals(-1, game.playedCards[0]);

        // The card of the led suit is played, so only offSuit stays in hand.
        tap(table, follow);
        assertArrayEquals(new int[] { offSuit }, game.hands[0]);
    }

    /** Taps the card where the table shows it in my hand, then lets the frame loop run a while. */
    private void tap(GameTableFragment table, int card) throws Exception {
        // Each entry of the private animations array holds a card in a[0] and two coordinate
        // pairs; the card counts as shown once a[1],a[2] equal a[3],a[4], and a[1],a[2] is its
        // top-left corner.
        Field f = GameTableFragment.class.getDeclaredField("animations");
        f.setAccessible(true);
        int[] where = null;
        // Polls up to 200 times, 10 ms apart (about two seconds), because the loop thread lays the
        // hand out on its own schedule.
        for (int i = 0; i < 200 && where == null; i++) {
            Thread.sleep(10);
            int[][] animations = (int[][]) f.get(table);
            if (animations != null)
                for (int[] a : animations)
                    if (a[0] == card && a[1] == a[3] && a[2] == a[4]) where = a;
        }
        assertNotNull("card " + card + " not shown", where);
        // Touches the centre of the card: top-left plus half the card width and height.
        int x = where[1] + activity.cacheManager.getCardWidth() / 2, y = where[2] + activity.cacheManager.getCardHeight() / 2;
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the same point make one tap.
        activity.gameView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.gameView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Waits until frameTime has moved 300 past its start, at most 300 rounds of 10 ms, idling
        // the main looper so work posted by the loop runs.
        long start = table.frameTime;
        for (int i = 0; i < 300 && table.frameTime < start + 300; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // ---- The single-player jobs from the menu, with the frame loop run by the test: each frame() is
    // one GameLoop.tick (touches through handleTouch, computer seats through the round's clock).

    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    private MainMenu launch() throws Exception {
        // FileProvider keeps the roots it read in a static cache; each test has its own data dir.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Snapshot of the threads alive before setup, so only threads that setup starts are
        // examined below.
        java.util.Set<Thread> earlier = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // From here on only frame() advances the game, so every step of a test happens at a known
        // point.
        activity.finishing = true;      // ends the loop thread; the test ticks the loop itself
        // Joins, for up to five seconds each, any new thread whose stack is inside GameLoop.run,
        // so the background loop cannot tick alongside the test's own frames.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!earlier.contains(t)) for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals(GameLoop.class.getName()) && e.getMethodName().equals("run")) t.join(5000);
        // After setup the loop's screen is the main menu, hence the cast.
        return (MainMenu) activity.gameLoop.currentScreen;
    }

    private void frame() {
        // Backdating currentTime by 300 ms before each tick keeps the span every frame() covers
        // the same, however fast the test calls it.
        activity.gameLoop.currentTime = System.currentTimeMillis() - 300;
        activity.gameLoop.tick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A frame after the down event and another after the up event let the loop handle each event
     * in its own tick.
     */
    private void touch(int x, int y) {
        long now = SystemClock.uptimeMillis();
        activity.gameView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        frame();
        activity.gameView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        frame();
    }

    private void touchMenuItem(MainMenu menu, int i) {
        // Touches the centre of menu item i; the tests use item 0 as Continue and item 1 as New
        // game.
        touch(menu.getItemX(i) + menu.getItemWidth(i) / 2, menu.getItemY(i) + menu.getItemHeight(i) / 2);
    }

    /** Touches a round button of the table where its private layout methods (getUndoX, ...) put it. */
    private void touchButton(String x, String y) throws Exception {
        // x and y name private methods returning the button's top-left; half the button width is
        // added on both axes to hit its centre.
        TableFragment t = activity.gameLoop.currentScreen;
        int r = t.getRoundButtonWidth() / 2;
        touch(layout(t, x) + r, layout(t, y) + r);
    }

    /**
     * Invokes the first declared GameTableFragment method matching the name and argument count on
     * o and unboxes its Integer result; no match throws NoSuchMethodException.
     */
    private static int layout(Object o, String name, Object... args) throws Exception {
        for (Method m : GameTableFragment.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return (Integer) m.invoke(o, args);
            }
        throw new NoSuchMethodException(name);
    }

    /**
     * Unlike tap, this runs the frames itself: up to 50 frames until the card's animation entry
     * has settled, then one touch on its centre.
     */
    private void touchCard(GameTableFragment table, int card) throws Exception {
        Field f = GameTableFragment.class.getDeclaredField("animations");
        f.setAccessible(true);
        for (int i = 0; i < 50; i++) {
            for (int[] a : (int[][]) f.get(table))
                if (a[0] == card && a[1] == a[3] && a[2] == a[4]) {
                    touch(a[1] + activity.cacheManager.getCardWidth() / 2, a[2] + activity.cacheManager.getCardHeight() / 2);
                    return;
                }
            frame();
        }
        fail("card " + card + " not shown");
    }

    /**
     * Returns the first fragment of that type the manager holds, or null when none is shown.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private GameTableFragment table() {
        return (GameTableFragment) activity.getSupportFragmentManager().findFragmentByTag("GAME");
    }

    /**
     * A dialog fragment's views live in its Dialog, reached through android.R.id.content; other
     * fragments use getView. Idling afterwards runs whatever the click posted.
     */
    private static void click(Fragment f, int id) {
        View root = f instanceof DialogFragment ? ((DialogFragment) f).getDialog().findViewById(android.R.id.content) : f.getView();
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One move of mine, made the way a player makes it on the table and its popups. */
    private void myMove(GameTableFragment table) throws Exception {
        // Chooses one action from the round's state and the popup tagged POPUP; a state not listed
        // here makes no move.
        SoldanorRound g = table.game;
        Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("POPUP");
        // Always passes in the bid panel, so the computer seats settle the bidding.
        if (g.state == 6 && popup instanceof BidPanelFragment) {
            click(popup, R.id.button_pass);
        } else if (g.state == 18 && popup instanceof SurrenderDialogFragment) {
            click(popup, R.id.button_play);
        } else if (g.state == 10) {
            int size = layout(table, "getSuitButtonSize");
            // Tries the four suits in order while the state holds, touching suit s's button at
            // getSeatX/getSeatY only when no card is playable or that suit's meld can be cashed.
            for (int s = 0; s < 4 && g.state == 10; s++)
                if (!g.anyCardPlayable() || g.canCashMeld(s))
                    touch(layout(table, "getSeatX", s) + size / 2, layout(table, "getSeatY", s) + size / 2);
        } else if (g.state == 4) {
            while (g.pendingCards[g.pendingCards.length - 1] < 0) touchCard(table, g.hands[0][0]);
            // Keeps tapping the first card of the hand until the last pendingCards slot is no
            // longer negative, then presses the round button if the state has not moved on.
            if (g.state == 4) touchButton("getRoundButtonLeft", "getRoundButtonTop");
        } else if (g.state == 1) {
            int i = 0;
            while (!g.isCardSafe(i)) i++;
            touchCard(table, g.hands[0][i]);
        }
    }

    /** Frames until done says so: my moves through the screen, the computer seats on their own. */
    private void playUntil(java.util.function.BooleanSupplier done) throws Exception {
        // At most 20000 steps; each checks done first, then makes my move when seat 0 is to act,
        // taps to continue in the states listed, and runs one frame.
        for (int step = 0; step < 20000; step++) {
            if (done.getAsBoolean()) return;
            GameTableFragment table = table();
            SoldanorRound g = table.game;
            if (g.currentPlayer == 0) myMove(table);
            // && binds tighter than ||, so roundCount applies only to state 12 and the seat check
            // only to state 5.
            if (g.state == 12 && g.roundCount <= 0 || g.state == 13 || g.state == 19 || g.state == 7 || g.state == 5 && g.currentPlayer == 0)
                touch(TableFragment.screenWidth / 2, TableFragment.screenHeight / 3);   // continue
            frame();
        }
        fail("stuck in state " + table().game.state);
    }

    /** Menu New game; the very first game asks for the deck type first. */
    private SoldanorRound newGameFromTheMenu(MainMenu menu) {
        // Later games may skip the deck question, so the dialog is answered only if it is shown,
        // with a single deck.
        touchMenuItem(menu, 1);
        DeckTypeDialogFragment deck = shown(DeckTypeDialogFragment.class);
        if (deck != null) click(deck, R.id.button_single);
        return table().game;
    }

    @Test
    public void newGameFromTheMenuIsPlayedThroughTheScreenToTheGameOverDialog() throws Exception {
        MainMenu menu = launch();
        touchMenuItem(menu, 1);                              // New game: the first game asks the deck
        click(shown(DeckTypeDialogFragment.class), R.id.button_single);
        SoldanorRound g = table().game;
        assertSame(activity.gameListener, g);
        assertTrue(g.isInRound());
        assertEquals(12, g.hands[0].length);                 // 48 cards to four seats

        // Waits until seat 0 faces the bid panel.
        playUntil(() -> g.state == 6 && g.currentPlayer == 0 && activity.getSupportFragmentManager().findFragmentByTag("POPUP") != null);
        Fragment panel = activity.getSupportFragmentManager().findFragmentByTag("POPUP");
        // The panel's current bid is kept in meldPoints[0]; if it showed 300, minus leaves 300 and
        // plus makes 310.
        int offered = g.meldPoints[0];
        click(panel, R.id.button_minus);                     // not below the lowest bid allowed
        assertEquals(offered, g.meldPoints[0]);
        click(panel, R.id.button_plus);
        assertEquals(offered + 10, g.meldPoints[0]);
        click(panel, R.id.button_bid);
        // The last bidHistory entry pairs the bidding seat, 0, with its bid.
        assertArrayEquals(new int[] { 0, offered + 10 }, g.bidHistory[g.bidHistory.length - 1]);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("POPUP"));

        playUntil(() -> g.state == 7);                       // a hand is played: its score shows
        touch(TableFragment.screenWidth / 2, TableFragment.screenHeight / 3);
        // A nonzero sum of absolute scores means at least one team's score changed.
        assertNotEquals(0, Math.abs(g.roundScores[0]) + Math.abs(g.roundScores[1]));   // and is added up
        playUntil(() -> g.state == 11);                      // to the end of the game
        YesNoInstallDialogFragment over = shown(YesNoInstallDialogFragment.class);
        assertNotNull(over);
        // The result text sits in a view whose id comes from a library's resource class, not the
        // app's.
        String result = ((TextView) over.getDialog().findViewById(com.applovin.sdk.R.id.text)).getText().toString();
        boolean won = g.findWinner() == 0;                   // my team (seats 0 and 2) won
        assertTrue(result, result.startsWith(activity.getString(won ? R.string.YouWin : R.string.YouLose)));
        assertEquals(1, g.stats.gamesFinished);

        // The same round object is dealt again, so g still describes the new game and its
        // counters.
        click(over, R.id.button_yes);                        // Yes: a new game is dealt
        assertTrue(g.isInRound());
        assertEquals(2, g.stats.gamesStarted);
        assertSame(table(), activity.gameLoop.currentScreen);
    }

    @Test
    public void doubleDeckGameDealsEightyCardsAndShowsTheConventions() throws Exception {
        touchMenuItem(launch(), 1);
        click(shown(DeckTypeDialogFragment.class), R.id.button_double);
        // 80 cards over four seats give 20 each.
        assertEquals(20, table().game.hands[0].length);
        assertNotNull(shown(HelpFragment.class));
    }

    @Test
    public void gameOverNoReturnsToTheMenuWithNothingToContinue() throws Exception {
        SoldanorRound g = newGameFromTheMenu(launch());
        playUntil(() -> g.state == 7);
        synchronized (g) {
            // Written under the lock so no tick reads a half-edited round.
            g.roundScores[0] = 2 * g.cardCount;              // my team is past the final score
        }
        touch(TableFragment.screenWidth / 2, TableFragment.screenHeight / 3);
        YesNoInstallDialogFragment over = shown(YesNoInstallDialogFragment.class);
        String result = ((TextView) over.getDialog().findViewById(com.applovin.sdk.R.id.text)).getText().toString();
        assertTrue(result, result.startsWith(activity.getString(R.string.YouWin)));

        click(over, R.id.button_no);
        MainMenu menu = (MainMenu) activity.gameLoop.currentScreen;
        // isItemVisible is private; item 0 is Continue.
        Method visible = MainMenu.class.getDeclaredMethod("isItemVisible", int.class);
        visible.setAccessible(true);
        assertEquals(false, visible.invoke(menu, 0));        // no Continue after the game
    }

    @Test
    public void pauseShowsTheMenuWhichContinuesTheRoundOrConfirmsANewGame() throws Exception {
        SoldanorRound g = newGameFromTheMenu(launch());
        ViewGroup container = activity.findViewById(R.id.container);
        // The banner is the container's second child while the table shows.
        assertTrue(container.getChildAt(1) instanceof BannerAdView);    // the offline table shows a banner
        int[] hand = g.hands[0].clone();

        // The pause button leaves the table for the menu without touching the round, so the hand
        // stays the same.
        touchButton("getPauseX", "getPauseY");
        MainMenu menu = (MainMenu) activity.gameLoop.currentScreen;
        for (int i = 0; i < container.getChildCount(); i++)
            assertFalse(container.getChildAt(i) instanceof BannerAdView);   // and hides it off the table
        touchMenuItem(menu, 0);                              // Continue, offered while a round is on
        assertSame(table(), activity.gameLoop.currentScreen);
        assertArrayEquals(hand, g.hands[0]);

        touchButton("getPauseX", "getPauseY");
        menu = (MainMenu) activity.gameLoop.currentScreen;
        touchMenuItem(menu, 1);                              // New game during a round asks first
        // No keeps the menu and the dealt hand; Yes deals again and returns to the table.
        click(shown(YesNoDialog.class), R.id.button_no);
        assertSame(menu, activity.gameLoop.currentScreen);
        assertArrayEquals(hand, g.hands[0]);
        touchMenuItem(menu, 1);
        click(shown(YesNoDialog.class), R.id.button_yes);
        assertSame(table(), activity.gameLoop.currentScreen);
        // A fresh deal gives a different hand, except in the rare case where it deals the same
        // one.
        assertFalse(Arrays.equals(hand, g.hands[0]));
    }

    @Test
    public void theSavedRoundIsContinuedAfterARestart() throws Exception {
        SoldanorRound g = newGameFromTheMenu(launch());
        int[] hand = g.hands[0].clone();
        // Tearing the activity down saves the round; launch then builds a new controller and
        // activity that read the save.
        controller.pause().stop().destroy();                 // saves the round

        touchMenuItem(launch(), 0);                          // Continue
        assertArrayEquals(hand, table().game.hands[0]);
    }

    @Test
    public void trickViewerPausesAndUndoTakesBackMyCardWithTheReplies() throws Exception {
        SoldanorRound g = newGameFromTheMenu(launch());
        GameTableFragment table = table();
        playUntil(() -> g.state == 1 && g.currentPlayer == 0 && g.trickHistory != null);
        int[] hand = g.hands[0].clone();

        touchButton("getEyeX", "getEyeY");                   // the last trick, with the round paused
        // The eye button opens the last trick, trickHistory.length - 1, and suspends the round; a
        // tap in the middle closes it, giving -1, and resumes play.
        assertEquals(g.trickHistory.length - 1, table.trickIndex);
        assertTrue(g.suspended);
        touch(TableFragment.screenWidth / 2, TableFragment.screenHeight / 3);
        assertEquals(-1, table.trickIndex);
        assertFalse(g.suspended);

        GameSettingsStore.tapToPlay = false;                 // without tap to play a card is dragged up
        int i = 0;
        while (!g.isCardSafe(i)) i++;
        // With tap to play off, this tap only touches the card and leaves the hand as it was.
        touchCard(table, g.hands[0][i]);
        assertArrayEquals(hand, g.hands[0]);
        Field f = GameTableFragment.class.getDeclaredField("animations");
        f.setAccessible(true);
        // Drags the chosen card: down 5 px below its top edge, up two card heights higher, which
        // plays it.
        for (int[] a : (int[][]) f.get(table))
            if (a[0] == hand[i]) {
                long now = SystemClock.uptimeMillis();
                int x = a[1] + activity.cacheManager.getCardWidth() / 2;
                activity.gameView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, a[2] + 5, 0));
                frame();
                activity.gameView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, a[2] - 2 * activity.cacheManager.getCardHeight(), 0));
                frame();
            }
        assertEquals(hand.length - 1, g.hands[0].length);
        // Then the computer seats answer until seat 0 is to play again.
        playUntil(() -> g.currentPlayer == 0 && g.state == 1);   // the computer seats answer

        touchButton("getUndoX", "getUndoY");
        // Sorted before comparing, since undo may not give the cards back in their old order.
        int[] back = g.hands[0].clone();
        Arrays.sort(back);
        Arrays.sort(hand);
        assertArrayEquals(hand, back);
        assertEquals(1, g.state);
        assertEquals(0, g.currentPlayer);
    }

    @Test
    public void shareSendsAPictureOfTheTable() throws Exception {
        newGameFromTheMenu(launch());
        touchButton("getShareX", "getShareY");

        // Share starts a chooser wrapping an ACTION_SEND intent; its stream Uri carries the app's
        // FileProvider authority and names a file in the cache dir.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.cyvanor.soldanor.fileprovider", uri.getAuthority());
        File image = new File(activity.getCacheDir(), uri.getLastPathSegment());
        // The picture is as wide as the table's screen.
        assertEquals(TableFragment.screenWidth, BitmapFactory.decodeFile(image.getPath()).getWidth());
    }

    /** Plays to the end of the bidding with me as the bidder who may surrender, then shows the popup. */
    private Fragment surrenderPopup(SoldanorRound g) throws Exception {
        // Runs to the end of the bidding, then makes seat 0 the declarer with a bid 200 above its
        // team score and sets the table rules that allow a surrender.
        playUntil(() -> g.state == 12 && g.roundCount <= 0);
        synchronized (g) {                                   // I am the bidder and may surrender
            g.declarer = g.currentPlayer = 0;
            g.meldPoints[0] = g.getTeamScore(0) + 200;
            g.tableInfo.allowSurrender = 2;
            g.tableInfo.minimumMeld = 0;
            g.tableInfo.mustHaveMarriage = false;
        }
        // The continue tap plus one more frame bring the round to state 18 with the surrender
        // popup.
        touch(TableFragment.screenWidth / 2, TableFragment.screenHeight / 3);
        frame();
        assertEquals(18, g.state);
        Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("POPUP");
        assertTrue(String.valueOf(popup), popup instanceof SurrenderDialogFragment);
        return popup;
    }

    @Test
    public void surrenderThroughThePopupGivesUpTheBid() throws Exception {
        SoldanorRound g = newGameFromTheMenu(launch());
        // Surrendering closes the popup and reaches state 7; after the continue tap, team 0's
        // round score is negative.
        click(surrenderPopup(g), R.id.button_surrender);
        assertEquals(7, g.state);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("POPUP"));
        touch(TableFragment.screenWidth / 2, TableFragment.screenHeight / 3);
        assertTrue(g.roundScores[0] < 0);
    }

    @Test
    public void backOnTheSurrenderPopupPlaysOnLikePlayAndClosesIt() throws Exception {
        SoldanorRound g = newGameFromTheMenu(launch());
        surrenderPopup(g);
        // Back on this popup acts like Play: the round goes to state 1 and the popup closes.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, g.state);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("POPUP"));
    }

    @Test
    public void aCardSeenTooOftenOffersToMailTheSavedPosition() throws Exception {
        SoldanorRound g = newGameFromTheMenu(launch());
        playUntil(() -> g.state == 1 && g.currentPlayer == 0);
        synchronized (g) {                                   // a position with one card too many
            // Seat 1 gets basePoints extra copies of a card that seat 0 still holds, so that card
            // appears too many times.
            for (int k = 0; k < g.basePoints; k++) g.hands[1] = TableFragment.appendInt(g.hands[1], g.hands[0][0]);
        }
        int i = 0;
        while (!g.isCardSafe(i)) i++;
        // Playing a card runs the check that saves the position and shows the error-report dialog.
        touchCard(table(), g.hands[0][i]);

        File save = new File(activity.getCacheDir(), "soldanor.sav");
        assertTrue(save.length() > 0);
        // Yes sends a mail intent with the saved position attached.
        click(shown(ErrorReportDialog.class), R.id.button_yes);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("soldanor.sav", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertEquals("support@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
