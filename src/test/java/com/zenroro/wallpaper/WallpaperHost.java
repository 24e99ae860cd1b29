/*
 * Starts the engine as the wallpaper system would, on a bitmap-backed surface with an
 * accelerometer available, and saves two seconds of animation as a PNG.
 * ParallaxWallpaperServiceTest uses startEngine for its setup.
 */
package com.zenroro.wallpaper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

/** The start, a stand-in for the host (see README): writes the screen to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost
{
    /** Creates the service's engine and hands it a visible 480x800 surface drawn into screen. */
    static ParallaxWallpaperService.ParallaxEngine startEngine(Bitmap screen)
    {
        ParallaxWallpaperService service = Robolectric.setupService(ParallaxWallpaperService.class);
        SensorManager sensors = service.getSystemService(SensorManager.class);
        // Registers an accelerometer, so that getDefaultSensor can return it in tests.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        Canvas canvas = new Canvas(screen);
        // Every lockCanvas returns the same canvas over screen, and every other call returns null,
        // so frames pile up in the bitmap.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);

        ParallaxWallpaperService.ParallaxEngine engine = (ParallaxWallpaperService.ParallaxEngine) service.onCreateEngine();
        // The calls follow the host's order; onSurfaceChanged sets the holder and draws the first
        // frame, and only then does visibility start the loop.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
        engine.onVisibilityChanged(true);
        return engine;
    }

    @Test
    public void run() throws Exception
    {
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        startEngine(screen);
        // Two seconds, or 50 frames of 40 ms, before saving.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The target directory must already exist, or FileOutputStream throws.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}
