/*
 * Yes/no dialog asking whether to start a new game: Yes shows the NEW_GAME screen and dismisses,
 * No only dismisses, and each tap plays the click sound while attached.
 */
package com.cyvanor.soldanor.utils;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.game.Screen;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

public class YesNoDialog extends BaseDialogFragment implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity==null)
			return;

		activity.soundPlayer.playSound(R.raw.click);

		switch (v.getId()) {
			case R.id.button_yes:
				// The new screen is requested before the dialog is dismissed.
				activity.showScreen(Screen.NEW_GAME);
				dismiss();
				break;
			case R.id.button_no:
				dismiss();
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The question text comes from a string resource; scrolling lets long text fit the dialog.
		View v = inflater.inflate(R.layout.dialog_yes_no, container, false);

		((TextView)v.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
		((TextView)v.findViewById(R.id.text)).setText(getText(R.string.AskStartNewGame));

		v.findViewById(R.id.button_yes).setOnClickListener(this);
		v.findViewById(R.id.button_no).setOnClickListener(this);

		return v;
	}
}
