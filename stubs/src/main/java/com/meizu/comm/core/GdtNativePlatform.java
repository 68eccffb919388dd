package com.meizu.comm.core;

/**
 * Stand-in for the Gdt native adapter: a StandInNativePlatform.
 */
public class GdtNativePlatform extends StandInNativePlatform {
}
