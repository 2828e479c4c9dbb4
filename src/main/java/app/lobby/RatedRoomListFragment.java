/*
 * Screen listing rated rooms through a RatedRoomsAdapter, refreshed whenever onRoomsChanged fires.
 * Tapping a room posts a rated-rules dialog action for that room. Back, or a click on the root
 * view, unsubscribes from rated games and returns to the online menu. A remember-choice checkbox
 * mirrors pendingLogin.enabled: it is loaded when the view is built and written back on detach,
 * when the subscription is also dropped.
 */
package app.lobby;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.game.Screen;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

import welvedor.client.entities.Room;

public class RatedRoomListFragment extends BaseFragment implements BackHandler, AdapterView.OnItemClickListener, View.OnClickListener, RoomsListener {
    
    private RatedRoomsAdapter roomAdapter;

    /**
     * Sets the title icon's height to -1, Android's match-parent layout value. It then gives the
     * four column headers the same pixel size, read from the given dimension resource.
     */
    private void setTitleTextSizes(int resource) {
        rootView.findViewById(com.applovin.sdk.R.id.title).findViewById(com.applovin.sdk.R.id.icon).getLayoutParams().height = -1;
        ((TextView) rootView.findViewById(com.applovin.sdk.R.id.title).findViewById(R.id.waiting)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(resource));
        ((TextView) rootView.findViewById(com.applovin.sdk.R.id.title).findViewById(R.id.players)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(resource));
        ((TextView) rootView.findViewById(com.applovin.sdk.R.id.title).findViewById(R.id.decks)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(resource));
        ((TextView) rootView.findViewById(com.applovin.sdk.R.id.title).findViewById(R.id.cards_passed)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(resource));
    }

    @Override
    public void onRoomsChanged(int count) {
        // The count is ignored; the adapter is simply told to reload.
        roomAdapter.reloadRooms();
    }

    @Override
    public boolean onBackPressed() {
        MainActivity a = (MainActivity) getActivity();
        if (a != null) {
            a.gameController.unsubscribeRatedGames();
            a.showScreen(Screen.ONLINE_MENU);
        }
        // Returns true even without an activity, so the back press is always treated as handled
        // here.
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        
        activity.soundPlayer.playSound(R.raw.click);
        // Only clicks on the root view act as back; any other view reaching here just plays the
        // click sound.
        if (v == rootView)
            onBackPressed();        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        enableRotationHandling();
        rootView = inflater.inflate(R.layout.rated_room_list, container, false);

        MainActivity activity = (MainActivity) getActivity();
        roomAdapter = new RatedRoomsAdapter(activity);

        // The icon is hidden with INVISIBLE rather than GONE, so it still takes up space while
        // setTitleTextSizes stretches its height.
        rootView.findViewById(com.applovin.sdk.R.id.title).findViewById(com.applovin.sdk.R.id.icon).setVisibility(View.INVISIBLE);
        setTitleTextSizes(R.dimen.font);

        ((ListView) rootView.findViewById(R.id.room_list)).setAdapter(roomAdapter);
        ((ListView) rootView.findViewById(R.id.room_list)).setOnItemClickListener(this);

        ((CheckBox) rootView.findViewById(R.id.remember_choice)).setChecked(activity.gameController.pendingLogin.enabled);
        ((CheckBox) rootView.findViewById(R.id.remember_choice)).setText(" " + getString(R.string.RememberChoice));

        rootView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;

        // The choice is saved here rather than on each toggle, so it is stored only when the
        // screen goes away.
        activity.gameController.pendingLogin.enabled = ((CheckBox) rootView.findViewById(R.id.remember_choice)).isChecked();
        activity.gameController.unsubscribeRatedGames();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        
        activity.soundPlayer.playSound(R.raw.click);

        // The item comes from the ListView's adapter, so it is the rated room shown at the tapped
        // row.
        Room room = (Room) parent.getAdapter().getItem(position);
        activity.navigator.postAction(Screen.DIALOG_RATED_RULES, room);
    }
}
