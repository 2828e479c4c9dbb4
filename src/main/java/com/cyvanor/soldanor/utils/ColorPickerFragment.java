/*
 * Shows a hue and saturation wheel beside a vertical shade strip, and writes the picked color into
 * the shared static tableColor. After each change it asks the navigator to repaint the container
 * background. Touching the wheel stores the wheel color itself in tableColor and its brightest
 * form in selectedColor, which becomes the top of the strip. Touching the strip stores
 * selectedColor scaled down toward black. refreshFromColor works the other way, from tableColor
 * back to marker positions, and it reads radius, which createWheelBitmap sets, so the wheel must
 * be built first.
 */
package com.cyvanor.soldanor.utils;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static app.game.TableFragment.screenHeight;
import static app.game.TableFragment.screenWidth;
import static app.soldanor.GameSettingsStore.tableColor;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

public class ColorPickerFragment extends Fragment implements BackHandler, OnTouchListener, android.view.View.OnClickListener {
	private View root;
	/**
	 * Brightest form of the current color, as 0xRRGGBB with no alpha and its largest byte at 255;
	 * it tops the shade strip and is what strip touches scale.
	 */
	private int selectedColor;
	/**
	 * Half the wheel bitmap side in pixels, set by createWheelBitmap and used to place the circle
	 * marker and size the strip before layout.
	 */
	private float radius;
	private final int pickerMode = 2;
	/**
	 * Gray 0x808080 with a zero alpha byte, so as a color int it is fully transparent; it is the
	 * outer end of the wheel's gray fade.
	 */
	private final int midGray = 128 * 65536 + 128 * 256 + 128;

	// Maps an offset from the wheel center to an RGB color: the angle picks the hue,
	// the distance picks the saturation, from gray at the center to full color at the rim.
	// With saturate set, the color is scaled so that its strongest channel is 255.
	private int polarToRgb(int x, int y, int inputRadius, boolean saturate) {
		// Angle in thirds of a turn, in (-1.5, 1.5]; y is negated because screen y grows downward,
		// so 0 points right and 0.75 points straight up.
		double angle = atan2(-y, x) / (PI * 2 / 3);
		double dist = sqrt(x * x + y * y);
		// Saturation reaches its cap 2 px inside the rim, as in the wheel drawing; the .9999 cap
		// keeps a full channel at about 255.99 so the int cast never gives 256.
		double sat = (dist / (inputRadius - 2));
		sat = min(.9999, sat);

		double offFactor = (1 - sat) * 128;
		double r = offFactor + sat * max(0, min(256, (int) ((1 - abs(angle)) * 512)));
		// The first channel was taken from the signed angle, so it spans both sides of 0; wrapping
		// to [0, 3) lets the peaks at 1 and 2 be reached from either side, e.g. straight up at the
		// rim gives about 128, 255, 0.
		if (angle < 0)
			angle = 3 + angle;
		double g = offFactor + sat * max(0, min(256, (int) ((1 - abs(angle - 1)) * 512)));
		double b = offFactor + sat * max(0, min(256, (int) ((1 - abs(angle - 2)) * 512)));
		int ir = (int) r, ig = (int) g, ib = (int) b;

		// The center gray 128, 128, 128 becomes white; the peak is at least 128, since the
		// strongest channel is 128 + 128 × saturation.
		if (saturate) {
			int peak = max(max(ir, ig), ib);
			ir = ir * 255 / peak;
			ig = ig * 255 / peak;
			ib = ib * 255 / peak;
		}

		// ir goes to the high byte and no alpha byte is set.
		return (ir << 16) + (ig << 8) + ib;
	}

	private Bitmap createWheelBitmap() {
		int bitmapWidth;
		bitmapWidth = min(screenWidth, screenHeight);
		// Two thirds of the shorter screen side, made odd so the wheel has a single center pixel.
		bitmapWidth = bitmapWidth * 2 / 3;
		if (bitmapWidth % 2 == 0)
			bitmapWidth++;
		radius = bitmapWidth / 2f;

		Bitmap palette = Bitmap.createBitmap(bitmapWidth, bitmapWidth, Config.ARGB_8888);
		DrawContext dc = new DrawContext(new Canvas(palette));
		// 0xff00ff has a zero alpha byte, so the corners outside the circle stay transparent.
		palette.eraseColor(0xff00ff);
		float r = bitmapWidth / 2f;
		SweepGradient gradient = new SweepGradient(bitmapWidth / 2f, bitmapWidth / 2f,
				new int[] { 0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000 }, null);
		// Opaque gray at the center fading to transparent 2 px inside the rim, laid over the hue
		// sweep so colors turn gray toward the center, as polarToRgb computes them.
		RadialGradient graph =
				new RadialGradient(bitmapWidth / 2f - .5f, bitmapWidth / 2f - .5f, radius - 2, 0xff808080, midGray, Shader.TileMode.CLAMP);
		// Mask that is opaque up to 2 px from the rim and then falls to zero alpha at the rim;
		// under SRC_IN only its alpha counts, which softens the circle's edge.
		RadialGradient transparency =
				new RadialGradient(bitmapWidth / 2f - .5f, bitmapWidth / 2f - .5f, radius, new int[] {
						0xff000000, 0xff000000, 0x0000000 + 255
				}, new float[] {
						0, (radius - 2) / radius, 1
				}, Shader.TileMode.CLAMP);
		ComposeShader over = new ComposeShader(gradient, graph, PorterDuff.Mode.SRC_OVER);
		ComposeShader in = new ComposeShader(transparency, over, PorterDuff.Mode.SRC_IN);

		Paint drawPaint = new Paint();
		drawPaint.setStyle(Paint.Style.FILL);
		drawPaint.setShader(in);
		dc.canvas.drawCircle(r, r, radius, drawPaint);
		return palette;
	}

	private Drawable createShadeDrawable(int rgb) {
		// Opaque rgb at the top fading to opaque black at the bottom; adding 0xff000000 as alpha
		// needs rgb to carry no alpha byte.
		Orientation orientation = Orientation.TOP_BOTTOM;
		GradientDrawable shade = new GradientDrawable(orientation, new int[] {
				0xff000000 + rgb, 0xff000000
		});
		return shade;
	}

	private void positionGradientMarker(int y) {
		View marker = root.findViewById(R.id.gradient_marker);
		// Before the first layout the marker is unmeasured, so it is measured at its natural size
		// to get the height used for centering.
		if (marker.getMeasuredWidth() == 0)
			marker.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		y -= marker.getMeasuredHeight() / 2;
		MarginLayoutParams layout = (MarginLayoutParams) marker.getLayoutParams();
		layout.setMargins(0, y, 0, 0);
		marker.requestLayout();
	}

	private void positionCircleMarker(int x, int y) {
		View marker = root.findViewById(R.id.circle_marker);
		if (marker.getMeasuredWidth() == 0)
			marker.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The margins center the marker on x, y within its parent.
		x -= marker.getMeasuredWidth() / 2;
		y -= marker.getMeasuredHeight() / 2;
		MarginLayoutParams layout = (MarginLayoutParams) marker.getLayoutParams();
		layout.setMargins(x, y, 0, 0);
		marker.requestLayout();
	}

	// Updates the shade strip and moves the markers to match the stored color.
	private void refreshFromColor(boolean copyStoredColor) {
		int[] component = new int[3];
		// tableColor holds the chosen color with component 0 in the low byte.
		int cycle = tableColor;
		for (int i = 0; i < 3; i++)
			component[i] = cycle >> (i * 8) & 255;
		int maxComponent = 0;
		for (int i = 0; i < 3; i++)
			maxComponent = max(maxComponent, component[i]);
		// Scales the stored color so its largest byte is 255, e.g. 0x402010 gives 16, 32, 64 with
		// max 64 and becomes 0xff7f3f; black keeps the earlier selectedColor, or white if there
		// was none.
		if (copyStoredColor) {
			if (maxComponent > 0) {
				selectedColor = 0;
				for (int i = 0; i < 3; i++)
					selectedColor += component[i] * 255 / maxComponent << (i * 8);
			} else if (selectedColor == 0)
				selectedColor = 255 * 256 * 256 + 255 * 256 + 255;
		}

		ImageView colorGradient = root.findViewById(R.id.color_gradient);
		colorGradient.setImageDrawable(createShadeDrawable(selectedColor));
		int distance;
		// Before layout the strip height is 0, so the wheel diameter is used instead.
		if ((distance = colorGradient.getHeight()) == 0)
			distance = (int) radius * 2;
		else
			distance -= colorGradient.getPaddingTop() + colorGradient.getPaddingBottom();
		// A largest byte of 255 puts the marker at the top and 0 at the bottom; max 64 over 300 px
		// gives 300 × 191 / 255 = 224.
		int gradientDistance = distance * (255 - maxComponent) / 255;
		positionGradientMarker(colorGradient.getPaddingTop() + gradientDistance);

		// Wheel touches have already placed the circle marker at the finger.
		if (!copyStoredColor)
			return;

		int minComponent = 255;
		for (int i = 0; i < 3; i++)
			minComponent = min(minComponent, component[i]);
		int mainComponent = 0;
		// The largest byte (ties keep the lower index) picks one of three hue sectors, and the
		// larger of the other two picks the side of it.
		for (int i = 1; i < 3; i++)
			if (component[i] > component[mainComponent])
				mainComponent = i;
		int medComponent = -1;
		for (int i = 0; i < 3; i++)
			if (i != mainComponent)
				if (medComponent < 0 || component[i] > component[medComponent])
					medComponent = i;

		// Byte 2, the high byte, sits at angle 0, byte 1 at 2π/3 and byte 0 at 4π/3, matching
		// polarToRgb.
		double angle = (2 - mainComponent) * PI * 2 / 3;
		if (maxComponent > minComponent) {
			// Offset within the sector, up to π/3: for 16, 32, 64 it is (32 − 16) / 48 × π/3 =
			// π/9, added since byte 1 is not (2 + 1) % 3, so the angle is 20 degrees.
			double offFactor = component[medComponent] - minComponent;
			offFactor *= PI / 3;
			offFactor /= maxComponent - minComponent;
			if (medComponent == (mainComponent + 1) % 3)
				angle -= offFactor;
			else
				angle += offFactor;
		}

		int lightness = maxComponent - minComponent;
		double saturation = 0;
		if (lightness > 0) {
			// Distance from the center: 0 for gray and radius − 2 when the smallest byte is 0; for
			// 16, 32, 64 it is (radius − 2) × 6144 / 10224, about 0.6 of the way.
			saturation = (radius - 2) * 128 * lightness / (255 * minComponent + 128 * lightness);
		}

		View colorsCircle = root.findViewById(R.id.colors_circle);
		// Sine is subtracted because screen y grows downward, as in polarToRgb.
		double cx = colorsCircle.getPaddingLeft() + radius + saturation * cos(angle);
		double cy = colorsCircle.getPaddingTop() + radius - saturation * sin(angle);
		positionCircleMarker((int) cx, (int) cy);
	}

	@Override
	public boolean onBackPressed() {
		// Returns true so the back press counts as handled even when there is no activity.
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
			activity.navigator.resumeGameIfVisible(this);
		return true;
	}

	@Override
	public void onClick(View v) {
		// Wheel and strip touches are consumed by onTouch, so only taps elsewhere on the root
		// close the picker, with a click sound.
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;
		activity.soundPlayer.playSound(R.raw.click);
		onBackPressed();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup layout, Bundle bundle) {
		root = inflater.inflate(R.layout.color_picker, layout, false);
		// The wheel is built before refreshFromColor, which reads the radius that
		// createWheelBitmap sets.
		ImageView image = root.findViewById(R.id.colors_circle);
		image.setImageBitmap(createWheelBitmap());
		refreshFromColor(true);

		root.findViewById(R.id.colors_circle).setOnTouchListener(this);
		root.findViewById(R.id.color_gradient).setOnTouchListener(this);
		root.setOnClickListener(this);

		MainActivity activity = (MainActivity) getActivity();
		activity.navigator.updateContainerBackground();

		return root;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Points outside the view, e.g. from a drag that left it, are consumed but ignored.
		if (x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight())
			return true;

		if (v.getId() == R.id.colors_circle) {
			// Half the content height plus one; offsets are measured from the view center.
			int pickRadius = v.getBottom() - v.getTop() - v.getPaddingTop() - v.getPaddingBottom();
			pickRadius = pickRadius / 2 + 1;
			int cx = x - v.getWidth() / 2;
			int cy = y - v.getHeight() / 2;
			if (cx * cx + cy * cy < pickRadius * pickRadius) {
				// The strip gets the brightest form and the table gets the wheel color itself;
				// refreshFromColor(false) then moves the gradient marker to the new color's
				// largest byte and leaves the circle marker at the finger.
				selectedColor = polarToRgb(cx, cy, pickRadius, true);
				tableColor = polarToRgb(cx, cy, pickRadius, false);
				MainActivity activity = (MainActivity) getActivity();
				activity.navigator.updateContainerBackground();
				positionCircleMarker(x, y);
				refreshFromColor(false);
			}
		}
		if (v.getId() == R.id.color_gradient) {
			if (y < v.getPaddingTop() || y > v.getHeight() - v.getPaddingBottom())
				return true;
			// The ratio is 1 at the top padding edge and 0 at the bottom, so e.g. 0.5 turns
			// 0xff7f3f into 0x7f3f1f.
			double ratio = y - v.getPaddingTop();
			ratio /= v.getHeight() - v.getPaddingTop() - v.getPaddingBottom();
			ratio = 1 - ratio;
			int r, g, b;
			int segment = 0 * 8;
			r = selectedColor >> segment & 255;
			// Compound assignment truncates each scaled byte toward zero, and each byte keeps its
			// position in tableColor.
			r *= ratio;
			segment += 8;
			g = selectedColor >> segment & 255;
			g *= ratio;
			segment += 8;
			b = selectedColor >> segment & 255;
			b *= ratio;
			tableColor = r + (g << 8) + (b << 16);
			MainActivity activity = (MainActivity) getActivity();
			activity.navigator.updateContainerBackground();
			positionGradientMarker(y);
		}
		return true;
	}
}
