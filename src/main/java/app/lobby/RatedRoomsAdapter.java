/*
 * Lists the rooms of the Rated_Games group, ordered by a RoomComparator built from the player's
 * own score. Each cell shows the room's user count and its p variable, plus deck and passed-card
 * figures taken from the rules stored in variable u. When variable f is above 2, those two fields
 * show two question signs instead. reloadRooms must be called again to pick up changes to the
 * rooms.
 */
package app.lobby;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.game2.RoomVariables;
import app.soldanor.Rules;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.Collections;
import java.util.List;

import welvedor.client.entities.Room;

public class RatedRoomsAdapter extends BaseAdapter {

	MainActivity activity;
	/**
	 * reloadRooms replaces the whole list; getItem returns raw elements, which getView casts to
	 * Room.
	 */
	List rooms;

	public RatedRoomsAdapter(MainActivity activity) {

		this.activity = activity;

		reloadRooms();
	}

	public void reloadRooms() {

		List rooms = activity.gameController.smartFox.getRoomListFromGroup("Rated_Games");

		try {

			// If sorting throws, the list keeps the order the client returned.
			Collections.sort(rooms, new RoomComparator(activity.gameController.getPlayerScore(activity.gameController.getMyPlayerId())));

		} catch (Exception e) {

		}

		this.rooms = rooms;

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rooms.size();
	}

	@Override
	public Object getItem(int position) {
		return rooms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View cell = convertView;

		// The typeface is applied only when inflating; recycled cells already have it.
		if (cell == null) {

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			cell = inflater.inflate(R.layout.rated_room_item, parent, false);

			((TextView) cell.findViewById(R.id.players)).setTypeface(activity.navigator.typeface);
			((TextView) cell.findViewById(R.id.waiting)).setTypeface(activity.navigator.typeface);
			((TextView) cell.findViewById(R.id.decks)).setTypeface(activity.navigator.typeface);
			((TextView) cell.findViewById(R.id.cards_passed)).setTypeface(activity.navigator.typeface);
		}

		Room room = (Room) getItem(position);

		// Any exception stops filling this cell, and fields not yet set keep whatever the reused
		// cell showed.
		try {

			((TextView) cell.findViewById(R.id.waiting)).setText(String.format("%d", room.getUserCount()));

			((TextView) cell.findViewById(R.id.players)).setText(String.format("%d", room.getVariable("p").getIntValue()));

			// When f is absent or at most 2, the deck and pass figures come from Rules loaded out
			// of u.
			if (room.containsVariable("f") && 2 < room.getVariable("f").getIntValue()) {

				((TextView) cell.findViewById(R.id.decks)).setText(activity.getString(R.string.QuestionSign) + activity.getString(R.string.QuestionSign));

				((TextView) cell.findViewById(R.id.cards_passed)).setText(activity.getString(R.string.QuestionSign) + activity.getString(R.string.QuestionSign));

			} else {

				Rules rules = new Rules();

				rules.load(((SFSObject) RoomVariables.getRoomVariable(room, "u")).getByteArray("u"));

				((TextView) cell.findViewById(R.id.decks)).setText(String.format("%d", rules.doubleDeck ? 1 : 2));

				((TextView) cell.findViewById(R.id.cards_passed)).setText(String.format("%d", rules.cardsPassed));
			}

		} catch (Exception e) {
		}

		// Requests a new layout pass after the texts change.
		cell.requestLayout();

		return cell;
	}
}
