package com.meizu.comm.core;

/**
 * Stand-in for the Baidu native adapter: a StandInNativePlatform.
 */
public class BaiduNativePlatform extends StandInNativePlatform {
}
