package com.bytedance.sdk.adnet.core;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;

/**
 * Stand-in for the outside network library's request queue: a Volley queue.
 */
public class l extends RequestQueue {
    public l(Cache cache, Network network) {
        super(cache, network);
    }
}
