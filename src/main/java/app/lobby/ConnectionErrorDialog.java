/*
 * Non-cancelable dialog telling the player the connection failed; its OK button leaves the current
 * room and returns to the online menu.
 */
package app.lobby;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.game.Screen;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BaseDialogFragment;

public class ConnectionErrorDialog extends BaseDialogFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        MainActivity activity = ((MainActivity)getActivity());
        if (activity == null)
            return;

        if (v.getId() == R.id.button_ok) {
            activity.soundPlayer.playSound(R.raw.click);
            // Leaves the room before switching screens, then closes this dialog and any others
            // still open.
            activity.gameController.leaveCurrentRoom();
            activity.showScreen(Screen.ONLINE_MENU);
            dismiss();
            activity.showScreen(Screen.REMOVE_DIALOGS);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps cannot dismiss it, so OK is the way out.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ok, container, false);
        ((TextView)view.findViewById(com.applovin.sdk.R.id.text)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView)view.findViewById(com.applovin.sdk.R.id.text)).setText(R.string.CouldNotConnect);
        view.findViewById(R.id.button_ok).setOnClickListener(this);
        return view;
    }

}
