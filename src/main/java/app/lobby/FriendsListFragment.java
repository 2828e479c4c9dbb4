/*
 * Shows the buddy grid through BuddyListAdapter in one of two modes fixed at construction,
 * refiltering whenever the search text changes or a player is selected. When blockMode is true the
 * plus button opens the find-friends screen, which also opens by itself if that list starts empty.
 * Tapping the root view acts as back.
 */
package app.lobby;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import app.game.Screen;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

public class FriendsListFragment extends BaseFragment implements TextWatcher, View.OnClickListener, PlayerSelectionListener, BackHandler {

    private View rootView;

    /**
     * Fixed per instance; besides the adapter's filter flag it decides whether the plus button
     * shows and whether an empty list jumps to find-friends.
     */
    private final boolean blockMode;
    private BuddyListAdapter buddyAdapter;

    public FriendsListFragment(boolean blockMode) {
        this.blockMode = blockMode;
    }

    private void refreshFilter() {
        // Rebuilds the adapter from the current search text, so rootView and buddyAdapter must
        // exist, meaning onCreateView has run.
        buddyAdapter.applyFilter(blockMode, ((TextView) rootView.findViewById(R.id.edit_text)).getText().toString());
    }

    @Override
    public void onPlayerSelected(int code) {
        // Refilters whatever player code was selected.
        refreshFilter();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Refilters after every edit; the other two watcher callbacks do nothing.
        refreshFilter();
    }

    @Override
    public boolean onBackPressed() {
        MainActivity activity = ((MainActivity) getActivity());
        if (activity != null) {
            activity.navigator.resumeGameIfVisible(this);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = ((MainActivity) getActivity());
        if (activity == null) return;
        activity.soundPlayer.playSound(R.raw.click);

        if (v == rootView) {
            onBackPressed();
        }

        if (v.getId() == R.id.button_plus) {
            activity.showScreen(Screen.FIND_FRIENDS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.friends_list, container, false);

        MainActivity activity = ((MainActivity) getActivity());

        // A new adapter per view creation, so filtering starts from an empty id list.
        buddyAdapter = new BuddyListAdapter(activity);

        // The stop-list title is shown when the flag is false, which is the mode where the adapter
        // lists blocked buddies.
        if (!blockMode) {
            ((TextView) rootView.findViewById(R.id.title)).setText(R.string.StopList);
        }

        ((GridView) rootView.findViewById(R.id.friends_list)).setAdapter(buddyAdapter);

        // The plus button shows only when blockMode is true.
        rootView.findViewById(R.id.button_plus).setVisibility(blockMode ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.button_plus).setOnClickListener(this);
        rootView.setOnClickListener(this);

        ((EditText) rootView.findViewById(R.id.edit_text)).addTextChangedListener(this);

        // Filtering runs synchronously, so getCount below already reflects the buddy list.
        refreshFilter();
        // With buddies present the search field takes focus; an empty list in blockMode opens the
        // find-friends screen instead.
        if (buddyAdapter.getCount() > 0) {
            rootView.findViewById(R.id.edit_text).requestFocus();
        } else if (activity != null && blockMode) {
            activity.showScreen(Screen.FIND_FRIENDS);
        }
        return rootView;

    }

}
