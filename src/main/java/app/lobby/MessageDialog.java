/*
 * Shows a fixed message in a dialog with a single OK button, which plays the click sound and
 * closes the dialog.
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

public class MessageDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Set only through the constructor and read when the view is built.
     */
    private final String message;

    public MessageDialog(String message) {
        super();
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        // Without an activity the click is ignored, so the dialog stays open and no sound plays.
        if (activity == null) {
            return;
        }
        if (v.getId() == R.id.button_ok) {
            activity.soundPlayer.playSound(R.raw.click);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ok, container, false);
        TextView chat = view.findViewById(R.id.text);
        chat.setMovementMethod(new ScrollingMovementMethod());
        TextView text = view.findViewById(R.id.text);
        text.setText(message);
        // Makes the text scroll inside its view, so a long message stays readable without resizing
        // the dialog.
        text.setMovementMethod(new ScrollingMovementMethod());
        view.findViewById(R.id.button_ok).setOnClickListener(this);
        return view;
    }
}
