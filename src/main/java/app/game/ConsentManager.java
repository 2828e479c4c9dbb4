package app.game;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.utils.ConsentDialog;

import app.lobby.Flags;

/**
 * Gates ad loading on consent; canShowBanner and canShowInterstitial return true to load now, or false when the load
 * is deferred until consent settles.
 */
public class ConsentManager implements ActionHandler
{
	public MainActivity activity;

	private ConsentListener listener;
	public ConsentInformation consentInfo;
	private boolean showFormOnLoad = false;
	private boolean loadFailed = false;
	private boolean requestPending = false;
	private BannerAdView pendingBanner;
	private InterstitialAdManager pendingInterstitial;

	public ConsentManager(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean isNonPersonalized()
	{
		return consentInfo.k() && consentInfo.e() != ConsentStatus.PERSONALIZED;
	}

	@Override
	public void reset()
	{
		listener = new ConsentListener();

		consentInfo = ConsentInformation.getInstance(activity.getApplicationContext());

		// Listener is recreated on each reset, so callbacks from an older request reach a listener
		// no dialog holds any more.
		consentInfo.requestConsentInfoUpdate(new String[] {"pub-0000000000000000"}, listener);
	}

	@Override
	public boolean canShowBanner(BannerAdView callback)
	{
		// new consent flow
		if (activity.getRemoteConfig().getBoolean("useUMP"))
		{
			activity.consentManager = new UmpConsentManager(activity);
			return activity.consentManager.canShowBanner(callback);
		}

		// check skip
		if (loadFailed || consentInfo != null && (!consentInfo.k() || consentInfo.e() != ConsentStatus.UNKNOWN))
			return true;

		// The newest callback replaces any earlier one; only the last caller gets loadAds after
		// resetState.
		pendingBanner = callback;

		// A request is already in flight; its completion runs resetState, which serves the
		// callback stored above.
		if (requestPending)
			return false;

		requestPending = true;

		// no consent info yet: request it and show the form once it arrives
		if (consentInfo == null)
		{
			// Tells the update listener to open the form when the status arrives still UNKNOWN.
			showFormOnLoad = true;

			reset();

			return false;
		}

		requestPrivacyOptions();

		return false;
	}

	@Override
	public boolean canShowInterstitial(InterstitialAdManager callback)
	{
		// new consent flow
		if (activity.getRemoteConfig().getBoolean("useUMP"))
		{
			activity.consentManager = new UmpConsentManager(activity);
			return activity.consentManager.canShowInterstitial(callback);
		}

		// check skip
		if (loadFailed || consentInfo != null && (!consentInfo.k() || consentInfo.e() != ConsentStatus.UNKNOWN))
			return true;

		pendingInterstitial = callback;

		if (requestPending)
			return false;

		// Pending only while the request below runs; with consent info at hand the callback waits
		// for the form that a banner opens.
		requestPending = consentInfo == null;

		// no consent info yet: request it without showing the form
		if (consentInfo == null)
		{
			// Interstitial path fetches consent info but never opens the form itself.
			showFormOnLoad = false;

			reset();
		}

		return false;
	}

	@Override
	public void requestPrivacyOptions()
	{
		activity.navigator.showDialog(new ConsentDialog(listener));
	}

	@Override
	public boolean isActive()
	{
		return activity.sessionManager.isAdsEnabled() && consentInfo != null && consentInfo.k();
	}

	private class ConsentListener extends ConsentFormListener implements ConsentInfoUpdateListener
	{
		@Override
		public void onConsentInfoUpdated(ConsentStatus consentStatus)
		{
			// UNKNOWN leaves the stored personalization flag untouched.
			if (consentStatus != ConsentStatus.UNKNOWN)
				Flags.setPersonalized(activity, consentStatus == ConsentStatus.PERSONALIZED);

			// status still undecided where consent is needed: show the form
			if (showFormOnLoad && consentInfo.k() && consentStatus == ConsentStatus.UNKNOWN)
				requestPrivacyOptions();
			else
				resetState();
		}

		@Override
		public void b(String errorDescription)
		{
			resetState();
		}

		@Override
		public void d(String errorDescription)
		{
			// Sets loadFailed for good, so later canShowBanner and canShowInterstitial calls return true at once.
			loadFailed = true;
			resetState();
		}

		@Override
		public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
		{
			if (consentStatus != ConsentStatus.UNKNOWN)
				Flags.setPersonalized(activity, consentStatus == ConsentStatus.PERSONALIZED);

			resetState();
		}
	}

	private void resetState()
	{
		// Cleared before the callbacks run so a callback that calls canShowBanner again can start a new
		// request.
		requestPending = false;

		// call with new settings
		BannerAdView adView = pendingBanner;
		if (adView != null)
		{
			pendingBanner = null;
			adView.loadAds();
		}

		// call with new settings
		InterstitialAdManager interstitial = pendingInterstitial;
		if (interstitial != null)
		{
			pendingInterstitial = null;
			interstitial.load();
		}
	}
}
