package com.meizu.comm.core;

/**
 * Stand-in for the Gdt splash adapter: a StandInSplashPlatform.
 */
public class GdtPlatform extends StandInSplashPlatform {
}
