/*
 * Lets the user pan and pinch-zoom a picked image behind a fixed square, then crops, shrinks and
 * encodes that square as the player's avatar. onLayout sizes the square and starts
 * loadSampledBitmap on a background thread. That thread publishes progressively sharper
 * downsampled bitmaps along with the initial scale and offsets; onTouch edits the offsets and
 * scale, and onDraw paints from them. Pressing OK only sets uploadPending, and the next onFrame
 * runs uploadAvatar, which sends or stores the bytes, caches the photo and navigates back on the
 * UI thread. onBackPressed sets cancelled, which stops further loading.
 */
package app.lobby;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.utils.DrawContext;

import app.game.Screen;
import app.game.TableFragment;
import app.soldanor.SettingsFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AvatarCropper extends TableFragment {
	private final Uri imageUri;
	/**
	 * Side of the crop square in screen pixels, half the smaller screen dimension.
	 */
	private int cropSize;
	/**
	 * Screen position of the scaled image's top-left corner relative to the crop square's
	 * top-left; clampOffset keeps both at or below 0.
	 */
	private int offsetX, offsetY;
	/**
	 * Screen pixels per full-image pixel, where the full image is imageWidth by imageHeight.
	 */
	private double scale;
	private Bitmap sampledBitmap;
	/**
	 * Smallest decode sample size allowed; onDraw raises it after a failed draw and starts a
	 * reload.
	 */
	private int minSampleSize = 1;
	private boolean bitmapLoaded = false;
	private boolean cancelled = false;
	private boolean uploadPending = false;
	private int dragStartOffsetX, dragStartOffsetY;
	private double pinchStartScale;
	/**
	 * Pointer positions at gesture start: two values for a drag, four for a pinch, null for a
	 * button press.
	 */
	private int[] touchStartPoints;
	/**
	 * Full image size in display orientation, after the EXIF rotation is applied.
	 */
	private int imageWidth, imageHeight;
	private int exifRotation;
	protected Fragment targetFragment;

	public AvatarCropper(Fragment targetFragment, Uri imageUri) {
		this.targetFragment = targetFragment;
		this.imageUri = imageUri;
	}

	private int backButtonX() {
		return scaleToScreen(2, 480);
	}

	private int okButtonX() {
		return screenWidth - getRoundButtonWidth() - scaleToScreen(2, 480);
	}

	private int buttonY() {
		return screenHeight - getRoundButtonHeight() - scaleToScreen(2, 480);
	}

	/**
	 * Keeps the scaled image covering the whole crop square: each offset lies between cropSize
	 * minus the scaled size and 0. For crop 500 and scaled width 667, offsetX stays within
	 * -167..0.
	 */
	private void clampOffset() {
		offsetX = Math.min(offsetX, 0);
		offsetY = Math.min(offsetY, 0);
		offsetX = Math.max(offsetX, cropSize - (int) (imageWidth * scale));
		offsetY = Math.max(offsetY, cropSize - (int) (imageHeight * scale));
	}

	private void drawAvatarFrame(DrawContext dc, int x, int y, int width, int height) {
		Bitmap frame = activity.cacheManager.getBitmap("ramka_avatar");
		Rect source = new Rect(0, 0, frame.getWidth(), frame.getHeight());
		Rect target = new Rect(x, y, x + width, y + height); // coord on screen
		dc.canvas.drawBitmap(frame, source, target, dc.paint);
	}

	/**
	 * Any failure while opening or parsing yields 0, meaning no rotation.
	 */
	private int readImageOrientation(Uri uri) {
		try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
			return ExifOrientationReader.readExifOrientation(stream);
		} catch (Throwable ex) {
		}
		return 0;
	}

	/**
	 * Hands the cached photo, keyed by the player's registry name, to a settings fragment target,
	 * then leaves through onBackPressed.
	 */
	private void notifyResult() {
		if (targetFragment instanceof SettingsFragment) {
			SettingsFragment sf = (SettingsFragment) targetFragment;
			sf.setAvatarImage(activity.cacheManager.getBitmap(activity.gameController.getRegistryName(activity.gameController.getMyPlayerId())));
		}
		onBackPressed();
	}

	/**
	 * Runs on a worker thread. It reads bounds first, swapping width and height for a 90 or 270
	 * degree rotation. It then decodes at halving sample sizes, so a coarse image appears quickly
	 * and sharper ones replace it. Any exception ends loading silently.
	 */
	private void loadSampledBitmap() {
		int w = 0, h = 0;
		try {
			BitmapFactory.Options opts;
			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			exifRotation = readImageOrientation(imageUri);
			try (InputStream stream = activity.getContentResolver().openInputStream(imageUri)) {
				BitmapFactory.decodeStream(stream, null, opts);
			}
			if (exifRotation > 0 && exifRotation % 90 != 0)
				exifRotation = 0; // reset if orientation is unknown
			w = opts.outWidth;
			h = opts.outHeight;
			if (exifRotation == 90 || exifRotation == 270) {
				int t = w;
				w = h;
				h = t;
			}
			imageWidth = w;
			imageHeight = h;
			int minInSampleSize = Math.max(1, minSampleSize);
			int size = minInSampleSize;
			// Picks the smallest power of two at which twice the crop size covers the longer side.
			// For crop 500 and a 4000x3000 image: 1000 < 4000 at 1, 2000 < 4000 at 2, stop at 4,
			// so decodes run at 4, 2 and 1.
			if (minSampleSize <= 1)
				for (size = 1; (cropSize * 2) * size < Math.max(w, h); size *= 2) ; // find minimal size
			opts.inJustDecodeBounds = false;
			// decode progressively sharper versions until the minimum sample size is passed
			for (; size >= minSampleSize && !cancelled; size /= 2) {
				try {
					opts.inSampleSize = size;
					Bitmap b;
					try (InputStream stream = activity.getContentResolver().openInputStream(imageUri)) {
						b = BitmapFactory.decodeStream(stream, null, opts);
					}
					if (b == null)
						continue;
					if (exifRotation > 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(exifRotation);
						b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
					}
					b.setDensity(Bitmap.DENSITY_NONE);
					if (size < minSampleSize)
						break;
					// If the decoded bitmap's orientation disagrees with the expected one, the
					// stored dimensions are swapped so they match what is drawn.
					if (b.getWidth() != b.getHeight() && (imageWidth < imageHeight) != (b.getWidth() < b.getHeight())) {
						int t = imageWidth;
						imageWidth = imageHeight;
						imageHeight = t;
					}
					// The first bitmap sets the initial view: the shorter side fills the square
					// and the longer side is centered. For crop 500 and 4000x3000, scale is 1/6,
					// scaled width is 666, offsetX is -83 and offsetY is 0.
					if (!bitmapLoaded) {
						scale = ((double) cropSize) / Math.max(1, Math.min(imageWidth, imageHeight));
						offsetX = ((int) (cropSize - imageWidth * scale)) / 2;
						offsetY = ((int) (cropSize - imageHeight * scale)) / 2;
						sampledBitmap = b;
						bitmapLoaded = true;
					} else if (!cancelled) {
						sampledBitmap = b;
					}
					dirty = true;
				} catch (OutOfMemoryError ex) {
					// Setting 0 makes the following halving stay at 0, which fails the loop
					// condition and keeps the current bitmap.
					size = 0; // stop trying sharper versions
				}
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Runs off the UI thread through onFrame; the crop square is converted from screen
	 * offsets into full-image pixels (aX, aY, aQ).
	 */
	private void uploadAvatar() {
		// For crop 500, scale 1/6 and offsetX -83, this gives aX 498 and aQ 3000 image pixels.
		int

				aX = (int) (-offsetX / scale),
				aY = (int) (-offsetY / scale),
				aQ = (int) (cropSize / scale);
		Bitmap bitmap = sampledBitmap;
		// sampleRatio is the ratio of full image size to sampled bitmap size; above 1 the original is
		// re-decoded for a sharper crop, unless the crop is already large enough.
		float sampleRatio = (float) Math.max(imageWidth, imageHeight) / Math.max(bitmap.getWidth(), bitmap.getHeight());
		Bitmap aResult;
		// The region decoder is skipped when the sampled bitmap already holds at least 400 pixels
		// across the crop or is not downsampled; the crop then comes from sampledBitmap below.
		if (aQ / sampleRatio >= 400 || sampleRatio <= 1)
			aResult = null;
		else {
			BitmapFactory.Options aOpts = new BitmapFactory.Options();
			aOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			int i;
			// Finds the smallest power of two that brings the region side to 800 or less; aQ 3000
			// gives 4 (750).
			for (i = 1; aQ / i > 800; i *= 2)
				;
			try {
				aOpts.inSampleSize = i;
				int w, h;
				w = imageWidth;
				h = imageHeight;
				// Swaps back to the source orientation, since the region decoder works on
				// unrotated pixels.
				if (exifRotation == 90 || exifRotation == 270) {
					int q;
					q = w;
					w = h;
					h = q;
				}
				BitmapRegionDecoder aDecoder;
				try (InputStream stream = activity.getContentResolver().openInputStream(imageUri)) {
					aDecoder = BitmapRegionDecoder.newInstance(stream, true);
				}
				int m;
				// m is the region side, limited to the image's shorter side.
				m = Math.min(aQ, Math.min(w, h));
				// map the crop square onto the unrotated source image
				int regionX, regionY;
				switch (exifRotation) {
					case 0:
					default:
						regionX = aX;
						regionY = aY;
						break;
					case 90:
						regionX = aY;
						regionY = h - aX - m;
						break;
					case 270:
						regionX = w - aY - m;
						regionY = aX;
						break;
					case 180:
						regionX = w - aX - m;
						regionY = h - aY - m;
						break;
				}
				// Keeps the region inside the source image after the rotation mapping.
				regionX = Math.min(Math.max(0, regionX), w - m);
				regionY = Math.min(Math.max(0, regionY), h - m);
				aResult = aDecoder.decodeRegion(new Rect(regionX, regionY, regionX + m, regionY + m), aOpts);
				aDecoder.recycle();
			} catch (Throwable ex) {
				aResult = null;
			}
			try {
				if (exifRotation > 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(exifRotation);
					float k;
					// Rotates the region upright and shrinks it to at most 200 pixels in the same
					// pass. A null region throws here, the throw is caught, and the fallback below
					// handles it.
					k = Math.min(1, 200f / aResult.getWidth());
					matrix.postScale(k, k);
					aResult = Bitmap.createBitmap(aResult, 0, 0, aResult.getWidth(), aResult.getHeight(), matrix, true);
				}
			} catch (Throwable ex) {
				// keep the unrotated region
			}
		}
		if (aResult == null) {
			Matrix matrix = new Matrix();
			float k;
			// Crops from the sampled bitmap, converting image pixels to bitmap pixels by
			// sampleRatio and scaling so the side is at most 200. For aQ 3000 and ratio 4, the
			// side is 750 and k is 0.267.
			k = aQ / sampleRatio;
			k = Math.min(1, 200f / k);
			matrix.postScale(k, k);
			aResult = Bitmap.createBitmap(bitmap, (int) (aX / sampleRatio), (int) (aY / sampleRatio), (int) (aQ / sampleRatio), (int) (aQ / sampleRatio), matrix, true);
		}
		// A region decoded with no rotation is not scaled above, so the avatar is forced to
		// 200x200 here.
		if (aResult.getWidth() > 200)
			aResult = Bitmap.createScaledBitmap(aResult, 200, 200, true);
		boolean aJPEG = false;
		aResult.setDensity(Bitmap.DENSITY_NONE);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG at quality 90 is tried only for opaque bitmaps; a failure discards partial output
		// and falls back to PNG.
		if (!aResult.hasAlpha())
			try {
				aJPEG = aResult.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			} catch (Exception ex) {
				stream = new ByteArrayOutputStream();
				aJPEG = false;
			}
		if (!aJPEG) {
			aResult.compress(Bitmap.CompressFormat.PNG, 50, stream);
		}
		byte[] avatarBytes = stream.toByteArray();
		// When not connected, the bytes are stored in pendingToken instead of being sent.
		if (activity.gameController.smartFox.isConnected())
			activity.gameController.sendPendingToken(avatarBytes);
		else
			activity.gameController.pendingToken = avatarBytes;
		int frameSize = getImageHeight("ramka_avatar");
		// The cache receives a copy scaled to the avatar frame image's height.
		activity.cacheManager.applyPhoto(activity.gameController.getMyPlayerId(), Bitmap.createScaledBitmap(aResult, frameSize, frameSize, true), true);
		uploadPending = false;
		// notifyResult touches fragments and navigation, so it is posted to the UI thread.
		activity.runOnUiThread( () -> notifyResult() );
	}

	@Override
	public void onLayout() {
		super.onLayout();
		// The crop size is set before the loader starts because the loader reads it.
		cropSize = Math.min(screenWidth, screenHeight) / 2;
		new Thread(() -> loadSampledBitmap()).start();
	}

	@Override
	public void onTouch(MotionEvent event) {
		super.onTouch(event);
		final int action = event.getActionMasked();
		// A new or lifted pointer resets the gesture baseline to the current offsets and scale.
		// Going from one finger to two, or back, then continues from the image's current position
		// instead of jumping.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			dragStartOffsetX = offsetX;
			dragStartOffsetY = offsetY;
			// A one-finger press on a button clears touchStartPoints, so no drag starts and the
			// matching ACTION_UP counts as a button press.
			if (event.getPointerCount() == 1 && (isInRoundButton(okButtonX(), buttonY()) || isInRoundButton(backButtonX(), buttonY()))) {
				touchStartPoints = null;
				return;
			}
			pinchStartScale = scale;
			if (event.getPointerCount() > 1)
				touchStartPoints = new int[]{(int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1)};
			else if (event.getPointerCount() == 1)
				touchStartPoints = new int[]{(int) event.getX(0), (int) event.getY(0)};
			else
				touchStartPoints = null;
		}
		if (action == MotionEvent.ACTION_UP && touchStartPoints == null) { // single press
			if (isInRoundButton(okButtonX(), buttonY()) && bitmapLoaded)
				uploadPending = true;
			if (isInRoundButton(backButtonX(), buttonY()))
				onBackPressed();
			return;
		}
		// A drag moves the image by the finger's displacement from its start point.
		if (touchStartPoints != null && touchStartPoints.length == 2 && event.getPointerCount() == 1) {
			offsetX = dragStartOffsetX + (int) event.getX(0) - touchStartPoints[0];
			offsetY = dragStartOffsetY + (int) event.getY(0) - touchStartPoints[1];
			clampOffset();
		} else if (touchStartPoints != null && touchStartPoints.length == 4 && event.getPointerCount() > 1) {
			int ax = (int) event.getX(1) - (int) event.getX(0);
			int ay = (int) event.getY(1) - (int) event.getY(0);
			int bx = touchStartPoints[2] - touchStartPoints[0];
			int by = touchStartPoints[3] - touchStartPoints[1];
			double distance = Math.sqrt(ax * ax + ay * ay);
			double startDistance = Math.sqrt(bx * bx + by * by);
			// Zoom is the ratio of the current finger distance to the starting distance, applied
			// to the scale at pinch start; max(1, startDistance) avoids division by zero.
			scale = (distance / Math.max(1, startDistance)) * pinchStartScale;
			// the image must always cover the crop square
			scale = Math.max(scale, Math.max(cropSize / (double) imageWidth, cropSize / (double) imageHeight));
			// Keeps the image point under the starting finger midpoint under the current midpoint.
			// sx is the vector from the start midpoint to the image's left edge, stretched by the
			// zoom ratio; adding the current midpoint and subtracting the square's left edge gives
			// the new offset. With the square left at 100, offset 0, start midpoint 300, zoom
			// doubled and midpoint unchanged: sx is -400 and offsetX is -200.
			double sx = ((screenWidth - cropSize) / 2 + dragStartOffsetX - (touchStartPoints[0] + touchStartPoints[2]) / 2) * scale / pinchStartScale,
					dx = sx + (event.getX(0) + event.getX(1)) / 2.0 - (screenWidth - cropSize) / 2,
					sy = ((screenHeight - cropSize) / 2 + dragStartOffsetY - (touchStartPoints[1] + touchStartPoints[3]) / 2) * scale / pinchStartScale,
					dy = sy + (event.getY(0) + event.getY(1)) / 2.0 - (screenHeight - cropSize) / 2;
			offsetX = (int) dx;
			offsetY = (int) dy;
			clampOffset();
		}
	}

	@Override
	public void onDraw(DrawContext dc) {
		// Offsets, scale and bitmap are copied into locals because the loader thread may replace
		// them mid-frame.
		drawBackground(dc);
		int aOX = offsetX,
				aOY = offsetY;
		double aScale = scale;
		Bitmap bitmap = sampledBitmap;
		if (bitmap != null) {
			int aScrSX = (screenWidth - cropSize) / 2,
					aScrSY = (screenHeight - cropSize) / 2,
					aBmSX = bitmap.getWidth(),
					aBmSY = bitmap.getHeight();
			Rect from = new Rect(0, 0, aBmSX, aBmSY);
			Rect to = new Rect(
					aOX + aScrSX,
					aOY + aScrSY,
					aOX + aScrSX + (int) (aScale * imageWidth),
					aOY + aScrSY + (int) (aScale * imageHeight)
			);
			int drawn = 0;
			try {
				dc.canvas.drawBitmap(bitmap, from, to, dc.paint);
				drawn++;
			} catch (Throwable ex) {
			}
			// Four translucent strips dim the image outside the square: left and right span the
			// full image height, top and bottom only the square's width.
			dc.paint.setColor(0x60000000);
			int aMargin = Math.max(1, cropSize / 50);
			dc.fillRect(to.left, to.top, -aOX, (int) ((aScale * imageHeight))); // left
			dc.fillRect(aScrSX, to.top, cropSize, -aOY); // top
			// The bottom strip starts aMargin above the square's bottom edge.
			dc.fillRect(aScrSX,
					aScrSY + cropSize - aMargin,
					cropSize,
					(int) (aScale * imageHeight) + aOY - (cropSize - aMargin)
			); // bottom
			dc.fillRect(aScrSX + cropSize, to.top, (int) (aScale * imageWidth) + aOX - cropSize, (int) (aScale * imageHeight)); // right
			dc.setColor(0);
			drawAvatarFrame(dc, aScrSX, aScrSY, cropSize, cropSize);
			// drawing failed, reload with a larger sample size
			if (drawn == 0 && !cancelled) {
				// The new minimum is twice the ratio of full width to bitmap width, using integer
				// division. A 4000-wide image drawn from a 4000-wide bitmap moves to 2, and a
				// reload starts only when this raises the minimum.
				if (minSampleSize < imageWidth / bitmap.getWidth() * 2) {
					minSampleSize = Math.max(minSampleSize, imageWidth / bitmap.getWidth() * 2);
					new Thread(() -> loadSampledBitmap()).start();
				}
			}
		}
		drawRoundButton(dc, "key_OK", okButtonX(), buttonY());
		drawRoundButton(dc, "key_back", backButtonX(), buttonY());
	}

	@Override
	public boolean onBackPressed() {
		// Stops the loader loop and keeps it from replacing the bitmap.
		cancelled = true;
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			// Returns to the target fragment only while connected; otherwise it shows the menu
			// screen and then the online screen.
			if (targetFragment != null && activity.gameController.smartFox.isConnected())
				activity.navigator.showMainFragment(targetFragment);
			else {
				activity.showScreen(Screen.MENU);
				activity.showScreen(Screen.ONLINE);
			}
		}
		return true;
	}

	@Override
	public void markDirty() {
		// Rescales offsets and scale in proportion when the crop size changes, so the same image
		// area stays inside the square. Going from crop 500 to 400 turns offsetX -100 into -80 and
		// scale 0.2 into 0.16.
		int aLastCropSize = cropSize;
		cropSize = Math.min(screenWidth, screenHeight) / 2;
		if (cropSize != aLastCropSize && bitmapLoaded) {
			offsetX = offsetX * cropSize / aLastCropSize;
			offsetY = offsetY * cropSize / aLastCropSize;
			scale = scale * cropSize / aLastCropSize;
		}
		dirty = true;
	}

	@Override
	public void onFrame(int elapsed) {
		if (uploadPending)
			uploadAvatar();
	}
}
