/*
 * Shows a feedback dialog that cannot be cancelled and has rate, support and close buttons. Rate
 * and support open screens through the activity but leave the dialog open, and rate also marks the
 * player as having rated. Close dismisses the dialog and logs a feedback_screen event with rated
 * or declined plus the session count. It then opens the new-game screen when the constructor asked
 * for that.
 */
package com.cyvanor.soldanor.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.game.Screen;
import app.soldanor.GameSettingsStore;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

public class FeedbackDialog extends BaseDialogFragment implements View.OnClickListener {

    private final boolean showNewGame;
    private boolean rated = false;
    /**
     * Copied from GameSettingsStore.sessionCount when the dialog is built, so later changes to
     * that count do not reach the logged event.
     */
    private final int gameCount = GameSettingsStore.sessionCount;

    public FeedbackDialog(boolean showNewGame) {
        super();
        this.showNewGame = showNewGame;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(false);
        View rootView = inflater.inflate(R.layout.dialog_feedback, container, false);
        // Both buttons hold an icon view with the same id, so each lookup starts from its own
        // button. The bitmaps come from the activity's cache by key.
        ImageView imageIcon = rootView.findViewById(R.id.button_rate).findViewById(R.id.icon);
        imageIcon.setImageBitmap(((MainActivity) getActivity()).cacheManager.getBitmap("key_like"));
        imageIcon = rootView.findViewById(R.id.button_support).findViewById(R.id.icon);
        imageIcon.setImageBitmap(((MainActivity) getActivity()).cacheManager.getBitmap("key_support"));

        rootView.findViewById(R.id.button_rate).setOnClickListener(this);
        rootView.findViewById(R.id.button_support).setOnClickListener(this);
        rootView.findViewById(R.id.button_close).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        mainActivity.soundPlayer.playSound(R.raw.click);
        switch (v.getId()) {
            case R.id.button_rate:
                mainActivity.showScreen(Screen.RATE);
                // Set on the tap itself, whatever the rate screen then does, and it is read only
                // when close is pressed.
                rated = true;
                break;
            case R.id.button_support:
                mainActivity.showScreen(Screen.SEND_EMAIL);
                break;
            case R.id.button_close:
                dismiss();

                mainActivity.logEvent("feedback_screen", "result", rated ? "rated" : "declined", "games", gameCount);

                if (showNewGame)
                    mainActivity.showScreen(Screen.NEW_GAME);
                break;
        }
    }
}
