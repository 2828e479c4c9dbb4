/*
 * onCreateView wires the seek bars, the on/off spinners, the card style spinner, a row of colour
 * samples and four seat avatars with name fields. It then calls refresh to load every control from
 * GameSettingsStore and mounts the rules fragment as a child. Writes back go through three
 * listeners: onItemSelected turns spinner positions into booleans, onProgressChanged stores the
 * volumes, and per-seat text watchers store the names. Position 0 means true for every on/off
 * spinner except fullscreen, where 0 means showStatusBar false.
 */
package app.soldanor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.game.Screen;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;
import com.cyvanor.soldanor.utils.ColorSampleAdapter;
import com.cyvanor.soldanor.utils.GradientDropDownAdapter;

/**
 * The settings screen. Each control writes straight into the GameSettingsStore field named for it,
 * which MainActivity saves in onPause; full screen is showStatusBar false and the seat names are
 * playerNames. The single-player rules are edited in place by a
 * child RulesSettingsFragment.
 */
public class SettingsFragment extends BaseFragment implements BackHandler, View.OnClickListener,
        AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set once the screen has been shown; the first new game then skips the deck type question.
     */
    public static boolean viewCreated;

    /**
     * Parallel arrays: index i holds seat i's avatar view and name field, for seats 0 to 3.
     */
    private static final int[] avatarIds = {R.id.avatar_0, R.id.avatar_1, R.id.avatar_2, R.id.avatar_3};
    private static final int[] nameIds = {R.id.name_0, R.id.name_1, R.id.name_2, R.id.name_3};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        rootView = inflater.inflate(R.layout.settings, container, false);
        viewCreated = true;

        ((SeekBar) rootView.findViewById(R.id.sound_volume).findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
        ((SeekBar) rootView.findViewById(R.id.talk_volume).findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
        setSpinnerItems(R.id.vibration_spinner, getResources().getStringArray(R.array.on_off));
        setSpinnerItems(R.id.fullscreen_spinner, getResources().getStringArray(R.array.on_off));
        setSpinnerItems(R.id.navigation_bar_spinner, getResources().getStringArray(R.array.show_hide));
        setSpinnerItems(R.id.dim_cards_spinner, getResources().getStringArray(R.array.on_off));
        setSpinnerItems(R.id.tap_to_play_spinner, getResources().getStringArray(R.array.on_off));
        setSpinnerItems(R.id.mirror_cards_spinner, getResources().getStringArray(R.array.on_off));
        Spinner cards = rootView.findViewById(R.id.cards_style_spinner);
        cards.setAdapter(new GradientDropDownAdapter(activity));
        cards.setOnItemSelectedListener(this);

        // One sample per preset colour; the last one, a colour wheel, opens the colour picker.
        ColorSampleAdapter samples = new ColorSampleAdapter(activity);
        LinearLayout colorsRow = rootView.findViewById(R.id.colors_row);
        for (int i = 0; i < samples.getCount(); i++) {
            // Copied per iteration so each click lambda passes its own sample index to
            // chooseColor.
            final int index = i;
            View sample = samples.getView(i, null, colorsRow);
            sample.setOnClickListener(v -> chooseColor(index));
            colorsRow.addView(sample);
        }

        for (int i = 0; i < avatarIds.length; i++) {
            final int seat = i;
            rootView.findViewById(avatarIds[i]).setOnClickListener(this);
            EditText name = rootView.findViewById(nameIds[i]);
            // The hint comes from settingsStore.getPlayerName, while the field text is
            // playerNames[i], so an empty stored name leaves only the hint visible.
            name.setHint(activity.settingsStore.getPlayerName(i));
            name.setText(GameSettingsStore.playerNames[i]);
            name.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    // Stored on every edit, with no save step; seat is the loop index captured for
                    // this field.
                    GameSettingsStore.playerNames[seat] = s.toString();
                }
            });
        }

        rootView.findViewById(R.id.button_privacy).setOnClickListener(this);
        // Runs after the listeners are attached, so its setSelection calls may reach
        // onItemSelected. Those only write the same values back, and the fullscreen and card style
        // branches compare against the stored value before touching the window or cache.
        refresh();

        // replace leaves one rules child in rules_group even when the view is created again; that
        // child edits GameSettingsStore.settings directly.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.rules_group, new RulesSettingsFragment(GameSettingsStore.settings))
                .commit();
        return rootView;
    }

    /**
     * Sets every control from the stored values again.
     */
    public void refresh() {
        MainActivity activity = (MainActivity) getActivity();
        // Can be called from another screen, such as the avatar chooser, while this fragment is
        // detached or has no view; it then does nothing.
        if (activity == null || rootView == null)
            return;
        setVolume(R.id.sound_volume, GameSettingsStore.soundVolume);
        setVolume(R.id.talk_volume, GameSettingsStore.talkVolume);
        ((Spinner) rootView.findViewById(R.id.vibration_spinner)).setSelection(GameSettingsStore.vibration ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.fullscreen_spinner)).setSelection(GameSettingsStore.showStatusBar ? 1 : 0);
        ((Spinner) rootView.findViewById(R.id.navigation_bar_spinner)).setSelection(GameSettingsStore.showNavigationBar ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.dim_cards_spinner)).setSelection(GameSettingsStore.dimInvalidCards ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.tap_to_play_spinner)).setSelection(GameSettingsStore.tapToPlay ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.mirror_cards_spinner)).setSelection(GameSettingsStore.mirrorCards ? 0 : 1);
        ((Spinner) rootView.findViewById(R.id.cards_style_spinner)).setSelection(GameSettingsStore.cardStyle);
        // Bitmaps are looked up as "avatar" plus the seat's chosen index, so seat 2 with index 7
        // loads avatar7.
        for (int i = 0; i < avatarIds.length; i++)
            ((ImageView) rootView.findViewById(avatarIds[i])).setImageBitmap(activity.cacheManager.getBitmap("avatar" + GameSettingsStore.seatAvatars[i]));
        // The privacy button is shown only while the consent manager reports itself active.
        rootView.findViewById(R.id.button_privacy).setVisibility(activity.consentManager.isActive() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the player's new online photo, sent by AvatarCropper.
     */
    public void setAvatarImage(Bitmap bitmap) {
        if (rootView != null)
            ((ImageView) rootView.findViewById(R.id.avatar_0)).setImageBitmap(bitmap);
    }

    /**
     * id names an included block holding a seek bar and its value label; both are set so the label
     * matches the bar.
     */
    private void setVolume(int id, int value) {
        ((SeekBar) rootView.findViewById(id).findViewById(R.id.seekbar)).setProgress(value);
        ((TextView) rootView.findViewById(id).findViewById(R.id.seekbar_value)).setText(String.format("%d", value));
    }

    private void chooseColor(int index) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        // An index inside colors picks that preset and repaints the container background. Any
        // later index opens the colour picker screen: with five presets, index 5 opens the picker.
        if (index < ColorSampleAdapter.colors.length) {
            GameSettingsStore.tableColor = ColorSampleAdapter.colors[index];
            activity.navigator.updateContainerBackground();
        } else
            activity.showScreen(Screen.PICK_COLOR);
    }

    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity) getActivity();
        // Back always returns to the menu and is reported as handled.
        if (activity != null)
            activity.showScreen(Screen.MENU);
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        if (v.getId() == R.id.button_privacy)
            activity.consentManager.requestPrivacyOptions();
        // Every avatar id is checked, and a match opens the chooser for that seat; for example,
        // avatar_2 passes seat 2.
        for (int i = 0; i < avatarIds.length; i++)
            if (v.getId() == avatarIds[i])
                activity.showScreenWithValue(Screen.CHOOSE_AVATARS, i);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        if (parent.getId() == R.id.vibration_spinner)
            GameSettingsStore.vibration = position == 0;
        // Acts only when the choice changes. Position 0 hides the status bar by setting
        // FLAG_FULLSCREEN, and position 1 clears it, so reselecting the current value leaves the
        // window alone.
        if (parent.getId() == R.id.fullscreen_spinner && GameSettingsStore.showStatusBar != (position != 0)) {
            GameSettingsStore.showStatusBar = position != 0;
            activity.getWindow().setFlags(GameSettingsStore.showStatusBar ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (parent.getId() == R.id.navigation_bar_spinner)
            GameSettingsStore.showNavigationBar = position == 0;
        if (parent.getId() == R.id.dim_cards_spinner)
            GameSettingsStore.dimInvalidCards = position == 0;
        if (parent.getId() == R.id.tap_to_play_spinner)
            GameSettingsStore.tapToPlay = position == 0;
        if (parent.getId() == R.id.mirror_cards_spinner)
            GameSettingsStore.mirrorCards = position == 0;
        // Another card sheet may have another card size, so the cached sheets and sizes go.
        if (parent.getId() == R.id.cards_style_spinner && GameSettingsStore.cardStyle != position) {
            GameSettingsStore.cardStyle = position;
            activity.cacheManager.evictCache(true, false, true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user are stored; setProgress from refresh arrives with fromUser false.
        if (!fromUser)
            return;
        // The seek bar's grandparent is the included volume block; any block other than
        // sound_volume is treated as talk volume.
        if (((View) seekBar.getParent().getParent()).getId() == R.id.sound_volume)
            GameSettingsStore.soundVolume = progress;
        else
            GameSettingsStore.talkVolume = progress;
        ((TextView) ((ViewGroup) seekBar.getParent()).findViewById(R.id.seekbar_value)).setText(String.format("%d", progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
