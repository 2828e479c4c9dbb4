/*
 * Popup that lets seat 0 either play on or surrender, with the question showing the gap between
 * meldPoints[0] and the team's score. Play and back both call restart. Surrender calls sendPass
 * when the game is started and then awardBonus. Every click that reaches the switch ends by
 * removing the popup. Placement over the table uses the same measure-then-margin steps as the bid
 * panel.
 */
package app.soldanor;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.game.Screen;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

public class SurrenderDialogFragment extends BaseFragment implements View.OnClickListener, BackHandler {
    private View panelView;

    /**
     * Back does the same as play but without the click sound, and it returns true even when the
     * activity or the round is missing.
     */
    @Override
    public boolean onBackPressed() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return true;
        }
        final SoldanorRound gameListener = mainActivity.gameListener;
        if (gameListener == null) {
            return true;
        }
        gameListener.restart();
        mainActivity.showScreen(Screen.REMOVE_POPUP);
        return true;
    }

    @Override
    public void onClick(View v) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        final SoldanorRound gameListener = mainActivity.gameListener;
        if (gameListener == null) {
            return;
        }
        // The sound plays before the switch, so it also plays for ids the switch ignores.
        mainActivity.soundPlayer.playSound(R.raw.click);
        switch (v.getId()) {
            case R.id.button_play:
                gameListener.restart();
                break;
            case R.id.button_surrender:
                if (gameListener.started)
                    gameListener.sendPass();
                gameListener.awardBonus();
                break;
        }
        // Runs for any clicked id, handled or not.
        mainActivity.showScreen(Screen.REMOVE_POPUP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.panelView = inflater.inflate(R.layout.dialog_surrender, container, false);
        this.panelView.findViewById(R.id.button_play).setOnClickListener(this);
        this.panelView.findViewById(R.id.button_surrender).setOnClickListener(this);

        SoldanorRound gameState = ((MainActivity) getActivity()).gameListener;
        // The question is filled in only when a round exists; otherwise the layout's own text
        // stays.
        if (gameState != null) {
            TextView view = this.panelView.findViewById(com.applovin.sdk.R.id.text);
            // The amount is meldPoints[0] minus getTeamScore(0), passed through the shared Rules
            // formatting. For example, 120 and 90 give 30.
            view.setText(String.format(getString(R.string.AskSurrender),
                    GameSettingsStore.formatScore(gameState.meldPoints[0] -
                            gameState.getTeamScore(0))));
        }
        ((MainActivity) getActivity()).navigator.applyTypeface(this.panelView);
        // Measures the popup at its natural size so getPopupPosition can fit it on the table.
        this.panelView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Fragment f = this.getFragmentManager().findFragmentByTag("GAME");
        if (f != null && f instanceof GameTableFragment) {
            GameTableFragment tableFragment = (GameTableFragment) f;
            int[] p = tableFragment.getPopupPosition(
                    this.panelView.getMeasuredWidth(),
                    this.panelView.getMeasuredHeight());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.LEFT);
            // The position becomes left and top margins under TOP|LEFT gravity. Without a
            // GameTableFragment tagged "GAME", the popup keeps its inflated params.
            params.setMargins(p[0], p[1], 0, 0);
            this.panelView.setLayoutParams(params);
        }
        return this.panelView;
    }
}
