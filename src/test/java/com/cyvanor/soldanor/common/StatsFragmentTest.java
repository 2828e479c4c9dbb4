/*
 * These tests check the statistics screen. The value helper finds a figure by its label among the
 * rows of StatsView. The first test sets the counters of one stats record, shows the screen,
 * checks the figures, then clears them through the confirmation dialog and checks the same view
 * again. The second test presses share and checks the chooser intent and the image it refers to.
 */
package com.cyvanor.soldanor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.game.Screen;

import java.time.Duration;
import app.soldanor.PlayerState;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.StatsClearDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsFragmentTest {

    /**
     * Looks up the label's text in the first cell of each two-cell row and returns the second
     * cell. Rows that are null or of another length are skipped, and null is returned when no row
     * matches.
     */
    private static String value(StatsView view, int label) {
        String text = view.getContext().getString(label);
        for (String[] row : view.rows)
            if (row != null && row.length == 2 && row[0].equals(text))
                return row[1];
        return null;
    }

    @Test
    public void statsShowAFinishedGameAndClearingEmptiesThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerState.statsCategory = 0;
        PlayerState.playerCountSetting = 4;
        // The figures a won single-player game of four hands leaves behind.
        PlayerState stats = PlayerState.currentStats(activity);
        stats.gamesStarted = 1;
        stats.gamesFinished = 1;
        stats.gamesWon = 1;
        stats.handsPlayed = 4;

        activity.showScreen(Screen.STATS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StatsView view = activity.findViewById(R.id.stats_content);
        assertEquals("1", value(view, R.string.GamesStarted));
        assertEquals("4", value(view, R.string.HandsPlayed));
        // One game won out of one finished shows as 100%.
        assertEquals("100%", value(view, R.string.GamesWon));

        activity.findViewById(R.id.clear_stats).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StatsClearDialog dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof StatsClearDialog)
                dialog = (StatsClearDialog) f;
        // The yes button confirms the clearing.
        dialog.getView().findViewById(R.id.button_yes).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The same StatsView is read again, so clearing has to refresh its rows in place.
        assertEquals("0", value(view, R.string.GamesStarted));
        assertEquals("0", value(view, R.string.HandsPlayed));
        // With no finished games the win rate shows "---" instead of a percentage.
        assertEquals("---", value(view, R.string.GamesWon));
    }

    @Test
    public void shareStatsSendsTheTableAsAnImage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showScreen(Screen.STATS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        activity.findViewById(R.id.share_stats).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The shadow records the intent the share button passed to startActivity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is nested in the chooser under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.ShareStats)));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // read() returns -1 on an empty stream, so a byte of 0 or more proves the shared image has
        // content.
        assertTrue(activity.getContentResolver().openInputStream(image).read() >= 0);
    }
}
