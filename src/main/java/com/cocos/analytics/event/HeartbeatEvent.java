/*
 * An AnalyticsEvent whose type is always "heartbeat".
 */
package com.cocos.analytics.event;

import android.content.Context;

public final class HeartbeatEvent extends AnalyticsEvent {
    public HeartbeatEvent(Context context) {
        super(context, "heartbeat");
    }
}
