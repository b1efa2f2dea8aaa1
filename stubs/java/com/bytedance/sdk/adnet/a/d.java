package com.bytedance.sdk.adnet.a;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bytedance.sdk.adnet.core.l;
import com.bytedance.sdk.adnet.core.m;

/**
 * Stand-in for the outside network library's bitmap loader: Volley's ImageLoader on a queue and
 * an in-memory cache.
 */
public class d {
    private final ImageLoader loader;

    public d(l queue, b cache) {
        this.loader = new ImageLoader(queue, cache);
    }

    /**
     * Must be called on the main thread, where the listener is called too.
     */
    public void a(String url, final d_2 listener) {
        loader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                if (isImmediate && container.getBitmap() == null) {
                    listener.a();
                } else {
                    listener.a(new c(container.getBitmap()), isImmediate);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.b(new m<Bitmap>(null, error));
            }
        });
    }

    /**
     * The in-memory bitmap cache the loader reads before a request and fills after one.
     */
    public interface b extends ImageLoader.ImageCache {
    }

    public static class c {
        private final Bitmap bitmap;

        public c(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap a() {
            return bitmap;
        }
    }

    public interface d_2 {
        void a();

        void a(c response, boolean isImmediate);

        void a(m<Bitmap> response);

        void b();

        void b(m<Bitmap> error);
    }
}
