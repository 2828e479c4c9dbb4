/*
 * Opens the colour-picker screen, finds its fragment, sends a single touch-down to the colour
 * wheel, and checks that GameSettingsStore.tableColor changed to a colour whose red part is the
 * largest.
 */
package com.cyvanor.soldanor.utils;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.game.Screen;

import java.time.Duration;
import app.soldanor.GameSettingsStore;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerFragmentTest {

    @Test
    public void tapOnTheWheelChangesTheTableColour() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showScreen(Screen.PICK_COLOR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ColorPickerFragment picker = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ColorPickerFragment)
                picker = (ColorPickerFragment) f;
        View wheel = picker.getView().findViewById(R.id.colors_circle);
        // The colour is kept from before the touch, to show that the touch changed it.
        int before = GameSettingsStore.tableColor;

        // Right of the centre, on the horizontal axis, is the red end of the wheel.
        long now = SystemClock.uptimeMillis();
        // The touch lands a quarter width right of the centre on the middle row: on a 400 by 400
        // wheel that is (300, 200). A down event alone is expected to set the colour.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                wheel.getWidth() * 3 / 4f, wheel.getHeight() / 2f, 0));

        int color = GameSettingsStore.tableColor;
        assertNotEquals(before, color);
        // The shifts take red from bits 16 to 23, green from bits 8 to 15 and blue from bits 0 to
        // 7. For 0xFFE03020, red is 224, green is 48 and blue is 32, so the check passes. A
        // failure message shows the colour in hex.
        assertTrue(Integer.toHexString(color), (color >> 16 & 255) > (color & 255) && (color >> 16 & 255) > (color >> 8 & 255));
    }
}
