package com.bytedance.sdk.adnet;

import android.content.Context;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.bytedance.sdk.adnet.core.l;
import com.bytedance.sdk.adnet.face.b;

import java.io.File;

/**
 * Stand-in for the outside network library's entry point: makes and starts a Volley queue.
 */
public class a_2 {
    private static final String DEFAULT_CACHE_DIR = "volley";

    public static l a(Context context, b config) {
        String cacheDirName = config == null ? DEFAULT_CACHE_DIR : config.a();
        File cacheDir = new File(context.getCacheDir(), cacheDirName);
        l queue = new l(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }
}
