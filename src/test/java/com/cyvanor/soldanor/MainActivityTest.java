/*
 * Checks that pressing back on the menu screen finishes the activity and writes the settings file
 * s.dat.
 */
package com.cyvanor.soldanor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void backOnTheMenuSavesSettingsAndFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        File settings = activity.getFileStreamPath("s.dat");
        // The file is deleted after startup has settled, so its presence afterwards can come only
        // from the back press.
        settings.delete();

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertTrue(settings.exists());
    }
}
