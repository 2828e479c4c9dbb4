/*
 * Dialog listing the ad providers from the consent manager's consent info, sorted with names
 * starting with "Google" first and the rest alphabetically ignoring case. Tapping an item opens
 * that provider's privacy policy URL with an ACTION_VIEW intent; a click on the root view plays a
 * sound and asks the navigator to resume. The sorted list is kept so list positions map to the
 * same providers.
 */
package com.cyvanor.soldanor.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.game.ConsentManager;

import com.google.ads.consent.AdProvider;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoliciesListFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener
{
	private View policiesView;
	/**
	 * Built in onCreateView and read in onItemClick; the adapter's items are made from it in the
	 * same order, so a position indexes both.
	 */
	private List policyProviders;

	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity==null)
			return;

		activity.soundPlayer.playSound(R.raw.click);

		// Only clicks on the root view resume; list items go through onItemClick.
		if (v == policiesView)
			activity.navigator.resumeGameIfVisible(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		policiesView = inflater.inflate(R.layout.policies_list, container, false);
		policiesView.setOnClickListener(this);

		// Sorts the list returned by getAdProviders in place before the names are taken from it.
		policyProviders = ((ConsentManager) ((MainActivity) getActivity()).consentManager).consentInfo.getAdProviders();
		Collections.sort(policyProviders, new ProviderComparator());
		String[] items = new String[policyProviders.size()];
		for (int i = 0; i < items.length; ++i)
			items[i] = ((AdProvider) policyProviders.get(i)).getName();
		TextAdapter adapter = new TextAdapter(getActivity(), R.layout.chat_template_item, Arrays.asList(items));
		((ListView) policiesView.findViewById(R.id.policies_list)).setAdapter(adapter);
		((ListView) policiesView.findViewById(R.id.policies_list)).setOnItemClickListener(this);

		return policiesView;
	}

	/**
	 * Any first name starting with "Google" gives -1 and any second such name gives 1, before the
	 * case-insensitive name comparison is reached; e.g. "Google..." against a name starting with
	 * "a" yields -1.
	 */
	private class ProviderComparator implements Comparator
	{
		public int compareProviders(final AdProvider ap1, final AdProvider ap2)
		{
			if (ap1.getName().startsWith("Google"))
				return -1;
			if (ap2.getName().startsWith("Google"))
				return 1;
			return ap1.getName().compareToIgnoreCase(ap2.getName());
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareProviders((AdProvider) o1, (AdProvider) o2);
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Context activity = getActivity();
		if (activity==null)
			return;

		// Any failure, such as a malformed URL or no app able to view it, is swallowed and the tap
		// does nothing.
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(((AdProvider) policyProviders.get(position)).getPrivacyPolicyUrlString()));
			// NEW_TASK lets the intent start from a plain Context; CLEAR_TOP is added with it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);					
		}
		catch (Exception e)
		{    		  
		}
}

}
