/*
 * Adapter with four items, each showing a fan of six sample cards that the cache manager draws in
 * style i. getView renders that fan into a bitmap on an ImageView. getDropDownView puts the same
 * image into a dropdown_item row and sets the row's radio button from the list's checked state.
 */
package com.cyvanor.soldanor.utils;

import static app.game.TableFragment.screenHeight;
import static app.game.TableFragment.screenWidth;
import static app.soldanor.SoldanorRound.cardIndexOf;
import static java.lang.Math.min;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

public class GradientDropDownAdapter extends BaseAdapter {
	MainActivity activity;

	public GradientDropDownAdapter(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// Fixed count of four items, positions 0 to 3, each passed to drawCard as the style.
		return 4;
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getDropDownView(int index, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.dropdown_item, parent, false);
		}
		
		LinearLayout layout = (LinearLayout) convertView;
		ImageView drawing = layout.findViewById(R.id.imageView);
		// The row's ImageView is handed to getView as convertView, so the fan is drawn into it;
		// getView does not use the parent it is given.
		getView(index, drawing, layout);
		
		// Only a ListView parent tracks checked items; under any other parent the radio button
		// keeps its previous state.
		if (parent instanceof ListView) {
			RadioButton button = layout.findViewById(R.id.radioButton);
			ListView list = (ListView) parent;
			boolean checked = list.isItemChecked(index);
			button.setChecked(checked);
		}

		return layout;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = new ImageView(activity);
		
		int cardWidth = activity.cacheManager.getCardWidth();
		int count = 6;
		// The fan is six card widths wide, capped at half the shorter screen side.
		int stackWidth = min(screenWidth, screenHeight) / 2;
		stackWidth = min(cardWidth * count, stackWidth);
		
		ImageView v = (ImageView) convertView;
		int cardHeight = activity.cacheManager.getCardHeight();
		// If bitmap creation or drawing throws, e.g. for a zero width, the view is returned
		// without a new image.
		try {
			Bitmap stack = Bitmap.createBitmap(stackWidth, cardHeight, Config.ARGB_8888);
			DrawContext dc = new DrawContext(new Canvas(stack));
			// 0xff00ff has a zero alpha byte, so the gaps around the cards stay transparent.
			stack.eraseColor(0xff00ff);
			// Fan of sample cards drawn with card back style i
			for (int k = 0; k < count; k++)
				activity.cacheManager.drawCard(dc, cardIndexOf(5 - k, k * 4 / count), (stackWidth - cardWidth) * k / (count - 1), 0, i, true);
	
			v.setImageBitmap(stack);
		} catch (Exception ex) {}

		return v;
	}
}
