/*
 * Base dialog for the game's screens. It drops the title bar, dismisses without throwing once
 * state is saved, applies the activity's typeface to the dialog view on start, and resumes the
 * fragment tagged GAME when the dialog detaches.
 */
package com.cyvanor.soldanor.utils;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyvanor.soldanor.MainActivity;

public class BaseDialogFragment extends DialogFragment {
    @Override
    public void dismiss() {
        // Dismissing this way does not throw if the activity has already saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).navigator.applyTypeface(getView());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onResume is called directly on the fragment tagged GAME. When no such fragment exists,
        // nothing happens.
        Fragment game = getActivity().getSupportFragmentManager().findFragmentByTag("GAME");
        if (game != null)
            game.onResume();
    }
}
