/*
 * Dialog with scrollable text and one OK button; it shows the navigator's what's-new text when
 * set, and each OK tap plays the click sound and dismisses.
 */
package com.cyvanor.soldanor.utils;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.soldanor.GameSettingsStore;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

public class OkDialog extends BaseDialogFragment implements View.OnClickListener
{
	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		// Clicks after detaching are ignored, so no sound plays.
		if (activity==null)
			return;

		activity.soundPlayer.playSound(R.raw.click);

		switch (v.getId()) {
			case R.id.button_ok:
				dismiss();
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dialog_ok, container, false);

		TextView tv = v.findViewById(R.id.text);
		tv.setMovementMethod(new ScrollingMovementMethod());
		// Text is left-aligned and vertically centered only when saveVersion is non-negative;
		// otherwise the layout's gravity stays.
		if (GameSettingsStore.saveVersion >= 0)
			tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		// When the navigator has no text, the layout's own text is kept.
		if (((MainActivity) getActivity()).navigator.getWhatsNewText() != null)
			tv.setText(((MainActivity) getActivity()).navigator.getWhatsNewText());

		v.findViewById(R.id.button_ok).setOnClickListener(this);

		return v;
	}
}
