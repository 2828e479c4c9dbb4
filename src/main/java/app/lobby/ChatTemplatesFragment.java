/*
 * Lists the fixed chat templates together with the tips the player has unlocked, sorted
 * alphabetically, and sends the tapped one as a turn choice. populateTemplates builds the strings
 * and a parallel templateOrder array, and sorts both in step so each list position still maps to
 * its source. onItemClick decodes that index: values below 15 are templates, 15 and above are tip
 * numbers offset by 15. Back or a tap on the backdrop returns to the game.
 */
package app.lobby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.game.TableFragment;
import app.soldanor.GameConstants;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;
import com.cyvanor.soldanor.utils.TextAdapter;

import java.util.Arrays;

public class ChatTemplatesFragment extends BaseFragment implements BackHandler, AdapterView.OnItemClickListener, View.OnClickListener
{
    private View rootView;
    /**
     * Parallel to the displayed strings: templateOrder[position] is the template index, or 15 plus
     * the tip number.
     */
    private int[] templateOrder;

    private void populateTemplates()
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        String[] templateStrings = getResources().getStringArray(R.array.ChatTemplates);
        System.arraycopy(getResources().getStringArray(R.array.ChatTemplates), 0, templateStrings, 0, 15);

        // Starts as the identity mapping, so each resource entry keeps its own index.
        templateOrder = new int[templateStrings.length];
        for (int i = 0; i < templateOrder.length; i++) templateOrder[i] = i;

        // Append unlocked tips; their order entries start at 15
        for (int i = 0; i < GameConstants.tipStringIds.length; i++)
            if (activity.gameController.isTipUnlocked(i))
            {
                templateStrings = TableFragment.appendString(templateStrings, getString(GameConstants.tipStringIds[i]));
                templateOrder = TableFragment.appendInt(templateOrder, i + 15);
            }

        // Sort alphabetically
        for (int i = 0; i < templateStrings.length; i++)
        {
            int pos = i;
            while ((pos > 0) && (templateStrings[i].compareTo(templateStrings[pos - 1]) < 0)) pos--;
            final String movedString = templateStrings[i];
            System.arraycopy(templateStrings, pos, templateStrings, pos + 1, i - pos);
            templateStrings[pos] = movedString;
            final int movedOrder = templateOrder[i];
            System.arraycopy(templateOrder, pos, templateOrder, pos + 1, i - pos);
            templateOrder[pos] = movedOrder;
        }

        final ListAdapter adapter = new TextAdapter(
                getActivity(), R.layout.chat_template_item, Arrays.asList(templateStrings));

        ((ListView) rootView.findViewById(R.id.chat_templates)).setAdapter(adapter);

        ((ListView) rootView.findViewById(R.id.chat_templates)).setOnItemClickListener(this);
    }

    @Override
    public boolean onBackPressed()
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.navigator.resumeGameIfVisible(this);
        return true;
    }

    @Override
    public void onClick(View view)
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        activity.soundPlayer.playSound(R.raw.click);
        // Only the root view is registered here, so a tap on the backdrop plays the click and
        // closes the panel.
        if (view == rootView) onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.chat_templates, container, false);
        rootView.setOnClickListener(this);

        populateTemplates();

        return rootView;
    }

    @Override
    public void onItemClick(final AdapterView adapterView, View view, int position, long l)
    {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        // Converts the visible position back to the source index recorded before sorting.
        final int index = templateOrder[position];

        // Send message
        if ((index < 15) || !activity.gameListener.isTemplateDisabled(GameConstants.tipStringIds[index - 15]))
        {
            final boolean isHint = (index >= 15);
            final int messageIndex = isHint? index - 15 : index;
            activity.gameController.sendTurnChoice(isHint, messageIndex);
        }

        // Runs whether or not a message was sent, so the panel always closes after a tap.
        activity.navigator.resumeGameIfVisible(this);
    }
}
