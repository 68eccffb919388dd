/*
 * Checks PlatformFactory and UnifiedNativeAdFactory with PlatformAdInfo built from JSON holding
 * name, appId "app", posId, slotId and version. The splash factory lists four supplier names and
 * maps a known name and version to an adapter. It reuses that adapter for the same name, app and
 * slot. Unknown names, version 2 and null all give null. The native factory builds a
 * GdtNativePlatform that keeps the info it was given.
 */
package com.meizu.comm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlatformFactoryTest {

    static PlatformAdInfo info(String name, String posId, String slotId, int version) throws Exception {
        // Every info here uses appId "app" and the flag true, so only name, posId, slotId and
        // version vary between cases.
        return new PlatformAdInfo(new JSONObject().put("name", name).put("appId", "app").put("posId", posId)
                .put("slotId", slotId).put("version", version), true);
    }

    @Test
    public void splashPlatformsAreListedCreatedAndCachedByNameAppAndSlot() throws Exception {
        PlatformFactory factory = PlatformFactory.getInstance();
        // Compared as sets, so the order of the comma-separated names does not matter.
        assertEquals(new HashSet<>(Arrays.asList("GDT", "Toutiao", "Baidu", "Sigmob")),
                new HashSet<>(Arrays.asList(factory.getSupplierNames().split(","))));

        AdPlatform platform = factory.createPlatform(info("GDT_splash", "pos_a", "slot_1", 1));
        assertTrue(platform instanceof GdtPlatform);
        // Only posId differs, so the cached platform comes back; a different slotId below gives a
        // new one.
        assertSame(platform, factory.createPlatform(info("GDT_splash", "pos_b", "slot_1", 1)));
        assertNotSame(platform, factory.createPlatform(info("GDT_splash", "pos_a", "slot_2", 1)));
    }

    @Test
    public void unknownKeysAndVersionsWithoutAnAdapterGiveNull() throws Exception {
        assertNull(PlatformFactory.getInstance().createPlatform(info("Unknown", "pos", "slot", 1)));
        // Version 2 has no adapter in either factory, even for the known name GDT.
        assertNull(PlatformFactory.getInstance().createPlatform(info("GDT", "pos", "slot_v2", 2)));
        assertNull(UnifiedNativeAdFactory.getInstance().createNativeAd(info("GDT", "pos", "slot", 2)));
        assertNull(UnifiedNativeAdFactory.getInstance().createNativeAd(null));
    }

    @Test
    public void nativePlatformIsCreatedByClassKeyAndInitialised() throws Exception {
        PlatformAdInfo info = info("GDT_native", "pos", "slot", 1);
        NativeAdPlatform platform = UnifiedNativeAdFactory.getInstance().createNativeAd(info);

        assertTrue(platform instanceof GdtNativePlatform);
        // The created platform holds the very info object that was passed in.
        assertSame(info, ((StandInNativePlatform) platform).getAdInfo());
    }
}
