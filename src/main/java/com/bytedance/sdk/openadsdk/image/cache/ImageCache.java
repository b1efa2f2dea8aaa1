/*
 * Holds the download queue it is given and has no other state or behaviour.
 */
package com.bytedance.sdk.openadsdk.image.cache;

import com.bytedance.sdk.adnet.core.l;

/**
 * 建立在下载队列上的图片缓存；目前只有构造方法被调用
 */
public class ImageCache {

    private final l downloadQueue;

    public ImageCache(l downloadQueue) {
        this.downloadQueue = downloadQueue;
    }
}
