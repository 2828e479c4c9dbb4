package app.soldanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;

import app.game.Screen;

import java.time.Duration;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** Spinners fire their listener only on a real change, as on a device (Robolectric fires it on every setSelection). */
    @BeforeClass
    public static void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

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
        vibration.getOnItemSelectedListener().onItemSelected(vibration, null, 1, 1);
        SeekBar sound = settings.getView().findViewById(R.id.sound_volume).findViewById(R.id.seekbar);
        sound.setProgress(35);
        settings.onProgressChanged(sound, 35, true);
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();

        // A new activity resets every setting to its default before it loads the saved file.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(GameSettingsStore.animations);
        assertEquals(35, GameSettingsStore.minBid);
        SettingsFragment reopened = openSettings(second);
        assertEquals(1, ((Spinner) reopened.getView().findViewById(R.id.vibration_spinner)).getSelectedItemPosition());
        assertEquals(35, ((SeekBar) reopened.getView().findViewById(R.id.sound_volume).findViewById(R.id.seekbar)).getProgress());
    }
}
