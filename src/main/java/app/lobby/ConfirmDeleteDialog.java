/*
 * Asks the user to confirm removing one saved credential, showing its name and account id. Both
 * buttons play a click and close the dialog, but only yes removes the entry from the credential
 * store.
 */
package app.lobby;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.game2.SavedCredential;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BaseDialogFragment;

public class ConfirmDeleteDialog extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Entry shown in the message, and passed as is to removeEntry when the user confirms.
	 */
	SavedCredential info;

	public ConfirmDeleteDialog(SavedCredential info) {

		this.info = info;
	}

	@Override
	public void onClick(View v) {

		MainActivity activity = (MainActivity) getActivity();

		// Without an attached activity the tap is ignored: no sound, no dismissal and no removal.
		if (activity == null) {
			return;
		}

		activity.soundPlayer.playSound(R.raw.click);

		switch (v.getId()) {

		case R.id.button_no:

			dismiss();

			break;

		case R.id.button_yes:

			dismiss();

			activity.gameController.credentialStore.removeEntry(info);

			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The message is built from the ConfirmDeleteAccount format string, name first and account
		// id second, and scrolls when it is long.
		View view = inflater.inflate(R.layout.dialog_yes_no, container, false);

		((TextView) view.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());

		((TextView) view.findViewById(R.id.text)).setText(String.format(getString(R.string.ConfirmDeleteAccount), info.name, info.accountId));

		view.findViewById(R.id.button_yes).setOnClickListener(this);
		view.findViewById(R.id.button_no).setOnClickListener(this);

		return view;
	}
}
