/*
 * Screen that shows the achievement list. onCreateView inflates a fresh layout on each call,
 * attaches an AchievementAdapter to its ListView and makes the root view clickable. A tap on the
 * root or a back press hands control back through the navigator's resumeGameIfVisible.
 */
package app.lobby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

public class AchievementsFragment extends BaseFragment implements
        View.OnClickListener, BackHandler {

    private View achievementsView;

    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity!=null) {
            activity.navigator.resumeGameIfVisible(this);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) return;

        // Only the root view is registered with this listener, so only taps on the background
        // close the screen.
        if (v==achievementsView) {
            activity.soundPlayer.playSound(R.raw.click);
            onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        achievementsView = inflater.inflate(R.layout.achievements, container, false);
        // The adapter constructor reads activity.gameController straight away, so this view must
        // be created while the fragment is attached.
        MainActivity activity = (MainActivity)getActivity();
        ListView list = (ListView) achievementsView.findViewById(R.id.achievements);
        list.setAdapter(new AchievementAdapter(activity));

        achievementsView.setOnClickListener(this);
        return achievementsView;
    }
}
