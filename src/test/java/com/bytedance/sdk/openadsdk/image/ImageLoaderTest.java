/*
 * Tests the ImageLoader singleton against a local HTTP server that counts every request and serves
 * a 7x5 PNG for paths ending in .png, otherwise a 404. Each test resets the singleton and config
 * by reflection. It then checks placeholder, error and cache behaviour through ImageView
 * drawables, and how the queues and caches are built. Asynchronous results are awaited by
 * alternating main-looper idling with short real sleeps.
 */
package com.bytedance.sdk.openadsdk.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.toolbox.DiskBasedCache;
import com.bytedance.sdk.adnet.core.l;
import com.bytedance.sdk.adnet.core.m;
import com.bytedance.sdk.adnet.face.b;
import com.bytedance.sdk.openadsdk.core.SdkContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private static final int PLACEHOLDER = android.R.drawable.ic_menu_gallery;
    private static final int ERROR = android.R.drawable.ic_delete;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Each test starts as a new process would: no loader and no config yet.
        Field instance = ImageLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // With no config, the request queue's disk cache is expected under the cache directory's
        // volley folder, as oneInstanceOnSdkContextWithQueuesMadeOnce checks.
        ImageLoader.setImageLoadConfig(null);

        // A blank 7x5 image; the tests recognise the loaded bitmap by width 7 and height 5.
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().endsWith(".png");
            byte[] body = found ? png.toByteArray() : new byte[0];
            // A length of -1 tells HttpServer to send the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void displayImageShowsBitmapAndSecondDisplayComesFromCache() {
        ImageLoader loader = ImageLoader.getInstance(app);
        ImageView first = new ImageView(app);
        loader.displayImage(base + "shown.png", first);
        waitUntil(() -> bitmapWidth(first) == 7);

        ImageView second = new ImageView(app);
        loader.displayImage(base + "shown.png", second);
        // No wait here: the second view must get the bitmap at once from the cache, and the server
        // must have seen only the first request.
        assertEquals(7, bitmapWidth(second));
        assertEquals(1, hits.get());
    }

    @Test
    public void listenerShowsPlaceholderThenErrorAndLeavesRetaggedViewAlone() {
        ImageLoader loader = ImageLoader.getInstance(app);
        ImageView view = new ImageView(app);
        loader.displayImageWithListener(base + "missing", view,
                ImageLoader.createImageListener(base + "missing", view, PLACEHOLDER, ERROR));
        // Checked before any waiting, so the placeholder must be set at once, before a response
        // arrives.
        assertTrue(shows(view, PLACEHOLDER));
        // "missing" lacks the .png suffix, so the server answers 404 and the error drawable must
        // replace the placeholder.
        waitUntil(() -> shows(view, ERROR));

        // A second listener for other.png re-tags the view, so when stale.png's bitmap arrives the
        // stale listener must leave the view untouched; the two hits are the missing and stale
        // requests.
        ImageView reused = new ImageView(app);
        ImageLoader.ImageViewCallback stale = ImageLoader.createImageListener(base + "stale.png", reused, 0, ERROR);
        ImageLoader.createImageListener(base + "other.png", reused, 0, 0);
        loader.displayImageWithListener(base + "stale.png", reused, stale);
        waitUntil(() -> hits.get() == 2);
        // Extra looper time so any callback still queued for the stale load has run before the
        // check.
        idle();
        assertNull(reused.getDrawable());
    }

    @Test
    public void fetchImageHandsImageOrErrorToListener() {
        ImageLoader loader = ImageLoader.getInstance(app);
        AtomicReference<m<Bitmap>> image = new AtomicReference<>();
        AtomicReference<m<Bitmap>> failure = new AtomicReference<>();
        // The test expects a() to hold the bitmap on success, and on failure a() to be null with
        // b() set.
        loader.fetchImage(base + "fetched.png", image::set);
        loader.fetchImage(base + "missing", failure::set);
        waitUntil(() -> image.get() != null && failure.get() != null);
        assertEquals(5, image.get().a().getHeight());
        assertNull(failure.get().a());
        assertNotNull(failure.get().b());
    }

    @Test
    public void configSetBeforeFirstLoadMakesTheQueues() {
        // Set before the first getInstance, so both queues' disk caches are expected under the
        // cache directory's ad_images folder.
        ImageLoader.setImageLoadConfig(new b("ad_images"));
        ImageLoader loader = ImageLoader.getInstance(app);
        File expected = new File(app.getCacheDir(), "ad_images");
        assertEquals(expected, cacheDir(loader.getDownloadQueue()));
        assertEquals(expected, cacheDir(loader.getRequestQueue()));
    }

    @Test
    public void oneInstanceOnSdkContextWithQueuesMadeOnce() {
        SdkContext.setContext(app);
        // A null context is expected to fall back to the one set on SdkContext, and a later call
        // with another context to return the same loader.
        ImageLoader loader = ImageLoader.getInstance(null);
        assertSame(loader, ImageLoader.getInstance(app));
        assertEquals(new File(app.getCacheDir(), "volley"), cacheDir(loader.getRequestQueue()));
        assertSame(loader.getRequestQueue(), loader.getRequestQueue());
        assertSame(loader.getDownloadQueue(), loader.getDownloadQueue());
        // Request and download queues are separate objects, each built once and then reused.
        assertNotSame(loader.getRequestQueue(), loader.getDownloadQueue());
        assertSame(loader.getBitmapLoader(), loader.getBitmapLoader());
        assertSame(loader.getImageCache(), loader.getImageCache());
    }

    /**
     * Finds a queue's disk-cache folder as the parent of the file DiskBasedCache would use for any
     * key; the cast expects a DiskBasedCache.
     */
    private static File cacheDir(l queue) {
        return ((DiskBasedCache) queue.getCache()).getFileForKey("key").getParentFile();
    }

    private static int bitmapWidth(ImageView view) {
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    /**
     * Compares constant states, so a drawable loaded from the same resource matches without being
     * the same object.
     */
    private boolean shows(ImageView view, int resId) {
        Drawable drawable = view.getDrawable();
        return drawable != null && drawable.getConstantState() == app.getDrawable(resId).getConstantState();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Polls up to 100 times, each round idling 200 ms of looper time and sleeping 50 ms of real
     * time, about 5 s in all before failing.
     */
    private static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
