/*
 * Launches ExampleActivity under Robolectric with URLs read from system properties. It drives the
 * main looper for one upload-check period while the activity is resumed and one while it is
 * paused. It then destroys the activity and prints what its ImageView ended up showing. The looper
 * is driven by hand in real time, so work posted to the main thread runs while background threads
 * get real time to finish.
 */
package com.cocos.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Runs ExampleActivity as Android would, under Robolectric; example/run starts it with the
 * collector's and the image's URLs as the system properties example.collectorUrl and
 * example.imageUrl. It is not one of the project's tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    // The client checks for an upload every 30 s.
    private static final Duration UPLOAD_CHECK = Duration.ofSeconds(32);

    @Test
    public void run() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_COLLECTOR_URL, System.getProperty("example.collectorUrl"))
                .putExtra(ExampleActivity.EXTRA_IMAGE_URL, System.getProperty("example.imageUrl"));
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent);
        // The activity instance is kept so its view can still be reached after the controller has
        // paused it.
        ExampleActivity activity = controller.create().start().resume().get();
        System.out.println("runner: resumed; waiting for an upload check");
        runMainLooperFor(UPLOAD_CHECK);
        controller.pause();
        System.out.println("runner: paused; waiting for the next upload check");
        runMainLooperFor(UPLOAD_CHECK);
        // Read before stop and destroy; setContentView made the ImageView the only child of the
        // content frame.
        ImageView imageView = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        controller.stop().destroy();
        System.out.println("runner: destroyed; the ImageView shows " + describe(imageView));
    }

    /**
     * Alternates 100 ms of looper time with 100 ms of real sleep until the real-time deadline
     * passes, so delayed main-thread tasks and background threads both make progress.
     */
    private static void runMainLooperFor(Duration duration) throws InterruptedException {
        long end = System.nanoTime() + duration.toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static String describe(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return "nothing";
        }
        Drawable.ConstantState state = drawable.getConstantState();
        // Matching the constant state of a freshly loaded ic_delete identifies the error drawable;
        // a null state skips the check, and any non-bitmap drawable left over is taken to be the
        // placeholder.
        if (state != null && state == imageView.getContext().getDrawable(android.R.drawable.ic_delete).getConstantState()) {
            return "the error image";
        }
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return "the loaded bitmap, " + bitmap.getWidth() + "x" + bitmap.getHeight();
        }
        return "the placeholder";
    }
}
