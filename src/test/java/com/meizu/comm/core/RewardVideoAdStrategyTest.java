/*
 * Runs the RewardVideoAdStrategy singleton against three served blocks: a working Toutiao entry, a
 * Baidu entry with no position, and a Sigmob entry with limit -1. The listener records each
 * callback as text. timesLogged counts log lines under the strategy's tag that start with a given
 * message, which is how the failure limit and the playing state are observed.
 */
package com.meizu.comm.core;

import static org.junit.Assert.assertEquals;
import static support.AdConfigs.block;
import static support.AdConfigs.entry;

import android.app.Activity;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import stubs.StubServer;
import support.AdConfigs;
import support.RecordingListener;
import support.Wait;

/**
 * The strategy keeps its config and its platforms' failure counts for the life of the process, so
 * these run in name order in one JVM: show before any config first, then the failure count while
 * no other round has touched the failing block.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RewardVideoAdStrategyTest {

    private Activity activity;
    private final RecordingListener listener = new RecordingListener();
    private final RewardVideoAdStrategy strategy = RewardVideoAdStrategy.getInstance();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        AdConfigs.serve(block("reward_1", entry("Toutiao", "tt_reward_1", 1, 1, 0), ""),
                block("reward_empty", entry("Baidu", "", 1, 1, 0), ""),
                block("reward_unlimited", entry("Sigmob", "sm_unlimited", 1, 1, -1), ""));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void a_showBeforeAnyConfigGivesError6001() throws Exception {
        strategy.init(activity, "reward_1", listener);
        // No loadAd runs first, so show meets a strategy with no config loaded yet.
        strategy.show(activity, "reward_1");

        Wait.until(listener.has("error 6001"));
    }

    @Test
    public void b_platformFailingThreeTimesIsNotAskedAgainWithinFiveMinutes() throws Exception {
        strategy.init(activity, "reward_empty", listener);
        for (int round = 1; round <= 5; round++) {
            strategy.loadAd("reward_empty");
            Wait.until(listener.hasCalls(round));
            assertEquals("noAd 200201", listener.calls.get(round - 1));
            // Traced per round: rounds 1 to 3 log nothing, and rounds 4 and 5 each add one line,
            // so max(0, round - 3) gives 0, 0, 0, 1, 2. Every round still ends in noAd 200201.
            assertEquals(Math.max(0, round - 3), timesLogged("Too many failures in platform Baidu"));
        }
    }

    @Test
    public void c_closeAfterTheVideoIsRewardedAndBeforeItsEndIsNot() throws Exception {
        strategy.init(activity, "reward_1", listener);
        strategy.loadAd("reward_1");
        Wait.until(listener.has("loaded"));
        strategy.show(activity, "reward_1");
        Wait.until(listener.has("show"));
        // Waits for the log line saying the video is playing or done; a dismiss after it counts as
        // rewarded.
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return timesLogged("The ad platform is playing or play completed") > 0;
            }
        });
        ShadowDialog.getLatestDialog().dismiss();
        Wait.until(listener.has("closed true"));

        strategy.loadAd("reward_1");
        Wait.until(listener.hasCalls(4));
        strategy.show(activity, "reward_1");
        Wait.until(listener.hasCalls(5));
        // On the second show the dialog is dismissed after only 2000 ms, so closed reports false.
        Wait.advance(2000);
        ShadowDialog.getLatestDialog().dismiss();
        Wait.until(listener.hasCalls(6));

        assertEquals(Arrays.asList("loaded", "show", "closed true", "loaded", "show", "closed false"), listener.calls);
    }

    @Test
    public void d_aNegativeLimitIsNoLimitWhenShowing() throws Exception {
        // One count is already stored on the -1 entry's key, yet load and show still succeed.
        ImpressionCounter.incrementCount(HashUtils.hash("Sigmob_Sigmob_app_sm_unlimited" + "priority"));
        strategy.init(activity, "reward_unlimited", listener);
        strategy.loadAd("reward_unlimited");
        Wait.until(listener.has("loaded"));

        strategy.show(activity, "reward_unlimited");
        Wait.until(listener.hasCalls(2));
        assertEquals(Arrays.asList("loaded", "show"), listener.calls);
    }

    private static int timesLogged(String start) {
        // Counts lines that start with the text, so messages followed by further details still
        // match.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LYLAds-RewardVideoAdStrategy")) {
            if (item.msg.startsWith(start)) {
                count++;
            }
        }
        return count;
    }
}
