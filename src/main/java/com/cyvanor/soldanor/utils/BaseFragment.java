/*
 * Shared fragment base that links screen transitions to the navigator, rebuilds its layout in
 * place on rotation, requests avatar bitmaps and fills spinners. On an entering animation it
 * stores the navigator and hides its click filter once the animation ends, or at once when there
 * is none. After enableRotationHandling, an orientation change re-runs onCreateView and moves the
 * new children into the existing root container, so the root keeps its place in the parent.
 * Subclasses must set rootView before setSpinnerItems or a rotation rebuild uses it.
 */
package com.cyvanor.soldanor.utils;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.game.ScreenController;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.util.Arrays;
import java.util.List;

public class BaseFragment extends Fragment
{
	/**
	 * Read by setSpinnerItems and by the rotation rebuild, which casts it to ViewGroup and then
	 * points it back at the kept container.
	 */
	protected View rootView;
	private boolean listenForRotation = false;
	/**
	 * Orientation when handling was enabled or at the last rebuild; a rebuild runs only when a new
	 * configuration differs from it.
	 */
	private int lastOrientation;

	/**
	 * Navigator captured when an entering animation is created; cleared once its click filter has
	 * been hidden.
	 */
	private ScreenController pendingHost;

	/**
	 * Static entry point so the anonymous animation listener can reach the private method.
	 */
	static void runPendingEnd(final BaseFragment fragment)
	{
		fragment.finishPendingTransition();
	}

	private void finishPendingTransition()
	{
		// If nothing was captured, falls back to the activity's navigator; when detached it
		// returns without hiding anything.
		if (pendingHost==null)
		{
			MainActivity activity = (MainActivity) getActivity();
			if (activity == null)
				return;
			pendingHost = activity.navigator;
		}
		pendingHost.hideClickFilter();
		pendingHost = null;
	}

	/**
	 * Walks the view tree depth first, requesting one scaled avatar bitmap per view whose tag is
	 * an Integer and which holds an avatar child. Views tagged with an Integer are not descended
	 * into, even if no request is made.
	 */
	private void bindAvatarViews(View v)
	{
		MainActivity activity = (MainActivity) getActivity();
		// While the cache manager awaits a photo, the whole tree is skipped.
		if (activity!=null && activity.cacheManager.isAwaitingPhoto())
			return;

		final Object tag = v.getTag();
		if (tag!=null && tag instanceof Integer)
		{
			if (activity != null && v.findViewById(R.id.avatar)!=null)
			{
				// Size is the avatar's layout width capped at 200, e.g. 320 gives 200 and 96 gives
				// 96; a non-positive width such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) leaves
				// 0.
				int avatarSize = 0;

				final int sz = v.findViewById(R.id.avatar).getLayoutParams().width;
				if (sz > 0)
					avatarSize = Math.min(200, sz);

				// The returned bitmap is not used here.
				activity.cacheManager.getScaledBitmap(activity.gameController.getRegistryName(((Integer) tag)), avatarSize);
			}
		}
		else if (v instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup) v;

			for (int i=0, sz = vg.getChildCount (); i < sz; i++)		
				bindAvatarViews(vg.getChildAt(i));
		}
	}

	private void rebuildLayout(final ViewGroup cv)
	{
		ViewGroup tView = (ViewGroup) onCreateView(LayoutInflater.from(getActivity()), (ViewGroup) cv.getParent(), null);

		// Set after onCreateView, so rootView ends up pointing at the kept container rather
		// than the newly inflated one.
		rootView = cv;		

		// Remove fragments and pour into new layout
		List<Fragment> list = getChildFragmentManager().getFragments();
		if (list != null)
			for (Fragment f : list)
				if (f!=null)
				{
					// A view can have only one parent, so each child fragment's view is detached
					// before being added to the container with the fragment's id in the new tree.
					View v = f.getView();
					((ViewGroup) v.getParent()).removeView(v);		
					((ViewGroup) tView.findViewById(f.getId())).addView(v);
				}

		// The old children are discarded without requesting a layout pass; the new ones are added
		// below.
		cv.removeAllViewsInLayout();
		((MainActivity) getActivity()).navigator.applyTypeface(tView);

		// Pour views into cv
		while (tView.getChildCount() > 0)
		{
			// Index 0 each time, because removing a child shifts the rest down.
			View v = tView.getChildAt(0);
			tView.removeView(v);
			cv.addView(v);
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);

		if (listenForRotation) {
			if (newConfig.orientation != lastOrientation) {
				rebuildLayout((ViewGroup) rootView);

				lastOrientation = newConfig.orientation;

			}
		}
    }

	/**
	 * Returns null when nextAnim is 0 or negative, otherwise the loaded animation wrapped in an
	 * AnimationSet that shares its interpolator. Only entering animations touch the click filter.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		Animation animation = nextAnim <= 0 ? null : AnimationUtils.loadAnimation(getActivity(), nextAnim);

		if (enter)
		{
			final MainActivity activity = (MainActivity) getActivity();
			if (activity != null)
				pendingHost = activity.navigator;

			// With no animation there is no end callback, so the filter is hidden now.
			if (animation == null)
				finishPendingTransition();
			else
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationRepeat(Animation animation) {}
					@Override public void onAnimationEnd(Animation animation) {
						runPendingEnd(BaseFragment.this);
					}
				});
		}

		if (animation==null)
			return animation;
		
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(animation);

		return set;
	}

	/**
	 * Reapplies the navigator's typeface to the whole view on every start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		((MainActivity) getActivity()).navigator.applyTypeface(getView());
	}

	public void refreshAvatars()
	{
		bindAvatarViews(this.getView());
	}

	/**
	 * Converts each item's digits to the locale's digits, then either creates the adapter on first
	 * use or clears and refills the existing one, keeping the listener and dropdown layout from
	 * the first call. The existing adapter must be an ArrayAdapter of strings.
	 */
	protected void setSpinnerItems(int viewId, String[] items)
	{
		final String[] localizedItems = new String[items.length];
		for (int i = 0; i < items.length; ++i)
			localizedItems[i] = ConsentCallback.localizeDigits(items[i]);

		Spinner cmb_spinner = rootView.findViewById(viewId);
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) cmb_spinner.getAdapter();
		if (adapter == null)
		{
			adapter = new TextAdapter(getActivity(), android.R.layout.simple_spinner_item, Arrays.asList(localizedItems));
			cmb_spinner.setAdapter(adapter);
			// A subclass that implements OnItemSelectedListener is wired up automatically, once,
			// when the adapter is created.
			if (this instanceof AdapterView.OnItemSelectedListener)
				cmb_spinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) this);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		else
		{
			adapter.clear();
			for (int i = 0; i < localizedItems.length; ++i)
				adapter.add(localizedItems[i]);
		}
	}

	/**
	 * Records the current orientation as the baseline, so the first change is measured from here.
	 */
	public void enableRotationHandling() {
		lastOrientation = getResources().getConfiguration().orientation;
		listenForRotation = true;
	}
}
