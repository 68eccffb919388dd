package com.meizu.comm.core;

/**
 * Stand-in for the Baidu splash adapter: a StandInSplashPlatform.
 */
public class BaiduPlatform extends StandInSplashPlatform {
}
