/*
 * Shows a waiting screen while a connection is made and consumes the back key, letting it close
 * the screen only after the wait has run long enough.
 */
package app.lobby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.game.Screen;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseDialogFragment;

public class ConnectingFragment extends BaseDialogFragment implements BackHandler {

    /**
     * Taken when the fragment object is built, not when its view is created, so the wait counts
     * from construction.
     */
    private final long startTime = System.currentTimeMillis();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.connecting_screen, container, false);
    }

    // back only removes the connecting screen after 15 seconds
    @Override
    public boolean onBackPressed() {
        // Example: built at t=0, a press at t=10 s does nothing and a press at t=16 s shows
        // REMOVE_CONNECTING.
        if (startTime + 15000L < System.currentTimeMillis()) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.showScreen(Screen.REMOVE_CONNECTING);
            }
        }
        // Reports the press as handled whether or not the screen was removed.
        return true;
    }
}
