/*
 * Tests one Particle directly: where spawn puts it, how update moves it and where it goes
 * inactive, and that draw paints only an active heart, scaled to size.
 */
package com.zenroro.wallpaper;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParticleTest
{
    private final Particle heart = new Particle();

    @Test
    public void spawnedHeartMovesByStepAndSpeedAndEndsOnlyOffScreen()
    {
        heart.spawn(960, 800, 40, 1);
        assertTrue(heart.active);
        assertEquals(40, heart.size);
        assertEquals(800, heart.y, 0);
        assertTrue(heart.x >= 0 && heart.x < 960);

        heart.spawn(960, 800, 40, 0);
        assertEquals(-40, heart.y, 0);

        heart.spawn(960, 800, 40, 1);
        float x = heart.x;
        heart.update(100, 480, 800, 1, -3, 1);
        // Step = 100 * (1 + 1) / 10 = 20, so the rising heart goes from 800 to 780.
        assertEquals(780, heart.y, 0.01);
        assertEquals(x - 3, heart.x, 0.01);

        heart.y = -39;
        heart.update(10, 480, 800, 0, 0, 1);
        // y goes to -40, so y + size is 0, which is not below 0, and the heart stays active.
        assertTrue(heart.active);
        heart.update(10, 480, 800, 0, 0, 1);
        assertFalse(heart.active);

        heart.spawn(960, 800, 40, 0);
        heart.y = 799;
        heart.update(10, 480, 800, 0, 0, 0);
        // y reaches exactly 800, which is not past the height, and the heart stays active.
        assertTrue(heart.active);
        heart.update(10, 480, 800, 0, 0, 0);
        assertFalse(heart.active);
    }

    @Test
    public void drawShowsOnlyAnActiveHeartAtItsSize()
    {
        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Bitmap sprite = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        sprite.eraseColor(Color.RED);
        heart.size = 40;
        heart.x = 10;
        heart.y = 10;
        heart.draw(new Canvas(screen), sprite);
        // An inactive heart draws nothing, so the pixel stays transparent 0.
        assertEquals(0, screen.getPixel(30, 30));

        heart.active = true;
        heart.draw(new Canvas(screen), sprite);
        assertEquals(Color.RED, screen.getPixel(49, 49));
        // The 40 px box from 10 ends at 50, so 49 is painted and 51 is not.
        assertEquals(0, screen.getPixel(51, 51));
    }
}
