package app.soldanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import app.game.Screen;
import app.game.TableFragment;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.utils.DrawContext;

import java.lang.reflect.Field;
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
    private MainActivity activity;

    @After
    public void stopLoop() {
        if (activity != null) activity.finishing = true;
    }

    private GameTableFragment newGame() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showScreen(Screen.NEW_GAME);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("GAME");
        assertTrue(String.valueOf(f), f instanceof GameTableFragment);
        return (GameTableFragment) f;
    }

    @Test
    public void newGameShowsTheDealtTable() {
        GameTableFragment table = newGame();

        assertTrue(table.isResumed());
        assertSame(table, activity.runtimeHelper.currentScreen);
        assertSame(activity.gameListener, table.game);
        assertTrue(table.game.hands[0].length > 0);
        // One frame of the table draws with the shipped card art and frames.
        Bitmap frame = Bitmap.createBitmap(TableFragment.screenWidth, TableFragment.screenHeight, Bitmap.Config.ARGB_8888);
        synchronized (table.game) {
            table.onDraw(new DrawContext(new Canvas(frame), activity.cacheManager.paint));
        }
        assertNotNull(activity.cacheManager.getBitmap("cards_" + GameSettingsStore.trickCount));
    }

    @Test
    public void tapPlaysALegalCardAndRefusesAnIllegalOne() throws Exception {
        GameTableFragment table = newGame();
        SoldanorRound game = table.game;
        int leader = game.playerCount - 1;
        int led = SoldanorRound.cardIndexOf(2, 1), follow = SoldanorRound.cardIndexOf(0, 1), offSuit = SoldanorRound.cardIndexOf(3, 2);
        synchronized (game) {
            // The seat before me led a card of suit 1; I hold one card of that suit and one of suit 2,
            // so only the card of suit 1 may be played.
            game.state = 1;
            game.currentPlayer = 0;
            game.trumpSuit = 0;
            game.dealer2 = leader;
            game.playedCards = new int[game.playerCount];
            Arrays.fill(game.playedCards, -1);
            game.playedCards[leader] = led;
            game.hands[0] = new int[] { follow, offSuit };
            game.ignoreNextTap = false;
            table.resetAnimations = true;
        }
        GameSettingsStore.tapToPlay = true;

        tap(table, offSuit);
        assertArrayEquals(new int[] { follow, offSuit }, game.hands[0]);
        assertEquals(-1, game.playedCards[0]);

        tap(table, follow);
        assertArrayEquals(new int[] { offSuit }, game.hands[0]);
    }

    /** Taps the card where the table shows it in my hand, then lets the frame loop run a while. */
    private void tap(GameTableFragment table, int card) throws Exception {
        Field f = GameTableFragment.class.getDeclaredField("animations");
        f.setAccessible(true);
        int[] where = null;
        for (int i = 0; i < 200 && where == null; i++) {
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
        long start = table.frameTime;
        for (int i = 0; i < 300 && table.frameTime < start + 300; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
