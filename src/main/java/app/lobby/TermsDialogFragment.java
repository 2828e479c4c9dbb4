/*
 * Asks the user to accept the terms before registering: the agreement text has each bracketed
 * phrase turned into a link, and the Accept and Cancel buttons of a shared yes/no layout close the
 * dialog. The three action strings given to the constructor are only passed on to
 * gameController.register when Accept is tapped; Cancel just dismisses.
 */
package app.lobby;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BaseDialogFragment;

public class TermsDialogFragment extends BaseDialogFragment implements View.OnClickListener
{
    /**
     * Kept only to be forwarded to register on Accept.
     */
    private final String actionId, actionArg, actionExtra;

    public TermsDialogFragment(String _actionId, String _actionArg, String _actionExtra)
    {
        actionId = _actionId;
        actionArg = _actionArg;
        actionExtra = _actionExtra;
    }

    @Override
    public void onClick(View view)
    {
        // Get activity
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        activity.soundPlayer.playSound(R.raw.click);
        final int id = view.getId();
        if (id == R.id.button_no)
        {
            dismiss();
        }
        else if (id == R.id.button_yes)
        {
            // The dialog is dismissed before registration starts, so it closes even if register
            // shows something of its own.
            dismiss();
            activity.gameController.register(actionId, actionArg, actionExtra);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout
        final View rootView = inflater.inflate(R.layout.dialog_yes_no, container, false);

        // Turn each bracketed part of the text into a link to the matching URL, in order

        String text = getString(R.string.AgreeText);
        String[] urls = {
                "http://cardsite.example/terms.html",
                "http://cardsite.example/policy.html"};
        // Each pass replaces the first remaining "[...]" with a link, so brackets match URLs in
        // order. For example, "Read [terms] and [policy]" gets its first phrase linked on pass one
        // and its second on pass two. Unmatched URLs or brackets are left unused.
        for (String url : urls)
        {
            int start = text.indexOf('[');
            if (start >= 0)
            {
                int end = text.indexOf(']', start);
                if (end > 0)
                    text = text.substring(0, start) + String.format("<a href=\"%2$s\">%1$s</a>", text.substring(start + 1, end), url) + text.substring(end + 1);
            }
        }

        // Convert HTML to formatted text
        final Spanned str = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(text);

        ((TextView) rootView.findViewById(com.applovin.sdk.R.id.text)).setText(str);
        ((TextView) rootView.findViewById(com.applovin.sdk.R.id.text)).setMovementMethod(LinkMovementMethod.getInstance());
        ((Button) rootView.findViewById(R.id.button_yes)).setText(R.string.Accept);
        ((Button) rootView.findViewById(R.id.button_no)).setText(R.string.Cancel);

        // LinkMovementMethod above makes the links tappable; these listeners handle only the two
        // buttons.
        rootView.findViewById(R.id.button_yes).setOnClickListener(this);
        rootView.findViewById(R.id.button_no).setOnClickListener(this);

        return rootView;
    }
}
