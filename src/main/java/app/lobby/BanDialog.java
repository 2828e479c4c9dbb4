/*
 * Confirmation dialog for banning one player. It shows the player's card and nick, offers a
 * duration spinner and a second on/off spinner, and on confirm sends the ban through the game
 * controller. onCreateView builds the duration labels from durationHours, adding a ten-year
 * lifetime entry for admins. The selected spinner item id is later used as the index into that
 * same array, so labels and hours must stay aligned.
 */
package app.lobby;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.game.TableFragment;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BaseDialogFragment;
import com.cyvanor.soldanor.utils.TextAdapter;

import java.util.Arrays;
import java.util.Calendar;

public class BanDialog extends BaseDialogFragment implements View.OnClickListener,
    PlayerSelectionListener, AdapterView.OnItemSelectedListener {

    /**
     * Ban lengths in hours; 3 * 40 = 120 is labeled as 5 days.
     */
    private int[] durationHours = new int[] {
        1,
        2,
        4,
        6,
        8,
        12,
        24,
        48,
        72,
        3 * 40,
        168,
        240
    };

    /**
     * The player this dialog bans; selection events for other players are ignored.
     */
    private final int playerId;

    public BanDialog(int playerId) {
        this.playerId = playerId;
        setCancelable(true);
    }

    @Override
    public void onPlayerSelected(int playerId) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null)
            return;
        // Rebinds the card only for this dialog's player, and only while the dialog is attached.
        if (playerId == this.playerId)
            activity.gameController.userCardBinder.bindUser(playerId, getView());
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null)
            return;
        activity.soundPlayer.playSound(R.raw.click);

        int id = v.getId();
        if (id == R.id.button_no) {
            dismiss();
        } else if (id == R.id.button_yes) {
            dismiss();
            // The first entry of the on_off spinner means permanently, and it is the default
            // selection.
            boolean permanently = ((Spinner) getView().findViewById(R.id.ban_all_games_spinner)).getSelectedItemId() == 0;
            activity.gameController.sendBanPlayer(playerId, durationHours[(int) ((Spinner)getView().findViewById(
                    R.id.duration_spinner)).getSelectedItemId()], permanently);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ban, container, false);
        ((TextView)view.findViewById(com.applovin.sdk.R.id.text)).setMovementMethod(new ScrollingMovementMethod());
        MainActivity activity = (MainActivity)getActivity();
        activity.gameController.userCardBinder.bindUser(playerId, view);
        ((TextView)view.findViewById(com.applovin.sdk.R.id.text)).setText(String.format(getString(R.string.ConfirmBan),
                activity.gameController.getRegistryNick(playerId)));

        // admins get an extra ten-year option, shown as lifetime
        boolean indefinitely = activity.gameController.isAdmin();
        if (indefinitely) {
            long now = System.currentTimeMillis();
            Calendar tenYearsOn = Calendar.getInstance();
            tenYearsOn.setTimeInMillis(now);
            tenYearsOn.add(Calendar.YEAR, 10);
            // Ten calendar years are converted to hours, so leap days count: ten years spanning
            // two leap days are 3652 days, or 87648 hours.
            durationHours = TableFragment.appendInt(durationHours, (int)((tenYearsOn.getTimeInMillis() - now) / (3600 * 1000)));
        }

        String[] durationDays = new String[durationHours.length];
        // Whole-day values are labeled in days and others in hours: 12 gives 12 Hours, 24 gives 1
        // Day and 48 gives 2 Days.
        for (int i = 0; i < durationHours.length; ++i)
            if (durationHours[i] % 24 != 0)
                durationDays[i] = (durationHours[i] + " " + getString(R.string.Hours));
            else
                durationDays[i] = (durationHours[i] / 24 + " " + getString(durationHours[i] == 24? R.string.Day: R.string.Days));

        if (indefinitely)
            durationDays[durationHours.length - 1] = getString(R.string.Lifetime);

        Spinner durationSpinner = (Spinner) view.findViewById(R.id.duration_spinner);
        ArrayAdapter<String> stringAdapter = new TextAdapter(activity, android.R.layout.simple_spinner_item, Arrays.asList(durationDays));
        durationSpinner.setAdapter(stringAdapter);
        // Position 6 is 24 hours.
        durationSpinner.setSelection(6);
        stringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setOnItemSelectedListener(this);

        Spinner banAllSpinner = (Spinner) view.findViewById(R.id.ban_all_games_spinner);
        stringAdapter = new TextAdapter(activity, android.R.layout.simple_spinner_item, Arrays.asList(
                getResources().getStringArray(R.array.on_off)
        ));
        banAllSpinner.setAdapter(stringAdapter);
        banAllSpinner.setSelection(0);
        stringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        view.findViewById(R.id.button_yes).setOnClickListener(this);
        view.findViewById(R.id.button_no).setOnClickListener(this);
        view.setOnClickListener(null);
        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Picking the last duration entry, which is the lifetime entry when the admin list is
        // shown, resets the second spinner to its first entry.
        if (parent.getId() == R.id.duration_spinner &&
                position == durationHours.length - 1)
            ((Spinner) getView().findViewById(R.id.ban_all_games_spinner)).setSelection(0);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
