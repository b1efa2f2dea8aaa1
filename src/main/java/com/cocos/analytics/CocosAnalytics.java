/*
 * Exposes static lifecycle hooks that feed one shared analytics instance. init validates the keys,
 * stores them in AppConfig, remembers the context through a weak reference and queues a start
 * event. onPause, onResume and onDestroy treat a still-reachable context as the sign that init has
 * run, and they return early otherwise. onPause records the pause time and stops heartbeats.
 * onResume queues a fresh start event when LogUploader reports the session expired, then resumes
 * heartbeats.
 */
package com.cocos.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.cocos.analytics.core.EventManager;
import com.cocos.analytics.event.AnalyticsEvent;
import com.cocos.analytics.event.PauseEvent;
import com.cocos.analytics.event.StartEvent;
import com.cocos.analytics.util.AppConfig;
import com.cocos.analytics.util.LogUploader;
import com.cocos.analytics.util.Logger;
import com.cocos.analytics.util.SessionStore;

import java.lang.ref.WeakReference;

public class CocosAnalytics {

    // Package-private so that SharedInstanceHolder can create the singleton.
    CocosAnalytics() {
        this.eventManager = new EventManager();
    }

    public static void enableDebug(boolean enabled) {
        Logger.setDebug(enabled);
    }

    /**
     * Every argument is checked before any state changes, so an invalid call throws
     * IllegalArgumentException and leaves AppConfig and the stored context untouched; calling it
     * again overwrites the keys and queues another start event.
     */
    public static synchronized void init(Context context, String channelID, String appID, String appSecret) {
        Logger.info("init() sdk version : 1.0.5");

        if (context == null) {
            throw new IllegalArgumentException("valid context is required");
        }

        if (TextUtils.isEmpty(channelID)) {
            throw new IllegalArgumentException("valid channelID is required");
        }

        if (TextUtils.isEmpty(appID)) {
            throw new IllegalArgumentException("valid appID is required");
        }

        if (TextUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException("valid appSecret is required");
        }


        AppConfig.setChannelId(channelID);
        AppConfig.setAppId(appID);
        AppConfig.setAppSecret(appSecret);
        // Touching sharedInstance() creates the singleton on first use, and with it the
        // EventManager and its background scheduler.
        sharedInstance().setContext(context);

        sharedInstance().addEvent(new StartEvent(context));
    }


    public static boolean isInited() {
        return sharedInstance().hasContext();
    }

    public static void onDestroy() {
        CocosAnalytics analytics = CocosAnalytics.sharedInstance();
        if (analytics.hasContext()) {
            analytics.eventManager.destroy();
        }
    }

    public static void onPause(Context context) {
        Logger.info("onPause()");

        if (context == null) {
            throw new IllegalArgumentException("valid context is required");
        }

        if (!CocosAnalytics.sharedInstance().hasContext()) {
            return;
        }
        sharedInstance().setContext(context);

        sharedInstance().addEvent(new PauseEvent(context));
        // Stored as whole seconds since the epoch, the millisecond clock divided by 1000.
        new SessionStore(context).putLong(LogUploader.PAUSE_TIME, System.currentTimeMillis() / 1000);

        CocosAnalytics analytics = CocosAnalytics.sharedInstance();
        if (analytics.hasContext()) {
            analytics.eventManager.pauseHeartbeat();
        }
    }

    public static void onResume(Context context) {
        Logger.info("onResume()");

        if (context == null) {
            throw new IllegalArgumentException("valid context is required");
        }

        if (!CocosAnalytics.sharedInstance().hasContext()) {
            return;
        }

        sharedInstance().setContext(context);

        // LogUploader decides expiry; only an expired session is reset and gets a new start event,
        // while updateSession runs on every resume.
        if (LogUploader.isSessionExpired(context)) {
            LogUploader.resetSession(context);
            sharedInstance().addEvent(new StartEvent(context));
        }

        LogUploader.updateSession(context);

        CocosAnalytics analytics = CocosAnalytics.sharedInstance();
        if (analytics.hasContext()) {
            analytics.eventManager.startHeartbeat();
        }
    }

 public static CocosAnalytics sharedInstance() {
    return SharedInstanceHolder.instance;
}

    private void setContext(Context context) {
        // Held weakly so the SDK does not keep an Activity alive; once it is collected,
        // hasContext() returns false and the lifecycle hooks return early until init is called
        // again.
        this.contextRef = new WeakReference<>(context);
    }

    final void addEvent(AnalyticsEvent event) {
        if(eventManager == null) return;
        eventManager.enqueue(event);
    }

    final boolean hasContext() {
        return getContext() != null;
    }

    public Context getContext() {
        if (this.contextRef == null) {
            return null;
        } else {
            return this.contextRef.get();
        }
    }

    private WeakReference<Context> contextRef;

    private EventManager eventManager = null;
}
