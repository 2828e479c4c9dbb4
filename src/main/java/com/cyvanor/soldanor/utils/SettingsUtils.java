package com.cyvanor.soldanor.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.game.TableFragment;
import app.soldanor.BitmapCache;
import app.soldanor.GameSettingsStore;
import app.soldanor.SettingsFragment;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

/**
 * The avatar chooser (CHOOSE_AVATARS): a grid of the built-in avatars for one seat of the
 * single-player table and, while connected to the game server, a button that picks a photo for the
 * player's online avatar.
 */
public class SettingsUtils extends BaseFragment implements BackHandler, View.OnClickListener, AdapterView.OnItemClickListener {
    /** Built-in avatars are avatar0 to avatar35, as in UserCache.getAvatarName. */
    private static final int AVATAR_COUNT = 36;
    /**
     * Index into GameSettingsStore.seatAvatars.
     */
    private final int seat;

    public SettingsUtils(int seat) {
        this.seat = seat;
    }

    /**
     * Asks the system for an image; ScreenController.onActivityResultHandler takes the result as
     * request 1020 into AvatarCropper.
     */
    public static void openAvatarChooser(MainActivity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Request code 1020 must stay in step with ScreenController.onActivityResultHandler.
        activity.startActivityForResult(intent, 1020);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity) getActivity();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(BitmapCache.makeGradient(GameSettingsStore.tableColor));
        // Clickable, so taps on the chooser do not fall through to the settings screen beneath.
        layout.setClickable(true);
        // The photo button appears only while connected, since the photo becomes the online
        // avatar.
        if (activity.gameController.smartFox.isConnected()) {
            Button photo = new Button(activity);
            photo.setText(R.string.settings_load_photo);
            photo.setOnClickListener(this);
            layout.addView(photo);
        }
        // Cells are a fifth of the shorter screen side; a 1080 by 1920 screen gives 216.
        final int size = Math.min(TableFragment.screenWidth, TableFragment.screenHeight) / 5;
        GridView grid = new GridView(activity);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(size);
        grid.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return AVATAR_COUNT; }
            // Items carry no data; the position itself is the avatar number.
            @Override public Object getItem(int i) { return null; }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View convertView, ViewGroup parent) {
                ImageView v = convertView != null ? (ImageView) convertView : new ImageView(activity);
                v.setLayoutParams(new GridView.LayoutParams(size, size));
                v.setImageBitmap(activity.cacheManager.getBitmap("avatar" + i));
                return v;
            }
        });
        grid.setOnItemClickListener(this);
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView = layout;
        return layout;
    }

    /**
     * Removes the chooser and shows the new avatar on the settings screen below it.
     */
    private void close() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        // The chooser removes itself. The settings screen is refreshed only if the "Settings" tag
        // finds one.
        getParentFragmentManager().beginTransaction().remove(this).commit();
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("Settings");
        if (settings instanceof SettingsFragment)
            ((SettingsFragment) settings).refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position equals the avatar number stored for this seat.
        GameSettingsStore.seatAvatars[seat] = position;
        close();
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        // The chooser closes before any image picker opens, whatever checkAndHandleLimit decides.
        close();
        // On a device that failed the integrity check the server is asked first; LobbyClient then
        // opens the chooser itself once the check allows it.
        if (activity.gameController.checkAndHandleLimit(3))
            openAvatarChooser(activity);
    }

    @Override
    public boolean onBackPressed() {
        // Back only closes; the seat's avatar stays as it was.
        close();
        return true;
    }
}
