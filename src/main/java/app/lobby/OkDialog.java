/*
 * Modal dialog showing a single string resource. Because setCancelable(false) stops back presses
 * and outside taps from closing it, the OK button is the only way out: it plays a click, dismisses
 * the dialog and returns to the menu screen.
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

public class OkDialog extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * String resource id; it is passed straight to TextView.setText(int), not to a format call.
	 */
	private final int messageResId;

	public OkDialog(int messageResId) {

		this.messageResId = messageResId;
	}

	@Override
	public void onClick(View v) {

		MainActivity activity = (MainActivity) getActivity();

		if (activity == null) {
			return;
		}

		switch (v.getId()) {

		case R.id.button_ok:

			activity.soundPlayer.playSound(R.raw.click);

			dismiss();

			// The screen changes only after the dialog is dismissed, so navigation follows closing
			// it.
			activity.showScreen(Screen.MENU);

			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setCancelable(false);

		View view = inflater.inflate(R.layout.dialog_ok, container, false);

		((TextView) view.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());

		((TextView) view.findViewById(R.id.text)).setText(messageResId);

		view.findViewById(R.id.button_ok).setOnClickListener(this);

		return view;
	}
}
