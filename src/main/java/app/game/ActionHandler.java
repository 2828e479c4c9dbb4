package app.game;

/**
 * The consent gate MainActivity keeps its consent manager under: banners and interstitials ask it
 * before loading, and it decides whether ads are non-personalised.
 */
public interface ActionHandler {
    boolean canShowBanner(BannerAdView banner);

    void reset();

    boolean isActive();

    boolean isNonPersonalized();

    void requestPrivacyOptions();

    boolean canShowInterstitial(InterstitialAdManager interstitialAdManager);
}
