/*
 * Drives the game on its own thread. run repeats the sound and controller steps and, unless the
 * app is paused with no active game, calls tick and then waits out the rest of the frame. tick
 * advances the clock, the game listener and the current TableFragment, and it redraws through the
 * game view only when the screen is dirty. Screen size is held in the static TableFragment fields
 * and in screenSize. onScreenSizeChanged updates both and sets resizePending, which tells the next
 * tick to evict cached assets.
 */
package app.game;

import android.util.DisplayMetrics;

import com.cyvanor.soldanor.MainActivity;

import app.soldanor.GameConstants;
import app.soldanor.GameTableFragment;

public class GameLoop implements Runnable {
    public int fps;

    public int[] screenSize;
    private final MainActivity activity;
    private int lastAdKind;
    /**
     * Set on a scale change and cleared by the next tick after it evicts the cache.
     */
    public boolean resizePending;
    public boolean paused = false;
    public boolean started = false;
    public TableFragment currentScreen;
    public long currentTime;

    public GameLoop(MainActivity activity) {
        this.activity = activity;
        initDisplayMetrics();
    }

    /**
     * A game counts as active only when the listener is connected, visible and flagged active; the
     * loop keeps ticking then even while paused.
     */
    private boolean isGameActive() {
        return activity.gameListener.isConnected() && (activity.gameListener.isVisible() && activity.gameListener.active);
    }

    private void initDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        TableFragment.screenWidth = displayMetrics.widthPixels;
        TableFragment.screenHeight = displayMetrics.heightPixels;
        // Stored as shorter side first, longer side second, as getScreenSize returns it.
        this.screenSize = new int[]{Math.min(TableFragment.screenWidth, TableFragment.screenHeight), Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels)};
        TableFragment.setViewSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
        TableFragment.loadFontSizes(activity.getResources());
    }

    public int[] getScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Uses the view size when it falls outside 90 to 100 percent of the display on either
        // side. For example, a 1080x1200 view on a 1080x2400 display returns {1080, 1200}, while a
        // 1080x2200 view returns the display's {1080, 2400}.
        if (Math.max(TableFragment.screenWidth, TableFragment.screenHeight) < Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.9d || Math.min(TableFragment.screenWidth, TableFragment.screenHeight) < Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.9d || Math.max(TableFragment.screenWidth, TableFragment.screenHeight) > Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) || Math.min(TableFragment.screenWidth, TableFragment.screenHeight) > Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)) {
            return new int[]{Math.min(TableFragment.screenWidth, TableFragment.screenHeight), Math.max(TableFragment.screenWidth, TableFragment.screenHeight)};
        }
        return new int[]{Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels), Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels)};
    }

    public void onScreenSizeChanged(int w, int h) {
        TableFragment.screenWidth = w;
        TableFragment.screenHeight = h;
        int[] screenSize = getScreenSize();
        int[] oldSize = this.screenSize;
        if (!(oldSize[0] == screenSize[0] && oldSize[1] == screenSize[1])) {
            // Both scaleToScreen calls take the same arguments, so a difference can only come from
            // the view size set between them.
            int max = Math.max(GameConstants.screenSizes[GameConstants.screenSizes.length - 1], Math.max(screenSize[0], screenSize[1]));
            int oldScale = TableFragment.scaleToScreen(max, GameConstants.screenSizes[GameConstants.screenSizes.length - 1]);
            this.screenSize = getScreenSize();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            TableFragment.setViewSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
            int newScale = TableFragment.scaleToScreen(max, GameConstants.screenSizes[GameConstants.screenSizes.length - 1]);
            // Fonts are reloaded and the cache evicted only when the scale step changes, not on
            // every size change.
            if (oldScale != newScale) {
                TableFragment.loadFontSizes(activity.getResources());
                resizePending = true;
            }
        }

        TableFragment currentScreen = this.currentScreen;
        // Marks the screen dirty even when the size is unchanged, so the next tick redraws.
        if (null != currentScreen) {
            currentScreen.markDirty();
        }
    }

    public void start() {
        if (!started) {
            started = true;
            new Thread(this).start();
        }
    }

    public void tick() {
        long currentTimeMillis = System.currentTimeMillis();
        // Clamps the step to 0..300 ms: a 5 s stall, or the first tick with currentTime 0,
        // advances 300 ms, and a clock moving backwards gives 0.
        int elapsed = (int) Math.max(0, Math.min(300, currentTimeMillis - currentTime));
        currentTime = currentTimeMillis;
        currentScreen.frameTime += elapsed;
        if (resizePending) {
            resizePending = false;
            activity.cacheManager.evictCache(true, false, true);
        }
        // The listener is advanced here only when the current screen is not a GameTableFragment.
        if (isGameActive() && !(currentScreen instanceof GameTableFragment)) {
            activity.gameListener.advance(elapsed);
        }
        currentScreen.onFrame(elapsed);
        if (null == currentScreen) {
            return;
        }
        if (!(currentScreen instanceof GameTableFragment)) {
            currentScreen.resetFrameState();
        }
        int adKind = activity.navigator.currentAdKind;
        // A change in the navigator's ad kind forces a redraw even when nothing else changed.
        if (adKind != lastAdKind) {
            lastAdKind = adKind;
            currentScreen.dirty = true;
        }
        if (!paused && currentScreen.dirty) {
            // A frame stays dirty until the view has drawn it.
            currentScreen.dirty = !activity.gameView.drawFrame();
        }
    }

    public void run() {
        fps = 30;
        long startTime = System.currentTimeMillis();
        long frameStart = System.currentTimeMillis();
        // Exceptions from each step are swallowed so one failing frame does not stop the thread;
        // the loop ends only when the activity is finishing.
        while (!activity.finishing) {
            try {
                activity.soundPlayer.drainEvents();
                activity.gameController.step();
            } catch (Exception e) {
            }
            activity.cacheManager.frameCount++;
            if (!paused || isGameActive()) {
                try {
                    tick();
                } catch (Exception e) {
                }
                if (!activity.finishing && fps > 0) {
                    // At 30 fps a frame lasts 1000/30 = 33 ms, waited out in 10 ms sleeps; the
                    // frameStart check ends the wait if the clock jumps backwards.
                    while (frameStart <= System.currentTimeMillis() && 1000 / fps + frameStart > System.currentTimeMillis()) {
                        try {
                            Thread.yield();
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }
                    }
                }
                frameStart = System.currentTimeMillis();
            }
            Thread.yield();
            try {
                // Sleeps 250 ms while paused with no active game, otherwise 10 ms between
                // iterations.
                Thread.sleep(paused && !isGameActive() ? 250 : 10);
            } catch (Exception e) {
            }
        }
    }
}
