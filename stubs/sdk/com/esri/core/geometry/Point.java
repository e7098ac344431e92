/*
 * Stand-in for com.esri.core.geometry.Point of the ArcGIS Runtime for Android 10.2 SDK:
 * a point in map units, equal to another point with the same x and y.
 */
package com.esri.core.geometry;

public class Point extends Geometry {
	private final double x;
	private final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(x).hashCode() * 31 + Double.valueOf(y).hashCode();
	}
}
