/*
 * Hosts the game in one activity: onCreate builds the loop, view, asset, sound, billing, stats,
 * round and lobby objects in a fixed order, seeds remote config defaults, picks a consent handler
 * and shows the menu. Other code reaches these shared objects through public fields and sends
 * screen changes through the screen controller's postAction. Lifecycle callbacks pause and resume
 * ads and sound, save settings, shrink the card cache under memory pressure and shut things down
 * on destroy. Remote config is fetched at most every four hours, and analytics events are built
 * from key and value argument pairs.
 */
package com.cyvanor.soldanor;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.DeviceChecker;

import java.util.HashMap;
import java.util.Map;

import app.soldanor.CardRenderer;
import app.soldanor.GameSettingsStore;
import app.soldanor.SoldanorRound;
import app.soldanor.PlayerState;
import app.soldanor.SettingsFragment;

import app.game.ActionHandler;
import game.AdsInitializer;
import app.game.AssetLoader;
import app.game.BillingManager;
import app.game.ConsentManager;
import app.game.UmpConsentManager;
import app.game.GameLoop;
import app.game.GameView;
import app.game.Screen;
import app.game.ScreenController;
import app.game.SoundController;

import app.game2.LobbyClient;

import startup.AppStartup;

public class MainActivity extends FragmentActivity implements ComponentCallbacks2 {
	public GameView gameView;
	public CardRenderer cacheManager;
	public boolean initialized = false;
	public GameSettingsStore settingsStore;
	public BillingManager sessionManager;
	public PlayerState[] ratedStats;
	public PlayerState[] friendlyStats;
	public PlayerState[] singlePlayerStats;
	public LobbyClient gameController;
	public AssetLoader assetLoader;
	public FirebaseAnalytics analytics;
    public GameLoop gameLoop;
    public ActionHandler consentManager;
    public SoldanorRound gameListener;
	private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
	private long remoteConfigFetchTime;
    public SoundController soundPlayer;
    public ScreenController navigator;
    /**
     * Set true in onPause and false in onResume, and read through isPaused.
     */
    public boolean paused = false;
    /**
     * Set true when the activity is leaving, either when back exits at the root or in onDestroy,
     * and never reset here.
     */
    public boolean finishing = false;
    public boolean roomChangesPending = false;
    /**
     * Holds the same SoldanorRound instance as gameListener, assigned right after it in onCreate.
     */
    public SoldanorRound gameListenerAlias;

    /**
     * Posts the screen with a value of 0.
     */
    public void showScreen(Screen s){
		navigator.postAction(s, 0);
	}

	public void showScreenWithValue(Screen s, int value){
		navigator.postAction(s, value);
	}

	public void showScreenWithMessage(Screen s, String msg){
		navigator.postAction(s, msg);
	}

	/**
	 * Does nothing when vibration is off in settings or no vibrator service exists; otherwise
	 * gives one 150 ms pulse, tagged with alarm usage attributes on API 26 and later, and sent
	 * through the plain duration overload on older versions.
	 */
	public void vibrate(){
		if (!GameSettingsStore.vibration) return;
		Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		if (v == null) return;
		if (Build.VERSION.SDK_INT >= 26){
			v.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE), new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_ALARM)
					.build());
		}else
			v.vibrate(150);
	}

	/**
	 * Every result goes to both the screen controller and the lobby's credential store, whatever
	 * its request code.
	 */
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		navigator.onActivityResultHandler(requestCode, resultCode, data);
		gameController.credentialStore.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The visible container fragment gets first claim on back when it implements BackHandler and
	 * returns true; otherwise one back stack entry is popped, and only at an empty stack are
	 * settings saved and the activity closed.
	 */
	@Override
	public void onBackPressed() {
		// The click plays even when a fragment then consumes the press.
		soundPlayer.playSound(R.raw.click);

		final FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.container);
		if (fragment != null && fragment.isVisible() && fragment instanceof BackHandler)
			if (((BackHandler)fragment).onBackPressed())
				return;

		if (fragmentManager.getBackStackEntryCount() > 0)
			fragmentManager.popBackStack();
		else {
			settingsStore.save();
			finishing = true;
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Loads the AsyncTask class before anything else is built; any failure, including the
		// class being absent, is swallowed.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// ignored
		}
		// Passing null to super means saved fragment state is not restored, so a recreated
		// activity starts from a fresh layout and menu screen, as on a cold launch.
		savedInstanceState = null;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		gameLoop = new GameLoop(this);
		navigator = new ScreenController(this);
		gameView = new GameView(this);
		assetLoader = new AssetLoader(this);
		cacheManager = new CardRenderer(this);
		soundPlayer = new SoundController(this);
		sessionManager = new BillingManager(this);
		// PlayerStats.createAll runs before SoldanorRound and LobbyClient are built, keeping this
		// creation order.
		PlayerState.createAll(this);
		gameListener = new SoldanorRound(this);
		gameListenerAlias = gameListener;
		gameController = new LobbyClient(this);
		AppStartup.initialize(this);
		// These defaults apply until a fetched config is activated; the keys are read through
		// getRemoteConfig.
		remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
		Map<String, Object> remoteConfigMap = new HashMap<>();
		remoteConfigMap.put("adTimeout", 0);
		remoteConfigMap.put("adBannerIDs", "YOUR_BANNER_AD_UNIT_ID");
		remoteConfigMap.put("adInterstitialIDs", "YOUR_INTERSTITIAL_AD_UNIT_ID");
		remoteConfigMap.put("adBannerAccelerated", true);
		remoteConfigMap.put("adBannerReuse", true);
		remoteConfigMap.put("gamesToAskRating", 3);
		remoteConfigMap.put("serverSSL", true);
		remoteConfigMap.put("useUMP", true);
		remoteConfigMap.put("sendDebugInfoVersion", 60);
		remoteConfig.setDefaultsAsync(remoteConfigMap);
		// The useUMP value read at this point, default or previously activated, decides which
		// consent handler type is built.
		consentManager = getRemoteConfig().getBoolean("useUMP") ? new UmpConsentManager(this) : new ConsentManager(this);
		analytics = FirebaseAnalytics.getInstance(this);
		settingsStore = new GameSettingsStore(this);
		// Fullscreen is set only when GameSettingsStore.showStatusBar is false; the mask limits the
		// change to that one flag.
		getWindow().setFlags(GameSettingsStore.showStatusBar ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity);
		// The screen controller is notified on each layout pass of the container; onDestroy
		// removes this listener.
		findViewById(R.id.container).getViewTreeObserver().addOnGlobalLayoutListener(navigator);
		// Without UMP, ads, app volume and analytics collection are set up here at once; with UMP
		// this method leaves them alone.
		if (!getRemoteConfig().getBoolean("useUMP")) {
			MobileAds.initialize(getApplicationContext());
			AdsInitializer.initialize();
			MobileAds.setAppVolume(SoundController.toVolume(GameSettingsStore.soundVolume));
			analytics.setAnalyticsCollectionEnabled(true);
		}
		// The menu is posted before the game loop starts.
		showScreen(Screen.MENU);
		gameLoop.start();
		// Only when billing reports ads enabled, remote config is refreshed (fetching if the
		// four-hour window has passed) and the consent handler is reset.
		if (sessionManager.isAdsEnabled()) {
			getRemoteConfig();
			consentManager.reset();
		}
		DeviceChecker.preload(this);
		androidx.emoji2.text.EmojiCompat.init(this);
	}

	/**
	 * Unregisters the layout listener if the container still exists, shuts down the lobby, ads,
	 * billing and sound, saves settings and drops the view reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		View container = findViewById(R.id.container);
		if (container != null)
			container.getViewTreeObserver().removeOnGlobalLayoutListener(navigator);
		gameController.shutdown();
		navigator.releaseAds();
		sessionManager.dispose();
		soundPlayer.release();
		settingsStore.save();
		finishing = true;
		gameView = null;
	}

	/**
	 * Refreshes the Settings fragment, looked up by tag, whenever multi-window mode changes.
	 */
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		Fragment settings = getSupportFragmentManager().findFragmentByTag("Settings");
		if (settings != null)
			((SettingsFragment)settings).refresh(); // When split screen is used
	}

	/**
	 * Saving on every pause keeps settings even if the process is later killed without reaching
	 * onDestroy.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		navigator.pauseAd();
		soundPlayer.suspend();
		settingsStore.save();
	}

	/**
	 * Shows the need-permission screen only when RECORD_AUDIO was denied and the system says no
	 * rationale should be shown, which is the case once the user has chosen not to be asked again;
	 * any other outcome is ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		final int len = permissions.length;
		for (int i = 0; i < len; i++) {
			String permission = permissions[i];

			if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);

					if (!showRationale) {
						showScreen(Screen.SHOW_NEED_PERMISSION);
						return;
					}
				}
			}
		}
	}

	/**
	 * Restores purchases on every resume and clears the round's suspended flag.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		navigator.resumeAd();
		soundPlayer.resume();
		sessionManager.restorePurchases();
		if (gameListener != null)
			gameListener.suspended = false;
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Maps trim levels to evictCache flag sets: RUNNING_MODERATE sets the first, RUNNING_LOW and
	 * RUNNING_CRITICAL the first two, MODERATE the first and third, and COMPLETE all three; other
	 * levels such as UI_HIDDEN or BACKGROUND evict nothing.
	 */
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		switch (level) {
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
				cacheManager.evictCache(true, false, false);
				break;
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
				cacheManager.evictCache(true, true, false);
				break;
			case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
				cacheManager.evictCache(true, false, true);
				break;
			case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
				cacheManager.evictCache(true, true, true);
				break;
		}
	}

    /**
     * remoteConfigFetchTime starts at 0, so the first call fetches, and each fetch pushes the next
     * allowed one 14,400,000 ms (four hours) ahead. Activation runs on every call, so a fetch that
     * finished since the last call takes effect now, while this call's own fetch returns before
     * completing and its values usually appear only on a later call.
     */
    public com.google.firebase.remoteconfig.FirebaseRemoteConfig getRemoteConfig() {
		if (System.currentTimeMillis() > remoteConfigFetchTime) {
			remoteConfig.fetch();
			remoteConfigFetchTime = System.currentTimeMillis() + 4 * 60 * 60 * 1000; // Check 4 hours
		}
		remoteConfig.activate();
		return remoteConfig;
	}

	public boolean isPaused() {
        return paused;
	}

    /**
     * Treats extra as alternating keys and values, keeping a pair only when the key is a String
     * and the value a String, Integer or Double, so logEvent("end", "mode", "rated", "score", 5)
     * stores mode as a string and score as an int. With no extras the bundle stays null.
     */
    public void logEvent(String name, Object ...extra) {
		Bundle bundle = null;
		if (extra.length > 0) {
			bundle = new Bundle();
			for (int i=0;i<extra.length;i+=2) {
				if (!(extra[i] instanceof String))
					continue;
				if (!(extra[i+1] instanceof String) && !(extra[i+1] instanceof Integer) && !(extra[i+1] instanceof Double))
					continue;
				if (extra[i+1] instanceof String)
					bundle.putString((String)extra[i], (String)extra[i+1]);
				else if (extra[i+1] instanceof Integer)
					bundle.putInt((String)extra[i], ((Integer)extra[i+1]).intValue());
				else if (extra[i+1] instanceof Double)
					bundle.putDouble((String)extra[i], ((Double)extra[i+1]).doubleValue());
			}
		}
		analytics.logEvent(name, bundle);
	}
}
