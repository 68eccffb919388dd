/*
 * Exercises the InterstitialAdManager singleton, with a fresh RecordingListener and activity for
 * each test and a config of six blocks served before each one. Each test inits a block with the
 * listener, loads it, and waits for the listener's recorded calls; it then shows the ad and
 * inspects the Dialog through ShadowDialog. The blocks cover a working platform, an empty
 * position, a Sigmob entry with limit 1 already reached, two blocks sharing one Toutiao position,
 * and a limit of -1.
 */
package com.meizu.comm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.AdConfigs.block;
import static support.AdConfigs.entry;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import stubs.StubServer;
import support.AdConfigs;
import support.RecordingListener;
import support.Wait;

/**
 * The manager keeps its config and state for the life of the process, so these run in name order
 * in one JVM: the failing config server first, then this config. Work still queued on the main
 * looper when a test ends is dropped, so the load-and-show test, whose close starts another
 * preload round, comes after the no-fill test.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterstitialAdManagerTest {

    private Activity activity;
    private final RecordingListener listener = new RecordingListener();
    private final InterstitialAdManager manager = InterstitialAdManager.getInstance();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Each block has one prior entry and an empty general list; the last number of an entry is
        // its daily limit, where 0 still lets interstitial_1 load and show and 1 caps the Sigmob
        // block.
        AdConfigs.serve(block("interstitial_1", entry("GDT", "gdt_inter_1", 1, 1, 0), ""),
                block("interstitial_empty", entry("Baidu", "", 1, 1, 0), ""),
                block("interstitial_capped", entry("Sigmob", "sm_inter", 1, 1, 1), ""),
                block("interstitial_a", entry("Toutiao", "tt_shared", 1, 1, 0), ""),
                block("interstitial_b", entry("Toutiao", "tt_shared", 1, 1, 0), ""),
                block("interstitial_unlimited", entry("Sigmob", "sm_unlimited", 1, 1, -1), ""));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void a_configServerFailureGivesNoConfigError() throws Exception {
        // A 500 answer for /sdk/config makes the load end in error 200103 rather than a fill.
        StubServer.serve("/sdk/config", 500, "{}");
        manager.init(activity, "interstitial_1", listener);
        manager.loadAd("interstitial_1");

        Wait.until(listener.has("error 200103"));
    }

    @Test
    public void b_blockWhoseEveryPlatformFailsGivesNoFill() throws Exception {
        manager.init(activity, "interstitial_empty", listener);
        manager.loadAd("interstitial_empty");

        Wait.until(listener.has("noAd 200201"));
        // This first round preloads every block: its other answers land before the test ends.
        Wait.advance(300);
    }

    @Test
    public void c_loadShowClickAndClose() throws Exception {
        manager.init(activity, "interstitial_1", listener);
        manager.loadAd("interstitial_1");
        Wait.until(listener.has("loaded"));
        assertTrue(manager.isReady("interstitial_1"));

        manager.show(activity, "interstitial_1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        dialog.dismiss();
        Wait.until(listener.has("closed"));

        // The listener must see exactly these four calls, once each and in this order.
        assertEquals(Arrays.asList("loaded", "show", "click", "closed"), listener.calls);
    }

    @Test
    public void d_showWithoutLoadSinceLastShowCallsNothing() throws Exception {
        manager.init(activity, "interstitial_1", listener);
        // Show right after init, with no load since the last show, must open no dialog and report
        // nothing, even after 500 ms.
        manager.show(activity, "interstitial_1");
        Wait.advance(500);

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Collections.emptyList(), listener.calls);
    }

    @Test
    public void e_platformAtItsDailyLimitIsNeitherLoadedNorShown() throws Exception {
        // The key hashed here is name, name, app and position joined by underscores, followed by
        // "priority"; one stored count reaches the limit of 1, so loading gives no fill.
        ImpressionCounter.incrementCount(HashUtils.hash("Sigmob_Sigmob_app_sm_inter" + "priority"));
        manager.init(activity, "interstitial_capped", listener);
        manager.loadAd("interstitial_capped");
        Wait.until(listener.has("noAd 200201"));

        assertFalse(manager.isReady("interstitial_capped"));
        // Show after a no-fill opens nothing and adds no call beyond the noAd.
        manager.show(activity, "interstitial_capped");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Collections.singletonList("noAd 200201"), listener.calls);
    }

    @Test
    public void f_blocksSharingAPlatformAreEachReadyForTheirOwnCachedAd() throws Exception {
        manager.init(activity, "interstitial_a", listener);
        manager.init(activity, "interstitial_b", listener);
        // The loads run one after the other, each waiting for its own callback, so both blocks
        // cache an ad from the same tt_shared position.
        manager.loadAd("interstitial_a");
        Wait.until(listener.hasCalls(1));
        manager.loadAd("interstitial_b");
        Wait.until(listener.hasCalls(2));
        Wait.advance(300);

        // Showing b before a checks that one block's show does not use up the other's cached ad:
        // both report show.
        manager.show(activity, "interstitial_b");
        manager.show(activity, "interstitial_a");
        Wait.until(listener.hasCalls(4));
        assertEquals(Arrays.asList("loaded", "loaded", "show", "show"), listener.calls);
    }

    @Test
    public void g_aNegativeLimitIsNoLimitWhenShowing() throws Exception {
        // One count is already stored for the -1 entry, yet load and show still go through, so a
        // negative limit never counts as reached.
        ImpressionCounter.incrementCount(HashUtils.hash("Sigmob_Sigmob_app_sm_unlimited" + "priority"));
        manager.init(activity, "interstitial_unlimited", listener);
        manager.loadAd("interstitial_unlimited");
        Wait.until(listener.has("loaded"));

        manager.show(activity, "interstitial_unlimited");
        Wait.until(listener.hasCalls(2));
        assertEquals(Arrays.asList("loaded", "show"), listener.calls);
    }
}
