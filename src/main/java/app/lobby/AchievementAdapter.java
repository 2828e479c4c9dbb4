/*
 * List adapter that draws one row per achievement held by the controller's AchievementTracker,
 * using list positions as tracker indexes. getView inflates or recycles a row, then fills in the
 * title, description, percentage label and progress bar. It also fades the icon and swaps the
 * title and progress block according to whether the achievement is unlocked.
 */
package app.lobby;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.game.ScreenController;
import app.game2.AchievementTracker;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.text.NumberFormat;

public class AchievementAdapter extends BaseAdapter {

    private final MainActivity activity;
    /**
     * Captured once in the constructor, so a tracker that is later replaced on the controller
     * would not be seen by this adapter.
     */
    private final AchievementTracker achievements;

    public AchievementAdapter(MainActivity activity) {
        this.activity = activity;
        this.achievements = activity.gameController.achievementTracker;
    }

    @Override
    public Integer getItem(int position) {
        // An item is just its position; getView uses the returned value as the index when querying
        // the tracker.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return achievements.getCount();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.achievement_item, parent, false);
            // The typeface is applied only to freshly inflated rows, because recycled rows already
            // carry it.
            activity.navigator.applyTypeface(v);
        }

        int idx = getItem(position);
        TextView titleView = (TextView)v.findViewById(R.id.title);
        titleView.setText(achievements.getName(idx));

        TextView textView = (TextView)v.findViewById(R.id.text);
        textView.setText(achievements.getDescription(idx));

        NumberFormat formatter = NumberFormat.getPercentInstance();
        formatter.setMaximumFractionDigits(0);
        TextView progressText = (TextView) v.findViewById(R.id.seekbar_value);
        // The tracker reports whole percents; dividing by 100.0 gives the percent formatter a
        // fraction, so 37 is shown as "37%" with no decimals.
        progressText.setText(formatter.format(achievements.getProgressPercent(idx)/100.0));

        // Worked values of the mapping below, using integer division: 0 stays 0, 1 becomes
        // 1*90/100+5 = 5, 50 becomes 50 and 100 becomes 95.
        ProgressBar progress = (ProgressBar)v.findViewById(R.id.seekbar);
        // Any progress above zero is drawn between 5 and 95 on the bar
        progress.setProgress(achievements.getProgressPercent(idx) > 0
                             ? achievements.getProgressPercent(idx)*90/100+5 : 0 );

        ImageView iconView = (ImageView)v.findViewById(R.id.icon);
        iconView.setImageResource(achievements.getIcon(idx));
        // A locked achievement's icon is drawn at 5% alpha. An unlocked row shows its title and
        // hides the progress block, and a locked row does the reverse.
        ScreenController.setViewAlpha(v.findViewById(R.id.icon),
                achievements.isUnlocked(idx) ? 1.0f : 0.05f);
        v.findViewById(R.id.title).setVisibility(achievements.isUnlocked(idx) ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.progress).setVisibility(achievements.isUnlocked(idx) ? View.GONE : View.VISIBLE);
        return v;
    }
}
