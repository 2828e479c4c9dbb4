package app.game;

/**
 * This is a contract for a game action that can be stepped each tick and that takes part in
 * interstitial ad handling.
 */
public interface ActionHandler {
    boolean handle(PlayerState playerState);

    void reset();

    boolean isActive();

    boolean isReady();

    void onTick();

    boolean accept(InterstitialAdManager interstitialAdManager);
}
