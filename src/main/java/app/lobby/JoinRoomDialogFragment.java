/*
 * Shows a confirmation dialog for one rated room picked from the list. If the room's integer
 * variable "f" exceeds 2, the dialog shows only a text message with an OK button, and joining is
 * skipped. Otherwise it loads the room's rules from its "u" variable, lists how they differ from
 * the local settings, and offers Join and Cancel. On detach it drops the rated-games subscription
 * when that group holds exactly one room.
 */
package app.lobby;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BaseDialogFragment;

import app.soldanor.GameSettingsStore;
import app.soldanor.Rules;
import welvedor.client.entities.Room;

public class JoinRoomDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    
    /**
     * The room chosen by the caller. Both onCreateView and onClick read it, so the same "f" check
     * decides the layout and whether Join does anything.
     */
    Room room;

    @SuppressLint("ValidFragment")
    public JoinRoomDialogFragment(Room selectedRoom) {
        this.room = selectedRoom;
    }

    @Override
    public void onClick(View v) {
        MainActivity a = (MainActivity) getActivity();
        if (a == null)
            return;
        
        a.soundPlayer.playSound(R.raw.click);
        switch (v.getId()) {
            case R.id.button_cancel:
                dismiss();
                break;
            case R.id.button_join:
                dismiss();
                // This is the same check as in onCreateView. The dialog is dismissed first, so a
                // room that fails the check just closes without joining.
                if (room.containsVariable("f") && 2 < room.getVariable("f").getIntValue()) {
                    break;
                }
                a.gameController.joinRatedRoom(room);
                break;
            case R.id.button_ok:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        
        if (room.containsVariable("f") && 2 < room.getVariable("f").getIntValue()) {
            view = inflater.inflate(R.layout.dialog_ok, container, false);
            ((TextView) view.findViewById(com.applovin.sdk.R.id.text)).setMovementMethod(new ScrollingMovementMethod());
            ((TextView) view.findViewById(com.applovin.sdk.R.id.text)).setText(R.string.NewerVersionGame);
            view.findViewById(R.id.button_ok).setOnClickListener(this);
        } else {
            view = inflater.inflate(R.layout.dialog_rated_rules, container, false);

            Rules rules = new Rules(GameSettingsStore.settings);
            // The rules start from the local settings, then load the byte array stored under "u"
            // inside the room's "u" object.
            rules.load(room.getVariable("u").getSFSObjectValue().getByteArray("u"));
            rules.describeDifferences(view, getResources(), GameSettingsStore.settings);
            
            view.findViewById(R.id.button_join).setOnClickListener(this);
            view.findViewById(R.id.button_cancel).setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        MainActivity a = (MainActivity) getActivity();
        if (a == null)
            return;

        if (a.gameController.smartFox.getRoomListFromGroup("Rated_Games").size() == 1) {
            a.gameController.unsubscribeRatedGames();
        }            
    }
}
