/*
 * Shows a yes/no dialog that cannot be cancelled and asks the player to send the current game's
 * save. Yes calls the activity's gameListener.sendSaveReport and then closes the dialog; no only
 * closes it. Each tap plays a click sound first.
 */
package com.cyvanor.soldanor.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

public class ErrorReportDialog extends BaseDialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(false);
        View rootView = inflater.inflate(R.layout.dialog_yes_no, container, false);
        TextView text = rootView.findViewById(R.id.text);
        text.setText("Something went wrong. Can you send us your current game's save?\n\nThis game does not have permissions to access any sensitive information on your phone, we are only interested in fixing rare bugs in our game.");
        rootView.findViewById(R.id.button_yes).setOnClickListener(this);
        rootView.findViewById(R.id.button_no).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // getActivity is null once the fragment has detached, so a late click does nothing.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        mainActivity.soundPlayer.playSound(R.raw.click);
        switch (v.getId()) {
            case R.id.button_yes:
                // The report is requested before dismiss. The dialog closes either way, since no
                // result from sendSaveReport is checked.
                mainActivity.gameListener.sendSaveReport();
                dismiss();
                break;
            case R.id.button_no:
                dismiss();
                break;
        }
    }
}
