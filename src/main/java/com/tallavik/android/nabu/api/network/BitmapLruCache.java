/*
 * Keeps decoded bitmaps keyed by URL for Volley's ImageLoader, and drops the least recently used
 * ones once their total byte size passes the limit.
 */
package com.tallavik.android.nabu.api.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of the Volley image loader, bounded by the bitmaps' byte count.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // The cost is the pixel bytes, so a bitmap 50 rows high with 400 bytes per row counts
        // 20000 toward maxSizeBytes.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
