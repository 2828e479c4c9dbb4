/*
 * Shows a consent dialog that cannot be cancelled and has three tappable views. Two buttons store
 * a personalised or non-personalised status in the activity's consent manager, report it to the
 * listener given to the constructor through onConsentFormClosed, and close the dialog. The privacy
 * link opens a policies list, or reports onConsentFormError when there are no ad providers to
 * show. Each tap first plays a click sound.
 */
package com.cyvanor.soldanor.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import app.game.ConsentManager;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

public class ConsentDialog extends BaseDialogFragment implements View.OnClickListener {

    private final ConsentFormListener consentListener;

    /**
     * The listener is held in a final field and used only from onClick. It is not placed in the
     * fragment's arguments.
     */
    public ConsentDialog(ConsentFormListener consentListener) {
        super();
        this.consentListener = consentListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(false);
        View rootView = inflater.inflate(R.layout.dialog_consent, container, false);
        rootView.findViewById(R.id.privacies_link).setOnClickListener(this);
        rootView.findViewById(R.id.button_personalised).setOnClickListener(this);
        rootView.findViewById(R.id.button_nonpersonalised).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        // The cast requires the activity's consentManager to be a ConsentManager; any other type
        // makes the cast throw.
        ConsentInformation consentInformation = ((ConsentManager) mainActivity.consentManager).consentInfo;
        mainActivity.soundPlayer.playSound(R.raw.click);
        switch (v.getId()) {
            case R.id.button_nonpersonalised:
                // The status is stored before the listener is called, so a listener that reads
                // ConsentInformation sees the new value.
                consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                consentListener.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false);
                dismiss();
                break;
            case R.id.button_personalised:
                consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                consentListener.onConsentFormClosed(ConsentStatus.PERSONALIZED, false);
                dismiss();
                break;
            case R.id.privacies_link:
                // With no consent info, a null provider list or an empty one, the listener gets an
                // error with a null reason. The link case never dismisses, so the dialog stays
                // open either way.
                if (consentInformation == null || consentInformation.getAdProviders() == null || consentInformation.getAdProviders().isEmpty()) {
                    consentListener.onConsentFormError(null);
                } else {
                    mainActivity.navigator.showDialog(new PoliciesListFragment());
                }
        }
    }
}
