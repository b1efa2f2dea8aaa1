/*
 * An AnalyticsEvent whose type is always "start".
 */
package com.cocos.analytics.event;

import android.content.Context;

public final class StartEvent extends AnalyticsEvent {
    public StartEvent(Context context) {
        super(context, "start");
    }
}
