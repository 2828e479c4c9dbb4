/*
 * Blocking notice that the other players have left the game. Its single OK button leaves the room
 * and returns to the online menu.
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

import app.game.Screen;

public class PlayersLeftDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    
    @Override
    public void onClick(View v) {
        MainActivity a = (MainActivity) getActivity();
        if (a == null)
            return;
        
        if (v.getId() == R.id.button_ok) {
            a.soundPlayer.playSound(R.raw.click);
            a.gameController.leaveCurrentRoom();
            dismiss();
            // After dismissing, the post-game online menu is shown, and then a REMOVE_DIALOGS
            // screen request follows it.
            a.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
            a.showScreen(Screen.REMOVE_DIALOGS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // The dialog is not cancelable, so back or an outside tap cannot close it. OK is the only
        // exit, and it always leaves the room.
        setCancelable(false);
        
        View view = inflater.inflate(R.layout.dialog_ok, container, false);
        ((TextView) view.findViewById(com.applovin.sdk.R.id.text)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) view.findViewById(com.applovin.sdk.R.id.text)).setText(R.string.PlayersLeftGame);
        
        view.findViewById(R.id.button_ok).setOnClickListener(this);
        
        return view;
    }
}
