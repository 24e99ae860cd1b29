/*
 * Runs a live wallpaper whose engine builds one ParallaxWallpaper in onCreate, fed with the
 * picture bitmap from BitmapCache, then passes touches, taps and launcher scroll offsets on to it.
 * Drawing is a loop on the main thread: drawFrame advances the hearts by the time elapsed, paints
 * the frame on the holder's canvas and, while visible, posts itself again FRAME_DELAY later. The
 * holder is only set in onSurfaceChanged, so that call has to come before any frame is drawn.
 * Hiding the wallpaper or destroying the engine cancels the queued frame, and onDestroy also
 * unregisters the wallpaper as a sensor listener.
 */
package com.zenroro.wallpaper;

import android.app.WallpaperManager;
import android.graphics.Canvas;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class ParallaxWallpaperService extends WallpaperService
{
    /**
     * Delay in milliseconds between frames; 40 ms gives about 25 frames a second.
     */
    private static final long FRAME_DELAY = 40;

    @Override
    public Engine onCreateEngine()
    {
        return new ParallaxEngine();
    }

    class ParallaxEngine extends Engine
    {
        /**
         * Frames run on the main looper, which is also the looper the tests advance to step the
         * animation.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * A single Runnable instance, so that removeCallbacks(frame) can find and cancel the frame
         * already queued.
         */
        private final Runnable frame = this::drawFrame;
        ParallaxWallpaper wallpaper;
        private SurfaceHolder holder;
        private boolean visible = false;
        /**
         * Uptime in milliseconds of the previous frame; the gap to the next frame is the delta
         * passed to updateHearts.
         */
        private long lastFrame;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder)
        {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
            lastFrame = SystemClock.uptimeMillis();

            wallpaper = new ParallaxWallpaper();
            wallpaper.picture = R.drawable.picture;
            wallpaper.image = BitmapCache.getInstance().getBitmap(getResources(), wallpaper.picture);
            wallpaper.growthLimit = 40;
            // Once this has run, the wallpaper receives accelerometer events, and onDestroy
            // unregisters it from the SensorManager.
            wallpaper.start(surfaceHolder, ParallaxWallpaperService.this);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
        {
            super.onSurfaceChanged(surfaceHolder, format, width, height);
            holder = surfaceHolder;
            wallpaper.setScreenSize(width, height);
            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            this.visible = visible;
            if(visible) {
                // Resetting the clock keeps hidden time out of the first delta; after 10 s hidden,
                // a level-0 heart would otherwise jump 10000 * 1 / 10 = 1000 px.
                lastFrame = SystemClock.uptimeMillis();
                drawFrame();
            } else {
                // Stops the loop at once; drawFrame checks visible too, so a frame already running
                // does not re-post.
                handler.removeCallbacks(frame);
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event)
        {
            wallpaper.onTouch(event.getX(), event.getY(), event.getAction());
            super.onTouchEvent(event);
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested)
        {
            if(WallpaperManager.COMMAND_TAP.equals(action)) {
                // The tap position in surface pixels goes to onTap.
                wallpaper.onTap(x, y, 0);
            }
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels)
        {
            // Only the horizontal offset is used; the steps and pixel values are ignored.
            wallpaper.setScrollPosition(xOffset);
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
            // Cancels the pending frame so it cannot draw after the engine is gone.
            handler.removeCallbacks(frame);
            ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(wallpaper);
        }

        // Moves the hearts by the time since the last frame, draws one frame and, while visible,
        // queues the next.
        void drawFrame()
        {
            long now = SystemClock.uptimeMillis();
            // At level 0 a 40 ms delta moves a heart 40 * 1 / 10 = 4 px.
            wallpaper.updateHearts(now - lastFrame);
            lastFrame = now;

            Canvas canvas = holder.lockCanvas();
            if(canvas != null) {
                try {
                    wallpaper.draw(canvas);
                } finally {
                    // In finally, so the canvas is posted even if drawing throws.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            // Removing before posting keeps at most one frame queued, even when onSurfaceChanged
            // or onVisibilityChanged calls drawFrame while a frame is already pending.
            handler.removeCallbacks(frame);
            if(visible) {
                handler.postDelayed(frame, FRAME_DELAY);
            }
        }
    }
}
