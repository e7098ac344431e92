/*
 * Stand-in for com.baidu.location.LocationClient of the Baidu location SDK. It hands on
 * Android's own positioning: started, it asks LocationManager for updates from GPS when the
 * option opens GPS, else from the network provider, every scanSpan ms on the main looper, and
 * gives each fix to the registered listeners as a BDLocation: GPS type with the fix's
 * "satellites" extra from GPS, network type otherwise; converted from WGS84 to GCJ-02 when the
 * coordinate type is "gcj02".
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final LocationListener fixListener = this::deliver;
	private LocationClientOption option = new LocationClientOption();

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		String provider = option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		locationManager.requestLocationUpdates(provider, option.scanSpan, 0, fixListener,
				Looper.getMainLooper());
	}

	public void stop() {
		locationManager.removeUpdates(fixListener);
	}

	private void deliver(Location fix) {
		BDLocation location = new BDLocation();
		if (LocationManager.GPS_PROVIDER.equals(fix.getProvider())) {
			location.locType = BDLocation.TypeGpsLocation;
			if (fix.getExtras() != null)
				location.satelliteNumber = fix.getExtras().getInt("satellites");
		} else {
			location.locType = BDLocation.TypeNetWorkLocation;
		}
		location.longitude = fix.getLongitude();
		location.latitude = fix.getLatitude();
		if ("gcj02".equals(option.coorType) && !outOfChina(fix.getLongitude(), fix.getLatitude())) {
			double x = fix.getLongitude() - 105.0;
			double y = fix.getLatitude() - 35.0;
			double radLat = fix.getLatitude() / 180.0 * Math.PI;
			double magic = Math.sin(radLat);
			magic = 1 - EE * magic * magic;
			double sqrtMagic = Math.sqrt(magic);
			location.latitude += offsetLat(x, y) * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
			location.longitude += offsetLon(x, y) * 180.0 / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		}
		location.altitude = fix.getAltitude();
		location.radius = fix.getAccuracy();
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
			listener.onReceiveLocation(location);
	}

	// WGS84 → GCJ-02, the published offset formula (Krasovsky 1940 ellipsoid); no offset outside China
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	private static boolean outOfChina(double lon, double lat) {
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double offsetLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double offsetLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
