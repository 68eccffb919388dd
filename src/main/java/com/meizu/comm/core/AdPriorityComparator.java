/*
 * Orders PlatformAdInfo entries by ascending getPriority(), so a lower number sorts first; null,
 * equal or same-priority pairs compare as 0.
 */
package com.meizu.comm.core;

import java.util.Comparator;

public class AdPriorityComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareByPriority((PlatformAdInfo) o1, (PlatformAdInfo) o2);
    }

    public int compareByPriority(PlatformAdInfo c1, PlatformAdInfo c2) {
        if (c1 != null && c2 != null && !c1.equals(c2)) {
            if (c1.getPriority() != c2.getPriority()) {
                return c1.getPriority() > c2.getPriority() ? 1 : -1;
            }
        }
        return 0;
    }
}
