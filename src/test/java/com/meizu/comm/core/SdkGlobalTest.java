/*
 * Checks SdkGlobal's static state after init. The application and app id are kept, and the session
 * token is 32 lowercase hex characters. refreshSession gives a new token, and clearSession leaves
 * an empty token and a start time of zero.
 */
package com.meizu.comm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkGlobalTest {

    @Test
    public void initSetsTheAppAndASessionTokenThatRefreshesAndClears() {
        Application app = RuntimeEnvironment.getApplication();
        SdkGlobal.init(app, "app_1");
        assertSame(app, SdkGlobal.appContext);
        assertEquals("app_1", SdkGlobal.appId);
        String token = SdkGlobal.sessionToken;
        assertTrue(token, token.matches("[0-9a-f]{32}"));

        // The 5 ms sleep puts a gap between the two sessions before their tokens are compared.
        SystemClock.sleep(5);
        SdkGlobal.refreshSession();
        assertNotEquals(token, SdkGlobal.sessionToken);

        SdkGlobal.clearSession();
        assertEquals("", SdkGlobal.sessionToken);
        assertEquals(0, SdkGlobal.sessionStartTime);
    }
}
