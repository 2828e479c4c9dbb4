/*
 * Shows an incoming game invitation with the inviter's card and name, and passes the user's choice
 * to the game controller. While the view exists, the inviter is cached in the player registry with
 * value 4, and onDetach clears that same value for the inviter's id, so the two calls form a pair.
 * The inviter's id is always taken by parsing the inviter's name as an integer. Player-selection
 * callbacks refresh the card only when they concern the inviter.
 */
package app.lobby;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.game2.LobbyClient;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BaseDialogFragment;

import welvedor.client.entities.User;
import welvedor.client.entities.invitation.Invitation;

public class InvitationDialog extends BaseDialogFragment implements View.OnClickListener, PlayerSelectionListener {

	/**
	 * Invitation this dialog answers; its inviter's name is parsed as the numeric player id.
	 */
	private final Invitation invitation;

	public InvitationDialog(Invitation invitation) {

		this.invitation = invitation;
	}

	@Override
	public void onPlayerSelected(int id) {

		MainActivity activity = (MainActivity) getActivity();

		if (activity == null) {
			return;
		}

		// If the name is not a decimal integer, parseInt throws NumberFormatException here.
		int inviterId = Integer.parseInt(invitation.getInviter().getName());

		if (id == inviterId) {

			activity.gameController.userCardBinder.bindUser(inviterId, getView());
		}
	}

	@Override
	public void onClick(View v) {

		MainActivity activity = (MainActivity) getActivity();

		if (activity == null) {
			return;
		}

		activity.soundPlayer.playSound(R.raw.click);

		// The OK button is hidden in onCreateView but still declines, the same as No; every tap,
		// even on an id not listed, ends with the dismiss below.
		switch (v.getId()) {

		case R.id.button_no:
		case R.id.button_ok:

			activity.gameController.replyInvitation(invitation, false);

			break;

		case R.id.button_yes:

			activity.gameController.handleInvitation(invitation);

			break;
		}

		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_invitation, container, false);

		((TextView) view.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());

		MainActivity activity = (MainActivity) getActivity();

		User inviter = invitation.getInviter();

		if (activity != null) {

			// The user is cached before the card is bound into this view; without an activity
			// neither step happens and the card stays unbound.
			activity.gameController.playerRegistry.cacheUser(inviter, 4);

			activity.gameController.userCardBinder.bindUser(Integer.parseInt(inviter.getName()), view);
		}

		// OK is hidden so that only yes and no are offered; its listener is still set below.
		view.findViewById(R.id.button_ok).setVisibility(View.GONE);

		String playerName = LobbyClient.getPlayerName(inviter);

		String text = String.format(getString(R.string.InvitationText), playerName);

		((TextView) view.findViewById(R.id.text)).setText(text);

		view.findViewById(R.id.button_yes).setOnClickListener(this);
		view.findViewById(R.id.button_no).setOnClickListener(this);
		view.findViewById(R.id.button_ok).setOnClickListener(this);

		return view;
	}

	@Override
	public void onDetach() {

		super.onDetach();

		MainActivity activity = (MainActivity) getActivity();

		if (activity == null) {
			return;
		}

		int inviterId = Integer.parseInt(invitation.getInviter().getName());

		// Clears the value 4 that onCreateView set through cacheUser for the same inviter id.
		activity.gameController.playerRegistry.clearFlagsFor(inviterId, 4);
	}
}
