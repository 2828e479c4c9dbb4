package app.lobby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.game.Screen;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BaseDialogFragment;

/**
 * Shown when the server needs a newer version of the game (login error 28, reply 101); OK opens
 * the game's store listing. A required update can't be dismissed otherwise.
 */
public class UpdateVersionDialog extends BaseDialogFragment implements View.OnClickListener {

    private final boolean required;

    /**
     * required must not be null, because unboxing it would throw.
     */
    public UpdateVersionDialog(Boolean required) {
        this.required = required;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        // Only OK acts. The dialog is dismissed before the RATE screen is shown.
        if (v.getId() == R.id.button_ok) {
            activity.soundPlayer.playSound(R.raw.click);
            dismiss();
            activity.showScreen(Screen.RATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A required update disables back and outside taps, so OK is the only way out.
        setCancelable(!required);
        View view = inflater.inflate(R.layout.dialog_ok, container, false);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.UpdateVersionText);
        view.findViewById(R.id.button_ok).setOnClickListener(this);
        return view;
    }
}
