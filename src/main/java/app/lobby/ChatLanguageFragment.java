/*
 * Shows a pick-list of chat languages built from the chat rooms, positioned as a popup under the
 * calling ChatFragment's button_common. onCreateView inflates the view and populateLanguages fills
 * and sorts the list, then aligns it; the global layout listener repeats alignPopupToButton after
 * each layout pass, because the button's size and position are only known once laid out. Choosing
 * an entry saves the room name into the pending login credential, returns to the game and asks the
 * callback to show that room.
 */
package app.lobby;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.game2.SavedCredential;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;
import com.cyvanor.soldanor.utils.TextAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import welvedor.client.entities.Room;

public class ChatLanguageFragment extends BaseFragment implements AdapterView.OnItemClickListener, BackHandler, ViewTreeObserver.OnGlobalLayoutListener
{
    /**
     * Owner of the button the popup is aligned to, and the receiver of showRoom when a language is
     * picked.
     */
    private final ChatFragment callback;
    private View rootView;
    /**
     * Display strings in list order, so an adapter position indexes straight into it; the Common
     * entry stands for the room named "Chat".
     */
    private List languages;

    ChatLanguageFragment(ChatFragment callback)
    {
        this.callback = callback;
    }

    /**
     * The localised Common label is added first and the room "Chat" is skipped, so that room
     * appears once, under its translated label.
     */
    private void populateLanguages()
    {
        // Get list of languages between which the user can choose
        final List<Room> rooms = ((MainActivity) getActivity()).gameController.smartFox.getRoomListFromGroup("Chats");

        this.languages = new ArrayList<>();
        this.languages.add(getString(R.string.Common));
        for (Room r : rooms)
            if (!r.getName().equals("Chat"))
                languages.add(r.getName());

        // Sorting changes the order only, so the list and the adapter built from it stay
        // index-aligned for onItemClick.
        Collections.sort(languages, new LanguageComparator());

        final ListAdapter adapter = new TextAdapter(
                getActivity(), R.layout.chat_language_item, languages);

        ((ListView) rootView.findViewById(R.id.chat_languages)).setAdapter((ListAdapter) adapter);
        // The first call runs before layout, when the button reports zero size; the listener added
        // next runs it again with real values.
        alignPopupToButton();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        ((ListView) rootView.findViewById(R.id.chat_languages)).setOnItemClickListener(this);
    }

    /**
     * Width is the widest row, plus list padding, but never narrower than the button. For example,
     * rows of 90 and 140 px with 8 px padding on each side give 156; a 200 px button raises it to
     * 200. Any exception, such as a view lookup or cast failing, leaves the list as it was.
     */
    private void alignPopupToButton()
    {
        try
        {
            final ListView lv = (ListView) rootView.findViewById(R.id.chat_languages);
            final ListAdapter listAdapter = lv.getAdapter();

            View listItem = null;
            int maxWidth = 0;
            // A FrameLayout parent lets the adapter inflate each row with proper layout params; it
            // is null only when the fragment has no context.
            final ViewGroup vg = getContext() == null? null : new FrameLayout(getContext());
            for (int i = 0; i < listAdapter.getCount(); i++)
            {
                // The previous row is passed back as the convert view, so measuring reuses one
                // view instead of inflating one per entry.
                listItem = listAdapter.getView(i, listItem, vg);
                // measure(0,0) is an UNSPECIFIED measure spec, giving each row's natural width.
                listItem.measure(0,0);
                maxWidth = Math.max(maxWidth, listItem.getMeasuredWidth());
            }
            maxWidth += lv.getPaddingLeft() + lv.getPaddingRight();
            if (callback.getView() != null) {
                maxWidth = Math.max(maxWidth, callback.getView().findViewById(R.id.button_common).getWidth());
            }
            lv.getLayoutParams().width = maxWidth;

            // Get absolute X and Y screen coordinates of both the tapped button and the containing screen
            if ((callback.getView() != null) && (getActivity() != null))
            {
                final int[] buttonTL = new int[2];
                final int[] screenTL = new int[2];
                callback.getView().findViewById(R.id.button_common).getLocationInWindow(buttonTL);
                // Margins are relative to the container, so both points are taken in window
                // coordinates and subtracted. For example, button at (120, 300), 48 px tall,
                // container at (0, 80) gives leftMargin 120 and topMargin 300 + 48 - 80 = 268.
                getActivity().findViewById(R.id.container).getLocationInWindow(screenTL);

                // Align popup with bottom left of the button
                ((FrameLayout.LayoutParams) lv.getLayoutParams()).gravity = Gravity.TOP | Gravity.LEFT;
                ((FrameLayout.LayoutParams) lv.getLayoutParams()).leftMargin = buttonTL[0] - screenTL[0];
                ((FrameLayout.LayoutParams) lv.getLayoutParams()).topMargin = buttonTL[1] + callback.getView().findViewById(R.id.button_common).getHeight() - screenTL[1];
            }
        }
        catch (Exception e) {/**/}
    }

    @Override
    public boolean onBackPressed()
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.navigator.resumeGameIfVisible(this);
        // Always reports the back press as handled, after asking the navigator to return to the
        // game.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.chat_languages, container, false);

        populateLanguages();

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The view is detached by now, so its own observer is no longer the window's one that
        // holds the listener; the activity's container still reaches that one.
        getActivity().findViewById(R.id.container).getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout()
    {
        alignPopupToButton();
    }

    @Override
    public void onItemClick(final AdapterView adapterView, View view, int position, long l)
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        // Maps the translated Common label back to the room name "Chat"; every other entry already
        // is a room name.
        final String lang = ((String) languages.get(position)).equals(getString(R.string.Common)) ? "Chat" : (String) languages.get(position);

        final SavedCredential credential = activity.gameController.pendingLogin;
        credential.token = lang;
        // tokenVersion becomes the number of entries including Common, e.g. rooms "Chat",
        // "English" and "French" give 3.
        credential.tokenVersion = languages.size();

        activity.navigator.resumeGameIfVisible(this);

        callback.showRoom(lang, 0);
    }

    /**
     * Sort order: the device's display language first, then the Common label, then case-sensitive
     * String order. For example, with an English locale, ["French", "Common", "English"] sorts to
     * English, Common, French.
     */
    private class LanguageComparator implements Comparator
    {
        public int compareLanguages(String lhs, String rhs)
        {
            // Equal strings return 0 first, so a string is never ranked ahead of itself.
            if (lhs.compareTo(rhs) == 0) return 0;

            try
            {
                final String currLang = Locale.getDefault().getDisplayLanguage();
                if (lhs.equalsIgnoreCase(currLang)) return -1;
                if (rhs.equalsIgnoreCase(currLang)) return +1;

                if (lhs.equals(getString(R.string.Common))) return -1;
                if (rhs.equals(getString(R.string.Common))) return +1;
            }
            catch (Exception e) {/**/}

            return (lhs.compareTo(rhs));
        }

        @Override
        public int compare(Object o, Object o1)
        {
            return compareLanguages((String) o, (String) o1);
        }
    }
}
