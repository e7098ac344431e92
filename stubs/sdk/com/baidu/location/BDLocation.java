/*
 * Stand-in for com.baidu.location.BDLocation of the Baidu location SDK: one fix, in the
 * coordinate type the LocationClientOption named, with its result type (the SDK's codes).
 */
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeNetWorkLocation = 161;

	int locType;
	int satelliteNumber;
	double longitude;
	double latitude;
	double altitude;
	float radius;

	public int getLocType() {
		return locType;
	}

	public int getSatelliteNumber() {
		return satelliteNumber;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getAltitude() {
		return altitude;
	}

	/** accuracy radius in metres */
	public float getRadius() {
		return radius;
	}
}
