/*
 * Confirmation dialog for clearing the current player stats. Yes resets the stats chosen by
 * PlayerState, passing the activity's gameListenerAlias only when statsCategory is 0 and null
 * otherwise. It then rebuilds the rows of the on-screen stats view, if there is one. No just
 * closes the dialog.
 */
package com.cyvanor.soldanor.utils;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.soldanor.PlayerState;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.common.StatsView;

public class StatsClearDialog extends BaseDialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the error, consent and feedback dialogs, this one stays cancelable, and its
        // prompt scrolls when it is longer than the text view.
        View rootView = inflater.inflate(R.layout.dialog_yes_no, container, false);
        ((TextView) rootView.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) rootView.findViewById(R.id.text)).setText(getText(R.string.AskClearStats));
        rootView.findViewById(R.id.button_yes).setOnClickListener(this);
        rootView.findViewById(R.id.button_no).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        mainActivity.soundPlayer.playSound(R.raw.click);
        switch (v.getId()) {
            case R.id.button_no:
                dismiss();
                break;
            case R.id.button_yes:
                dismiss();
                PlayerState.currentStats(mainActivity).resetFrom(
                        PlayerState.statsCategory == 0 ? ((MainActivity) getActivity()).gameListenerAlias : null);
                // findViewById returns null when no stats view is on screen, and then only the
                // stored stats change.
                StatsView statsView = getActivity().findViewById(R.id.stats_content);
                if (statsView != null) {
                    // rows is replaced with a freshly built summary. invalidate redraws the view
                    // and requestLayout makes it measure again for the new content.
                    statsView.rows = PlayerState.currentStats(mainActivity).buildSummary();
                    statsView.invalidate();
                    statsView.requestLayout();
                }
                break;
        }
    }
}
