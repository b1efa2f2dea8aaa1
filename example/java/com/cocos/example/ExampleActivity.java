/*
 * Drives the analytics client from an activity's lifecycle. onCreate turns on debug logging,
 * initialises the client and sets the collector URL from the intent. It then fills a single
 * ImageView through the image loader, and onResume, onPause and onDestroy forward to the client.
 */
package com.cocos.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.image.ImageLoader;
import com.cocos.analytics.CocosAnalytics;
import com.cocos.analytics.util.AppConfig;

/**
 * Does an app's part: starts the analytics client, shows one image, and reports its lifecycle.
 * The collector's URL and the image's URL come in the starting intent.
 */
public class ExampleActivity extends Activity {
    public static final String EXTRA_COLLECTOR_URL = "collector_url";
    public static final String EXTRA_IMAGE_URL = "image_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CocosAnalytics.enableDebug(true);
        CocosAnalytics.init(this, "example-channel", "example-app", "example-secret");
        // If the intent has no collector URL this stores null, and each upload then logs a warning
        // and returns without sending.
        AppConfig.setUploadUrl(getIntent().getStringExtra(EXTRA_COLLECTOR_URL));

        ImageView imageView = new ImageView(this);
        setContentView(imageView);
        String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        // The gallery icon is the placeholder and the delete icon the error image; ExampleRunner's
        // describe tells them apart by these same resources.
        ImageLoader.getInstance(this).displayImageWithListener(imageUrl, imageView, ImageLoader.createImageListener(
                imageUrl, imageView, android.R.drawable.ic_menu_gallery, android.R.drawable.ic_delete));
    }

    @Override
    protected void onResume() {
        super.onResume();
        CocosAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CocosAnalytics.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CocosAnalytics.onDestroy();
    }
}
