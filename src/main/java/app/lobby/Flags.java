/*
 * Shows one achievement, picked by index, from the game controller's achievement tracker.
 * onCreateView fills the title, text and icon and hides the progress bar. A tap anywhere on the
 * root plays a click and goes through onBackPressed. That passes the fragment to the navigator's
 * resumeGameIfVisible and always reports the press as handled. The two static flags are
 * process-wide state, separate from the notice, and are written only through init and
 * setPersonalized.
 */
package app.lobby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.game2.AchievementTracker;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

/**
 * Notice for one newly unlocked achievement; tapping it closes it. Also keeps the ad flags set by
 * the consent managers: whether ads were initialised and whether ads may be personalised.
 */
public class Flags extends BaseFragment implements View.OnClickListener, BackHandler {

    /**
     * Both start false; nothing in this class sets either back to false except a
     * setPersonalized(false) call.
     */
    public static boolean initialized = false;
    public static boolean personalized = false;

    /**
     * Passed unchanged to the tracker's getName, getDescription and getIcon.
     */
    private final int index;
    private View rootView;

    public Flags(int index) {
        this.index = index;
    }

    public static void init() {
        initialized = true;
    }

    public static void setPersonalized(MainActivity activity, boolean value) {
        personalized = value;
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
        onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.achievement_item, container, false);
        // Needs the fragment attached to a MainActivity; a null activity fails here, unlike in the
        // click and back handlers.
        AchievementTracker achievements = ((MainActivity) getActivity()).gameController.achievementTracker;
        ((TextView) rootView.findViewById(R.id.title)).setText(achievements.getName(index));
        ((TextView) rootView.findViewById(R.id.text)).setText(achievements.getDescription(index));
        ((ImageView) rootView.findViewById(R.id.icon)).setImageResource(achievements.getIcon(index));
        rootView.findViewById(R.id.progress).setVisibility(View.GONE);
        rootView.setOnClickListener(this);
        return rootView;
    }
}
