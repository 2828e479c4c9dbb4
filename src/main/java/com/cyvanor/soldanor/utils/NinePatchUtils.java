package com.cyvanor.soldanor.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds a NinePatchDrawable from a plain bitmap. The stretch area is given by its distance from
 * the left, right, top and bottom edges, and the content padding by four more values.
 */
public class NinePatchUtils {
    /**
     * Marks every region as not a single colour, so each one is drawn from the bitmap.
     */
    private static final int NO_COLOR = 0x00000001;

    public static NinePatchDrawable create(Resources res, Bitmap bitmap, int left, int right, int top, int bottom,
                                           int padLeft, int padRight, int padTop, int padBottom) {
        // Serialized Res_png_9patch: header, padding, one x and one y stretch range, 9 region colours.
        ByteBuffer chunk = ByteBuffer.allocate(32 + 2 * 4 + 2 * 4 + 9 * 4).order(ByteOrder.nativeOrder());
        // A flag byte, then the counts: two x divs, two y divs and nine colours. They must match
        // the ints written below.
        chunk.put((byte) 1);
        chunk.put((byte) 2);
        chunk.put((byte) 2);
        chunk.put((byte) 9);
        // The offset fields stay zero.
        chunk.putInt(0);
        chunk.putInt(0);
        chunk.putInt(padLeft);
        chunk.putInt(padRight);
        chunk.putInt(padTop);
        chunk.putInt(padBottom);
        chunk.putInt(0);
        // Stretch ranges are start and end positions; for width 100 with left 10 and right 10,
        // columns 10 to 90 stretch.
        chunk.putInt(left);
        chunk.putInt(bitmap.getWidth() - right);
        chunk.putInt(top);
        chunk.putInt(bitmap.getHeight() - bottom);
        for (int i = 0; i < 9; i++)
            chunk.putInt(NO_COLOR);
        // Rect takes left, top, right, bottom, an order that differs from the chunk's.
        Rect padding = new Rect(padLeft, padTop, padRight, padBottom);
        return new NinePatchDrawable(res, bitmap, chunk.array(), padding, null);
    }
}
