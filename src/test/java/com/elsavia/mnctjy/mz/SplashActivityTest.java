/*
 * Drives the app's launcher activity end to end under Robolectric, with StubServer started before
 * each test. launch asks the package manager which activity is the launcher, so the manifest
 * decides what runs. The helpers read what the screen shows: adView and adTexts look into the
 * children of R.id.container, wlConfigRequest scans the requests StubServer received, and logged
 * scans ShadowLog under the SplashActivity tag. The tests cover the skip label's countdown against
 * the ad's own end, an unknown placement, a skip click, the permission request with code 100, and
 * config answers that either refresh the placement or leave it alone.
 */
package com.elsavia.mnctjy.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.google.gson.Gson;
import com.iwolong.ads.network.WLData;
import com.iwolong.ads.utils.WLInitialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StubServer;
import support.Wait;

/**
 * The start: the host launches the app's launcher activity through its manifest, with the
 * stand-in server up.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The two permissions the tests grant on the shadow application; granting them before launch
     * lets the screen fetch its config at once, while leaving them out makes it ask for them
     * first.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void startServer() throws Exception {
        // Runs before every test, so each launch finds the server up.
        StubServer.start();
    }

    /**
     * The launch intent's component names the class, which asSubclass requires to be an Activity;
     * setup then runs it through its start-up lifecycle before it is returned.
     */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The stand-in ad view inside the dispatcher's overlay, or null before it shows. */
    static TextView adView(Activity activity, int overlay) {
        ViewGroup container = activity.findViewById(R.id.container);
        // overlay indexes the container's direct children. Example: with one overlay, adView(a, 0)
        // looks inside it, while adView(a, 1) returns null because childCount 1 <= 1.
        if (container.getChildCount() <= overlay) {
            return null;
        }
        ViewGroup group = (ViewGroup) container.getChildAt(overlay);
        // An overlay that is added but still empty also counts as not shown yet.
        return group.getChildCount() == 0 ? null : (TextView) group.getChildAt(0);
    }

    @Test
    public void launcherShowsSplashAdCountsDownAndEnds() throws Exception {
        final Activity activity = launch();
        final Button skip = activity.findViewById(R.id.btn_skip);
        // Before the ad shows, the skip button is present but INVISIBLE; it turns VISIBLE once the
        // ad view appears.
        assertEquals(View.INVISIBLE, skip.getVisibility());

        showAd(activity);
        assertEquals("Ad gdt_splash_1", adView(activity, 0).getText().toString());
        assertEquals(View.VISIBLE, skip.getVisibility());

        // Each 1000 ms advance lowers the label's number by one: 5 after the first second, 4 after
        // the second.
        Wait.advance(1000);
        assertEquals("跳过 | 5", skip.getText().toString());
        Wait.advance(1000);
        assertEquals("跳过 | 4", skip.getText().toString());
        assertFalse(activity.isFinishing());

        // No fixed time is given here; the check polls until the activity is finishing, however
        // many seconds the label still shows.
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // The screen's own count would end it only after showing 0; the ad's end comes first.
        assertNotEquals("跳过 | 0", skip.getText().toString());
    }

    @Test
    public void unknownPlacementEndsTheScreenThroughOnAdError() throws Exception {
        // Replaces the SDK's config before launch with a single splash entry at position splash_9,
        // so the screen asks for a placement that the test expects to fail.
        WLInitialization.instance().setWLData(new Gson().fromJson("{\"splash\":[{\"sdkPosition\":\"splash_9\"}]}", WLData.class));
        final Activity activity = launch();

        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // The failure is checked through the screen's log line, which must carry the code 200108.
        assertTrue(logged("onAdError: 200108"));
    }

    @Test
    public void skipWhileTheAdShowsEndsTheScreenThroughOnAdClosed() throws Exception {
        Activity activity = launch();
        showAd(activity);
        assertFalse(activity.isFinishing());

        // The click alone finishes the activity: isFinishing is asserted right after it, with no
        // wait.
        activity.findViewById(R.id.btn_skip).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionsRefreshTheConfigAndShowTheNewPlacementsAd() throws Exception {
        // With the grant in place before launch, the wait holds until an overlay shows the ad from
        // the refreshed placement splash_2.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        final Activity activity = launch();

        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adTexts(activity).contains("Ad bd_splash_2");
            }
        });
        // Each field only has to appear somewhere in the first /wl/config request line; model
        // follows whatever Build.MODEL Robolectric reports.
        String request = wlConfigRequest();
        for (String field : new String[] {"app_id=elsavia_mz", "chn=mz", "package_name=com.elsavia.mnctjy.mz",
                "vc=41", "model=" + Build.MODEL}) {
            assertTrue(request + " lacks " + field, request.contains(field));
        }
        // The refreshed answer also replaces the shared splash list held by WLInitialization: its
        // first entry is now splash_2.
        assertEquals("splash_2", WLInitialization.instance().getSplashIni().get(0).getSdkPosition());
    }

    @Test
    public void withoutPermissionsTheConfigWaitsForTheirGrant() throws Exception {
        Activity activity = launch();
        showAd(activity);
        // Without grants, the screen asks with request code 100 and sends no config request while
        // the ad shows.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(wlConfigRequest());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The grant is passed to onRequestPermissionsResult directly with the same code 100; the
        // wait then polls until the config request reaches the server.
        activity.onRequestPermissionsResult(100, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wlConfigRequest() != null;
            }
        });
    }

    @Test
    public void aConfigAnswerWithNonZeroCodeLeavesTheScreenAsItIs() throws Exception {
        // Serves a /wl/config answer with code 1 that carries a different placement; the screen is
        // expected to ignore it.
        StubServer.serve("/wl/config", 200, "{\"code\":1,\"data\":{\"splash\":[{\"sdkPosition\":\"splash_2\"}]}}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Activity activity = launch();
        showAd(activity);
        // First waits for the log line showing that the answer arrived, then advances one more
        // second to give any reaction time to happen.
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logged("onResponse");
            }
        });
        Wait.advance(1000);

        // Still exactly one ad view, the original one, and the shared config keeps splash_1.
        assertEquals(Collections.singletonList("Ad gdt_splash_1"), adTexts(activity));
        assertEquals("splash_1", WLInitialization.instance().getSplashIni().get(0).getSdkPosition());
    }

    static String wlConfigRequest() {
        // Returns the first recorded request line for GET /wl/config, or null if none was sent;
        // callers check its query fields with contains, not by position.
        for (String request : StubServer.requests()) {
            if (request.startsWith("GET /wl/config")) {
                return request;
            }
        }
        return null;
    }

    static List<String> adTexts(Activity activity) {
        // Texts of every overlay that already holds an ad view, in child order; empty overlays are
        // skipped.
        List<String> texts = new ArrayList<>();
        ViewGroup container = activity.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView ad = adView(activity, i);
            if (ad != null) {
                texts.add(ad.getText().toString());
            }
        }
        return texts;
    }

    static void showAd(final Activity activity) throws Exception {
        // Blocks until the first overlay holds an ad view; tests call it before reading the ad or
        // clicking skip.
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adView(activity, 0) != null;
            }
        });
    }

    static boolean logged(String message) {
        // True if any log line under the SplashActivity tag contains the message anywhere in its
        // text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SplashActivity")) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }
}
