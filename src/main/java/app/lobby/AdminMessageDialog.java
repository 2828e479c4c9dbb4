/*
 * Shows a text box whose contents are sent either as an admin message to a given room id or, when
 * the id is 0, as a room message to a room picked while the view is built. onCreateView inflates
 * the layout, sets up the text field and, for id 0, resolves the target room. The send button
 * click and the keyboard send or Enter action both lead to sendMessage, which reads the field,
 * sends the text and closes the dialog.
 */
package app.lobby;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BaseDialogFragment;

import welvedor.client.entities.Room;

public class AdminMessageDialog extends BaseDialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * A positive id selects the admin path and 0 selects the room lookup. A negative id does
     * neither, so the dialog just closes without sending.
     */
    private final int roomId;
    private View rootView;
    /**
     * Filled only in onCreateView when roomId is 0, and stays null otherwise; it is used only when
     * roomId is not positive.
     */
    private Room room;

    public AdminMessageDialog(int roomId) {
        this.roomId = roomId;
        this.setCancelable(true);
    }

    /**
     * Reads the text from rootView, so it relies on onCreateView having run. Blank text sends
     * nothing.
     */
    private void sendMessage() {
        MainActivity activity = (MainActivity)getActivity();

        if (activity == null) {
            return;
        }

        String message = ((EditText)rootView.findViewById(R.id.edit_text)).getText().toString();
        if (message != null && message.length() > 0) {
            if (roomId > 0) {
                activity.gameController.sendAdminMessage(roomId, message);
            } else if (room != null) {
                activity.gameController.sendRoomMessage(room, message);
            }
        }

        // Runs whether or not anything was sent, so an empty message or a room that could not be
        // resolved still closes the dialog.
        dismiss();
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity)getActivity();

        if (activity == null) {
            return;
        }

        // The click sound plays for any clicked view, before its id is checked.
        activity.soundPlayer.playSound(R.raw.click);
        if (v.getId() == R.id.button_send) {
            sendMessage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_admin_message, container, false);

        EditText view = (EditText)rootView.findViewById(R.id.edit_text);

        view.setOnEditorActionListener(this);
        view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        view.setSingleLine(true);
        view.setLines(5);
        view.setHorizontallyScrolling(false);
        view.setImeOptions(EditorInfo.IME_ACTION_SEND);

        // The target room is chosen in order: the room named by the open chat fragment, then the
        // current room, then the room named "Chat". For example, with no chat fragment and no
        // current room it falls back to "Chat".
        if (roomId == 0) {
            MainActivity activity = (MainActivity)getActivity();

            if (activity != null) {
                ChatFragment fragment = (ChatFragment) activity.navigator.findFragmentByTag("CHAT");

                if (fragment != null && fragment.roomName != null) {
                    room = activity.gameController.smartFox.getRoomByName(fragment.roomName);
                } else {
                    room = activity.gameController.currentRoom;

                    if (room == null) {
                        room = activity.gameController.smartFox.getRoomByName("Chat");
                    }
                }
            }

            // The hint names the resolved room; if no room was found the field keeps its layout
            // defaults.
            if (room != null) {
                view.setText("");
                view.setHint("Message to " + room.getName());
            }
        }

        rootView.findViewById(R.id.edit_text).requestFocus();

        rootView.findViewById(R.id.button_send).setOnClickListener(this);

        return rootView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Also reacts to a hardware Enter key-down. An action other than send may come with no
        // key event.
        if (actionId == EditorInfo.IME_ACTION_SEND || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            sendMessage();
            // Returning true consumes the action so the editor does not handle it further.
            return true;
        }
        return false;
    }
}
