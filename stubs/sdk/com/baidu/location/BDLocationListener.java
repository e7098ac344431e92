/*
 * Stand-in for com.baidu.location.BDLocationListener of the Baidu location SDK:
 * LocationClient gives it each fix on the main thread.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
