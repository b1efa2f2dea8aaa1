/*
 * Pairs static helpers for session state, kept through SessionStore, with a small result object
 * for one POST. resetSession replaces the session id, updateSession clears the pause time, and
 * isSessionExpired compares the stored pause time in seconds with the clock. upload reads
 * AppConfig, signs the body and turns the JSON answer into a LogUploader for the caller to check
 * with isSuccess and shouldRetry.
 */
package com.cocos.analytics.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session bookkeeping and the upload of one batch to the collector. A batch is POSTed as the body,
 * with the app id and channel id in headers and an HMAC-SHA256 of the body, keyed with the app
 * secret, as the signature; the collector answers {"success": ..., "retry": ...}.
 */
public final class LogUploader {
    public static final String SESSION_ID = "session_id";
    public static final String PAUSE_TIME = "pause_time";
    /**
     * A pause longer than this, in seconds, ends the session.
     */
    private static final long SESSION_TIMEOUT = 30L;
    private static final int TIMEOUT_MS = 10000;

    private final boolean success;
    private final boolean retry;

    private LogUploader(boolean success, boolean retry) {
        this.success = success;
        this.retry = retry;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean shouldRetry() {
        return retry;
    }

    /**
     * Works in whole seconds: paused at 1000 and checked at 1031 gives 31 > 30, so expired;
     * checked at 1030 gives 30, not expired.
     */
    public static boolean isSessionExpired(Context context) {
        long pauseTime = new SessionStore(context).getLong(PAUSE_TIME);
        // 0 means the session is running: it was never paused, or resumed since.
        return pauseTime != 0 && System.currentTimeMillis() / 1000 - pauseTime > SESSION_TIMEOUT;
    }

    /**
     * Overwrites any existing id with a fresh random UUID; the commit is synchronous, so events
     * made afterwards read the new id.
     */
    public static void resetSession(Context context) {
        new SessionStore(context).putString(SESSION_ID, UUID.randomUUID().toString());
    }

    /**
     * Writing 0 marks the session as running, so isSessionExpired returns false until a pause time
     * is stored again.
     */
    public static void updateSession(Context context) {
        new SessionStore(context).putLong(PAUSE_TIME, 0L);
    }

    /**
     * A null context or a missing ConnectivityManager counts as no network rather than causing an
     * error.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Returns null when no answer came: no URL is set, the request failed, or the answer was not
     * the collector's JSON.
     */
    public static LogUploader upload(String batch) {
        String uploadUrl = AppConfig.getUploadUrl();
        if (TextUtils.isEmpty(uploadUrl)) {
            Logger.warn("upload: no collector URL is set");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // These exact bytes are both signed and written, so the collector can recompute the
            // HMAC over the body it receives.
            byte[] body = batch.getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-App-Id", AppConfig.getAppId());
            connection.setRequestProperty("X-Channel-Id", AppConfig.getChannelId());
            connection.setRequestProperty("X-Sign", sign(body, AppConfig.getAppSecret()));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Codes of 400 and above are read from the error stream, so a collector that sends its
            // JSON with an error status still yields a result; a null error stream counts as no
            // answer.
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            JSONObject answer = new JSONObject(readAll(in));
            // A missing key reads as false: {"success":true} means success with no retry, and {}
            // means failure with no retry.
            return new LogUploader(answer.optBoolean("success"), answer.optBoolean("retry"));
        } catch (IOException | JSONException | GeneralSecurityException e) {
            // Checked failures are logged and reported as null, the same as no answer.
            Logger.error(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Hex-encodes the 32-byte HMAC as 64 lowercase characters, two per byte, with %02x keeping
     * leading zeros (byte 0x0a gives "0a").
     */
    private static String sign(byte[] body, String secret) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(body)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Reads to the end of the stream in 4 KB chunks and decodes as UTF-8; try-with-resources
     * closes the given stream as well.
     */
    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
