/*
 * Buffers analytics events in memory and moves them into EventDatabase on background threads.
 * enqueue adds an event's JSON to pendingEvents under a static lock and schedules a flush on a
 * single-thread scheduler, which also runs periodic tasks every 30 and 60 seconds.
 * checkAndUploadLog opens the database if needed, flushes the buffer and hands the upload to a
 * separate single-thread executor. Heartbeat events are produced only while heartbeatEnabled is
 * true; it starts false and is toggled by startHeartbeat and pauseHeartbeat.
 */
package com.cocos.analytics.core;

import android.content.Context;

import com.cocos.analytics.CocosAnalytics;
import com.cocos.analytics.event.AnalyticsEvent;
import com.cocos.analytics.event.HeartbeatEvent;
import com.cocos.analytics.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public final class EventManager {
    private ScheduledExecutorService scheduler = null;
    ExecutorService uploadExecutor = null;
    Future<?> uploadFuture = null;
    private JSONArray pendingEvents = new JSONArray();

    boolean heartbeatEnabled = false;

    /**
     * Static, so every EventManager instance shares one lock for its pending-event buffer.
     */
    private static final Object lock = new Object();

    public EventManager() {
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // First runs 30 seconds after construction, then 30 seconds after each run ends, since
        // scheduleWithFixedDelay measures from the end of the previous run.
        this.scheduler.scheduleWithFixedDelay(new UploadCheckTask(this), 30L, 30L, TimeUnit.SECONDS);

        scheduler.scheduleWithFixedDelay(new HeartbeatTask(this), 60L, 60L, TimeUnit.SECONDS);

        this.uploadExecutor = Executors.newSingleThreadExecutor();
    }

    // Flushes queued events to the database and starts an upload if none is running.
    static void checkAndUploadLog(EventManager manager) {
        Logger.debug("checkAndUploadLog");
        if (CocosAnalytics.isInited()) {
            if (!EventDatabase.isDatabaseOpen()) {
                EventDatabase.openDatabase();
            }
            if (!EventDatabase.isDatabaseOpen()) {
                Logger.warn("checkAndUploadLog, database is not open!");
                return;
            }
            manager.flushPendingEvents();
            // Skips submission while an earlier upload is still running, so this method keeps at
            // most one UploadTask in flight.
            if (EventDatabase.queryRecordsCount() != 0 && (manager.uploadFuture == null || manager.uploadFuture.isDone())) {
                manager.uploadFuture = manager.uploadExecutor.submit(new UploadTask(manager));
            }
        }
    }

    private synchronized void saveRecord(String what, String json) {
        if (!EventDatabase.isDatabaseOpen()) {
            Logger.warn("addRecordToDataBase, database init failed!");
            return;
        }

        // A null json string becomes null bytes, which ContentValues stores as a NULL value.
        EventDatabase.insertRecord(what, toUtf8Bytes(json));
    }

    private static byte[] toUtf8Bytes(String value) {
        if (value != null) {
            try {
                return value.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ignored) {
                // skip
            }
        }
        return null;
    }

    static void sendHeartbeat(EventManager manager) {
        if (manager.heartbeatEnabled) {
            Logger.debug("send heartbeat event");
            Context context = CocosAnalytics.sharedInstance().getContext();
            if (context != null) {
                manager.enqueue(new HeartbeatEvent(context));
            }
        }
    }

    final void flushPendingEvents() {
        // While the database is not open the events stay queued for a later flush.
        if (this.pendingEvents != null && EventDatabase.isDatabaseOpen()) {
            synchronized (EventManager.lock) {
                for(int index = 0; index < this.pendingEvents.length(); ++index) {
                    try {
                        // A JSONException on one entry only produces a log line; that event is
                        // still discarded when the array is replaced below.
                        saveRecord("userEvent", this.pendingEvents.get(index).toString());
                    } catch (JSONException e) {
                        Logger.error(e);
                    }
                }

                this.pendingEvents = new JSONArray();
            }
        }
    }

    public final void destroy() {
        Logger.debug("destroy...");
        this.flushPendingEvents();
    }

    public final void enqueue(final AnalyticsEvent event) {
        if (this.pendingEvents != null) {
            synchronized (EventManager.lock) {
                this.pendingEvents.put(event.toJson());
                // Each enqueue schedules its own flush; a flush that finds the database closed
                // leaves the events queued.
                this.scheduler.execute(new FlushTask(this));
            }
        }
    }



    public final void pauseHeartbeat() {
        this.heartbeatEnabled = false;
    }

    public final void startHeartbeat() {
        this.heartbeatEnabled = true;
    }
}
