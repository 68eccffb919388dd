/*
 * Single-method callback that receives each AdEvent an adapter raises.
 */
package com.meizu.comm.core;

public interface AdEventListener {

    void onEvent(AdEvent event);
}
