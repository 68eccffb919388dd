/*
 * Turns each callback of the three ad listener types into one string in a shared list, and gives
 * tests Callable conditions over that list to poll with Wait.until.
 */
package support;

import com.meizu.ads.interstitial.InterstitialAdListener;
import com.meizu.ads.rewardvideo.RewardVideoAdListener;
import com.meizu.ads.splash.SplashAdListener;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records an ad listener's calls as words: "loaded", "noAd 200201", "error 6001", "show", "click",
 * "closed", "closed true", "closed 1". Splash ticks are left out.
 */
public class RecordingListener implements InterstitialAdListener, RewardVideoAdListener, SplashAdListener {

    /**
     * A thread-safe list, so a condition can read it while a callback adds to it; entries keep
     * their order of arrival.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Matches a whole entry, so has("closed") is not met by "closed true" or "closed 1".
     */
    public Callable<Boolean> has(final String call) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls.contains(call);
            }
        };
    }

    /**
     * Needs the exact size: if a fourth call lands before the check, hasCalls(3) stays false and
     * Wait.until times out.
     */
    public Callable<Boolean> hasCalls(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls.size() == count;
            }
        };
    }

    @Override
    public void onAdLoaded() {
        calls.add("loaded");
    }

    @Override
    public void onNoAd(int code, String message) {
        calls.add("noAd " + code);
    }

    @Override
    public void onAdError(int code, String message) {
        calls.add("error " + code);
    }

    @Override
    public void onAdShow() {
        calls.add("show");
    }

    @Override
    public void onAdClicked() {
        calls.add("click");
    }

    @Override
    public void onAdClosed() {
        calls.add("closed");
    }

    @Override
    public void onAdClosed(boolean rewarded) {
        calls.add("closed " + rewarded);
    }

    /**
     * Left empty so the splash countdown's ticks add no entries and don't change the counts that
     * hasCalls checks.
     */
    @Override
    public void onTick(long ms) {
    }

    @Override
    public void onAdClosed(int reason) {
        calls.add("closed " + reason);
    }
}
