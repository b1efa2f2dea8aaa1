package com.cocos.analytics.event;

import android.content.Context;

import com.cocos.analytics.util.LogUploader;
import com.cocos.analytics.util.Logger;
import com.cocos.analytics.util.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event, stamped when it is made with its time in milliseconds and the current session id.
 */
public abstract class AnalyticsEvent {
    private final String type;
    private final long time;
    private final String sessionId;

    AnalyticsEvent(Context context, String type) {
        this.type = type;
        this.time = System.currentTimeMillis();
        SessionStore sessionStore = new SessionStore(context);
        // The first event ever made starts the first session.
        if (sessionStore.getString(LogUploader.SESSION_ID) == null) {
            LogUploader.resetSession(context);
        }
        this.sessionId = sessionStore.getString(LogUploader.SESSION_ID);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("time", time);
            json.put("session_id", sessionId);
        } catch (JSONException e) {
            Logger.error(e);
        }
        return json;
    }
}
