/*
 * Lists the player ids it was built with in a grid, reusing the friends-list layout. The title is
 * set to Players, and the text field and plus button are hidden. An inner adapter inflates a small
 * avatar-with-name cell per id, reusing recycled cells, and lets the game controller's user card
 * binder fill each one. onPlayerSelected only redraws the grid, so every cell is bound again from
 * the binder. A tap on the root plays a click and leaves through onBackPressed.
 */
package app.lobby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

import java.util.List;

/**
 * Players found by a search (Ext f), as avatars with names; tapping one opens its player menu.
 */
public class SearchResultFragment extends BaseFragment implements View.OnClickListener, PlayerSelectionListener, BackHandler {

    /**
     * Raw list whose elements getItem casts to Integer; its size is the number of cells.
     */
    private final List ids;
    private View rootView;
    private BaseAdapter adapter;

    public SearchResultFragment(List ids) {
        this.ids = ids;
    }

    @Override
    public void onPlayerSelected(int id) {
        // adapter is created in onCreateView, so this can only run once the view exists.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.navigator.resumeGameIfVisible(this);
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        activity.soundPlayer.playSound(R.raw.click);
        // Only a tap on the root view itself closes the screen; any other click just plays the
        // sound.
        if (v == rootView)
            onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.friends_list, container, false);
        final MainActivity activity = (MainActivity) getActivity();
        ((TextView) rootView.findViewById(R.id.title)).setText(R.string.Players);
        rootView.findViewById(R.id.edit_text).setVisibility(View.GONE);
        rootView.findViewById(R.id.button_plus).setVisibility(View.GONE);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return ids.size();
            }

            @Override
            public Integer getItem(int position) {
                return (Integer) ids.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null)
                    view = activity.getLayoutInflater().inflate(R.layout.avatar_with_name_small, parent, false);
                activity.gameController.userCardBinder.bindUser(getItem(position), view);
                return view;
            }
        };
        ((GridView) rootView.findViewById(R.id.friends_list)).setAdapter(adapter);
        rootView.setOnClickListener(this);
        return rootView;
    }
}
