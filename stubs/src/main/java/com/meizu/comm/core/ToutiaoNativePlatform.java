package com.meizu.comm.core;

/**
 * Stand-in for the Toutiao native adapter: a StandInNativePlatform.
 */
public class ToutiaoNativePlatform extends StandInNativePlatform {
}
