/*
 * An AnalyticsEvent whose type is always "pause".
 */
package com.cocos.analytics.event;

import android.content.Context;

public final class PauseEvent extends AnalyticsEvent {
    public PauseEvent(Context context) {
        super(context, "pause");
    }
}
