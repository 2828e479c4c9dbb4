/*
 * Thin drawing layer over a Canvas with one shared Paint, used for nine-patches, aligned bitmaps,
 * frames, rectangles and text that may contain emoji. The canvas density is set to none so bitmaps
 * draw at their pixel size without density scaling. Alignment is given as bit flags; clipping is
 * kept to a single saved level by restoring to count 1 before each new clip. Color, style and
 * typeface set on the paint persist across calls.
 */
package com.cyvanor.soldanor.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Spanned;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;

import java.text.Bidi;

public class DrawContext {
	public Canvas canvas;
	/**
	 * Shared by all draw calls, so style and color changes carry over to later calls.
	 */
	public Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	private final Rect boundsRect = new Rect();
	private final Rect paddingRect = new Rect();

	public DrawContext(Canvas c) {
		canvas = c;
		canvas.setDensity(Bitmap.DENSITY_NONE);
	}

	/**
	 * Treats x, y, width, height as the content area: it grows outward by the drawable's padding,
	 * then up to the minimum size, centered. Example: padding 4 on each side, content 10x10 at
	 * (20,20) gives (16,16) 18x18; with minimum width 30, x becomes 16 - 6 = 10 and width 30.
	 */
	public void drawNinePatch(NinePatchDrawable drawable, int x, int y, int width, int height)
	{
		Rect r = new Rect();

		drawable.getPadding(r);
		x -= r.left;
		y -= r.top;
		width += r.left + r.right;
		height += r.top + r.bottom;

		if (width < drawable.getMinimumWidth())
		{
			x -= (drawable.getMinimumWidth() - width) / 2;
			width = drawable.getMinimumWidth();
		}

		if (height < drawable.getMinimumHeight())
		{
			y -= (drawable.getMinimumHeight() - height) / 2;
			height = drawable.getMinimumHeight();
		}

		drawable.setBounds(x, y, x + width, y + height);
		drawable.draw(canvas);
	}
	
	/**
	 * Same minimum-size centering as drawNinePatch, but the given rectangle is used as the outer
	 * bounds with no padding adjustment.
	 */
	public void drawNinePatchAt(NinePatchDrawable drawable, int x, int y, int width, int height)
	{
		if (width < drawable.getMinimumWidth())
		{
			x -= (drawable.getMinimumWidth() - width) / 2;
			width = drawable.getMinimumWidth();
		}

		if (height < drawable.getMinimumHeight())
		{
			y -= (drawable.getMinimumHeight() - height) / 2;
			height = drawable.getMinimumHeight();
		}

		drawable.setBounds(x, y, x + width, y + height);
		drawable.draw(canvas);
	}
	
	// Alignment flags: 1 = horizontal center, 2 = vertical center, 8 = right, 16 = top, 32 = bottom
	public void drawBitmap(Bitmap bmp, int x, int y, int alignment)
	{
		if ((alignment & 8)!=0)
			x -= bmp.getWidth();
		if ((alignment & 1)!=0)
			x -= bmp.getWidth() / 2;
		if ((alignment & 32)!=0)
			y -= bmp.getHeight();
		if ((alignment & 2)!=0)
			y -= bmp.getHeight()/2;

		canvas.drawBitmap(bmp, x, y, paint);
	}
	
	/**
	 * Draws four 1-pixel lines in the current color; right and bottom lines sit at x1+width and
	 * y1+height, so the frame covers width+1 by height+1 pixels.
	 */
	public void drawFrame(int x1, int y1, int width, int height)
	{
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x1, y1, x1+width, y1+1, paint);
		canvas.drawRect(x1, y1+height, x1+width, y1+height+1, paint);
		canvas.drawRect(x1, y1, x1+1, y1+height, paint);
		canvas.drawRect(x1+width, y1, x1+width+1, y1+height+1, paint);
	}
	
	// Alignment flags as in drawBitmap
	public void drawTextWithEmoji(String str, float x, float y, int alignment)
	{
		final Paint.FontMetrics fm = paint.getFontMetrics();

		if ((alignment & 16)!=0)
			y -= fm.top;

		if ((alignment & 32)!=0)
			y -= fm.bottom;

		if ((alignment & 2)!=0)
			y -= (fm.top + fm.bottom) / 2;

		try
		{
			// The emoji path runs only once EmojiCompat has loaded; if EmojiCompat was never
			// initialized, get throws and the catch below falls back to plain drawing.
			if (EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED)
			{
				Spanned spanned;
				CharSequence processed = EmojiCompat.get().process(str);
				if (processed instanceof Spanned)
				{
					spanned = (Spanned) processed;
					EmojiSpan[] spans = spanned.getSpans(0, processed.length(), EmojiSpan.class);

					if (spans != null && spans.length > 0)
					{
						// Total width is the plain text before the first emoji, plus each emoji's
						// span size and the plain run after it, up to the next emoji or the end.
						float textWidth = paint.measureText(str.substring(0, spanned.getSpanStart(spans[0])));
						for (int spanIdx = 0; spanIdx < spans.length; ++spanIdx)
						{
							float size = spans[spanIdx].getSize(paint, processed, spanned.getSpanStart(spans[spanIdx]), 
									spanned.getSpanEnd(spans[spanIdx]), paint.getFontMetricsInt());
							textWidth += size + paint.measureText(processed.subSequence(spanned.getSpanEnd(spans[spanIdx]), 
									(spanIdx < spans.length-1 ? spanned.getSpanStart(spans[spanIdx+1]) : processed.length())).toString());
						}

						if ((alignment & 8)!=0)
							x -= textWidth;

						if ((alignment & 1)!=0)
							x -= textWidth/2;

						// Base direction is left to right unless the text needs bidi analysis and
						// its base turns out right to left.
						boolean ltr = true;
						final char [] chars = str.toCharArray();
						if (Bidi.requiresBidi(chars, 0, chars.length))			
							ltr = new Bidi(str, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight();
						
						// For right-to-left text pieces are laid out from the right edge: the
						// start is x + total width - prefix width, and each later piece is stepped
						// back by its width before drawing.
						float pos = x;
						if (!ltr)
							pos += textWidth - paint.measureText(str.substring(0, spanned.getSpanStart(spans[0])));							
						canvas.drawText(str.substring(0, spanned.getSpanStart(spans[0])), pos, y, paint);
						
						if (ltr)
							pos += paint.measureText(str.substring(0, spanned.getSpanStart(spans[0])));

						for (int spanIdx = 0; spanIdx < spans.length; ++spanIdx)
						{
							if (!ltr)
								pos -= spans[spanIdx].getSize(paint, processed, spanned.getSpanStart(spans[spanIdx]), 
										spanned.getSpanEnd(spans[spanIdx]), paint.getFontMetricsInt());

							// Each emoji is drawn with top y + metrics top, baseline y and bottom
							// y + metrics bottom.
							spans[spanIdx].draw(canvas, processed, spanned.getSpanStart(spans[spanIdx]), 
									spanned.getSpanEnd(spans[spanIdx]), pos, (int) (fm.top + y), (int) y, (int) (fm.bottom + y), paint);

							if (ltr)
								pos += spans[spanIdx].getSize(paint, processed, spanned.getSpanStart(spans[spanIdx]), 
										spanned.getSpanEnd(spans[spanIdx]), paint.getFontMetricsInt());
							else
								pos -= paint.measureText(processed.subSequence(spanned.getSpanEnd(spans[spanIdx]), 
										(spanIdx+1 < spans.length ? spanned.getSpanStart(spans[spanIdx+1]) : processed.length())).toString());

							canvas.drawText(processed.subSequence(spanned.getSpanEnd(spans[spanIdx]), 
									(spanIdx+1 < spans.length ? spanned.getSpanStart(spans[spanIdx+1]) : processed.length())).toString(), pos, y, paint);

							if (ltr)
								pos += paint.measureText(processed.subSequence(spanned.getSpanEnd(spans[spanIdx]), 
										(spanIdx+1 < spans.length ? spanned.getSpanStart(spans[spanIdx+1]) : processed.length())).toString());
						}

						// Skips the plain path below, which would draw the text a second time.
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// No Spanned/emojis
		if ((alignment & 8)!=0)
			x -= paint.measureText(str);

		// The width is truncated to int before halving, so 25.6 gives an offset of 12.
		if ((alignment & 1)!=0)
			x -= (int)paint.measureText(str)/2;

		canvas.drawText(str, x, y, paint);
	}

	public void fillRect(int x, int y, int width, int height)
	{
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x+width, y+height, paint);
	}

	/**
	 * Each clip getter queries the canvas bounds afresh, so it reflects the latest clipRect,
	 * restore and translate.
	 */
	public int getClipHeight()
	{
		return canvas.getClipBounds().height();
	}

	public int getClipWidth()
	{
		return canvas.getClipBounds().width();
	}

	public int getClipLeft()
	{
		return canvas.getClipBounds().left;
	}

	public int getClipTop()
	{
		return canvas.getClipBounds().top;
	}

	/**
	 * Pops every save back to the initial state, removing the active clip.
	 */
	public void restoreCanvas()
	{
		if (canvas.getSaveCount()>0)
			canvas.restoreToCount(1);
	}

	public void setCanvas(Canvas _canvas)
	{
		canvas = _canvas;
		canvas.setDensity(Bitmap.DENSITY_NONE);
	}

	/**
	 * Restores first so a new clip replaces the previous one instead of intersecting it, then
	 * saves so restoreCanvas can undo it.
	 */
	public void clipRect(int x, int y, int width, int height)
	{
		if (canvas.getSaveCount()>0)
			canvas.restoreToCount(1);
		canvas.save();
		canvas.clipRect(x, y, x+width, y+height);
	}

	public void setColor(int color)
	{
		// Alpha is always forced to opaque, so callers pass RGB: 0x336699 becomes 0xff336699 and
		// any alpha given is ignored.
		paint.setColor(0xff000000 | color);
	}
	
	/**
	 * Only the typeface is copied from p; the shared paint keeps its own flags and other settings.
	 */
	public DrawContext(Canvas c, Paint p) {
		canvas = c;
		canvas.setDensity(Bitmap.DENSITY_NONE);
		paint.setTypeface(p.getTypeface());
	}
	
	/**
	 * Translations add up and are undone only by a restore that covers the save made before them.
	 */
	public void translate(int x, int y)
	{
		canvas.translate(x, y);
	}
	
}
