/*
 * Drives the lobby chat list in one of two modes chosen by setFilter: a list of conversation
 * thread ids when there is no search text and thread id is 0, or the messages of one room (by
 * search text) or one private thread (by thread id). setFilter and refresh copy message lists out
 * of gameController, and for room messages rebuildVisibleIndex maps list positions to message
 * indices so that users in friendIds, a snapshot of pendingLogin.blockedTags, show one remembered
 * message each. getCount, getItemId and getItem all read through that mapping, and getView sets
 * the tags that onClick later reads. getCount returns 0 until setFilter has filled a list.
 */
package app.lobby;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.game2.ResultBatch;
import app.game2.ServerMessage;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ChatAdapter extends BaseAdapter implements View.OnClickListener {

    private final MainActivity activity;
    private final DateFormat timeFormat;
    private final DateFormat dateTimeFormat;
    private boolean showingThreads;
    /**
     * Sorted thread keys while showingThreads; null in message mode.
     */
    private ArrayList threadIds;
    /**
     * Copy of the room or thread messages, replaced rather than edited by setFilter and refresh;
     * it is also the monitor guarding the index map.
     */
    private ArrayList visibleMessages;
    /**
     * Copy of pendingLogin.blockedTags, refreshed when that set's size changes; members' room
     * messages collapse and their threads sort last.
     */
    private Collection friendIds;


    private String searchText;
    private int threadId;

    public ChatAdapter(MainActivity activity) {
        this.activity = activity;
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        messageByUser = new HashMap();
        friendIds = new HashSet();
        setupTranslateAction();
    }

    /**
     * User code to the single message kept visible for that user while they are in friendIds.
     */
    private final HashMap messageByUser;
    /**
     * visibleIndexMap[p] is the index in visibleMessages shown at list position p; only the first
     * visibleCount entries count, and it is null when friendIds is empty.
     */
    private int[] visibleIndexMap;
    private int visibleCount;

    // messages from users in friendIds collapse to one remembered message per user
    private void rebuildVisibleIndex() {
        synchronized (visibleMessages) {
            if (friendIds.isEmpty()) {
                visibleIndexMap = null;
                return;
            }
            // The buffer only grows, so a shorter message list reuses a longer array; entries
            // beyond visibleCount are ignored.
            if (visibleIndexMap == null || visibleIndexMap.length < visibleMessages.size()) {
                visibleIndexMap = new int[visibleMessages.size()];
            }
            visibleCount = 0;
            for (int i = 0; i < visibleMessages.size(); i++) {
                if (friendIds.contains(((ServerMessage) visibleMessages.get(i)).code)) {
                    int userCode = ((ServerMessage) visibleMessages.get(i)).code;
                    // A user's remembered message is replaced only once it is absent from the
                    // current copy, so the first message of that user in list order takes over.
                    // Example: messages A and B from user 5 and C from user 9, with 5 in friendIds
                    // and nothing stored: A is stored, B is skipped, and the map becomes [0, 2]
                    // with visibleCount 2.
                    if (!visibleMessages.contains(messageByUser.get(userCode))) {
                        messageByUser.put(userCode, ((ServerMessage) visibleMessages.get(i)));
                    }
                    if (messageByUser.get(userCode) == visibleMessages.get(i)) {
                        visibleIndexMap[visibleCount++] = i;
                    }
                } else {
                    visibleIndexMap[visibleCount++] = i;
                }
            }
        }
    }

    /**
     * Message index of the last clicked row, stored by onClick through getItemId; -1 after
     * setFilter. refresh uses it to pin that message for a user newly added to blockedTags.
     */
    private int lastClickedPosition;

    /**
     * Thread order: threads of friendIds members sort after the rest, then threads with an unread
     * count above 0 before those at 0, then by nickname, then by id. Example: non-members 4 (count
     * 2) and 8 (count 0) and member 3 sort as 4, 8, 3.
     */
    private int compareThreads(Integer o1, Integer o2) {
        boolean f1 = friendIds.contains(o1);
        boolean f2 = friendIds.contains(o2);
        if (f1 != f2) return f1 ? 1 : -1;
        int c1 = ((ResultBatch) activity.gameController.chatThreads.get(o1)).count;
        int c2 = ((ResultBatch) activity.gameController.chatThreads.get(o2)).count;
        if (c1 == 0 && c2 > 0) return 1;
        if (c1 > 0 && c2 == 0) return -1;

        // same unread state: order by nickname
        String n1 = activity.gameController.getRegistryNick(o1);
        String n2 = activity.gameController.getRegistryNick(o2);
        if (!n1.equals(n2)) {
            return n1.compareTo(n2);
        }

        // Ids break nickname ties so two distinct threads never compare equal.
        return o1 - o2;
    }

    private TranslateMenuCallback translateCallback;

    /**
     * Looks for an installed ACTION_PROCESS_TEXT handler whose package name contains the translate
     * package string and, if found, keeps a callback offering it as a read-only text action on
     * chat text. Without a match, or on any exception from the query, translateCallback stays null
     * and getView adds no callback.
     */
    public void setupTranslateAction() {
        try {
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> procTextActivities = pm.queryIntentActivities(
                    new Intent()
                            .setAction(Intent.ACTION_PROCESS_TEXT)
                            .setType("text/plain"),
                    0);
            for (ResolveInfo resInfo : procTextActivities) {
                if (resInfo == null || resInfo.activityInfo == null || resInfo.activityInfo.packageName == null)
                    continue;
                String packageName = resInfo.activityInfo.packageName;
                if (packageName.contains("com.google.android.apps.translate")) {
                    translateCallback = new TranslateMenuCallback(resInfo.loadLabel(pm).toString(), new Intent()
                            .setAction(Intent.ACTION_PROCESS_TEXT)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
                            .setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
                    break;
                }
            }
        } catch (Exception ignore) {
        }
    }

    public void setFilter(String searchText, int threadId) {
        this.searchText = searchText;
        this.threadId = threadId;
        // Thread-list mode only when both filters are empty; below, a non-null searchText wins
        // over threadId.
        showingThreads = searchText == null && threadId == 0;
        // Reset because positions from the previous list no longer apply.
        lastClickedPosition = -1;

        // A new copy, so refresh can detect later changes to blockedTags by comparing sizes.
        friendIds = new HashSet(activity.gameController.pendingLogin.blockedTags);

        if (showingThreads) {
            visibleMessages = null;
            Comparator<Integer> comparator =
                    (o1, o2) -> compareThreads(o1, o2);
            // Keys are copied and sorted under the chatThreads lock, so the map cannot change
            // while compareThreads reads counts.
            synchronized (activity.gameController.chatThreads) {
                ArrayList list = new ArrayList(activity.gameController.chatThreads.keySet());
                Collections.sort(list, comparator);
                threadIds = list;
            }
        } else {
            threadIds = null;
            if (searchText != null) {
                // Copied so the room's own list can grow without shifting positions the list view
                // already holds.
                visibleMessages = new ArrayList(activity.gameController.getRoomState(searchText).items);
                rebuildVisibleIndex();
            } else {
                synchronized (activity.gameController.chatThreads) {
                    // Creates the thread if it is missing so the get below is not null, and clears
                    // its unread count since it is now open.
                    activity.gameController.ensureChatThread(threadId);
                    ((ResultBatch) activity.gameController.chatThreads.get(threadId)).count = 0;
                    visibleMessages = new ArrayList(((ResultBatch) activity.gameController.chatThreads.get(threadId)).items);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Re-reads data for the current filter without resetting lastClickedPosition; in thread-list
     * mode it only notifies, so the thread order is not re-sorted.
     */
    public void refresh() {
        showingThreads = searchText == null && threadId == 0;
        if (!showingThreads) {
            if (searchText != null) {
                visibleMessages = new ArrayList(activity.gameController.getRoomState(searchText).items);
                // A change in blockedTags is detected only by its size differing from the
                // friendIds copy.
                if (activity.gameController.pendingLogin.blockedTags.size() != friendIds.size()) {
                    // The local player's own code is dropped from blockedTags before the copy, so
                    // the next friendIds leaves the local player out.
                    activity.gameController.pendingLogin.blockedTags.remove(activity.gameController.getMyPlayerId());

                    // If the last clicked message belongs to a user newly in blockedTags, it
                    // becomes that user's remembered message and stays visible once their messages
                    // collapse.
                    if (lastClickedPosition >= 0 && lastClickedPosition < visibleMessages.size()) {
                        int userCode = ((ServerMessage) visibleMessages.get(lastClickedPosition)).code;
                        if (activity.gameController.pendingLogin.blockedTags.contains(userCode)) {
                            if (!friendIds.contains(userCode)) {
                                messageByUser.put(userCode, ((ServerMessage) visibleMessages.get(lastClickedPosition)));
                            }
                        }
                    }

                    friendIds = new HashSet(activity.gameController.pendingLogin.blockedTags);
                }
                rebuildVisibleIndex();
            } else {
                synchronized (activity.gameController.chatThreads) {
                    if (activity.gameController.pendingLogin.blockedTags.size() != friendIds.size()) {
                        friendIds = new HashSet(activity.gameController.pendingLogin.blockedTags);
                    }
                    ((ResultBatch) activity.gameController.chatThreads.get(threadId)).count = 0;
                    visibleMessages = new ArrayList(((ResultBatch) activity.gameController.chatThreads.get(threadId)).items);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (showingThreads) return threadIds != null ? threadIds.size() : 0;
        if (visibleMessages == null) return 0;
        synchronized (visibleMessages) {
            // The mapped count applies only to room views with a non-empty friendIds and a built
            // map; private threads show every message.
            return searchText == null || friendIds.isEmpty() || visibleIndexMap == null ? visibleMessages.size() : visibleCount;
        }
    }

    @Override
    public Object getItem(int position) {
        if (showingThreads) return threadIds.get(position);
        // here code can NPE / AIOOBE
        synchronized (visibleMessages) {
            // Out-of-range indices yield null, which getView renders as a hidden row.
            if ((int) getItemId(position) < 0 || (int) getItemId(position) >= visibleMessages.size()) {
                return null;
            }
            return visibleMessages.get((int) getItemId(position));
        }
    }

    @Override
    public long getItemId(int position) {
        // In thread-list and private-thread modes positions are already message indices.
        if (showingThreads || searchText == null)
            return position;
        // actually getItem calls getItemId and then it indexes visibleMessages with returned 'id'
        synchronized (visibleMessages) {
            if (visibleMessages == null) return 0;
            // Positions past visibleCount fall back to the raw position, so getItem reads that
            // index directly or returns null.
            if (!friendIds.isEmpty() && visibleIndexMap != null && position >= 0 && position < visibleCount) {
                return visibleIndexMap[position];
            }
            return position;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.chat_item, (ViewGroup) parent, false);
            ((TextView) view.findViewById(R.id.name)).setTypeface(activity.navigator.typeface);
            ((TextView) view.findViewById(R.id.time)).setTypeface(activity.navigator.typeface);
            ((TextView) view.findViewById(R.id.text)).setTypeface(activity.navigator.typeface);
            if (translateCallback != null) {
                ((TextView) view.findViewById(R.id.text)).setCustomSelectionActionModeCallback(translateCallback);
            }
        }
        view.setTag(R.id.chat_id, null);
        // Rows near the top request more room history; the threshold is a fifth of the message
        // count clamped to 10..60, e.g. 200 messages gives 40 and 30 messages gives 10.
        if (searchText != null && position < Math.max(10, Math.min(visibleMessages.size() / 5, 60))) {
            activity.gameController.requestRoomHistory(searchText);
        }

        if (showingThreads) {
            view.setVisibility(View.VISIBLE);
            view.findViewById(R.id.message).setBackgroundResource(R.drawable.bid_window);

            // New LayoutParams replace the recycled ones so rules added for another row mode do
            // not carry over.
            RelativeLayout.LayoutParams oldLp = (RelativeLayout.LayoutParams) view.findViewById(R.id.avatar).getLayoutParams();
            RelativeLayout.LayoutParams newLp = new RelativeLayout.LayoutParams(oldLp.width, oldLp.height);
            newLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            view.findViewById(R.id.avatar).setLayoutParams(newLp);

            oldLp = (RelativeLayout.LayoutParams) view.findViewById(R.id.message).getLayoutParams();
            newLp = new RelativeLayout.LayoutParams(oldLp.width, oldLp.height);
            newLp.addRule(RelativeLayout.RIGHT_OF, R.id.avatar);
            newLp.addRule(RelativeLayout.CENTER_VERTICAL);
            view.findViewById(R.id.message).setLayoutParams(newLp);

            view.findViewById(R.id.name).setVisibility(View.GONE);
            view.findViewById(R.id.time).setVisibility(View.GONE);
            view.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
            view.findViewById(R.id.message).setVisibility(View.VISIBLE);

            // Thread ids are user codes; the row shows the nickname plus any unread count in
            // parentheses, e.g. ann(3).
            int userCode = (int) getItem(position);
            activity.gameController.userCardBinder.bindUser(userCode, view);
            ((TextView) view.findViewById(R.id.text)).setText(activity.gameController.getRegistryNick(userCode) + (activity.gameController.chatThreads.containsKey(userCode) && ((ResultBatch) activity.gameController.chatThreads.get(userCode)).count > 0 ? "(" + ((ResultBatch) activity.gameController.chatThreads.get(userCode)).count + ")" : ""));

            view.setOnClickListener(this);
        } else {
            ServerMessage msg = (ServerMessage) getItem(position);
            // Null comes from an out-of-range position; the row is hidden and its tag cleared so
            // onClick does nothing for it.
            if (msg == null) {
                view.setVisibility(View.GONE);
                view.setTag(null);
                return view;
            }
            // Messages with code 0 take the system layout in the else branch: centred bubble with
            // no name, time or avatar.
            if (msg.code != 0) {
                view.setVisibility(View.VISIBLE);
                boolean me = activity.gameController.isMe(msg.code);
                view.findViewById(R.id.message).setBackgroundResource(me ? R.drawable.background_outgoing_message_auto_mirrored : R.drawable.background_incoming_message_auto_mirrored);

                RelativeLayout.LayoutParams oldLp = (RelativeLayout.LayoutParams) view.findViewById(R.id.avatar).getLayoutParams();
                RelativeLayout.LayoutParams newLp = new RelativeLayout.LayoutParams(oldLp.width, oldLp.height);

                // In a left-to-right layout this equals me, and right-to-left flips it; true
                // anchors the avatar to the parent's right edge with the bubble to its left, so
                // own messages sit on the trailing side.
                boolean isLeftAligned = me ^ !(ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_LTR);

                if (isLeftAligned) {
                    newLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else {
                    newLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
                view.findViewById(R.id.avatar).setLayoutParams(newLp);

                oldLp = (RelativeLayout.LayoutParams) view.findViewById(R.id.message).getLayoutParams();
                newLp = new RelativeLayout.LayoutParams(oldLp.width, oldLp.height);
                if (isLeftAligned) {
                    newLp.addRule(RelativeLayout.LEFT_OF, R.id.avatar);
                } else {
                    newLp.addRule(RelativeLayout.RIGHT_OF, R.id.avatar);
                }
                view.findViewById(R.id.message).setLayoutParams(newLp);

                view.findViewById(R.id.name).setVisibility(View.VISIBLE);
                view.findViewById(R.id.time).setVisibility(View.VISIBLE);
                view.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
                // Muted users keep name, avatar and time, but their bubble is hidden.
                view.findViewById(R.id.message).setVisibility(activity.gameController.isMuted(msg.code) ? View.GONE : View.VISIBLE);
                activity.gameController.userCardBinder.bindUser(msg.code, view);

                // The position tag lets onClick record which message was clicked.
                view.setTag(R.id.chat_id, position);
                view.setOnClickListener(this);
                // Today's messages show only the short time; older ones add the medium date.
                String time = DateUtils.isToday(msg.time) ? timeFormat.format(new Date(msg.time)) : dateTimeFormat.format(new Date(msg.time));
                ((TextView) view.findViewById(R.id.time)).setText(time);
            } else {
                view.setVisibility(View.VISIBLE);
                // System rows drop listener and tag so a click never opens a user card.
                view.setOnClickListener(null);
                view.setTag(null);
                RelativeLayout.LayoutParams oldLp = (RelativeLayout.LayoutParams) view.findViewById(R.id.message).getLayoutParams();
                RelativeLayout.LayoutParams newLp = new RelativeLayout.LayoutParams(oldLp.width, oldLp.height);
                newLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                view.findViewById(R.id.message).setLayoutParams(newLp);


                view.findViewById(R.id.name).setVisibility(View.GONE);
                view.findViewById(R.id.time).setVisibility(View.GONE);
                view.findViewById(R.id.avatar).setVisibility(View.GONE);
                view.findViewById(R.id.message).setVisibility(View.VISIBLE);
                view.findViewById(R.id.message).setBackgroundResource(R.drawable.background_system_message_auto_mirrored);
            }
            ((TextView) view.findViewById(R.id.text)).setText(msg.text);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Here v.getTag() is read as the user code; its thread's unread count is cleared and the
        // chat fragment, if found, opens that private thread.
        if (showingThreads) {
            ChatFragment chatFragment = (ChatFragment) activity.navigator.findFragmentByTag("CHAT");
            int userCode = (int) v.getTag();
            if (activity.gameController.chatThreads.containsKey(userCode)) {
                ((ResultBatch) activity.gameController.chatThreads.get(userCode)).count = 0;
            }
            if (chatFragment != null) {
                chatFragment.showRoom(null, userCode);
            }
        } else {
            Integer id = (Integer) v.getTag(R.id.chat_id);
            if (id != null) {
                // Stored as a message index via getItemId, which is how refresh reads it.
                lastClickedPosition = (int) getItemId(id);
            }
            Integer code = (Integer) v.getTag();
            // Only other players open a user card; null and -1 tags are ignored.
            if (code != null && !activity.gameController.isMe(code) && code != -1) {
                activity.gameController.userCardBinder.onClick(v);
            }
        }
    }
}
