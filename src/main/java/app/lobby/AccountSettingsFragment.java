/*
 * Account settings screen that reads a nickname and two password fields, fills five spinners from
 * string arrays and preselects them from the controller's current values. Button taps and spinner
 * choices are passed on to the lobby controller. onCreateView builds the view once and keeps it in
 * rootView, which the field getters and the click handler read, so they rely on onCreateView
 * having run first. Name changes are gated by the achievement tracker's hand counts, and a
 * password change switches to the connecting screen after it is sent. A back press or a tap on the
 * background leaves through the navigator's resumeGameIfVisible.
 */
package app.lobby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.game.Screen;
import app.game2.AchievementTracker;
import app.game2.LobbyClient;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

public class AccountSettingsFragment extends BaseFragment implements BackHandler,
        View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Line breaks in the field become spaces and surrounding whitespace is trimmed, so "  Bob\n "
     * yields "Bob"; the two password getters below clean their fields the same way.
     */
    private String getNickname() {
        return ((EditText)rootView.findViewById(R.id.edit_nickname))
                .getText().toString().replace('\n',' ').trim();
    }

    private String getNewPassword() {
        return ((EditText)rootView.findViewById(R.id.new_password))
                .getText().toString().replace('\n',' ').trim();
    }

    private String getPassword() {
        return ((EditText)rootView.findViewById(R.id.edit_password))
                .getText().toString().replace('\n',' ').trim();
    }

    /**
     * Rejects only an empty trimmed nickname. It posts an error dialog built from the
     * NicknameTooShort format with the nickname inserted, and returns false even when no activity
     * is attached, so the caller still stops.
     */
    private boolean validateNickname() {
        String nickname = getNickname();
        if (nickname==null || nickname.length()<1) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity!=null) {
                String message = String.format(getString(R.string.NicknameTooShort), nickname);
                activity.navigator.postAction(Screen.DIALOG_ERROR, message);
            }
            return false;
        } else {
            return true;
        }
    }

    // BackHandler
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
        activity.soundPlayer.playSound(R.raw.click);
        if (v==rootView) {
            onBackPressed();
        }

        // The rename is refused while handsPlayed is below nameChangeHands; the dialog shows both
        // numbers, e.g. "needs 50, played 12".
        if (v.getId()==R.id.button_change_name && validateNickname()) {
            // validateNickname has already passed here, so an empty name shows its own error and
            // never reaches the hand-count check.
            LobbyClient controller = activity.gameController;
            AchievementTracker lockInfo = controller.achievementTracker;
            if (lockInfo.handsPlayed < lockInfo.nameChangeHands) {
                String message = String.format(activity.getString(R.string.CantChangeName),
                        activity.gameController.achievementTracker.nameChangeHands,
                        activity.gameController.achievementTracker.handsPlayed);
                activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, message);
                return;
            }
            // The name is read from the field again, which gives the same trimmed text that was
            // validated.
            controller.sendNameChange(getNickname());
            activity.navigator.resumeGameIfVisible(this);
        }

        if (v.getId()==R.id.button_change_password) {
            // The old password comes from edit_password and the new one from new_password, both
            // trimmed, and nothing is checked before sending. The CONNECTING screen is shown after
            // the fragment has been dismissed.
            activity.gameController.sendPasswordChange(getPassword(), getNewPassword());
            activity.navigator.resumeGameIfVisible(this);
            activity.showScreen(Screen.CONNECTING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView!=null) {
            if (rootView.getParent()!=null) {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }
        rootView = inflater.inflate(R.layout.account_settings_screen, container, false);
        rootView.findViewById(R.id.button_change_name).setOnClickListener(this);
        rootView.findViewById(R.id.button_change_password).setOnClickListener(this);
        rootView.setOnClickListener(this);

        String[] showOptions = getResources().getStringArray(R.array.show_hide);
        setSpinnerItems(R.id.online_status_spinner, showOptions);

        String[] chatOptions = getResources().getStringArray(R.array.chat_modes);
        setSpinnerItems(R.id.chats_status_spinner, chatOptions);

        String[] pmOptions = getResources().getStringArray(R.array.pm_modes);
        setSpinnerItems(R.id.pm_status_spinner, pmOptions);

        // The invitations spinner reuses the pm_modes array, so it offers the same choices as the
        // PM spinner and its positions map onto inviteMode in the same way.
        String[] inviteOptions = getResources().getStringArray(R.array.pm_modes);
        setSpinnerItems(R.id.invitations_status_spinner, inviteOptions);

        String[] onOptions = getResources().getStringArray(R.array.on_off);
        setSpinnerItems(R.id.load_avatars_spinner, onOptions);

        // Values are preselected only when an activity is attached; otherwise each spinner stays
        // on its first item.
        MainActivity activity = (MainActivity)getActivity();
        if (activity!=null) {
            TextView nickView = (TextView)rootView.findViewById(R.id.edit_nickname);
            nickView.setText(activity.gameController.getRegistryNick(activity.gameController.getMyPlayerId()));

            Spinner spinner = (Spinner)rootView.findViewById(R.id.online_status_spinner);
            // In both boolean spinners position 0 means visible or on and position 1 means hidden
            // or off, matching the position==0 checks in onItemSelected.
            spinner.setSelection(activity.gameController.isBuddyVisible()?0:1);
            spinner = (Spinner)rootView.findViewById(R.id.chats_status_spinner);
            // gameType, seatMode and inviteMode are used directly as positions, so each must be a
            // valid index into its spinner's array.
            spinner.setSelection(activity.gameController.gameType);
            spinner = (Spinner)rootView.findViewById(R.id.pm_status_spinner);
            spinner.setSelection(activity.gameController.seatMode);
            spinner = (Spinner)rootView.findViewById(R.id.invitations_status_spinner);
            spinner.setSelection(activity.gameController.inviteMode);
            spinner = (Spinner)rootView.findViewById(R.id.load_avatars_spinner);
            spinner.setSelection(activity.gameController.allowInvites ?0:1);

            if (!activity.gameController.observersAllowed) {
                // Hide chat mode, private message mode:
                View spinnerView = (View)rootView.findViewById(R.id.chats_status_spinner).getParent();
                spinnerView.setVisibility(View.GONE);
                spinnerView = (View)rootView.findViewById(R.id.pm_status_spinner).getParent();
                spinnerView.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity!=null) {
            LobbyClient controller = activity.gameController;

            if (parent.getId()==R.id.online_status_spinner) {
                // Index 0, the first entry of show_hide, sends true.
                controller.sendSetting(position==0);
            }

            if (parent.getId()==R.id.chats_status_spinner) {
                activity.gameController.setGameMode(position);
                // Marks the current screen dirty so it is redrawn with the changed chat or PM mode; the online,
                // invitation and avatar settings go through the controller instead.
                activity.gameLoop.currentScreen.dirty = true;
            }

            if (parent.getId()==R.id.pm_status_spinner) {
                activity.gameController.setSeatMode(position);
                activity.gameLoop.currentScreen.dirty = true;
            }

            if (parent.getId()==R.id.invitations_status_spinner) {
                controller.setInviteMode(position);
            }

            if (parent.getId()==R.id.load_avatars_spinner) {
                // Index 0 of the on_off array turns allowInvites on, and any other index turns it
                // off.
                controller.setAllowInvites(position==0);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
