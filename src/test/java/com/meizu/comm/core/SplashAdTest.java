/*
 * Builds SplashAd into a fresh FrameLayout for each test and reads back what the dispatcher put
 * there: the first child is an overlay whose first child is a TextView with the ad's text.
 * serveBlock sets the config for splash_x from prior and general entry lists. showSplash clears
 * the container, starts a request with a new RecordingListener, waits for an overlay and then
 * gives the networks 400 ms. The tests check priority among prior entries, weight in the general
 * list, daily limits kept in ImpressionStore, the reports sent to StubServer, and the failure
 * codes for no platform and no ad.
 */
package com.meizu.comm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.AdConfigs.block;
import static support.AdConfigs.entry;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meizu.ads.splash.SplashAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StubServer;
import support.AdConfigs;
import support.RecordingListener;
import support.Wait;

/**
 * Splash dispatch as an app runs it: new SplashAd(...) from an Activity, against the stand-in
 * server serving each test's config.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    /** The calls of the latest splash request; an earlier request's ad may still count down. */
    private List<String> calls;
    private Activity activity;
    private FrameLayout container;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    /** Serves a config of one block "splash_x" with these prior and general entries. */
    static void serveBlock(String prior, String general) {
        AdConfigs.serve(block("splash_x", prior, general));
    }

    /** Shows a splash ad for splash_x: waits for the config, then lets the networks answer. */
    private void showSplash() throws Exception {
        showSplash("splash_x");
    }

    private void showSplash(String posId) throws Exception {
        RecordingListener listener = new RecordingListener();
        // Reassigned before the SplashAd is built, so callbacks from the previous request land in
        // the old list and not in calls.
        calls = listener.calls;
        // Cleared first, because the wait below only looks for any child at all.
        container.removeAllViews();
        new SplashAd(activity, container, new Button(activity), posId, listener);
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return container.getChildCount() > 0;
            }
        });
        // Once the overlay appears, 400 ms of clock lets the networks answer; the assertions run
        // right after.
        Wait.advance(400);
    }

    private String shownAd() {
        ViewGroup overlay = (ViewGroup) container.getChildAt(0);
        return ((TextView) overlay.getChildAt(0)).getText().toString();
    }

    @Test
    public void priorEntriesAreTriedByPriorityShownCountedAndReported() throws Exception {
        // GDT has priority 1 and Toutiao 2, and gdt_pos is the ad shown, so the lower number is
        // tried first.
        serveBlock(entry("Toutiao", "tt_pos", 2, 1, 0) + "," + entry("GDT", "gdt_pos", 1, 1, 0), "");
        showSplash();

        assertEquals(Arrays.asList("loaded", "show"), calls);
        assertEquals("Ad gdt_pos", shownAd());
        // Counts are kept apart for prior (TRUE) and general (FALSE) entries under the
        // name_name_app_position key.
        assertEquals(1, ImpressionStore.getInstance().getCount("GDT_GDT_app_gdt_pos", Boolean.TRUE));
        assertEquals(0, ImpressionStore.getInstance().getCount("GDT_GDT_app_gdt_pos", Boolean.FALSE));
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StubServer.reports().size() == 2;
            }
        });
        // The reports of type 15 and 16 must each start with the placement, app id and session
        // token, in either order.
        for (String type : new String[] {"15", "16"}) {
            String expected = "type=" + type + "&placement_id=splash_x&app_id=elsavia_mz&token=" + SdkGlobal.sessionToken;
            assertTrue(StubServer.reports() + " lacks " + expected,
                    StubServer.reports().get(0).startsWith(expected) || StubServer.reports().get(1).startsWith(expected));
        }
    }

    @Test
    public void generalListIsPickedByWeightAndCountedAsGeneral() throws Exception {
        // Baidu has weight 0 and Sigmob 3, so the weighted pick lands on Sigmob.
        serveBlock("", entry("Baidu", "bd_pos", 1, 0, 0) + "," + entry("Sigmob", "sm_pos", 1, 3, 0));
        showSplash();

        assertEquals("Ad sm_pos", shownAd());
        assertEquals(1, ImpressionStore.getInstance().getCount("Sigmob_Sigmob_app_sm_pos", Boolean.FALSE));
        assertEquals(0, ImpressionStore.getInstance().getCount("Sigmob_Sigmob_app_sm_pos", Boolean.TRUE));

        // With both weights at 0, an ad is still loaded and shown.
        serveBlock("", entry("Baidu", "bd_pos", 1, 0, 0) + "," + entry("Sigmob", "sm_pos", 1, 0, 0));
        showSplash();
        assertEquals(Arrays.asList("loaded", "show"), calls);
    }

    @Test
    public void entriesAtTheirDailyLimitAreSkipped() throws Exception {
        // GDT already has 2 prior shows against its limit of 2, so it is skipped and Toutiao, with
        // priority 2, shows.
        ImpressionStore.getInstance().setCount("GDT_GDT_app_gdt_pos", Boolean.TRUE, 2);
        serveBlock(entry("GDT", "gdt_pos", 1, 1, 2) + "," + entry("Toutiao", "tt_pos", 2, 1, 0), "");
        showSplash();
        assertEquals(Arrays.asList("loaded", "show"), calls);
        assertEquals("Ad tt_pos", shownAd());

        // Both general entries already sit at their limit of 1, so no entry is left, and after
        // 5000 ms the only call is error 200109.
        ImpressionStore.getInstance().setCount("Baidu_Baidu_app_bd_pos", Boolean.FALSE, 1);
        ImpressionStore.getInstance().setCount("Sigmob_Sigmob_app_sm_pos", Boolean.FALSE, 1);
        serveBlock("", entry("Baidu", "bd_pos", 1, 1, 1) + "," + entry("Sigmob", "sm_pos", 1, 1, 1));
        showSplash();
        Wait.advance(5000);
        assertEquals(Arrays.asList("error 200109"), calls);
    }

    @Test
    public void noPlatformToChooseFailsOnceWithoutATimeoutAfterIt() throws Exception {
        // A platform name with no adapter gives error 200102 once; the 5000 ms advance checks that
        // no timeout error follows it.
        serveBlock(entry("Unknown", "un_pos", 1, 1, 0), "");
        showSplash();
        Wait.advance(5000);
        assertEquals(Arrays.asList("error 200102"), calls);

        // A position that has no block in the config gives 200108 instead.
        showSplash("splash_unknown");
        Wait.advance(5000);
        assertEquals(Arrays.asList("error 200108"), calls);
    }

    @Test
    public void aFailingEntryIsReplacedAndNoAdWithin4800msTimesOut() throws Exception {
        // GDT's empty position fails, and the next prior entry, Toutiao, replaces it.
        serveBlock(entry("GDT", "", 1, 1, 0) + "," + entry("Toutiao", "tt_pos", 2, 1, 0), "");
        showSplash();
        assertEquals(Arrays.asList("loaded", "show"), calls);
        assertEquals("Ad tt_pos", shownAd());

        // The replacement can also come from the general list once the prior list has nothing
        // left.
        serveBlock(entry("GDT", "", 1, 1, 0), entry("Toutiao", "tt_pos", 1, 1, 0));
        showSplash();
        assertEquals(Arrays.asList("loaded", "show"), calls);
        assertEquals("Ad tt_pos", shownAd());

        // With no working entry, the wait ends in a single error 2003, the timeout the test name
        // places at 4800 ms.
        serveBlock(entry("GDT", "", 1, 1, 0), "");
        showSplash();
        Wait.advance(5000);
        assertEquals(Arrays.asList("error 2003"), calls);

        // Two failing prior entries still give one 2003, not one error per entry.
        serveBlock(entry("GDT", "", 1, 1, 0) + "," + entry("Toutiao", "", 2, 1, 0), "");
        showSplash();
        Wait.advance(5000);
        assertEquals(Arrays.asList("error 2003"), calls);
    }
}
