package game;

/**
 * Called by MainActivity right after MobileAds.initialize when consent is not collected through
 * UMP. The sources give it no further work to do.
 */
public class AdsInitializer {
    /**
     * Does nothing, so it may be called any number of times and in any order.
     */
    public static void initialize() {
    }
}
