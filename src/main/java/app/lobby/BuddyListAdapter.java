/*
 * Backs a grid of buddy tiles. applyFilter reads the buddy list from the activity's smartFox buddy
 * manager, keeps the numeric ids that pass the blocked flag and the nickname search, sorts them
 * and notifies the grid. getView then hands each id and the stored flag to userCardBinder to fill
 * a tile, so every tile reflects the most recent applyFilter call.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import welvedor.client.entities.Buddy;

public class BuddyListAdapter extends BaseAdapter {

    private final MainActivity activity;
    /**
     * Last flag passed to applyFilter; getView forwards it so tiles bind in the same mode the list
     * was filtered with.
     */
    private boolean showBlocked;

    public BuddyListAdapter(MainActivity activity) {
        this.activity = activity;
        buddyIds = new ArrayList<>();
    }

    /**
     * Player ids (Integer) currently shown, in sorted order; grid positions index straight into
     * this list.
     */
    ArrayList buddyIds;

    @Override
    public Integer getItem(int position) {
        return (Integer) buddyIds.get(position);
    }

    public void applyFilter(boolean showBlocked, String search) {
        this.showBlocked = showBlocked;
        // Lowercased once so the contains check below ignores case; an empty search matches every
        // nick.
        search = search.toLowerCase();
        List<Buddy> buddyList = activity.gameController.smartFox.getBuddyManager().getBuddyList();
        buddyIds.clear();
        for (Buddy buddy : buddyList) {
            // Buddy names are parsed as integer player ids; a non-numeric name throws
            // NumberFormatException and aborts the whole filter.
            int id = Integer.parseInt(buddy.getName());
            // Buddies whose blocked state equals the flag are skipped, so passing true keeps only
            // unblocked buddies and false keeps only blocked ones.
            if (buddy.isBlocked() == showBlocked) continue;
            if (activity.gameController.getRegistryNick(id).toLowerCase().contains(search)) {
                buddyIds.add(id);
            }
        }
        // Orders by nickname with the id as tie-breaker, e.g. two buddies both nicked ann with ids
        // 7 and 3 come out 3 then 7.
        Collections.sort(buddyIds, new Comparator() {
            public int compareByName(Integer o1, Integer o2) {
                int c = activity.gameController.getRegistryNick(o1).compareTo(activity.gameController.getRegistryNick(o2));
                if (c != 0) return c;
                return o1 - o2;
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByName((Integer) lhs, (Integer) rhs);
            }
        });
        // Makes the grid re-query getCount and getView against the rebuilt list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return buddyIds.size();
    }

    @Override
    public long getItemId(int position) {
        // Row id is just the position, so ids do not follow a buddy across re-filtering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only freshly inflated views get the typeface; recycled views keep the one set at
            // creation.
            view = inflater.inflate(R.layout.avatar_with_name_small, (ViewGroup) parent, false);
            ((TextView) view.findViewById(R.id.name)).setTypeface(activity.navigator.typeface);
        }
        int code = getItem(position);
        activity.gameController.userCardBinder.bindBuddyView(code, showBlocked, view);
        return view;
    }
}
