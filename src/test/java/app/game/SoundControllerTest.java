package app.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import app.soldanor.GameSettingsStore;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundControllerTest {
    private MainActivity activity;

    @After
    public void stopLoop() {
        if (activity != null) activity.finishing = true;
    }

    /**
     * A click asked for on the main thread (as the dialogs do) is queued, the frame loop plays it,
     * and the effect volume follows the sound volume setting; at 0 nothing is played.
     */
    @Test
    public void effectsPlayAtTheSetVolumeAndNotWhenMuted() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Field field = SoundController.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) field.get(activity.soundPlayer));
        GameSettingsStore.minBid = 50;

        activity.soundPlayer.playSound(R.raw.click);
        // The first request loads the sound; it plays once the pool reports it loaded.
        for (int i = 0; i < 200 && !pool.wasResourcePlayed(R.raw.click); i++) {
            Thread.sleep(10);
            try {
                pool.notifyResourceLoaded(R.raw.click, true);
            } catch (IllegalArgumentException loadNotAskedForYet) {
            }
        }
        List<ShadowSoundPool.Playback> played = pool.getResourcePlaybacks(R.raw.click);
        assertEquals(1, played.size());
        // Volume 50 on the exponential curve: (e^0.5 - 1) / (e - 1).
        assertEquals(0.3775f, played.get(0).leftVolume, 0.001f);

        GameSettingsStore.minBid = 0;
        activity.soundPlayer.playSound(R.raw.click);
        Thread.sleep(200);
        assertEquals(1, pool.getResourcePlaybacks(R.raw.click).size());
    }
}
