/*
 * Shows the rating rules text in a dialog that cannot be cancelled, so the OK button is the only
 * way out. OK plays a click, closes the dialog and opens the rated-game start screen.
 */
package app.lobby;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.game.Screen;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BaseDialogFragment;
import com.cyvanor.soldanor.utils.ConsentCallback;

public class RatingRulesDialog extends BaseDialogFragment implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) {
            return;
        }
        // Other views are ignored, and no sound plays for them.
        if (v.getId() == R.id.button_ok) {
            activity.soundPlayer.playSound(R.raw.click);
            this.dismiss();
            activity.showScreen(Screen.START_RATED_GAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With cancelling off, neither back nor an outside touch closes the dialog.
        setCancelable(false);
        View view = inflater.inflate(R.layout.dialog_ok, container, false);

        ((TextView)view.findViewById(com.applovin.sdk.R.id.text)).setMovementMethod(new ScrollingMovementMethod());

        ((TextView)view.findViewById(com.applovin.sdk.R.id.text)).setText(ConsentCallback.localizeDigits(getString(R.string.RatingRulesText)));

        view.findViewById(R.id.button_ok).setOnClickListener(this);

        return view;
    }
}
