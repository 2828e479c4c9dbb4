/*
 * Renders cards from sprite sheets of 6 columns by 4 rows, extending the bitmap cache with a
 * darkened copy for disabled cards and a custom sheet sized to match a built-in one. The size of
 * one card comes from the last sheet loaded through the base loader and is read again from the
 * current style's sheet after an eviction. drawCard clips to one cell and shifts the whole sheet
 * so that the wanted card lands at the given point.
 */
package app.soldanor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.utils.DrawContext;

public class CardRenderer extends BitmapCache {

	private int cardWidth, cardHeight;

	public CardRenderer(MainActivity a) {
		super(a);
	}

	@Override
	int spriteColumns() {
		return 6;
	}

	@Override
	public Bitmap loadBitmap(String key) {
		// A DARK_ key draws the named sheet, which getBitmap also caches, then draws it again
		// through a translucent black filter that SRC_IN limits to the sheet's own pixels, so
		// transparent areas stay clear.
		if (key.startsWith("DARK_")) {
			Bitmap b = getBitmap(key.substring(5));
			Bitmap darkb = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(darkb);
			DrawContext dc = new DrawContext(c);
			dc.drawBitmap(b, 0, 0, 20);
			dc.paint.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));
			dc.drawBitmap(b, 0, 0, 20);
			dc.paint.setColorFilter(null);
			return darkb;
		}
		if (key.equals("cards_3")) {
			// scaled to the size of the matching built-in card sheet
			byte[] data = activity.assetLoader.loadAsset(key + ".png").data;
			if (data == null || data.length == 0) {
				return null;
			} else {
				Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Uses the built-in sheet of the current style, or style 0 when that is 3 or
				// above; loading it also sets the card size, which fits the custom sheet because
				// it gets the same dimensions.
				Bitmap defb = getBitmap(key.replace("3", Integer.toString(GameSettingsStore.cardStyle < 3 ? GameSettingsStore.cardStyle : 0)));
				int w = defb.getWidth(), h = defb.getHeight();
				if (w != b.getWidth() || h != b.getHeight())
					b = Bitmap.createScaledBitmap(b, w, h, true);
				return b;
			}
		}
		return super.loadBitmap(key);
	}

	@Override
	public synchronized void evictCache(boolean cards, boolean photos, boolean now) {
		// Zeroing the sizes makes the next getCardWidth or getCardHeight read them from the
		// current style's sheet.
		cardWidth = cardHeight = 0;
		super.evictCache(cards, photos, now);
	}

	@Override
	public void setCardSize(String key, int w, int h) {
		// Divides by the 6 columns and 4 rows of the sheet; the key is not used, so the last sheet
		// loaded decides.
		cardWidth = w / 6;
		cardHeight = h / 4;
	}

	public int getCardHeight() {
		// A size of 0 means not yet known; this covers a sheet that was already cached, so loading
		// it did not call setCardSize.
		if (cardHeight <= 0)
			cardHeight = getBitmap("cards_" + GameSettingsStore.cardStyle).getHeight() / 4;
		return cardHeight;
	}

	public int getCardWidth() {
		if (cardWidth <= 0)
			cardWidth = getBitmap("cards_" + GameSettingsStore.cardStyle).getWidth() / 6;
		return cardWidth;
	}

	public void drawCard(DrawContext dc, int num, int x, int y, int maxCards, boolean enabled) {
		int save_x0 = dc.getClipLeft(), save_y0 = dc.getClipTop(), save_x1 = dc.getClipWidth(), save_y1 = dc.getClipHeight();
		// Column per rank: 0 maps to 0, 4 to 1, 5 to 5, and 1 to 3 to columns 2 to 4. Rank 2 of
		// suit 1 with 100x150 cells is column 3, so the sheet is drawn at (x-300, y-150).
		int col = 0;
		switch (SoldanorRound.rankOf(num)) {
		case 0:
			col = 0;
			break;
		case 4:
			col = 1;
			break;
		case 5:
			col = 5;
			break;
		default:
			col = 2 + SoldanorRound.rankOf(num) - 1;
		}
		// Only one cell shows inside this clip; the saved clip is put back after drawing.
		dc.clipRect(x, y, getCardWidth(), getCardHeight());
		// maxCards picks which cards_ sheet is used, and disabled cards come from its DARK_ copy.
		if (!enabled)
			dc.drawBitmap(getBitmap("DARK_cards_" + maxCards), x - col * getCardWidth(), y - SoldanorRound.suitOf(num) * getCardHeight(), 20);
		else {
			dc.drawBitmap(getBitmap("cards_"+maxCards), x - getCardWidth() * col, y - SoldanorRound.suitOf(num) * getCardHeight(), 20);
			if (!enabled) {
				dc.paint.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));
				dc.drawBitmap(getBitmap("cards_" + maxCards), x - col * getCardWidth(), y - SoldanorRound.suitOf(num) * getCardHeight(), 20);
				dc.paint.setColorFilter(null);
			}
		}
		dc.clipRect(save_x0, save_y0, save_x1, save_y1);
	}

}
