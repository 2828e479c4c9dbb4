/*
 * Connects the drawing surface's lifecycle to the game. Size changes go to the game loop.
 * GameView's surfaceReady is set when the surface is created and cleared when it is destroyed.
 * Clearing waits for drawLock, so it cannot happen while another holder has the lock.
 */
package app.game;

import android.view.SurfaceHolder;

import com.cyvanor.soldanor.MainActivity;

public class SurfaceCallback implements SurfaceHolder.Callback
{
    MainActivity activity;
    GameView gameView;

    SurfaceCallback(MainActivity act, GameView game)
    {
        activity = act;
        gameView = game;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        activity.gameLoop.onScreenSizeChanged(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        gameView.surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        gameView.drawLock.lock();
        gameView.surfaceReady = false;
        gameView.drawLock.unlock();
    }
}
