/*
 * Asks the player to confirm one of three moderation actions against a target player and, on yes,
 * forwards it to the game controller. The constructor fixes the action code and target.
 * onCreateView picks the matching prompt and fills in the target's registry nickname. onClick
 * plays a click sound, dismisses the dialog, and on the yes button dispatches the action.
 */
package app.lobby;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BaseDialogFragment;

public class ConfirmDialog extends BaseDialogFragment implements View.OnClickListener {

    private final int actionType;
    private final int targetId;

    /**
     * Takes the target first and the action code second, the reverse of the field order; the
     * dialog can be cancelled without choosing.
     */
    public ConfirmDialog(int targetId, int actionType){
        this.actionType = actionType;
        this.targetId = targetId;
        setCancelable(true);
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.soundPlayer.playSound(R.raw.click);
        int id = view.getId();
        if (id == R.id.button_no){
            dismiss();
        } else if (id == R.id.button_yes){
            // Dismissed before dispatching, so the dialog is closed whatever the controller call
            // does next.
            dismiss();
            // 0: block photo, 1: kick, 2: delete player
            switch (actionType){
                case 0: activity.gameController.sendRemoveAvatar(targetId, true); break;
                case 1: activity.gameController.kickPlayer(targetId); break;
                case 2: activity.gameController.deletePlayer(targetId); break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_yes_no, container, false);
        ((TextView)rootView.findViewById(com.applovin.sdk.R.id.text)).setMovementMethod(new ScrollingMovementMethod());
        // Code 0 and any unrecognised code fall back to the photo-blocking prompt, while onClick
        // does nothing for an unrecognised code, so such a dialog only closes.
        int textRes = R.string.ConfirmBlockPhoto;
        switch (actionType){
            case 1: textRes = R.string.ConfirmKick; break;
            case 2: textRes = R.string.ConfirmDeletePlayer; break;
        }
        ((TextView)rootView.findViewById(com.applovin.sdk.R.id.text)).setText(String.format(getString(textRes),
                ((MainActivity)getActivity()).gameController.getRegistryNick(targetId)));
        rootView.findViewById(R.id.button_yes).setOnClickListener(this);
        rootView.findViewById(R.id.button_no).setOnClickListener(this);
        return rootView;
    }
}
