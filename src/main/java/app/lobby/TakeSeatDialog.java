/*
 * Asks the player whether to take a given seat, with a yes/no dialog. Yes closes the dialog and
 * sends a start-game request for the seat index given to the constructor; no just closes it.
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

public class TakeSeatDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * The seat index is passed unchanged to sendStartGame on confirmation.
     */
    int seatIndex;

    public TakeSeatDialog(int seatIndex) {
        super();
        this.seatIndex = seatIndex;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }

        // The sound plays for any click that reaches here, before the button is identified.
        activity.soundPlayer.playSound(R.raw.click);
        int id = v.getId();
        if (id == R.id.button_no) {
            dismiss();
        } else if (id == R.id.button_yes) {
            // The dialog is dismissed first, so it is gone by the time the start request is sent.
            dismiss();
            activity.gameController.sendStartGame(seatIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_yes_no, container, false);

        TextView chat = view.findViewById(R.id.text);
        // Long prompt text scrolls inside its view instead of stretching the dialog.
        chat.setMovementMethod(new ScrollingMovementMethod());

        ((TextView) view.findViewById(R.id.text)).setText(R.string.TakeSeatText);
        view.findViewById(R.id.button_yes).setOnClickListener(this);
        view.findViewById(R.id.button_no).setOnClickListener(this);
        return view;
    }
}
