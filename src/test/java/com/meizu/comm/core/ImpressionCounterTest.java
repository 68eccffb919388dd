/*
 * Checks ImpressionCounter's daily counts as kept in LocalStore, where each key holds JSON with a
 * count field that storedCount parses back. load creates a zero entry for a new key, and
 * incrementCount adds one on the same day. An entry dated a day earlier is reset to zero by
 * resetIfNewDay, or restarts at one when incremented.
 */
package com.meizu.comm.core;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpressionCounterTest {

    private static int storedCount(String key) throws Exception {
        return new JSONObject(LocalStore.getString(key)).getInt("count");
    }

    @Test
    public void aNewKeyStartsAtZeroAndCountsUpTheSameDay() throws Exception {
        assertEquals(0, ImpressionCounter.load("k").getCount());
        assertEquals(0, storedCount("k"));

        ImpressionCounter.incrementCount("k");
        ImpressionCounter.incrementCount("k");
        assertEquals(2, storedCount("k"));
    }

    @Test
    public void anEarlierDayIsZeroedAndRestartsAtOne() throws Exception {
        CacheEntry yesterday = ImpressionCounter.load("k");
        yesterday.setCount(7);
        // Moving the date back 86400000 ms, one day, makes the stored entry belong to yesterday.
        yesterday.setDate(yesterday.getDate() - 86400000L);
        LocalStore.putString("k", yesterday.toString());
        ImpressionCounter.resetIfNewDay("k");
        assertEquals(0, storedCount("k"));

        // The old entry is stored again because resetIfNewDay overwrote it with zero.
        LocalStore.putString("k", yesterday.toString());
        ImpressionCounter.incrementCount("k");
        assertEquals(1, storedCount("k"));
    }
}
