/*
 * Supplies the current room's users to a grid, sorted by rating, and dims cells outside the
 * viewer's matching window. Ratings are grouped into bands of width columns. A user in the
 * viewer's own band is drawn opaque; a user in a higher band is opaque only if their id is in
 * blockedIds; a user in a lower band is opaque only at or above threshold. reloadUsers re-reads
 * and re-sorts the room list and setThreshold moves the lower bound; both call
 * notifyDataSetChanged so the grid redraws.
 */
package app.lobby;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.game.ScreenController;
import app.game2.LobbyClient;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import welvedor.client.entities.User;

public class PlayersAdapter extends BaseAdapter {

    /**
     * List from currentRoom.getUserList(), sorted by reloadUsers; getItem casts its elements to
     * User.
     */
    List users;
    private final MainActivity activity;
    /**
     * Used as a band width: each rating is rounded down to a multiple of it before comparing.
     */
    private final int columns;
    /**
     * Lowest banded rating still drawn opaque for users below the viewer's band; it is 0 until
     * setThreshold is called.
     */
    private int threshold;

    public PlayersAdapter(MainActivity activity, int columns) {

        this.activity = activity;
        this.columns = columns;

        reloadUsers();
    }

    @Override
    public User getItem(int position) {

        return (User)users.get(position);
    }

    public void setThreshold(int threshold) {

        this.threshold = threshold;

        notifyDataSetChanged();
    }

    public void reloadUsers() {

        List l = activity.gameController.currentRoom.getUserList();

        // Order is higher rating first, then name ascending, then smaller id. For example, with a
        // at 57 and b at 40, the difference 40 - 57 = -17 gives signum -1, so a sorts first.
        Collections.sort(l, new Comparator<User>() {

            public int compareUsers(User a, User b) {

                int rc = (int) Math.signum(LobbyClient.getPlayerRating(b) - LobbyClient.getPlayerRating(a));

                if (rc != 0) {
                    return rc;
                }

                String s1 = LobbyClient.getPlayerName(a);
                String s2 = LobbyClient.getPlayerName(b);

                rc = s1.compareTo(s2);

                if (rc != 0) {
                    return rc;
                }

                return a.getId() - b.getId();
            }

            @Override
            public int compare(User a, User b) {
                return compareUsers(a, b);
            }
        });

        this.users = l;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View cell = convertView;

        // Inflates only when no recycled cell is supplied; the typeface is set once here because
        // recycled cells keep it.
        if (cell == null) {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            cell = inflater.inflate(R.layout.avatar_with_name_small, parent, false);

            ((TextView) cell.findViewById(R.id.name)).setTypeface(activity.navigator.typeface);
        }

        User user = getItem(position);

        if (user != null) {

            int playerId = LobbyClient.getPlayerId(user);

            activity.gameController.userCardBinder.bindUser(playerId, cell);

            int playerRating = (int) LobbyClient.getPlayerRating(user);

            int myRating = (int) activity.gameController.getPlayerScore(activity.gameController.getMyPlayerId());

            // Example with columns 20: a player at 57 becomes 40 and a viewer at 63 becomes 60.
            // Since 40 < 60, the cell is opaque only if 40 >= threshold; otherwise it is drawn at
            // alpha 0.6.
            playerRating -= playerRating % columns;
            myRating -= myRating % columns;

            boolean visible = playerRating == myRating;

            if (playerRating > myRating) {

                // A user in a higher band stays opaque only if their id is in blockedIds.
                visible = activity.gameController.blockedIds.contains(LobbyClient.getPlayerId(user));
            }

            if (playerRating < myRating) {

                visible = playerRating >= threshold;
            }

            ScreenController.setViewAlpha(cell, visible ? 1 : 0.6f);
        }

        return cell;
    }
}
