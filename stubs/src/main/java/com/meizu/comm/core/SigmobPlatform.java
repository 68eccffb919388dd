package com.meizu.comm.core;

/**
 * Stand-in for the Sigmob splash adapter: a StandInSplashPlatform.
 */
public class SigmobPlatform extends StandInSplashPlatform {
}
