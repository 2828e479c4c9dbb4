/*
 * Adapter that renders the preset sample colors as gradient swatches from makeGradient, followed
 * by one item showing a square hue sweep. Positions double as item ids and getItem returns null,
 * so callers work from the position alone.
 */
package com.cyvanor.soldanor.utils;

import static app.game.TableFragment.screenHeight;
import static app.game.TableFragment.screenWidth;
import static app.soldanor.BitmapCache.makeGradient;
import static java.lang.Math.min;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvanor.soldanor.R;

public class ColorSampleAdapter extends BaseAdapter {
	// Preset sample colors; one extra item after them shows a color wheel
	public static int[] colors = {
			0x0090ff, 0x077ff6, 0x315bf8,
			0x484cec, 0x0232b8, 0xff, 0x5145b7, 0x4f1996, 0x431a89, 0x5018fc,
			0x59106a, 0x6000ff, 0xb45be2, 0xea27b2, 0x260013, 0xff0050,
			0xff0000, 0xf66444, 0xff5000, 0xd24811, 0xf0740d, 0xe89d74, 0x7e3e08,
			0x96893f, 0xa000, 0x5ccc6d
	};
	Context context;

	public ColorSampleAdapter(Context c) {
		context = c;
	}

	@Override
	public int getCount() {
		// The extra position after the presets is the hue sweep.
		return colors.length + 1;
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
	public View getView(int i, View convertView, ViewGroup parent) {
		// Recycled views are reused as they are; the root of the color_sample layout must be an
		// ImageView for the cast below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.color_sample, parent, false);
		}

		// The sweep's side is one tenth of the shorter screen side.
		int width = min(screenWidth, screenHeight);
		width = width * 10 / 100;

		ImageView v = (ImageView) convertView;
		if (i < colors.length)
			v.setImageDrawable(makeGradient(colors[i]));
		else {
			// A new bitmap is made on each call, and the sweep centered at r fills the whole
			// square, so it is not clipped to a circle.
			Bitmap rainbow = Bitmap.createBitmap(width, width, Config.ARGB_8888);
			DrawContext dc = new DrawContext(new Canvas(rainbow));
			float r = width / 2;
			SweepGradient gradient = new SweepGradient(r, r, new int[] { 0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000 }, null);
			Paint paint = new Paint();
			paint.setShader(gradient);
			dc.canvas.drawRect(0, 0, width, width, paint);
			v.setImageBitmap(rainbow);
		}

		return convertView;
	}
}
