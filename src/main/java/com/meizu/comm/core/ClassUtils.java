/*
 * Reports whether Class.forName can load a class by name; only ClassNotFoundException is turned
 * into false.
 */
package com.meizu.comm.core;

public class ClassUtils {

    public static boolean isClassExists(String className) {
        try {
            Class clazz = Class.forName(className);
            return clazz != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
