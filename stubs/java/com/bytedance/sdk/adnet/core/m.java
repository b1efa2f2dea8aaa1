package com.bytedance.sdk.adnet.core;

import com.android.volley.VolleyError;

/**
 * Stand-in for the outside network library's response: the result, or the error that came
 * instead.
 */
public class m<T> {
    private final T result;
    private final VolleyError error;

    public m(T result, VolleyError error) {
        this.result = result;
        this.error = error;
    }

    public T a() {
        return result;
    }

    public VolleyError b() {
        return error;
    }
}
