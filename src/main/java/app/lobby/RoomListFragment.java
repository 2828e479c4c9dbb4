/*
 * Shows the friendly-game rooms in a list backed by RoomListAdapter. It refreshes the list when
 * rooms change or when a seated player is selected, and it hides the title and list when there are
 * no rooms. Taps go to different places: the new-table button opens RoomCreatorFragment, a tap on
 * the background goes back to the online menu, and a room tap picks a version message, the joined
 * room or the room details. Detaching from the activity unsubscribes from friendly-game updates.
 */
package app.lobby;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import app.game.Screen;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.List;

import welvedor.client.entities.Room;

public class RoomListFragment extends BaseFragment implements BackHandler, AdapterView.OnItemClickListener, View.OnClickListener, RoomsListener, PlayerSelectionListener {

    private RoomListAdapter adapter;

    public RoomListFragment() {
    }

    private void setupHeaders() {
        // The header row reuses the row view ids, so the columns line up. The players column is
        // hidden in the header only.
        rootView.findViewById(R.id.players).setVisibility(View.GONE);
        setHeaderText(R.id.rating, R.string.RatingNeeded);
        setHeaderText(R.id.decks, R.string.Decks);
        setHeaderText(R.id.cards_passed, R.string.Passed);
        setHeaderText(R.id.seats, R.string.Slots);

    }

    private void setHeaderText(int viewId, int resourceId) {
        TextView header = rootView.findViewById(viewId);
        header.setText(resourceId);
        // getDimension already returns pixels, so the size is applied in PX units to avoid scaling
        // it a second time.
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_font));

    }

    @Override
    public void onPlayerSelected(int playerId) {
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }

        List<Room> rooms = activity.gameController.smartFox.getRoomListFromGroup("Friendly_Games");
        // The label lets the first match end both loops, so the list redraws at most once however
        // many rooms hold the player.
        update:
        for (Room room : rooms) {
            if (room.containsVariable("p")) {
                ISFSArray playersData = room.getVariable("p").getSFSArrayValue();

                for (int i = 0; i < playersData.size(); i++) {
                    ISFSObject playerData = playersData.getSFSObject(i);

                    if (playerId == playerData.getInt("id")) {
                        // This rebinds the rows from the list already loaded and does not fetch
                        // the rooms again.
                        adapter.notifyDataSetChanged();
                        break update;
                    }
                }
            }
        }
    }

    @Override
    public void onRoomsChanged(int operation) {
        // The operation value is not used here, since every change reloads the full list.
        adapter.loadRooms();
        if (((ListView) rootView.findViewById(R.id.room_list)).getAdapter().getCount() == 0) {
            rootView.findViewById(R.id.title).setVisibility(View.GONE);
            rootView.findViewById(R.id.room_list).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.title).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.room_list).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showScreen(Screen.ONLINE_MENU);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }

        activity.soundPlayer.playSound(R.raw.click);
        // The click sound plays for any click. A tap on the background itself acts like the back
        // key.
        if (v == rootView) {
            onBackPressed();
        }

        if (v.getId() == R.id.button_new_table) {
            activity.navigator.showFragment(new RoomCreatorFragment());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        enableRotationHandling();
        // rootView is assigned before setupHeaders and the count check, which both look up views
        // through it.
        rootView = inflater.inflate(R.layout.room_list, container, false);
        rootView.findViewById(R.id.button_new_table).setOnClickListener(this);
        setupHeaders();
        MainActivity activity = (MainActivity) getActivity();

        // The adapter loads the rooms in its constructor, so the empty check below sees the
        // current list.
        adapter = new RoomListAdapter(activity);

        ((ListView) rootView.findViewById(R.id.room_list)).setAdapter(adapter);
        ((ListView) rootView.findViewById(R.id.room_list)).setOnItemClickListener(this);
        rootView.setOnClickListener(this);

        if (((ListView) rootView.findViewById(R.id.room_list)).getAdapter().getCount() == 0) {
            rootView.findViewById(R.id.title).setVisibility(View.GONE);
            rootView.findViewById(R.id.room_list).setVisibility(View.GONE);
        }

        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the room name shrinks from the font size down
        // to 2 px in 1 px steps to fit.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(rootView.findViewById(R.id.room_name), 2, getResources().getDimensionPixelSize(R.dimen.font), 1, 0);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }
        // Skipped when no activity is available.
        activity.gameController.unsubscribeFriendlyGames();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }
        activity.soundPlayer.playSound(R.raw.click);
        Room room = (Room) parent.getAdapter().getItem(position);
        // A room with "f" above 2 opens only a notice, before the join state is checked.
        if (room.containsVariable("f") && 2 < room.getVariable("f").getIntValue()) {
            activity.navigator.postAction(Screen.DIALOG_SHOW_TEXT, getString(R.string.NewerVersionGame));
        } else if (room.isJoined()) {
            activity.showScreen(Screen.SHOW_ROOM);
        } else {
            // A room not yet joined opens its details, with the Room object passed along.
            activity.navigator.postAction(Screen.ROOM_DETAILS, room);
        }
    }
}
