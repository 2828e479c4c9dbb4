/*
 * Shows the leaderboard list and keeps it filled as the user scrolls. The static refresh finds the
 * fragment by its "LEADERBOARD" tag and calls updateContent, which reloads the adapter from the
 * controller while keeping the same player at the top, and widens the panel when its content would
 * not fit. onScroll requests earlier or later pages near either edge, and onScrollStateChanged
 * records the top item whenever scrolling stops.
 */
package app.lobby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, PlayerSelectionListener, BackHandler, AbsListView.OnScrollListener
{
    private View rootView;
    private LeaderboardAdapter adapter;
    /**
     * firstItemId is the absolute rank index of the top visible row (-1 until saved); firstItemTop
     * is that row's pixel offset.
     */
    private int firstItemId = -1, firstItemTop;
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    private void saveScrollPosition()
    {
        final ListView list = (ListView) rootView.findViewById(R.id.players);
        // Stores the adapter's absolute id rather than the position, because a reload can change
        // firstId and shift positions.
        firstItemId = (int) list.getItemIdAtPosition(list.getFirstVisiblePosition());
        final View firstChild = list.getChildAt(0);
        firstItemTop = (firstChild != null)? firstChild.getTop() : 0;
    }

    public static void refresh(MainActivity activity)
    {
        final LeaderboardFragment lf = (LeaderboardFragment) activity.getSupportFragmentManager().findFragmentByTag("LEADERBOARD");
        if (lf != null)
            lf.updateContent();
    }

    private void updateContent()
    {
        final ListView list = (ListView) rootView.findViewById(R.id.players);
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            // Only update the title while the list is still empty
            if (adapter.getCount() <= 0)
                ((TextView) rootView.findViewById(com.applovin.sdk.R.id.title)).setText(String.format(
                        getString(R.string.LeaderboardTitle), activity.gameController.searchPosition >= 0? String.format("%,d", activity.gameController.searchPosition) : "      "));
        }

        // Save the currently visible top item, to reload the list with the same item at the top after refreshing it
        if (((firstItemId < 0) || (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) && (adapter.getCount() > 0))
            saveScrollPosition();

        adapter.reload();

        // Turns the saved absolute id back into a position in the new page, e.g. id 85 with
        // firstId 40 gives 45. getTop includes the list's top padding while setSelectionFromTop
        // measures from inside it, hence the subtraction.
        if (firstItemId >= 0)
            list.setSelectionFromTop(firstItemId - adapter.firstId, firstItemTop - list.getPaddingTop());

        // Use the full width if the panel is narrower than the content
        if ((((View) list.getParent()).getLayoutParams().width > 0) && (adapter.getCount() > 0))
        {
            if (adapter.ratingWidth < 0)
                adapter.getView(0, null, list);
            if (((View) list.getParent()).getLayoutParams().width <
                    adapter.posWidth + 3 * adapter.ratingWidth + getResources().getDimension(R.dimen.leaderboard_avatar_size))
                ((View) list.getParent()).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    @Override
    public void onPlayerSelected(int id)
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        // Finds the row tagged with this player id, if it is on screen, and rebinds only that row.
        final View v = rootView.findViewWithTag(id);
        if (v != null) activity.gameController.userCardBinder.bindUser(id, v);

        refreshAvatars();
    }

    @Override
    public boolean onBackPressed()
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.navigator.resumeGameIfVisible(this);
        return true;
    }

    @Override
    public void onClick(View view)
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        if (view == rootView)
        {
            activity.soundPlayer.playSound(R.raw.click);
            onBackPressed();
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.leaderboard, container, false);

        final MainActivity activity = (MainActivity) getActivity();
        adapter = new LeaderboardAdapter(activity);
        ((ListView) rootView.findViewById(R.id.players)).setAdapter(adapter);
        ((ListView) rootView.findViewById(R.id.players)).setOnScrollListener(this);
        ((TextView) rootView.findViewById(com.applovin.sdk.R.id.title)).setText(String.format(
                getString(R.string.LeaderboardTitle), "      "));
        rootView.setOnClickListener(this);

        updateContent();

        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        final MainActivity activity = (MainActivity) getActivity();

        if (activity != null)
            activity.gameController.playerRegistry.clearFlags(32);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisible, int visible, int total)
    {
        // Prefetch margin: a fifth of the records, at least 5 and at most 60
        final int prefetchMargin = Math.max(5, Math.min(total / 5, 60));

        // If at top and this page not the first page, fetch earlier records
        if ((firstVisible < prefetchMargin) && (total > 0) && (adapter.firstId > 0))
        {
            final MainActivity activity = (MainActivity) getActivity();
            if (activity != null)
            {
                synchronized (activity.gameController.leaderboardEntries)
                {
                    // Asks for a page starting up to 40 records earlier, clamped at 0, e.g.
                    // firstId 30 requests from 0.
                    activity.gameController.requestLeaderboardPage(Math.max(0, adapter.firstId - 40));
                }
            }
        }

        // If near bottom, fetch later records
        if ((firstVisible + visible > total - prefetchMargin - 1) && (total > 0))
        {
            final MainActivity activity = (MainActivity) getActivity();
            if (activity != null)
            {
                synchronized (activity.gameController.leaderboardEntries)
                {
                    // Asks for the records directly after the last loaded one.
                    activity.gameController.requestLeaderboardPage(adapter.firstId + adapter.entries.size());
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int newState)
    {
        scrollState = newState;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            saveScrollPosition();
    }
}
