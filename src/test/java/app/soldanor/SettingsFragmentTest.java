/*
 * Each test checks the settings screen: that its changes are saved and reloaded by a new activity,
 * that a half-written later save does not lose them, and that the avatar chooser sets a seat's
 * avatar. The tests change controls by calling the listeners themselves and then idle the main
 * looper so that posted work runs. Persistence is tested by destroying the first activity and
 * building a second, which loads the settings file into the static fields of GameSettingsStore.
 */
package app.soldanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.game.Screen;

import java.time.Duration;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Shows the settings screen, lets the transaction commit, and returns the fragment by its
     * "Settings" tag.
     */
    private static SettingsFragment openSettings(MainActivity activity) {
        activity.showScreen(Screen.SETTINGS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("Settings");
    }

    @Test
    public void changedSettingsSurviveActivityRestart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsFragment settings = openSettings(first.get());
        Spinner vibration = settings.getView().findViewById(R.id.vibration_spinner);
        vibration.setSelection(1);
        // Position 1 of each of these spinners is the off entry, as the assertFalse checks after
        // the restart show.
        vibration.getOnItemSelectedListener().onItemSelected(vibration, null, 1, 1);
        for (int id : new int[] {R.id.tap_to_play_spinner, R.id.mirror_cards_spinner}) {
            Spinner off = settings.getView().findViewById(id);
            // Only the listener is called here, and the selection is not set, so the reopened
            // spinner's position can come only from the stored value.
            off.getOnItemSelectedListener().onItemSelected(off, null, 1, 1);
        }
        SeekBar sound = settings.getView().findViewById(R.id.sound_volume).findViewById(R.id.seekbar);
        sound.setProgress(35);
        // The fragment's handler is called directly with fromUser set to true, as a drag would
        // call it.
        settings.onProgressChanged(sound, 35, true);
        // Runs any posted work before the activity is taken down.
        shadowOf(Looper.getMainLooper()).idle();
        // The test relies on this teardown to write the settings file.
        first.pause().stop().destroy();

        // A new activity resets every setting to its default before it loads the saved file.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Because all three settings read as off, the load replaced the defaults.
        assertFalse(GameSettingsStore.vibration);
        assertFalse(GameSettingsStore.tapToPlay);
        assertFalse(GameSettingsStore.mirrorCards);
        assertEquals(35, GameSettingsStore.soundVolume);
        SettingsFragment reopened = openSettings(second);
        assertEquals(1, ((Spinner) reopened.getView().findViewById(R.id.vibration_spinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) reopened.getView().findViewById(R.id.mirror_cards_spinner)).getSelectedItemPosition());
        assertEquals(35, ((SeekBar) reopened.getView().findViewById(R.id.sound_volume).findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void settingsSurviveTheAppKilledWhileTheNextSaveIsWritten() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        GameSettingsStore.soundVolume = 35;
        first.pause().stop().destroy();
        // The next save was cut off after the first bytes of its file.
        try (java.io.FileOutputStream cut = first.get().openFileOutput("temp.dat", 0)) {
            cut.write(new byte[] {0, 0, 0, 61});
        }

        Robolectric.buildActivity(MainActivity.class).setup();
        // The value saved at teardown must still load, so the cut-off temp.dat does not replace
        // the saved settings.
        assertEquals(35, GameSettingsStore.soundVolume);
    }

    @Test
    public void tapOnASeatAvatarChoosesAnotherAvatarForThatSeat() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = openSettings(activity);
        // avatar_2 is the avatar view of seat 2.
        settings.getView().findViewById(R.id.avatar_2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // If no SettingsUtils fragment was shown, chooser stays null and getView below fails with
        // a NullPointerException.
        SettingsUtils chooser = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SettingsUtils) chooser = (SettingsUtils) f;

        // The grid is the first child of the chooser's root view.
        GridView grid = (GridView) ((ViewGroup) chooser.getView()).getChildAt(0);
        grid.performItemClick(null, 7, 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(7, GameSettingsStore.seatAvatars[2]);
        // A null view means that picking an avatar also dismissed the chooser.
        assertNull(chooser.getView());
        // assertSame requires the very Bitmap cached under "avatar7", not an equal copy.
        assertSame(activity.cacheManager.getBitmap("avatar7"),
                ((BitmapDrawable) ((ImageView) settings.getView().findViewById(R.id.avatar_2)).getDrawable()).getBitmap());
    }
}
