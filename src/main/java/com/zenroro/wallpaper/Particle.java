package com.zenroro.wallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class Particle
{
    public boolean active = false;
    public float x;
    public float y;
    public int size;
    private final RectF bounds = new RectF();

    /**
     * Activates the heart somewhere across 0..width, at the bottom edge when direction is 1 (it
     * will rise) or just above the top edge when it is 0 (it will fall).
     */
    public void spawn(int width, int screenHeight, int growthLimit, int direction)
    {
        active = true;
        size = growthLimit;
        x = (float)(Math.random() * width);
        // A falling heart starts one full size above the top, so it enters from out of view.
        y = (direction == 1) ? screenHeight : -size;
    }

    /**
     * Moves the heart sideways by speed and up (direction 1) or down (direction 0) by a step that
     * grows with the level and the time passed. It goes inactive once it has left the screen.
     */
    public void update(long frameDelta, int screenWidth, int screenHeight, int level, int speed, int direction)
    {
        // For example, 40 ms at level 0 gives 40 * 1 / 10 = 4 px, and at level 4 gives 40 * 5 / 10
        // = 20 px.
        float step = frameDelta * (level + 1) / 10f;
        x += speed;
        y += (direction == 1) ? -step : step;

        // Only leaving fully past the top or bottom ends a heart. Drifting sideways never does.
        if(y + size < 0 || y > screenHeight) {
            active = false;
        }
    }

    public void draw(Canvas canvas, Bitmap bitmap)
    {
        if(!active)
            return;
        // The bitmap is stretched into a size by size square, whatever its own dimensions.
        bounds.set(x, y, x + size, y + size);
        canvas.drawBitmap(bitmap, null, bounds, null);
    }
}
