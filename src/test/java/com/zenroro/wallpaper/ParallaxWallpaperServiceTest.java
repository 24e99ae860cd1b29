/*
 * Drives the service's engine through a Robolectric host on a 480x800 bitmap and checks each
 * behaviour by pixels, heart positions and the wallpaper's fields. Time moves only when frames()
 * advances the main looper, and each 40 ms advance runs one queued frame. Private fields of
 * ParallaxWallpaper are read by reflection.
 */
package com.zenroro.wallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;

/** Each job through the engine, as the host drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", instrumentedPackages = "com.zenroro.wallpaper")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParallaxWallpaperServiceTest
{
    /**
     * The surface the engine draws into; pixel checks read from it.
     */
    private final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    private ParallaxWallpaperService.ParallaxEngine engine;
    private ParallaxWallpaper wallpaper;
    private SensorManager sensors;

    @Before
    public void start()
    {
        engine = WallpaperHost.startEngine(screen);
        wallpaper = engine.wallpaper;
        sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    }

    /**
     * Reads a declared field by reflection, whatever its access, so private state can be checked.
     */
    private static Object field(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void frames(long ms)
    {
        // Runs every task due on the main looper within ms; 40 ms is one frame.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Particle heartOnScreen() throws Exception
    {
        // One second, or 25 frames, of movement comes before the search for a heart.
        frames(1000);
        for(Particle heart : (Particle[]) field(wallpaper, "hearts")) {
            // Only a heart wholly inside the 480x800 screen is returned, so its centre pixel can
            // be sampled.
            if(heart.active && heart.x >= 0 && heart.x + heart.size <= 480 && heart.y >= 0 && heart.y + heart.size <= 800)
                return heart;
        }
        throw new AssertionError("no heart on the screen");
    }

    private void touch(int action, float x)
    {
        // The event has down time and event time 0 and a fixed y of 400, so only action and x
        // vary.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 400, 0));
    }

    @Test
    public void startDrawsPictureAndHeartsWhileVisible() throws Exception
    {
        Bitmap sprite = (Bitmap) field(wallpaper, "heartBitmap");
        assertSame(BitmapCache.getInstance().getBitmap(null, R.drawable.copo_1), sprite);
        assertEquals(64, sprite.getWidth());
        // The picture shows at this point before any heart covers it.
        assertEquals(0xFF1E6FB8, screen.getPixel(240, 300));

        Particle heart = heartOnScreen();
        assertEquals(0xFFE11D48, screen.getPixel((int) heart.x + heart.size / 2, (int) heart.y + heart.size / 2));

        engine.onVisibilityChanged(false);
        float y = heart.y;
        // 500 ms would be 12 frames if the loop were still running; y staying the same shows it
        // stopped.
        frames(500);
        assertEquals(y, heart.y, 0);

        engine.onDestroy();
        assertFalse(shadowOf(sensors).hasListener(wallpaper));
    }

    @Test
    public void tapGrowsTheHeartUnderItUpToTwiceGrowthLimitAndSetsSpeed() throws Exception
    {
        Particle heart = heartOnScreen();
        for(int i = 0; i < 30; i++) {
            engine.onCommand(WallpaperManager.COMMAND_TAP, (int) heart.x + 5, (int) heart.y + 5, 0, null, false);
        }
        // Thirty taps leave the size between 80 and 90, so growth stops near twice the growth
        // limit of 40.
        assertTrue(heart.size >= 80 && heart.size < 90);

        engine.onCommand(WallpaperManager.COMMAND_TAP, 479, 0, 0, null, false);
        float x = heart.x;
        frames(40);
        // After the tap at the top-right corner the heart moves +2 px sideways in one 40 ms frame.
        assertEquals(x + 2, heart.x, 0.01);
    }

    @Test
    public void dragPansAndDoubleTapTogglesPanMode()
    {
        touch(MotionEvent.ACTION_DOWN, 200);
        touch(MotionEvent.ACTION_MOVE, 150);
        frames(10);
        touch(MotionEvent.ACTION_MOVE, 100);
        // A drag from 200 to 100 moves the picture by -20.
        assertEquals(-20, wallpaper.offsetX, 0);

        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 50);
        // A second down with no time passing turns pan mode off, and the move that follows leaves
        // offsetX at -20.
        assertFalse(wallpaper.panEnabled);
        assertEquals(-20, wallpaper.offsetX, 0);

        touch(MotionEvent.ACTION_DOWN, 100);
        frames(10);
        touch(MotionEvent.ACTION_MOVE, 50);
        // Another immediate down turns pan mode back on, so after 10 ms a 50 px drag adds another
        // -20.
        assertEquals(-40, wallpaper.offsetX, 0);
    }

    @Test
    public void tiltMovesHeartsSideways() throws Exception
    {
        Particle heart = heartOnScreen();
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {3, 0, 0}).build());
        float x = heart.x;
        frames(40);
        // An x acceleration of 3 gives a sideways move of -3 px per frame.
        assertEquals(x - 3, heart.x, 0.01);
    }

    @Test
    public void rotationAndNewPictureRescaleToTheScreen() throws Exception
    {
        wallpaper.offsetX = -20;
        RuntimeEnvironment.setQualifiers("+land");
        frames(40);
        assertTrue(wallpaper.landscape);
        assertEquals(0, wallpaper.offsetX, 0);
        // In landscape the pan offset drops to 0 and the scaled picture is 840 px wide.
        assertEquals(840, ((Bitmap) field(wallpaper, "scaledImage")).getWidth());

        RuntimeEnvironment.setQualifiers("+port");
        frames(40);
        // Returning to portrait restores the -20 pan offset.
        assertEquals(-20, wallpaper.offsetX, 0);

        wallpaper.image = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        wallpaper.picture = 0;
        frames(40);
        // A new 400x800 image is rescaled to the 480 px screen width on the next frame.
        assertEquals(480, ((Bitmap) field(wallpaper, "scaledImage")).getWidth());

        wallpaper.image = null;
        wallpaper.picture = 1;
        frames(40);
        // With no image, no scaled picture exists.
        assertNull(field(wallpaper, "scaledImage"));
    }

    @Test
    public void launcherOffsetsReachScrollPosition() throws Exception
    {
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -120, 0);
        // The 0.5 x offset from the launcher ends up as a scroll position of 120.
        assertEquals(120f, field(wallpaper, "scrollPosition"));
    }

    @Test
    public void levelSpeedsTheHeartsUp() throws Exception
    {
        Particle heart = heartOnScreen();
        float y = heart.y;
        frames(40);
        // Level 0 rises 40 * (0 + 1) / 10 = 4 px per frame.
        assertEquals(y - 4, heart.y, 0.01);

        wallpaper.setLevel(4);
        y = heart.y;
        frames(40);
        // Level 4 rises 40 * (4 + 1) / 10 = 20 px per frame.
        assertEquals(y - 20, heart.y, 0.01);
    }
}
