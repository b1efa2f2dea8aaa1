/*
 * Keeps bitmaps by key in one LruCache, created lazily by double-checked locking on the class, and
 * exposes it through getBitmap and putBitmap for d.b.
 */
package com.bytedance.sdk.openadsdk.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.bytedance.sdk.adnet.a.d;

/**
 * 内存中的图片缓存，所有 ImageLoader 共用一个，按字节数限制大小
 */
public class BitmapCache implements d.b {

    private static volatile BitmapCache instance;

    private final LruCache<String, Bitmap> cache;

    private BitmapCache() {
        // An eighth of the heap, in bytes.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizing by byte count makes the cap a byte budget: with a 256 MB heap it is 32
                // MB, about eight 1000x1000 ARGB_8888 bitmaps of 4 MB each.
                return bitmap.getByteCount();
            }
        };
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    instance = new BitmapCache();
                }
            }
        }
        return instance;
    }

    @Override
    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
