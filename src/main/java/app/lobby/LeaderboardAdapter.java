/*
 * Adapts a page of leaderboard player ids for a ListView. reload copies the controller's shared
 * entry list under that list's lock and records searchStart as firstId, so each row's id is its
 * absolute rank index. getView binds the player card and fills the rating and rank; the first row
 * it inflates also measures column widths, which every later row and LeaderboardFragment's width
 * check reuse.
 */
package app.lobby;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LeaderboardAdapter extends BaseAdapter
{
    private final MainActivity activity;
    /**
     * Player ids as Integer, a snapshot of the controller's list taken in reload.
     */
    ArrayList entries;
    /**
     * firstId is the absolute index of entries[0]; the two widths stay -1 until the first inflated
     * row measures them.
     */
    int firstId, ratingWidth = -1, posWidth = -1;

    public LeaderboardAdapter(MainActivity _activity)
    {
        activity = _activity;
        entries = new ArrayList();
    }

    @Override
    public Integer getItem(int position)
    {
        return (Integer) entries.get(position);
    }

    public void reload()
    {
        // Holds the same monitor LeaderboardFragment takes when requesting pages, so the entries
        // and searchStart are copied together. searchPending is cleared only after the new data
        // has been handed to the list.
        synchronized (activity.gameController.leaderboardEntries)
        {
            firstId = activity.gameController.searchStart;
            entries = new ArrayList(activity.gameController.leaderboardEntries);
            notifyDataSetChanged();
            activity.gameController.searchPending = false;
        }
    }

    @Override
    public int getCount()
    {
        return ((entries == null)? 0 : entries.size());
    }

    @Override
    public long getItemId(int position)
    {
        // Absolute rank index, e.g. firstId 40 and position 2 give 42, shown as rank 43.
        return (firstId + position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recycle old views if possible
        View vi = convertView;
        if (vi == null)
        {
            final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = layoutInflater.inflate(R.layout.leaderboard_item, parent, false);

            ((TextView) vi.findViewById(R.id.name)).setTypeface(activity.navigator.typeface);
            ((TextView) vi.findViewById(R.id.pos)).setTypeface(activity.navigator.typeface);
            ((TextView) vi.findViewById(R.id.rating)).setTypeface(activity.navigator.typeface);

            // Measures once the widest rating, "99.99", and the widest rank with as many digits as
            // searchPosition, so all rows share column widths.
            if (ratingWidth < 0)
            {
                ((TextView) vi.findViewById(R.id.rating)).setText((new DecimalFormat("#0.00")).format(99.99));
                vi.findViewById(R.id.rating).measure(0, 0);
                ratingWidth = vi.findViewById(R.id.rating).getMeasuredWidth();

                long maxPos = 9;
                while ((maxPos < activity.gameController.searchPosition) && (maxPos > 0)) maxPos = 10 * maxPos + 9;
                ((TextView) vi.findViewById(R.id.pos)).setText(String.format("%d", maxPos));
                vi.findViewById(R.id.pos).measure(0, 0);
                posWidth = vi.findViewById(R.id.pos).getMeasuredWidth();
            }
            ((TextView) vi.findViewById(R.id.rating)).setMinWidth(ratingWidth);
            ((TextView) vi.findViewById(R.id.pos)).setMinWidth(posWidth);
        }

        final int playerId = getItem(position);
        activity.gameController.userCardBinder.bindUser(playerId, vi);

        double rating = activity.gameController.getPlayerScore(playerId);
        // A perfect 100 prints without decimals, any other rating with two, e.g. 87.5 gives
        // "87.50".
        final String ratingString = (rating == 100)? String.format("%.0f", rating) : (new DecimalFormat("#0.00")).format(rating);

        ((TextView) vi.findViewById(R.id.rating)).setText(ratingString);
        ((TextView) vi.findViewById(R.id.pos)).setText(String.format("%d", getItemId(position) + 1));

        return vi;
    }
}
