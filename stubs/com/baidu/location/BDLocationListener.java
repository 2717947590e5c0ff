package com.baidu.location;

/**
 * Stand-in for Baidu location's BDLocationListener (com.baidu.location): hears each fix of a
 * LocationClient, on the main thread.
 */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
