/*
 * Shows the bidding popup for seat 0 over the game table, where the bid held in meldPoints[0] can
 * be lowered, raised, committed or passed. A click acts only while currentPlayer is 0 and state is
 * 6; otherwise the popup is removed. Committing or passing calls sendBid when the game is started,
 * then completeTrick, removes the popup and marks the current TableFragment dirty. onCreateView
 * inflates panelView before the first updateBidButton call, because that method reads its button
 * from panelView.
 */
package app.soldanor;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.game.TableFragment;
import app.game.Screen;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

public class BidPanelFragment extends BaseFragment implements View.OnClickListener, BackHandler {
    /**
     * Set once plus has been pressed in this panel; the pass button offers the bidding hint only
     * after that.
     */
    private boolean plusPressed = false;
	private View panelView;
    /**
     * Static, so every panel instance in the process shares it. Once a real bid is committed or
     * the hint has been shown, it stays false and the hint does not appear again.
     */
    private static boolean bidHintShown = true;

    /**
     * Puts the current bid, formatted by GameTableFragment.formatPoints, on the bid button. A
     * value of -1 means no bid, and then the button keeps whatever label it already had.
     */
    private void updateBidButton() {
        final SoldanorRound gameListener = ((MainActivity) getActivity()).gameListener;
        if (gameListener.meldPoints[0] != -1) {
            final Button bidButton = panelView.findViewById(R.id.button_bid);
            bidButton.setText(GameTableFragment.formatPoints(gameListener.meldPoints[0], gameListener));
        }
    }

    @Override
    public boolean onBackPressed() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return true;
        }
        // Back is always consumed, even with no activity attached. In a started game it opens the
        // leave dialog; otherwise it returns to the menu.
        mainActivity.showScreen(mainActivity.gameListener.started ? Screen.DIALOG_LEAVE_GAME : Screen.MENU);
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
        // A click on a popup that is out of date, because another seat is to move or state is no
        // longer 6, only removes the popup.
        if (gameListener.currentPlayer != 0 || gameListener.state != 6) {
            mainActivity.showScreen(Screen.REMOVE_POPUP);
            return;
        }

        mainActivity.soundPlayer.playSound(R.raw.click);
        switch (v.getId()) {
            case R.id.button_minus:
                // The bid is lowered only when the rounded-down value is still at or above
                // computeTargetBid, so minus can never take it below that target. roundDownBid
                // runs twice: once to test the value and once to store it.
                if (gameListener.roundDownBid(gameListener.meldPoints[0]) >= gameListener.computeTargetBid()) {
                    gameListener.meldPoints[0] = gameListener.roundDownBid(gameListener.meldPoints[0]);
                    this.updateBidButton();
                }
                break;
            case R.id.button_plus:
                // This step makes no upper check, so any cap depends on roundUpBid.
                gameListener.meldPoints[0] = gameListener.roundUpBid(gameListener.meldPoints[0]);
                this.plusPressed = true;
                this.updateBidButton();
                break;
            case R.id.button_bid:
                if (gameListener.started)
                    gameListener.sendBid();
                // A committed bid other than -1 turns the pass hint off for good.
                if (gameListener.meldPoints[0] != -1)
                    bidHintShown = false;
                gameListener.completeTrick();
                mainActivity.showScreen(Screen.REMOVE_POPUP);
                TableFragment fragment = mainActivity.gameLoop.currentScreen;
                if (fragment != null)
                    fragment.dirty = true;
                break;
            case R.id.button_pass:
                // The first pass can show the hint instead of passing. This happens when plus was
                // pressed, the hint is still on, and seat 0's bid point total is at most its bid
                // count times initialBid. For example, 3 bids with initialBid 50 and a total of
                // 150 qualifies. The next pass press then really passes.
                if (this.plusPressed && bidHintShown
                        && gameListener.stats.bidPointTotals[0] <= gameListener.stats.bidCounts[0] * gameListener.tableInfo.initialBid) {
                    bidHintShown = false;
                    mainActivity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, getString(R.string.BiddingHint));
                    break;
                }
                // -1 records a pass, the same marker updateBidButton skips.
                gameListener.meldPoints[0] = -1;
                if (gameListener.started)
                    gameListener.sendBid();
                gameListener.completeTrick();
                mainActivity.showScreen(Screen.REMOVE_POPUP);
                TableFragment screenFragment = mainActivity.gameLoop.currentScreen;
                if (screenFragment != null)
                    screenFragment.dirty = true;
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.panelView = inflater.inflate(R.layout.bid_panel, container, false);

        this.panelView.findViewById(R.id.button_minus).setOnClickListener(this);
        this.panelView.findViewById(R.id.button_plus).setOnClickListener(this);
        this.panelView.findViewById(R.id.button_bid).setOnClickListener(this);
        this.panelView.findViewById(R.id.button_pass).setOnClickListener(this);

        ((MainActivity) getActivity()).navigator.applyTypeface(this.panelView);
        this.updateBidButton();

        // UNSPECIFIED specs let the view report its natural size before it is attached, and
        // getPopupPosition needs that size.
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
            // The pair from getPopupPosition becomes the left and top margins under TOP|LEFT
            // gravity. When no GameTableFragment is tagged "GAME", the inflated layout keeps its
            // own params.
            params.setMargins(p[0], p[1], 0, 0);
            this.panelView.setLayoutParams(params);
        }
        return this.panelView;
    }
}
