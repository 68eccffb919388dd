package com.meizu.comm.core;

public class AdKeyBuilder {

    /**
     * Joins the parts with "_", e.g. "GDT", "app", "pos" gives "GDT_app_pos".
     */
    public static String build(String a, String b, String c) {
        return a + "_" + b + "_" + c;
    }
}
