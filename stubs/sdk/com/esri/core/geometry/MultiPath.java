/*
 * Stand-in for com.esri.core.geometry.MultiPath of the ArcGIS Runtime for Android 10.2 SDK:
 * the points of a Polyline or Polygon, in one or more paths.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiPath extends Geometry {
	final List<Point> points = new ArrayList<Point>();
	/** index in points of each path's first point */
	final List<Integer> pathStarts = new ArrayList<Integer>();

	public void startPath(Point point) {
		pathStarts.add(points.size());
		points.add(point);
	}

	public void lineTo(Point point) {
		points.add(point);
	}

	public int getPointCount() {
		return points.size();
	}

	public Point getPoint(int index) {
		return points.get(index);
	}

	public void setEmpty() {
		points.clear();
		pathStarts.clear();
	}
}
