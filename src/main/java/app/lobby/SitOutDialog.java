/*
 * Shows a dialog about sitting out that can only be closed with its cancel button. That button
 * also clears the game listener's timer flag.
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

public class SitOutDialog extends BaseDialogFragment implements View.OnClickListener {

    public SitOutDialog() {
        super();
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }
        // Only the cancel button reacts. Closing allows state loss, so this works even after the
        // activity has saved its state.
        if (v.getId() == R.id.button_cancel) {
            activity.soundPlayer.playSound(R.raw.click);
            dismissAllowingStateLoss();
            // The flag is cleared only when the player cancels here, not when the dialog is first
            // shown.
            activity.gameListener.timerRunning = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside taps do not close the dialog, so the cancel button is the only
        // way out.
        setCancelable(false);
        View view = inflater.inflate(R.layout.dialog_sitout, container, false);
        TextView chat = view.findViewById(R.id.text);
        chat.setMovementMethod(new ScrollingMovementMethod());
        ((TextView) view.findViewById(R.id.text)).setText(R.string.SitOutText);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // The click filter is hidden as soon as the dialog view is built, so the dialog's
            // button can be reached.
            activity.navigator.hideClickFilter();
        }
        return view;
    }

}
