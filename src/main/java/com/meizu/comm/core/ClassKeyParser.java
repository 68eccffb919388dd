package com.meizu.comm.core;

/**
 * A raw supplier name may carry a variant after "_", e.g. "GDT_splash"; the key is the trimmed part
 * before it ("GDT").
 */
public class ClassKeyParser {

    private final String key;

    public ClassKeyParser(String rawName) {
        String name = rawName == null ? "" : rawName;
        int index = name.indexOf('_');
        key = (index >= 0 ? name.substring(0, index) : name).trim();
    }

    public String getKey() {
        return key;
    }
}
