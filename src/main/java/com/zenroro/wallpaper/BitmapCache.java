package com.zenroro.wallpaper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

/**
 * One store of decoded bitmaps for the whole process, keyed by resource id. Every caller gets the
 * same Bitmap object, so no caller may recycle or change it.
 */
public class BitmapCache
{
    private static final BitmapCache instance = new BitmapCache();
    private final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

    public static BitmapCache getInstance()
    {
        return instance;
    }

    // Decodes the resource the first time it is asked for, then hands back the same bitmap.
    public synchronized Bitmap getBitmap(Resources resources, int resourceId)
    {
        Bitmap bitmap = bitmaps.get(resourceId);
        // A null decode result is stored as well, so that id is decoded again on the next call.
        if(bitmap == null)
        {
            bitmap = BitmapFactory.decodeResource(resources, resourceId);
            bitmaps.put(resourceId, bitmap);
        }
        return bitmap;
    }
}
