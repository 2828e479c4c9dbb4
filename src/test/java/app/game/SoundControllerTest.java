package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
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
        ShadowSoundPool pool = pool();
        // The volume is a static setting, read when a sound plays.
        GameSettingsStore.soundVolume = 50;

        playClick(pool, 200);
        List<ShadowSoundPool.Playback> played = pool.getResourcePlaybacks(R.raw.click);
        // Exactly one playback, so the click is not played a second time once it has loaded.
        assertEquals(1, played.size());
        // Volume 50 on the exponential curve: (e^0.5 - 1) / (e - 1).
        assertEquals(0.3775f, played.get(0).leftVolume, 0.001f);

        GameSettingsStore.soundVolume = 0;
        activity.soundPlayer.playSound(R.raw.click);
        // Gives the frame loop time to take the request; the count still at 1 shows that volume 0
        // skipped it.
        Thread.sleep(200);
        assertEquals(1, pool.getResourcePlaybacks(R.raw.click).size());
    }

    private ShadowSoundPool pool() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // soundPool is private and is read by reflection, so renaming the field breaks this test.
        Field field = SoundController.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(activity.soundPlayer));
    }

    /** Asks for a click; the first request loads the sound, which plays once the pool reports it loaded. */
    private void playClick(ShadowSoundPool pool, int waits) throws Exception {
        activity.soundPlayer.playSound(R.raw.click);
        // Reports the load on every round, because the frame loop may not have asked for it yet.
        for (int i = 0; i < waits && !pool.wasResourcePlayed(R.raw.click); i++) {
            Thread.sleep(10);
            try {
                // Throws until the pool has been asked to load the click; the next round tries
                // again.
                pool.notifyResourceLoaded(R.raw.click, true);
            } catch (IllegalArgumentException loadNotAskedForYet) {
            }
        }
    }

    /** While the activity is paused no effect plays; once it resumes, effects play again. */
    @Test
    public void noEffectsWhileTheActivityIsPaused() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowSoundPool pool = pool();
        GameSettingsStore.soundVolume = 50;

        controller.pause();
        // 60 rounds, about 0.6 s: long enough for the click to play if pausing did not stop it.
        playClick(pool, 60);
        assertFalse(pool.wasResourcePlayed(R.raw.click));

        controller.resume();
        playClick(pool, 200);
        assertTrue(pool.wasResourcePlayed(R.raw.click));
    }

    /** A recorder that, as on a device, fails stop() when it has no audio yet. */
    @Implements(MediaRecorder.class)
    public static class ShadowQuickStopRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Every stop fails, so the test relies on the release still happening after the
            // exception.
            throw new RuntimeException("stop failed.");
        }
    }

    /** A recording stopped at once, so the recorder's stop fails, still releases the recorder. */
    @Test
    @Config(shadows = ShadowQuickStopRecorder.class)
    public void aRecordingStoppedAtOnceReleasesTheRecorder() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // recorder is private and is read by reflection; it holds the recorder only while a
        // recording is running.
        Field field = SoundController.class.getDeclaredField("recorder");
        field.setAccessible(true);
        activity.soundPlayer.startRecording();
        MediaRecorder recorder = (MediaRecorder) field.get(activity.soundPlayer);

        activity.soundPlayer.stopRecording();
        // The field is cleared even though stop() threw.
        assertNull(field.get(activity.soundPlayer));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(recorder)).getState());
    }
}
