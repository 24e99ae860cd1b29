/*
 * Renders a wallpaper frame: a background image scaled to cover the display and drawn at a
 * pannable horizontal offset, with an array of heart particles drawn over it. start must run
 * before updateHearts, draw or onTap, because it fetches the display, loads the heart bitmap
 * through the shared BitmapCache, registers this object for accelerometer events and allocates the
 * hearts those methods index. image must also be set before draw rescales it. Touch input changes
 * offsetX, panEnabled and heart sizes. onTap and onSensorChanged both write speed, so whichever
 * ran last sets the value updateHearts passes to each heart.
 */
package com.zenroro.wallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class ParallaxWallpaper implements SensorEventListener
{
    private BitmapCache bmpCache = null;
    private Bitmap heartBitmap = null;
    private Resources resources;

    private Particle[] hearts = null;
    private int speed = 0;
    private SensorManager sensorManager;

    private int scaledHeight = 0;
    private int scaledWidth = 0;
    private long now;
    private long toggleDeadline;
    private int level;
    private float scrollPosition; // in pixels
    private float offsetY = 0;
    private float previousOffsetY = 0;

    float bias = 0;
    public Bitmap image;
    public int heartCount = 100;
    private int lastOrientation = 0;
    public boolean landscape = true;
    public int spareCount = 0;
    private Bitmap scaledImage;
    public boolean panEnabled = true;

    int frameCounter = 0;
    int direction;
    int spareFrames = 0;
    float touchX = 0;
    float touchY = 0;
    private long stepTime;
    private long lastStepTime;
    /**
     * Horizontal draw position of scaledImage. Panning only accepts a step whose result is below
     * zero, and draw sets the value directly on a picture or orientation change.
     */
    public float offsetX;
    public int lastPicture;
    public int picture;
    public int growthLimit;
    public Point screenSize = new Point();
    public Display display = null;
    private Context context;
    private int screenWidth = 480;
    private int screenHeight = 800;
    /**
     * Portrait offset kept while landscape forces offsetX to 0, and restored on a return to
     * portrait or a change of picture.
     */
    public float savedOffsetX;

    public ParallaxWallpaper()
    {
        this.bmpCache = BitmapCache.getInstance();
    }

    //-- public functions

    public float randomInRange(double min, double max) {
        // With integer bounds this yields a whole number from min to max inclusive: for 2 and 10,
        // random*9+2 lies in [2, 11) and floors to 2 through 10.
        return (float) Math.floor(Math.random()*(max-min+1)+min);
    }

    public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight, int rotation)
    {
        Bitmap output = null;
        try
        {
            scaledHeight = wantedHeight;
            // Integer division keeps the aspect ratio at the wanted height: a 1200x800 bitmap at
            // height 800 is 1200 wide.
            scaledWidth = (scaledHeight * bitmap.getWidth()) / bitmap.getHeight();

            while(scaledWidth < wantedWidth)
            {
                // Adds the width shortfall to the height until the width is reached. A 600x500
                // bitmap at height 300 is 360 wide; for width 480 the height becomes 420 and the
                // width 504.
                scaledHeight += (wantedWidth - scaledWidth);
                scaledWidth = (scaledHeight * bitmap.getWidth()) / bitmap.getHeight();
            }

                // The output is 100 px taller than scaledHeight, while draw centres it using
                // scaledHeight alone.
                output = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight+100, true);
        }
        catch(OutOfMemoryError e)
        {
            e.printStackTrace(); 
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }

        // Null when any caught error occurred, which draw tests before copying.
        return output;
    }
    
    public void createHearts()
    {
    	// Replaces the whole array, so heartCount must hold its final value before this runs.
    	hearts = new Particle[heartCount];

        for(int i=0; i<heartCount; i++)
        {
        	hearts[i] = new Particle();
        }
    }
    
    /**
     * Sets the scroll position, clamped between 0 and the screen width + 1.
     * 
     * @param position - scroll position relative to half the screen width
     */
    public void setScrollPosition(float position)
    {
        // screenWidth/2 is divided as an integer. At width 480, position 1.5 gives 360.
        scrollPosition = position * (screenWidth/2);

        if(scrollPosition < 0) {
        	scrollPosition = 0;
        } else if(scrollPosition > screenWidth+1) {
        	scrollPosition = screenWidth+1;
        }
    }

    /**
     * Updated only when a move step is taken, so the first move of a drag compares against the
     * last x of the previous drag.
     */
    private float lastTouchX = 0;
    
    public void onTouch(float x, float y, int action)
    {
        now = System.currentTimeMillis();

        if(action == MotionEvent.ACTION_DOWN)
        {
            // A second ACTION_DOWN within 200 ms toggles panEnabled. The deadline is not reset, so
            // every further tap inside the same window toggles again.
            if(toggleDeadline > now) {
                if(panEnabled) {
                    panEnabled = false;
                } else {
                    panEnabled = true;
                }
            } else {
                toggleDeadline = now + 200; //wait for double touch 200 milisecond
            }

            Log.d("timer", "timer - " + toggleDeadline + " - " +  now);
        }

        // Dragging pans only while panEnabled is set. Steps are throttled to one per 5+ ms and
        // move 20 px.
        if(panEnabled && action == MotionEvent.ACTION_MOVE)
        {
            stepTime = System.currentTimeMillis();
            if( stepTime > (lastStepTime + 5) )
            {
                lastStepTime = stepTime;
                // A finger moving left (x smaller than last time) moves the image left.
                if(lastTouchX>x)
                {
                    // The second test means offsetX+scaledWidth-20 > screenWidth. With width 1200
                    // on a 480 screen, steps from 0 stop at -700, because -720 leaves exactly 480.
                    if( offsetX-20<0 && (scaledWidth-(offsetX-20)*-1) > screenWidth ) {
                        offsetX -= 20;
                    }
                }
                else
                {
                    // The step is taken only if the result stays below zero, so from -20 no
                    // further step right happens.
                    if( offsetX+20<0 && (scaledWidth-(offsetX+20)*-1) > screenWidth ) {
                        offsetX += 20;
                    }
                }
                lastTouchX = x;
            }

        }
    }

    public void setLevel(int level) {
    	this.level = level;
    }
    
    public void setScreenSize(int x, int y) {
        screenWidth = x;
        screenHeight = y;
    }

    /**
     * Updates the active hearts and spawns the first inactive one.
     * 
     * @param frameDelta - time value passed on to each heart's update
     */
    public void updateHearts(long frameDelta)
    {
    	// Any direction set by onTap is replaced here before the hearts use it.
    	direction = 1;

        for(int i=0; i<heartCount; i++)
        {
            if(hearts[i].active)
            	hearts[i].update(frameDelta, getScreenWidth(), getScreenHeight(), level, speed,direction);
        }

    	// At most one heart is spawned per call, at the lowest inactive index.
    	for(int i=0; i<heartCount; i++)
        {
            if(!hearts[i].active)
            {
            	hearts[i].spawn(getScreenWidth()*2, getScreenHeight(),growthLimit,direction);

                break;
            }
        }
    }

    public void draw(Canvas canvas)
    {
        canvas.drawColor(Color.BLACK);
        // The drawing size comes from the display, not from screenWidth and screenHeight set by
        // setScreenSize.
        screenSize.x = display.getWidth();
        screenSize.y = display.getHeight();

        if(lastPicture!=picture || lastOrientation != display.getOrientation() ) {


            // A new picture takes savedOffsetX. Otherwise this is an orientation change, and
            // landscape still holds the previous orientation.
            if(lastPicture!=picture) {
                offsetX = savedOffsetX;
                lastPicture = picture;
            } else if(offsetX!=0 && !landscape) {
                savedOffsetX = offsetX;

            }
            if(screenSize.x>screenSize.y) {
                landscape = true;
                offsetX = 0;
            } else {
                landscape = false;
                offsetX = savedOffsetX;
            }

            lastOrientation = display.getOrientation();
            scaledImage = scaleBitmap(image,  screenSize.x, screenSize.y, display.getOrientation());
            // Works on a mutable ARGB_8888 copy, unless scaleBitmap returned null.
            if(scaledImage != null)
                scaledImage= scaledImage.copy(Bitmap.Config.ARGB_8888, true);
            // Centres the scaled height vertically. A 1000x1000 image on an 800x480 display scales
            // to 800x800, giving offsetY 240-400 = -160.
            offsetY = (screenSize.y/2)-(scaledHeight/2);
        }
        frameCounter++;

        try {

            // Failures, including a null scaledImage, are logged with the offsets and the frame
            // continues with the hearts.
            canvas.drawBitmap(scaledImage, offsetX, offsetY, null);
        } catch(OutOfMemoryError e) {
            Log.d("Error Memoria", offsetX + " " + offsetY);
        } catch(NullPointerException e) {
            Log.d("Null Pointer", offsetX + " " + offsetY);
        }   catch(Exception e) {
            Log.d(e.toString(), offsetX + " " + offsetY);
        }

        // frameCounter runs from 1 to 11, so touchX and touchY are cleared on every eleventh draw.
        if(frameCounter>10) {
            touchX=0;
            touchY=0;
            frameCounter = 0;
        }
  
        // Every slot is passed to draw, active or not.
        for(int i=0; i<heartCount; i++)
        {
            hearts[i].draw(canvas, heartBitmap);
        }
    }
    
    public void start(SurfaceHolder holder, Context context)
    {
        this.context = context;
        resources = this.context.getResources();
        
         sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
         // The accelerometer feeds onSensorChanged at the normal delay rate.
         sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        loadHeartBitmap(R.drawable.copo_1);
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        createHearts();
        
    }

    public int getScreenWidth()
    {
        return screenWidth;
    }

    public void onTap(float touchX, float touchY, int timeInPressed)
    {

    	for(int i=0; i<heartCount; i++) {
            double x = hearts[i].x;
            double y = hearts[i].y;
            
            // A heart is hit when its x and y each lie strictly within 20 px of the touch point.
            if(x+20>touchX && x<(touchX+20) && 20+(y)>touchY && y<(touchY+20))
            {
            	int increase = (int)randomInRange(2,10);
            	// Only the current size is checked, so growth can pass the cap: growthLimit 30 and
            	// size 59 plus 10 gives 69.
            	if(hearts[i].size<(growthLimit*2)) {
                    hearts[i].size = hearts[i].size + increase;
                }
            }
        }
        // Touches in the lower half set direction 1 and the upper half 0.
        if(touchY > getScreenHeight()/2)
        {
            direction = 1;
        }
        else
        	direction = 0;
        
        int speedFactor = 1;
        // Any rotation other than ROTATION_0 doubles the speed, giving ±4 instead of ±2.
        if(lastOrientation != Surface.ROTATION_0)
        	speedFactor = 2;
        if(touchX < getScreenWidth()/2)
        	speed = -2;
    	else
    		speed = 2;
        
        speed *= speedFactor;
    }
    
    public void loadHeartBitmap(int resourceId)
    {

        heartBitmap = bmpCache.getBitmap(resources, resourceId);
    }

    public int getScreenHeight()
    {
        return screenHeight;
    }

    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
        int sensIndex = 0;
        long signX = 0;
		
		// Rotations 0 and 270 invert the sign. Rotations 90 and 270 read the y axis instead of x.
		// Any other value leaves signX 0, giving speed 0.
		if(lastOrientation == Surface.ROTATION_0) {
            signX = -1;
        }
		if(lastOrientation == Surface.ROTATION_180) {
            signX = 1;
        }
		if(lastOrientation == Surface.ROTATION_270) {
            signX = -1;
        }
		if(lastOrientation == Surface.ROTATION_90)
        {
        	signX = 1;
        }
		if(lastOrientation == Surface.ROTATION_270 || lastOrientation == Surface.ROTATION_90) {
            sensIndex = 1;
        }
		
		// The cast truncates toward zero. At rotation 0, values[0] = 5.0 gives -5.5 and then -5;
		// at rotation 90, values[1] = 9.8 gives 10.78 and then 10.
		speed = (int)((event.values[sensIndex] * signX * 1.1));
	}
}
