/*
 * Form for creating a rated room: name, password with a random generator, minimum-rating slider,
 * two on/off spinners and a collapsible rules section. The rules section hosts a
 * RulesSettingsFragment built on this fragment's own Rules object, so edits made there are what
 * sendCreateRoom receives. The form is prefilled from gameController.pendingLogin, and OK writes
 * the chosen values back into it before sending the request. OK is refused with an error message
 * when the minimum rating exceeds the player's own score.
 */
package app.lobby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

import java.security.SecureRandom;
import java.util.Random;

import app.game.Screen;
import app.game2.AchievementTracker;
import app.soldanor.GameSettingsStore;
import app.soldanor.Rules;
import app.soldanor.RulesSettingsFragment;

public class RoomCreatorFragment extends BaseFragment implements BackHandler, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    
    /**
     * Shared with the child RulesSettingsFragment added in onViewCreated. On OK, its extraRule is
     * also set from the timer spinner.
     */
    private final Rules rules = new Rules(GameSettingsStore.settings);

    /**
     * Each entry pairs the id of a clickable title view with the id of the group it shows or
     * hides.
     */
    public int[][] optionGroups = new int[][]{
        {R.id.rules_title, R.id.rules_group}
    };

    /**
     * Sets the slider in the included layout with this id, registers this fragment for its changes
     * and shows the starting value in its label.
     */
    private void setupSlider(int id, int value) {
        ((SeekBar) rootView.findViewById(id).findViewById(R.id.seekbar)).setProgress(value);
        ((SeekBar) rootView.findViewById(id).findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
        ((TextView) rootView.findViewById(id).findViewById(R.id.seekbar_value)).setText(String.format("%d", value));
    }

    @Override
    public boolean onBackPressed() {
        MainActivity a = (MainActivity) getActivity();
        if (a != null)
            a.navigator.resumeGameIfVisible(this);
        
        // Back is always consumed, even when there is no activity to act on.
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        
        activity.soundPlayer.playSound(R.raw.click);
        // A click on the root view acts as back, but processing still continues through the checks
        // below.
        if (v == rootView)
            onBackPressed();

        // Expand or collapse the option group whose title was clicked
        for (int[] group : optionGroups) {
            if (v.getId() == group[0]) {
                // A group that is currently GONE is opened, and any other visibility closes it;
                // the title's background and plus/minus icon are swapped to match.
                boolean open = getActivity().findViewById(group[1]).getVisibility() == View.GONE;

                v.setBackgroundResource(open ? R.drawable.options_group_open : R.drawable.options_group_closed);
                ((ImageView) v.findViewById(R.id.imageGroup)).setImageResource(open ? R.drawable.options_minus : R.drawable.options_plus);
                activity.findViewById(group[1]).setVisibility(open ? View.VISIBLE : View.GONE);
            }
        }

        // Read on every click, though only the OK branch uses it.
        String roomName = ((TextView) rootView.findViewById(R.id.edit_roomname)).getText().toString().trim();

        if (v.getId() == R.id.button_generate) {
            Random rnd = new SecureRandom();
            String password = "";
            
            // Eight characters, each with a code from 48 to 122 inclusive, drawn from
            // SecureRandom.
            for (int i = 0; i < 8; i++)
                password = password + (char) (48 + rnd.nextInt(75));

            ((TextView) rootView.findViewById(R.id.edit_password)).setText(password);
        }

        if (v.getId() == R.id.button_ok) {
            activity.gameController.pendingLogin.title = roomName;

            int minRating = ((SeekBar) rootView.findViewById(R.id.min_rating).findViewById(R.id.seekbar)).getProgress();
            // A room that demands more than the player's own score is refused with an error naming
            // the room. By then, only the title has been stored in pendingLogin.
            if (minRating > activity.gameController.getPlayerScore(activity.gameController.getMyPlayerId())) {
                activity.navigator.postAction(Screen.DIALOG_SHOW_TEXT, String.format(getString(R.string.Error40), roomName));
                return;
            }

            activity.gameController.pendingLogin.count = minRating;
            // Spinner position 0 maps to true for both spinners. The timer spinner drives both
            // autoSignIn and the rules' extraRule.
            activity.gameController.pendingLogin.autoSignIn = ((Spinner) rootView.findViewById(R.id.timer_spinner)).getSelectedItemPosition() == 0;
            activity.gameController.pendingLogin.passwordLogin = ((Spinner) rootView.findViewById(R.id.observers_spinner)).getSelectedItemPosition() == 0;
            rules.extraRule = ((Spinner) rootView.findViewById(R.id.timer_spinner)).getSelectedItemPosition() == 0;
            
            activity.gameController.sendCreateRoom(
                roomName != null ? roomName : "",
                ((TextView) rootView.findViewById(R.id.edit_password)).getText().toString(),
                minRating,
                ((Spinner) rootView.findViewById(R.id.observers_spinner)).getSelectedItemPosition() == 0,
                rules
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        enableRotationHandling();
        rootView = inflater.inflate(R.layout.room_creator, container, false);

        // All option groups start collapsed, and their titles are wired to onClick for toggling.
        for (int[] group : optionGroups) {
            rootView.findViewById(group[0]).setOnClickListener(this);
            rootView.findViewById(group[1]).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.button_ok).setOnClickListener(this);
        rootView.findViewById(R.id.button_generate).setOnClickListener(this);

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            ((TextView) rootView.findViewById(R.id.edit_roomname)).setText(activity.gameController.pendingLogin.title);
            
            // In lobby-only mode the name field is hidden until handsPlayed reaches publicChatHands;
            // otherwise it is always hidden.
            if (activity.gameController.isLobbyOnly()) {
                AchievementTracker tracker = activity.gameController.achievementTracker;
                // With handsPlayed at 3 and publicChatHands at 10, the name field and its label
                // are hidden; at 10 or more they show.
                if (tracker.handsPlayed < tracker.publicChatHands) {
                    ((View) rootView.findViewById(R.id.edit_roomname).getParent()).setVisibility(View.GONE);
                    rootView.findViewById(R.id.roomname).setVisibility(View.GONE);
                }
            } else {
                ((View) rootView.findViewById(R.id.edit_roomname).getParent()).setVisibility(View.GONE);
                rootView.findViewById(R.id.roomname).setVisibility(View.GONE);
            }
        }

        rootView.findViewById(R.id.edit_roomname).requestFocus();

        // The slider and spinners are prefilled from pendingLogin, so the values from the last OK
        // reappear when the form is built again.
        setupSlider(R.id.min_rating, activity.gameController.pendingLogin.count);
        setSpinnerItems(R.id.timer_spinner, getResources().getStringArray(R.array.on_off));
        setSpinnerItems(R.id.observers_spinner, getResources().getStringArray(R.array.on_off));

        ((Spinner) rootView.findViewById(R.id.timer_spinner)).setSelection(activity.gameController.pendingLogin.autoSignIn ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.observers_spinner)).setSelection(activity.gameController.pendingLogin.passwordLogin ? 0 : 1);

        rootView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser)
            return;

        // Only the label is updated here; the slider's progress is read directly when OK is
        // pressed.
        TextView valueLabel = (TextView) ((ViewGroup) seekBar.getParent()).findViewById(R.id.seekbar_value);
        valueLabel.setText(String.format("%d", progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView, so the rules_group container already exists in the view
        // hierarchy for the child fragment.
        getChildFragmentManager().
                beginTransaction().
                replace(R.id.rules_group, new RulesSettingsFragment(rules)).
                commit();
    }
}
