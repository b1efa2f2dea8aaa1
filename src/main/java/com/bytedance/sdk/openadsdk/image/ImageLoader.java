/*
 * Lazily builds one shared image loading stack for the app. A singleton keeps a context, and each
 * getter or display call first creates the queue, cache or bitmap loader it needs; the cache and
 * the bitmap loader are both built on downloadQueue. displayImage pairs a URL with an
 * ImageViewCallback. That callback tags the ImageView with the URL and only writes placeholder,
 * bitmap or error images while the tag still matches and the hosting Activity is not finishing.
 */
package com.bytedance.sdk.openadsdk.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bytedance.sdk.adnet.a.d;
import com.bytedance.sdk.adnet.core.e;
import com.bytedance.sdk.adnet.core.l;
import com.bytedance.sdk.openadsdk.core.SdkContext;
import com.bytedance.sdk.openadsdk.image.cache.ImageCache;

/**
 * 图片加载器，按需创建请求队列，并将图片显示到 ImageView
 */
public class ImageLoader {

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile ImageLoader instance;
    private l requestQueue;
    private d bitmapLoader;
    private com.bytedance.sdk.adnet.a.b imageRequester;
    private ImageCache imageCache;
    private Context appContext;
    private l downloadQueue;
    /**
     * Static and shared by every queue, and read only when a queue is created; set it before the
     * first call that builds requestQueue or downloadQueue, because later changes do not reach
     * queues already built.
     */
    private static com.bytedance.sdk.adnet.face.b imageLoadConfig;
    public static com.bytedance.sdk.adnet.face.b getImageLoadConfig() {
        return imageLoadConfig;
    }

    public static void setImageLoadConfig(com.bytedance.sdk.adnet.face.b imageLoadConfig) {
        ImageLoader.imageLoadConfig = imageLoadConfig;
    }

    public static e createRequestParams() {
        return new e();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(context);
                }
            }
        }
        return instance;
    }

    private ImageLoader(Context c) {
        // A given context is swapped for its application context so the static singleton does not
        // pin an Activity; a null argument falls back to SdkContext.getContext().
        this.appContext = c == null ? SdkContext.getContext() : c.getApplicationContext();
    }


    /**
     * 下载图片
     * @param imageUrl 图片地址
     * @param listener 监听回调
     */
    public void fetchImage(String imageUrl, com.bytedance.sdk.adnet.a.b.a listener) {
        initRequestQueue();
        if (imageRequester == null) {
            imageRequester = new com.bytedance.sdk.adnet.a.b(appContext, requestQueue);
        }
        imageRequester.a(imageUrl, listener);
    }


    public l getRequestQueue() {
        initRequestQueue();
        return requestQueue;
    }

    public l getDownloadQueue() {
        initDownloadQueue();
        return downloadQueue;
    }

    public ImageCache getImageCache() {
        initImageCache();
        return imageCache;
    }

    public d getBitmapLoader() {
        initBitmapLoader();
        return bitmapLoader;
    }

    public void displayImage(String imageUrl, ImageView imageView) {
        // Passes 0 for both resource ids, and the callback skips any id of 0, so this form shows
        // neither a placeholder nor an error image, only the loaded bitmap.
        displayImageWithListener(imageUrl, imageView, createImageListener(imageUrl, imageView, 0, 0));
    }

    public void displayImageWithListener(String imageUrl, ImageView imageView, d.d_2 listener) {
        initBitmapLoader();
        bitmapLoader.a(imageUrl, listener);
    }

    public static ImageViewCallback createImageListener(String imageUrl, ImageView imageView, int placeHolderId, int errorId) {
        return new ImageViewCallback(imageView, imageUrl, placeHolderId, errorId);
    }

    private void initImageCache() {
        if (imageCache == null) {
            initDownloadQueue();
            imageCache = new ImageCache(downloadQueue);
        }
    }

    private void initBitmapLoader() {
        if (bitmapLoader == null) {
            initDownloadQueue();
            bitmapLoader = new d(downloadQueue, BitmapCache.getInstance());
        }
    }

    private void initRequestQueue() {
        if (requestQueue == null) {
            // requestQueue and downloadQueue come from the same factory call with the same context
            // and config but live in separate fields; fetchImage uses requestQueue, while the
            // cache and bitmap loader use downloadQueue.
            requestQueue = com.bytedance.sdk.adnet.a_2.a(appContext, getImageLoadConfig());
        }
    }

    private void initDownloadQueue() {
        if (downloadQueue == null) {
            downloadQueue = com.bytedance.sdk.adnet.a_2.a(appContext, getImageLoadConfig());
        }
    }


    static class ImageViewCallback implements d.d_2 {

        private final int errorRes;
        private final int placeholderRes;
        private final String url;

        private ImageView imageView;

        ImageViewCallback(ImageView imageView, String url,  int placeholderRes, int errorRes) {
            this.imageView = imageView;
            this.url = url;
            this.placeholderRes = placeholderRes;
            this.errorRes = errorRes;
            if (this.imageView != null) {
                // isViewTagMatch reads back the same numeric tag key; when a later callback for
                // another URL tags this view, this callback's URL no longer matches and it leaves
                // the view alone.
                this.imageView.setTag(1094453505, url);
            }
        }

        @Override
        public void a() {
            // Skips all view updates when the view's Activity is finishing; views whose context is
            // not an Activity are not checked.
            if (imageView != null && imageView.getContext() instanceof Activity) {
                if (((Activity) imageView.getContext()).isFinishing()) {
                    return;
                }
            }

            if (imageView != null && isViewTagMatch()) {
                if (placeholderRes != 0) {
                    imageView.setImageResource(placeholderRes);
                }
            }
        }


        @Override
        public void a(d.c response, boolean isInCache) {
            if (imageView != null && imageView.getContext() instanceof Activity) {
                if (((Activity) imageView.getContext()).isFinishing()) {
                    return;
                }
            }

            if (imageView != null && isViewTagMatch()) {

                if (response.a() != null) {
                    imageView.setImageBitmap(response.a());
                }
            }
        }

        @Override
        public void a(com.bytedance.sdk.adnet.core.m<Bitmap> error) {
        }

        @Override
        public void b() {
            // Drops the view reference, after which every other callback here does nothing because
            // each one requires a non-null imageView.
            imageView = null;
        }

        @Override
        public void b(com.bytedance.sdk.adnet.core.m<Bitmap> error) {
            if (imageView != null && imageView.getContext() instanceof Activity) {
                if (((Activity) imageView.getContext()).isFinishing()) {
                    return;
                }
            }
            // An errorRes of 0 means no error image; the tag check still applies, so a view reused
            // for another URL keeps its newer content.
            if (imageView != null && errorRes != 0) {
                if (isViewTagMatch()) {
                    imageView.setImageResource(errorRes);
                }
            }
        }

        // The view may have been reused for another URL; only update it if its tag still matches.
        private boolean isViewTagMatch() {
            if (imageView != null) {
                Object viewTag = imageView.getTag(1094453505);
                return viewTag != null && viewTag.equals(url);
            }
            return false;
        }
    }
}
