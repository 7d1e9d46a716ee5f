package com.belbelix.es.androidsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;

public class CacheManager {

    BitmapLruCache bitmapLruCache = null;

    /**
     * With a null context no cache is created, and bitmaps are then neither kept nor found.
     */
    public CacheManager(Context context) {
        if (context == null) {
            return;
        }

        try {
            if (bitmapLruCache == null) {
                // The cache capacity is a byte budget derived from available memory.
                bitmapLruCache = new BitmapLruCache(Utils.getAvailableMemoryCacheSizeBytes(context));
            }
        } catch (Exception e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Failed to initialize Cache Manager", e);
        }
    }

    /**
     * Adds a bitmap with a string identifier to a memory cache.
     *
     * @param key    , a unique key which will be used to retrieve this bitmap
     * @param bitmap , the actual bitmap
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (bitmapLruCache != null) {
            bitmapLruCache.put(key, bitmap);
        }
    }

    /**
     * Returns a bitmap for a specific key
     *
     * @param key, the key of the bitmap. One may have false results of he/she
     *             doesn't use the same key when invoking the addBitmapToMemory()
     *             method.
     * @return the requested bitmap
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return (bitmapLruCache == null) ? null : bitmapLruCache.get(key);
    }

    protected static class BitmapLruCache extends LruCache<String, Bitmap> {

        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        /**
         * For example, a 100x100 ARGB_8888 bitmap has 400 row bytes and costs 40000. A null bitmap
         * falls back to the base sizeOf.
         */
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // The cache size will be measured in bytes rather than
            // number of items.
            return (bitmap != null) ? (bitmap.getRowBytes() * bitmap.getHeight()) : super.sizeOf(key, bitmap);
        }
    }
}
