/*
 * Waiting-room screen for a rated game. It shows the room's player count, a grid of waiting users
 * and a rating band that widens over time. rating starts at -1; the first loadRating takes the
 * player's score and rounds it down to a step derived from the room's t byte array, and each later
 * call lowers it by one step and reports the new value with sendSeatCount. A one-second timer
 * updates the clock and, once the band's wait threshold has passed, either lowers the band or, if
 * the user pressed the button, offers a Next group button. A moderator must tap Play before the
 * timer runs.
 */
package app.lobby;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.game.Screen;
import app.game2.RoomVariables;
import app.soldanor.PlayerState;
import app.soldanor.Rules;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.text.NumberFormat;

import welvedor.client.entities.Room;

public class RatedLobbyFragment extends BaseFragment implements BackHandler, View.OnClickListener, PlayerSelectionListener, RoomsListener {

	public Room room;

    /**
     * The timer reposts itself through this handler.
     */
    private final Handler handler = new Handler();
	private PlayersAdapter playersAdapter;
	private boolean nextPressed;
	/**
	 * -1 means not loaded yet; 0 ends lowering, because loadRating then returns at once and the
	 * timer stops calling it.
	 */
	private int rating = -1;
	/**
	 * Seconds to wait in the current band before it may be lowered, read from t; it is 3 when the
	 * room has no t or there is no activity.
	 */
	private int threshold;
	private boolean leaving = false;
	/**
	 * For a moderator, until the first tap the button reads Play and the timer does not run.
	 */
	private boolean firstTap = true;

	private final Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {

			// stopTimer sets startTime to 0, so a tick that is already queued or run directly does
			// nothing afterwards.
			if (startTime == 0) return;

			long now = SystemClock.uptimeMillis();

			// Whole seconds since startTimer; for example, 75 s shows as 1:15, with the seconds
			// padded to two digits.
			long elapsed = (now - startTime) / 1000;

			NumberFormat nf = NumberFormat.getIntegerInstance();

			nf.setMinimumIntegerDigits(2);

			String s = String.format("%d:%s", elapsed / 60, nf.format(elapsed % 60));

			((TextView) rootView.findViewById(R.id.time)).setText(s);

			if (elapsed == 5 && rating == 0) {

				MainActivity activity = (MainActivity) getActivity();

				// The hint shows only to a player with no started games and a score of 0, at
				// second 5 once the band has reached 0. If the rules fail to load, the message
				// uses whatever players holds in a fresh Rules.
				if (PlayerState.totalGamesStarted(activity) == 0 && activity.gameController.getPlayerScore(activity.gameController.getMyPlayerId()) == 0) {

					Rules rules = new Rules();

					try {
						rules.load(((SFSObject) RoomVariables.getRoomVariable(room, "u")).getByteArray("u"));
					} catch (Exception e) {

					}

					activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.RatedLobbyHint), rules.players));
				}
			}

			// This branch does not repost. The timer continues only if loadRating restarts it,
			// which it skips when leaving, when the current room is a game, or for a moderator
			// before the first tap.
			if (rating != 0 && elapsed >= threshold && nextPressed == false) {

				loadRating();

			} else {

				// Once the user has pressed the button, the band is held and the button reappears
				// labelled NextGroup; pressing it again clears nextPressed, so the next tick
				// lowers the band.
				if (rating != 0 && elapsed >= threshold && nextPressed == true) {

					((Button) rootView.findViewById(R.id.button_next)).setText(getString(R.string.NextGroup));

					rootView.findViewById(R.id.button_next).setVisibility(View.VISIBLE);
				}

				// Scheduling from startTime rather than from now keeps ticks on whole-second
				// marks, so a late tick does not push the later ones back.
				handler.postAtTime(this, startTime + (elapsed + 1) * 1000);
			}
		}
	};

	private long startTime;

	/**
	 * The title shows the band as a lower bound, for example 40+.
	 */
	private void updateViews() {

		((TextView) rootView.findViewById(R.id.title)).setText(String.format(getString(R.string.Rating), String.format("%d+", rating)));

		boolean moderatorBeforeTap = ((MainActivity) getActivity()).gameController.isModerator() && firstTap;

		if (moderatorBeforeTap) {
			((TextView) rootView.findViewById(R.id.time)).setText("-:--");
		}

		((Button) rootView.findViewById(R.id.button_next)).setText(getString(moderatorBeforeTap ? R.string.Play : R.string.WaitMore));

		// The button is hidden once the band reaches 0, unless a moderator has not yet tapped
		// Play.
		rootView.findViewById(R.id.button_next).setVisibility(rating > 0 || moderatorBeforeTap ? View.VISIBLE : View.INVISIBLE);

		rootView.findViewById(R.id.title).setVisibility(View.VISIBLE);

		// The adapter dims users below this band's lower bound.
		playersAdapter.setThreshold(rating);
	}

	private void loadRating() {

		if (rating == 0) {
			return;
		}

		MainActivity activity = (MainActivity) getActivity();

		// Without t or an activity, the band is left as it is and only a 3-second wait restarts.
		if (!room.containsVariable("t") || activity == null) {

			threshold = 3;

			startTimer();

		} else {

			if (!leaving && !activity.gameController.currentRoom.isGame()) {

				boolean changed;

				// On the first call the band comes from the player's own score and is not
				// reported; later calls step one below the current band and report it.
				if (rating < 0) {

					changed = false;

					rating = (int) activity.gameController.getPlayerScore(activity.gameController.getMyPlayerId());

				} else {

					changed = true;

					rating--;
				}

				byte[] t = room.getVariable("t").getSFSObjectValue().getByteArray("t");

				int step = 100 / t.length;

				// Example with a 5-byte t: step is 20, a score of 57 rounds to 40, index is 1 and
				// threshold is t[1]. The next call takes 40 - 1 = 39, rounds it to 20, and index
				// becomes 0. A band below one step gives index -1 and keeps the old threshold.
				rating -= rating % step;

				int index = rating / step - 1;

				if (index >= 0 && index < t.length) {

					threshold = t[index];
				}

				updateViews();

				if (!activity.gameController.isModerator() || !firstTap) {

					startTimer();
				}

				if (changed) {

					activity.gameController.sendSeatCount(rating);
				}
			}
		}
	}

	private void showPlayerCount() {

		// Room variable p is shown as the Playing count.
		Integer players = room.getVariable("p").getIntValue();

		((TextView) rootView.findViewById(R.id.playing)).setText(String.format(getString(R.string.Playing) + ": %d", players));
	}

	public void startTimer() {

		startTime = SystemClock.uptimeMillis();

		// Any queued tick is removed before one is run directly, so only one chain of reposts
		// exists.
		handler.removeCallbacks(timerRunnable);

		timerRunnable.run();
	}

	public void stopTimer() {

		handler.removeCallbacks(timerRunnable);

		startTime = 0;
	}

	@Override
	public void onPlayerSelected(int id) {

		MainActivity activity = (MainActivity) getActivity();

		if (activity == null) {
			return;
		}

		// Cells are found by a tag equal to the player id.
		View view = rootView.findViewWithTag(id);

		if (view != null) {

			activity.gameController.userCardBinder.bindUser(id, view);
		}

		refreshAvatars();
	}

	@Override
	public void onRoomsChanged(int room) {

		try {

			if (room == this.room.getId()) {

				showPlayerCount();

				playersAdapter.reloadUsers();
			}

		} catch (Exception e) {

		}
	}

	@Override
	public boolean onBackPressed() {

		// Set first so that a pending tick can no longer lower the band after the user starts
		// leaving.
		leaving = true;

		MainActivity activity = (MainActivity) getActivity();

		if (activity != null) {

			activity.gameController.pendingLogin.alias = "";

			// If the player's current room is already a game, nothing happens; otherwise the
			// online menu is shown and this room is left unless it is a game.
			if (!activity.gameController.currentRoom.isGame()) {

				activity.showScreen(Screen.ONLINE_MENU);

				if (!room.isGame()) {

					activity.gameController.leaveRoom(this.room);
				}
			}
		}

		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		FragmentManager fragmentManager = getChildFragmentManager();

		// onCreateView may already have removed the chat wrapper; in that case no chat fragment is
		// added.
		if (rootView.findViewById(R.id.chat_container) != null) {

			fragmentManager.beginTransaction().replace(R.id.chat_container, new ChatFragment(true), "CHAT").commit();
		}
	}

	@Override
	public void onClick(View v) {

		MainActivity activity = (MainActivity) getActivity();

		if (activity == null) {
			return;
		}

		activity.soundPlayer.playSound(R.raw.click);

		if (v.getId() == R.id.button_next) {

			// A moderator's first tap sends the admin play request, changes the button text from
			// Play to WaitMore, and starts the timer that loadRating held back.
			if (firstTap && activity.gameController.isModerator()) {

				firstTap = false;

				activity.gameController.sendAdminPlay();

				updateViews();

				startTimer();

				return;
			}

			// The assignment in the condition toggles nextPressed; when it becomes true the button
			// is hidden until the timer shows it again as NextGroup.
			if (nextPressed = !nextPressed) {

				v.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		enableRotationHandling();

		// Any exception during setup is ignored, and rootView is returned in whatever state it
		// reached.
		try {

			MainActivity activity = (MainActivity) getActivity();

			room = activity.gameController.currentRoom;

			rootView = inflater.inflate(R.layout.rated_lobby, container, false);

			showPlayerCount();

			// Uses the same width as loadRating's step, so the grid groups users by the lobby's
			// bands; it is 10 when there is no t.
			int columns = room.containsVariable("t") ? 100 / room.getVariable("t").getSFSObjectValue().getByteArray("t").length : 10;

			playersAdapter = new PlayersAdapter(activity, columns);

			((GridView) rootView.findViewById(R.id.players)).setAdapter(playersAdapter);

			rootView.findViewById(R.id.title).setVisibility(View.GONE);

			rootView.findViewById(R.id.button_next).setOnClickListener(this);

			// chat

			if (activity.gameController.gameType != 0 || activity.gameController.achievementTracker.handsPlayed < activity.gameController.achievementTracker.ratedChatHands) {

				// Chat is dropped for a non-zero gameType, or while handsPlayed is below
				// ratedChatHands, by removing the container's parent from its own parent.
				View wrapper = (View) rootView.findViewById(R.id.chat_container).getParent();

				((ViewGroup) wrapper.getParent()).removeView(wrapper);
			}

			activity.navigator.updateContainerBackground();

			// On first creation rating is -1 and the band is loaded; if rating is already set, the
			// views are only redrawn.
			if (rating < 0) {
				loadRating();
			} else {
				updateViews();
			}

		} catch (Exception e) {

		}

		return rootView;
	}

	@Override
	public void onDetach() {

		super.onDetach();

		// Stops the clock so no tick touches the view after detach.
		stopTimer();

		MainActivity activity = (MainActivity) getActivity();

		if (activity != null) {

			Room currentRoom = activity.gameController.currentRoom;
			if (currentRoom != null) {

				// setPresence(8) is called only when the room this lobby showed is still the
				// current room.
				if (room.equals(currentRoom)) {

					activity.gameController.playerRegistry.setPresence(8);
				}
			}
		}
	}
}
