package com.bytedance.sdk.adnet.face;

/**
 * Stand-in for the outside network library's queue config (the real library can't be had). A
 * queue reads it once, when it is made: the config names the folder, under the app's cache dir,
 * that the queue keeps its disk cache in.
 */
public class b {
    private final String cacheDirName;

    public b(String cacheDirName) {
        this.cacheDirName = cacheDirName;
    }

    public String a() {
        return cacheDirName;
    }
}
