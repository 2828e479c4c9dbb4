/*
 * Pause menu shown during a game, with Resume, Quit and two volume sliders. The sliders write
 * straight into GameSettingsStore's static volume fields. The sound slider also pushes the level
 * to the ads SDK. Switching the talk volume between zero and nonzero sends a game-ready message
 * while the round is active. Quit leaves the room when the game is finished or the round is in a
 * closing state; otherwise it hands control to the round's onRoundEnded.
 */
package app.lobby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BaseDialogFragment;

import app.game.Screen;
import app.game.SoundController;
import app.soldanor.GameSettingsStore;
import app.soldanor.SoldanorRound;

public class PauseDialogFragment extends BaseDialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    
    private View dialogView;

    /**
     * Each slider lives in an included layout found by this id, holding a seekbar and a
     * seekbar_value label. The label is filled at once, so it matches the bar before any drag.
     */
    private void setupVolumeSlider(int id, int value) {
        ((SeekBar) dialogView.findViewById(id).findViewById(R.id.seekbar)).setProgress(value);
        ((SeekBar) dialogView.findViewById(id).findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
        ((TextView) dialogView.findViewById(id).findViewById(R.id.seekbar_value)).setText(String.format("%d", value));
    }

    @Override
    public void onClick(View v) {
        MainActivity a = (MainActivity) getActivity();
        if (a == null)
            return;
        
        if (v.getId() == R.id.button_quit) {
            a.soundPlayer.playSound(R.raw.click);
            a.gameListener.stopAlerts();
            
            if (a.gameListener.isFinished()) {
                a.gameController.leaveCurrentRoom();
                a.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
                dismiss();
            } else {
                // Captured once and reused in the state test below, so that test sees the value
                // from before the status reset.
                boolean roundEnding = a.gameListener.isRoundEnding();
                if (!roundEnding) {
                    a.gameListener.setStatus(0);
                    a.gameListener.statusCode = 0;
                }
                
                SoldanorRound round = a.gameListener;
                // State 15, or state 14 while the round was ending, leaves the room outright. Any
                // other state ends the round through the listener instead.
                if (round.state == 15 || (round.state == 14 && roundEnding)) {
                    a.gameController.leaveCurrentRoom();
                    a.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
                } else {
                    round.onRoundEnded();
                }
                
                dismiss();
            }
        }
        
        if (v.getId() == R.id.button_resume) {
            a.soundPlayer.playSound(R.raw.click);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.dialog_pause, container, false);

        dialogView.findViewById(R.id.button_resume).setOnClickListener(this);
        dialogView.findViewById(R.id.button_quit).setOnClickListener(this);

        setupVolumeSlider(R.id.sound_volume, GameSettingsStore.soundVolume);
        setupVolumeSlider(R.id.talk_volume, GameSettingsStore.talkVolume);

        MainActivity a = (MainActivity) getActivity();
        // When gameType is 2 the talk slider is hidden, though its value and listener were still
        // set up above.
        if (a != null && a.gameController.gameType == 2) {
            dialogView.findViewById(R.id.talk_volume).setVisibility(View.GONE);
        }

        return dialogView;
    }
        
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser)
            return;

        // Whether talk was audible before this change. It is compared afterwards to detect a
        // switch across zero: 5 to 0 or 0 to 3 counts as a switch, while 5 to 3 does not.
        boolean talking = GameSettingsStore.talkVolume > 0;

        // The seekbar's grandparent is the included slider layout, and its id tells which setting
        // the slider controls.
        ViewGroup container = (ViewGroup) seekBar.getParent().getParent();
        switch (container.getId()) {
            case R.id.sound_volume:
                GameSettingsStore.soundVolume = progress;

                try {
                    // Failures from the ads SDK are ignored; the stored sound volume has already
                    // been updated above.
                    MobileAds.setAppVolume(SoundController.toVolume(progress));
                } catch (Exception unused) {

                }

                break;
            case R.id.talk_volume:
                GameSettingsStore.talkVolume = progress;
                break;
        }

        TextView valueLabel = (TextView) ((ViewGroup) seekBar.getParent()).findViewById(R.id.seekbar_value);
        valueLabel.setText(String.format("%d", progress));

        // Switching the talk volume on or off is reported to the running game
        if (talking != (GameSettingsStore.talkVolume > 0)) {
            MainActivity a = (MainActivity) getActivity();
            if (a != null && a.gameListener.active) {
                a.gameController.sendGameReady();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        
    }
}
