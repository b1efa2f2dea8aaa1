/*
 * Tests the initialised client against a local collector at /collect that records each body,
 * X-Sign and X-App-Id header and replies with a settable JSON string. setUp points the upload URL
 * at it, runs init and waits until the database is open and holds the start event. tearDown
 * flushes and deletes rows until the table is empty. The eventManager and database fields are
 * reached by reflection, and uploads are made synchronous by waiting on the manager's
 * uploadFuture.
 */
package com.cocos.analytics.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cocos.analytics.CocosAnalytics;
import com.cocos.analytics.util.AppConfig;
import com.cocos.analytics.util.SessionStore;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CocosAnalyticsTest {
    private Application app;
    private HttpServer server;
    /**
     * Copy-on-write lists, because the server's handler thread adds to them while the test thread
     * reads.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private final List<String> signatures = new CopyOnWriteArrayList<>();
    private final List<String> appIds = new CopyOnWriteArrayList<>();
    /**
     * Volatile so an answer changed by a test is seen by the handler thread; it defaults to plain
     * success.
     */
    private volatile String answer = "{\"success\":true}";

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/collect", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            signatures.add(exchange.getRequestHeaders().getFirst("X-Sign"));
            appIds.add(exchange.getRequestHeaders().getFirst("X-App-Id"));
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        AppConfig.setUploadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/collect");
        CocosAnalytics.init(app, "channel", "app-1", "secret-1");
        // The start row is written asynchronously, so setUp waits for it before any test reads the
        // table.
        waitUntil(() -> EventDatabase.isDatabaseOpen() && !rowsOfType("start").isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        // Leaves the table empty for the next test.
        answer = "{\"success\":true}";
        // Flushing first writes any events still queued, so the loop below removes them too.
        manager().flushPendingEvents();
        // Repeats the query-then-delete pair until the count reaches zero.
        while (EventDatabase.queryRecordsCount() > 0) {
            EventDatabase.queryRecordsByCount(100);
            EventDatabase.deleteRecordsByCount();
        }
        server.stop(0);
    }

    @Test
    public void initQueuesStartEventThatUploadSendsSigned() throws Exception {
        String sessionId = new SessionStore(app).getString("session_id");
        // The start row carries the session id that SessionStore held after init.
        assertEquals(sessionId, rowsOfType("start").get(0).getString("session_id"));

        upload();

        assertEquals(1, bodies.size());
        assertEquals("app-1", appIds.get(0));
        // The signature must be the hex HMAC-SHA256 of the exact received body, keyed with the app
        // secret.
        assertEquals(hmac(bodies.get(0), "secret-1"), signatures.get(0));
        JSONObject event = new JSONArray(bodies.get(0)).getJSONObject(0);
        assertEquals("start", event.getString("type"));
        assertEquals(sessionId, event.getString("session_id"));
        // A successful answer removes the uploaded row.
        assertEquals(0, EventDatabase.queryRecordsCount());
    }

    @Test
    public void rejectedInitChangesNothing() throws Exception {
        // Empty channel, null app id and empty secret are each rejected; the first init's app id
        // and secret must still be used, as the upload below shows.
        String[][] bad = {{"", "app-2", "secret-2"}, {"channel", null, "secret-2"}, {"channel", "app-2", ""}};
        for (String[] args : bad) {
            try {
                CocosAnalytics.init(app, args[0], args[1], args[2]);
                fail("accepted " + String.join(",", String.valueOf(args[0]), String.valueOf(args[1]), args[2]));
            } catch (IllegalArgumentException expected) {
                assertTrue(CocosAnalytics.isInited());
            }
        }
        upload();
        assertEquals("app-1", appIds.get(0));
        assertEquals(hmac(bodies.get(0), "secret-1"), signatures.get(0));
    }

    @Test
    public void uploadKeepsBatchOnRetryNoAnswerOrNoNetworkAndDropsItOnPlainFailure() throws Exception {
        answer = "{\"success\":false,\"retry\":true}";
        upload();
        // A retry answer keeps the row.
        assertEquals(1, EventDatabase.queryRecordsCount());

        answer = "not json";
        upload();
        // Non-JSON makes upload return null, and the row is kept.
        assertEquals(1, EventDatabase.queryRecordsCount());

        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // A null active network makes isNetworkAvailable false.
        connectivity.setActiveNetworkInfo(null);
        upload();
        // Still two bodies: with no network nothing reached the server.
        assertEquals(2, bodies.size());
        assertEquals(1, EventDatabase.queryRecordsCount());
        // Restores a connected Wi-Fi network for the last case.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        answer = "{\"success\":false,\"retry\":false}";
        upload();
        // Failure without retry drops the batch.
        assertEquals(0, EventDatabase.queryRecordsCount());
    }

    @Test
    public void uploadSendsAtMostHundredRowsAndTableStaysNearThousand() throws Exception {
        byte[] row = new JSONObject().put("type", "test").toString().getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 1010; i++) {
            EventDatabase.insertRecord("userEvent", row);
        }
        int count = EventDatabase.queryRecordsCount();
        // After 1010 inserts the table holds between 999 and 1001 rows, so it is kept near a
        // thousand.
        assertTrue("rows: " + count, count >= 999 && count <= 1001);

        upload();
        // One upload sends at most 100 rows, and success removes exactly those.
        assertEquals(100, new JSONArray(bodies.get(0)).length());
        assertEquals(count - 100, EventDatabase.queryRecordsCount());
    }

    @Test
    public void pauseStoresPauseEventAndTimeAndStopsHeartbeat() throws Exception {
        CocosAnalytics.onResume(app);
        CocosAnalytics.onPause(app);
        waitUntil(() -> !rowsOfType("pause").isEmpty());
        long pauseTime = new SessionStore(app).getLong("pause_time");
        // Pause time is stored in seconds; one second of slack allows for a clock tick between the
        // store and the check.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - pauseTime) <= 1);
        assertFalse(manager().heartbeatEnabled);
    }

    @Test
    public void resumeAfterTimeoutStartsNewSessionAndQuickResumeKeepsIt() throws Exception {
        SessionStore store = new SessionStore(app);
        String first = store.getString("session_id");
        // A pause followed at once by a resume stays within 30 s, so the session id must be kept.
        CocosAnalytics.onPause(app);
        CocosAnalytics.onResume(app);
        assertEquals(first, store.getString("session_id"));
        assertTrue(manager().heartbeatEnabled);

        CocosAnalytics.onPause(app);
        // Backdating by 31 s gives 31 > 30, so the resume must start a new session and queue a
        // second start event under the new id.
        store.putLong("pause_time", System.currentTimeMillis() / 1000 - 31);
        CocosAnalytics.onResume(app);
        String second = store.getString("session_id");
        assertNotEquals(first, second);
        waitUntil(() -> rowsOfType("start").size() == 2);
        assertEquals(second, rowsOfType("start").get(1).getString("session_id"));
    }

    @Test
    public void heartbeatIsQueuedOnlyWhileResumed() throws Exception {
        CocosAnalytics.onResume(app);
        // Calls sendHeartbeat directly and flushes, instead of waiting for the scheduler.
        EventManager.sendHeartbeat(manager());
        manager().flushPendingEvents();
        assertEquals(1, rowsOfType("heartbeat").size());

        CocosAnalytics.onPause(app);
        EventManager.sendHeartbeat(manager());
        manager().flushPendingEvents();
        // Still one: the heartbeat sent after the pause was not queued.
        assertEquals(1, rowsOfType("heartbeat").size());
    }

    @Test
    public void destroyWritesQueuedEvents() throws Exception {
        // Holding the database's lock keeps the scheduler's FlushTask waiting, so only onDestroy
        // can write the PauseEvent while the lock is held.
        synchronized (EventDatabase.class) {
            CocosAnalytics.onPause(app);
            assertTrue(rowsOfType("pause").isEmpty());
            CocosAnalytics.onDestroy();
            // The write succeeds inside the block because the test thread already owns the class
            // monitor, which Java lets it take again.
            assertEquals(1, rowsOfType("pause").size());
        }

        // As when onDestroy comes before the first FlushTask has opened the database: the queued
        // event stays for that FlushTask to write.
        Field field = EventDatabase.class.getDeclaredField("database");
        field.setAccessible(true);
        synchronized (EventDatabase.class) {
            Object database = field.get(null);
            // With the field null the database looks closed; restoring it before releasing the
            // lock leaves the queued event for the FlushTask.
            field.set(null, null);
            CocosAnalytics.onPause(app);
            CocosAnalytics.onDestroy();
            field.set(null, database);
        }
        waitUntil(() -> rowsOfType("pause").size() == 2);
    }

    /**
     * Starts an upload check and blocks on the manager's uploadFuture, so the assertions see its
     * result.
     */
    private void upload() throws Exception {
        EventManager manager = manager();
        EventManager.checkAndUploadLog(manager);
        manager.uploadFuture.get();
    }

    /**
     * Recomputes the signature independently of LogUploader.sign, with the same key and lowercase
     * hex.
     */
    private static String hmac(String body, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(body.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Reads the private eventManager of the shared CocosAnalytics instance.
     */
    private static EventManager manager() throws Exception {
        Field field = CocosAnalytics.class.getDeclaredField("eventManager");
        field.setAccessible(true);
        return (EventManager) field.get(CocosAnalytics.sharedInstance());
    }

    /**
     * Looks only at the first 100 rows returned; a null result counts as an empty table.
     */
    private static List<JSONObject> rowsOfType(String type) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        String data = EventDatabase.queryRecordsByCount(100);
        JSONArray all = new JSONArray(data == null ? "[]" : data);
        for (int i = 0; i < all.length(); i++) {
            if (type.equals(all.getJSONObject(i).getString("type"))) {
                rows.add(all.getJSONObject(i));
            }
        }
        return rows;
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Polls every 25 ms up to 200 times, about 5 s, then asserts once more so a late success still
     * passes.
     */
    private static void waitUntil(Condition condition) throws Exception {
        for (int i = 0; i < 200 && !condition.met(); i++) {
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.met());
    }
}
