/*
 * Cancelable yes/no dialog that asks whether to contact support. Yes closes it and opens the
 * send-email screen through the activity, no only closes it, and each tap plays a click.
 */
package com.cyvanor.soldanor.utils;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.game.Screen;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

public class SupportDialog extends BaseDialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_yes_no, container, false);
        ((TextView) rootView.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) rootView.findViewById(R.id.text)).setText(getText(R.string.AskContactSupport));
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
            case R.id.button_yes:
                // mainActivity was captured before dismiss, so the screen switch does not depend
                // on getActivity after the dialog starts closing.
                dismiss();
                mainActivity.showScreen(Screen.SEND_EMAIL);
                break;
            case R.id.button_no:
                dismiss();
                break;
        }
    }
}
