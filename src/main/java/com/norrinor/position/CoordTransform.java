/*
 * Converts points between longitude/latitude degrees and spherical Mercator metres, and shifts
 * GCJ-02 points back towards WGS84. All methods are static: each takes an Esri Point, with x as
 * longitude and y as latitude or as Mercator x and y, and returns a new Point. gcj2wgs uses the
 * two private polynomial helpers for its raw offsets.
 */
package com.norrinor.position;

import com.esri.core.geometry.Point;

/**
 * 坐标转换：经纬度与球面墨卡托(Web Mercator, 地图单位米)互转，GCJ-02(火星坐标)转WGS84。
 */
public class CoordTransform {
	/** 墨卡托投影半周长(米)，即经度180度对应的x */
	private static final double HALF_LENGTH = 20037508.342789244;
	/** GCJ-02所用椭球长半轴与偏心率平方 */
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	/**
	 * 经纬度转墨卡托：x为经度，y为纬度。
	 */
	public static Point LonLat2Mercator(Point lonLat) {
		// Longitude scales linearly: 180 degrees gives HALF_LENGTH and 0 gives 0.
		double x = lonLat.getX() * HALF_LENGTH / 180;
		// Latitude 0 gives tan(π/4) = 1 and a log of 0. Towards ±90 degrees the value grows
		// without bound, since tan goes to infinity or to 0.
		double y = Math.log(Math.tan((90 + lonLat.getY()) * Math.PI / 360)) / (Math.PI / 180);
		y = y * HALF_LENGTH / 180;
		return new Point(x, y);
	}

	/**
	 * 墨卡托转经纬度：返回点的x为经度，y为纬度。
	 */
	public static Point Mercator2LonLat(Point mercator) {
		double x = mercator.getX() / HALF_LENGTH * 180;
		double y = mercator.getY() / HALF_LENGTH * 180;
		// Inverse of the latitude step above: y = 0 gives 2·atan(1) − π/2 = 0.
		y = 180 / Math.PI * (2 * Math.atan(Math.exp(y * Math.PI / 180)) - Math.PI / 2);
		return new Point(x, y);
	}

	/**
	 * GCJ-02转WGS84：用该点处的偏移量近似反算，误差在米级。国外的点不加偏移，原样返回。
	 */
	public static Point gcj2wgs(Point gcj) {
		double lon = gcj.getX();
		double lat = gcj.getY();
		if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return new Point(lon, lat);
		}
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// The raw offsets are turned into degrees using the ellipsoid radii at this point's
		// latitude.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new Point(lon - dLon, lat - dLat);
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
