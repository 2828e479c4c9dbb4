/*
 * Renders the current game screen onto a SurfaceView and routes touches to it. An outside caller
 * calls drawFrame, which locks the surface canvas under drawLock and calls onDraw. onDraw draws
 * the current screen and the overlay through a reused DrawContext, and frameDrawn carries back
 * whether a screen drew. Drawing runs only while paused is false and surfaceReady is true.
 */
package app.game;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.utils.DrawContext;

import java.util.concurrent.locks.ReentrantLock;

public class GameView extends SurfaceView implements View.OnKeyListener
{
	protected boolean surfaceReady = false;
	private final MainActivity activity;

	private DrawContext drawContext;
	private boolean frameDrawn;
	/**
	 * Starts true, so drawFrame draws nothing until pause() sets it false; resume() sets it true
	 * again.
	 */
	private boolean paused = true;
	ReentrantLock drawLock = new ReentrantLock();

	public GameView(MainActivity activity)
	{
		super(activity);
		this.activity = activity;

		getHolder().setFormat(PixelFormat.RGBA_8888);
		setOnKeyListener(this);
		getHolder().addCallback(new SurfaceCallback(activity, this));
		setFocusable(true);
		setFocusableInTouchMode(true);
		setWillNotDraw(false);
	}

	protected void pause()
	{
		paused = false;
	}

	public boolean drawFrame()
	{
		if (paused || !surfaceReady)
			return false;

		// Reset here and set only by onDraw when a screen exists, so the return value tells
		// whether a screen drew this frame.
		frameDrawn = false;

		drawLock.lock();

		// Checked again under the lock because surfaceReady can change while this thread waits for
		// it.
		if (!surfaceReady)
		{
			drawLock.unlock();
			return false;
		}

		// drawing errors are ignored
		try
		{
			SurfaceHolder holder = getHolder();
			Canvas c = holder.lockCanvas(null);

			if (c != null)
			{
				try
				{
					onDraw(c);
				}
				catch (Throwable t)
				{
				}

				holder.unlockCanvasAndPost(c);
			}
		}
		catch (Throwable ex)
		{
		}

		// Reached on every path after the lock, since both try blocks swallow all throwables.
		drawLock.unlock();

		return frameDrawn;
	}

	public void drawOverlay(DrawContext drawContext, long frameTime)
	{
		activity.navigator.updateContainerBackground();

		drawContext.paint.setTextSize(25f);
	}

	protected void resume()
	{
		paused = true;
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (canvas == null)
			return;

		if (!paused && surfaceReady && activity.gameLoop.currentScreen != null && (!willNotDraw() || isDrawingCacheEnabled()) && activity.gameLoop.currentScreen.frameTime > 0)
			activity.showScreen(Screen.SWITCH_TO_PAINT_FROM_RUNNER);

		synchronized (this)
		{
			try
			{
				// The DrawContext is created once with the shared paint and then only pointed at
				// each new canvas.
				if (drawContext == null)
					drawContext = new DrawContext(canvas, activity.cacheManager.paint);
				else
					drawContext.setCanvas(canvas);

				canvas.save();

				if (activity.gameLoop.currentScreen != null)
				{
					activity.gameLoop.currentScreen.onDraw(drawContext);
					frameDrawn = true;
				}

				drawOverlay(drawContext, 0L);

				// need this because many users of canvas ignore save count
				if (canvas.getSaveCount() > 0)
					canvas.restoreToCount(1);
			}
			catch (Throwable ex)
			{
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are consumed even with no screen, so no other view handles them.
		if (activity.gameLoop.currentScreen == null)
			return true;

		int x = (int) event.getX();
		int y = (int) event.getY();

		// Down resets the anchor, move updates it and up marks it pending; other actions only
		// reach onTouch.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				activity.gameLoop.currentScreen.resetAnchor(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				activity.gameLoop.currentScreen.setAnchor(x, y);
				break;
			case MotionEvent.ACTION_UP:
				activity.gameLoop.currentScreen.setAnchorPending(x, y);
				break;
		}

		activity.gameLoop.currentScreen.onTouch(event);

		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		return true;
	}
}
