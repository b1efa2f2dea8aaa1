/*
 * Checks the client before any successful init. A pause stores no pause time, and init with a null
 * context throws without marking the client initialised. The debug setting alone decides whether
 * onResume's info line is logged.
 */
package com.cocos.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Log;

import com.cocos.analytics.util.SessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs in a JVM of its own (surefire forks one per class), where nothing has called init.
 */
@RunWith(RobolectricTestRunner.class)
public class BeforeInitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pauseAndRejectedInitLeaveSdkUninitialised() {
        CocosAnalytics.onPause(app);
        // 0 is SessionStore's default for a missing key, so this shows nothing was written.
        assertEquals(0L, new SessionStore(app).getLong("pause_time"));
        try {
            CocosAnalytics.init(null, "channel", "app", "secret");
            fail("accepted a null context");
        } catch (IllegalArgumentException expected) {
            assertFalse(CocosAnalytics.isInited());
        }
    }

    @Test
    public void debugAndInfoLinesAreLoggedOnlyWhileDebugIsOn() {
        CocosAnalytics.enableDebug(true);
        CocosAnalytics.onResume(app);
        // Only the first line for the tag is checked, and it must be at INFO level.
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("CocosAnalytics").get(0).type);

        // Clears the earlier lines so the emptiness check sees only the second resume.
        ShadowLog.reset();
        CocosAnalytics.enableDebug(false);
        CocosAnalytics.onResume(app);
        assertTrue(ShadowLog.getLogsForTag("CocosAnalytics").isEmpty());
    }
}
