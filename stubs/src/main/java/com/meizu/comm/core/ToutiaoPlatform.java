package com.meizu.comm.core;

/**
 * Stand-in for the Toutiao splash adapter: a StandInSplashPlatform.
 */
public class ToutiaoPlatform extends StandInSplashPlatform {
}
