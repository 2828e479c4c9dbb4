package app.game;

import com.cyvanor.soldanor.MainActivity;

import com.google.android.gms.ads.AdSize;

/**
 * Builds a full-width banner size for the given width in dp, with the height growing with the
 * width in BANNER's 320x50 proportion, between 50 and 90 dp.
 */
class AdSizeHelper {
    static AdSize getAdaptiveSize(MainActivity activity, int width) {
        // Width 480 gives 75 dp; widths up to 320 give 50, and widths from 576 give 90.
        return new AdSize(width, Math.max(50, Math.min(90, width * 50 / 320)));
    }
}
