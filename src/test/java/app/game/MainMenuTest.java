package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.common.StatsFragment;
import com.cyvanor.soldanor.utils.OkDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private MainActivity activity;

    @After
    public void stopLoop() {
        if (activity != null) activity.finishing = true;
    }

    private MainMenu launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(f), f instanceof MainMenu);
        return (MainMenu) f;
    }

    @Test
    public void launchShowsTheMenuAndTheWelcomeDialog() {
        MainMenu menu = launch();

        // New game, Online, Statistics, Help, Settings, Support; no Continue without a saved game.
        for (int i = 1; i <= 6; i++)
            assertTrue("item " + i, menu.isItemVisible(i));
        assertFalse(menu.isItemVisible(0));
        assertEquals(Screen.STATS, menu.itemActions[3]);

        // First launch (nothing saved yet) offers the welcome text.
        boolean welcome = false;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            welcome |= f instanceof OkDialog;
        assertTrue(welcome);
        assertNotNull(activity.navigator.getWhatsNewText());
    }

    @Test
    public void tapOnStatisticsOpensTheStatsScreen() throws Exception {
        MainMenu menu = launch();
        int x = menu.getItemX(3) + menu.getItemWidth(3) / 2;
        int y = menu.getItemY(3) + menu.getItemHeight(3) / 2;
        long now = SystemClock.uptimeMillis();
        activity.dialogManager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dialogManager.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        // The frame loop thread picks the press up and posts the screen change to the main thread.
        boolean shown = false;
        for (int i = 0; i < 200 && !shown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                shown |= f instanceof StatsFragment;
        }
        assertTrue(shown);
    }
}
