package com.bytedance.sdk.adnet.a;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bytedance.sdk.adnet.core.l;
import com.bytedance.sdk.adnet.core.m;

/**
 * Stand-in for the outside network library's image requester: a Volley ImageRequest on a queue,
 * decoded at full size, whose result or error reaches the listener on the main thread.
 */
public class b {
    private final l queue;

    public b(Context context, l queue) {
        this.queue = queue;
    }

    public void a(String url, final a listener) {
        queue.add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                listener.a(new m<Bitmap>(bitmap, null));
            }
        }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.a(new m<Bitmap>(null, error));
            }
        }));
    }

    public interface a {
        void a(m<Bitmap> response);
    }
}
