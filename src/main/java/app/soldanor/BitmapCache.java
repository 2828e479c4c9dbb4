/*
 * Caches decoded, screen-scaled bitmaps by string key and builds drawables from them.
 * getScaledBitmap is the entry point: on a hit it refreshes the entry's frameCount stamp, and on a
 * miss it loads and scales a PNG asset through loadBitmap and stores it with putCache, which trims
 * the map by least recent use. Keys starting with photo_ are handled apart: a miss returns the
 * avatar frame as a placeholder and sends one request at a time, and the reply goes through
 * decodePhoto and applyPhoto, which frame the image, cache it and refresh the player screen. A
 * photo entry can hold several widths at once, and subclasses supply the sprite grid and receive
 * card sizes.
 */
package app.soldanor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import app.game.AssetData;
import app.game.Screen;
import app.game.TableFragment;
import app.game2.LobbyClient;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.utils.DrawContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class BitmapCache {

    protected MainActivity activity;

    public Paint paint;
    /**
     * Age clock for cache entries: lookups and inserts stamp entries with its current value and
     * evictCache measures age against it, so eviction by age depends on it rising.
     */
    public int frameCount;
    /**
     * Maps each key to a CacheEntry; getScaledBitmap creates it lazily, so the methods that may
     * run before that check it for null.
     */
    private Map cache;
    /**
     * State of the single outstanding photo request: requestPhoto sets it, decodePhoto reads it to
     * pick the target width, and applyPhoto or clearPending clears the flag.
     */
    private boolean awaitingPhoto = false;
    private boolean pendingFit = false;
    private int requestedSize = 0;

    public BitmapCache(MainActivity act) {
        activity = act;
        // If reading the typeface throws, the exception is swallowed and paint keeps its default
        // typeface.
        try {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setTypeface(act.navigator.typeface);
        } catch (Exception e) {
        }
    }

    /**
     * Adds 120 to each of the red, green and blue bytes, caps each at 255 and drops the alpha
     * byte, so 0x204080 becomes 0x98B8F8.
     */
    public static int lighten(int col) {
        int result = 0;
        for (int i = 0; i < 3; i++) {
            int shift = (2 - i) * 8;
            int v = (col >> shift) & 0xff;
            result += Math.min(v + 120, 255) << shift;
        }
        return result;
    }

    public static Drawable makeGradient(int color) {
        // Both stops are forced opaque, so any alpha in color is ignored; the given color sits at
        // the bottom and its lightened form at the top.
        return new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
                0xff000000 | color,
                0xff000000 | lighten(color)
        });
    }

    /**
     * A key holds either one bitmap or, for a photo cached at several widths, a set of them with
     * bitmap left null; lastUsed is the frameCount of the last lookup or creation.
     */
    static class CacheEntry {
        Set scaledVariants;
        int lastUsed;
        Bitmap bitmap;
    }

    /**
     * Evicts the least recently used entries until at most 600 remain, using frameCount stamps;
     * entries with equal stamps keep the first one found.
     */
    private synchronized void putCache(String key, Bitmap bmp) {
        // first check if cache compaction is needed
        while (cache.size() > 0 && cache.size() > 600) {
            // Each pass scans every entry for the lowest lastUsed and removes it, so trimming
            // costs one full scan per removed entry; it runs before the insert, so the map can
            // hold 601 entries afterward.
            String victim = null;
            int worstTime = 0;
            for (String k : (Set<String>) cache.keySet())
                if (victim == null || ((CacheEntry) cache.get(k)).lastUsed < worstTime) {
                    victim = k;
                    worstTime = ((CacheEntry) cache.get(k)).lastUsed;
                }
            cache.remove(victim);
        }

        // A photo key that already has an entry keeps its stamp and gains or replaces one width;
        // any other key is replaced by a fresh entry stamped now.
        CacheEntry entry = (CacheEntry) cache.get(key);
        if (isPhotoKey(key) && entry != null) {
            if (entry.bitmap != null) {
                // already has one size
                if (entry.bitmap.getWidth() == bmp.getWidth()) {
                    // ok same size, simply replace
                    entry.bitmap = bmp;
                } else {
                    // Two widths now exist, so both move into the variant set and bitmap becomes
                    // null, which later branches read as the mark of a multi-width entry.
                    entry.scaledVariants = new HashSet();
                    entry.scaledVariants.add(entry.bitmap);
                    entry.scaledVariants.add(bmp);
                    entry.bitmap = null;
                }
            } else {
                // update specified scale
                for (Iterator it = entry.scaledVariants.iterator(); it.hasNext(); )
                    if (((Bitmap) it.next()).getWidth() == bmp.getWidth())
                        it.remove();
                // Any variant of the same width was removed above, so the set holds at most one
                // bitmap per width.
                entry.scaledVariants.add(bmp);
            }
        } else {
            entry = new CacheEntry();
            entry.lastUsed = frameCount;
            entry.bitmap = bmp;
            cache.put(key, entry);
        }
    }

    /**
     * Later calls return at once until the flag clears. The key must be photo_ followed by a
     * decimal id, or parseInt throws; when allowInvites is false nothing is sent and the flag
     * stays clear.
     */
    private void requestPhoto(String key, int size, boolean pendingFit) {
        if (awaitingPhoto) return;
        LobbyClient cmgr = activity.gameController;
        if (cmgr.allowInvites) {
            awaitingPhoto = true;
            this.requestedSize = size;
            this.pendingFit = pendingFit;
            cmgr.sendRatingChange(Integer.parseInt(key.substring("photo_".length())), size);
        }
    }

    public Drawable buttonDrawable(String resName) {
        Bitmap b = getBitmap(resName);
        Bitmap rb = getBitmap("round_button");
        // The icon is drawn over a fresh copy of round_button at its center, so the shared
        // round_button bitmap is left unchanged.
        Bitmap coloredRb = Bitmap.createBitmap(rb.getWidth(), rb.getHeight(), Bitmap.Config.ARGB_8888);
        DrawContext cv = new DrawContext(new Canvas(coloredRb));
        coloredRb.eraseColor(16711935);
        cv.drawBitmap(rb, 0, 0, 20);
        cv.drawBitmap(b, rb.getWidth() / 2, rb.getHeight() / 2, 3);
        Drawable d = new BitmapDrawable(activity.getResources(), coloredRb);
        Drawable chosen = new LayerDrawable(new Drawable[]{
                d, new BitmapDrawable(activity.getResources(), getBitmap("round_button_light"))});
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching state, so the pressed state, with
        // round_button_light layered on top, must be added before the wildcard.
        states.addState(new int[]{android.R.attr.state_pressed}, chosen);
        states.addState(StateSet.WILD_CARD, d);
        return states;
    }

    public Bitmap getBitmap(String key) {
        return getScaledBitmap(key, 0);
    }

    abstract int spriteColumns();

    /**
     * scale is a target width and matters only for photo keys; any other key returns its single
     * cached bitmap. For a photo, 0 means fit to the avatar frame's width.
     */
    public synchronized Bitmap getScaledBitmap(String key, int scale) {
        if (cache == null)
            cache = new HashMap(600);

        boolean isPhoto = isPhotoKey(key);
        boolean fit = false;
        if (isPhoto) {
            if (scale == 0) {
                fit = true;
                Bitmap bmp = getBitmap("ramka_avatar"); // prevents recursion because key != "photo_*"
                scale = bmp.getWidth();
            }
        }
        Bitmap result = null;
        CacheEntry entry = (CacheEntry)cache.get(key);
        if (entry != null) {
            entry.lastUsed = frameCount;
            // A non-photo hit, or a photo whose single bitmap already has the asked width, returns
            // at once.
            if (entry.bitmap != null && (!isPhoto || scale == entry.bitmap.getWidth()))
                return entry.bitmap;
            // Otherwise an exact width wins; among wider bitmaps a normal request keeps the
            // narrowest and a fit request keeps the widest as its source. With variants 64 and
            // 128, scale 96 returns the 128 bitmap as it is, while a fit to 96 scales the 128 one
            // down.
            if (entry.bitmap != null && scale <= entry.bitmap.getWidth())
                result = entry.bitmap;
            if (entry.scaledVariants != null)
                for (Iterator it = entry.scaledVariants.iterator(); it.hasNext();) {
                    Bitmap v = (Bitmap)it.next();
                    if (v.getWidth() == scale) return v;
                    if (v.getWidth() > scale && (result == null || !fit && v.getWidth() < result.getWidth() || fit && v.getWidth() > result.getWidth()))
                        result = v;
                }
        }
        if (isPhoto && result != null) {
            if (fit) {
                // Only a fit request rescales, to a square of the frame width, and stores the
                // result as another variant, so the next fit is an exact hit.
                result = Bitmap.createScaledBitmap(result, scale, scale, true);
                putCache(key, result);
            }
            return result;
        }
        // No usable photo yet: it is requested at this width and the bare frame is shown
        // meanwhile.
        if (isPhoto) {
            requestPhoto(key, scale, fit);
            return getBitmap("ramka_avatar");
        }
        // Any failure while loading, including running out of memory, yields null and caches
        // nothing, so the next call tries again.
        try {
            result = loadBitmap(key);
            if (result != null)
                putCache(key, result);
            return result;
        } catch (Throwable ee) {
            return null;
        }
    }

    public boolean isAwaitingPhoto() {
        return awaitingPhoto;
    }

    /**
     * Card sheets, named cards_ except cards_back, are grids of spriteColumns by spriteRows cells;
     * each cell is scaled to the screen and multiplied back, so the sheet stays an exact multiple
     * of its cell size. With 6 columns a 600-pixel sheet has 100-pixel cells, and if scaleToScreen
     * gives 150 the result is 900 wide.
     */
    public Bitmap loadBitmap(String resName) {
        AssetData settings = activity.assetLoader.loadAsset(resName + ".png");
        byte[] data = settings.data;
        // A missing or empty asset yields null, which getScaledBitmap does not cache.
        if (data == null || data.length == 0) {
            return null;
        }
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        int columns = 1, rows = 1;
        if (resName.startsWith("cards_") && !resName.equals("cards_back")) {
            columns = spriteColumns();
            rows = spriteRows(resName);
        }
        // Math.max keeps each side at least 1, as createScaledBitmap needs.
        int resWidth = Math.max(1, columns * TableFragment.scaleToScreen(b.getWidth() / columns, settings.screenSize));
        int resHeight = Math.max(1, rows * TableFragment.scaleToScreen(b.getHeight() / rows, settings.screenSize));
        if (resName.startsWith("cards_") && !resName.equals("cards_back"))
            setCardSize(resName, resWidth, resHeight);
        if (resWidth != b.getWidth() || resHeight != b.getHeight())
            b = Bitmap.createScaledBitmap(b, resWidth, resHeight, true);
        return b;
    }

    public boolean isPhotoKey(String key) {
        return key.startsWith("photo_");
    }

    /**
     * Drops the cached photo so that the next lookup requests it again, then tells the player
     * screen to redraw.
     */
    public void invalidatePhoto(int id) {
        invalidateIfPhoto("photo_" + id);
        activity.showScreenWithValue(Screen.PLAYER_CHANGES, id);
    }

    public void decodePhoto(int id, byte[] data) {
        Bitmap phBmp = null;
        try {
            if (data != null) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                int ww = opt.outWidth, hh = opt.outHeight;
                int w = getBitmap("ramka_avatar").getWidth();
                // The target is the frame's width unless the requested size is at least that
                // width, a fit was asked, or the frame is wider than the image; in those cases the
                // requested size is used.
                if (requestedSize >= w || pendingFit || w > ww) w = requestedSize;
                // Power-of-two sample sizes are tried from 1 while below both image sides; the
                // first that brings both sides under twice the target is decoded, and running out
                // of memory moves on to the next. A 1000x800 image with target 96 decodes at 8,
                // giving about 125x100.
                opt.inJustDecodeBounds = false;
                // smallest power-of-two subsampling that still keeps the image under twice the target size
                for (int scale = 1; phBmp == null && scale < ww && scale < hh; scale *= 2)
                    if (ww / scale < w * 2 && hh / scale < w * 2)
                        try {
                            opt.inSampleSize = scale;
                            phBmp = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                        } catch (OutOfMemoryError ee) {
                        }

                // The image is stretched to a square, so its aspect ratio is not kept; if no
                // sample size fit or decoding failed, phBmp stays null and setPhoto falls back to
                // the frame.
                if (phBmp != null)
                    phBmp = Bitmap.createScaledBitmap(phBmp, w, w, true);
            }
        } catch (Exception ee) {
        }
        setPhoto(id, phBmp);
    }

    /**
     * Card sheets have 4 rows unless a subclass overrides this.
     */
    public int spriteRows(@SuppressWarnings("UnusedParameters") String resName) {
        return 4;
    }

    public abstract void setCardSize(String resName, int width, int height);

    public synchronized void removeFromCache(String key) {
        if (cache == null)
            return;
        cache.remove(key);
    }

    // evict if expired, or unconditionally
    public synchronized void evictCache(boolean evictCards, boolean evictPhotos, boolean now) {
        if (cache == null)
            return;
        for (Iterator it = cache.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            // now removes every entry of a chosen kind; otherwise an entry goes only if its stamp
            // is more than 100 behind, so at frameCount 500 a stamp of 399 goes and 400 stays.
            if ((evictCards && !isPhotoKey((String) e.getKey()) || evictPhotos && isPhotoKey((String) e.getKey())) && (now || ((CacheEntry) e.getValue()).lastUsed < frameCount - 100))
                it.remove();
        }
    }


    public void invalidateIfPhoto(String key) {
        if (isPhotoKey(key)) removeFromCache(key);
    }


    /**
     * Clears the outstanding-request flag so requestPhoto can send again.
     */
    public void clearPending() {
        awaitingPhoto = false;
    }

    public void setPhoto(int id, Bitmap phBmp) {
        applyPhoto(id, phBmp, false);
    }

    /**
     * A null photo caches the bare frame; otherwise the photo is drawn on a square canvas of its
     * own width and the frame is stretched over it. Both branches call getBitmap first, which
     * creates the cache map before putCache needs it.
     */
    public void applyPhoto(int id, Bitmap phBmp, @SuppressWarnings("SameParameterValue") boolean retain) {
        if (phBmp == null) {
            phBmp = getBitmap("ramka_avatar");
        } else {
            int w = phBmp.getWidth();
            Bitmap bmp = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            DrawContext dc = new DrawContext(c);
            bmp.eraseColor(16711935);
            dc.drawBitmap(phBmp, 0, 0, 20);
            //noinspection SuspiciousNameCombination
            Bitmap ramka = getBitmap("ramka_avatar");
            dc.canvas.drawBitmap(ramka, new Rect(0, 0, ramka.getWidth(), ramka.getHeight()), new Rect(0, 0, w, w), dc.paint);
            phBmp = Bitmap.createBitmap(bmp);
        }
        // With retain set, cached widths are dropped first; without it, putCache merges the new
        // width with the ones already cached.
        if (retain)
            invalidateIfPhoto("photo_" + id);
        putCache("photo_" + id, phBmp);
        // Clears the request flag so the next missing photo can be requested.
        awaitingPhoto = false;
        activity.showScreenWithValue(Screen.PLAYER_CHANGES, id);
    }

    public synchronized boolean isCached(String key) { return cache != null && cache.containsKey(key); }

}
