/*
 * Supplies the lobby list with one row per room of the "Friendly_Games" group, read from the
 * server client's room list and sorted by RoomComparator, which is given the player's own score
 * and buddy list. Each row shows the room name, a seat count, the rating needed, the deck count,
 * the cards passed, the players seated and an icon. All of these come from the room variables "s",
 * "p", "r", "f" and "u". loadRooms replaces the whole list and tells the list view to redraw, and
 * getView fills each row from that list.
 */
package app.lobby;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.game.ScreenController;
import app.game2.RoomVariables;
import app.soldanor.Rules;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.Collections;
import java.util.List;

import welvedor.client.entities.Room;

public class RoomListAdapter extends BaseAdapter {

    MainActivity activity;
    /**
     * Set by the constructor through loadRooms, so getCount and getItem can rely on it before the
     * first draw.
     */
    List rooms;

    public RoomListAdapter(MainActivity activity) {
        super();
        this.activity = activity;
        loadRooms();
    }

    public void loadRooms() {
        List<Room> rooms = activity.gameController.smartFox.getRoomListFromGroup("Friendly_Games");
        try {
            // A failure while sorting is ignored, and the rooms are still stored and shown.
            Collections.sort(rooms, new RoomComparator(activity.gameController.getPlayerScore(activity.gameController.getMyPlayerId()), activity.gameController.smartFox.getBuddyManager().getBuddyList()));
        } catch (Exception e) {
        }
        this.rooms = rooms;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int i) {
        return rooms.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across reloads.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // Fonts are set only on newly inflated rows, because a recycled row already carries them.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.room_item, parent, false);

            TextView roomName = view.findViewById(R.id.room_name);
            roomName.setTypeface(activity.navigator.typeface);
            TextView players = view.findViewById(R.id.players);
            players.setTypeface(activity.navigator.typeface);
            TextView seats = view.findViewById(R.id.seats);
            seats.setTypeface(activity.navigator.typeface);
            TextView ratingNeeded = view.findViewById(R.id.rating);
            ratingNeeded.setTypeface(activity.navigator.typeface);
            TextView decks = view.findViewById(R.id.decks);
            decks.setTypeface(activity.navigator.typeface);
            TextView cardsPassed = view.findViewById(R.id.cards_passed);
            cardsPassed.setTypeface(activity.navigator.typeface);

        } else {
            view = convertView;
        }
        Room room = (Room) getItem(position);

        // An exception anywhere in this block stops filling the row, and the row is still
        // returned.
        try {
            TextView roomName = view.findViewById(R.id.room_name);
            roomName.setText(room.getName());
            String seatsText;
            boolean isSpectate = room.getVariable("s").getBoolValue();
            if (isSpectate) {
                // For a room flagged by "s", only the number of entries in "p" is shown, e.g. "3";
                // otherwise the max user count is added, e.g. "3/4".
                seatsText = String.format("%d", room.containsVariable("p") ? room.getVariable("p").getSFSArrayValue().size() : 0);
            } else {
                seatsText = String.format("%d/%d", room.containsVariable("p") ? room.getVariable("p").getSFSArrayValue().size() : 0, room.getMaxUsers());
            }
            TextView seats = view.findViewById(R.id.seats);
            seats.setText(seatsText);
            // A room without "r" shows a rating of 0.
            if (room.containsVariable("r")) {
                TextView ratingNeeded = view.findViewById(R.id.rating);
                ratingNeeded.setText(String.format("%d", room.getVariable("r").getIntValue()));
            } else {
                TextView ratingNeeded = view.findViewById(R.id.rating);
                ratingNeeded.setText(String.format("%d", 0));
            }
            // rooms created by a newer client version cannot be described here
            if (room.containsVariable("f") && 2 < room.getVariable("f").getIntValue()) {
                TextView decks = view.findViewById(R.id.decks);
                decks.setText(activity.getString(R.string.QuestionSign) + activity.getString(R.string.QuestionSign));
                TextView cardsPassed = view.findViewById(R.id.cards_passed);
                cardsPassed.setText(activity.getString(R.string.QuestionSign) + activity.getString(R.string.QuestionSign));
            } else {
                Rules rules = new Rules();
                // The rules are carried as a byte array under key "u" inside the room variable
                // "u".
                SFSObject userVar = (SFSObject) RoomVariables.getRoomVariable(room, "u");
                rules.load(userVar.getByteArray("u"));
                TextView decks = view.findViewById(R.id.decks);
                // doubleDeck is set for the single 48-card deck (the rules' deck spinner), so such a
                // game shows 1 deck and the 80-card game 2.
                decks.setText(String.format("%d", rules.doubleDeck ? 1 : 2));
                TextView cardsPassed = view.findViewById(R.id.cards_passed);
                cardsPassed.setText(String.format("%d", rules.cardsPassed));
            }
            String playerNames = "";
            boolean isFriend = false;
            if (room.containsVariable("p")) {
                ISFSArray playersData = room.getVariable("p").getSFSArrayValue();
                for (int i = 0; i < playersData.size(); i++) {
                    ISFSObject playerData = playersData.getSFSObject(i);
                    // The separator is added after every name but the last, so three players give
                    // "A, B, C".
                    playerNames += playerData.getUtfString("n") + (i < playersData.size() - 1 ? ", " : "");
                    // One player allowed as a buddy is enough to mark the room with the smile
                    // icon.
                    if (activity.gameController.isBuddyAllowed(playerData.getInt("id"))) {
                        isFriend = true;
                    }
                }
            }
            TextView players = view.findViewById(R.id.players);
            players.setText(playerNames);
            String smileKey = isFriend ? "key_smile" : null;
            // Being seated in the room takes precedence over the password lock, so only one of the
            // two lock icons can appear.
            String lockKey = RoomVariables.containsUser(activity.gameController.getMyPlayerId(), room) ? "key_block2" : (room.isPasswordProtected() ? "key_lock" : null);
            if (smileKey != null && lockKey != null) {
                // Both icons are shown as layers, and the lock is drawn over the smile because
                // later layers are painted on top.
                Drawable[] layers = {new BitmapDrawable(activity.getResources(), activity.cacheManager.getBitmap(smileKey)), new BitmapDrawable(activity.getResources(), activity.cacheManager.getBitmap(lockKey))};
                ScreenController.setViewBackground(view.findViewById(R.id.icon), new LayerDrawable(layers));
            } else if (smileKey != null || lockKey != null) {
                ScreenController.setViewBackground(view.findViewById(R.id.icon), new BitmapDrawable(activity.getResources(), activity.cacheManager.getBitmap(smileKey != null ? smileKey : lockKey)));
            } else {
                // With no icon key, the row falls back to the default icon resource.
                view.findViewById(R.id.icon).setBackgroundResource(R.drawable.icon);
            }
        } catch (Exception e) {
        }
        view.requestLayout();
        return view;
    }

}
