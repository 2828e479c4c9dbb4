/*
 * Admin lookup screen: three buttons send a player lookup by nickname, email or numeric id to
 * gameController, each only when its field passes a local check. Tapping the root view acts as
 * back, and the id row is hidden unless the player is an admin whose id is at most 10.
 */
package app.lobby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

public class FindFriendsFragment extends BaseFragment implements View.OnClickListener, BackHandler {

    private View rootView;

    private boolean isEmailValid() {
        String text = getEmail();
        return text != null && text.length() >= 5 && text.contains("@") && text.contains(".");
    }

    private String getEmail() {
        // Newlines become spaces, then the text is trimmed and lowercased before it is checked or
        // sent.
        return ((EditText) rootView.findViewById(R.id.edit_email)).getText().toString().replace('\n', ' ').trim().toLowerCase();
    }

    private String getNickname() {
        return ((EditText) rootView.findViewById(R.id.edit_nickname)).getText().toString().replace('\n', ' ').trim();
    }

    private boolean isNicknameValid() {
        String nick = getNickname();
        // Any nickname that is non-empty after trimming is accepted.
        return nick != null && nick.length() >= 1;
    }

    @Override
    public boolean onBackPressed() {
        MainActivity activity = ((MainActivity) getActivity());
        if (activity != null) {
            activity.navigator.resumeGameIfVisible(this);
        }
        // Always reports the back press as handled.
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = ((MainActivity) getActivity());
        if (activity == null) return;
        activity.soundPlayer.playSound(R.raw.click);

        // Tapping the root view resumes the game; the button checks below still run for the same
        // click.
        if (v == rootView) {
            onBackPressed();
        }

        if (v.getId() == R.id.button_find_name && isNicknameValid()) {
            activity.gameController.sendAdminLookupByName(getNickname());
        }

        if (v.getId() == R.id.button_find_email && isEmailValid()) {
            activity.gameController.sendAdminLookupByEmail(getEmail());
        }

        if (v.getId() == R.id.button_find_id) {
            try {
                // Empty or non-numeric id text is ignored without feedback.
                activity.gameController.sendAdminLookupById(Integer.parseInt(((EditText) rootView.findViewById(R.id.edit_id)).getText().toString()));
            } catch (NumberFormatException ignore) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.find_friends, container, false);


        rootView.findViewById(R.id.button_find_name).setOnClickListener(this);
        rootView.findViewById(R.id.button_find_email).setOnClickListener(this);
        rootView.findViewById(R.id.button_find_id).setOnClickListener(this);

        MainActivity activity = ((MainActivity) getActivity());
        // Id lookup stays only for admins with player id 10 or less; a detached fragment hides it
        // too. The button's parent row is hidden, not just the button.
        if (activity == null || !activity.gameController.isAdmin() || activity.gameController.getMyPlayerId() > 10) {
            rootView.findViewById(R.id.label_id).setVisibility(View.GONE);
            ((View) rootView.findViewById(R.id.button_find_id).getParent()).setVisibility(View.GONE);
        }

        rootView.setOnClickListener(this);
        return rootView;
    }

}
