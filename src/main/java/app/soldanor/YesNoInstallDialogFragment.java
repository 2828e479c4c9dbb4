/*
 * End-of-game dialog that cannot be cancelled. It shows the round's result text with yes and no
 * buttons and hides the install button. Yes in a started game sets state 14, marks the table
 * fragment dirty and sends a leave; otherwise it opens the new-game screen. No shows a menu screen
 * and, in a started game, leaves the current room. Under certain win counts, onCreateView starts a
 * purchase query. Once that query delivers a request, the next click first launches the billing
 * flow and replays the same click when billing finishes.
 */
package app.soldanor;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import app.billing.BillingClient;
import app.billing.BillingRequest;
import app.game.TableFragment;
import app.game.Screen;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BaseDialogFragment;

public class YesNoInstallDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Set asynchronously by the purchase query. While it is non-null, the next click launches
     * billing instead of doing its normal action.
     */
    BillingRequest pendingAction;

    /**
     * Replays the original click on completion whatever the task's outcome. pendingAction is
     * already null by then, so the replay takes the normal path.
     */
    private void onInstallComplete(View v, Task<Void> result) {
        this.onClick(v);
    }

    private void setPendingAction(BillingRequest action) {
        this.pendingAction = action;
    }

    @Override
    public void onClick(View v) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        if (this.pendingAction != null) {
            Task<Void> task = BillingClient.getClient(mainActivity).
                    launchBillingFlow(mainActivity, this.pendingAction);
            // Cleared before the completion listener can fire, so the replayed click does not
            // launch billing a second time.
            this.pendingAction = null;
            task.addOnCompleteListener((result) -> this.onInstallComplete(v, result));
            return;
        }
        // The click sound plays only on the normal path, not when billing is launched.
        mainActivity.soundPlayer.playSound(R.raw.click);
        switch (v.getId()) {
            case R.id.button_yes:
                SoldanorRound gameState = mainActivity.gameListener;
                if (gameState.started) {
                    gameState.state = 14;
                    TableFragment gameFragment = gameState.getGameFragment();
                    if (gameFragment != null)
                        gameFragment.dirty = true;
                    mainActivity.gameListener.sendLeave();
                }
                else {
                    mainActivity.showScreen(Screen.NEW_GAME);
                }
                this.dismiss();
                break;
            case R.id.button_no:
                mainActivity.showScreen(mainActivity.gameListener.started ? Screen.ONLINE_MENU_AFTER_GAME
                        : Screen.MENU);
                if (mainActivity.gameListener.started)
                    mainActivity.gameController.leaveCurrentRoom();
                this.dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With cancel disabled, back and outside taps do not close the dialog; only the buttons
        // dismiss it.
        this.setCancelable(false);
        View view = inflater.inflate(R.layout.dialog_yes_no_install, container, false);
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return view;
        }
        ((TextView) view.findViewById(com.applovin.sdk.R.id.text)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) view.findViewById(com.applovin.sdk.R.id.text)).setText(mainActivity.gameListener.getResultText());
        view.findViewById(R.id.button_yes).setOnClickListener(this);
        view.findViewById(R.id.button_no).setOnClickListener(this);
        view.findViewById(R.id.button_install).setVisibility(View.GONE);

        if (mainActivity.gameListener.isFinished()) {
            PlayerState dealer = mainActivity.gameListener.stats;
            // A purchase query runs only for a finished round when gamesWon is a multiple of 100,
            // zero included. Then either the game is not started and wins exceed half of
            // gamesFinished, or it is started and isInRoom is true. For example, 200 wins out of
            // 350 finished games, not started, qualifies because 200 > 175.
            if (dealer.gamesWon % 100 == 0 && ((!mainActivity.gameListener.started
                    && dealer.gamesWon > dealer.gamesFinished / 2)
                    || (mainActivity.gameListener.started && mainActivity.gameListener.isInRoom()))) {
                BillingClient client = BillingClient.getClient(this.getActivity());
                client.queryPurchases().addOnSuccessListener((result) -> this.setPendingAction(result));
            }
        }
        return view;
    }
}
